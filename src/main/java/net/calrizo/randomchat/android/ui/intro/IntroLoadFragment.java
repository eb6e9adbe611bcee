package net.calrizo.randomchat.android.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
        String server = System.getProperty("randomchat.server", AppUtil.getEmptyUserId(getActivity()));
        int port = Integer.getInteger("randomchat.port", AppUtil.getFixedCode(getActivity()));

        GetXconf xconf = new GetXconf(getActivity(), server, port);
        xconf.setHttpResponseListener(new HttpResponseListener() {
            @Override
            public void finished(Object response, int status) {
                if (status != HttpRequest.RET_SUCCESS && getActivity() != null) {
                    Toast.makeText(getActivity(), AppResources.StringId.msg_network_error, Toast.LENGTH_SHORT).show();
                }
                proceedOrExit(status);
            }
        });
        xconf.get();
    }

    /**
     * A loaded configuration (RET_SUCCESS) opens the chat; any other status, or the back key's
     * code, leaves the intro.
     */
    public void proceedOrExit(int status) {
        if (getActivity() == null) {
            return;
        }

        if (status == HttpRequest.RET_SUCCESS) {
            startActivity(new Intent(getActivity(), ChatActivity.class));
        }

        getActivity().finish();
    }
}
