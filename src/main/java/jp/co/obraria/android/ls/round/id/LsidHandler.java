/*
 * Callbacks that bracket ID generation; the end callback receives the Device status code.
 */
package jp.co.obraria.android.ls.round.id;

import android.content.Context;

public interface LsidHandler {

    void onStartGenerateIdentify(Context context);
    void onEndGenerateIdentify(int code);

}
