package io.github.u702165405.selsalio;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f040000;

    public static int ic_add = 0x7f040001;

    public static int ic_arrow_back = 0x7f040002;

    public static int ic_arrow_down = 0x7f040003;

    public static int ic_attach = 0x7f040004;

    public static int ic_bell = 0x7f040005;

    public static int ic_chat_mode = 0x7f04000c;

    public static int ic_check = 0x7f04000d;

    public static int ic_chevron_right = 0x7f04000e;

    public static int ic_drawer = 0x7f04000f;

    public static int ic_folder = 0x7f040010;

    public static int ic_monitor = 0x7f040011;

    public static int ic_notification = 0x7f040012;

    public static int ic_plan = 0x7f040013;

    public static int ic_refresh = 0x7f040014;

    public static int ic_rename = 0x7f040015;

    public static int ic_send = 0x7f040016;

    public static int ic_settings = 0x7f040017;

    public static int ic_shield = 0x7f040018;

    public static int ic_stop = 0x7f040019;

    public static int icon_foreground = 0x7f04001a;

    public static int icon_monochrome = 0x7f04001b;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_SelsaLio = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;

    public static int update_paths = 0x7f0c0001;

    private xml() {}
  }
}
