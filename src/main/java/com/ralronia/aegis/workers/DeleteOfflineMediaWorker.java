/*
 * Worker that deletes the downloaded files for the media id given as input "media_id" and then
 * removes that id from KeyStore.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.download2.VdoDownloadManager;
import app.download.KeyStore;

public class DeleteOfflineMediaWorker extends Worker {

    private final String mediaId;

    public DeleteOfflineMediaWorker(Context context, WorkerParameters params) {
        super(context, params);
        // Read once at construction; it is null if the input has no "media_id".
        mediaId = params.getInputData().getString("media_id");
    }

    @Override
    public Result doWork() {
        KeyStore keyStore = KeyStore.getInstance(getApplicationContext());
        VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(getApplicationContext());
        // Downloads are removed before the key-store entry. Otherwise the worker asks WorkManager
        // to retry later.
        if (keyStore.hasMedia(mediaId)) {
            downloadManager.removeDownloads(mediaId);
            keyStore.removeMedia(mediaId);
            return Result.success();
        } else {
            // media is no longer in the key store
            return Result.retry();
        }
    }
}
