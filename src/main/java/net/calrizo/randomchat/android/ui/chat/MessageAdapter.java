/*
 * Feeds a list view with chat messages, one row per message, by inflating a single item layout and
 * letting a per-row holder show the part that matches the message type. The adapter keeps the
 * caller's list object itself, so changes made to it, or through getMessages, are what getCount
 * and getView read. Every row is reset with hideAll before exactly one show call, because a
 * recycled row still holds whatever the previous message displayed.
 */
package net.calrizo.randomchat.android.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.tcp.message.Image;
import net.calrizo.randomchat.android.tcp.message.Message;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Message> messages;

    private LayoutInflater inflater;

    public MessageAdapter(Context context, ArrayList<Message> initMessages, Resources resource) {
        super();
        this.context = context;
        this.messages = initMessages;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets isFinish on every message whose type is "image"; this relies on such messages being
     * Image instances, otherwise the cast throws.
     */
    public void markImagesFinished() {
        for (Message msg : this.messages) {
            if (msg.getType().equals("image")) {
                ((Image) msg).isFinish = true;
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so a message's id shifts when others are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(messages.size() <= position) return convertView; // Position past the list: hand back the recycled view unchanged.
        
        final Message msg = messages.get(position);
        MessageViewHolder holder;

        // A new row stores its holder as the view tag, so a recycled row can reuse it without
        // looking up its child views again.
        if (convertView == null) {
            final View rootView =
                    inflater.inflate(AppResources.LayoutId.chat_item, parent, false);
            holder = new MessageViewHolder(MessageAdapter.this, rootView);
            rootView.setTag(holder);
            convertView = rootView;
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        holder.hideAll();

        // A message without a protocol is shown as an update whatever its type, ahead of every
        // type check.
        if (!msg.isHasProtocol()) {
            holder.showUpdate(msg);
            return convertView;
        }

        if (msg.getType().equals("wait")) {
            holder.showWaiting(msg);
            return convertView;
        }

        if (msg.getType().equals("wait_first")) {
            holder.showWaitingFirst(msg);
            return convertView;
        }

        if (msg.getType().equals("connected")) {
            holder.showConnected(msg);
            return convertView;
        }

        if (msg.getType().equals("disconnected")) {
            holder.showDisconnected(msg);
            return convertView;
        }

        if (msg.getType().equals("text")) {
            holder.showText(msg);
            return convertView;
        }

        if (msg.getType().equals("print")) {
            holder.showPrint(msg);
            return convertView;
        }

        if (msg.getType().equals("image")) {
            holder.showImageMessage(msg);
            return convertView;
        }

        // A type matching none of these checks leaves the row with everything hidden.
        if (msg.getType().equals("safenumber")) {
            holder.showSafeNumber(msg);
        }
        return convertView;
    }
}
