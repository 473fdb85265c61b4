/*
 * Carrier of five values exchanged with the native AESh methods: encryptByAESh returns one and
 * decryptByAESh takes it back. The three-argument constructor leaves h and qByte null, and each
 * setter stores the reference it is given without copying.
 */
package jp.co.obraria.app.android.lib.crypt;

/* field names are read by the native library */
public class CYEncParam {
	private String h;
	private byte[] qByte;
	private String nin;
	private String ja;
	private String q;
	
	public CYEncParam() {
		
	}
	
	public CYEncParam(String nin, String ja, String q) {
		this.nin = nin;
		this.ja = ja;
		this.q = q;
	}
	
	public void setQ(String q) {
		this.q = q;
	}
	
	public void setQByte(byte[] qByte) {
		this.qByte = qByte;
	}
	
	public void setH(String h) {
		this.h = h;
	}
	
	public void setNIN(String nin) {
		this.nin = nin;
	}
	
	public void setJA(String ja) {
		this.ja = ja;
	}
	
	public String getQ() {
		return q;
	}
	
	public byte[] getQByte() {
		return qByte;
	}
	
	public String getH() {
		return h;
	}
	
	public String getNIN() {
		return nin;
	}
	
	public String getJA() {
		return ja;
	}
}
