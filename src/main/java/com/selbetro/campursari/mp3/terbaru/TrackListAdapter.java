/*
 * Takes its row count and rows from a replaceable Playlist, which may be null and then shows
 * nothing. Each row is inflated from the layout id the caller gives. Its listeners report the
 * adapter position at the moment of the event. Binding compares that position with the playlist's
 * current index and player state.
 */
package com.selbetro.campursari.mp3.terbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked by its play state. A tap
 * selects a track; a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackSelectListener {
		void onTrackSelected(int trackIndex);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			state = (TextView) row.findViewById(R.id.track_row_state);
		}
	}

	private final Context context;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because the new playlist may differ at any position.
		notifyDataSetChanged();
	}

	/**
	 * The track at the position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against the parent for its layout params but not attached; RecyclerView
		// attaches the row itself.
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		// Listeners are set once per holder and read the position on each event, so they stay
		// right after the row is recycled. During a pending update that position can be
		// RecyclerView.NO_POSITION, which is passed on as is.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Reached only for positions below getItemCount, which is 0 for a null playlist, so
		// playlist is non-null here.
		boolean current = playlist.getCurrentIndex() == position;
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
		String state = "";
		// Every other row, and the current row in any other state, gets an empty string, which
		// also clears a mark left on a recycled row.
		if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
			state = "\u25B6";
		} else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
			state = "\u2759\u2759";
		}
		holder.state.setText(state);
	}
}
