/*
 * Binds a Playlist's tracks to rows of a RecyclerView and turns taps and long presses into calls
 * on the two listener interfaces, each with the row's track index. The adapter reads the playlist
 * on every bind and does not copy it. When the list is replaced, setPlaylist must be called so
 * that every row is rebound. A null playlist counts as empty in both getItemCount and the bind.
 * Each holder stores the position it was last bound to, and its click and menu handlers read that
 * field when they fire.
 */
package com.renvafen.aualburda;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist's tracks: title and description, the current track in bold and in the
 * accent colour. A tap selects a track; a long press opens its context menu.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    /**
     * Receives the index into the playlist's tracks of the row that was tapped.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int selectedTrack);
    }

    /**
     * Called after the built-in playback and download items have been added, so a listener can
     * append its own items to the same menu.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int selectedTrack);
    }

    /**
     * Package-visible, so other code in the package can read the list shown; replace it through
     * setPlaylist so the rows are rebound.
     */
    Playlist playlist;

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final boolean hasAccentColor;
    private final int accentColor;

    public AudioTrackAdapter(Context context, OnTrackSelectedListener selectedListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;

        // resolveAttribute follows references because its third argument is true, so an accent
        // given as a resource reference still ends up as a colour int in value.data.
        TypedValue value = new TypedValue();
        // The accent is used only when it resolves to a literal colour int. Any other type leaves
        // hasAccentColor false, and accentColor then holds data that is never read.
        hasAccentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) &&
                (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT);
        accentColor = value.data;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params come from it.
        View view = inflater.inflate(R.layout.audio_track_row, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);

        // The listeners are attached once per holder and read holder.position when they fire, so a
        // recycled row reports the track it shows now; before its first bind that field is -1.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onTrackSelected(holder.position);
                }
            }
        });

        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The built-in items come first, then whatever the listener adds.
                addPlaybackItems(menu, holder.position);
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.position);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Stored for the click and menu listeners created in onCreateViewHolder.
        holder.position = position;

        AudioItem item = (playlist != null) ? playlist.getTrack(position) : null;
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;

        if ((title != null) && (title.length() > 0)) {
            holder.titleView.setText(title);
        } else {
            // An empty title counts as missing too, so every row shows some title text.
            holder.titleView.setText(R.string.track_has_no_title);
        }

        if ((description != null) && (description.length() > 0)) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            // The view is hidden, not cleared: a recycled row keeps its old text, but that text is
            // not shown.
            holder.descriptionView.setVisibility(View.GONE);
        }

        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        // Both typeface and colour are set on every bind, because a recycled holder keeps the
        // style of the track it showed before.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current && hasAccentColor) {
            holder.titleView.setTextColor(accentColor);
        } else {
            // Back to the theme colours saved when the holder was made.
            holder.titleView.setTextColor(holder.titleColors);
        }
    }

    /**
     * The playback and download items of a row's menu; their ids are the row's position. The
     * screen's handlers check the rest.
     */
    private void addPlaybackItems(ContextMenu menu, int position) {
        // When the position no longer names a track, or there is no playlist, no items are added
        // here, though the listener is still called afterwards.
        AudioItem item = (playlist != null) ? playlist.getTrack(position) : null;
        if (item == null) {
            return;
        }

        if (playlist.isCurrentIndex(position)) {
            // The first argument is the menu group id, and each action has its own group. The
            // current track gets resume, stop and start over; any other track gets play.
            menu.add(16, position, 0, R.string.audio_context_menu_play_resume);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_start_over);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }

        if (item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * Captured before any bind changes the colour, so it holds the layout's own title colours.
         */
        final ColorStateList titleColors;
        /**
         * Stays -1 until onBindViewHolder runs for this holder.
         */
        int position = -1;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
            titleColors = titleView.getTextColors();
        }
    }
}
