/*
 * Loads a JSON document from a raw Android resource, keeps its required public-key string, and
 * answers lookups into an optional nested billing object, falling back to a default. The
 * constructor does all the loading in a fixed order: getConfig parses the resource first, because
 * readEncPublicKey and getIABConfigJson both read the parsed object. A missing resource, bad JSON
 * or a missing pub_key throws out of the constructor. A missing bconfig object is only logged,
 * after which every lookup returns the caller's default.
 */
package jp.co.obraria.app.android.lib.iabilling.v3.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class IabConfiguration
{
    /** DEBUG-TAG */
    private static final String TAG = "Configuration";
    
    /** 情報を取得するJSONObjectです */
    private JSONObject          configJsonObj;
    
    /**
     * Kept only so getConfig can open the raw resource during construction.
     */
    private Context             context;
    
    /** JSONデータを含むリソースIDです */
    private int                 configFileId;
    
    /** iab関連情報を含むJSONObjectです */
    private JSONObject          iabJsonObj;
    
    /*
     * 定数定義部
     */
    /** Configファイル内の公開鍵情報指定Key値です */
    public static final String K_CONFIG_PUB_KEY = "pub_key";
    
    /** Configファイル内のiab構成情報を取得するKey値です */
    public static final String K_CONFIG_IAB     = "bconfig";
    
    /** storeに登録する公開鍵です */
    private final String       encodedPublicKey;
    
    /**
     * コンストラクタです。
     * 
     * @param context
     * @param jsonFileResId
     * @throws IOException
     * @throws JSONException
     */
    public IabConfiguration (Context context, int jsonFileResId) throws IOException, JSONException
    {
        this.context = context;
        this.configFileId = jsonFileResId;
        
        configJsonObj = getConfig();
        
        encodedPublicKey = readEncPublicKey();
        getIABConfigJson();
    }
    
    /**
     * Returns PublicKey
     * 
     * @return PublicKey
     */
    public String getEncodedPublicKey ()
    {
        return encodedPublicKey;
    }
    
    /**
     * JSONObjectの取得を行います。
     * 
     * @return
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject getConfig() throws IOException, JSONException
    {
        // Copies the resource byte by byte into memory until read returns -1, then decodes it with
        // ByteArrayOutputStream.toString, which uses the platform default charset; an empty
        // resource gives an empty string, which JSONObject rejects with JSONException.
        InputStream is = context.getResources().openRawResource(configFileId);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        JSONObject json = null;
        int ctr;
        
        try
        {
            ctr = is.read();
            while (ctr != -1)
            {
                os.write(ctr);
                ctr = is.read();
            }
            
            json = new JSONObject(os.toString());
        }
        finally
        {
            // Runs even when parsing throws, so the stream is closed before the exception leaves
            // the constructor.
            is.close();
            os.close();
        }
        
        return json;
    }
    
    /**
     * JSONファイルから公開鍵を文字列として返します。
     * 
     * @return
     * @throws JSONException
     */
    private String readEncPublicKey () throws JSONException
    {
        return configJsonObj.getString(K_CONFIG_PUB_KEY);
    }
    
    /**
     * IAB関連構成情報を含むJSONObjectを取得します。
     */
    private void getIABConfigJson ()
    {
        try
        {
            // Throws JSONException when the key is absent or not an object, and that case is
            // tolerated rather than failing construction.
            iabJsonObj = configJsonObj.getJSONObject(K_CONFIG_IAB);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException: Can not get JSON Object.");
            e.printStackTrace();
            
            iabJsonObj = null;
        }
    }
    
    /**
     * 構成情報ファイルから、顧客がセットしたIDや価格情報を取得します。
     * 
     * @param tagName
     * @param defVal
     * @return
     */
    public String getConfigValueByName (String tagName, String defVal)
    {
        // A missing key keeps defVal, and an empty string is replaced by it too: with bconfig
        // {"sku":""}, getConfigValueByName("sku", "x") returns "x".
        if (iabJsonObj != null)
        {
            String value = defVal;
            
            try
            {
                value = iabJsonObj.getString(tagName);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "JSONException: Can not get " + tagName + " from JSON Object.");
            }
            
            if ("".equals(value))
            {
                value = defVal;
            }
            
            defVal = value;
        }
        
        return defVal;
    }
}
