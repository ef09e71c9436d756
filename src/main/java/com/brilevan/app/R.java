package com.brilevan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f060047;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f0800c3;

    public static int ic_launcher_foreground_art = 0x7f0800c4;

    public static int ic_launcher_legacy = 0x7f0800c5;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_BrileVan = 0x7f12012e;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
  }
}
