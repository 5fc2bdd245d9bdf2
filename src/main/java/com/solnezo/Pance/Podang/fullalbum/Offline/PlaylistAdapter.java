/*
 * Adapts a Playlist to a RecyclerView by reading tracks straight from the Playlist it holds, so
 * row positions are playlist indexes. The current track is shown through the row's activated
 * state. Taps and context-menu requests go to the two listeners with the row's adapter position,
 * and the listeners decide what happens next. The adapter is not told when the playlist's tracks
 * or current index change, so rows redraw only after setPlaylist or another notify call.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, the current
 * track's row is lit; a tap selects the track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the playlist and redraws every row, since the count and order may both differ;
     * passing null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or an out-of-range position, so binding shows an empty row
     * instead of throwing.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returns zero while no playlist is set, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // An empty description is collapsed (GONE) so a title-only row takes no extra height.
        holder.description.setVisibility(item != null && item.description != null
                && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Activated marks the current track: with currentIndex 2 only the third row is lit, and
        // with -1 no row is.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Holds the two text views, looked up once per inflated row, and relays that row's clicks and
     * context-menu creation.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // rowLayout must contain views with ids row_title and row_description, or these are
            // null and setText fails when binding.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and the listener receives it unchanged.
            itemClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu and gets the same adapter position that a tap would
            // give.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
