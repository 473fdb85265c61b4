package jp.co.obraria.app.android.lib.iab.v3;

public final class R
{
    public static final class string 
    {

      public static final int app_name = 2131624035;
      
      private string ()
      {
      }
    }

    private R ()
    {
    }
}
