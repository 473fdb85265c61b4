package jp.co.obraria.android.ls.round.id;

import android.content.Context;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.Device;

/**
 * The ls3-Users-for-android ID issuing class.
 */
public class Generator {

    /**
     * ID発行処理をする
     * HttpのParameterに以下の項目を追加する
     *  ICCID,IMSI,MACアドレス,Android ID,WelteniaDID,AD ID,AD IDフラグ
     *
     * @param context
     * @param encoder
     */
    public static final void generate(Context context, Encoder encoder, Content content, LsidHandler handler) {
        // Device is built before onStartGenerateIdentify. The result arrives later through
        // onEndGenerateIdentify.
        Device device = new Device(context, encoder);
        handler.onStartGenerateIdentify(context);
        new AdvertisingIdentify(context, device, content, handler).execute();
    }
}
