package in.lanlemex.gymadmin;

/**
 * Resource identifiers for the app module.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int colorPrimary = 2131099698;
    public static int iconBackground = 2131099758;
    public static int splashscreen_background = 2131100600;
  }

  public static final class drawable {
    private drawable() {}
    public static int assets_airaaicoach = 2131230839;
    public static int assets_fitnexaproicon = 2131230840;
    public static int ic_launcher_background = 2131230892;
    public static int rn_edit_text_material = 2131230981;
    public static int splashscreen_logo = 2131230982;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_monochrome = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class raw {
    private raw() {}
    public static int keep = 2131755009;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131820573;
    public static int expo_system_ui_user_interface_style = 2131820652;
    public static int react_native_dev_server_ip = 2131820791;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131886093;
    public static int Theme_App_SplashScreen = 2131886682;
  }

  public static final class xml {
    private xml() {}
    public static int fitnexa_gate_network_security = 2132017153;
  }
}
