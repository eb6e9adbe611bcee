/*
 * Start-up screen that shows its layout, places an IntroLoadFragment in the container and hands
 * the back key to that fragment. onCreate calls initFragment, which also stores the launching
 * intent in notificationIntent when that intent came from a new-message notification.
 */
package net.calrizo.randomchat.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import net.calrizo.randomchat.android.AppResources.IdRes;
import net.calrizo.randomchat.android.AppResources.LayoutId;
import net.calrizo.randomchat.android.ui.intro.IntroLoadFragment;

public class IntroActivity extends FragmentActivity {
    private View sampleLayout;
    /**
     * Stays null unless the launching intent carried the extra "Notification" with the value
     * "NewMessage".
     */
    public Intent notificationIntent = null;
    /**
     * Adds an IntroLoadFragment to IdRes.container, unless a recreated activity already holds the
     * one the system restored. It also keeps the launching intent when that intent came from a
     * new-message notification.
     */
    void initFragment() {
        if (getSupportFragmentManager().findFragmentById(IdRes.container) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(IdRes.container, new IntroLoadFragment());
            ft.commit();
        }

        // keep the launching intent when opened from a new-message notification
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getStringExtra("Notification");
            if (action != null && action.equals("NewMessage")) {
                notificationIntent = intent;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutId.activity_intro);
        sampleLayout = findViewById(IdRes.sample_main_layout);

        initFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go to the first IntroLoadFragment found through proceedOrExit, and
        // returning true skips the activity's default back handling, which would finish it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<Fragment> list = getSupportFragmentManager().getFragments();
            for (Fragment fragment: list) {
                if (fragment instanceof IntroLoadFragment) {
            		((IntroLoadFragment) fragment).proceedOrExit(keyCode);
            		return true;
                }
            }
        }
    	// Other keys, or back with no IntroLoadFragment attached, get the default handling.
    	return super.onKeyDown(keyCode, event);
    }

}
