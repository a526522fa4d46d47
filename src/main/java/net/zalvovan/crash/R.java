package net.zalvovan.crash;

@SuppressWarnings({"all"})
public final class R {
	public static final class string {
		public static final int crash_popup_checkbox = 0x7f0c007d;
		public static final int crash_popup_complete_message = 0x7f0c007e;
		public static final int crash_popup_do_not_send = 0x7f0c007f;
		public static final int crash_popup_message = 0x7f0c0080;
		public static final int crash_popup_network_error = 0x7f0c0081;
		public static final int crash_popup_privacy = 0x7f0c0082;
		public static final int crash_popup_send = 0x7f0c0083;
		public static final int crash_popup_title = 0x7f0c0084;
	}
	public static final class layout {
		public static final int nm_crash_agreement_dialog = 0x7f09002f;
		public static final int nm_crash_network_error = 0x7f090030;
		public static final int nm_crash_webview_dimmed = 0x7f090031;
	}
	public static final class id {
		public static final int nm_crash_alert_checkbox = 0x7f0700b2;
		public static final int nm_crash_alert_content = 0x7f0700b3;
		public static final int nm_crash_alert_privacy = 0x7f0700b4;
		public static final int nm_crash_alert_title = 0x7f0700b5;
		public static final int nm_crash_webview_close = 0x7f0700b6;
		public static final int nm_crash_webview_dimmed_stroke_view = 0x7f0700b7;
		public static final int nm_crash_webview_error_layout = 0x7f0700b8;
		public static final int nm_crash_webview_frame = 0x7f0700b9;
		public static final int nm_crash_webview_title = 0x7f0700ba;
		public static final int nm_crash_webview_title_stroke_view = 0x7f0700bb;
		public static final int nm_crash_webview_titlebar = 0x7f0700bc;
		public static final int nm_crash_webview_webview = 0x7f0700bd;
	}
	public static final class drawable {
		public static final int nm_crash_network_error_character = 0x7f0600ea;
		public static final int nm_crash_webview_close_button = 0x7f0600eb;
		public static final int nm_crash_webview_round_rect = 0x7f0600ec;
	}
}
