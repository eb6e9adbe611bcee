package net.calrizo.randomchat.android.ui.photoview;

import android.support.v4.app.Fragment;

/**
 * Minimal: the class PhotoPagerAdapter needs to compile (one photo, argument "photoInfo"); the
 * photo view is left to random chat part 2.
 */
public class PhotoViewFragment extends Fragment {
}
