/*
 * Maps 621 names to distinct int identifiers, held as public static final fields of the nested Id
 * class and read as ResourceIds.Id.name. The values run without a gap from 2131296256 to
 * 2131296876, one per field. Fields are declared in character-code order of their names, and each
 * value follows that order, so a field's position in the list fixes its value. Most fields are
 * compile-time constants. Ten are blank finals that the static block at the end sets when Id is
 * initialized, each to the value its position implies.
 */
package com.galvevel.strangemoment;

/**
 * Declares no members of its own beyond the nested Id class, and being final it cannot be
 * subclassed, so every lookup goes through ResourceIds.Id.
 */
public final class ResourceIds {
  /**
   * Each field's value equals 2131296256 plus the field's zero-based position in this class. For
   * example, the field at position 50 holds 2131296306. Inserting, removing or reordering a field
   * without renumbering the ones after it would break this pattern. It could also make two names
   * share a value, which nothing here checks.
   */
  public static final class Id {
    /**
     * The lowest value and position zero. Every later field is exactly one higher than the field
     * declared before it, whether it is set here or in the static block.
     */
    public static final int ALT = 2131296256;
    public static final int CTRL = 2131296257;
    public static final int CropOverlayView = 2131296258;
    public static final int CropProgressBar = 2131296259;
    public static final int FUNCTION = 2131296260;
    public static final int ImageView_image = 2131296261;
    public static final int META = 2131296262;
    public static final int SHIFT = 2131296263;
    public static final int SYM = 2131296264;
    /**
     * Names are ordered by character code, not alphabetically ignoring case, so all nine
     * uppercase-initial names above come first. This is the first lowercase name, at position 9,
     * so its value is 2131296256 + 9 = 2131296265.
     */
    public static final int action0 = 2131296265;
    public static final int action_bar = 2131296266;
    public static final int action_bar_activity_content = 2131296267;
    public static final int action_bar_container = 2131296268;
    public static final int action_bar_root = 2131296269;
    public static final int action_bar_spinner = 2131296270;
    public static final int action_bar_subtitle = 2131296271;
    public static final int action_bar_title = 2131296272;
    public static final int action_container = 2131296273;
    public static final int action_context_bar = 2131296274;
    public static final int action_divider = 2131296275;
    public static final int action_image = 2131296276;
    public static final int action_menu_divider = 2131296277;
    public static final int action_menu_presenter = 2131296278;
    public static final int action_mode_bar = 2131296279;
    public static final int action_mode_bar_stub = 2131296280;
    public static final int action_mode_close_button = 2131296281;
    public static final int action_text = 2131296282;
    public static final int actions = 2131296283;
    public static final int activity_chooser_view_content = 2131296284;
    public static final int add = 2131296285;
    public static final int alertTitle = 2131296286;
    public static final int all = 2131296287;
    public static final int always = 2131296288;
    public static final int async = 2131296289;
    public static final int auto = 2131296290;
    public static final int avatar = 2131296291;
    public static final int back = 2131296292;
    public static final int basic = 2131296293;
    public static final int beginning = 2131296294;
    public static final int blocking = 2131296295;
    public static final int both = 2131296296;
    public static final int bottom = 2131296297;
    /**
     * The bt-prefixed camelCase names come before bt_memo and the btn names because uppercase
     * letters sort below '_' (95) and 'n' (110). For example, btReport (R) comes before
     * btShowTerms (S), which comes before bt_memo.
     */
    public static final int btAttachImage = 2131296298;
    public static final int btBack = 2131296299;
    public static final int btClose = 2131296300;
    public static final int btDontShowToday = 2131296301;
    public static final int btNext1 = 2131296302;
    public static final int btPrevious1 = 2131296303;
    public static final int btRemoveImage = 2131296304;
    public static final int btReport = 2131296305;
    /**
     * This is a blank final with no initializer here, so it is not a compile-time constant. The
     * static block gives it 2131296306, the slot between btReport (2131296305) and bt_memo
     * (2131296307). Because it is not a constant, it cannot be a switch case label, and reading it
     * from another class triggers Id's class initialization.
     */
    public static final int btShowTerms;
    /**
     * Its literal 2131296307 is one more than the value btShowTerms receives later in the static
     * block. The sequence holds across constant and non-constant fields alike.
     */
    public static final int bt_memo = 2131296307;
    /**
     * This is another blank final, set to 2131296308 in the static block, between bt_memo
     * (2131296307) and btnPhotoDelete (2131296309). Code that uses it in a switch must compare
     * with if/else instead, because case labels need constant expressions.
     */
    public static final int btnConfirm;
    public static final int btnPhotoDelete = 2131296309;
    /**
     * Unlike the constants before it, which sit in the neighbouring field declarations, every
     * field in the btn_ run from here on has a literal initializer. Each is a constant variable,
     * so the Java compiler copies the literal into each class that reads it. Changing a value here
     * does not reach already-compiled users until they are rebuilt.
     */
    public static final int btn_accept = 2131296310;
    public static final int btn_add = 2131296311;
    public static final int btn_alipay = 2131296312;
    public static final int btn_all_message = 2131296313;
    public static final int btn_all_people = 2131296314;
    public static final int btn_all_talk = 2131296315;
    public static final int btn_area_talk = 2131296316;
    public static final int btn_below_25 = 2131296317;
    public static final int btn_below_50 = 2131296318;
    public static final int btn_block = 2131296319;
    public static final int btn_buy_gender_item = 2131296320;
    public static final int btn_buy_gender_item2 = 2131296321;
    public static final int btn_buy_interval_item = 2131296322;
    public static final int btn_buy_interval_item2 = 2131296323;
    /**
     * The numeric suffixes sort as characters, not numbers. So btn_buy_point1 (2131296324) is
     * followed by btn_buy_point12 (2131296325) and then btn_buy_point2 (2131296326), because '1'
     * then '2' is compared before the string lengths.
     */
    public static final int btn_buy_point1 = 2131296324;
    public static final int btn_buy_point12 = 2131296325;
    public static final int btn_buy_point2 = 2131296326;
    public static final int btn_buy_point22 = 2131296327;
    public static final int btn_buy_point3 = 2131296328;
    public static final int btn_buy_point32 = 2131296329;
    public static final int btn_buy_point4 = 2131296330;
    public static final int btn_buy_point42 = 2131296331;
    public static final int btn_buy_regular_item = 2131296332;
    public static final int btn_buy_show_dist_item = 2131296333;
    public static final int btn_buy_show_dist_item2 = 2131296334;
    public static final int btn_camera = 2131296335;
    public static final int btn_cancel = 2131296336;
    public static final int btn_charge = 2131296337;
    public static final int btn_close = 2131296338;
    public static final int btn_comment = 2131296339;
    public static final int btn_comment_create = 2131296340;
    public static final int btn_connect = 2131296341;
    public static final int btn_create_talk = 2131296342;
    public static final int btn_crop = 2131296343;
    public static final int btn_delete = 2131296344;
    public static final int btn_delete_msg = 2131296345;
    public static final int btn_distance_connect = 2131296346;
    public static final int btn_export = 2131296347;
    public static final int btn_fav_sex_connect = 2131296348;
    public static final int btn_female = 2131296349;
    public static final int btn_friend = 2131296350;
    public static final int btn_friend_message = 2131296351;
    public static final int btn_gallery = 2131296352;
    public static final int btn_gender_female = 2131296353;
    public static final int btn_gender_male = 2131296354;
    public static final int btn_gift = 2131296355;
    /**
     * The same character ordering puts _100 (2131296356) before _1000 (2131296357) and _300
     * (2131296358). A new suffix such as _2000 would land between _1000 and _300 and shift every
     * later value by one.
     */
    public static final int btn_gift_point_100 = 2131296356;
    public static final int btn_gift_point_1000 = 2131296357;
    public static final int btn_gift_point_300 = 2131296358;
    public static final int btn_gift_point_3000 = 2131296359;
    public static final int btn_gift_point_500 = 2131296360;
    public static final int btn_gift_point_5000 = 2131296361;
    public static final int btn_go = 2131296362;
    public static final int btn_location = 2131296363;
    public static final int btn_male = 2131296364;
    public static final int btn_menu = 2131296365;
    public static final int btn_message = 2131296366;
    public static final int btn_more = 2131296367;
    public static final int btn_more_action = 2131296368;
    public static final int btn_msg = 2131296369;
    public static final int btn_my_info = 2131296370;
    public static final int btn_my_talk = 2131296371;
    public static final int btn_near_talk = 2131296372;
    public static final int btn_no = 2131296373;
    public static final int btn_ok = 2131296374;
    public static final int btn_option_quick_view = 2131296375;
    public static final int btn_option_remove_tmp = 2131296376;
    public static final int btn_option_use_enterkey = 2131296377;
    public static final int btn_phone_usage = 2131296378;
    public static final int btn_privacy = 2131296379;
    public static final int btn_profile_photo = 2131296380;
    public static final int btn_random = 2131296381;
    public static final int btn_read_all = 2131296382;
    public static final int btn_recommend = 2131296383;
    public static final int btn_remove_all = 2131296384;
    public static final int btn_report = 2131296385;
    public static final int btn_request = 2131296386;
    public static final int btn_retry = 2131296387;
    public static final int btn_rotate = 2131296388;
    public static final int btn_save = 2131296389;
    public static final int btn_send = 2131296390;
    public static final int btn_send_gift = 2131296391;
    public static final int btn_setup = 2131296392;
    public static final int btn_shop_close = 2131296393;
    public static final int btn_shop_close2 = 2131296394;
    public static final int btn_show_dist_connect = 2131296395;
    public static final int btn_signup = 2131296396;
    public static final int btn_start = 2131296397;
    public static final int btn_start_connect_distance = 2131296398;
    public static final int btn_start_connect_gender = 2131296399;
    public static final int btn_start_connect_show_dist = 2131296400;
    public static final int btn_support = 2131296401;
    public static final int btn_town_talk = 2131296402;
    public static final int btn_update = 2131296403;
    public static final int btn_usage = 2131296404;
    public static final int btn_wechat_pay = 2131296405;
    public static final int btn_write_message = 2131296406;
    public static final int btn_yes = 2131296407;
    public static final int buttonPanel = 2131296408;
    public static final int cancel_action = 2131296409;
    public static final int category_all = 2131296410;
    public static final int category_female = 2131296411;
    public static final int category_male = 2131296412;
    public static final int category_my = 2131296413;
    public static final int category_photo = 2131296414;
    public static final int category_umzzal = 2131296415;
    /**
     * This is the first of five consecutive blank finals, cbAgreeAll through cbAgreeTerms. The
     * static block sets them to 2131296416 through 2131296420, filling the run between
     * category_umzzal (2131296415) and cbDay (2131296421).
     */
    public static final int cbAgreeAll;
    public static final int cbAgreeLocation;
    public static final int cbAgreePhone;
    public static final int cbAgreePrivacy;
    public static final int cbAgreeTerms;
    /**
     * Resumes the literal-initialized fields at 2131296421, one past the last cbAgree value
     * assigned in the static block. "cbD" sorts after "cbA" and before "cb_", because 'D' (68) is
     * below '_' (95).
     */
    public static final int cbDay = 2131296421;
    public static final int cb_agree_loc_policy = 2131296422;
    public static final int cb_quick_view = 2131296423;
    public static final int cb_remove_temp = 2131296424;
    public static final int cb_use_enterkey = 2131296425;
    /**
     * The cbo_ names follow the cb_ names because '_' (95) sorts below 'o' (111) at the third
     * character. cb_use_enterkey is 2131296425 and cbo_age is 2131296426.
     */
    public static final int cbo_age = 2131296426;
    public static final int cbo_motto = 2131296427;
    public static final int center = 2131296428;
    public static final int centerCrop = 2131296429;
    public static final int centerInside = 2131296430;
    public static final int center_horizontal = 2131296431;
    public static final int center_vertical = 2131296432;
    public static final int chains = 2131296433;
    public static final int chat_progress = 2131296434;
    public static final int chatting_me_msg = 2131296435;
    public static final int chatting_me_regDate = 2131296436;
    public static final int chatting_target_avatar = 2131296437;
    public static final int chatting_target_msg = 2131296438;
    public static final int chatting_target_regDate = 2131296439;
    public static final int checkbox = 2131296440;
    public static final int chk_attached = 2131296441;
    public static final int chk_female = 2131296442;
    public static final int chk_male = 2131296443;
    public static final int chronometer = 2131296444;
    public static final int clip_horizontal = 2131296445;
    public static final int clip_vertical = 2131296446;
    public static final int close = 2131296447;
    public static final int collapseActionView = 2131296448;
    public static final int container = 2131296449;
    public static final int container1 = 2131296450;
    public static final int contentPanel = 2131296451;
    public static final int content_write = 2131296452;
    public static final int coordinator = 2131296453;
    public static final int cropImageView = 2131296454;
    public static final int crop_footer = 2131296455;
    public static final int crop_image_menu_crop = 2131296456;
    public static final int crop_image_menu_flip = 2131296457;
    public static final int crop_image_menu_flip_horizontally = 2131296458;
    public static final int crop_image_menu_flip_vertically = 2131296459;
    public static final int crop_image_menu_rotate_left = 2131296460;
    public static final int crop_image_menu_rotate_right = 2131296461;
    public static final int custom = 2131296462;
    public static final int customPanel = 2131296463;
    public static final int decor_content_parent = 2131296464;
    public static final int default_activity_button = 2131296465;
    public static final int design_bottom_sheet = 2131296466;
    public static final int design_menu_item_action_area = 2131296467;
    public static final int design_menu_item_action_area_stub = 2131296468;
    public static final int design_menu_item_text = 2131296469;
    public static final int design_navigation_view = 2131296470;
    public static final int disableHome = 2131296471;
    public static final int disabled = 2131296472;
    public static final int distance = 2131296473;
    public static final int down = 2131296474;
    public static final int ed_chat = 2131296475;
    public static final int edit_footer = 2131296476;
    public static final int edit_header = 2131296477;
    public static final int edit_query = 2131296478;
    public static final int end = 2131296479;
    public static final int end_padder = 2131296480;
    public static final int enterAlways = 2131296481;
    public static final int enterAlwaysCollapsed = 2131296482;
    public static final int etContent = 2131296483;
    public static final int exitUntilCollapsed = 2131296484;
    public static final int expand_activities_button = 2131296485;
    public static final int expanded_menu = 2131296486;
    public static final int fab_label = 2131296487;
    public static final int fill = 2131296488;
    public static final int fillRipple = 2131296489;
    public static final int fill_horizontal = 2131296490;
    public static final int fill_vertical = 2131296491;
    public static final int fitCenter = 2131296492;
    public static final int fixed = 2131296493;
    public static final int flAttachImage = 2131296494;
    public static final int flImageContainer = 2131296495;
    public static final int flReport = 2131296496;
    public static final int fl_inner = 2131296497;
    public static final int fl_matching_factor_bar = 2131296498;
    public static final int fl_photo = 2131296499;
    public static final int fl_realtabcontent = 2131296500;
    public static final int flip = 2131296501;
    public static final int forever = 2131296502;
    public static final int frame_imageview = 2131296503;
    public static final int ghost_view = 2131296504;
    public static final int gridview = 2131296505;
    public static final int home = 2131296506;
    public static final int homeAsUp = 2131296507;
    public static final int icon = 2131296508;
    public static final int icon_group = 2131296509;
    public static final int ifRoom = 2131296510;
    /**
     * image sorts after ifRoom and before img_black_screen_icon. The third characters 'a' (97) and
     * 'g' (103) decide this, which gives 2131296511 here and 2131296512 next.
     */
    public static final int image = 2131296511;
    public static final int img_black_screen_icon = 2131296512;
    public static final int img_chat_img_me = 2131296513;
    public static final int img_chat_img_me_lock = 2131296514;
    public static final int img_chat_img_me_lock_layer = 2131296515;
    public static final int img_chat_img_me_wait_layer = 2131296516;
    public static final int img_chat_img_other = 2131296517;
    public static final int img_chat_img_other_lock = 2131296518;
    public static final int img_chat_img_other_lock_layer = 2131296519;
    public static final int img_listbg = 2131296520;
    public static final int img_peer_profile = 2131296521;
    public static final int img_photo_crop = 2131296522;
    public static final int img_photo_edit = 2131296523;
    public static final int img_profile = 2131296524;
    public static final int img_profile_camera = 2131296525;
    public static final int info = 2131296526;
    public static final int italic = 2131296527;
    public static final int item_touch_helper_previous_elevation = 2131296528;
    public static final int ivAttachedImage = 2131296529;
    public static final int ivImage = 2131296530;
    public static final int ivIsGif = 2131296531;
    public static final int ivIsPhotoMore = 2131296532;
    public static final int ivNotice1 = 2131296533;
    public static final int iv_chatting_me_msg_image = 2131296534;
    public static final int iv_chatting_target_msg_image = 2131296535;
    public static final int iv_downarrow = 2131296536;
    public static final int iv_dust_box = 2131296537;
    public static final int iv_gift = 2131296538;
    public static final int iv_gift_100 = 2131296539;
    public static final int iv_gift_1000 = 2131296540;
    public static final int iv_gift_300 = 2131296541;
    public static final int iv_gift_3000 = 2131296542;
    public static final int iv_gift_500 = 2131296543;
    public static final int iv_gift_5000 = 2131296544;
    public static final int iv_image = 2131296545;
    public static final int iv_location = 2131296546;
    public static final int iv_pic = 2131296547;
    public static final int iv_pic_bg = 2131296548;
    public static final int laFakeConnecting = 2131296549;
    public static final int largeLabel = 2131296550;
    public static final int lastLovePoint = 2131296551;
    public static final int lastMsg = 2131296552;
    public static final int lbl_server_disconnected = 2131296553;
    public static final int lbl_update = 2131296554;
    public static final int left = 2131296555;
    /**
     * Consecutive numbering depends only on adjacency in this list, so line3 is exactly one above
     * line1. The gap in the names does not create a gap in the values.
     */
    public static final int line1 = 2131296556;
    public static final int line3 = 2131296557;
    public static final int list = 2131296558;
    public static final int listMode = 2131296559;
    public static final int list_content = 2131296560;
    public static final int list_item = 2131296561;
    public static final int llBottomBtns = 2131296562;
    public static final int llGiftComment = 2131296563;
    public static final int llIndicator1 = 2131296564;
    public static final int llLovePoint = 2131296565;
    public static final int llNormalComment = 2131296566;
    public static final int ll_banner = 2131296567;
    public static final int ll_black_cover = 2131296568;
    public static final int ll_black_screen = 2131296569;
    public static final int ll_block_tag = 2131296570;
    public static final int ll_camera = 2131296571;
    public static final int ll_container = 2131296572;
    public static final int ll_container2 = 2131296573;
    public static final int ll_friend_tag = 2131296574;
    public static final int ll_gallery = 2131296575;
    public static final int ll_header = 2131296576;
    public static final int ll_images = 2131296577;
    public static final int ll_item_charge = 2131296578;
    public static final int ll_item_checkin = 2131296579;
    public static final int ll_item_contact = 2131296580;
    public static final int ll_item_guide = 2131296581;
    public static final int ll_item_history = 2131296582;
    public static final int ll_item_panel = 2131296583;
    public static final int ll_item_share = 2131296584;
    public static final int ll_item_update = 2131296585;
    public static final int ll_main = 2131296586;
    public static final int ll_main_menu = 2131296587;
    public static final int ll_matching = 2131296588;
    public static final int ll_my_point = 2131296589;
    public static final int ll_people = 2131296590;
    public static final int ll_point_consts = 2131296591;
    public static final int ll_report_like = 2131296592;
    public static final int ll_select_category = 2131296593;
    public static final int ll_shop_desc = 2131296594;
    public static final int ll_talk_item = 2131296595;
    public static final int ll_user_item = 2131296596;
    public static final int load_intro = 2131296597;
    public static final int lottie_layer_name = 2131296598;
    public static final int lst_chat = 2131296599;
    public static final int lvList = 2131296600;
    public static final int lv_comments = 2131296601;
    public static final int lv_data = 2131296602;
    public static final int lv_messages = 2131296603;
    public static final int lv_people = 2131296604;
    public static final int lv_recent_messages = 2131296605;
    public static final int lv_talks = 2131296606;
    public static final int manualOnly = 2131296607;
    public static final int marquee = 2131296608;
    public static final int masked = 2131296609;
    public static final int matching = 2131296610;
    public static final int media_actions = 2131296611;
    public static final int menu_item_icon = 2131296612;
    public static final int menu_item_label = 2131296613;
    public static final int menu_item_rl_uip = 2131296614;
    public static final int menu_item_uip = 2131296615;
    public static final int message = 2131296616;
    public static final int middle = 2131296617;
    public static final int mini = 2131296618;
    public static final int msgBg = 2131296619;
    public static final int msgDate = 2131296620;
    public static final int multiply = 2131296621;
    public static final int name = 2131296622;
    public static final int native_icon = 2131296623;
    public static final int navigation_header_container = 2131296624;
    public static final int never = 2131296625;
    public static final int none = 2131296626;
    public static final int normal = 2131296627;
    public static final int notification_background = 2131296628;
    public static final int notification_main_column = 2131296629;
    public static final int notification_main_column_container = 2131296630;
    /**
     * Short names such as off and on get no special range. They sit where character order puts
     * them, 2131296631 and 2131296632, among longer names.
     */
    public static final int off = 2131296631;
    public static final int on = 2131296632;
    public static final int onTouch = 2131296633;
    public static final int other = 2131296634;
    public static final int oval = 2131296635;
    public static final int packed = 2131296636;
    public static final int parallax = 2131296637;
    public static final int parent = 2131296638;
    public static final int parentPanel = 2131296639;
    public static final int parent_matrix = 2131296640;
    public static final int pbLoading = 2131296641;
    public static final int pb_chat_img_me_wait = 2131296642;
    public static final int photo_view_footer = 2131296643;
    public static final int photoview_img = 2131296644;
    public static final int photoview_pager = 2131296645;
    public static final int photoview_saveimage = 2131296646;
    public static final int pin = 2131296647;
    public static final int point = 2131296648;
    public static final int popup_content = 2131296649;
    public static final int popup_title = 2131296650;
    public static final int profile = 2131296651;
    public static final int progress_circular = 2131296652;
    public static final int progress_horizontal = 2131296653;
    public static final int pullDownFromTop = 2131296654;
    public static final int pullFromEnd = 2131296655;
    public static final int pullFromStart = 2131296656;
    public static final int pullUpFromBottom = 2131296657;
    public static final int pull_to_refresh_image = 2131296658;
    public static final int pull_to_refresh_progress = 2131296659;
    public static final int pull_to_refresh_sub_text = 2131296660;
    public static final int pull_to_refresh_text = 2131296661;
    public static final int radio = 2131296662;
    public static final int rectangle = 2131296663;
    public static final int report_like = 2131296664;
    public static final int report_unlike = 2131296665;
    public static final int restart = 2131296666;
    public static final int reverse = 2131296667;
    public static final int right = 2131296668;
    public static final int right_icon = 2131296669;
    public static final int right_side = 2131296670;
    public static final int rlBackground = 2131296671;
    public static final int rlTitleBar = 2131296672;
    public static final int rl_cb = 2131296673;
    public static final int rl_chat_header = 2131296674;
    public static final int rl_chat_msg_me = 2131296675;
    public static final int rl_chat_msg_me_content = 2131296676;
    public static final int rl_chat_msg_other = 2131296677;
    public static final int rl_chat_msg_other_content = 2131296678;
    public static final int rl_color_picker_header = 2131296679;
    public static final int rl_comment_close = 2131296680;
    public static final int rl_delete = 2131296681;
    public static final int rl_new_comment = 2131296682;
    public static final int rl_recomment_mark = 2131296683;
    public static final int rl_show_matching = 2131296684;
    public static final int rl_title_bar = 2131296685;
    public static final int rl_txt_round = 2131296686;
    public static final int rotate = 2131296687;
    public static final int rv_search = 2131296688;
    public static final int sample_main_layout = 2131296689;
    public static final int save_image_matrix = 2131296690;
    public static final int save_non_transition_alpha = 2131296691;
    public static final int save_scale_type = 2131296692;
    public static final int screen = 2131296693;
    public static final int scroll = 2131296694;
    public static final int scrollIndicatorDown = 2131296695;
    public static final int scrollIndicatorUp = 2131296696;
    /**
     * scrollView, scrollable and scrollview are three separate fields because Java names are
     * case-sensitive. They are ordered 'V' (86), 'a' (97), 'v' (118), which gives 2131296697,
     * 2131296698 and 2131296699.
     */
    public static final int scrollView = 2131296697;
    public static final int scrollable = 2131296698;
    public static final int scrollview = 2131296699;
    public static final int search_badge = 2131296700;
    public static final int search_bar = 2131296701;
    public static final int search_button = 2131296702;
    public static final int search_close_btn = 2131296703;
    public static final int search_edit_frame = 2131296704;
    public static final int search_go_btn = 2131296705;
    public static final int search_mag_icon = 2131296706;
    public static final int search_plate = 2131296707;
    public static final int search_src_text = 2131296708;
    public static final int search_voice_btn = 2131296709;
    public static final int select_dialog_listview = 2131296710;
    public static final int shortcut = 2131296711;
    public static final int showCustom = 2131296712;
    public static final int showHome = 2131296713;
    public static final int showTitle = 2131296714;
    public static final int smallLabel = 2131296715;
    public static final int snackbar_action = 2131296716;
    public static final int snackbar_text = 2131296717;
    public static final int snap = 2131296718;
    public static final int sp_cvst = 2131296719;
    public static final int spacer = 2131296720;
    public static final int split_action_bar = 2131296721;
    public static final int spread = 2131296722;
    public static final int spread_inside = 2131296723;
    public static final int src_atop = 2131296724;
    public static final int src_in = 2131296725;
    public static final int src_over = 2131296726;
    public static final int start = 2131296727;
    public static final int status_bar_latest_event_content = 2131296728;
    public static final int strokeRipple = 2131296729;
    public static final int strong = 2131296730;
    public static final int subject = 2131296731;
    public static final int submenuarrow = 2131296732;
    public static final int submit_area = 2131296733;
    public static final int sw_sound = 2131296734;
    public static final int sw_vibrate = 2131296735;
    public static final int swipe_refresh_layout = 2131296736;
    public static final int tabMode = 2131296737;
    public static final int tabbutton = 2131296738;
    public static final int tag_transition_group = 2131296739;
    public static final int tb_colorpicker = 2131296740;
    public static final int text = 2131296741;
    public static final int text2 = 2131296742;
    public static final int textSpacerNoButtons = 2131296743;
    public static final int textSpacerNoTitle = 2131296744;
    public static final int text_input_password_toggle = 2131296745;
    public static final int textinput_counter = 2131296746;
    public static final int textinput_error = 2131296747;
    public static final int time = 2131296748;
    public static final int title = 2131296749;
    public static final int titleDividerNoCustom = 2131296750;
    public static final int title_template = 2131296751;
    public static final int toast_image = 2131296752;
    public static final int toast_noti_content = 2131296753;
    public static final int toast_noti_text = 2131296754;
    public static final int top = 2131296755;
    public static final int topPanel = 2131296756;
    public static final int touch_outside = 2131296757;
    public static final int transition_current_scene = 2131296758;
    public static final int transition_layout_save = 2131296759;
    public static final int transition_position = 2131296760;
    public static final int transition_scene_layoutid_cache = 2131296761;
    public static final int transition_transform = 2131296762;
    /**
     * The tv camelCase names come before the tx names because 'v' (118) is above 't' (116) only at
     * the second character. Here "tr" < "tv" < "tx" decides placement after the transition_ run,
     * starting at 2131296763.
     */
    public static final int tvCheckinPoint = 2131296763;
    public static final int tvContentLabel = 2131296764;
    public static final int tvDate = 2131296765;
    public static final int tvDesc = 2131296766;
    public static final int tvGiftComment = 2131296767;
    public static final int tvGiftItem = 2131296768;
    public static final int tvNext = 2131296769;
    public static final int tvPageCount = 2131296770;
    public static final int tvPageNo = 2131296771;
    public static final int tvPoint = 2131296772;
    public static final int tvPrev = 2131296773;
    public static final int tvReason = 2131296774;
    public static final int tvTitle = 2131296775;
    /**
     * This is a blank final set to 2131296776 in the static block, between tvTitle (2131296775)
     * and txt_age (2131296777). It sorts before the txt_ names because 'T' (84) is below '_' (95).
     */
    public static final int txtTitle;
    public static final int txt_age = 2131296777;
    public static final int txt_alert = 2131296778;
    public static final int txt_answer = 2131296779;
    public static final int txt_black_screen_message = 2131296780;
    public static final int txt_category = 2131296781;
    public static final int txt_chat_img_me = 2131296782;
    public static final int txt_chat_img_other = 2131296783;
    public static final int txt_chat_msg_me = 2131296784;
    public static final int txt_chat_msg_me_nick = 2131296785;
    public static final int txt_chat_msg_me_time = 2131296786;
    public static final int txt_chat_msg_other = 2131296787;
    public static final int txt_chat_msg_other_distance = 2131296788;
    public static final int txt_chat_msg_other_nick = 2131296789;
    public static final int txt_chat_msg_other_time = 2131296790;
    public static final int txt_chat_msg_system = 2131296791;
    public static final int txt_chat_safecall_me = 2131296792;
    public static final int txt_chat_safecall_other = 2131296793;
    public static final int txt_cnt = 2131296794;
    public static final int txt_comment = 2131296795;
    public static final int txt_comments = 2131296796;
    public static final int txt_content = 2131296797;
    public static final int txt_content_gift_point = 2131296798;
    public static final int txt_date = 2131296799;
    public static final int txt_distance = 2131296800;
    public static final int txt_gender_item_time = 2131296801;
    public static final int txt_gender_item_time2 = 2131296802;
    public static final int txt_gender_item_time_s = 2131296803;
    public static final int txt_hits = 2131296804;
    public static final int txt_interval_item_time = 2131296805;
    public static final int txt_interval_item_time2 = 2131296806;
    public static final int txt_interval_item_time_s = 2131296807;
    public static final int txt_line = 2131296808;
    public static final int txt_location_hint = 2131296809;
    public static final int txt_matching_factor_date_bar = 2131296810;
    public static final int txt_matching_factor_date_value = 2131296811;
    public static final int txt_matching_factor_healthy_bar = 2131296812;
    public static final int txt_matching_factor_healthy_value = 2131296813;
    public static final int txt_matching_factor_love_bar = 2131296814;
    public static final int txt_matching_factor_love_value = 2131296815;
    public static final int txt_matching_factor_sok_bar = 2131296816;
    public static final int txt_matching_factor_sok_value = 2131296817;
    public static final int txt_matching_factor_wealth_bar = 2131296818;
    public static final int txt_matching_factor_wealth_value = 2131296819;
    public static final int txt_matching_fee = 2131296820;
    public static final int txt_me = 2131296821;
    public static final int txt_message = 2131296822;
    public static final int txt_motto = 2131296823;
    public static final int txt_motto_selected = 2131296824;
    /**
     * This is a blank final whose value, 2131296825, comes from the static block. Its neighbours
     * txt_motto_selected (2131296824) and txt_name (2131296826) bracket it, and "my" sorts before
     * "na".
     */
    public static final int txt_my_point;
    public static final int txt_name = 2131296826;
    public static final int txt_new_comment = 2131296827;
    public static final int txt_nickname = 2131296828;
    public static final int txt_nickname_input = 2131296829;
    public static final int txt_peer_info = 2131296830;
    public static final int txt_peer_motto = 2131296831;
    public static final int txt_peer_nickname = 2131296832;
    public static final int txt_point = 2131296833;
    /**
     * Follows the same suffix ordering as the gift fields: _100, _1000, _300, _3000, _500, _5000
     * map to 2131296834 through 2131296839 in that order.
     */
    public static final int txt_point_100 = 2131296834;
    public static final int txt_point_1000 = 2131296835;
    public static final int txt_point_300 = 2131296836;
    public static final int txt_point_3000 = 2131296837;
    public static final int txt_point_500 = 2131296838;
    public static final int txt_point_5000 = 2131296839;
    public static final int txt_points = 2131296840;
    public static final int txt_recommends = 2131296841;
    public static final int txt_regular = 2131296842;
    public static final int txt_shop = 2131296843;
    public static final int txt_shop_alert1 = 2131296844;
    public static final int txt_shop_alert2 = 2131296845;
    public static final int txt_shop_buy_point1 = 2131296846;
    public static final int txt_shop_buy_point2 = 2131296847;
    public static final int txt_shop_buy_point3 = 2131296848;
    public static final int txt_shop_buy_point4 = 2131296849;
    public static final int txt_shop_gender_item = 2131296850;
    public static final int txt_shop_interval_item = 2131296851;
    public static final int txt_shop_regular_item = 2131296852;
    public static final int txt_shop_show_dist_item = 2131296853;
    public static final int txt_show_dist_item_time = 2131296854;
    public static final int txt_show_dist_item_time2 = 2131296855;
    public static final int txt_show_dist_item_time_s = 2131296856;
    public static final int txt_stat = 2131296857;
    public static final int txt_support_title = 2131296858;
    public static final int txt_time = 2131296859;
    public static final int txt_title = 2131296860;
    public static final int txt_warning = 2131296861;
    /**
     * unConfirmCnt starts the u names with its lowercase 'u'. Its uppercase 'C' only matters
     * against other "un" names, and uniform (2131296863) follows because 'C' (67) < 'i' (105).
     */
    public static final int unConfirmCnt = 2131296862;
    public static final int uniform = 2131296863;
    public static final int up = 2131296864;
    public static final int useLogo = 2131296865;
    public static final int user = 2131296866;
    public static final int view_offset_helper = 2131296867;
    public static final int visible = 2131296868;
    public static final int vw_gray = 2131296869;
    public static final int weak = 2131296870;
    /**
     * This is the last blank final, set to 2131296871 in the static block, between weak
     * (2131296870) and withText (2131296872). Like the other nine, it holds its declared default
     * of zero only if read during Id's own initialization before the block runs.
     */
    public static final int webview;
    public static final int withText = 2131296872;
    public static final int wrap = 2131296873;
    public static final int wrap_content = 2131296874;
    public static final int writer = 2131296875;
    /**
     * The highest value, 2131296876, at position 620. Because the values have no gaps, the 621
     * fields cover exactly 2131296256 through 2131296876.
     */
    public static final int wv_content = 2131296876;

    static {
      // Runs once, when the Id class is first initialized. Each assignment gives a blank final the
      // value its declaration position calls for. Every blank final must be assigned exactly once
      // here, or the class does not compile, so any new blank final needs a matching line in this
      // block.
      btShowTerms = 2131296306;
      btnConfirm = 2131296308;
      // These five assignments give the cbAgree fields a continuous run, 2131296416 to 2131296420,
      // in the same order as their declarations.
      cbAgreeAll = 2131296416;
      cbAgreeLocation = 2131296417;
      cbAgreePhone = 2131296418;
      cbAgreePrivacy = 2131296419;
      cbAgreeTerms = 2131296420;
      // This fills the one-value gap between tvTitle (2131296775) and txt_age (2131296777).
      txtTitle = 2131296776;
      txt_my_point = 2131296825;
      // The last assignment; after it, all ten blank finals hold their values, and readers in
      // other classes see them once class initialization has finished.
      webview = 2131296871;
    }
  }
}
