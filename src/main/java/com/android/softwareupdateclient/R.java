package com.android.softwareupdateclient;

public final class R {
    public static final class array {
        public static final int check_schedule_contents=0x7f080000;
        public static final int check_schedule_contents_values=0x7f080001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int actionbar_and_list_big_text_color=0x7f050002;
        public static final int actionbar_and_list_big_text_color_disable=0x7f050001;
        public static final int list_large_text_color=0x7f050006;
        public static final int list_large_text_color_normal=0x7f050004;
        public static final int list_large_text_color_selected=0x7f050005;
        public static final int list_text_color_disabled=0x7f050003;
        public static final int text_color_black=0x7f050000;
    }
    public static final class dimen {
        public static final int dialog_buttonPanel_height=0x7f060002;
        public static final int dialog_title_min_height=0x7f060001;
        public static final int dialog_width=0x7f060000;
    }
    public static final class drawable {
        public static final int alert_dialog_button=0x7f020000;
        public static final int alert_dialog_button_disable=0x7f020001;
        public static final int alert_dialog_button_disable_focused=0x7f020002;
        public static final int alert_dialog_button_normal=0x7f020003;
        public static final int alert_dialog_button_pressed=0x7f020004;
        public static final int alert_dialog_button_selected=0x7f020005;
        public static final int alertdialog_button_diver=0x7f020006;
        public static final int btn_bg=0x7f020007;
        public static final int btn_default_normal=0x7f020008;
        public static final int btn_default_pressed=0x7f020009;
        public static final int clear=0x7f02000a;
        public static final int common_ic_googleplayservices=0x7f02000b;
        public static final int dialog_title_bg=0x7f02000c;
        public static final int ic_clear_normal=0x7f02000d;
        public static final int ic_menu_moreoverflow_normal_holo_light=0x7f02000e;
        public static final int ic_tab_selected_download=0x7f02000f;
        public static final int ic_update=0x7f020010;
        public static final int stat_notify_bg=0x7f020011;
        public static final int update_logo=0x7f020012;
        public static final int upgrade_buffer_progress=0x7f020013;
        public static final int upgrade_progress=0x7f020014;
        public static final int upgrade_progress_back=0x7f020015;
        public static final int upgrade_progress_buffer=0x7f020016;
    }
    public static final class id {
        public static final int btn_area=0x7f0b0005;
        public static final int cancel=0x7f0b0006;
        public static final int check_update=0x7f0b0012;
        public static final int co_cur_version=0x7f0b001b;
        public static final int content=0x7f0b000d;
        public static final int contentPanel=0x7f0b0002;
        public static final int cur_version=0x7f0b0015;
        public static final int detail=0x7f0b0004;
        public static final int down_cancel=0x7f0b0019;
        public static final int downtext=0x7f0b0016;
        public static final int info=0x7f0b0001;
        public static final int install_button=0x7f0b001d;
        public static final int install_text=0x7f0b001c;
        public static final int iv_cover=0x7f0b000a;
        public static final int logo_version=0x7f0b000f;
        public static final int menu_nav=0x7f0b001f;
        public static final int message=0x7f0b0008;
        public static final int ok=0x7f0b0007;
        public static final int operation=0x7f0b000b;
        public static final int package_select=0x7f0b000e;
        public static final int progressBar1=0x7f0b0018;
        public static final int progtext=0x7f0b0017;
        public static final int rl_newstatus=0x7f0b0009;
        public static final int scrollView=0x7f0b0003;
        public static final int settings=0x7f0b0020;
        public static final int su_install=0x7f0b001a;
        public static final int sucdown=0x7f0b0013;
        public static final int title=0x7f0b000c;
        public static final int title_container=0x7f0b001e;
        public static final int top_area=0x7f0b0014;
        public static final int tv_cur_version=0x7f0b0011;
        public static final int update_client=0x7f0b0000;
        public static final int update_logo=0x7f0b0010;
    }
    public static final class layout {
        public static final int dialog=0x7f030000;
        public static final int dialog_normal_layout=0x7f030001;
        public static final int icon_notify=0x7f030002;
        public static final int main=0x7f030003;
        public static final int title_layout=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int cancel_download=0x7f07001a;
        public static final int connect_time_out=0x7f07001c;
        public static final int current_version=0x7f070018;
        public static final int option_file_select=0x7f07001d;
        public static final int option_more=0x7f07001f;
        public static final int option_settings=0x7f07001e;
        public static final int pause_download=0x7f07002c;
        public static final int resume_download=0x7f07002b;
        public static final int setting_autocheck=0x7f070020;
        public static final int setting_autocheck_hint=0x7f070021;
        public static final int setting_autocheck_schedule1=0x7f070026;
        public static final int setting_autocheck_schedule2=0x7f070027;
        public static final int setting_autocheck_schedule3=0x7f070028;
        public static final int setting_autocheck_schedule4=0x7f070029;
        public static final int setting_autodownload=0x7f070024;
        public static final int setting_autodownload_hint=0x7f070025;
        public static final int setting_network_tip=0x7f07002a;
        public static final int setting_only_wifi=0x7f070022;
        public static final int setting_only_wifi_hint=0x7f070023;
        public static final int show_name=0x7f070001;
        public static final int software_update=0x7f070002;
        public static final int su_already_up_to_date=0x7f070005;
        public static final int su_build_info_title=0x7f070004;
        public static final int su_check_update=0x7f070003;
        public static final int su_download_completed=0x7f070008;
        public static final int su_download_error_title=0x7f07000a;
        public static final int su_download_progress_zero=0x7f07000c;
        public static final int su_download_query=0x7f070006;
        public static final int su_download_query_yes=0x7f070007;
        public static final int su_download_stopped=0x7f07000b;
        public static final int su_downloading=0x7f070009;
        public static final int su_error_memory_low=0x7f070011;
        public static final int su_from_memory_yes=0x7f07000e;
        public static final int su_install_info=0x7f070017;
        public static final int su_low_battery_error=0x7f07000d;
        public static final int su_no_connectivity=0x7f070010;
        public static final int su_no_update_package_found=0x7f070013;
        public static final int su_periodic_check_update_available=0x7f070014;
        public static final int su_update_apply=0x7f07000f;
        public static final int su_update_package_available=0x7f070015;
        public static final int su_update_package_found=0x7f070012;
        public static final int su_update_package_missing=0x7f070016;
        public static final int update_detail =0x7f070019;
        public static final int wait_for_cancel=0x7f07001b;
    }
    public static final class style {
        public static final int CustomDialog=0x7f090002;
        public static final int CustomTheme=0x7f090001;
        public static final int Dialog_Title_TextAppearance_style=0x7f090003;
        public static final int PreferenceTextAppearence=0x7f090000;
        public static final int WindowTitle=0x7f090004;
    }
    public static final class xml {
        public static final int setting_main=0x7f040000;
    }
}
