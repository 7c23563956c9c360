package app.download;

import android.content.Context;

import app.media.TrackInfo;
import app.offline.download.OfflineStoreProvider;
import app.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.exoplayer.offline.DownloadHelper;

import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;

import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

/**
 * One request per instance: extractTracks stores the callback and url that the async callbacks onPrepared
 * and onPrepareError read, and a second call overwrites them.
 */
public class TrackExtractor implements DownloadHelper.Callback {
    public void extractTracks(Context context, String url, TrackCallback callback) {
        this.callback = callback;
        this.url = url;
        DownloadHelper downloadHelper = DownloadHelper.forMediaItem(
                context,
                new MediaItem.Builder().setUri(url).build(),
                OfflineStoreProvider.getRenderersFactory(context),
                OfflineStoreProvider.getDataSourceFactory()
        );
        downloadHelper.prepare(this);
    }

    @Override
    public void onPrepared(DownloadHelper downloadHelper, boolean tracksInfoAvailable) {
        // Tracks are read from the first period only.
        MappingTrackSelector.MappedTrackInfo trackData = downloadHelper.getMappedTrackInfo(0);
        List<TrackInfo> tracks = new ArrayList<>();
        for (int r = 0; r < trackData.getRendererCount(); r++) {
            TrackGroupArray trackGroups = trackData.getTrackGroups(r);
            int rendererType = trackData.getRendererType(r);
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup trackGroup = trackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    // For track type 3, only entries with a label are kept. For type 2,
                    // only entries with a bitrate above zero are kept. All other types are kept
                    // unfiltered.
                    if ((rendererType != C.TRACK_TYPE_TEXT || trackGroup.getFormat(j).label != null) && (rendererType != C.TRACK_TYPE_VIDEO || trackGroup.getFormat(j).bitrate > 0)) {
                        TrackInfo info = AppLog.createTrack(r, i, j, rendererType, trackGroup.getFormat(j));
                        tracks.add(info);
                    }
                }
            }
        }

        TrackSet trackSet = new TrackSet(tracks.toArray(new TrackInfo[tracks.size()]));
        callback.onTracksExtracted(url, trackSet);
    }

    @Override
    public void onPrepareError(DownloadHelper downloadHelper, IOException e) {
        // DownloadHelper.LiveContentUnsupportedException only changes the log text. The callback receives the original exception either
        // way.
        String message = (e instanceof DownloadHelper.LiveContentUnsupportedException)
                ? "Downloading live content unsupported"
                : "Failed to start download";
        AppLog.error(TAG, message);
        callback.onError(e);
    }

    private TrackCallback callback;
    private String url;
    private static final String TAG = "VdoTrackExtractor";

    public interface TrackCallback {
        void onTracksExtracted(String url, TrackSet trackSet);

        void onError(IOException e);
    }
}
