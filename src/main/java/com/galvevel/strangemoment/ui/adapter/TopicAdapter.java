/*
 * Renders a list of Notice records in two kinds of row, chosen by each notice's type. Type 0 rows
 * show an optional thumbnail, a title, the elapsed time, the author's name and the distance. Their
 * buttons depend on whether the author is the signed-in user from the app settings. Type 1 rows
 * show only a title and a go button. Taps go to the TopicActionListener, and no handler is
 * attached while it is null.
 */
package com.galvevel.strangemoment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Notice;
import com.galvevel.strangemoment.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class TopicAdapter extends BaseAdapter {
    /**
     * onTopicClick, onMatchClick, onMessageClick and onDeleteClick receive the tapped row's
     * notice; onGoClick comes from type 1 rows and takes no argument.
     */
    public interface TopicActionListener
    {
        void onTopicClick(Notice data);
        void onGoClick();
        void onMatchClick(Notice data);
        void onMessageClick(Notice data);
        void onDeleteClick(Notice data);
    }

    private Context context;
    private MateApplication app;
    private LayoutInflater inflater;
    private TopicActionListener listener = null;
    /**
     * Stored as passed; getCount reads its size on each call, and no footer row is added.
     */
    private ArrayList<Notice> topics;

    public TopicAdapter(Context context, ArrayList<Notice> topics, TopicActionListener listener) {
        this.context = context;
        this.app = (MateApplication)context.getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.topics = topics;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int i) {
        // A position past the end returns null instead of throwing.
        if(i < topics.size())
            return topics.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        // Read directly, so i must be below topics.size(); a null notice would fail at the type
        // check.
        final Notice data = topics.get(i);
        View itemView = convertView;

        // Inflating afresh on every call means a type 0 row is never rebound into a type 1 layout
        // or the other way round; for any type other than 0 or 1 the given convertView is returned
        // unchanged, and it may be null.
        if(data.type == 0) {
            itemView = inflater.inflate(R.layout.item_topic, parent, false);
            itemView.findViewById(R.id.ll_talk_item).setVisibility(View.VISIBLE);
            ImageView image = (ImageView) itemView.findViewById(R.id.iv_pic);
            TextView contentText = (TextView) itemView.findViewById(R.id.txt_content);
            TextView timeText = (TextView) itemView.findViewById(R.id.txt_time);
            TextView nameText = (TextView) itemView.findViewById(R.id.txt_name);
            ImageView distanceImage = (ImageView) itemView.findViewById(R.id.iv_location);
            TextView distanceText = (TextView) itemView.findViewById(R.id.txt_distance);
            final ImageButton like = (ImageButton) itemView.findViewById(R.id.matching);
            final ImageButton message = (ImageButton) itemView.findViewById(R.id.message);

            // Null, empty or a single space counts as no picture: the image is hidden and gets no
            // click listener.
            if (data.content == null || data.content.isEmpty() || data.content.equals(" ")) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                // content serves as a url base with '_thumb.jpg' added, so 'a/b.jpg' loads
                // 'a/b.jpg_thumb.jpg'; the empty drawable shows while loading and on error.
                GlideApp.with(context)
                        .load(data.content + "_thumb.jpg")
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .error(R.drawable.empty)
                        .placeholder(R.drawable.empty)
                        .centerCrop()
                        .into(image);
                if (listener != null)
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onTopicClick(data);
                        }
                    });
            }
            String strTime = AppUtils.formatTimeSpan(data.createdAt, new Date());
            contentText.setText(data.title);

            String strDistance = "???km";
            // Shows one decimal place only for distances strictly between 0 and 50000, for example
            // 12.34 gives '12.3km'; any other value keeps '???km'.
            if(data.user.distance < 50000.0f && data.user.distance > 0)
            {
                strDistance = String.format("%.1fkm", data.user.distance);
            }
            // A topic by the signed-in user always shows 0.0km, replacing the value just computed.
            if(data.user.userId == app.getSettings().userId)
            {
                strDistance = "0.0km";
            }
            timeText.setText(String.format("%s前", strTime));
            nameText.setText(String.format("%s (%s%d岁)", data.user.nickname, data.user.sex == 0 ? "男" : "女", data.user.age));
            nameText.setTextColor(app.getResources().getColor(data.user.sex == 0 ? R.color.male_color : R.color.female_color));
            distanceImage.setImageResource(data.user.sex == 0 ? R.drawable.location_male : R.drawable.location_feamale);
            distanceText.setText(strDistance);

            // On the user's own topics the like button is hidden and the message button becomes a
            // delete button that calls onDeleteClick; on other topics, message and match taps go
            // to their own callbacks.
            if(data.user.userId == app.getSettings().userId)
            {
                like.setVisibility(View.GONE);
                message.setVisibility(View.VISIBLE);
                message.setImageResource(R.drawable.ic_talk_delete);
                if(listener!=null)
                    message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onDeleteClick(data);
                        }
                    });

            } else {
                like.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                message.setImageResource(R.drawable.ic_message_send);
                if (listener != null) {
                    message.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onMessageClick(data);
                        }
                    });
                    like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onMatchClick(data);
                            }
                        }
                    });
                }
            }
        }
		else if(data.type == 1)
        {
            // Type 1 rows use a separate layout whose only action is the go button; the listener
            // is checked when the button is tapped.
            itemView = inflater.inflate(R.layout.item_topic_auto, parent, false);
            TextView contentText = (TextView) itemView.findViewById(R.id.txt_content);
            contentText.setText(data.title);
            itemView.findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null)
                        listener.onGoClick();
                }
            });
        }
        return itemView;
    }
}
