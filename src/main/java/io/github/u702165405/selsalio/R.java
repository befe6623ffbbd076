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

  public static final class string {
    public static int detail_expanded = 0x7f0b0000;

    public static int load_failed = 0x7f0b0001;

    public static int load_output = 0x7f0b0002;

    public static int message_command = 0x7f0b0003;

    public static int message_error = 0x7f0b0004;

    public static int message_progress = 0x7f0b0005;

    public static int message_thinking = 0x7f0b0006;

    public static int role_codex = 0x7f0b0007;

    public static int role_you = 0x7f0b0008;

    public static int status_completed = 0x7f0b0009;

    public static int status_declined = 0x7f0b000a;

    public static int status_error = 0x7f0b000b;

    public static int status_failed = 0x7f0b000c;

    public static int status_in_progress = 0x7f0b000d;

    public static int status_running = 0x7f0b000e;

    public static int status_streaming = 0x7f0b000f;

    public static int timeline_collapsed = 0x7f0b0010;

    private string() {}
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
