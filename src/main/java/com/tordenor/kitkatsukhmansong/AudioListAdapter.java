/*
 * RecyclerView adapter over a Playlist that may be null or replaced later. Each bind reads the
 * row's item and whether it is the playlist's current one, sets the title, description, bold type
 * and activated state, and attaches click and context menu listeners. These forward the row's
 * position to the two listener interfaces.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The player screens' track list: a row per track with its title and description, the current
 * track marked. A tap goes to the ItemClickListener; a long press opens the context menu that the
 * ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives the adapter position of the row that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Fills the menu for the row at the given adapter position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, so each row picks up the new playlist's items and current mark.
        notifyDataSetChanged();
    }

    /** The track of a row, null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // The row count follows the playlist's size, so binding asks only for indices below it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        // With no playlist no row is current.
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : null);
        // Set on every bind because holders are recycled; without the NORMAL branch, a reused row
        // would keep the bold of an earlier current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        // The activated state is reset on every bind for the same reason.
        holder.itemView.setActivated(current);
        // The listener captures the position at bind time; setPlaylist rebinds every row, so the
        // position is refreshed whenever the playlist is replaced.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            // rowLayout must contain row_title and row_description; otherwise these are null and
            // the setText calls in binding throw.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
