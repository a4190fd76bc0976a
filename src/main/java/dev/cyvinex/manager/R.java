package dev.cyvinex.manager;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_bg = 0x7f030004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f050006;

    public static int ic_notification_update = 0x7f050007;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_CyviNexManager = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;

    public static int network_security_config = 0x7f0d0001;

    private xml() {}
  }
}
