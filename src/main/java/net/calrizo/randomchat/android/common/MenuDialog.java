/*
 * Alert dialog that lists fixed menu entries, each with an icon, a localized label and a lock
 * toggle. The constructor inflates the list, attaches the click handler and the adapter, then sets
 * the list as the dialog's view. A row's lock state lives only in its lock layout's view tag,
 * "lock" or "lock_open". Tapping a row reads that tag, reports the label and a 0/1 lock flag to
 * the listener, then dismisses. The mode decides whether the lock can be toggled and which
 * background it gets.
 */
package net.calrizo.randomchat.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.calrizo.randomchat.android.R;

public class MenuDialog extends AlertDialog {

    private ListView listView;
    private ArrayList<MenuItem> items;
    private int mode;
    private Context context;
    private Xconf xconf;
    private OnItemSelectedListener listener;

    /**
     * Adapter over the item list. Recycled rows keep their MenuItemHolder in the view tag, so the
     * id lookups run once per inflated row.
     */
    private class MenuAdapter extends BaseAdapter {

        public ArrayList<MenuItem> items;

        private LayoutInflater inflater;

        public MenuAdapter(ArrayList<MenuItem> items) {
            this.items = items;

            inflater = (LayoutInflater)MenuDialog.this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = items.get(position);

            MenuItemHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.menu_item, parent, false);
                holder = new MenuItemHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (MenuItemHolder)convertView.getTag();
            }

            holder.bindIcon(item);
            holder.bindLabel(item);
            holder.bindLock(item);

            return convertView;
        }
    }

    /**
     * Icon drawable resource id paired with a label that is already localized.
     */
    private class MenuItem {
        private int iconRes;
        private String label;

        public MenuItem(int icon, String label) {
            this.iconRes = icon;
            this.label = label;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public String getLabel() {
            return this.label;
        }
    }

    private class MenuItemHolder {
        private ImageView icon;
        private TextView label;

        private ImageView lockIcon;
        private RelativeLayout lockLayout;

        public MenuItemHolder(View convertView) {
            icon = (ImageView)convertView.findViewById(R.id.menu_item_icon);
            label = (TextView)convertView.findViewById(R.id.menu_item_label);

            lockLayout = (RelativeLayout)convertView.findViewById(R.id.menu_item_rl_uip);
            lockIcon = (ImageView)convertView.findViewById(R.id.menu_item_uip);
        }

        public void bindIcon(MenuItem item) {
            icon.setImageDrawable(context.getResources().getDrawable(item.getIconRes()));
        }

        public void bindLabel(MenuItem item) {
            label.setText(item.getLabel());
        }

        /**
         * Hides the lock for the entry whose label matches the localized "menu_safenumber" text;
         * every other row gets a visible, open lock. The tag is reset to "lock_open" on each bind,
         * so a toggled lock goes back to open whenever the row is rebound.
         */
        public void bindLock(MenuItem item) {
            lockLayout.setVisibility(View.INVISIBLE);

            if (item.label.equals(getXconf().getLanguage("menu_safenumber"))) {
                return;
            }

            lockLayout.setVisibility(View.VISIBLE);

            lockLayout.setTag("lock_open");
            lockIcon
                .setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_lock_open));
            lockIcon.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.lock_round_gray));

            // Mode 1 swaps the gray lock background for a black one; other modes keep gray.
            if (1 == mode) {
                lockIcon
                    .setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.lock_round_black));
            }

            lockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mode 0 does not allow toggling the lock
                    if (mode == 0) {
                        return;
                    }

                    // Both checks below compare this earlier read. After the first branch sets
                    // "lock_open", the second does not flip it back, so one click toggles once.
                    String tag = (String)lockLayout.getTag();
                    if (tag.equals("lock")) {
                        lockLayout.setTag("lock_open");
                        lockIcon.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_lock_open));
                    }

                    if (tag.equals("lock_open")) {
                        lockLayout.setTag("lock");
                        lockIcon.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_lock));
                    }
                }
            });
        }
    }

    /**
     * Items are built from Xconf language strings, so Xconf data should be loaded before the
     * dialog is created.
     */
    public MenuDialog(Context context, int mode, OnItemSelectedListener listener) {
        super(context);

        this.context = context;
        this.mode = mode;
        this.listener = listener;

        LayoutInflater li = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView = (ListView)li.inflate(R.layout.dlg_menu, new ListView(context), false);

        if (listView != null) {
            setItemClickListener();
        }

        initAdapter();
        setView(listView);
    }

    private void initAdapter() {
        items = createItems();
        MenuAdapter adapter = new MenuAdapter(items);

        listView.setAdapter(adapter);
    }

    /**
     * Two entries, camera then photo. Their list positions serve as their item ids.
     */
    private ArrayList<MenuItem> createItems() {
        ArrayList<MenuItem> items = new ArrayList<MenuDialog.MenuItem>();

        items.add(new MenuItem(R.drawable.ic_photo_camera_large, getXconf().getLanguage(
            "menu_camera")));
        items.add(new MenuItem(R.drawable.ic_photo_large, getXconf().getLanguage("menu_photo")));

        return items;
    }

    private Xconf getXconf() {
        if (xconf == null) {
            xconf = Xconf.getInstance(context);
        }

        return xconf;
    }

    public int getMode() {
        return this.mode;
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's lock tag is the only source of the lock flag: "lock" gives 1, anything
                // else gives 0. The dialog is dismissed whether or not a listener is set.
                MenuItem menuItem = (MenuItem)parent.getItemAtPosition(position);

                View rl = view.findViewById(R.id.menu_item_rl_uip);
                String tag = (String)rl.getTag();

                boolean isLock = tag.equals("lock");

                if (listener == null) {
                    dismiss();
                    return;
                }

                listener.onItemSelected(menuItem.getLabel(), ((isLock) ? 1 : 0));

                dismiss();
            }
        });
    }
}
