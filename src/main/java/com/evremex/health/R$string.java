/*
 * Holds one int constant per string key name, giving every name a fixed numeric identifier that
 * other code refers to by field name. No method here reads or writes the constants, and the class
 * holds no other state. The 610 values share the same upper 16 bits, and their low 16 bits count
 * from 0x0000 to 0x0261 with no gaps. Values rise with the names, which appear in ascending
 * character-code order, so a field's position in the list fixes its number.
 */
package com.evremex.health;

/**
 * The class is final and its only constructor is private, so it can be neither subclassed nor
 * instantiated, and its fields are reached only statically. Each field is static, final and set
 * from an int literal, so it is a compile-time constant. Java copies such a value into every class
 * that uses it at that class's compile time, which means a changed number here reaches a caller
 * only once that caller is recompiled. Being constants, the fields can also serve as case labels
 * in a switch.
 */
public final class R$string {
  /**
   * This is the first entry, with low bits 0x0000; in decimal it is 2131820544. Any entry's value
   * equals this base plus its zero-based position in the list. Because the top byte 0x7f is below
   * 0x80, the sign bit is clear, so every value in the class is a positive int.
   */
  public static final int abc_action_bar_home_description = 0x7f110000;
  public static final int abc_action_bar_up_description = 0x7f110001;
  public static final int abc_action_menu_overflow_description = 0x7f110002;
  public static final int abc_action_mode_done = 0x7f110003;
  public static final int abc_activity_chooser_view_see_all = 0x7f110004;
  public static final int abc_activitychooserview_choose_application = 0x7f110005;
  public static final int abc_capital_off = 0x7f110006;
  public static final int abc_capital_on = 0x7f110007;
  public static final int abc_menu_alt_shortcut_label = 0x7f110008;
  public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
  public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
  public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
  public static final int abc_menu_function_shortcut_label = 0x7f11000c;
  public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
  public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
  public static final int abc_menu_space_shortcut_label = 0x7f11000f;
  /**
   * The low 16 bits here reach 0x0010, or 16 decimal, so the hex digit carries and the sequence
   * keeps stepping by one. This is the 17th entry, counted from zero as position 16.
   */
  public static final int abc_menu_sym_shortcut_label = 0x7f110010;
  public static final int abc_prepend_shortcut_label = 0x7f110011;
  public static final int abc_search_hint = 0x7f110012;
  public static final int abc_searchview_description_clear = 0x7f110013;
  public static final int abc_searchview_description_query = 0x7f110014;
  public static final int abc_searchview_description_search = 0x7f110015;
  public static final int abc_searchview_description_submit = 0x7f110016;
  public static final int abc_searchview_description_voice = 0x7f110017;
  public static final int abc_shareactionprovider_share_with = 0x7f110018;
  public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
  public static final int abc_toolbar_collapse_description = 0x7f11001a;
  /**
   * The sort moves from names starting "abc_" to names starting "acc" because 'b' (0x62) is below
   * 'c' (0x63). This entry's low bits 0x001b equal 27, so it is the 28th field. The name is used
   * exactly as spelled.
   */
  public static final int account_cannot_be_emypy = 0x7f11001b;
  public static final int account_exit = 0x7f11001c;
  public static final int account_exit_message = 0x7f11001d;
  public static final int account_info = 0x7f11001e;
  public static final int account_name = 0x7f11001f;
  /**
   * A name that is a prefix of another sorts first, so account_name (0x1f) comes directly before
   * account_name2 (0x20). Appending a digit to a name therefore places the new entry right after
   * its stem and moves every later value up by one.
   */
  public static final int account_name2 = 0x7f110020;
  public static final int account_not_activated = 0x7f110021;
  public static final int account_not_exist = 0x7f110022;
  public static final int account_signup_verify_email_resend = 0x7f110023;
  /**
   * This name follows account_signup_verify_email_resend because 'g' (0x67) sorts below 'n' (0x6e)
   * at the fourth letter of the shared prefix. Both names are kept exactly as spelled, since
   * callers match on the field name.
   */
  public static final int account_sinup_verify_email_notiication = 0x7f110024;
  public static final int add_bp_sugar_info = 0x7f110025;
  public static final int admitting_diagnose = 0x7f110026;
  public static final int admitting_diagnose_hint = 0x7f110027;
  public static final int age = 0x7f110028;
  public static final int age_unit = 0x7f110029;
  public static final int agree = 0x7f11002a;
  public static final int agree_and_enter = 0x7f11002b;
  public static final int alert_battery_low = 0x7f11002c;
  public static final int alert_blank_content = 0x7f11002d;
  public static final int alert_blank_content_title = 0x7f11002e;
  public static final int alert_connect = 0x7f11002f;
  public static final int alert_connect_title = 0x7f110030;
  public static final int alert_record_not_exist = 0x7f110031;
  public static final int alert_start = 0x7f110032;
  public static final int alert_start_title = 0x7f110033;
  public static final int alert_to_exit = 0x7f110034;
  public static final int all_data_displayed = 0x7f110035;
  public static final int app_name = 0x7f110036;
  public static final int app_settings = 0x7f110037;
  public static final int app_version_is_latest = 0x7f110038;
  /**
   * appbar_scrolling_view_behavior lands after every "app_" name because '_' (0x5F) is below 'b'
   * (0x62). An underscore therefore groups shorter stems ahead of longer words that share the same
   * letters.
   */
  public static final int appbar_scrolling_view_behavior = 0x7f110039;
  public static final int audio_file_is_ready = 0x7f11003a;
  public static final int audio_file_synced = 0x7f11003b;
  public static final int auxiliary_examination = 0x7f11003c;
  public static final int back_to_edit = 0x7f11003d;
  public static final int back_to_login2 = 0x7f11003e;
  public static final int bind = 0x7f11003f;
  public static final int ble_device_discovering = 0x7f110040;
  public static final int ble_discovery_finished = 0x7f110041;
  public static final int ble_discovery_finished_message = 0x7f110042;
  public static final int ble_failed_send_start_cmd = 0x7f110043;
  public static final int ble_try_connecting = 0x7f110044;
  public static final int blood_pressure = 0x7f110045;
  public static final int blood_pressure_high = 0x7f110046;
  public static final int blood_pressure_low = 0x7f110047;
  public static final int blood_pressure_title = 0x7f110048;
  public static final int blood_pressure_with_colon = 0x7f110049;
  public static final int blood_sugar = 0x7f11004a;
  public static final int blood_sugar_hint = 0x7f11004b;
  public static final int blood_sugar_post = 0x7f11004c;
  public static final int blood_sugar_post_with_colon = 0x7f11004d;
  public static final int blood_sugar_pre = 0x7f11004e;
  public static final int blood_sugar_pre_with_colon = 0x7f11004f;
  public static final int blood_sugar_title = 0x7f110050;
  public static final int blood_sugar_with_colon = 0x7f110051;
  public static final int bluetooth_click_to_pair = 0x7f110052;
  public static final int bluetooth_deny_to_enable = 0x7f110053;
  public static final int bluetooth_find_nothing = 0x7f110054;
  public static final int bluetooth_not_available = 0x7f110055;
  public static final int bluetooth_pair_again = 0x7f110056;
  public static final int bluetooth_pairing = 0x7f110057;
  public static final int bluetooth_refuse_to_pair = 0x7f110058;
  public static final int bluetooth_rescan = 0x7f110059;
  public static final int bluetooth_search_again = 0x7f11005a;
  public static final int bluetooth_search_failed = 0x7f11005b;
  public static final int bluetooth_searching_device = 0x7f11005c;
  /**
   * Upper-case letters have lower codes than lower-case ones, so "LE" ('L' = 0x4C) precedes
   * "classic" ('c' = 0x63). That gives 0x5d and 0x5e, the reverse of what a case-insensitive sort
   * would produce.
   */
  public static final int bluetooth_type_LE = 0x7f11005d;
  public static final int bluetooth_type_classic = 0x7f11005e;
  public static final int bluetooth_type_unknown = 0x7f11005f;
  public static final int bo_collect_instruction = 0x7f110060;
  public static final int bo_connect_success = 0x7f110061;
  public static final int bo_device_connected = 0x7f110062;
  public static final int bo_device_disconnected = 0x7f110063;
  public static final int bo_device_found_connecting = 0x7f110064;
  /**
   * bo_devicee_search_stop (0x65) sorts before bo_devicee_searching (0x66) because '_' (0x5F) is
   * below 'i' (0x69) at the first differing character. The same rule places "collect_" names
   * before "collecting" and "stop_collect" before "stopping".
   */
  public static final int bo_devicee_search_stop = 0x7f110065;
  public static final int bo_devicee_searching = 0x7f110066;
  public static final int bo_glycated_hemoglobin_title = 0x7f110067;
  public static final int bo_notify_send_fail = 0x7f110068;
  public static final int bo_open_bluetooth = 0x7f110069;
  public static final int bo_perfusion_index_result = 0x7f11006a;
  public static final int bo_pulse_rate = 0x7f11006b;
  public static final int bo_pulse_rate_result = 0x7f11006c;
  public static final int bo_sao2 = 0x7f11006d;
  public static final int bo_sao2_result = 0x7f11006e;
  public static final int bo_test_result = 0x7f11006f;
  /**
   * body_status follows bo_test_result because the prefix "bo_" has '_' (0x5F) where "body" has
   * 'd' (0x64). All "bo_" names therefore form one unbroken run from 0x60 to 0x6f.
   */
  public static final int body_status = 0x7f110070;
  public static final int body_status_after_exercise = 0x7f110071;
  public static final int body_status_after_rest = 0x7f110072;
  public static final int body_status_little_exercise = 0x7f110073;
  public static final int body_temp = 0x7f110074;
  public static final int body_weight = 0x7f110075;
  public static final int body_weight_description = 0x7f110076;
  public static final int body_weight_hint = 0x7f110077;
  public static final int body_weight_unit = 0x7f110078;
  /**
   * bottom_sheet_behavior (0x79) precedes bottomsheet_action_expand_halfway (0x7a), since '_'
   * (0x5F) is below 's' (0x73). Names that differ only by an underscore still sort apart by
   * character code.
   */
  public static final int bottom_sheet_behavior = 0x7f110079;
  public static final int bottomsheet_action_expand_halfway = 0x7f11007a;
  public static final int bp_alert1 = 0x7f11007b;
  public static final int bp_alert2 = 0x7f11007c;
  public static final int bp_range1 = 0x7f11007d;
  public static final int bp_range2 = 0x7f11007e;
  /**
   * bpm follows bp_range2 because "bp_" has '_' (0x5F) where "bpm" has 'm' (0x6D). The low bits
   * reach 0x7f here, and the next entry, btn_take_photo, continues at 0x80.
   */
  public static final int bpm = 0x7f11007f;
  public static final int btn_take_photo = 0x7f110080;
  public static final int camera = 0x7f110081;
  public static final int cancel = 0x7f110082;
  /**
   * cancel2 is one above cancel because the shorter name is a prefix of the longer one. The two
   * names always hold distinct values, as they do throughout the list, since every value is
   * strictly greater than the one before.
   */
  public static final int cancel2 = 0x7f110083;
  public static final int cannot_delete_user_from_server = 0x7f110084;
  public static final int cannot_find_wenxin_device = 0x7f110085;
  public static final int cannot_send_verify_code = 0x7f110086;
  public static final int character_counter_content_description = 0x7f110087;
  public static final int character_counter_overflowed_content_description = 0x7f110088;
  public static final int character_counter_pattern = 0x7f110089;
  public static final int check_bluetooth = 0x7f11008a;
  public static final int check_update_fail = 0x7f11008b;
  public static final int checking_update = 0x7f11008c;
  public static final int chip_text = 0x7f11008d;
  public static final int choose_exercise = 0x7f11008e;
  public static final int choose_profession = 0x7f11008f;
  public static final int choose_test_position = 0x7f110090;
  public static final int clear_current = 0x7f110091;
  public static final int clear_text_end_icon_content_description = 0x7f110092;
  public static final int click_to_add_bp = 0x7f110093;
  public static final int click_to_check_detail = 0x7f110094;
  public static final int collect_adpcm_chd_1 = 0x7f110095;
  public static final int collect_adpcm_chd_2 = 0x7f110096;
  public static final int collect_chd_1 = 0x7f110097;
  public static final int collect_chd_2 = 0x7f110098;
  public static final int collect_classic_chd_connect_fail = 0x7f110099;
  public static final int collect_classic_chd_device_connected = 0x7f11009a;
  public static final int collect_classic_chd_device_diconnected = 0x7f11009b;
  public static final int collect_classic_chd_device_found = 0x7f11009c;
  public static final int collect_classic_chd_device_not_found = 0x7f11009d;
  public static final int collect_classic_chd_device_searching = 0x7f11009e;
  public static final int collect_classic_chd_pos1_finished = 0x7f11009f;
  public static final int collect_classic_cmd_set_chan_fail = 0x7f1100a0;
  public static final int collect_classic_cmd_start_fail = 0x7f1100a1;
  public static final int collect_classic_collect_finished = 0x7f1100a2;
  public static final int collect_classic_remain_seconds = 0x7f1100a3;
  public static final int collect_feelings = 0x7f1100a4;
  public static final int collect_pos_a = 0x7f1100a5;
  /**
   * The position names sort by letter and digit, with collect_pos_a at 0xa5, collect_pos_chd1 at
   * 0xa6 and collect_pos_chd2 at 0xa7. A caller cannot derive one position's value from another by
   * offsets other than these exact steps, because inserting any name between them would shift
   * them.
   */
  public static final int collect_pos_chd1 = 0x7f1100a6;
  public static final int collect_pos_chd2 = 0x7f1100a7;
  public static final int collect_pos_e = 0x7f1100a8;
  public static final int collect_pos_lung_armpit = 0x7f1100a9;
  public static final int collect_pos_lung_armpit_left = 0x7f1100aa;
  public static final int collect_pos_lung_armpit_right = 0x7f1100ab;
  public static final int collect_pos_lung_back = 0x7f1100ac;
  /**
   * Within the lung group, left and right names interleave by spelling ("back_left_bottom" at
   * 0xad, then "back_right_bottom" at 0xae). Value order therefore follows the alphabet, not the
   * body layout the names suggest.
   */
  public static final int collect_pos_lung_back_left_bottom = 0x7f1100ad;
  public static final int collect_pos_lung_back_right_bottom = 0x7f1100ae;
  public static final int collect_pos_lung_front = 0x7f1100af;
  public static final int collect_pos_lung_front_left_bottom = 0x7f1100b0;
  public static final int collect_pos_lung_front_left_middle = 0x7f1100b1;
  public static final int collect_pos_lung_front_left_top = 0x7f1100b2;
  public static final int collect_pos_lung_front_right_bottom = 0x7f1100b3;
  public static final int collect_pos_lung_front_right_middle = 0x7f1100b4;
  public static final int collect_pos_lung_front_right_top = 0x7f1100b5;
  public static final int collect_pos_lung_front_throat = 0x7f1100b6;
  public static final int collect_pos_m = 0x7f1100b7;
  public static final int collect_pos_others = 0x7f1100b8;
  public static final int collect_pos_p = 0x7f1100b9;
  public static final int collect_pos_t = 0x7f1100ba;
  public static final int collect_result_tutorial_glucose = 0x7f1100bb;
  public static final int collect_result_tutorial_glucose_hemoglobin = 0x7f1100bc;
  public static final int collect_status_bp_description = 0x7f1100bd;
  /**
   * "collecting" sits after every "collect_" name because '_' (0x5F) is below 'i' (0x69). Its
   * value 0xbe is one above collect_status_bp_description at 0xbd.
   */
  public static final int collecting = 0x7f1100be;
  public static final int confirm = 0x7f1100bf;
  public static final int confirm_reset = 0x7f1100c0;
  public static final int confirm_test_position = 0x7f1100c1;
  public static final int confirm_with_blank = 0x7f1100c2;
  public static final int connecting = 0x7f1100c3;
  public static final int continuously_sample = 0x7f1100c4;
  public static final int current_user = 0x7f1100c5;
  public static final int current_version_with_colon = 0x7f1100c6;
  public static final int dashboard_summary = 0x7f1100c7;
  public static final int data_analyzing = 0x7f1100c8;
  public static final int data_preparing = 0x7f1100c9;
  public static final int delete = 0x7f1100ca;
  public static final int delete_image_alert = 0x7f1100cb;
  public static final int delete_image_message = 0x7f1100cc;
  public static final int delete_user_alert = 0x7f1100cd;
  public static final int delete_user_message = 0x7f1100ce;
  public static final int device_not_connect = 0x7f1100cf;
  public static final int device_switch_on = 0x7f1100d0;
  public static final int diagnose_abnormal = 0x7f1100d1;
  public static final int diagnose_high = 0x7f1100d2;
  public static final int diagnose_ineffectiveness = 0x7f1100d3;
  public static final int diagnose_low = 0x7f1100d4;
  /**
   * The diagnose_ values rise strictly in name order, from abnormal at 0xd1 through wait_feedback
   * at 0xd9. Comparisons such as less-than between these ids reflect only their spelling, not any
   * ranking of the results.
   */
  public static final int diagnose_noabnormal = 0x7f1100d5;
  public static final int diagnose_report = 0x7f1100d6;
  public static final int diagnose_suspicious_abnormal = 0x7f1100d7;
  public static final int diagnose_unknown = 0x7f1100d8;
  public static final int diagnose_wait_feedback = 0x7f1100d9;
  public static final int direct_enter_and_usage = 0x7f1100da;
  public static final int doctor_feedback = 0x7f1100db;
  public static final int dont_show_again = 0x7f1100dc;
  public static final int download = 0x7f1100dd;
  public static final int drug_usage = 0x7f1100de;
  public static final int drug_usage_status = 0x7f1100df;
  public static final int ecg = 0x7f1100e0;
  public static final int ecg_filter_enable = 0x7f1100e1;
  public static final int ecg_pcg = 0x7f1100e2;
  public static final int ecg_status = 0x7f1100e3;
  public static final int ecg_status_hint = 0x7f1100e4;
  public static final int edit = 0x7f1100e5;
  public static final int email = 0x7f1100e6;
  public static final int email_cannot_be_empty = 0x7f1100e7;
  public static final int email_not_registered = 0x7f1100e8;
  public static final int email_resending = 0x7f1100e9;
  public static final int enable_bluetooth = 0x7f1100ea;
  public static final int enter = 0x7f1100eb;
  public static final int error_icon_content_description = 0x7f1100ec;
  public static final int error_msg_account_locked = 0x7f1100ed;
  public static final int error_msg_account_name_already_exists = 0x7f1100ee;
  public static final int error_msg_account_name_format = 0x7f1100ef;
  public static final int error_msg_account_name_miss = 0x7f1100f0;
  public static final int error_msg_login_fail = 0x7f1100f1;
  public static final int error_msg_login_fail_network = 0x7f1100f2;
  public static final int error_msg_logout_fail = 0x7f1100f3;
  public static final int error_msg_password_format = 0x7f1100f4;
  public static final int error_msg_password_length = 0x7f1100f5;
  public static final int error_msg_password_miss = 0x7f1100f6;
  public static final int error_msg_password_mix_char_number = 0x7f1100f7;
  public static final int error_msg_phonenumber_exists = 0x7f1100f8;
  public static final int error_msg_phonenumber_miss = 0x7f1100f9;
  public static final int error_msg_phonenumber_not_correct = 0x7f1100fa;
  public static final int error_msg_signin_account_not_correct = 0x7f1100fb;
  public static final int eula = 0x7f1100fc;
  public static final int eula_caution = 0x7f1100fd;
  public static final int eula_user_experience = 0x7f1100fe;
  /**
   * Low bits 0x00ff equal 255. The next field takes 0x0100, or 256, so the low 16 bits carry into
   * a third hex digit without breaking the step of one.
   */
  public static final int ex_msg_dialog_choice_confirm = 0x7f1100ff;
  public static final int ex_msg_dialog_view_not_set = 0x7f110100;
  /**
   * exercise_habit follows both "ex_msg" names because '_' (0x5F) is below 'e' (0x65) at the third
   * character.
   */
  public static final int exercise_habit = 0x7f110101;
  public static final int exit = 0x7f110102;
  public static final int exposed_dropdown_menu_content_description = 0x7f110103;
  public static final int fab_transformation_scrim_behavior = 0x7f110104;
  public static final int fab_transformation_sheet_behavior = 0x7f110105;
  public static final int fail_send = 0x7f110106;
  public static final int fail_to_get_ble_cteristic = 0x7f110107;
  public static final int fail_to_get_ble_service = 0x7f110108;
  public static final int feedback = 0x7f110109;
  public static final int feedback_info = 0x7f11010a;
  public static final int feeling_chest_discomfort = 0x7f11010b;
  public static final int feeling_comfort = 0x7f11010c;
  public static final int feeling_head_discomfort = 0x7f11010d;
  public static final int feeling_heart_discomfort = 0x7f11010e;
  public static final int feeling_other = 0x7f11010f;
  public static final int female = 0x7f110110;
  public static final int finish = 0x7f110111;
  /**
   * finish2 (0x112) comes before finish_collect (0x113) because the digit '2' (0x32) is below '_'
   * (0x5F). Digits sort ahead of underscores and letters at the same position.
   */
  public static final int finish2 = 0x7f110112;
  public static final int finish_collect = 0x7f110113;
  public static final int firmware_not_paired = 0x7f110114;
  public static final int friday = 0x7f110115;
  public static final int fw_connecting = 0x7f110116;
  public static final int gain = 0x7f110117;
  public static final int gender = 0x7f110118;
  public static final int get_user_list_fail = 0x7f110119;
  public static final int get_verify_code = 0x7f11011a;
  public static final int get_verify_code_fail = 0x7f11011b;
  public static final int ghb_hint = 0x7f11011c;
  public static final int glycosylated_hemoglobin = 0x7f11011d;
  public static final int glycosylated_hemoglobin_title = 0x7f11011e;
  public static final int glycosylated_hemoglobin_with_colon = 0x7f11011f;
  public static final int go_on = 0x7f110120;
  public static final int heart_rate = 0x7f110121;
  public static final int heart_rate_with_colon = 0x7f110122;
  public static final int heart_rhythm = 0x7f110123;
  public static final int height = 0x7f110124;
  public static final int hide_bottom_view_on_scroll_behavior = 0x7f110125;
  public static final int hint_account_type_height = 0x7f110126;
  public static final int hint_account_type_medical_history = 0x7f110127;
  public static final int hint_account_type_weight = 0x7f110128;
  public static final int hint_choose_exercise_habit = 0x7f110129;
  public static final int hint_choose_profession = 0x7f11012a;
  public static final int hint_type_age_range = 0x7f11012b;
  public static final int hint_type_real_name = 0x7f11012c;
  public static final int hr_warning_title = 0x7f11012d;
  public static final int icon_content_description = 0x7f11012e;
  public static final int item_view_role_description = 0x7f11012f;
  public static final int jg_channel_name_p_default = 0x7f110130;
  public static final int jg_channel_name_p_high = 0x7f110131;
  public static final int jg_channel_name_p_low = 0x7f110132;
  public static final int jg_channel_name_p_min = 0x7f110133;
  public static final int latest_version_with_colon = 0x7f110134;
  public static final int limosis = 0x7f110135;
  public static final int loading = 0x7f110136;
  public static final int logging_out = 0x7f110137;
  public static final int login = 0x7f110138;
  public static final int login_expire = 0x7f110139;
  public static final int login_password_forget = 0x7f11013a;
  public static final int login_promt_account = 0x7f11013b;
  public static final int login_promt_password = 0x7f11013c;
  public static final int login_use_social_account = 0x7f11013d;
  public static final int login_wenxin_server = 0x7f11013e;
  /**
   * logout follows all "login" names, since 'i' (0x69) sorts below 'o' (0x6F) at the fourth
   * character. The "logging_out" entry sorts earlier still, because 'g' is below 'i'.
   */
  public static final int logout = 0x7f11013f;
  public static final int lower_limit = 0x7f110140;
  public static final int lung_sample_rate = 0x7f110141;
  public static final int male = 0x7f110142;
  public static final int material_clock_display_divider = 0x7f110143;
  public static final int material_clock_toggle_content_description = 0x7f110144;
  public static final int material_hour_selection = 0x7f110145;
  public static final int material_hour_suffix = 0x7f110146;
  public static final int material_minute_selection = 0x7f110147;
  public static final int material_minute_suffix = 0x7f110148;
  public static final int material_motion_easing_accelerated = 0x7f110149;
  public static final int material_motion_easing_decelerated = 0x7f11014a;
  public static final int material_motion_easing_emphasized = 0x7f11014b;
  public static final int material_motion_easing_linear = 0x7f11014c;
  public static final int material_motion_easing_standard = 0x7f11014d;
  public static final int material_slider_range_end = 0x7f11014e;
  public static final int material_slider_range_start = 0x7f11014f;
  public static final int material_timepicker_am = 0x7f110150;
  public static final int material_timepicker_clock_mode_description = 0x7f110151;
  public static final int material_timepicker_hour = 0x7f110152;
  public static final int material_timepicker_minute = 0x7f110153;
  public static final int material_timepicker_pm = 0x7f110154;
  public static final int material_timepicker_select_time = 0x7f110155;
  public static final int material_timepicker_text_input_mode_description = 0x7f110156;
  public static final int medical_history = 0x7f110157;
  public static final int medical_image_preview = 0x7f110158;
  public static final int monday = 0x7f110159;
  public static final int month_april = 0x7f11015a;
  public static final int month_aug = 0x7f11015b;
  public static final int month_dec = 0x7f11015c;
  public static final int month_feb = 0x7f11015d;
  /**
   * Month names sort alphabetically, so month_jan is 0x15e while month_feb is 0x15d and
   * month_april is 0x15a. Adding a month number to one month's value does not yield another
   * month's value; each must be referenced by name.
   */
  public static final int month_jan = 0x7f11015e;
  public static final int month_july = 0x7f11015f;
  public static final int month_june = 0x7f110160;
  public static final int month_march = 0x7f110161;
  public static final int month_may = 0x7f110162;
  public static final int month_nov = 0x7f110163;
  public static final int month_oct = 0x7f110164;
  public static final int month_sep = 0x7f110165;
  public static final int msg_add_user_failed = 0x7f110166;
  public static final int msg_create_user_first = 0x7f110167;
  public static final int msg_eula_agree_first = 0x7f110168;
  public static final int msg_eula_reject = 0x7f110169;
  public static final int msg_no_device_exist = 0x7f11016a;
  /**
   * The "mtrl_" names follow the "msg_" names because 's' (0x73) is below 't' (0x74) at the second
   * character. The run continues unbroken from 0x16b to 0x18d.
   */
  public static final int mtrl_badge_numberless_content_description = 0x7f11016b;
  public static final int mtrl_chip_close_icon_content_description = 0x7f11016c;
  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f11016d;
  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f11016e;
  public static final int mtrl_picker_a11y_next_month = 0x7f11016f;
  public static final int mtrl_picker_a11y_prev_month = 0x7f110170;
  public static final int mtrl_picker_announce_current_selection = 0x7f110171;
  public static final int mtrl_picker_cancel = 0x7f110172;
  public static final int mtrl_picker_confirm = 0x7f110173;
  public static final int mtrl_picker_date_header_selected = 0x7f110174;
  public static final int mtrl_picker_date_header_title = 0x7f110175;
  public static final int mtrl_picker_date_header_unselected = 0x7f110176;
  public static final int mtrl_picker_day_of_week_column_header = 0x7f110177;
  public static final int mtrl_picker_invalid_format = 0x7f110178;
  public static final int mtrl_picker_invalid_format_example = 0x7f110179;
  public static final int mtrl_picker_invalid_format_use = 0x7f11017a;
  public static final int mtrl_picker_invalid_range = 0x7f11017b;
  public static final int mtrl_picker_navigate_to_year_description = 0x7f11017c;
  public static final int mtrl_picker_out_of_range = 0x7f11017d;
  public static final int mtrl_picker_range_header_only_end_selected = 0x7f11017e;
  public static final int mtrl_picker_range_header_only_start_selected = 0x7f11017f;
  public static final int mtrl_picker_range_header_selected = 0x7f110180;
  public static final int mtrl_picker_range_header_title = 0x7f110181;
  public static final int mtrl_picker_range_header_unselected = 0x7f110182;
  public static final int mtrl_picker_save = 0x7f110183;
  public static final int mtrl_picker_text_input_date_hint = 0x7f110184;
  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f110185;
  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f110186;
  public static final int mtrl_picker_text_input_day_abbr = 0x7f110187;
  public static final int mtrl_picker_text_input_month_abbr = 0x7f110188;
  public static final int mtrl_picker_text_input_year_abbr = 0x7f110189;
  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f11018a;
  public static final int mtrl_picker_toggle_to_day_selection = 0x7f11018b;
  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f11018c;
  public static final int mtrl_picker_toggle_to_year_selection = 0x7f11018d;
  public static final int name = 0x7f11018e;
  public static final int network_disconnect_cannot_sync_audio_file = 0x7f11018f;
  public static final int network_exception = 0x7f110190;
  public static final int new_password = 0x7f110191;
  public static final int next = 0x7f110192;
  public static final int no_image = 0x7f110193;
  public static final int normal = 0x7f110194;
  public static final int notice_to_check = 0x7f110195;
  public static final int notify_diagnose_coming = 0x7f110196;
  public static final int notify_feedback_coming = 0x7f110197;
  public static final int notify_to_hold_breath = 0x7f110198;
  public static final int notify_to_install_wechat_first = 0x7f110199;
  public static final int notify_to_keep_peace = 0x7f11019a;
  public static final int notify_to_login = 0x7f11019b;
  public static final int open_bluetooth_setting = 0x7f11019c;
  public static final int others = 0x7f11019d;
  public static final int our_story = 0x7f11019e;
  public static final int passwd_not_correct = 0x7f11019f;
  public static final int password_cannot_be_emypy = 0x7f1101a0;
  public static final int password_promot_same = 0x7f1101a1;
  public static final int password_reseting = 0x7f1101a2;
  public static final int password_toggle_content_description = 0x7f1101a3;
  /**
   * path_password_eye follows password_toggle_content_description because 's' (0x73) is below 't'
   * (0x74) at the third character. The four "path_" names take 0x1a4 to 0x1a7.
   */
  public static final int path_password_eye = 0x7f1101a4;
  public static final int path_password_eye_mask_strike_through = 0x7f1101a5;
  public static final int path_password_eye_mask_visible = 0x7f1101a6;
  public static final int path_password_strike_through = 0x7f1101a7;
  public static final int pause = 0x7f1101a8;
  public static final int pcg = 0x7f1101a9;
  public static final int pcg_s1 = 0x7f1101aa;
  public static final int pcg_s2 = 0x7f1101ab;
  public static final int permission_camera_denied = 0x7f1101ac;
  public static final int permission_camera_granted = 0x7f1101ad;
  public static final int permission_location_denied = 0x7f1101ae;
  public static final int permission_location_granted = 0x7f1101af;
  public static final int permission_medical_image_not_ready = 0x7f1101b0;
  public static final int permission_rationale_message = 0x7f1101b1;
  public static final int permission_rationale_message_location = 0x7f1101b2;
  public static final int permission_rationale_message_storage = 0x7f1101b3;
  public static final int permission_rationale_title = 0x7f1101b4;
  public static final int permission_storage_denied = 0x7f1101b5;
  public static final int permission_storage_granted = 0x7f1101b6;
  public static final int permission_warning = 0x7f1101b7;
  public static final int phone = 0x7f1101b8;
  public static final int phone2 = 0x7f1101b9;
  /**
   * phone (0x1b8), phone2 (0x1b9) and phone_email_cannot_be_emypy (0x1ba) show both rules at once.
   * The prefix comes first, then the digit, then the underscore.
   */
  public static final int phone_email_cannot_be_emypy = 0x7f1101ba;
  public static final int phone_number_verifying = 0x7f1101bb;
  public static final int phone_verify_failed = 0x7f1101bc;
  public static final int play = 0x7f1101bd;
  public static final int please_back_to_login = 0x7f1101be;
  public static final int please_remobe_bonded_device = 0x7f1101bf;
  public static final int please_type_in_password = 0x7f1101c0;
  public static final int please_type_phone = 0x7f1101c1;
  public static final int power = 0x7f1101c2;
  public static final int press_again_to_exit = 0x7f1101c3;
  public static final int profession = 0x7f1101c4;
  public static final int promot_password_format = 0x7f1101c5;
  public static final int promot_user_name = 0x7f1101c6;
  public static final int promot_verificode_format = 0x7f1101c7;
  /**
   * The three stems sort as "promot" then "prompt" then "promt", comparing 'o' (0x6F) below 'p'
   * (0x70) and 'p' below 't' (0x74) at the fifth character. As a result, prompt_height at 0x1c8
   * sits between the promot_ and promt_ runs.
   */
  public static final int prompt_height = 0x7f1101c8;
  public static final int prompt_weight = 0x7f1101c9;
  public static final int promt_account_format = 0x7f1101ca;
  public static final int promt_age_not_empty = 0x7f1101cb;
  public static final int promt_email_format = 0x7f1101cc;
  public static final int promt_name_not_empty = 0x7f1101cd;
  public static final int promt_phonenumber_format = 0x7f1101ce;
  public static final int promt_type_correct_account = 0x7f1101cf;
  public static final int quick_guide = 0x7f1101d0;
  public static final int realtime_feedback_both_normal = 0x7f1101d1;
  public static final int realtime_feedback_hr_quick = 0x7f1101d2;
  public static final int realtime_feedback_hr_quick_rr_abnormal = 0x7f1101d3;
  public static final int realtime_feedback_hr_slow = 0x7f1101d4;
  public static final int realtime_feedback_hr_slow_rr_abnormal = 0x7f1101d5;
  public static final int realtime_feedback_rr_abnormal = 0x7f1101d6;
  public static final int realtime_feedback_unknown = 0x7f1101d7;
  public static final int record_none = 0x7f1101d8;
  public static final int register = 0x7f1101d9;
  /**
   * register2 (0x1da) sits between register (0x1d9) and register_email_already_exists (0x1db). The
   * digit sorts below the underscore, and the prefix rule puts the bare stem first.
   */
  public static final int register2 = 0x7f1101da;
  public static final int register_email_already_exists = 0x7f1101db;
  public static final int register_email_miss = 0x7f1101dc;
  public static final int register_fail = 0x7f1101dd;
  public static final int register_new = 0x7f1101de;
  public static final int register_success = 0x7f1101df;
  public static final int register_too_frequence = 0x7f1101e0;
  /**
   * registering closes the "register" run at 0x1e1 because 'i' (0x69) follows '_' (0x5F). Every
   * "register_" name therefore lies between 0x1db and 0x1e0.
   */
  public static final int registering = 0x7f1101e1;
  public static final int reject = 0x7f1101e2;
  public static final int remark_length_too_long = 0x7f1101e3;
  public static final int replay = 0x7f1101e4;
  public static final int request_verify_code = 0x7f1101e5;
  public static final int resend = 0x7f1101e6;
  public static final int resend_activation_email_failed = 0x7f1101e7;
  public static final int resend_activation_email_success = 0x7f1101e8;
  public static final int resend_reset_password_email_success = 0x7f1101e9;
  public static final int reset = 0x7f1101ea;
  public static final int reset_fused = 0x7f1101eb;
  public static final int reset_gain = 0x7f1101ec;
  public static final int reset_password = 0x7f1101ed;
  public static final int reset_password_email_resend = 0x7f1101ee;
  public static final int return_to_login = 0x7f1101ef;
  public static final int return_to_the_login_page = 0x7f1101f0;
  public static final int saturday = 0x7f1101f1;
  public static final int save = 0x7f1101f2;
  public static final int search_menu_title = 0x7f1101f3;
  public static final int search_user_not_exist = 0x7f1101f4;
  public static final int search_wenxin_device_in_settings = 0x7f1101f5;
  public static final int set_as_current_user = 0x7f1101f6;
  public static final int setting_allow_data_connect = 0x7f1101f7;
  public static final int setting_app_version = 0x7f1101f8;
  public static final int setting_fw_sn_title = 0x7f1101f9;
  public static final int setting_fw_version_title = 0x7f1101fa;
  public static final int settings = 0x7f1101fb;
  /**
   * settings_enable_8k is one above settings (0x1fb) because the shorter name is its prefix. The
   * digit inside the suffix plays no part in its position.
   */
  public static final int settings_enable_8k = 0x7f1101fc;
  public static final int skip = 0x7f1101fd;
  public static final int smd_resending = 0x7f1101fe;
  public static final int sms_sent = 0x7f1101ff;
  /**
   * Low bits 0x0200 equal 512, another carry point in the unbroken sequence. Counting from the
   * base, this field's decimal value is 2131820544 + 512 = 2131821056.
   */
  public static final int sound_play_headline = 0x7f110200;
  public static final int start_bo_test = 0x7f110201;
  public static final int start_collect = 0x7f110202;
  public static final int start_collect_chd = 0x7f110203;
  public static final int start_collect_lung = 0x7f110204;
  public static final int start_discovery = 0x7f110205;
  public static final int start_heart_test = 0x7f110206;
  public static final int start_lung_test = 0x7f110207;
  public static final int status_bar_notification_info_overflow = 0x7f110208;
  public static final int stop_collect = 0x7f110209;
  public static final int stopping = 0x7f11020a;
  public static final int sugar_range = 0x7f11020b;
  public static final int sugar_range2 = 0x7f11020c;
  public static final int sugar_unit = 0x7f11020d;
  public static final int sunday = 0x7f11020e;
  public static final int syncing_audio_file_waiting = 0x7f11020f;
  public static final int syncing_user_list = 0x7f110210;
  public static final int tab_collect = 0x7f110211;
  public static final int tab_information = 0x7f110212;
  public static final int tab_my = 0x7f110213;
  public static final int tab_records = 0x7f110214;
  public static final int tag_fold = 0x7f110215;
  public static final int tag_unfold = 0x7f110216;
  public static final int term_of_usage = 0x7f110217;
  /**
   * term_of_usage (0x217) sorts before term_of_use (0x218) because the sixth suffix letter
   * compares 'a' (0x61) with 'e' (0x65). A name that looks shorter does not come first unless it
   * is an exact prefix.
   */
  public static final int term_of_use = 0x7f110218;
  public static final int the_day_before_yesterday = 0x7f110219;
  public static final int thursday = 0x7f11021a;
  public static final int title_choose_age = 0x7f11021b;
  public static final int title_create_user_first = 0x7f11021c;
  public static final int title_eula_reject = 0x7f11021d;
  public static final int title_medical_history = 0x7f11021e;
  public static final int title_reject = 0x7f11021f;
  public static final int trial = 0x7f110220;
  public static final int tuesday = 0x7f110221;
  public static final int turn_on_device_switch = 0x7f110222;
  public static final int tutorial_bp = 0x7f110223;
  public static final int tutorial_ecg_pcg = 0x7f110224;
  public static final int tutorial_hrate = 0x7f110225;
  public static final int tutorial_our_story = 0x7f110226;
  public static final int tutorial_pcg = 0x7f110227;
  public static final int tutorial_rhythm = 0x7f110228;
  public static final int two_hour_post_meal = 0x7f110229;
  public static final int type_password_again = 0x7f11022a;
  public static final int type_phone_to_reset = 0x7f11022b;
  public static final int type_remarks = 0x7f11022c;
  public static final int type_the_verification_code = 0x7f11022d;
  /**
   * upper_limit precedes every "user_" name because 'p' (0x70) is below 's' (0x73) at the second
   * character.
   */
  public static final int upper_limit = 0x7f11022e;
  public static final int user_add = 0x7f11022f;
  /**
   * user_adding is one above user_add because the latter is its prefix.
   * user_admitting_diagnose_too_long follows because 'd' (0x64) is below 'm' (0x6D).
   */
  public static final int user_adding = 0x7f110230;
  public static final int user_admitting_diagnose_too_long = 0x7f110231;
  public static final int user_deleting = 0x7f110232;
  public static final int user_drug_use_status_too_long = 0x7f110233;
  public static final int user_ecg_status_too_long = 0x7f110234;
  public static final int user_edit = 0x7f110235;
  public static final int user_edit_exit = 0x7f110236;
  public static final int user_edit_exit_message = 0x7f110237;
  public static final int user_exist_in_account = 0x7f110238;
  public static final int user_experience = 0x7f110239;
  public static final int user_experience_plan = 0x7f11023a;
  public static final int user_list = 0x7f11023b;
  public static final int user_list_loading = 0x7f11023c;
  public static final int user_loading_finished = 0x7f11023d;
  public static final int user_medical_history_too_long = 0x7f11023e;
  public static final int user_report = 0x7f11023f;
  public static final int user_report_info = 0x7f110240;
  public static final int user_search = 0x7f110241;
  public static final int value_unknown = 0x7f110242;
  public static final int verify_code = 0x7f110243;
  public static final int verify_code_cannot_empty = 0x7f110244;
  public static final int verify_code_missmatch = 0x7f110245;
  public static final int verify_code_resend_remain_time = 0x7f110246;
  public static final int verify_code_send_error = 0x7f110247;
  public static final int verify_headline = 0x7f110248;
  public static final int verify_title = 0x7f110249;
  public static final int version_find_new = 0x7f11024a;
  public static final int version_number_with_colon = 0x7f11024b;
  public static final int waveline_size = 0x7f11024c;
  public static final int web_page_loading = 0x7f11024d;
  public static final int wechat_bind_phone = 0x7f11024e;
  public static final int wechat_login = 0x7f11024f;
  public static final int wechat_login_auth_denied = 0x7f110250;
  public static final int wechat_login_cancel = 0x7f110251;
  public static final int wechat_login_failed = 0x7f110252;
  public static final int wechat_phone_bind_fail = 0x7f110253;
  public static final int wechat_phone_type_correct_code = 0x7f110254;
  public static final int wednesday = 0x7f110255;
  /**
   * The "week_" names follow wednesday because 'd' (0x64) is below 'e' (0x65) at the third
   * character. They run alphabetically from friday at 0x256 to wednesday at 0x25c, so the values
   * do not follow weekday order.
   */
  public static final int week_friday = 0x7f110256;
  public static final int week_monday = 0x7f110257;
  public static final int week_saturday = 0x7f110258;
  public static final int week_sunday = 0x7f110259;
  public static final int week_thursday = 0x7f11025a;
  public static final int week_tuesday = 0x7f11025b;
  public static final int week_wednesday = 0x7f11025c;
  /**
   * weight follows week_wednesday because 'e' (0x65) is below 'i' (0x69) at the third character.
   * weight_range then takes 0x25e under the prefix rule.
   */
  public static final int weight = 0x7f11025d;
  public static final int weight_range = 0x7f11025e;
  public static final int win_size_reach_min = 0x7f11025f;
  public static final int wx_user_experience_plan = 0x7f110260;
  /**
   * This is the last entry, with low bits 0x0261 = 609, which makes 610 fields from position 0. In
   * decimal it is 2131820544 + 609 = 2131821153, the largest value the class holds.
   */
  public static final int yesterday = 0x7f110261;

  /**
   * Since nothing in the class calls this constructor, no instance ever exists.
   */
  private R$string() {}
}
