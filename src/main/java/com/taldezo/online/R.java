package com.taldezo.online;

public final class R {
  private R() {}

  public static final class drawable {
    public static int lobby_field = 0x7f040009;
    public static int lobby_button = 0x7f040008;
    public static int ic_launcher_background = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;
    private drawable() {}
  }

  public static final class id {
    public static int dsView = 0x7f050038;
    public static int lobbyRoot = 0x7f050043;
    public static int lobbyStatus = 0x7f050044;
    public static int nameInput = 0x7f050045;
    public static int codeInput = 0x7f050035;
    public static int joinButton = 0x7f050040;
    public static int statusText = 0x7f05004d;

    public static int controlsRoot = 0x7f050036;
    public static int btnDown = 0x7f05002a;
    public static int btnUp = 0x7f050031;
    public static int btnLeft = 0x7f05002c;
    public static int btnRight = 0x7f05002e;
    public static int btnA = 0x7f050028;
    public static int btnB = 0x7f050029;
    public static int btnX = 0x7f050032;
    public static int btnY = 0x7f050033;
    public static int btnL = 0x7f05002b;
    public static int btnR = 0x7f05002d;
    public static int btnStart = 0x7f050030;
    public static int btnSelect = 0x7f05002f;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f070000;
    private layout() {}
  }


  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int pick_rom = 0x7f09000a;
    public static int no_rom = 0x7f090009;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;
    public static int Dpad = 0x7f0a0001;
    public static int Face = 0x7f0a0002;
    public static int LobbyLabel = 0x7f0a0003;
    private style() {}
  }
}
