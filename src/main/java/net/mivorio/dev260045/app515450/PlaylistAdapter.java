/*
 * Binds each position of the held Playlist to a RowHolder, using the row layout that the screen
 * picks. A row's status text joins the player state, which only the playlist's current index
 * shows, with the cache state for the track's uri. That same state decides which extra menu
 * entries a row gets. A null playlist counts as empty, so no row is bound.
 */
package net.mivorio.dev260045.app515450;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's rows: title, description, the player's state on the current row and the
 * track's cache state. A tap calls the screen's click hook; a long press builds the screen's
 * context menu and adds the cache actions (groups 11 to 19) that fit the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The cache map that the screens select in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemContextMenuListener menuListener;
    private final ItemClickListener clickListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0 and no row is bound, which is why onBindViewHolder
     * uses it without a check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemContextMenuListener menuListener, ItemClickListener clickListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.menuListener = menuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in length and content.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the uri: title "" with uri "a.mp3" shows "a.mp3".
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
        holder.description.setText(item.description);
        CacheItem cacheItem = getCacheItem(item);
        String status = "";
        // Status parts are joined by " · ": the current row Playing with a DOWNLOADED track shows
        // "Playing · DOWNLOADED", and any other row with state NONE shows empty text.
        if (current && playlist.playbackState != null) {
            status = playlist.playbackState.name();
        }
        if (cacheItem.state != null && cacheItem.state != CacheItem.CacheState.NONE) {
            status = status.isEmpty() ? cacheItem.state.name() : status + " · " + cacheItem.state.name();
        }
        holder.status.setText(status);
        // The activated state lets the row layout mark the current track.
        holder.itemView.setActivated(current);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
        // A null map or an untracked uri yields CacheItem.empty() instead of a map lookup.
        return map != null && map.isTracked(item.uri) ? map.getItem(item.uri) : CacheItem.empty();
    }

    /** Adds the cache and player actions that fit the track; the item id is the position. */
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // Rows other than the current one get a null state, so their only player entry is Play.
        AudioService.PlaybackState state = current ? playlist.playbackState : null;
        // Player entries by state: Paused gives Resume and Stop; Playing gives Pause and Stop;
        // Preparing gives Play, Pause and Stop; Stopped or null gives Play alone.
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != null && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Live streams end the menu here, with no reset or cache entries.
        if (item.type.isLiveStream()) {
            return;
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        // Tracks that can't be downloaded keep only the reset entry.
        if (!item.isDownloadable()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Queued or downloading offers Cancel; pinned or downloaded offers Delete; anything else
        // offers Download and play plus Download.
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.pinned || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * This is an inner class, so each holder reaches the adapter's listeners and addCacheActions.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's entries go in first and the cache actions after, so a screen that then
            // removes groups 11 to 19, as Radio131203 does, keeps only its own.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addCacheActions(menu, getAdapterPosition());
        }
    }
}
