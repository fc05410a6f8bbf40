/*
 * Feeds an album screen's RecyclerView from a Playlist, which may be null and then gives an empty
 * list. Each row shows the track's title and its description, hidden when empty. Only the row at
 * the playlist's current index shows the play or pause icon. Clicks and context menu requests go
 * out to the two listeners with the row's position. setPlaylist swaps the playlist and redraws
 * every row.
 */
package com.veldania.thebeatlesmusicalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows an album screen's tracks: each row has the track's title and description, and the current
 * track's row its play state. A click selects the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final ImageView state;
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and null means zero rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size and in current track.
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        // Delegates to the playlist; with no playlist every position gives null.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use the layout id given at construction, which must hold row_state, row_title and
        // row_description.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // The item is used without a null check; binding asks only for positions below
        // getItemCount, which is playlist.size().
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE drops an empty description from the layout, so the row is not padded by a blank
        // line.
        holder.description.setVisibility(
                item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);

        // Only the current track shows its state: playing (or about to) or paused.
        AudioService.PlaybackState state = playlist.getCurrentIndex() == position
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Paused shows the pause icon; any state other than Paused or Stopped shows the play icon.
        if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up with the
            // current row's.
            holder.state.setVisibility(View.INVISIBLE);
        } else {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position this row was bound with.
                selectedListener.onTrackSelected(position);
            }
        });
        // Setting this listener also makes the row long-clickable, so a long press builds the
        // track's context menu through menuListener.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        });
    }
}
