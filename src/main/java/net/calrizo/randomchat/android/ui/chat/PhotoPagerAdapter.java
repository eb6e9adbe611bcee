package net.calrizo.randomchat.android.ui.chat;

import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.r;

import java.util.ArrayList;

import net.calrizo.randomchat.android.common.MediaFile;
import net.calrizo.randomchat.android.ui.photoview.PhotoViewFragment;

/**
 * Serves one PhotoViewFragment per MediaFile, in the order of the list passed in.
 */
public class PhotoPagerAdapter extends r {

	private ArrayList<MediaFile> photos;

	public PhotoPagerAdapter(n fm, ArrayList<MediaFile> images) {
		super(fm);
		this.photos = images;
	}

	@Override
	public i a(int position) {
		i fragment = new PhotoViewFragment();

		Bundle args = new Bundle();
		// position must lie within the list, or get throws.
		args.putSerializable("photoInfo", this.photos.get(position));
		fragment.g(args);

		return fragment;
	}

	@Override
	public int b() {
		return this.photos.size();
	}

}
