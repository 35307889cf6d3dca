/*
 * Binds a Playlist to a RecyclerView. Each row shows one track's title and description and is
 * activated when its position is the playlist's cursor. Clicks and context-menu requests report
 * the holder's current adapter position to the two listeners given at construction. setPlaylist
 * swaps the data and redraws every row.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per track of a playlist; the current track's row is activated. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    public interface OnItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectListener selectListener;
    private final OnItemMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context c, OnItemSelectListener select, OnItemMenuListener menu, Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(c);
        selectListener = select;
        menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list, so onBindViewHolder is never reached while it is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutRes, parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the row is made, so a
                // recycled row reports its current position. During layout changes it can be
                // RecyclerView.NO_POSITION (-1).
                selectListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        ((TextView)holder.itemView.findViewById(R.id.row_title)).setText(item != null ? item.title : null);
        ((TextView)holder.itemView.findViewById(R.id.row_description)).setText(item != null ? item.description : null);
        // Only the cursor decides activation. Moving the cursor alone does not redraw, so the rows
        // change only when this adapter is told to redraw.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
