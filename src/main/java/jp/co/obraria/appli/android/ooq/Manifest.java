/*
 * Holds one custom permission name string under this app's package.
 */
package jp.co.obraria.appli.android.ooq;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.obraria.appli.android.ooq.permission.C2D_MESSAGE";
    }
}
