/*
 * Fills a grid with one cell per artist, showing the name and track count, using the same cell
 * layout and holder pattern as the album grid. Artists are read from the list field, not from
 * ArrayAdapter's storage, so getCount and getItem are overridden. Every cell gets the default
 * artist drawable as its icon.
 */
package com.lordeno.flute.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordeno.flute.R;
import com.lordeno.flute.componentUI.SquareImageView;
import com.lordeno.flute.model.Artist;

import java.util.List;

public class ArtistGridAdapter extends ArrayAdapter<Artist> {

    // Variable
    private LayoutInflater inflater = null;
    private Context context;
    private List<Artist> artists;

    // Constructor
    public ArtistGridAdapter(Context context, List<Artist> artists) {
        // Passing only the layout leaves the superclass list empty; the overrides below make the
        // grid follow artists instead.
        super(context, R.layout.item_gridview);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.artists = artists;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (view == null) {
            view = inflater.inflate(R.layout.item_gridview, null);
            holder.title = (TextView) view.findViewById(R.id.myTextViewTitle);
            holder.trackCount = (TextView) view.findViewById(R.id.myTextViewTracks);
            holder.icon = (SquareImageView) view.findViewById(R.id.myImageViewIcon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Skips binding when the list is null or empty, leaving the cell as it was inflated or
        // recycled.
        if (artists != null && artists.size() > 0)
            bindView(position, holder);
        return view;
    }

    public class ViewHolder {
        public TextView title;
        public TextView trackCount;
        public SquareImageView icon;
    }

    private void bindView(final int position, final ViewHolder holder) {
        holder.title.setText(artists.get(position).getName());
        holder.trackCount.setText(artists.get(position).getTrackCount() + " tracks");
        holder.icon.setImageResource(R.drawable.ic_default_artist);
    }

    @Override
    public Artist getItem(int position) {
        return artists.get(position);
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list, so the grid shows no cells.
        return artists != null ? artists.size() : 0;
    }

}
