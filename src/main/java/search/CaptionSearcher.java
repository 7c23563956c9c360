/*
 * Runs a caption search for one track through the player's asynchronous subtitle loader. The cache
 * map is static, so every searcher in the process shares the parsed files, and they live until the
 * process ends.
 */
package search;

import java.util.concurrent.ConcurrentHashMap;

import app.captions.CaptionLoadListener;
import app.hls.player.VdoBasePlayer;
import app.model.SubtitleTrack;
import captions.CaptionFile;

/**
 * Searches the captions of one caption track as the player's own caption search does (the same
 * loader: fetch, parse, keep the captions whose text holds the query, deliver on the main thread).
 * Parsed files are kept for the next search, which runs on every change of the query.
 */
public class CaptionSearcher {
    private static final ConcurrentHashMap<String, CaptionFile> CACHE = new ConcurrentHashMap<>();

    public void search(SubtitleTrack track, String query, CaptionLoadListener listener) {
        // A missing track fails through the listener at once, on the calling thread.
        if (track == null) {
            listener.onError(CaptionLoadListener.CaptionError.CAPTION_NOT_SELECTED);
            return;
        }
        VdoBasePlayer.loadSubtitlesAsync(CACHE, track.getUrl(), query, listener);
    }
}
