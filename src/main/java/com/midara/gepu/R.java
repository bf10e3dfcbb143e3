package com.midara.gepu;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_ball_gradient = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_float_panel = 2131165312;
        public static int bg_gradient_primary = 2131165313;
        public static int bg_search_field = 2131165321;
        public static int bg_song_item = 2131165324;
        public static int bg_splash = 2131165325;
        public static int bg_badge_white = 2131165306;
        public static int bg_badge_gold = 2131165305;
        public static int bg_round_ripple = 2131165319;
        public static int bg_round_ripple_rect = 2131165320;
        public static int bg_circle_white = 2131165311;
        public static int bg_circle_green = 2131165309;
        public static int bg_circle_primary = 2131165310;
        public static int bg_nav_pill = 2131165316;
        public static int bg_msg_out = 2131165315;
        public static int bg_seg_active = 2131165322;
        public static int bg_seg_inactive = 2131165323;
        public static int bg_panel_header = 2131165318;
        public static int bg_panel_footer = 2131165317;
        public static int bg_msg_in = 2131165314;
        public static int ic_search = 2131165377;
        public static int ic_play = 2131165375;
        public static int ic_shop = 2131165379;
        public static int ic_nav_notify = 2131165372;
        public static int ic_lock = 2131165359;
        public static int ic_nav_mine = 2131165371;
        public static int ic_ball_music = 2131165341;
        public static int ic_heart = 2131165354;
        public static int ic_back = 2131165340;
        public static int ic_check_circle = 2131165348;
        public static int ic_close = 2131165351;
        public static int ic_collapse = 2131165352;
        public static int ic_crown = 2131165353;
        public static int ic_info = 2131165355;
        public static int ic_launcher_background = 2131165357;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_nav_chat = 2131165367;
        public static int ic_nav_community = 2131165368;
        public static int ic_nav_floaty = 2131165369;
        public static int ic_nav_home = 2131165370;
        public static int ic_open_app = 2131165373;
        public static int ic_pause = 2131165374;
        public static int ic_refresh = 2131165376;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }

    public static final class id {
        private id() {}
        public static int cardMember = 2131230842;
        public static int cardMine = 2131230843;
        public static int btnPerm = 2131230829;
        public static int btnBackApp = 2131230822;
        public static int btnSend = 2131230834;
        public static int rowWallet = 2131231139;
        public static int rvChat = 2131231141;
        public static int rvList = 2131231142;
        public static int ballRoot = 2131230808;
        public static int nav_notify = 2131231065;
        public static int nav_mine = 2131231064;
        public static int btnLogout = 2131230827;
        public static int tvNickname = 2131231274;
        public static int tvOrders = 2131231275;
        public static int tvFavs = 2131231265;
        public static int tvArticles = 2131231260;
        public static int tvStat = 2131231280;
        public static int tvBalance = 2131231262;
        public static int btnLaunch = 2131230825;
        public static int tvHint = 2131231267;
        public static int tvMemberDesc = 2131231271;
        public static int btnLogin = 2131230826;
        public static int nav_home = 2131231063;
        public static int floatRoot = 2131230945;

        public static int fragmentHost = 2131230948;
        public static int rowBadge = 2131231137;
        public static int rowProfile = 2131231138;
        public static int searchRow = 2131231154;
        public static int cardSearch = 2131230844;
        public static int cardShop = 2131230845;
        public static int cardFav = 2131230841;
        public static int toggleRow = 2131231245;
        public static int nav_floaty = 2131231062;
        public static int nav_chat = 2131231061;
        public static int bottomNav = 2131230816;
        public static int ballIcon = 2131230807;
        public static int btnBack = 2131230821;
        public static int btnClose = 2131230823;
        public static int btnCollapse = 2131230824;
        public static int btnMember = 2131230828;
        public static int btnPlay = 2131230830;
        public static int btnRefresh = 2131230831;
        public static int btnRetry = 2131230832;
        public static int btnSearch = 2131230833;
        public static int btnTabAll = 2131230835;
        public static int btnTabFav = 2131230836;
        public static int dot = 2131230901;
        public static int emptyView = 2131230920;
        public static int etInput = 2131230926;
        public static int etPwd = 2131230927;
        public static int etSearch = 2131230928;
        public static int etUser = 2131230929;
        public static int ivAvatar = 2131230983;
        public static int ivFav = 2131230984;
        public static int ivMemberCheck = 2131230985;
        public static int ivPermCheck = 2131230986;
        public static int ivState = 2131230987;
        public static int msgRoot = 2131231036;
        public static int panelHandle = 2131231105;
        public static int panelRoot = 2131231106;
        public static int playingDot = 2131231118;
        public static int progress = 2131231123;
        public static int refresh = 2131231129;
        public static int rvSongs = 2131231143;
        public static int statusHalo = 2131231201;
        public static int statusIcon = 2131231202;
        public static int tilPwd = 2131231238;
        public static int tilUser = 2131231239;
        public static int tvAuthor = 2131231261;
        public static int tvContent = 2131231263;
        public static int tvEmpty = 2131231264;
        public static int tvFeatured = 2131231266;
        public static int tvLevel = 2131231268;
        public static int tvLyric = 2131231269;
        public static int tvMember = 2131231270;
        public static int tvMemberTitle = 2131231272;
        public static int tvName = 2131231273;
        public static int tvPermDesc = 2131231276;
        public static int tvPlaying = 2131231277;
        public static int tvRegister = 2131231278;
        public static int tvSinger = 2131231279;
        public static int tvStatus = 2131231281;
        public static int tvStatusSub = 2131231282;
        public static int tvSummary = 2131231283;
        public static int tvTime = 2131231284;
        public static int tvTip = 2131231285;
        public static int tvTitle = 2131231286;
        public static int webView = 2131231301;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class layout {
        private layout() {}
        public static int fragment_chat = 2131427375;
        public static int item_notify = 2131427385;
        public static int fragment_list = 2131427378;
        public static int fragment_home = 2131427377;
        public static int item_article = 2131427382;
        public static int fragment_mine = 2131427379;
        public static int overlay_floaty = 2131427443;
        public static int item_chat_msg = 2131427383;
        public static int activity_web = 2131427358;
        public static int fragment_float = 2131427376;
        public static int activity_login = 2131427356;
        public static int item_float_song = 2131427384;
        public static int activity_main = 2131427357;
    }

    public static final class color {
        private color() {}
        public static int primary_ghost = 2131034882;
        public static int ok_green = 2131034877;
        public static int bg_surface = 2131034153;
        public static int bg_float_panel = 2131034152;
        public static int accent_cyan = 2131034137;
        public static int nav_unselected = 2131034874;
        public static int err_red = 2131034212;
        public static int bg_card_high = 2131034150;
        public static int warn_orange = 2131034914;
        public static int nav_bg = 2131034873;
        public static int splash_mid = 2131034899;
        public static int primary_dark = 2131034879;
        public static int sel_nav = 2131034897;
        public static int bg_base = 2131034148;
        public static int splash_start = 2131034900;
        public static int sel_input_stroke = 2131034896;
        public static int bg_card = 2131034149;
        public static int splash_end = 2131034898;
        public static int accent_cyan_soft = 2131034138;
        public static int accent_pink = 2131034141;
        public static int bg_elevated = 2131034151;
        public static int divider = 2131034210;
        public static int divider_strong = 2131034211;
        public static int primary = 2131034878;
        public static int primary_soft = 2131034885;
        public static int text_hint = 2131034907;
        public static int text_on_primary = 2131034908;
        public static int text_primary = 2131034909;
        public static int text_secondary = 2131034910;
        public static int vip_gold = 2131034913;
    }

    public static final class style {
        private style() {}
        public static int Qni_EntryCard = 2131820868;
        public static int Qni_NavText = 2131820873;
        public static int Text_Qni_Title = 2131820953;
        public static int Theme_QniMusic = 2131821179;
        public static int Qni_EntrySub = 2131820870;
        public static int Qni_EntryTitle = 2131820871;
        public static int Widget_Qni_Button = 2131821680;
        public static int Theme_QniMusic_Splash = 2131821181;
        public static int Theme_QniMusic_Floaty = 2131821180;
        public static int Widget_Qni_TextInput = 2131821681;
        public static int Widget_Qni_BottomNav = 2131821679;
        public static int Qni_MineRow = 2131820872;
        public static int Qni_EntryIcon = 2131820869;
    }

    public static final class string {
        private string() {}
        public static int floaty_need_perm = 2131755068;
        public static int floaty_perm_title = 2131755072;
        public static int floaty_perm_desc = 2131755069;
        public static int floaty_stop = 2131755074;
        public static int floaty_perm_grant = 2131755070;
        public static int app_name = 2131755036;
        public static int logout = 2131755084;
        public static int hint_password = 2131755077;
        public static int noti_channel_desc = 2131755196;
        public static int nav_floaty = 2131755191;
        public static int floaty_running = 2131755073;
        public static int member_badge = 2131755123;
        public static int empty = 2131755057;
        public static int member_normal = 2131755125;
        public static int member_permanent = 2131755126;
        public static int hint_username = 2131755078;
        public static int floaty_launch = 2131755064;
        public static int retry = 2131755205;
        public static int net_error = 2131755195;
        public static int loading = 2131755081;
        public static int unknown_error = 2131755213;
        public static int floaty_need_member_desc = 2131755067;
        public static int btn_login = 2131755044;
        public static int floaty_tip = 2131755075;
        public static int btn_register = 2131755045;
        public static int floaty_idle = 2131755063;
        public static int nav_chat = 2131755189;
        public static int member_expire = 2131755124;
        public static int floaty_need_member = 2131755066;
        public static int floaty_need_login = 2131755065;
        public static int nav_home = 2131755192;
        public static int login_sub = 2131755082;
        public static int noti_channel_name = 2131755197;
        public static int nav_community = 2131755190;

        public static int login_title = 2131755083;
        public static int noti_title = 2131755199;
        public static int noti_text = 2131755198;
        public static int floaty_perm_ok = 2131755071;
        public static int nav_mine = 2131755193;
        public static int nav_notify = 2131755194;
    }
}
