/*
 * Shows a row for each photo path in a caller-owned list and lets the user remove entries. Each
 * bind records the path and its list index in the holder. A delete click removes that index from
 * the shared list, notifies the whole adapter and calls onPhotosEmpty once the list runs out. Null
 * or empty paths produce rows with the frame and delete button hidden.
 */
package com.galvevel.strangemoment.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.util.AppUtils;

import java.util.ArrayList;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> paths;
    /**
     * Called without a null check when the last photo is deleted, so it must be non-null.
     */
    private final PhotoPickedListener listener;

    public PhotoListAdapter(Context context, ArrayList<String> paths, PhotoPickedListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_upload_img, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final PhotoViewHolder vh = (PhotoViewHolder) viewHolder;
        vh.path = paths.get(position);
        // Rewritten on every bind so the delete handler removes the entry this holder currently
        // shows, not the one it showed before recycling.
        vh.position = position;

        // An empty path hides the delete button and frame, which a recycled holder may still show,
        // and returns before a click handler is attached.
        if (vh.path == null || vh.path.equals("")) {
            vh.deleteButton.setVisibility(View.GONE);
            vh.frame.setVisibility(View.GONE);
            return;
        }

        vh.deleteButton.setVisibility(View.VISIBLE);
        vh.frame.setVisibility(View.VISIBLE);

        //load image in vh.path
        String fileName = vh.path.substring(vh.path.lastIndexOf('/') + 1);
        if (AppUtils.isGifFile(fileName)) {
            // GIF paths use a software layer and load through Glide as animated GIFs, with all
            // corners rounded by content_image_round_6dp and a margin of 0.
            vh.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            GlideApp.with(context).asGif().load(vh.path).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(
                    new jp.wasabeef.glide.transformations.RoundedCornersTransformation(
                            this.context.getResources().getDimensionPixelOffset(R.dimen.content_image_round_6dp),
                            0,
                            jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL))).into(vh.image);
        } else {
            GlideApp.with(context).asDrawable().load(vh.path).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(
                    new jp.wasabeef.glide.transformations.RoundedCornersTransformation(
                            this.context.getResources().getDimensionPixelOffset(R.dimen.content_image_round_6dp),
                            0,
                            jp.wasabeef.glide.transformations.RoundedCornersTransformation.CornerType.ALL))).into(vh.image);
            // The file is also decoded here, bounded by 1000 x 1000 and passed through AppUtils'
            // orientation handling, and set on the view directly.
            Bitmap bitmap = AppUtils.decodeBitmapWithOrientation(vh.path, 1000, 1000);
            vh.image.setImageBitmap(bitmap);
        }
        vh.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = vh.position;
                // The bounds check skips clicks whose stored index no longer fits the list, e.g. a
                // holder bound before earlier removals.
                if(position >= 0 && position < paths.size()) {
                    paths.remove(position);
                    // Fires once the removal leaves the list with no entries.
                    if (paths.size() <= 0) {
                        listener.onPhotosEmpty();
                    }
                    // A full refresh rebinds every row, so each holder's stored position matches
                    // the shortened list. E.g. removing index 1 of 3 moves the former index 2 to
                    // 1.
                    notifyDataSetChanged();
                }
            }
        });
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final FrameLayout frame;
        public final ImageView image;
        public final Button deleteButton;
        public final Button addButton;
        public String path;
        public int position;

        public PhotoViewHolder(View view) {
            super(view);
            root = view;
            frame = (FrameLayout) view.findViewById(R.id.fl_photo);
            image = (ImageView) view.findViewById(R.id.iv_pic);
            deleteButton = (Button) view.findViewById(R.id.btn_delete);
            addButton = (Button) view.findViewById(R.id.btn_add);
        }
    }

    public interface PhotoPickedListener {
        void onPhotosEmpty();
    }
}
