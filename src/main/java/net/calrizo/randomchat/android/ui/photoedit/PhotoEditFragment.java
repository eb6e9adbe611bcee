package net.calrizo.randomchat.android.ui.photoedit;

import android.support.v4.app.Fragment;

/**
 * Minimal: the class PhotoEditActivity needs to compile; photo editing is left to random chat
 * part 2.
 */
public class PhotoEditFragment extends Fragment {
}
