// Stand-in for Google Play services' InstanceID (not available here).
// Keeps one random instance token per app in private prefs until deleteInstanceID().
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "standin.instanceid";
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The real call fetches the token over the network, blocks, and throws IOException when that
     * fails; here the token is made locally and this never throws.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = "token:" + authorizedEntity + ":" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteInstanceID() throws IOException {
        prefs.edit().clear().commit();
    }
}
