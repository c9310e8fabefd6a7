package com.android.softwareupdateclient;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_clear_normal=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_tab_selected_download=0x7f020002;
        public static final int ic_update=0x7f020003;
    }
    public static final class id {
        public static final int check_update=0x7f050002;
        public static final int down_cancel=0x7f050007;
        public static final int downtext=0x7f050004;
        public static final int install_button=0x7f05000a;
        public static final int install_text=0x7f050009;
        public static final int package_select=0x7f050001;
        public static final int progressBar1=0x7f050006;
        public static final int progtext=0x7f050005;
        public static final int su_install=0x7f050008;
        public static final int sucdown=0x7f050003;
        public static final int update_client=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int software_update=0x7f040001;
        public static final int su_check_update=0x7f040002;
        public static final int su_build_info_title=0x7f040003;
        public static final int su_already_up_to_date=0x7f040004;
        public static final int su_download_query=0x7f040005;
        public static final int su_download_query_yes=0x7f040006;
        public static final int su_download_completed=0x7f040007;
        public static final int su_downloading=0x7f040008;
        public static final int su_download_error_title=0x7f040009;
        public static final int su_download_stopped=0x7f04000a;
        public static final int su_download_progress_zero=0x7f04000b;
        public static final int su_low_battery_error=0x7f04000c;
        public static final int su_from_memory_yes=0x7f04000d;
        public static final int su_update_apply=0x7f04000e;
        public static final int su_no_connectivity=0x7f04000f;
        public static final int su_error_memory_low=0x7f040010;
        public static final int su_update_package_found=0x7f040011;
        public static final int su_no_update_package_found=0x7f040012;
        public static final int su_periodic_check_update_available=0x7f040013;
        public static final int su_update_package_available=0x7f040014;
        public static final int su_update_package_missing=0x7f040015;
        public static final int su_install_info=0x7f040016;
    }
}
