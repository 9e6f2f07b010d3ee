/*
 * Turns the player's channel list into plain one-line rows for a ListView, reading each stored
 * name through Html.fromHtml so entities in names are rendered.
 */
package me.targa.playlistvbeta.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.targa.playlistvbeta.model.Channel;

/** The channels of the player's drawer, one name a row; the player passes false for the flag, which draws nothing else. */
public class ChannelAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held as passed in, not copied, so changes the caller makes to this list appear once the
     * adapter is told its data changed.
     */
    private final List<Channel> channels;

    public ChannelAdapter(Context context, List<Channel> channels, boolean showCategory) {
        this.context = context;
        this.channels = channels;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever rows are added in front or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView offers one; the row is a bare TextView from
        // the platform's one-line layout.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        // Entities in names are decoded, so "Sport &amp; Co" shows as "Sport & Co".
        view.setText(Html.fromHtml(getChannel(position).getName()));
        return view;
    }
}
