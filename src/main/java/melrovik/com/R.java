package melrovik.com;

/**
 * class file for R.
 */
public final class R {
  private R() {
  }

  public static final class string {
    public static int title_activity_main = 2131755158;
    public static int app_name = 2131755036;
    public static int custom_url_scheme = 2131755064;
    public static int gcm_defaultSenderId = 2131755140;
    public static int google_api_key = 2131755141;
    public static int google_app_id = 2131755142;
    public static int google_crash_reporting_api_key = 2131755143;
    public static int google_storage_bucket = 2131755144;
    public static int package_name = 2131755152;
    public static int project_id = 2131755153;

    private string() {
    }
  }

  public static final class xml {
    public static int config = 2131951616;
    public static int file_paths = 2131951617;

    private xml() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131820549;
    public static int AppTheme_NoActionBar = 2131820550;
    public static int AppTheme_NoActionBarLaunch = 2131820551;

    private style() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131558428;

    private layout() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 2131099728;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_app = 2131230916;
    public static int ic_launcher_background = 2131230923;
    public static int ic_launcher_foreground = 2131230924;
    public static int splash = 2131231017;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;

    private mipmap() {
    }
  }
}
