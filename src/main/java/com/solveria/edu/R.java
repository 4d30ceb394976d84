package com.solveria.edu;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131689502;
    public static int school_code = 2131689655;
    public static int email = 2131689529;
    public static int password = 2131689643;
    public static int sign_in = 2131689662;
    public static int signing_in = 2131689664;
    public static int sign_out = 2131689663;
    public static int reload = 2131689651;
    public static int sync = 2131689666;
    public static int all_modules = 2131689500;
    public static int conflict_title = 2131689523;
    public static int mark_attendance = 2131689557;
    public static int choose_class = 2131689520;
    public static int choose_section = 2131689521;
    public static int present = 2131689649;
    public static int absent = 2131689499;
    public static int late = 2131689539;
    public static int leave = 2131689540;
    public static int save = 2131689652;
    public static int handoff_failed = 2131689535;
    public static int print_failed = 2131689650;
    public static int downloading = 2131689528;
    public static int download_started = 2131689527;
    public static int download_failed = 2131689524;
    public static int download_permission_needed = 2131689526;
    public static int download_not_supported = 2131689525;
    public static int saved_online = 2131689654;
    public static int saved_offline = 2131689653;
    public static int no_app_for_link = 2131689642;

    private string() {}
  }

  public static final class layout {
    public static int activity_login = 2131427356;

    private layout() {}
  }

  public static final class id {
    public static int inputSchool = 2131230949;
    public static int inputEmail = 2131230947;
    public static int inputPassword = 2131230948;
    public static int btnLogin = 2131230818;
    public static int progress = 2131231081;
    public static int error = 2131230900;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Solveria = 2131755559;

    private style() {}
  }

  public static final class color {
    public static int brand = 2131034146;
    public static int brand_dark = 2131034147;
    public static int bg = 2131034145;
    public static int surface = 2131034884;
    public static int ink = 2131034210;
    public static int muted = 2131034866;
    public static int line = 2131034211;
    public static int ok = 2131034869;
    public static int warn = 2131034893;

    private color() {}
  }
}
