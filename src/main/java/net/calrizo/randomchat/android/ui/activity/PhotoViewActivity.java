/*
 * Swipeable viewer for a list of MediaFile photos passed in the launching intent. onCreate marks
 * the window secure, registers the activity with AppState and sets up the session through
 * refreshConfig. It then feeds the list to a PhotoPagerAdapter on the pager and opens it at the
 * requested index. onResume runs refreshConfig again.
 */
package net.calrizo.randomchat.android.ui.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import java.util.ArrayList;

import net.calrizo.randomchat.android.AppResources.IdRes;
import net.calrizo.randomchat.android.AppResources.LayoutId;
import net.calrizo.randomchat.android.AppState;
import net.calrizo.randomchat.android.common.MediaFile;
import net.calrizo.randomchat.android.common.ThemeManager;
import net.calrizo.randomchat.android.common.ViewPagerFixed;
import net.calrizo.randomchat.android.common.Xconf;
import net.calrizo.randomchat.android.ui.chat.PhotoPagerAdapter;

public class PhotoViewActivity extends FragmentActivity {
	private ThemeManager themeHelper;
	private Xconf config;
	private AppState session;
	private Context context;
	private ViewPagerFixed pager;
	private ArrayList<MediaFile> photoList;
	private int photoIndex;
	
	private void refreshConfig() {
		if (config == null) {
			config = Xconf.getInstance(this);
		}
		session.init(this, config);
	}
	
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
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays; it is
		// applied only on API 11 and up.
		if (Build.VERSION.SDK_INT >= 11) {
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, 
					android.view.WindowManager.LayoutParams.FLAG_SECURE);
		}
		
        setContentView(LayoutId.activity_photo_view);
        context = this;

        session = AppState.getInstance();
        session.setPhotoViewActivity(this);
        
        config = Xconf.getInstance(this);
        refreshConfig();
        
        // Without a "photoIndex" extra the pager opens at the first photo.
        photoIndex = getIntent().getIntExtra("photoIndex", 0);
        photoList = (ArrayList<MediaFile>) getIntent().getSerializableExtra("photoList");
        
        pager = (ViewPagerFixed) findViewById(IdRes.photoview_pager);
		// 10 dp converted to pixels for the current density, e.g. 30 px at a density of 3, sets
		// the gap between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
    	pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), photoList));
    	pager.setCurrentItem(photoIndex);
    	
    	// Set up front so the caller receives RESULT_OK whenever this screen finishes.
    	setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	refreshConfig(); 
    }
    
}
