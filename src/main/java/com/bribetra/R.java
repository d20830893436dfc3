package com.bribetra;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_athany = 0x7f080096;

    public static int rn_edit_text_material = 0x7f0800b1;

    public static int src_athanhome_assets_mandalatop = 0x7f0800b2;

    public static int src_athanhome_assets_skycenter = 0x7f0800b3;

    public static int widget_bg = 0x7f0800b7;

    public static int widget_bg_pill = 0x7f0800b8;

    public static int widget_dial_preview = 0x7f0800b9;

    public static int widget_dot_off = 0x7f0800ba;

    public static int widget_dot_on = 0x7f0800bb;

    public static int widget_progress = 0x7f0800bc;

    public static int widget_row_on = 0x7f0800bd;
  }

  public static final class id {
    private id() {}

    public static int a_body = 0x7f0a0006;

    public static int a_sub = 0x7f0a0007;

    public static int a_title = 0x7f0a0008;

    public static int c0 = 0x7f0a0064;

    public static int c1 = 0x7f0a0065;

    public static int c2 = 0x7f0a0066;

    public static int c3 = 0x7f0a0067;

    public static int c4 = 0x7f0a0068;

    public static int c5 = 0x7f0a0069;

    public static int cd = 0x7f0a006d;

    public static int d0 = 0x7f0a008e;

    public static int d1 = 0x7f0a008f;

    public static int d2 = 0x7f0a0090;

    public static int d3 = 0x7f0a0091;

    public static int d4 = 0x7f0a0092;

    public static int d5 = 0x7f0a0093;

    public static int d6 = 0x7f0a0094;

    public static int dial = 0x7f0a0098;

    public static int f_big = 0x7f0a00a3;

    public static int f_dots = 0x7f0a00a4;

    public static int f_sub = 0x7f0a00a5;

    public static int f_sub2 = 0x7f0a00a6;

    public static int f_title = 0x7f0a00a7;

    public static int h_src = 0x7f0a00bd;

    public static int h_text = 0x7f0a00be;

    public static int h_title = 0x7f0a00bf;

    public static int i_empty = 0x7f0a00c3;

    public static int i_grid = 0x7f0a00c4;

    public static int i_lbl = 0x7f0a00c5;

    public static int i_next = 0x7f0a00c6;

    public static int i_title = 0x7f0a00c7;

    public static int j_day = 0x7f0a00d2;

    public static int j_month = 0x7f0a00d3;

    public static int j_note = 0x7f0a00d4;

    public static int lbl = 0x7f0a00d7;

    public static int n0 = 0x7f0a00e5;

    public static int n1 = 0x7f0a00e6;

    public static int n2 = 0x7f0a00e7;

    public static int n3 = 0x7f0a00e8;

    public static int n4 = 0x7f0a00e9;

    public static int n5 = 0x7f0a00ea;

    public static int name = 0x7f0a00eb;

    public static int q_bar = 0x7f0a00fe;

    public static int q_name = 0x7f0a00ff;

    public static int q_pct = 0x7f0a0100;

    public static int q_sub = 0x7f0a0101;

    public static int q_title = 0x7f0a0102;

    public static int r0 = 0x7f0a0103;

    public static int r1 = 0x7f0a0104;

    public static int r2 = 0x7f0a0105;

    public static int r3 = 0x7f0a0106;

    public static int r4 = 0x7f0a0107;

    public static int r5 = 0x7f0a0108;

    public static int root = 0x7f0a0119;

    public static int sub = 0x7f0a0137;

    public static int t0 = 0x7f0a013a;

    public static int t1 = 0x7f0a013b;

    public static int t2 = 0x7f0a013c;

    public static int t3 = 0x7f0a013d;

    public static int t4 = 0x7f0a013e;

    public static int t5 = 0x7f0a013f;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0005;
  }

  public static final class layout {
    private layout() {}

    public static int widget_athkar = 0x7f0d0049;

    public static int widget_athkar_preview = 0x7f0d004a;

    public static int widget_athkar_rtl = 0x7f0d004b;

    public static int widget_dial = 0x7f0d004c;

    public static int widget_dial_preview = 0x7f0d004d;

    public static int widget_fajr = 0x7f0d004e;

    public static int widget_fajr_preview = 0x7f0d004f;

    public static int widget_fajr_rtl = 0x7f0d0050;

    public static int widget_hadith = 0x7f0d0051;

    public static int widget_hadith_preview = 0x7f0d0052;

    public static int widget_hadith_rtl = 0x7f0d0053;

    public static int widget_hijri = 0x7f0d0054;

    public static int widget_hijri_preview = 0x7f0d0055;

    public static int widget_iqama = 0x7f0d0056;

    public static int widget_iqama_preview = 0x7f0d0057;

    public static int widget_iqama_rtl = 0x7f0d0058;

    public static int widget_list = 0x7f0d0059;

    public static int widget_list_preview = 0x7f0d005a;

    public static int widget_list_rtl = 0x7f0d005b;

    public static int widget_quran = 0x7f0d005c;

    public static int widget_quran_preview = 0x7f0d005d;

    public static int widget_quran_rtl = 0x7f0d005e;

    public static int widget_strip = 0x7f0d005f;

    public static int widget_strip_preview = 0x7f0d0060;

    public static int widget_strip_rtl = 0x7f0d0061;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;
  }

  public static final class raw {
    private raw() {}

    public static int alarm_beep = 0x7f0f0000;

    public static int alarm_chime = 0x7f0f0001;

    public static int alarm_pulse = 0x7f0f0002;

    public static int athan_closing = 0x7f0f0003;

    public static int athan_default = 0x7f0f0004;

    public static int athan_fajr = 0x7f0f0005;

    public static int athan_hayya = 0x7f0f0006;

    public static int athan_takbir = 0x7f0f0007;

    public static int keep = 0x7f0f000a;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001f;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f10004c;

    public static int default_web_client_id = 0x7f10007f;

    public static int facebook_app_id = 0x7f100080;

    public static int facebook_client_token = 0x7f100081;

    public static int fb_login_protocol_scheme = 0x7f100085;

    public static int gcm_defaultSenderId = 0x7f10008e;

    public static int google_api_key = 0x7f100092;

    public static int google_app_id = 0x7f100093;

    public static int google_crash_reporting_api_key = 0x7f100094;

    public static int google_storage_bucket = 0x7f100095;

    public static int prayer_asr = 0x7f10009e;

    public static int prayer_dhuhr = 0x7f10009f;

    public static int prayer_fajr = 0x7f1000a0;

    public static int prayer_isha = 0x7f1000a1;

    public static int prayer_maghrib = 0x7f1000a2;

    public static int prayer_sunrise = 0x7f1000a3;

    public static int project_id = 0x7f1000a5;

    public static int react_native_dev_server_ip = 0x7f1000a7;

    public static int widget_athkar_desc = 0x7f1000b8;

    public static int widget_athkar_label = 0x7f1000b9;

    public static int widget_dial_desc = 0x7f1000ba;

    public static int widget_dial_label = 0x7f1000bb;

    public static int widget_fajr_desc = 0x7f1000bc;

    public static int widget_fajr_label = 0x7f1000bd;

    public static int widget_hadith_desc = 0x7f1000be;

    public static int widget_hadith_label = 0x7f1000bf;

    public static int widget_hijri_desc = 0x7f1000c0;

    public static int widget_hijri_label = 0x7f1000c1;

    public static int widget_iqama_desc = 0x7f1000c2;

    public static int widget_iqama_label = 0x7f1000c3;

    public static int widget_list_desc = 0x7f1000c4;

    public static int widget_list_label = 0x7f1000c5;

    public static int widget_preview_name = 0x7f1000c6;

    public static int widget_preview_next = 0x7f1000c7;

    public static int widget_preview_strip_sub = 0x7f1000c8;

    public static int widget_preview_sub = 0x7f1000c9;

    public static int widget_quran_desc = 0x7f1000ca;

    public static int widget_quran_label = 0x7f1000cb;

    public static int widget_strip_desc = 0x7f1000cc;

    public static int widget_strip_label = 0x7f1000cd;

    public static int wp_a_body = 0x7f1000ce;

    public static int wp_a_sub = 0x7f1000cf;

    public static int wp_a_title = 0x7f1000d0;

    public static int wp_fajr_sub = 0x7f1000d1;

    public static int wp_fajr_sub2 = 0x7f1000d2;

    public static int wp_fajr_title = 0x7f1000d3;

    public static int wp_h_src = 0x7f1000d4;

    public static int wp_h_text = 0x7f1000d5;

    public static int wp_h_title = 0x7f1000d6;

    public static int wp_iq_c0 = 0x7f1000d7;

    public static int wp_iq_c1 = 0x7f1000d8;

    public static int wp_iq_c2 = 0x7f1000d9;

    public static int wp_iq_c3 = 0x7f1000da;

    public static int wp_iq_c4 = 0x7f1000db;

    public static int wp_iq_c5 = 0x7f1000dc;

    public static int wp_iq_lbl = 0x7f1000dd;

    public static int wp_iq_next = 0x7f1000de;

    public static int wp_iq_title = 0x7f1000df;

    public static int wp_j_month = 0x7f1000e0;

    public static int wp_j_note = 0x7f1000e1;

    public static int wp_q_name = 0x7f1000e2;

    public static int wp_q_pct = 0x7f1000e3;

    public static int wp_q_sub = 0x7f1000e4;

    public static int wp_q_title = 0x7f1000e5;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f110007;
  }

  public static final class xml {
    private xml() {}

    public static int widget_athkar_info = 0x7f130005;

    public static int widget_dial_info = 0x7f130006;

    public static int widget_fajr_info = 0x7f130007;

    public static int widget_hadith_info = 0x7f130008;

    public static int widget_hijri_info = 0x7f130009;

    public static int widget_iqama_info = 0x7f13000a;

    public static int widget_list_info = 0x7f13000b;

    public static int widget_quran_info = 0x7f13000c;

    public static int widget_strip_info = 0x7f13000d;
  }
}
