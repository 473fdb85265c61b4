/*
 * Lists four purchase states whose declaration order gives their integer codes 0 to 3, with a
 * lookup from such a code.
 */
package jp.co.obraria.app.android.lib.iabilling.v3.util;

/**
 * この列挙型は、ユーザの購入状態を定数として表します。
 */
public enum PurchaseState
{
	/**
	 * PURCHASED
	 */
	PURCHASED,
	/**
	 * CANCELLED
	 */
	CANCELLED,
	/**
	 * REFUNDED
	 */
	REFUNDED,
	/**
	 * EXPIRED
	 */
	EXPIRED;
	
	/**
	 * 各オーダーの購入状態を整数値から返します。
	 * 
	 * @param index 状態を表す整数値です。
	 * @return
	 */
	public static PurchaseState valueOf (int index)
	{
	    PurchaseState[] values = PurchaseState.values();
	    
	    // Any out-of-range index, such as -1 or 4, yields CANCELLED instead of throwing.
	    if (index < 0 || index >= values.length)
	    {
	        return CANCELLED;
	    }
	    
	    return values[index];
	}
}
