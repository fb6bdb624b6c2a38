package com.community.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner_hero = 0x7f050001;
    public static int banner_live = 0x7f050002;
    public static int banner_movies = 0x7f050003;
    public static int banner_series = 0x7f050004;
    public static int banner_tv = 0x7f050005;
    public static int bg_main = 0x7f050006;
    public static int bg_splash = 0x7f050007;
    public static int brand_logo = 0x7f050008;
    public static int icon_tv = 0x7f05005e;
    public static int splash_full = 0x7f05006c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_CommunityTv = 0x7f0c002d;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;
  }
}
