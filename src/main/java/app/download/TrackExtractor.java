package app.download;

import android.content.Context;

import app.media.TrackInfo;
import app.offline.download.OfflineStoreProvider;
import app.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import o1.m_2;

import q1.d1_2;

import s0.d0_2;
import s0.p1_2;

import u1.t_2;

/**
 * One request per instance: startDownload stores the callback and url that the async callbacks b
 * and c read, and a second call overwrites them.
 */
public class TrackExtractor implements m_2.c_2 {
    public void startDownload(Context context, String url, TrackCallback callback) {
        this.callback = callback;
        this.url = url;
        m_2 offlineManager = m_2.p(
                context,
                new d0_2.c_2().k(url).a(),
                OfflineStoreProvider.getStore(context),
                OfflineStoreProvider.getFactory()
        );
        offlineManager.G(this);
    }

    @Override
    public void b(m_2 offlineManager) {
        // Tracks are read from the first period only.
        t_2.a_2 trackData = offlineManager.t(0);
        List<TrackInfo> tracks = new ArrayList<>();
        for (int r = 0; r < trackData.d(); r++) {
            d1_2 trackGroup = trackData.f(r);
            int rt = trackData.e(r);
            for (int i = 0; i < trackGroup.a; i++) {
                p1_2 representations = trackGroup.c(i);
                for (int j = 0; j < representations.a; j++) {
                    // For track type 3, only entries whose field b is set are kept. For type 2,
                    // only entries with h above zero are kept. All other types are kept
                    // unfiltered.
                    if ((rt != 3 || representations.d(j).b != null) && (rt != 2 || representations.d(j).h > 0)) {
                        TrackInfo info = AppLog.createTrackInfo(r, i, j, rt, representations.d(j));
                        tracks.add(info);
                    }
                }
            }
        }

        TrackSet trackSet = new TrackSet(tracks.toArray(new TrackInfo[tracks.size()]));
        callback.onTracksExtracted(url, trackSet);
    }

    @Override
    public void c(m_2 offlineManager, IOException e) {
        // m_2.f_2 only changes the log text. The callback receives the original exception either
        // way.
        String err = (e instanceof m_2.f_2)
                ? "Downloading live content unsupported"
                : "Failed to start download";
        AppLog.logError(TAG, err);
        callback.onError(e);
    }

    private TrackCallback callback;
    private String url;
    private static final String TAG = "VdoTrackExtractor";

    interface TrackCallback {
        void onTracksExtracted(String url, TrackSet trackSet);

        void onError(IOException e);
    }
}
