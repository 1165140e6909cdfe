/*
 * Fills a grid with one cell per album, showing its title, track count and cover art. The album
 * list is kept in its own field instead of being passed to ArrayAdapter, so getCount and getItem
 * are overridden to read it. getView reuses cells through a tagged holder and bindView fills them.
 */
package com.lordeno.flute.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordeno.flute.R;
import com.lordeno.flute.componentUI.SquareImageView;
import com.lordeno.flute.model.Album;
import com.lordeno.flute.service.AlbumArtLoader;

import java.util.List;

public class AlbumGridAdapter extends ArrayAdapter<Album> {

    // Variable
    private LayoutInflater inflater = null;
    private Context context;
    private List<Album> albums;

    // Constructor
    public AlbumGridAdapter(Context context, List<Album> albums) {
        // Only the layout goes to the superclass, so its internal list stays empty; that is why
        // the overrides below read from albums.
        super(context, R.layout.item_gridview);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.albums = albums;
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

        bindView(position, holder);
        return view;
    }

    public class ViewHolder {
        public TextView title;
        public TextView trackCount;
        public SquareImageView icon;
    }

    private void bindView(final int position, final ViewHolder holder) {
        holder.title.setText(albums.get(position).getTitle());
        holder.trackCount.setText(albums.get(position).getTrackCount() + " tracks");
        // Art is loaded on the calling thread every time a cell is bound, using the album id
        // converted with Long.valueOf.
        Bitmap bitmap = AlbumArtLoader
                .loadAlbumArt(context, Long.valueOf(albums.get(position).getId()));
        // Both branches set an image, so a recycled cell never keeps the previous album's cover.
        if (bitmap != null)
            holder.icon.setImageBitmap(bitmap);
        else
            holder.icon.setImageResource(R.drawable.ic_default_albulm);
    }

    @Override
    public Album getItem(int position) {
        return albums.get(position);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid.
        return albums != null ? albums.size() : 0;
    }

}
