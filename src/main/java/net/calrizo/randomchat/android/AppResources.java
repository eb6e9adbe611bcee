package net.calrizo.randomchat.android;

/**
 * The module's resources under the names its code uses: the same ids as {@link R}.
 */
public final class AppResources {
    public static final class LayoutId {
        public static final int activity_color_picker = R.layout.activity_color_picker;
        public static final int activity_intro = R.layout.activity_intro;
        public static final int activity_photo_edit = R.layout.activity_photo_edit;
        public static final int activity_photo_view = R.layout.activity_photo_view;
        public static final int chat_item = R.layout.chat_item;
        public static final int fragment_charge2 = R.layout.fragment_charge2;
        public static final int popup_connect_distance = R.layout.popup_connect_distance;
        public static final int popup_connect_gender = R.layout.popup_connect_gender;
        public static final int popup_connect_show_distance = R.layout.popup_connect_show_distance;
    }

    public static final class IdRes {
        public static final int btn_below_25 = R.id.btn_below_25;
        public static final int btn_below_50 = R.id.btn_below_50;
        public static final int btn_buy_gender_item2 = R.id.btn_buy_gender_item2;
        public static final int btn_buy_interval_item2 = R.id.btn_buy_interval_item2;
        public static final int btn_buy_point12 = R.id.btn_buy_point12;
        public static final int btn_buy_point22 = R.id.btn_buy_point22;
        public static final int btn_buy_point32 = R.id.btn_buy_point32;
        public static final int btn_buy_point42 = R.id.btn_buy_point42;
        public static final int btn_buy_show_dist_item2 = R.id.btn_buy_show_dist_item2;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int btn_gender_female = R.id.btn_gender_female;
        public static final int btn_gender_male = R.id.btn_gender_male;
        public static final int btn_random = R.id.btn_random;
        public static final int btn_shop_close2 = R.id.btn_shop_close2;
        public static final int btn_start_connect_distance = R.id.btn_start_connect_distance;
        public static final int btn_start_connect_gender = R.id.btn_start_connect_gender;
        public static final int btn_start_connect_show_dist = R.id.btn_start_connect_show_dist;
        public static final int cb_agree_loc_policy = R.id.cb_agree_loc_policy;
        public static final int container = R.id.container;
        public static final int img_chat_img_me = R.id.img_chat_img_me;
        public static final int img_chat_img_me_lock = R.id.img_chat_img_me_lock;
        public static final int img_chat_img_me_lock_layer = R.id.img_chat_img_me_lock_layer;
        public static final int img_chat_img_me_wait_layer = R.id.img_chat_img_me_wait_layer;
        public static final int img_chat_img_other = R.id.img_chat_img_other;
        public static final int img_chat_img_other_lock = R.id.img_chat_img_other_lock;
        public static final int img_chat_img_other_lock_layer = R.id.img_chat_img_other_lock_layer;
        public static final int ll_container2 = R.id.ll_container2;
        public static final int pb_chat_img_me_wait = R.id.pb_chat_img_me_wait;
        public static final int photoview_pager = R.id.photoview_pager;
        public static final int rl_cb = R.id.rl_cb;
        public static final int rl_chat_msg_me = R.id.rl_chat_msg_me;
        public static final int rl_chat_msg_other = R.id.rl_chat_msg_other;
        public static final int rl_color_picker_header = R.id.rl_color_picker_header;
        public static final int sample_main_layout = R.id.sample_main_layout;
        public static final int tb_colorpicker = R.id.tb_colorpicker;
        public static final int txt_chat_img_me = R.id.txt_chat_img_me;
        public static final int txt_chat_img_other = R.id.txt_chat_img_other;
        public static final int txt_chat_msg_me = R.id.txt_chat_msg_me;
        public static final int txt_chat_msg_me_nick = R.id.txt_chat_msg_me_nick;
        public static final int txt_chat_msg_me_time = R.id.txt_chat_msg_me_time;
        public static final int txt_chat_msg_other = R.id.txt_chat_msg_other;
        public static final int txt_chat_msg_other_distance = R.id.txt_chat_msg_other_distance;
        public static final int txt_chat_msg_other_nick = R.id.txt_chat_msg_other_nick;
        public static final int txt_chat_msg_other_time = R.id.txt_chat_msg_other_time;
        public static final int txt_chat_msg_system = R.id.txt_chat_msg_system;
        public static final int txt_chat_safecall_me = R.id.txt_chat_safecall_me;
        public static final int txt_chat_safecall_other = R.id.txt_chat_safecall_other;
        public static final int txt_gender_item_time = R.id.txt_gender_item_time;
        public static final int txt_gender_item_time2 = R.id.txt_gender_item_time2;
        public static final int txt_interval_item_time = R.id.txt_interval_item_time;
        public static final int txt_interval_item_time2 = R.id.txt_interval_item_time2;
        public static final int txt_point = R.id.txt_point;
        public static final int txt_show_dist_item_time = R.id.txt_show_dist_item_time;
        public static final int txt_show_dist_item_time2 = R.id.txt_show_dist_item_time2;
        public static final int txt_stat = R.id.txt_stat;
    }

    public static final class StringId {
        public static final int msg_api_error = R.string.msg_api_error;
        public static final int msg_jsonparse_error = R.string.msg_jsonparse_error;
        public static final int msg_must_buy_point = R.string.msg_must_buy_point;
        public static final int msg_network_error = R.string.msg_network_error;
        public static final int msg_please_wait = R.string.msg_please_wait;
        public static final int wechat_app_id = R.string.wechat_app_id;
    }

    public static final class ColorRes {
        public static final int red = R.color.red;
        public static final int white = R.color.white;
    }

    public static final class DrawableRes {
        public static final int bubble_left_bg = R.drawable.bubble_left_bg;
        public static final int bubble_right_bg = R.drawable.bubble_right_bg;
    }

    public static final class DimenRes {
        public static final int font_size_minus_1 = R.dimen.font_size_minus_1;
        public static final int font_size_normal = R.dimen.font_size_normal;
        public static final int font_size_plus_1 = R.dimen.font_size_plus_1;
        public static final int font_size_plus_2 = R.dimen.font_size_plus_2;
        public static final int font_size_plus_3 = R.dimen.font_size_plus_3;
        public static final int font_size_plus_4 = R.dimen.font_size_plus_4;
        public static final int font_size_plus_5 = R.dimen.font_size_plus_5;
    }
}
