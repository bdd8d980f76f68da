package app.dalravel;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131230994;

    public static int notification_icon = 2131231155;

    public static int rn_edit_text_material = 2131231166;

    public static int splashscreen_logo = 2131231178;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_arrow_down = 2131230760;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_arrow_right = 2131230761;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_checkmark = 2131230762;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_error = 2131230763;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_file = 2131230764;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_forward = 2131230765;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_pkg = 2131230766;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230767;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230768;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230769;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230770;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230771;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_sitemap = 2131230772;

    public static int __node_modules_pnpm_exporouter58030_576f541141d7c6b50a13773b95b75468_node_modules_exporouter_assets_unmatched = 2131230773;

    public static int assets_materialicons_grid_view = 2131230853;

    public static int assets_materialicons_group = 2131230854;

    public static int assets_materialicons_person_add = 2131230855;

    public static int assets_monochromeicon = 2131230856;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_background = 2131755009;

    public static int ic_launcher_foreground = 2131755010;

    public static int ic_launcher_monochrome = 2131755011;

    public static int ic_launcher_round = 2131755012;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017804;
  }

  public static final class integer {
    private integer() {
    }

    public static int react_native_dev_server_port = 2131427402;
  }

  public static final class color {
    private color() {
    }

    public static int colorPrimary = 2131099702;

    public static int iconBackground = 2131099774;

    public static int splashscreen_background = 2131100617;
  }

  public static final class raw {
    private raw() {
    }

    public static int keep = 2131886106;

    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0443_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886080;

    public static int __node_modules_pnpm_reactnativevectoriconsionicons1314_expoconfigplugins58012_supportscolor_ef690d63555b09f1bd25494c42cb7d7a_node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 2131886081;

    public static int __node_modules_pnpm_reactnativevectoriconsmaterialdesignicons1314_expoconfigplugins58012_su_8ca18ba6b0b41b21175a3fb1e336f6c8_node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons = 2131886082;

    public static int assets_sounds_waithollow01 = 2131886083;

    public static int assets_sounds_waithollow02 = 2131886084;

    public static int assets_sounds_waithollow03 = 2131886085;

    public static int assets_sounds_waithollow04 = 2131886086;

    public static int assets_sounds_waithollow05 = 2131886087;

    public static int assets_sounds_waithollow06 = 2131886088;

    public static int assets_sounds_waithollow07 = 2131886089;

    public static int assets_sounds_waithollow08 = 2131886090;

    public static int assets_sounds_waithollow09 = 2131886091;

    public static int assets_sounds_waithollow10 = 2131886092;

    public static int assets_sounds_waitwood01 = 2131886093;

    public static int assets_sounds_waitwood02 = 2131886094;

    public static int assets_sounds_waitwood03 = 2131886095;

    public static int assets_sounds_waitwood04 = 2131886096;

    public static int assets_sounds_waitwood05 = 2131886097;

    public static int assets_sounds_waitwood06 = 2131886098;

    public static int assets_sounds_waitwood07 = 2131886099;

    public static int assets_sounds_waitwood08 = 2131886100;

    public static int assets_sounds_waitwood09 = 2131886101;

    public static int assets_sounds_waitwood10 = 2131886102;

    public static int assets_sounds_warmend = 2131886103;

    public static int assets_sounds_warmstart = 2131886104;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131951651;

    public static int expo_runtime_version = 2131951807;

    public static int expo_splash_screen_resize_mode = 2131951808;

    public static int react_native_dev_server_ip = 2131952061;

    public static int share_into_scheme = 2131952069;
  }
}
