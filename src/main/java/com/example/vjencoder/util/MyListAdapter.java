/*
 * Feeds a ListView from a caller-held list of ListInfo, one two-line row per entry with the client
 * id above the tally; the list is kept by reference, not copied, so rows show whatever the
 * caller's list holds when they are drawn.
 */
package com.example.vjencoder.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the HTTP clients connected to the stream server: each client's id and tally.
 */
public class MyListAdapter extends BaseAdapter {
	private Context context;
	private List<ListInfo> list;

	public MyListAdapter(Context context, List<ListInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id shifts when entries before it are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		ListInfo info = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(info.getClientID());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(info.getTally());
		return convertView;
	}
}
