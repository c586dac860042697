package com.calnorex.crysis2lwp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
		public static final int image1=0x7f020001;
		public static final int image2=0x7f020002;
		public static final int image3=0x7f020003;
		public static final int image4=0x7f020004;
		public static final int image5=0x7f020005;
		public static final int push_icon=0x7f020006;
	}
	public static final class layout {
		public static final int airpush_notify=0x7f030000;
		public static final int main=0x7f030001;
		public static final int noti=0x7f030002;
		public static final int settings_dialog=0x7f030003;
	}
	public static final class string {
		public static final int app_name=0x7f050000;
		public static final int wallpaper_description=0x7f050001;
		public static final int wait_time_prompt=0x7f050002;
		public static final int initial_description=0x7f050003;
		public static final int initial_setwall=0x7f050004;
		public static final int initial_moreapps=0x7f050005;
		public static final int initial_morewalls=0x7f050006;
		public static final int setting_close=0x7f050007;
		public static final int setting_waittext=0x7f050008;
		public static final int setting_text=0x7f050009;
	}
	public static final class xml {
		public static final int preferences=0x7f040000;
		public static final int wallpaper=0x7f040001;
	}
	public static final class array {
		public static final int wait_time_array=0x7f060000;
	}
	public static final class id {
		public static final int imageView=0x7f080000;
		public static final int textView=0x7f080001;
		public static final int more_apps_button=0x7f080002;
		public static final int more_wallpapers_button=0x7f080003;
		public static final int status_icon=0x7f080004;
		public static final int status_text=0x7f080005;
		public static final int status_progress=0x7f080006;
		public static final int layout_root=0x7f080007;
		public static final int wait_time_spinner=0x7f080008;
		public static final int close_button=0x7f080009;
	}
	public static final class style {
		public static final int AppTheme=0x7f070000;
	}
}
