package com.cynevio.healthmonitor;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}

		public static int colorPrimary = 2131099697;
		public static int colorPrimaryDark = 2131099698;
		public static int iconBackground = 2131099771;
		public static int notification_icon_color = 2131100428;
		public static int splashscreen_background = 2131100444;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int alarm_card_bg = 2131230839;
		public static int alarm_check_circle_bg = 2131230840;
		public static int alarm_circle_bg = 2131230841;
		public static int alarm_dosage_badge_bg = 2131230842;
		public static int alarm_mini_circle_bg = 2131230843;
		public static int alarm_missed_button_bg = 2131230844;
		public static int alarm_taken_button_bg = 2131230845;
		public static int grouped_item_bg = 2131230962;
		public static int ic_launcher_background = 2131230977;
		public static int ic_pill_placeholder = 2131230985;
		public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131231050;
		public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131231051;
		public static int node_modules_reactnativecalendars_src_img_down = 2131231052;
		public static int node_modules_reactnativecalendars_src_img_up = 2131231053;
		public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231054;
		public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231055;
		public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231056;
		public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231057;
		public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231058;
		public static int notification_icon = 2131231066;
		public static int rn_edit_text_material = 2131231077;
		public static int splashscreen_logo = 2131231079;
	}

	public static final class id {
		private id() {
		}

		public static int alarm_dosage = 2131361878;
		public static int alarm_grouped_container = 2131361879;
		public static int alarm_grouped_meds_list = 2131361880;
		public static int alarm_image_container = 2131361881;
		public static int alarm_medication_image = 2131361882;
		public static int alarm_medication_name = 2131361883;
		public static int alarm_missed_button = 2131361884;
		public static int alarm_note = 2131361885;
		public static int alarm_placeholder_icon = 2131361886;
		public static int alarm_single_med_container = 2131361887;
		public static int alarm_taken_button = 2131361888;
		public static int alarm_time_value = 2131361889;
		public static int med_checkbox = 2131362144;
		public static int med_dosage = 2131362145;
		public static int med_image = 2131362146;
		public static int med_name = 2131362147;
	}

	public static final class integer {
		private integer() {
		}

		public static int react_native_dev_server_port = 2131427397;
	}

	public static final class layout {
		private layout() {
		}

		public static int activity_alarm = 2131558428;
		public static int item_grouped_med = 2131558465;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 2131755008;
		public static int ic_launcher_foreground = 2131755009;
		public static int ic_launcher_round = 2131755010;
	}

	public static final class raw {
		private raw() {
		}

		public static int assets_default_alarm = 2131886080;
		public static int keep = 2131886082;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886083;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886084;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886085;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886086;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886087;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886088;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886089;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886090;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886091;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886092;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886093;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886094;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886095;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886096;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886097;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886098;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886099;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886100;
		public static int node_modules_expo_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886101;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 2131951645;
		public static int expo_splash_screen_resize_mode = 2131951774;
		public static int expo_splash_screen_status_bar_translucent = 2131951775;
		public static int react_native_dev_server_ip = 2131951905;
	}

	public static final class style {
		private style() {
		}

		public static int AppTheme = 2132017165;
		public static int Theme_AlarmOverlay = 2132017727;
		public static int Theme_App_SplashScreen = 2132017728;
	}
}
