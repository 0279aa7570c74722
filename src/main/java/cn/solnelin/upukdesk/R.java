package cn.solnelin.upukdesk;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_bg = 0x7f06003b;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_fg = 0x7f0800a6;

    private drawable() {}
  }

  public static final class font {
    public static int ukij_tuz = 0x7f090001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_UpukDesk = 0x7f11012f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;

    private xml() {}
  }
}
