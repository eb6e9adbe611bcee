/*
 * Hosts PhotoEditFragment and registers itself with the shared AppState. onCreate and onResume
 * both call refreshConfig, which hands this activity and the Xconf instance to session.init, so
 * the session is set up again each time the screen returns to the front.
 */
package net.calrizo.randomchat.android.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import net.calrizo.randomchat.android.AppResources.IdRes;
import net.calrizo.randomchat.android.AppResources.LayoutId;
import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.common.ThemeManager;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.ui.photoedit.PhotoEditFragment;

public class PhotoEditActivity extends FragmentActivity {
	private ThemeManager themeHelper;
	private Xconf config;
	private AppState session;
	private Context context;
	public Bitmap bitmap;

	/**
	 * Needs session set first; onCreate normally sets config already, so the null check only
	 * fetches it when it is missing.
	 */
	private void refreshConfig() {
		if (config == null) {
			config = Xconf.getInstance(this);
		}
		session.init(this, config);
	}
	
	/**
	 * Relies on context, which onCreate sets, so it yields a usable ThemeManager only after
	 * onCreate; the instance is cached after the first call.
	 */
	public ThemeManager getThemeHelper() {
		if (themeHelper == null) {
			themeHelper = ThemeManager.getInstance(context);
		}
		return themeHelper;
	}
	
	public Xconf getConfig() { return config; }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutId.activity_photo_edit);

        // The session is fetched and told of this screen before config is loaded, because
        // refreshConfig calls session.init.
        session = AppState.getInstance();
        session.setPhotoEditActivity(this);
        context = this;
        
        config = Xconf.getInstance(this);
        refreshConfig();

        // Places the editing fragment in IdRes.container of the layout set above.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PhotoEditFragment photoEditFragment = new PhotoEditFragment();
        transaction.add(IdRes.container, photoEditFragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	refreshConfig(); 
    }
    
}
