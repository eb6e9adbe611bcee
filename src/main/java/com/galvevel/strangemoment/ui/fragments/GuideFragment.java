/*
 * Each of the four buttons calls openPage with a fixed index from 0 to 3, and openPage hands that
 * index to MainActivity.showContentFragment. The cost list is built once in setupViews: each
 * qualifying entry of the app's pointConsts is inflated as a row, then appended in list order to
 * the ll_point_consts container.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Thresholds;
import com.galvevel.strangemoment.ui.activity.MainActivity;

/**
 * Guide screen with four document buttons and a list of the point costs taken from the app's
 * pointConsts list.
 */
public class GuideFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView) {
        rootView.findViewById(R.id.btn_usage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage(0);
            }
        });
        rootView.findViewById(R.id.btn_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage(1);
            }
        });
        rootView.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage(2);
            }
        });
        rootView.findViewById(R.id.btn_phone_usage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPage(3);
            }
        });
        // The list is rebuilt from the application's current pointConsts every time the view is
        // created.
        MateApplication app = (MateApplication)getActivity().getApplicationContext();
        // A null pointConsts leaves the cost list empty.
        if (app.getPointConsts() != null) {
            // Becomes false after the first row is added, so only that row has its divider hidden.
            boolean first = true;
            for (int i = 0; i < app.getPointConsts().size(); i++) {
                Thresholds thresholds = app.getPointConsts().get(i);
                // Only point costs (negative values) are listed
                if (thresholds.point >= 0)
                    continue;

                RelativeLayout verticalView = (RelativeLayout)View.inflate(getActivity(), R.layout.item_point_const, null);
                TextView lineView = (TextView)verticalView.findViewById(R.id.txt_line);
                TextView titleView = (TextView)verticalView.findViewById(R.id.txt_title);
                TextView pointView = (TextView)verticalView.findViewById(R.id.txt_point);

                // The divider is hidden on the first row actually added, which need not be pointConsts
                // index 0.
                lineView.setVisibility(first ? View.INVISIBLE : View.VISIBLE);
                titleView.setText(thresholds.label);
                // The point is shown with its sign, so a value of -50 appears as "-50 P".
                pointView.setText(String.format("%d P", thresholds.point));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                verticalView.setLayoutParams(params);

                // The same container is looked up on each pass, and the rows are appended in
                // pointConsts order.
                LinearLayout pointConsts = (LinearLayout)rootView.findViewById(R.id.ll_point_consts);
                pointConsts.addView(verticalView);
                first = false;
            }
        }
    }

    private void openPage(int index) {
        // The cast requires the host activity to be a MainActivity.
        MainActivity activity = (MainActivity)getActivity();
        activity.showContentFragment(index);
    }
}
