package net.calrizo.randomchat.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevel.strangemoment.Servers;

import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.R;
import net.calrizo.randomchat.android.RchatPeer;
import net.calrizo.randomchat.android.common.UserInfo;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.tcp.message.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The chat screen as a new user reaches it (intro, then the chat waiting for a stranger), with strangers to meet. */
abstract class ChatScreen {
    final Application app = RuntimeEnvironment.getApplication();
    final List<RchatPeer> peers = new ArrayList<>();
    ChatActivity chat;
    ListView list;

    /** What the app has copied into the chat's user before it opens (the random-chat tab does this). */
    void beforeChat(UserInfo user) throws Exception {
    }

    @Before
    public void openChat() throws Exception {
        Servers.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        AppState.getInstance().userInfo = new UserInfo();
        beforeChat(AppState.getInstance().userInfo);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Servers.waitFor(intro::isFinishing);
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        list = chat.findViewById(R.id.lst_chat);
        // a returning user is connected after the chat's connDelay
        runUntil(() -> last().getType().startsWith("wait"));
    }

    @After
    public void closeChat() {
        for (RchatPeer p : peers) p.close();
        chat.finish();
        AppState.getInstance().userInfo = new UserInfo();
    }

    /** A stranger (a ConnectBody's JSON; null: like the app's user) whom the chat is matched with. */
    RchatPeer meet(JSONObject stranger) throws Exception {
        RchatPeer peer = stranger(stranger);
        peer.next("connected");
        Servers.waitFor(() -> last().getType().equals("connected"));
        return peer;
    }

    RchatPeer stranger(JSONObject stranger) throws Exception {
        RchatPeer peer = new RchatPeer(app, Xconf.getInstance(app).getTcpServer().getPort(), stranger);
        peers.add(peer);
        return peer;
    }

    /** Lets the app run, its clock moving on, until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        Servers.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    Message last() {
        return list.getCount() == 0 ? new Message("") : (Message) list.getAdapter().getItem(list.getCount() - 1);
    }

    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
