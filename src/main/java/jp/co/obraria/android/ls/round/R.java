package jp.co.obraria.android.ls.round;

public final class R {
    private R() {}
    public static final class string {
        public static final int app_name = 2131624035;
        private string() {};
    }

}
