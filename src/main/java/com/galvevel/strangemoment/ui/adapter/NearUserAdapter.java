/*
 * Shows a list of nearby users followed by one extra footer row whose button asks the listener to
 * load more. The public showFiltered flag picks the data source: false uses the User list, and
 * true uses the Visitor list, whose rows also show an elapsed-time label. getCount, getItem and
 * getView all branch on that flag, so a change to it only shows once the list rebinds. Each row
 * uses a single layout in which either the user block or the more button is visible. getView sets
 * that visibility again on every bind.
 */
package com.galvevel.strangemoment.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Visitor;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.ImageViewActivity;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;
import com.galvevel.strangemoment.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class NearUserAdapter extends BaseAdapter {

    /**
     * Message taps pass the row's User; onLoadMore comes only from the footer button.
     */
    public interface UserActionListener
    {
        void onUserMessage(User user);
        void onLoadMore();
    }

    /**
     * Public and read on each getCount, getItem and getView call; the adapter itself never calls
     * notifyDataSetChanged when the flag changes.
     */
    public boolean showFiltered = false;
    private Context context;
    private MateApplication app;
    private LayoutInflater inflater;
    private UserActionListener listener;
    private ArrayList<User> users;
    /**
     * Each Visitor supplies both the user shown in its row and the date used for the elapsed-time
     * label.
     */
    private ArrayList<Visitor> filteredUsers;

    public NearUserAdapter(Context context, ArrayList<User> users, ArrayList<Visitor> filterUser, UserActionListener listener) {
        app = (MateApplication)context.getApplicationContext();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.users = users;
        this.showFiltered = false;
        this.filteredUsers = filterUser;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One more than the active list's size: the last position is the load-more footer, so an
        // empty list still yields one row.
        if(!showFiltered)
        {
            return users.size() + 1;
        }
        else if(showFiltered)
        {
            return filteredUsers.size() + 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // The footer position returns null, and in filtered mode the result is a Visitor, not a
        // User, so callers must cast according to the flag.
        if(!showFiltered) {
            if (i < users.size()) {
                return users.get(i);
            } else {
                return null;
            }
        }else {
            if (i < filteredUsers.size()) {
                return filteredUsers.get(i);
            } else {
                return null;
            }
        }
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so ids shift whenever either list changes or the flag is
        // flipped.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View itemView = convertView;

        final User user;
        // Inflated against the parent without attaching, so the layout's params apply; a recycled
        // view may hold either a user row or the footer, which is why both visibilities are set
        // below.
        if(itemView == null) {
            itemView = inflater.inflate(R.layout.item_near_user, parent, false);
        }
        if(!showFiltered) {
            if (i < users.size()) {
                itemView.findViewById(R.id.ll_user_item).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.btn_more).setVisibility(View.GONE);

                user = users.get(i);

                RoundedNetworkImageView profileImage = (RoundedNetworkImageView) itemView.findViewById(R.id.img_profile);
                TextView profileNameText = (TextView) itemView.findViewById(R.id.txt_name);
                TextView profileMottoText = (TextView) itemView.findViewById(R.id.txt_motto);
                ImageView distanceImage = (ImageView) itemView.findViewById(R.id.iv_location);
                TextView distanceText = (TextView) itemView.findViewById(R.id.txt_distance);
                Button messageButton = (Button) itemView.findViewById(R.id.message);
                TextView time = (TextView) itemView.findViewById(R.id.txt_time);
                // Hidden in this mode because a recycled view may come from filtered mode, where
                // the label is shown.
                time.setVisibility(View.GONE);

                profileImage.setUser(user, ((MateApplication) context.getApplicationContext()));
                // Without a photo the click listener is cleared, so a recycled row never opens an
                // earlier user's image.
                if (user.photoUrl != null && !user.photoUrl.equals("") && !user.photoUrl.isEmpty()) {
                    GlideApp.with(context)
                            .load(user.photoUrl)
                            .into(profileImage);
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The viewer gets the user's photo url and an empty video url; the
                            // intent is built from the application context but started from the
                            // adapter's context.
                            Intent intent = new Intent(app, ImageViewActivity.class);
                            intent.putExtra("ImageUrl", user.photoUrl);
                            intent.putExtra("VideoUrl", "");
                            context.startActivity(intent);
                        }
                    });
                } else {
                    profileImage.setOnClickListener(null);
                }
                // sex 0 selects the male color, marker and location icon, and any other value
                // selects the female ones; nickname 'moon', sex 1 and age 25 give 'moon (女25岁)'.
                profileNameText.setTextColor(context.getResources().getColor(user.sex == 0 ? R.color.male_color : R.color.female_color));
                profileNameText.setText(String.format("%s (%s%d岁)", user.nickname, user.sex == 0 ? "男" : "女", user.age));
                profileMottoText.setText(user.motto);
                // Shows one decimal place only for distances strictly between 0 and 50000; for
                // example 3.26 gives '3.3km', while 0, negative values and 50000 or more keep
                // '???km'.
                String strDistance = "???km";
                if (user.distance < 50000 && user.distance > 0) {
                    strDistance = String.format("%.1fkm", user.distance);
                }
                distanceText.setText(strDistance);
                distanceImage.setImageResource(user.sex == 0 ? R.drawable.location_male : R.drawable.location_feamale);
                // Captures this bind's user and is replaced on every bind, so a recycled row
                // messages the user it now shows; a null listener makes the tap do nothing.
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // send message to this user
                        if (listener != null) {
                            listener.onUserMessage(user);
                        }
                    }
                });
            } else {
                itemView.findViewById(R.id.ll_user_item).setVisibility(View.GONE);
                itemView.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
                // With a null listener no click handler is attached to the footer button here.
                if (listener != null)
                    itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onLoadMore();
                        }
                    });
            }
        }else {
            if (i < filteredUsers.size()) {
                itemView.findViewById(R.id.ll_user_item).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.btn_more).setVisibility(View.GONE);

                // The Visitor's user fills the same widgets as in the unfiltered branch.
                user = filteredUsers.get(i).user;

                RoundedNetworkImageView profileImage = (RoundedNetworkImageView) itemView.findViewById(R.id.img_profile);
                TextView profileNameText = (TextView) itemView.findViewById(R.id.txt_name);
                TextView profileMottoText = (TextView) itemView.findViewById(R.id.txt_motto);
                ImageView distanceImage = (ImageView) itemView.findViewById(R.id.iv_location);
                TextView distanceText = (TextView) itemView.findViewById(R.id.txt_distance);
                Button messageButton = (Button) itemView.findViewById(R.id.message);
                TextView time = (TextView) itemView.findViewById(R.id.txt_time);
                // Shown in this mode and filled with the time elapsed since the Visitor's date,
                // followed by a fixed suffix.
                time.setVisibility(View.VISIBLE);
                time.setText(AppUtils.formatTimeSpan(filteredUsers.get(i).date, new Date()) + "전 접속");

                profileImage.setUser(user, ((MateApplication) context.getApplicationContext()));
                // Same photo rule as the unfiltered branch: with no url, the click listener is
                // cleared.
                if (user.photoUrl != null && !user.photoUrl.equals("") && !user.photoUrl.isEmpty()) {
                    GlideApp.with(context)
                            .load(user.photoUrl)
                            .into(profileImage);
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(app, ImageViewActivity.class);
                            intent.putExtra("ImageUrl", user.photoUrl);
                            intent.putExtra("VideoUrl", "");
                            context.startActivity(intent);
                        }
                    });
                } else {
                    profileImage.setOnClickListener(null);
                }
                profileNameText.setTextColor(context.getResources().getColor(user.sex == 0 ? R.color.male_color : R.color.female_color));
                profileNameText.setText(String.format("%s (%s%d岁)", user.nickname, user.sex == 0 ? "男" : "女", user.age));
                profileMottoText.setText(user.motto);
                // In this mode the upper cutoff is 5000 instead of 50000, so a distance of 7000
                // shows '???km' here but '7000.0km' in the unfiltered list.
                String strDistance = "???km";
                if (user.distance < 5000 && user.distance > 0) {
                    strDistance = String.format("%.1fkm", user.distance);
                }
                distanceText.setText(strDistance);
                distanceImage.setImageResource(user.sex == 0 ? R.drawable.location_male : R.drawable.location_feamale);
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // send message to this user
                        if (listener != null) {
                            listener.onUserMessage(user);
                        }
                    }
                });
            } else {
                // Footer row for the filtered list, shown and wired the same way as the unfiltered
                // one.
                itemView.findViewById(R.id.ll_user_item).setVisibility(View.GONE);
                itemView.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
                if (listener != null)
                    itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onLoadMore();
                        }
                    });
            }
        }
        return itemView;
    }
}
