package com.fenriza.contadorlive;

public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 2130968582;
    public static int ic_launcher_foreground = 2130968583;
    public static int ic_stat_timer = 2130968584;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class raw {

    private raw() {}

    public static int campana = 2131296256;
    public static int ding = 2131296257;
    public static int fanfarria = 2131296258;
    public static int monedas = 2131296259;
    public static int pop = 2131296260;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2131558400;
  }
}
