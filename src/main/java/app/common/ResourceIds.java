/*
 * Holds integer string resource ids as constants, grouped in the nested StringIds class; nothing
 * here computes or looks ids up.
 */
package app.common;

/*
 * Constant string resource ids used by the library.
 */
public final class ResourceIds {
	
	/**
	 * Each field but dra_rate_app is set from a literal, so it is a compile-time constant that the
	 * compiler copies into the classes that use it.
	 */
	public static final class StringIds {
		
		public static final int abc_action_bar_home_description = 0x7f0e0001;
		public static final int abc_action_bar_home_description_format = 0x7f0e0002;
		public static final int abc_action_bar_home_subtitle_description_format = 0x7f0e0003;
		public static final int abc_action_bar_up_description = 0x7f0e0004;
		public static final int abc_action_menu_overflow_description = 0x7f0e0005;
		public static final int abc_action_mode_done = 0x7f0e0006;
		public static final int abc_activity_chooser_view_see_all = 0x7f0e0007;
		public static final int abc_activitychooserview_choose_application = 0x7f0e0008;
		public static final int abc_searchview_description_clear = 0x7f0e0018;
		public static final int abc_searchview_description_query = 0x7f0e0019;
		public static final int abc_searchview_description_search = 0x7f0e001a;
		public static final int abc_searchview_description_submit = 0x7f0e001b;
		public static final int abc_searchview_description_voice = 0x7f0e001c;
		public static final int abc_shareactionprovider_share_with = 0x7f0e001d;
		public static final int abc_shareactionprovider_share_with_application = 0x7f0e001e;
		public static final int abc_toolbar_collapse_description = 0x7f0e001f;
		static {
			dra_rate_app = 0x7f0e0077;
		}
		
		public static final int dra_rate_app;
	}
}
