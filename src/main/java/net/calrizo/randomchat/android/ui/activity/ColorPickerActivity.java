/*
 * Shows a grid of color swatches from two string-array resources and returns the picked pair to
 * the caller. onCreate loads the arrays, themes the header and cancel button, then refreshGrid
 * builds rows of square cells made by createColorCell. A tap on a swatch finishes with RESULT_OK
 * and an Intent holding "bgColor" and "fontColor"; cancel finishes with RESULT_CANCELED and no
 * data.
 */
package net.calrizo.randomchat.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import net.calrizo.randomchat.android.AppResources.ArrayId;
import net.calrizo.randomchat.android.AppResources.IdRes;
import net.calrizo.randomchat.android.AppResources.LayoutId;
import net.calrizo.randomchat.android.common.ThemeManager;
import net.calrizo.randomchat.android.util.AppUtil;

public class ColorPickerActivity extends Activity {
	private ThemeManager themeHelper;
	/**
	 * Index i in bgColors pairs with index i in fontColors, so fontColors must be at least as long
	 * as bgColors for every swatch to return a pair.
	 */
	String[] bgColors;
	String[] fontColors;
	
	private RelativeLayout createColorCell(int i, int cellWidth) {
		RelativeLayout rl = new RelativeLayout(this);
		TableRow.LayoutParams params = new TableRow.LayoutParams(cellWidth, cellWidth);
		
		rl.setLayoutParams(params);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setBackgroundColor(Color.parseColor(bgColors[i]));
		// The index travels on the view's tag so the shared click handler can look up both colors
		// of the tapped cell.
		iv.setTag(Integer.valueOf(i));
		final Activity activity = this;
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int chosen = (Integer) v.getTag();
				Intent data = new Intent();
				data.putExtra("bgColor", bgColors[chosen]);
				data.putExtra("fontColor", fontColors[chosen]);
				activity.setResult(RESULT_OK, data);
				activity.finish();
			}
		});
		rl.addView(iv);
		return rl;
	}
	/**
	 * Rows are added one step late: when i reaches the first index of a new row, the previous cols
	 * cells are emitted, and the tail loop below emits the last row. With 7 colors and 3 columns,
	 * i=3 emits 0-2, i=6 emits 3-5 and the tail adds 6; with exactly 3 colors the loop emits
	 * nothing and the tail adds 0-2.
	 */
	private void refreshGrid() {
		TableLayout table = (TableLayout) findViewById(IdRes.tb_colorpicker);
		// Clearing first keeps a rebuild from stacking a second grid on the first.
		if (table.getChildCount() != 0) table.removeAllViews();
		
		// With no colors the table stays empty instead of getting an empty row.
		if (bgColors.length == 0) return;
		
		Point point = AppUtil.getScreenSize(this);
		// Three columns in portrait, five in landscape; the square cells share the full width,
		// e.g. 1080 px / 3 = 360 px.
		int cols = point.x < point.y ? 3 : 5;
		int cellWidth = point.x / cols;
		
		int i;
		int iLastColors = 0;
		for (i = 0; i < bgColors.length; ++i) {
			if (i % cols == 0 && i != 0) {
				TableRow row = new TableRow(this);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				for (int j = i - cols; j < i; ++j) {
					row.addView(createColorCell(j, cellWidth));
				}
				table.addView(row);
				
				iLastColors = i;
			}
		}
		
		// left over items
		TableRow row = new TableRow(this);
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int j = iLastColors; j < bgColors.length; ++j) {
			row.addView(createColorCell(j, cellWidth));
		}
		table.addView(row);
	}
	
	private void applyTheme() {
		RelativeLayout rlHeader = (RelativeLayout) findViewById(IdRes.rl_color_picker_header);
		Button btnCancel = (Button) findViewById(IdRes.btn_cancel);
		rlHeader.setBackgroundColor(getThemeHelper().getTextColor());
		btnCancel.setBackgroundColor(getThemeHelper().getTextColor());
		btnCancel.setTextColor(getThemeHelper().getWhiteColor());
	}
	private ThemeManager getThemeHelper() {
		if (themeHelper == null) {
			themeHelper = ThemeManager.getInstance(this);
		}
		return themeHelper;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds so the column count and cell width follow the new screen size.
		refreshGrid();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutId.activity_color_picker);

		bgColors = getResources().getStringArray(ArrayId.color_picker_bg_values);
		fontColors = getResources().getStringArray(ArrayId.color_picker_font_values);
		applyTheme();
		refreshGrid();
		
		Button btnCancel = (Button) findViewById(IdRes.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
