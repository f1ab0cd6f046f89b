/*
 * Binds a list of VpnLocation objects to list rows that show the name, username, certificate URL,
 * thumbnail URL and a thumbnail image loaded by Picasso. Each row's child views are cached in a
 * ViewHolder kept as the view's tag.
 */
package com.ixrotra.vpncallingapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<VpnLocation> locations;

    public LocationAdapter(Context context, ArrayList<VpnLocation> data) {
        // The list is stored by reference, so getCount and getView read the caller's current
        // contents.
        locations = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int i) {
        return locations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id matches an entry only while the list order
        // stays the same.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null view means there is no recycled row, so one is inflated and its child lookups are
        // cached in a new holder.
        if (view == null) {
            view = inflater.inflate(R.layout.location_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.location_name);
            holder.usernameView = (TextView) view.findViewById(R.id.username);
            holder.certificateView = (TextView) view.findViewById(R.id.certificate_link);
            holder.thumbView = (ImageView) view.findViewById(R.id.location_thumg);
            holder.thumbUrlView = (TextView) view.findViewById(R.id.thumb_url_link);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Every field is rebound on each call because a recycled row still shows the previous
        // item's values.
        holder.nameView.setText(locations.get(i).getName());
        Picasso.get()
                .load(locations.get(i).getThumbUrl())
                .into(holder.thumbView);
        holder.usernameView.setText(locations.get(i).getUsername());
        holder.certificateView.setText(locations.get(i).getCertificateUrl());
        // The URLs are placed in text views so the activity's click handler can rebuild the
        // selected location from the row alone.
        holder.thumbUrlView.setText(locations.get(i).getThumbUrl());

        return view;
    }

    /**
     * Caches the child views of one inflated row so findViewById runs once per row, not once per
     * bind.
     */
    static class ViewHolder {

        TextView nameView;
        TextView usernameView;
        TextView certificateView;
        TextView thumbUrlView;
        ImageView thumbView;
    }
}
