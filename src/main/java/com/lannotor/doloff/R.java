package com.lannotor.doloff;

/** Wrapper class for R. */
public final class R {
  private R() {
  }

  /** Wrapper class for R.drawable. */
  public static final class drawable {
    private drawable() {
    }

    public static final int icon = 0x7f010000;
    public static final int splash = 0x7f010001;
  }

  /** Wrapper class for R.string. */
  public static final class string {
    private string() {
    }

    public static final int activity_name = 0x7f020000;
    public static final int app_name = 0x7f020001;
    public static final int autoland_tw_address = 0x7f020002;
    public static final int autoland_tw_email = 0x7f020003;
    public static final int autoland_tw_fax = 0x7f020004;
    public static final int autoland_tw_name = 0x7f020005;
    public static final int autoland_tw_telephone = 0x7f020006;
    public static final int autoland_tw_website = 0x7f020007;
    public static final int autoland_usa_address = 0x7f020008;
    public static final int autoland_usa_email = 0x7f020009;
    public static final int autoland_usa_fax = 0x7f02000a;
    public static final int autoland_usa_name = 0x7f02000b;
    public static final int autoland_usa_telephone = 0x7f02000c;
    public static final int autoland_usa_website = 0x7f02000d;
    public static final int bt_disable = 0x7f02000e;
    public static final int bt_fail = 0x7f02000f;
    public static final int bt_lack = 0x7f020010;
    public static final int chk_version = 0x7f020011;
    public static final int download = 0x7f020012;
    public static final int launcher_name = 0x7f020013;
    public static final int permission_ask = 0x7f020014;
    public static final int permission_info = 0x7f020015;
    public static final int permission_sd = 0x7f020016;
    public static final int permission_wifi = 0x7f020017;
    public static final int print_col_com_fax = 0x7f020018;
    public static final int print_col_com_tel = 0x7f020019;
    public static final int print_col_com_website = 0x7f02001a;
    public static final int print_col_cus_addr = 0x7f02001b;
    public static final int print_col_cus_areacode = 0x7f02001c;
    public static final int print_col_cus_name = 0x7f02001d;
    public static final int print_col_cus_tel = 0x7f02001e;
    public static final int print_col_test_date = 0x7f02001f;
    public static final int print_col_test_inspector = 0x7f020020;
    public static final int print_col_veh_engine = 0x7f020021;
    public static final int print_col_veh_mileage = 0x7f020022;
    public static final int print_col_veh_model = 0x7f020023;
    public static final int print_col_veh_plate = 0x7f020024;
    public static final int print_col_veh_vin = 0x7f020025;
    public static final int print_col_veh_year = 0x7f020026;
    public static final int print_col_vmeta_cus = 0x7f020027;
    public static final int print_col_vmeta_repair = 0x7f020028;
    public static final int print_col_vmeta_veh = 0x7f020029;
    public static final int print_tab_shorttest = 0x7f02002a;
    public static final int txt_format_error = 0x7f02002b;
    public static final int update_error = 0x7f02002c;
    public static final int update_market = 0x7f02002d;
    public static final int update_there = 0x7f02002e;
    public static final int wifi_disable = 0x7f02002f;
    public static final int wifi_fail = 0x7f020030;
    public static final int wifi_lack = 0x7f020031;
  }

  /** Wrapper class for R.xml. */
  public static final class xml {
    private xml() {
    }

    public static final int config = 0x7f030000;
    public static final int filepaths = 0x7f030001;
    public static final int langtable = 0x7f030002;
    public static final int network_security_config = 0x7f030003;
  }
}
