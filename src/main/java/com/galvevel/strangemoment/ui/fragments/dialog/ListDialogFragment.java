/*
 * Shows a titleless list of strings, reports the tapped position to a listener and then dismisses.
 * newInstance sets the title, items, initial selection and listener. bindViews fills the views
 * from them. The title, items and selection are also written to the saved-state bundle and read
 * back in onCreate.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevel.strangemoment.R;

import java.util.ArrayList;

public class ListDialogFragment extends DialogFragment {
    public interface ListItemListener {
        /**
         * The position is the adapter position, so it indexes the items list passed to
         * newInstance.
         */
        public void onItemSelected(int position);
    }
    private String title;
    private ArrayList<String> items;
    /**
     * -1 means the list is not scrolled to any row when shown.
     */
    private int selectedIndex = -1;
    private ListItemListener listener = null;

    public static ListDialogFragment newInstance(String title, ArrayList<String> items, int selectedIndex, ListItemListener listener) {
        ListDialogFragment f = new ListDialogFragment();
        f.title = title;
        f.items = items;
        f.selectedIndex = selectedIndex;
        f.listener = listener;
        return f;
    }

    private void bindViews(View v) {
        TextView text = (TextView) v.findViewById(R.id.txt_title);
        text.setText(title);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_center_item, this.items);
        ListView lv = (ListView) v.findViewById(R.id.lv_data);
        lv.setAdapter(adapter);
        if (selectedIndex >= 0) {
            // setSelection only scrolls the row into view; it does not mark it as chosen.
            lv.setSelection(selectedIndex);
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss, and a null listener just closes the list.
                if (listener != null) listener.onItemSelected(position);
                dismiss();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is attached, hence its place at the start.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.fragment_list_box, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt with its activity (a rotation), the dialog takes back what newInstance set.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            items = savedInstanceState.getStringArrayList("items");
            selectedIndex = savedInstanceState.getInt("selectedIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString("title", title);
        outState.putStringArrayList("items", items);
        outState.putInt("selectedIndex", selectedIndex);
    }
}
