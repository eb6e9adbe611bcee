/*
 * Lists nearby users around the stored location in pages of 50, filtered by gender through three
 * toggle buttons, and lets the user send one of them a message. The adapter receives the profiles
 * and matches lists, so each page is appended to a list and then announced with
 * notifyDataSetChanged. Changing the filter empties both lists and requests again from offset
 * zero. The pageRequests counter makes callbacks from superseded requests do nothing. Sending a
 * message charges points on the server first, and only after that succeeds is the text delivered
 * and stored.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.model.Visitor;
import com.galvevel.strangemoment.ui.adapter.NearUserAdapter;
import com.galvevel.strangemoment.ui.fragments.dialog.MessageInputDialog;

import java.util.ArrayList;

/**
 * Serves as the adapter's listener for message taps and load-more requests, and as the dialog's
 * listener for the entered text.
 */
public class PeopleFragment extends Fragment implements NearUserAdapter.UserActionListener, MessageInputDialog.MessageInputListener {
    private Button allButton, maleButton, femaleButton;
    private ListView peopleList;
    private LinearLayout peopleContainer;

    /**
     * Both lists go to the adapter's constructor in initApp, and the code only changes them in
     * place, never by reassigning the fields.
     */
    private ArrayList<User> profiles;
    private ArrayList<Visitor> matches;
    private NearUserAdapter adapter;

    private MateApplication app = null;
    private User selectedProfile = null;

    private int genderFilter = 1;           // 0: male, 1: female, 2: both

    /** Counts page requests, so the reply to an earlier one is dropped once a later one is sent. */
    private int pageRequests = 0;

    private void initViews(View view) {
        allButton = (Button)view.findViewById(R.id.btn_all_people);
        maleButton = (Button)view.findViewById(R.id.btn_male);
        femaleButton = (Button)view.findViewById(R.id.btn_female);

        // Female starts selected to match the initial genderFilter of 1.
        allButton.setSelected(false);
        maleButton.setSelected(false);
        femaleButton.setSelected(true);

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMale();
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFemale();
            }
        });

        peopleContainer = (LinearLayout)view.findViewById(R.id.ll_people);

        peopleList = (ListView)view.findViewById(R.id.lv_people);
        peopleList.setAdapter(adapter);

        // Without a stored location the hint is shown, the list area is hidden and nothing is
        // requested, so the hint and the list are never visible together.
        view.findViewById(R.id.txt_location_hint).setVisibility(app.getSettings().hasLocation() ? View.INVISIBLE : View.VISIBLE);
        peopleContainer.setVisibility(app.getSettings().hasLocation() ? View.VISIBLE : View.INVISIBLE);

        if (app.getSettings().hasLocation()) {
            loadPeople();
        }
    }

    /**
     * Each selector marks its own button, sets the filter and empties both lists before loading,
     * so loadPeople's offset, taken from profiles.size(), restarts at 0 instead of continuing the
     * previous filter's paging.
     */
    private void selectAll() {
        allButton.setSelected(true);
        maleButton.setSelected(false);
        femaleButton.setSelected(false);

        genderFilter = 2;

        profiles.clear();
        matches.clear();
        adapter.notifyDataSetChanged();

        loadPeople();
    }

    private void selectMale() {
        allButton.setSelected(false);
        maleButton.setSelected(true);
        femaleButton.setSelected(false);

        genderFilter = 0;

        profiles.clear();
        matches.clear();
        adapter.notifyDataSetChanged();

        loadPeople();
    }

    private void selectFemale() {
        allButton.setSelected(false);
        maleButton.setSelected(false);
        femaleButton.setSelected(true);

        genderFilter = 1;

        profiles.clear();
        matches.clear();
        adapter.notifyDataSetChanged();

        loadPeople();
    }

    private void initApp() {
        app = (MateApplication)getActivity().getApplicationContext();

        profiles = new ArrayList<>();
        matches = new ArrayList<>();
        adapter = new NearUserAdapter(getActivity(), profiles, matches, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initApp runs before super.onCreate and before onCreateView, so app and the adapter
        // already exist when initViews attaches the adapter and reads the settings.
        initApp();
        super.onCreate(savedInstanceState);
    }

    /**
     * Requests the next page of nearby users: the offset is the number already loaded (for example
     * 100 after two full pages) and the limit is 50. It also switches the adapter to the
     * unfiltered list, which onLoadMore later reads to decide which list to page.
     */
    private void loadPeople() {
        adapter.showFiltered = false;
        // The pre-increment gives each request its own number, so any later request, including one
        // from a filter change, makes this one stale.
        final int request = ++pageRequests;
        app.getNet().getNearUsersPage(getActivity(), app.getSettings().userId, app.getSettings().latitude, app.getSettings().longitude,
                genderFilter, profiles.size(), 50, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                // A page asked for before the filter changed would mix in the old filter's users.
                if (request != pageRequests) return;
                ApiClient.NearUsersResult nearUsers = (ApiClient.NearUsersResult)result;
                profiles.addAll(nearUsers.users);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                // Errors are shown with the application context, which stays valid after the
                // fragment leaves its activity.
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pages the recent-users list the same way, taking its offset from matches.size() and setting
     * the adapter's flag so further load-more calls stay on this list.
     */
    private void loadMatches() {
        adapter.showFiltered = true;
        final int request = ++pageRequests;
        app.getNet().getRecentNearUsersPage(getActivity(), app.getSettings().userId, app.getSettings().latitude, app.getSettings().longitude,
                genderFilter, matches.size(), 50, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                if (request != pageRequests) return;
                ApiClient.RecentNearUsersResult recentUsers = (ApiClient.RecentNearUsersResult)result;
                matches.addAll(recentUsers.users);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onUserMessage(User clickedProfile) {
        // onMessageEntered sends to this user; its callback keeps the user it was sent to.
        selectedProfile = clickedProfile;
        MessageInputDialog.newInstance(this).display(clickedProfile, getFragmentManager());
    }

    @Override
    public void onMessageEntered(final String messageText) {
        // Null or empty text only shows a prompt, so no request is made and no points are charged.
        if (messageText == null || messageText.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_input_message, Toast.LENGTH_LONG).show();
            return;
        }
        // The text is not part of this request. It is sent over XMPP and stored locally only after
        // the server accepts and returns the sender's points. The callback may run after the
        // fragment has left its activity, so it uses the application.
        final User receiver = selectedProfile;
        app.getNet().sendMessageWithPoints(getActivity(), app.getSettings().userId, receiver.userId, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.SentMessageResult sentMessageResult = (ApiClient.SentMessageResult)result;
                // The returned point balance replaces settings.status, and the point_update
                // broadcast tells local listeners to refresh it.
                app.getSettings().status = sentMessageResult.senderPoint;

                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("point_update"));

                app.getXmppEndPoint().sendText(receiver, messageText);
                app.dbManager.saveUser(receiver);
                app.dbManager.insertMessage(receiver, true, messageText, false, 0, 1);

                Toast.makeText(app, R.string.msg_sent_message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(app, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDismissed() {}

    @Override
    public void onLoadMore() {
        // The flag set by the most recent load decides which list keeps paging.
        if (adapter.showFiltered) {
            loadMatches();
        } else {
            loadPeople();
        }
    }
}
