package top.calnono.shuati;

public final class R {
    private R() {}
    public static final class color { public static int ime_background = 0x7f040044;
        private color() {} }
    public static final class drawable { public static int hq_preparation_progress = 0x7f0600bc,
        icon = 0x7f0600bd, push = 0x7f0600d3, splash = 0x7f0600e3, splash_hero = 0x7f0600e4, splash_hero_img = 0x7f0600e5;
        private drawable() {} }
    public static final class id { public static int vlc_back = 0x7f070199,
        vlc_controls = 0x7f07019a, vlc_fullscreen = 0x7f07019b, vlc_play = 0x7f07019c,
        vlc_preparation_progress = 0x7f07019d, vlc_record_desc = 0x7f07019e, vlc_record_mask = 0x7f07019f,
        vlc_record_title = 0x7f0701a0, vlc_seek = 0x7f0701a1,
        vlc_status = 0x7f0701a2, vlc_time = 0x7f0701a3, vlc_title = 0x7f0701a4,
        vlc_video = 0x7f0701a5, vlc_watermark = 0x7f0701a6; private id() {} }
    public static final class layout { public static int activity_vlc_play = 0x7f0a001c,
        overlay_vlc_player = 0x7f0a005e; private layout() {} }
    public static final class string { public static int app_name = 0x7f0d001b; private string() {} }
    public static final class style { public static int DCloudActivityTheme = 0x7f0e00a4,
        SplashTheme = 0x7f0e00cd; private style() {} }
    public static final class xml { public static int material_paths = 0x7f100002; private xml() {} }
}
