package si.quaroro.electrowpfree;

/** Automatically generated file. DO NOT MODIFY */
public final class R {

	public static final class array {
		public static final int electrowp_bitscolor = 0x7f070002;
		public static final int electrowp_bitscolor_prefix = 0x7f070003;
		public static final int electrowp_pics = 0x7f070000;
		public static final int electrowp_pics_prefix = 0x7f070001;
	}
	public static final class attr {
		public static final int min = 0x7f010000;
		public static final int unitsLeft = 0x7f010001;
		public static final int unitsRight = 0x7f010002;
	}
	public static final class drawable {
		public static final int ic_action_search = 0x7f020000;
		public static final int ic_launcher = 0x7f020001;
		public static final int ikona = 0x7f020002;
		public static final int ikonathumbnail = 0x7f020003;
		public static final int pic1 = 0x7f020004;
		public static final int pic1a = 0x7f020005;
		public static final int pic1b = 0x7f020006;
		public static final int pic2 = 0x7f020007;
		public static final int pic2a = 0x7f020008;
		public static final int pic2b = 0x7f020009;
		public static final int pic3 = 0x7f02000a;
		public static final int pic3a = 0x7f02000b;
		public static final int pic3b = 0x7f02000c;
		public static final int pic4 = 0x7f02000d;
		public static final int pic4a = 0x7f02000e;
		public static final int pic4b = 0x7f02000f;
		public static final int pic5 = 0x7f020010;
		public static final int pic5a = 0x7f020011;
		public static final int pic5b = 0x7f020012;
		public static final int seek_thumb_normal = 0x7f020013;
		public static final int seek_thumb_pressed = 0x7f020014;
	}
	public static final class id {
		public static final int dialogButtonOK = 0x7f0a0002;
		public static final int image = 0x7f0a0000;
		public static final int seekBarPrefBarContainer = 0x7f0a0006;
		public static final int seekBarPrefUnitsLeft = 0x7f0a0005;
		public static final int seekBarPrefUnitsRight = 0x7f0a0003;
		public static final int seekBarPrefValue = 0x7f0a0004;
		public static final int text = 0x7f0a0001;
	}
	public static final class integer {
		public static final int build = 0x7f060000;
	}
	public static final class layout {
		public static final int electrowp_free = 0x7f030000;
		public static final int range_seek_bar_preference = 0x7f030001;
		public static final int seek_bar_preference = 0x7f030002;
	}
	public static final class raw {
		public static final int vectors = 0x7f050000;
		public static final int vectors1 = 0x7f050001;
		public static final int vectors2 = 0x7f050002;
	}
	public static final class string {
		public static final int app_name = 0x7f080000;
		public static final int electrowp_appname = 0x7f080002;
		public static final int electrowp_banner = 0x7f080014;
		public static final int electrowp_description = 0x7f080004;
		public static final int electrowp_icon = 0x7f080013;
		public static final int electrowp_label = 0x7f080001;
		public static final int electrowp_markss = 0x7f080009;
		public static final int electrowp_markss_off = 0x7f08000b;
		public static final int electrowp_markss_on = 0x7f08000a;
		public static final int electrowp_markv = 0x7f08000f;
		public static final int electrowp_markv_off = 0x7f080011;
		public static final int electrowp_markv_on = 0x7f080010;
		public static final int electrowp_movescr = 0x7f08000c;
		public static final int electrowp_movescr_off = 0x7f08000e;
		public static final int electrowp_movescr_on = 0x7f08000d;
		public static final int electrowp_selectbitscolor = 0x7f080007;
		public static final int electrowp_selectbitscolor_summary = 0x7f080008;
		public static final int electrowp_selectpic = 0x7f080005;
		public static final int electrowp_selectpic_summary = 0x7f080006;
		public static final int electrowp_settings = 0x7f080003;
		public static final int electrowp_showme = 0x7f080012;
	}
	public static final class style {
		public static final int AppTheme = 0x7f090000;
	}
	public static final class styleable {
		public static final int[] SeekBarPreference = { 0x7f010000, 0x7f010001, 0x7f010002 };
		public static final int SeekBarPreference_min = 0;
		public static final int SeekBarPreference_unitsLeft = 1;
		public static final int SeekBarPreference_unitsRight = 2;
	}
	public static final class xml {
		public static final int electrowp = 0x7f040000;
		public static final int electrowp_settings = 0x7f040001;
	}
}
