/*
 * Renders point history rows from an ArrayAdapter of Item, reusing rows through a holder kept in
 * the view tag. Each row shows the item's body, its name and a signed point amount.
 */
package com.galvevel.strangemoment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PointsAdapter extends ArrayAdapter<Item> {

	private LayoutInflater inflater;
	private int itemLayout = -1;
	private Context context;

	public PointsAdapter(Context context, int itemLayout, ArrayList<Item> itemList) {
		super(context, itemLayout, itemList);

		inflater = LayoutInflater.from(context);
		this.context = context;
		this.itemLayout = itemLayout;
	}

	private static class PointsViewHolder {
		TextView dateText;
		TextView reasonText;
		TextView pointText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PointsViewHolder holder;
		// New rows are inflated from the layout given to the constructor, and the holder expects
		// that layout to contain tvDate, tvReason and tvPoint.
		if(view == null) {
			view = inflater.inflate(itemLayout, parent, false);
			holder = new PointsViewHolder();

			holder.dateText = (TextView) view.findViewById(R.id.tvDate);
			holder.reasonText = (TextView) view.findViewById(R.id.tvReason);
			holder.pointText = (TextView) view.findViewById(R.id.tvPoint);
			view.setTag(holder);
		} else {
			holder = (PointsViewHolder) view.getTag();
		}
		// The row's view id is set to its current position on every bind.
		view.setId(position);

        Item item = getItem(position);
        if(item == null)
            return view;

		holder.dateText.setText(item.body);
		holder.reasonText.setText(String.valueOf(item.name));
		// The sign comes from code > 0, and the amount is the absolute value in the locale's
		// number format; for example 1500 gives '+1,500P' in a comma-grouping locale, -30 gives
		// '-30P', and 0 gives '-0P'.
		holder.pointText.setText((item.code > 0 ? "+" : "-") + (item.code > 0 ? NumberFormat.getInstance().format(item.code) : NumberFormat.getInstance().format(Math.abs(item.code))) + "P");
		return view;
	}
}
