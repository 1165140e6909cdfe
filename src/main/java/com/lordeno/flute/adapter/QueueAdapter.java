/*
 * Shows a list of songs and turns a tap on a row into playback starting from that row. Each row
 * marks the song whose id matches the entry at the saved current index of PlaybackQueue.songs. It
 * loads a thumbnail with Picasso and shows likes for songs that are not local. A tap makes the
 * adapter's list the new shared queue, stores the tapped position and playing state in
 * PlayerPrefs, resets the progress fields, saves the queue and then calls the selection listener.
 * The adapter holds the caller's list object, so add, clear and addItem change that same list.
 */
package com.lordeno.flute.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.lordeno.flute.R;
import com.lordeno.flute.util.PlaybackQueue;
import com.lordeno.flute.util.PlayerPrefs;
import com.lordeno.flute.listener.ItemActionListener;
import com.lordeno.flute.model.Song;

import java.util.ArrayList;
import java.util.List;

public class QueueAdapter extends ArrayAdapter {

    // Variable
    Context context;
    /**
     * Public, and the same object that was passed in, so changes made through this field or by the
     * caller are shared.
     */
    public List<Song> items;
    ItemActionListener selectionListener;
    ItemActionListener functionListener;

    /**
     * Casts to Song, so adding any other type throws ClassCastException.
     */
    @Override
    public void add(Object object) {
        addItem((Song) object);
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    // Constructor
    public QueueAdapter(Context context, List<Song> items, ItemActionListener actionListener, ItemActionListener menuListener) {
        super(context, R.layout.item_list);
        this.context = context;
        this.items = items;
        this.selectionListener = actionListener;
        this.functionListener = menuListener;
    }

    /**
     * Empties the list without notifyDataSetChanged, so callers must refresh the view themselves.
     */
    @Override
    public void clear() {
        items.clear();
    }

    public void addItem(Song item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as 0 rows.
        return items != null && items.size() > 0 ? items.size() : 0;
    }

    public Song itemAt(int location) {
        return items.get(location);
    }

    // DTO
    static class ViewHolder {
        protected TextView title;
        protected TextView description;
        public ImageView startIcon;
        public ImageButton functionButton;
        public RelativeLayout root;
        public RoundedImageView thumb;
        public TextView likes;
        public LinearLayout likesLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {

        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list, null);
            viewHolder = new ViewHolder();
            viewHolder.description = (TextView) convertView
                    .findViewById(R.id.description);
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.title);
            viewHolder.functionButton = (ImageButton) convertView
                    .findViewById(R.id.myImageButtonFunction);
            viewHolder.root = (RelativeLayout) convertView
                    .findViewById(R.id.root);
            viewHolder.startIcon = (ImageView) convertView
                    .findViewById(R.id.myImageViewStart);
            viewHolder.thumb = (RoundedImageView) convertView
                    .findViewById(R.id.myImageViewThumb);
            viewHolder.likes = (TextView) convertView
                    .findViewById(R.id.myTextViewLikes);
            viewHolder.likesLayout = (LinearLayout) convertView.findViewById(R.id.myLayoutLikes);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder != null) {
            viewHolder.title.setText(items.get(position).getTitle());
            viewHolder.description.setText(items.get(position).getDescription());

            // The current index comes from preferences and is bounds-checked before use. For
            // example, index 2 with five queued songs passes, while -1 or 5 falls through to the
            // plain icon.
            if (PlaybackQueue.songs != null && PlaybackQueue.songs.size() > PlayerPrefs.getCurrentIndex(context) && PlayerPrefs.getCurrentIndex(context) >= 0) {
                if (items.get(position).getId().equals(PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)).getId()))
                    viewHolder.startIcon.setImageResource(R.drawable.ic_list_selected);
                else viewHolder.startIcon.setImageResource(R.drawable.ic_list);
            } else {
                viewHolder.startIcon.setImageResource(R.drawable.ic_list);
            }

            // A new listener is set on every bind, so a recycled row always acts on its current
            // position.
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Same bounds check as for the icon; if it fails there is no current song to
                    // compare, so the tap goes to the last branch.
                    if (PlaybackQueue.songs != null && PlaybackQueue.songs.size() > PlayerPrefs.getCurrentIndex(context) && PlayerPrefs.getCurrentIndex(context) >= 0) {
                        // nếu đúng bài này thì play lại bài này luôn
                        if (items.get(position).getId().equals(PlaybackQueue.songs.get(PlayerPrefs.getCurrentIndex(context)).getId())) {
                            // nếu đang play, return
                            if (!PlayerPrefs.isPlaying(context)) {
                                // The tapped song is already current but not playing, so it
                                // restarts at this position with a fresh copy of the queue.
                                PlayerPrefs.setCurrentIndex(context, position);
                                PlayerPrefs.setPlaying(context, true);

                                PlaybackQueue.currentPosition = 0;
                                PlaybackQueue.duration = 0;
                                PlaybackQueue.bufferPercent = 0;

                                // replace mảng queue hiện tại bằng mảng queue này
                                List<Song> queue = new ArrayList<>();
                                // Copies items into a separate list first; if items were the very
                                // list in PlaybackQueue.songs, clearing it would also empty the
                                // source before addAll.
                                queue.addAll(items);
                                PlaybackQueue.songs.clear();
                                PlaybackQueue.songs.addAll(queue);

                                // The queue is saved and the preferences updated before the
                                // listener runs, so the listener sees the new queue and index.
                                PlaybackQueue.saveQueue(context);
                                selectionListener.onItemAction(position);
                            }
                        }
                        // nếu bài khác thì play bài này
                        else {
                            // A different song was tapped, so the same steps run: the queue is
                            // replaced and playback starts at this position.
                            PlayerPrefs.setCurrentIndex(context, position);
                            PlayerPrefs.setPlaying(context, true);

                            // replace mảng queue hiện tại bằng mảng queue này
                            List<Song> queue = new ArrayList<>();
                            queue.addAll(items);
                            PlaybackQueue.songs.clear();
                            PlaybackQueue.songs.addAll(queue);

                            PlaybackQueue.currentPosition = 0;
                            PlaybackQueue.duration = 0;
                            PlaybackQueue.bufferPercent = 0;

                            PlaybackQueue.saveQueue(context);
                            selectionListener.onItemAction(position);
                        }
                    } else {
                        // Out-of-range saved index, so the tap is handled like a tap on a
                        // different song.
                        PlayerPrefs.setCurrentIndex(context, position);
                        PlayerPrefs.setPlaying(context, true);

                        // replace mảng queue hiện tại bằng mảng queue này
                        List<Song> queue = new ArrayList<>();
                        queue.addAll(items);
                        PlaybackQueue.songs.clear();
                        PlaybackQueue.songs.addAll(queue);

                        PlaybackQueue.currentPosition = 0;
                        PlaybackQueue.duration = 0;
                        PlaybackQueue.bufferPercent = 0;

                        PlaybackQueue.saveQueue(context);
                        selectionListener.onItemAction(position);
                    }
                }
            });

            viewHolder.functionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only reports the position; what the button does is up to the second
                    // listener.
                    functionListener.onItemAction(position);
                }
            });

            // Local songs get the default artwork and hide the likes area; INVISIBLE keeps its
            // space, so rows keep the same layout.
            if (items.get(position).isLocal()) {
                Picasso.with(context).load(R.drawable.ic_default_albulm)
                        .error(R.drawable.ic_default_albulm)
                        .placeholder(R.drawable.ic_default_albulm)
                        .into(viewHolder.thumb);
                viewHolder.likesLayout.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.thumb.setVisibility(View.VISIBLE);
                // Remote thumbnails load asynchronously, with the default artwork shown while
                // loading and on failure.
                Picasso.with(context).load
                        (items.get(position).getThumbnailUrl())
                        .error(R.drawable.ic_default_albulm)
                        .placeholder(R.drawable.ic_default_albulm)
                        .into(viewHolder.thumb);

                // set number of likes
                viewHolder.likesLayout.setVisibility(View.VISIBLE);
                // Appending an empty string turns the count into text, so setText shows the number
                // itself.
                viewHolder.likes.setText(items.get(position).getLikes() + "");
            }

            // Stores the holder on the row, so the else branch can fetch it when the row is
            // recycled.
            convertView.setTag(viewHolder);
        }

        return convertView;
    }

    public List<Song> getItems() {
        return items;
    }

    /**
     * Swaps in a new list and redraws; later changes to the old list no longer affect the adapter.
     */
    public void setItems(final List<Song> songs) {
        this.items = songs;
        notifyDataSetChanged();
    }

}
