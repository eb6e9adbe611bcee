/*
 * Shows the user's point log in a pull-to-refresh list, fetched from the server 50 entries at a
 * time. `onCreate` calls `initViews`, which sets up the list and adapter and starts the first
 * load. `loadPage` handles the initial load, a pull-down reload from the start, and a pull-up that
 * appends the next page. The adapter's current count is used as the paging offset.
 */
package com.galvevel.strangemoment.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.model.Item;
import com.galvevel.strangemoment.ui.adapter.PointsAdapter;

import java.util.ArrayList;

public class PointLogActivity extends FragmentActivity {
    MateApplication app;
    private PullToRefreshListView pointListView;
    private PointsAdapter pointAdapter;
    private ProgressBar progressBar;

    private void initViews() {
        app = (MateApplication) getApplicationContext();
        pointListView = (PullToRefreshListView) findViewById(R.id.lvList);
        // BOTH enables pull-down (reload, mode 1) and pull-up (append, mode 2).
        pointListView.setMode(PullToRefreshBase.Mode.BOTH);
        pointListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(2);
            }
        });

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pointAdapter = new PointsAdapter(this, R.layout.item_point_list, new ArrayList<Item>());
        pointListView.setAdapter(pointAdapter);

        progressBar = (ProgressBar) findViewById(R.id.pbLoading);

        // `app` and `pointAdapter` must be set before this first load, which uses both.
        loadPage(0);
    }

    // mode 0: initial load, 1: reload from the start, 2: append after the loaded entries
    public void loadPage(final int mode) {
        // Only the initial load clears up front; a reload clears on success, so old entries stay
        // visible while loading and after an error.
        if (mode == 0) {
            pointAdapter.clear();
        }
        progressBar.setVisibility(View.VISIBLE);

        // A pull-up uses the number already loaded as the offset: with 50 shown, it asks for
        // entries 50 to 99. Every other mode starts at 0.
        app.getNet().getPointLog(PointLogActivity.this, app.getSettings().userId, mode == 2 ? pointAdapter.getCount() : 0, 50, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult _r) {
                ApiClient.PointLogResult result = (ApiClient.PointLogResult) _r;

                // Clears just before adding, so a successful reload replaces the list instead of
                // appending duplicates.
                if (mode == 1) pointAdapter.clear();
                for (int i = 0; i < result.logs.size(); i++) {
                    Item point = result.logs.get(i);
                    pointAdapter.add(point);
                }

                progressBar.setVisibility(View.GONE);
                // Only modes 1 and 2 come from a pull gesture, so only they end the refresh
                // indicator.
                if (mode == 1 || mode == 2) {
                    pointListView.onRefreshComplete();
                }
            }

            @Override
            public void onError(String _message) {
                Toast.makeText(PointLogActivity.this, _message, Toast.LENGTH_SHORT).show();
                // Errors leave the loaded entries unchanged and only stop the loading indicators.
                progressBar.setVisibility(View.GONE);
                if (mode == 1 || mode == 2) {
                    pointListView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_log);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        initViews();
    }
}
