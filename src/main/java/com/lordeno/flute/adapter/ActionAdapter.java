/*
 * Supplies the rows of a small action menu, each row a label paired with an icon, drawn from one
 * of four fixed label/icon array pairs. The pair is chosen by the two flags given to the
 * constructor, ringtoneMode and playing. getCount and bindView make the same choice, so every
 * position the list asks for lies inside the chosen arrays. getView inflates or reuses a row and
 * hands it to bindView. getItem and getItemId only echo the position, so callers act on the index
 * itself.
 */
package com.lordeno.flute.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordeno.flute.R;

public class ActionAdapter extends BaseAdapter {

    // Variable
    private static LayoutInflater inflater = null;
    private Context context;
    /**
     * Index i here matches index i in allLabels; each icon array is parallel to the label array
     * with the same prefix, so the two must be edited together.
     */
    private int[] allIcons = {
            R.drawable.ic_add_to_queue,
            R.drawable.ic_add_ringtone_call,
            R.drawable.ic_add_ringtone_alarm,
            R.drawable.ic_add_ringtone_notification};

    private String[] allLabels = {
            "Add to Queue",
            "Set as default Ringtone",
            "Set as Alarm",
            "Set as Notification"};

    private int[] ringtoneIcons = {
            R.drawable.ic_add_ringtone_call,
            R.drawable.ic_add_ringtone_alarm,
            R.drawable.ic_add_ringtone_notification};

    private String[] ringtoneLabels = {
            "Set as default Ringtone",
            "Set as Alarm",
            "Set as Notification"};

    private int[] queueIcons = {
            R.drawable.ic_add_to_queue,
            R.drawable.ic_add_to_download_queue
    };
    private String[] queueLabels = {
            "Add to Queue",
            "Download"
    };

    private int[] downloadIcons = {
            R.drawable.ic_add_to_download_queue
    };
    private String[] downloadLabels = {
            "Download"
    };

    private boolean ringtoneMode;
    private boolean playing;

    // Constructor
    public ActionAdapter(Context context, boolean playing, boolean ringtoneMode) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.playing = playing;
        this.ringtoneMode = ringtoneMode;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        // Reuses the holder stored in the view's tag when the list recycles a row, so findViewById
        // runs only for freshly inflated rows.
        if (view == null) {
            view = inflater.inflate(R.layout.simple_adapter, null);
            holder.title = (TextView) view.findViewById(R.id.myTextViewTitle);
            holder.icon = (ImageView) view.findViewById(R.id.myImageViewAction);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindView(position, holder);
        return view;
    }

    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    private void bindView(final int position, final ViewHolder holder) {

        // Example: ringtoneMode false and playing true gives the single Download row, matching
        // getCount's 1; ringtoneMode true and playing false gives all four rows.
        if (!ringtoneMode) {
            if (playing) {
                holder.title.setText(downloadLabels[position]);
                holder.icon.setImageResource(downloadIcons[position]);
            } else {
                holder.title.setText(queueLabels[position]);
                holder.icon.setImageResource(queueIcons[position]);
            }
        } else {
            if (playing) {
                holder.title.setText(ringtoneLabels[position]);
                holder.icon.setImageResource(ringtoneIcons[position]);
            } else {
                holder.title.setText(allLabels[position]);
                holder.icon.setImageResource(allIcons[position]);
            }
        }

    }

    @Override
    public int getCount() {
        // Counts: 3 in ringtone mode while playing, 4 in ringtone mode otherwise, 1 outside it
        // while playing, 2 otherwise.
        if (ringtoneMode) {
            if (playing)
                return ringtoneLabels.length;
            else return allLabels.length;
        }

        if (playing)
            return downloadLabels.length;
        else return queueLabels.length;

    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
