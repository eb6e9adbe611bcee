package net.calrizo.randomchat.android.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.http.GetXconf;
import net.calrizo.randomchat.android.http.HttpRequest;
import net.calrizo.randomchat.android.http.HttpResponseListener;
import net.calrizo.randomchat.android.ui.activity.ChatActivity;
import net.calrizo.randomchat.android.util.AppUtil;

/**
 * Loads the chat configuration (GetXconf), then opens ChatActivity in place of the intro.
 */
public class IntroLoadFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The server and port are settings; the code's own values are the defaults.
        String server = System.getProperty("randomchat.server", AppUtil.getDefaultServer(getActivity()));
        int port = Integer.getInteger("randomchat.port", AppUtil.getDefaultPort(getActivity()));

        GetXconf xconf = new GetXconf(getActivity(), server, port);
        xconf.setHttpResponseListener(new HttpResponseListener() {
            @Override
            public void finished(Object response, int status) {
                proceedOrExit(status);
            }
        });
        xconf.get();
    }

    /**
     * Called with the config request's status, or with the back key's code. A loaded
     * configuration (RET_SUCCESS) opens the chat; a failed load says so; either way, and on back,
     * the intro closes.
     */
    public void proceedOrExit(int status) {
        // Already left (back key) or detached: nothing more to do.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (status == HttpRequest.RET_SUCCESS) {
            startActivity(new Intent(getActivity(), ChatActivity.class));
        } else if (status != KeyEvent.KEYCODE_BACK) {
            Toast.makeText(getActivity(), AppResources.StringId.msg_network_error, Toast.LENGTH_SHORT).show();
        }

        getActivity().finish();
    }
}
