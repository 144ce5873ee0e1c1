/*
 * Turns a Playlist into RecyclerView rows: the count comes from its size, and each bound row shows
 * title and description, hides an empty description and sets bold on the current index. Rows are
 * inflated from the layout passed in. Clicks and context-menu requests are forwarded with the
 * row's adapter position to the two listeners. The bold mark is read only when a row is bound, so
 * it follows a new current index once rows are bound again, as after setPlaylist.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a screen's playlist: title and description, the current track in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per created row and ask for the position when the event
        // happens, so a recycled row reports the track it shows now. While a row is being removed,
        // that position can be -1 (NO_POSITION).
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // Never null here, since RecyclerView binds only positions below getItemCount.
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        row.description.setText(item.description);
        row.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
