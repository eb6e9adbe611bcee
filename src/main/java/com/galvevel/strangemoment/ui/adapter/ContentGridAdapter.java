/*
 * Binds a list of ContentItem records to grid cells, one cell per item. getView inflates or reuses
 * a cell and keeps a ContentViewHolder in its tag. It then shows a thumbnail of the item's first
 * image url, badge icons, an elapsed-time label and a comment count. A single deleteMode flag
 * shows or hides the delete strip on every cell at once, and only enableDeleteMode and
 * disableDeleteMode change it. Taps on a cell or on its delete button go to the
 * ContentActionListener with the item that cell shows at tap time.
 */
package com.galvevel.strangemoment.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevel.strangemoment.GlideApp;
import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.ContentItem;
import com.galvevel.strangemoment.util.AppUtils;

import java.util.Date;
import java.util.List;

public class ContentGridAdapter extends BaseAdapter implements View.OnTouchListener{


	/**
	 * Callback for cell taps and delete-button taps; each call receives the item bound to the
	 * tapped cell at the moment of the tap.
	 */
	public interface ContentActionListener {
	    void onContentClick(ContentItem data);
        void onContentDelete(ContentItem data);
	}

	/**
	 * Caches a cell's child views so a recycled cell can be rebound without repeated findViewById
	 * calls; getView reassigns item on every bind.
	 */
	public class ContentViewHolder extends RecyclerView.ViewHolder {
		public ContentItem item;

		public final View itemView;
		public final ImageView photo;
        public final TextView commentsText;
        public final TextView timeText;

        public final ImageView gifIcon;
        public final ImageView morePhotosIcon;

        public final RelativeLayout deleteLayout;
        public final Button deleteButton;

		public ContentViewHolder(View view) {
			super(view);
			itemView = view;
			photo = (ImageView) view.findViewById(R.id.iv_pic);
            gifIcon = (ImageView) view.findViewById(R.id.ivIsGif);
            morePhotosIcon = (ImageView) view.findViewById(R.id.ivIsPhotoMore);
            deleteLayout = (RelativeLayout) view.findViewById(R.id.rl_delete);
            deleteButton = (Button) view.findViewById(R.id.btnPhotoDelete);
            commentsText = (TextView) view.findViewById(R.id.txt_comments);
            timeText = (TextView) view.findViewById(R.id.time);
		}
	}

    private LayoutInflater inflater;
	private final ContentActionListener listener;
	/**
	 * Stored as passed, so addContents and clearContents change the caller's list as well.
	 */
	private final List<ContentItem> items;
    private Context context;
    /**
     * Every getView call reads it; setting it alone redraws nothing, so both toggles call
     * notifyDataSetChanged to rebind all cells.
     */
    private boolean deleteMode = false;

    public ContentGridAdapter(Context context, List<ContentItem> items, ContentActionListener listener) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

        this.items = items;
        this.listener = listener;
    }

    public ContentItem getContent(int position) {
	    return items.get(position);
    }

    public void enableDeleteMode()
    {
        deleteMode = true;
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying the adapter; callers must call notifyDataSetChanged before the
     * grid shows the new items.
     */
    public void addContents(List<ContentItem> items)
    {
        this.items.addAll(items);
    }

    public void disableDeleteMode()
    {
        deleteMode = false;
        notifyDataSetChanged();
    }

    /**
     * Like addContents, this does not notify the adapter, so the grid keeps its old cells until
     * the caller triggers a rebind.
     */
    public void clearContents()
    {
        items.clear();
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getContent(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// The cast gives access to the stored settings, whose userId decides below whether the
		// badge icons can appear.
		final MateApplication app = (MateApplication)context.getApplicationContext();
		ContentViewHolder holder;
        if(view == null || items.get(position) == null) {
			// Inflated without a parent, so the root layout parameters from the XML are not
			// applied. A null item gets a fresh cell too, never a recycled one.
			view = inflater.inflate(R.layout.item_content_grid, null);
			holder = new ContentViewHolder(view);
			holder.item = items.get(position);
            view.setTag(holder);

            // A null item leaves the new cell unbound: no visibility, image, text or listener is
            // set on it.
            if(holder.item == null)
                return view;
        } else {
        	holder = (ContentViewHolder) view.getTag();
        	holder.item = items.get(position);
		}
		// Set on every bind because a recycled cell keeps the visibility it had at its previous
		// position.
		if(deleteMode)
        {
            holder.deleteLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.deleteLayout.setVisibility(View.GONE);
        }

        // Reset to the empty drawable before any load, so a recycled cell keeps no earlier item's
        // picture, including when the photo ends up hidden.
        holder.photo.setImageResource(R.drawable.empty);
        // image is a "###"-separated url list, and only the first url is loaded. Null, empty or a
        // single space hides the photo and both icons.
        if (holder.item.image == null || holder.item.image.isEmpty() || holder.item.image.equals(" ")) {
            holder.photo.setVisibility(View.GONE);
            holder.gifIcon.setVisibility(View.GONE);
            holder.morePhotosIcon.setVisibility(View.GONE);
        } else {
            holder.photo.setVisibility(View.VISIBLE);
            String[] arr = holder.item.image.split("###");
            // thumbnail url of the first photo: its last path part gets the "_thumb.jpg" suffix
            String[] arrUrl = arr[0].split("/");
            String strUrl = "";
            // Rebuilds arr[0] from its '/'-separated parts, putting each '/' back and adding the
            // suffix to the last part only; for example 'a/b.jpg###c.jpg' gives arr[0] 'a/b.jpg'
            // and strUrl 'a/b.jpg_thumb.jpg'.
            for(int i = 0; arrUrl.length > i; i++){
                strUrl += arrUrl.length-1 > i ? arrUrl[i] +"/":arrUrl[i] + "_thumb.jpg";
            }
            GlideApp.with(context)
                    .load(strUrl)
                    .into(holder.photo);

            // Icons appear only on other users' items. The gif icon shows when isGif is 1, and
            // the more-photos icon shows for non-gif items with more than one url.
            if(holder.item.user.userId!=app.getSettings().userId) {
                holder.gifIcon.setVisibility(holder.item.isGif == 1 ? View.VISIBLE : View.GONE);
                if (holder.item.isGif != 1 && arr.length > 1) {
                    holder.morePhotosIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.morePhotosIcon.setVisibility(View.GONE);
                }
            }else{
                holder.gifIcon.setVisibility(View.GONE);
                holder.morePhotosIcon.setVisibility(View.GONE);
            }
        }
        // Time elapsed from regTime to now as AppUtils formats it, then shown with the fixed
        // suffix from the format string.
        String strTime = AppUtils.formatTimeSpan(holder.item.regTime, new Date());
        holder.timeText.setText(String.format("%s前", strTime));
        holder.commentsText.setText("评论 " + holder.item.comments);

        // The listeners read current.item at tap time instead of capturing the item, so a recycled
        // cell reports whatever item it was last bound to; both listeners are replaced on every
        // bind.
        final ContentViewHolder current  = holder;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (listener != null) listener.onContentClick(current.item);
			}
		});
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onContentDelete(current.item);
            }
        });
		return view;
	}
    /**
     * Returns false, so every touch event is left unconsumed for other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
