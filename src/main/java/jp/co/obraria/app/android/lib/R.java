package jp.co.obraria.app.android.lib;

public final class R {
  private R() {
  }
}
