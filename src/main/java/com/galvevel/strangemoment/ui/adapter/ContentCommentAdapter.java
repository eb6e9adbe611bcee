/*
 * Feeds a list with one detail header for a single post followed by one row per comment on it. The
 * constructor splits the post's image field into URLs. getView at position 0 rebuilds the header
 * through initHeader, which calls loadImages to fill the image strip, and every later position
 * maps to comments at position - 1. Comment rows are laid out either as ordinary comments (state
 * 0) or as gift comments (state 2). Clicks go to the ContentActionListener. When the listener is
 * null, the header buttons get no handlers and the row and image handlers do nothing. Whether the
 * post or a comment belongs to the viewer is decided by comparing its user id with
 * app.getSettings().userId.
 */
package com.galvevel.strangemoment.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.ChatRecord;
import com.galvevel.strangemoment.model.ContentItem;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.ImageViewActivity;
import com.galvevel.strangemoment.ui.WebViewActivity;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;
import com.galvevel.strangemoment.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class ContentCommentAdapter extends BaseAdapter {

    private Context context;
    private ContentItem item;
    /**
     * Held by reference, not copied, so getCount and getView read whatever the caller's list holds
     * at the time they run.
     */
    private ArrayList<ChatRecord> comments;
    /**
     * Only consulted for posts by other users: 0 enables the recommend button and any other value
     * disables it.
     */
    private int recommendState;
    private ContentActionListener listener;

    private LayoutInflater inflater;
    private boolean isGif;

    /**
     * Replaced by a freshly inflated header on every getView(0) call, and loadImages looks up its
     * image strip inside it.
     */
    private View contentView;
    private int index = 0;
    /**
     * Stays null when the post has no usable image field. Otherwise it holds one entry per
     * "###"-separated piece, e.g. "a.jpg###b.gif" gives ["a.jpg", "b.gif"]. String.split drops
     * trailing empty pieces, so "a.jpg###" gives just ["a.jpg"].
     */
    private ArrayList<String> imageUrls = null;
    private MateApplication app;

    public ContentCommentAdapter(Context context, ContentItem item, int recommendState, ArrayList<ChatRecord> comments, ContentActionListener listener) {
        this.context = context;
        app = (MateApplication) context.getApplicationContext();
        this.item = item;
        isGif = AppUtils.isGifFile(this.item.image);
        this.recommendState = recommendState;
        this.comments = comments;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        index = 0;
        // A null image, an empty string or a single space all count as no images, and loadImages
        // then hides the strip.
        if (this.item.image != null && !this.item.image.isEmpty() && !this.item.image.equals(" ")) {
            String[] images = this.item.image.split("###");
            imageUrls = new ArrayList<>();
            for (String path : images) {
                imageUrls.add(path);
            }
        }
    }

    /**
     * Builds a new header view from the post and the current recommendState each time it is
     * called, so changes to either show up the next time position 0 is drawn.
     */
    private void initHeader() {
        contentView = inflater.inflate(R.layout.view_content_detail, null, false);
        RoundedNetworkImageView iProfile = contentView.findViewById(R.id.img_profile);
        TextView writer = contentView.findViewById(R.id.writer);
        TextView distance = contentView.findViewById(R.id.distance);
        TextView recommends = contentView.findViewById(R.id.txt_recommends);
        TextView hits = contentView.findViewById(R.id.txt_hits);
        TextView time = contentView.findViewById(R.id.time);
        TextView name = contentView.findViewById(R.id.name);
        TextView content = contentView.findViewById(R.id.txt_content);
        Button btnRecommend = contentView.findViewById(R.id.btn_recommend);
        Button btnComment = contentView.findViewById(R.id.btn_comment);
        Button btnMsg = contentView.findViewById(R.id.btn_message);
        Button btnGift = contentView.findViewById(R.id.btn_gift);

        // Must come after contentView is assigned, because loadImages searches the new header for
        // its image container.
        loadImages();
        final View.OnClickListener profileImageClick;
        iProfile.setUser(item.user, (MateApplication) context.getApplicationContext());
        // With no photo URL the click listener is set to null, which clears any click handling on
        // the avatar. With a URL, tapping it opens the full-size image viewer.
        if (item.user.photoUrl == null || item.user.photoUrl.isEmpty()) {
            profileImageClick = null;
        } else {
            Picasso.with(context).load(item.user.photoUrl).into(iProfile);
            profileImageClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent in = new Intent(app, ImageViewActivity.class);
                    in.putExtra("ImageUrl", item.user.photoUrl);
                    in.putExtra("VideoUrl", "");
                    context.startActivity(in);
                }
            };
        }
        iProfile.setOnClickListener(profileImageClick);
        // Relative time from the post's registration time to now, formatted by AppUtils.
        String createDate = AppUtils.formatTimeSpan(item.regTime, new Date());
        recommends.setText("赞 : " + item.recommends);
        hits.setText("点击 : " + item.hits);
        String distanceString = "";
        // A distance is shown only when it is strictly between 0 and 5000, e.g. 12.34 becomes
        // "12.3km". A distance of 0, 5000 or more, or a negative one shows "???km". The viewer's
        // own post shows "0.0km" whatever its stored distance.
        if (item.user.distance < 5000 && item.user.distance > 0) {
            distanceString = String.format("%.1fkm", item.user.distance);
        } else {
            distanceString = "???km";
        }
        distance.setText(item.user.userId == app.getSettings().userId ? "0.0km" : distanceString);
        // Age only, e.g. age 25 gives "  (25岁)". The leading spaces and the trailing spaces on the
        // time keep the pieces apart.
        writer.setText(String.format("  (%d岁)", item.user.age));
        time.setText(String.format("%s  ", createDate));
        name.setText(item.user.nickname);
        // Sex 0 picks the male color and any other value the female color. The comment rows use
        // the same rule.
        name.setTextColor(app.getResources().getColor(item.user.sex == 0 ? R.color.male_color : R.color.female_color));
        content.setText(item.content);
        // On the viewer's own post, recommend and gift are disabled and the message button is
        // relabelled and restyled as delete. For other posts these are restored, with recommend
        // following recommendState.
        if (item.user.userId == app.getSettings().userId) {
            btnRecommend.setEnabled(false);
            btnMsg.setText("删除\n照片");
            btnMsg.setTextColor(Color.WHITE);
            btnMsg.setBackgroundResource(R.drawable.ripple_solid_rect3);
            btnGift.setEnabled(false);
        } else {
            if (recommendState == 0) {
                btnRecommend.setEnabled(true);
            } else {
                btnRecommend.setEnabled(false);
            }
            btnMsg.setText("发送\n私信");
            btnMsg.setTextColor(context.getResources().getColor(R.color.SubButtonTextColor));
            btnMsg.setBackgroundResource(R.drawable.ripple_solid_rect1);
            btnGift.setEnabled(true);
        }
        // The handlers are attached only when a listener exists, so a null listener leaves all
        // four buttons without click handling.
        if (listener != null) {
            btnRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecommendClick(item);
                }
            });
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCommentClick(item);
                }
            });
            btnMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ownership is checked again at click time against the current settings, so
                    // the same button either deletes the post or opens a message.
                    if (item.user.userId == app.getSettings().userId) {
                        listener.onDeleteContent(item);
                    } else {
                        listener.onMessageClick(item);
                    }
                }
            });
            btnGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGiftClick(item);
                }
            });
        }
    }

    /**
     * Returns early after hiding the container when there are no URLs. Otherwise it appends one
     * ImageView per URL, in list order, to the freshly inflated header's container.
     */
    private void loadImages() {
        LinearLayout layoutImages = contentView.findViewById(R.id.ll_images);
        if (imageUrls != null && !imageUrls.isEmpty()) {
            layoutImages.setVisibility(View.VISIBLE);
        } else {
            layoutImages.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < imageUrls.size(); i++) {
            final String imageUrl = imageUrls.get(i);
            boolean isGif = AppUtils.isGifFile(imageUrl);
            final ImageView image = new ImageView(context);
            // Full width with wrap-content height, combined with setAdjustViewBounds, lets each
            // image's height follow its aspect ratio.
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            GlideApp.with(context).load(imageUrl).into(image);
            image.setAdjustViewBounds(true);

            // GIFs are wrapped in a RelativeLayout so the play icon can be centered on top of the
            // image. Other images go straight into the LinearLayout.
            if (isGif) {
                // GIFs get a play icon centered over the image
                RelativeLayout imageLayout = new RelativeLayout(context);
                imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layoutImages.addView(imageLayout);
                imageLayout.addView(image);
                ImageView btnPlay = new ImageView(context);
                btnPlay.setImageResource(R.drawable.ic_play);
                RelativeLayout.LayoutParams playLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                playLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                btnPlay.setLayoutParams(playLP);
                imageLayout.addView(btnPlay, playLP);
            } else {
                layoutImages.addView(image);
            }
            // Both branches open WebViewActivity with the image URL under "GIFURL". They do this
            // only when the adapter's ContentActionListener is non-null, which the qualified this
            // distinguishes from the local variable named listener.
            final View.OnClickListener listener = isGif ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContentCommentAdapter.this.listener != null) {
                        Intent intent = new Intent(ContentCommentAdapter.this.context, WebViewActivity.class);
                        intent.putExtra("GIFURL", imageUrl);
                        ContentCommentAdapter.this.context.startActivity(intent);
                    }
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContentCommentAdapter.this.listener != null) {
                        Intent intent = new Intent(ContentCommentAdapter.this.context, WebViewActivity.class);
                        intent.putExtra("GIFURL", imageUrl);
                        ContentCommentAdapter.this.context.startActivity(intent);
                    }
                }
            };
            image.setOnClickListener(listener);
        }
    }

    /**
     * Only stores the value. It takes effect when the header is next built in getView(0), so the
     * caller must redraw the list to see the change.
     */
    public void setRecommendState(int state) {
        recommendState = state;
    }

    /**
     * E.g. 3 comments give 4 rows: the header at 0 and comments 0 to 2 at positions 1 to 3.
     */
    @Override
    public int getCount() {
        // the header row comes before the comments
        return comments.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the header, which has no data item, so null is returned for it.
        if (position > 0) {
            return comments.get(position - 1);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            initHeader();
            return contentView;
        } else {
            // Inflates a new row on each call instead of reusing the convertView passed in, so
            // every row is bound from scratch.
            convertView = inflater.inflate(R.layout.item_content_comment, parent, false);
            final ChatRecord record = comments.get(position - 1);
            final RoundedNetworkImageView img = (RoundedNetworkImageView) convertView.findViewById(R.id.avatar);
            img.setUser(record.user, (MateApplication) context.getApplicationContext());
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onUserClick(record.user);
                }
            });
            // State 0 shows the normal comment layout and state 2 the gift layout. Any other state
            // leaves the inflated row unbound apart from the avatar.
            if(record.state == 0){
                convertView.findViewById(R.id.llNormalComment).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.llGiftComment).setVisibility(View.GONE);

                LinearLayout llNormal = (LinearLayout)convertView.findViewById(R.id.llNormalComment);
                llNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onUserClick(record.user);
                    }
                });

                TextView txtUser = convertView.findViewById(R.id.user);
                TextView txtSubject = convertView.findViewById(R.id.subject);

                txtUser.setTextColor(app.getResources().getColor(record.user.sex == 0 ? R.color.male_color : R.color.female_color));
                // E.g. nickname "Ann", sex 1, age 30 gives "Ann (女30岁)".
                txtUser.setText(String.format("%s (%s%d岁)", record.user.nickname, (record.user.sex == 0 ? "男" : "女"), record.user.age));
                txtSubject.setText(record.lastMessage);

                TextView txtTime = convertView.findViewById(R.id.txt_time);
                txtTime.setText(AppUtils.formatTimeSpan(record.lastTime, new Date()));

                Button btnMsg = (Button) convertView.findViewById(R.id.btn_msg);
                // The viewer's own comment gets a delete button. Other comments get a reply button
                // only when record.position is negative, and none otherwise.
                if (record.user.userId == app.getSettings().userId) {
                    btnMsg.setBackgroundResource(R.drawable.photo_reply_del);
                    btnMsg.setVisibility(View.VISIBLE);
                    btnMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) listener.onDeleteComment(record);
                        }
                    });
                } else {
                    if (record.position >= 0) {
                        btnMsg.setVisibility(View.GONE);
                    } else {
                        btnMsg.setVisibility(View.VISIBLE);
                        btnMsg.setBackgroundResource(R.drawable.photo_reply_re);
                        btnMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) listener.onReplyClick(record);
                            }
                        });
                    }
                }

                // A negative record.position gives a 50dp avatar with rl_recomment_mark hidden. A
                // zero or positive one shows the mark with a 30dp avatar. The sizes are written
                // into the existing layout params and apply when the row is laid out.
                if (record.position < 0) {
                    convertView.findViewById(R.id.rl_recomment_mark).setVisibility(View.GONE);
                    img.getLayoutParams().height = (int) AppUtils.dpToPx(50, context);
                    img.getLayoutParams().width = (int) AppUtils.dpToPx(50, context);
                } else {
                    convertView.findViewById(R.id.rl_recomment_mark).setVisibility(View.VISIBLE);
                    img.getLayoutParams().height = (int) AppUtils.dpToPx(30, context);
                    img.getLayoutParams().width = (int) AppUtils.dpToPx(30, context);
                }

            }else if(record.state == 2){
                convertView.findViewById(R.id.llNormalComment).setVisibility(View.GONE);
                convertView.findViewById(R.id.llGiftComment).setVisibility(View.VISIBLE);

                LinearLayout llGift = (LinearLayout)convertView.findViewById(R.id.llGiftComment);
                TextView tvPoint = (TextView)convertView.findViewById(R.id.txt_content_gift_point);
                TextView tvGiftCmt = (TextView)convertView.findViewById(R.id.tvGiftComment);
                // Uses the same R.id.user view as the normal comment name, so both layouts share
                // one name field.
                TextView tvGiftUsr = (TextView)convertView.findViewById(R.id.user);
                ImageView tvGiftItem = (ImageView)convertView.findViewById(R.id.tvGiftItem);
                llGift.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onUserClick(record.user);
                    }
                });
                tvPoint.setText(record.lastMessage);
                SpannableStringBuilder style=new SpannableStringBuilder();

                // record.type serves both as the coin amount and as the icon selector. E.g. type
                // 500 shows "500金币" in red and the gift_500 drawable.
                String giftString = record.type + "金币";
                Spannable text=new SpannableString(giftString);
                text.setSpan(new ForegroundColorSpan(Color.RED),0,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                style.append(text);

                tvGiftCmt.setText(style, TextView.BufferType.SPANNABLE);
                tvGiftUsr.setTextColor(app.getResources().getColor(record.user.sex == 0 ? R.color.male_color : R.color.female_color));
                tvGiftUsr.setText(String.format("%s (%d岁)", record.user.nickname, record.user.age));
                // Only 100, 300, 500, 1000, 3000 and 5000 have icons. Any other type leaves
                // tvGiftItem as inflated.
                switch(record.type){
                    case 100:
                    {
                        tvGiftItem.setImageResource(R.drawable.gift_100);
                        break;
                    }
                    case 300:
                    {
                        tvGiftItem.setImageResource(R.drawable.gift_300);
                        break;
                    }
                    case 500:
                    {
                        tvGiftItem.setImageResource(R.drawable.gift_500);
                        break;
                    }
                    case 1000:
                    {
                        tvGiftItem.setImageResource(R.drawable.gift_1000);
                        break;
                    }
                    case 3000:
                    {
                        tvGiftItem.setImageResource(R.drawable.gift_3000);
                        break;
                    }
                    case 5000:
                    {
                        tvGiftItem.setImageResource(R.drawable.gift_5000);
                        break;
                    }
                }

                // Gift rows never offer reply or delete. They hide the mark and use the 50dp
                // avatar.
                Button btnMsg = (Button) convertView.findViewById(R.id.btn_msg);

                btnMsg.setVisibility(View.GONE);

                convertView.findViewById(R.id.rl_recomment_mark).setVisibility(View.GONE);
                img.getLayoutParams().height = (int) AppUtils.dpToPx(50, context);
                img.getLayoutParams().width = (int) AppUtils.dpToPx(50, context);

            }
        }
        return convertView;
    }

    /**
     * Every click on the header buttons, avatars and comment rows is routed through these
     * callbacks. onDeleteContent and onMessageClick share the header's message button, and
     * onReplyClick and onDeleteComment share a row's btn_msg.
     */
    public interface ContentActionListener {
        void onCommentClick(ContentItem item);
        void onRecommendClick(ContentItem item);
        void onMessageClick(ContentItem item);
        void onUserClick(User user);
        void onDeleteContent(ContentItem item);
        void onReplyClick(ChatRecord record);
        void onDeleteComment(ChatRecord record);
        void onGiftClick(ContentItem item);
    }
}
