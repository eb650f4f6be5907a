/*
 * Shows a playlist as a grid of cells, each displaying one track's title. setPlaylist replaces the
 * whole list of tracks, and each holder remembers the track bound to it last, so that a tap or
 * long press on a cell reaches the Listener with the track that cell shows at that moment.
 */
package com.prinemex.mhlaba;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of a playlist grid, one with its title for each track. Taps and long presses on a
 * cell go to the screen's Listener with the cell's track.
 */
class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.Holder> {

    interface Listener {

        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    private final Listener listener;
    private final List<AudioItem> items = new ArrayList<>();

    AudioItemAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Lists the playlist's tracks, in its order.
     */
    void setPlaylist(Playlist playlist) {
        items.clear();
        // titles is read at the same index as tracks, so it needs at least as many entries.
        for (int i = 0; i < playlist.tracks.length; i++) {
            items.add(new AudioItem(playlist.titles[i], playlist.tracks[i]));
        }
        // Every cell is rebound, since the list is rebuilt in full.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here, as RecyclerView adds the cell itself; onBindViewHolder relies on the
        // layout's root being a TextView.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Set on each bind, because a recycled holder then shows a different track.
        holder.item = items.get(position);
        ((TextView) holder.itemView).setText(holder.item.title);
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        AudioItem item;

        Holder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onTrackClick(item);
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onTrackLongClick(item);
            // True consumes the long press, so no click follows it.
            return true;
        }
    }
}
