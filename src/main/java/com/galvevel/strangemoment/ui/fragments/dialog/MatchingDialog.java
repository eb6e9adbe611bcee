/*
 * Shows a match card for a peer user: profile picture, nickname with sex and age, motto, a line
 * built from the current user's nickname, and five score percentages with bars sized to them. The
 * peer and scores arrive through showMatch or showMatchUnlocked, which must run before the view is
 * built, because onCreateView reads them directly. While the dialog is locked, a cover view hides
 * the scores, and tapping the show area calls onShowMatching. A later unlock() removes the cover
 * and swaps the no button for the write-message button. self, peer, scores and the unlocked flag
 * are saved to the instance state and restored in onCreate.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Thresholds;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.views.RoundedNetworkImageView;

import java.util.ArrayList;

public class MatchingDialog extends DialogFragment {
    public interface MatchingListener {
        public void onWriteMessage(User peer);
        public void onShowMatching(User peer);
    }
    /**
     * When this is null, the buttons only dismiss.
     */
    private MatchingListener listener = null;

    private User self;
    private User peer;
    private boolean unlocked = false;
    /**
     * Kept in a field because the layout listener reads it after onCreateView has returned; index
     * i matches scores.get(i).
     */
    ArrayList<TextView> scoreBars = null;
    /**
     * Must hold at least five entries, because onCreateView reads indices 0 to 4.
     */
    private ArrayList<Integer> scores = new ArrayList<Integer>();

    private Button noButton, writeButton;

    public boolean revealed = false;

    public static MatchingDialog newInstance(User self, MatchingListener listener) {
        MatchingDialog f = new MatchingDialog();
        f.listener = listener;
        f.self = self;
        // peer starts null, and onCreateView dereferences it, so a show method must set it first.
        f.peer = null;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = View.inflate(getActivity(), R.layout.popup_matching, null);

        noButton = (Button) rootView.findViewById(R.id.btn_no);
        writeButton = (Button) rootView.findViewById(R.id.btn_write_message);

        // The no button only dismisses and does not call the listener.
        rootView.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.btn_write_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWriteMessage(peer);
                }
                dismiss();
            }
        });


        ((TextView) rootView.findViewById(R.id.txt_matching_fee)).setText(
                Html.fromHtml("<font color='black'>查看分数须耗费 </font>" +
                        "<font color='#c30000'>" + String.valueOf(Math.abs(Thresholds.matchingCost)) + "P </font><font color='black'>金币</font>")
        );


        RoundedNetworkImageView poImage = (RoundedNetworkImageView) rootView.findViewById(R.id.img_peer_profile);
        TextView poNickName = (TextView) rootView.findViewById(R.id.txt_peer_nickname);
        TextView poAboutMe = (TextView) rootView.findViewById(R.id.txt_peer_motto);

        // fill data
        poImage.setProfile(peer, ((MateApplication) getActivity().getApplicationContext()));

        // Sex 0 picks the male color; any other value picks the female color.
        poNickName.setTextColor(getResources().getColor(peer.sex == 0 ? R.color.male_color : R.color.female_color));
        // Sex and age are appended in parentheses after the nickname.
        poNickName.setText(peer.nickname + (String.format(" (%s %d岁)", peer.sex == 0 ? "男" : "女", peer.age)));
        poAboutMe.setText(peer.motto);


        // fill my info
        TextView me = ((TextView) rootView.findViewById(R.id.txt_me));
        // The one-character prefix sits at index 0, so the first span covers exactly the nickname;
        // for nickname "Ann" that is 1 to 4, and the second span colors 4 to the end.
        SpannableString ss = new SpannableString("跟" + self.nickname + "的缘分");
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(self.sex == 0 ? R.color.male_color : R.color.female_color)), 1, self.nickname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(0xFF454545), self.nickname.length() + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        me.setText(ss);

        scoreBars = new ArrayList<TextView>();
        ArrayList<TextView> scoreValues = new ArrayList<TextView>();
        final RelativeLayout cont = (RelativeLayout) rootView.findViewById(R.id.fl_matching_factor_bar);
        scoreBars.add((TextView)rootView.findViewById(R.id.txt_matching_factor_love_bar));
        scoreBars.add((TextView)rootView.findViewById(R.id.txt_matching_factor_date_bar));
        scoreBars.add((TextView)rootView.findViewById(R.id.txt_matching_factor_wealth_bar));
        scoreBars.add((TextView)rootView.findViewById(R.id.txt_matching_factor_healthy_bar));
        scoreBars.add((TextView)rootView.findViewById(R.id.txt_matching_factor_sok_bar));

        scoreValues.add((TextView)rootView.findViewById(R.id.txt_matching_factor_love_value));
        scoreValues.add((TextView)rootView.findViewById(R.id.txt_matching_factor_date_value));
        scoreValues.add((TextView)rootView.findViewById(R.id.txt_matching_factor_wealth_value));
        scoreValues.add((TextView)rootView.findViewById(R.id.txt_matching_factor_healthy_value));
        scoreValues.add((TextView)rootView.findViewById(R.id.txt_matching_factor_sok_value));

        // Scores below 10 get 10 added, so 3 shows as 13% and 0 as 10%, while 10 and above show
        // unchanged; the bars use the same rule.
        for (int i = 0; i < scoreValues.size(); i++) {
            int score = scores.get(i);
            if (score < 10) score += 10;
            // init the values
            scoreValues.get(i).setText(String.format("%d", score) + "%");
        }
        // after UI are ready to render
        cont.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the widths are set once; otherwise the
                // requestLayout below would fire it again.
                cont.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (int i = 0; i < scoreBars.size(); i++) {
                    int score = scores.get(i);
                    if (score < 10) score += 10;
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)scoreBars.get(i).getLayoutParams();
                    // The width is the container width times score / 100 in integer math,
                    // multiplied first; a 600 px container with score 45 gives 270 px.
                    p.width = cont.getMeasuredWidth() * score / 100;
                }
                // the new widths take effect in the next layout pass
                cont.requestLayout();
            }
        });

        rootView.findViewById(R.id.ll_black_cover).setVisibility(unlocked ? View.GONE : View.VISIBLE);
        // Tapping only calls the listener and does not unlock; the cover stays until unlock() is
        // called.
        rootView.findViewById(R.id.rl_show_matching).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShowMatching(peer);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt with its activity (a rotation), the dialog takes back what the show calls set.
        if (savedInstanceState != null) {
            self = (User) savedInstanceState.getSerializable("self");
            peer = (User) savedInstanceState.getSerializable("peer");
            scores = savedInstanceState.getIntegerArrayList("scores");
            unlocked = savedInstanceState.getBoolean("unlocked");
        }
    }

    /**
     * Always shows the scores uncovered, while showMatchUnlocked lets the caller choose.
     */
    public void showMatch(User peer, ArrayList<Integer> scores, FragmentManager manager) {
        this.peer = peer;
        this.scores = scores;
        unlocked = true;
        show(manager, "");
    }

    public void showMatchUnlocked(User peer, ArrayList<Integer> scores, boolean unlocked, FragmentManager manager) {
        this.peer = peer;
        this.scores = scores;
        this.unlocked = unlocked;
        show(manager, "");
    }

    /**
     * Returns the raw first score without the +10 display adjustment, or 0 when there are none.
     */
    public int getFirstScore() {
        if (scores != null && scores.size() > 0) {
            return scores.get(0);
        }
        return 0;
    }

    public void unlock() {
        // The view must already exist, since the buttons and getView() are used; the last line
        // always hides the cover because unlocked was just set.
        this.unlocked = true;
        this.noButton.setVisibility(View.GONE);
        this.writeButton.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ll_black_cover).setVisibility(unlocked ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // These keys must match the ones onCreate reads back.
        outState.putSerializable("self", self);
        outState.putSerializable("peer", peer);
        outState.putIntegerArrayList("scores", scores);
        outState.putBoolean("unlocked", unlocked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // No dialog object exists when the fragment is not shown as a dialog, so there is no
        // window to size.
        Dialog dialog = getDialog();
        if (dialog == null)
        {
            return;
        }

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.horizontalMargin = 10;
        params.width = width;
        params.height = height;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
