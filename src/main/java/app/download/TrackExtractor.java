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

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;

import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

/**
 * One request per instance: startDownload stores the callback and url that the async callbacks onPrepared
 * and onPrepareError read, and a second call overwrites them.
 */
public class TrackExtractor implements DownloadHelper.Callback {
    public void startDownload(Context context, String url, TrackCallback callback) {
        this.callback = callback;
        this.url = url;
        DownloadHelper offlineManager = DownloadHelper.forMediaItem(
                context,
                new MediaItem.Builder().setUri(url).build(),
                OfflineStoreProvider.getRenderersFactory(context),
                OfflineStoreProvider.getDataSourceFactory()
        );
        offlineManager.prepare(this);
    }

    @Override
    public void onPrepared(DownloadHelper offlineManager, boolean tracksInfoAvailable) {
        // Tracks are read from the first period only.
        MappingTrackSelector.MappedTrackInfo trackData = offlineManager.getMappedTrackInfo(0);
        List<TrackInfo> tracks = new ArrayList<>();
        for (int r = 0; r < trackData.getRendererCount(); r++) {
            TrackGroupArray trackGroup = trackData.getTrackGroups(r);
            int rt = trackData.getRendererType(r);
            for (int i = 0; i < trackGroup.length; i++) {
                TrackGroup representations = trackGroup.get(i);
                for (int j = 0; j < representations.length; j++) {
                    // For track type 3, only entries with a label are kept. For type 2,
                    // only entries with a bitrate above zero are kept. All other types are kept
                    // unfiltered.
                    if ((rt != 3 || representations.getFormat(j).label != null) && (rt != 2 || representations.getFormat(j).bitrate > 0)) {
                        TrackInfo info = AppLog.createTrack(r, i, j, rt, representations.getFormat(j));
                        tracks.add(info);
                    }
                }
            }
        }

        TrackSet trackSet = new TrackSet(tracks.toArray(new TrackInfo[tracks.size()]));
        callback.onTracksExtracted(url, trackSet);
    }

    @Override
    public void onPrepareError(DownloadHelper offlineManager, IOException e) {
        // DownloadHelper.LiveContentUnsupportedException only changes the log text. The callback receives the original exception either
        // way.
        String err = (e instanceof DownloadHelper.LiveContentUnsupportedException)
                ? "Downloading live content unsupported"
                : "Failed to start download";
        AppLog.error(TAG, err);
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
