/*
 * Bottom sheet that deletes offline downloads in bulk by age: older than a week, older than a
 * month, or all of them. When the view is created it queries active downloads, then the remaining
 * downloads, merges both lists and drops ids marked in KeyStore. It then builds an OfflineSummary
 * from the manager's completion dates to fill the size and count labels. Each delete button passes
 * the matching summary list to deleteMedia. That method removes those downloads at once, except
 * the media playing when the sheet opened, which is marked and handed to a delayed WorkManager
 * job; it then rebuilds the summary.
 */
package app.offline.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.download.KeyStore;
import app.download2.ErrorInfo;
import app.download2.VdoDownloadManager;

import com.ralronia.aegis.databinding.DeleteDownloadsSheetBinding;

import com.ralronia.aegis.R;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class DeleteDownloadsSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Ids counted in the current summary, with marked ids already excluded; deleteMedia trims this
     * list and rebuilds the summary from it.
     */
    private final List<String> selectedIds = new ArrayList<>();
    /**
     * Merged download records from the last load. Deletes do not trim it, because accumulate skips
     * any record whose id is no longer selected.
     */
    private final List<ErrorInfo> downloadItems = new ArrayList<>();

    private DeleteDownloadsSheetBinding binding;
    /**
     * Id from the "current_playing_media_id" argument; may be null, in which case nothing is ever
     * deferred.
     */
    private String mediaId;
    private VdoDownloadManager downloadManager;
    /**
     * Stays null until the first refresh; the delete click handlers ignore taps while it is null.
     */
    private OfflineSummary summary;

    /**
     * Needs downloadManager and binding, so it must run after onViewCreated. Callers must pass a
     * copy rather than this.selectedIds, because the clear below would otherwise empty the source
     * before it is copied back. deleteMedia passes a copy for this reason.
     */
    public void refreshSummary(List<String> selectedIds, List<ErrorInfo> downloadItems) {
        final List<String> markedIds = getMarkedIds();
        // Removes marked ids from the caller's list itself, so the caller sees that change.
        selectedIds.removeAll(markedIds);
        this.selectedIds.clear();
        this.selectedIds.addAll(selectedIds);
        this.downloadItems.clear();
        this.downloadItems.addAll(downloadItems);
        // Dates are fetched only for the kept ids. An id with no date still counts toward the
        // total, but it goes into neither age bucket.
        Map<String, Date> completionDates = downloadManager.getCompletionDates(this.selectedIds.toArray(new String[0]));
        summary = new OfflineSummary(completionDates);
        summary.accumulate(downloadItems, this.selectedIds);
        binding.weekOldSizeText.setText(summary.getWeekOldSize());
        binding.monthOldSizeText.setText(summary.getMonthOldSize());
        binding.allSizeText.setText(summary.getTotalSize());
        // The total size is shown in two places: the "all" row and the overall total.
        binding.totalSizeText.setText(summary.getTotalSize());
        binding.totalCountText.setText(String.format("%s", summary.allIds.size()));
        // The singular "Video" appears only for a count of exactly 1, so 0 reads "0 Videos".
        binding.weekOldCountText.setText(String.format("%s %s", summary.weekOldIds.size(), (summary.weekOldIds.size()) != 1 ? "Videos" : "Video"));
        binding.monthOldCountText.setText(String.format("%s %s", summary.monthOldIds.size(), (summary.monthOldIds.size()) != 1 ? "Videos" : "Video"));
        binding.allCountText.setText(String.format("%s %s", summary.allIds.size(), (summary.allIds.size()) == 1 ? "Video" : "Videos"));
        binding.noteText.setText(R.string.deleteDownloadsNote);
    }

    private List<String> getMarkedIds() {
        return KeyStore.getInstance(requireContext()).getMarkedIds();
    }

    /**
     * Ids are collected in list order from both results, and duplicates are kept. The second list
     * is appended to activeDownloads in place, so that list becomes the merged record list.
     * Buttons are bound only after the first summary exists.
     */
    private void mergeAndRefresh(List<ErrorInfo> activeDownloads, List<ErrorInfo> downloadInfoList) {
        List<String> downloadedIds = new ArrayList<>();
        for (ErrorInfo downloadInfo : activeDownloads) {
            downloadedIds.add(downloadInfo.request.mediaId);
        }
        for (ErrorInfo downloadInfo : downloadInfoList) {
            downloadedIds.add(downloadInfo.request.mediaId);
        }
        activeDownloads.addAll(downloadInfoList);
        refreshSummary(downloadedIds, activeDownloads);
        bindButtons();
    }

    /**
     * The full query starts only after the active query has returned. The lambda captures the
     * active results so that both lists meet in mergeAndRefresh.
     */
    private void onDownloadsLoaded(List<ErrorInfo> activeDownloads) {
        downloadManager.queryAsync(new VdoDownloadManager.QueryBuilder(), downloadInfoList -> mergeAndRefresh(activeDownloads, downloadInfoList));

    }

    public void bindButtons() {
        binding.deleteWeekOldButton.setOnClickListener(view -> onWeekOldClicked(view));
        binding.deleteMonthOldButton.setOnClickListener(view -> onMonthOldClicked(view));
        binding.deleteAllButton.setOnClickListener(view -> onAllClicked(view));
    }

    /**
     * First step of the two-query chain that ends in mergeAndRefresh.
     */
    public void loadDownloads() {
        downloadManager.queryActiveAsync(new VdoDownloadManager.QueryBuilder(), this::onDownloadsLoaded);
    }

    @Override
    public int getTheme() {
        return R.style.bottomSheetTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(requireContext(), getTheme());
        // Opens fully expanded instead of at peek height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DeleteDownloadsSheetBinding.inflate(inflater, container, false);
        // Copies the host window's layout direction, so the sheet follows the activity's
        // left-to-right or right-to-left layout.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.sheetBackground);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        downloadManager = VdoDownloadManager.getInstance(requireContext());
        binding.closeButton.setOnClickListener(this::onCloseClicked);
        // requireArguments throws if no arguments bundle was set. A missing key gives null here.
        mediaId = requireArguments().getString("current_playing_media_id");
        loadDownloads();
    }

    private void onMonthOldClicked(View view) {
        if (summary != null) {
            deleteMedia(summary.getMonthOldIds());
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onAllClicked(View view) {
        if (summary != null) {
            deleteMedia(summary.getAllIds());
        }
    }

    private void onWeekOldClicked(View view) {
        if (summary != null) {
            deleteMedia(summary.getWeekOldIds());
        }
    }

    /**
     * Once an id is marked, getMarkedIds returns it, so later summaries leave it out even before
     * the worker deletes it.
     */
    public void untrackMedia(String id) {
        KeyStore.getInstance(requireContext()).setMarked(id, true);
    }

    /**
     * Mutates the list it receives, which is the summary's own list; refreshSummary then replaces
     * the summary. For example, week-old [a, b] with b playing: b is marked and scheduled, and
     * only a is removed now. selectedIds loses a, and the refresh drops b because it is marked.
     */
    public void deleteMedia(List<String> mediaIds) {
        if (mediaId != null && mediaIds.contains(mediaId)) {
            // Removes the playing id, so it is skipped by the immediate removal and stays in
            // selectedIds until the refresh filters it out as marked.
            mediaIds.remove(mediaId);
            scheduleDeletion(mediaId);
        }
        downloadManager.removeDownloads(mediaIds.toArray(new String[0]));
        selectedIds.removeAll(mediaIds);
        refreshSummary(new ArrayList<>(selectedIds), new ArrayList<>(downloadItems));
    }

    /**
     * Marks the id first, then enqueues a one-time DeleteOfflineMediaWorker run. The request
     * carries the id under "media_id", is tagged "deletingSavedMedia_" plus the id, and has no
     * constraints. It starts after 30 minutes, and retries back off linearly in steps of 30
     * minutes.
     */
    public void scheduleDeletion(String mediaId) {
        untrackMedia(mediaId);
        Constraints constraints = new Constraints.Builder().build();
        Data data = new Data.Builder()
                .putString("media_id", mediaId)
                .build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(data);
        OneTimeWorkRequest request = requestBuilder.setInitialDelay(30L, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(requireContext()).enqueue(request);
    }

    /**
     * Buckets download records by the age of their completion date and sums their sizes. A fresh
     * instance is made on each refresh, so its lists and totals start empty.
     */
    private static class OfflineSummary {
        private final Map<String, Date> downloadDates;
        private final List<String> allIds = new ArrayList<>();
        private final List<String> weekOldIds = new ArrayList<>();
        private final List<String> monthOldIds = new ArrayList<>();

        private long totalBytes = 0L;
        private long weekOldBytes = 0L;
        private long monthOldBytes = 0L;

        public OfflineSummary(Map<String, Date> downloadDates) {
            super();
            this.downloadDates = downloadDates;
        }

        /**
         * Whole days from pastDate to now, truncated toward zero. A date 8.5 days back gives 8,
         * and one 8.5 days ahead gives -8.
         */
        private long daysSince(Date pastDate) {
            Calendar cal = Calendar.getInstance();                                    // creates calendar
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); // creates a formatter that converts the date into the desired format
            Date now = null;
            try {
                // Formatting and then parsing the current time truncates it to whole seconds.
                String fmtNow = sdf.format(cal.getTime());
                now = sdf.parse(fmtNow);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (now == null) {
                // If parsing fails, the item counts as infinitely old and lands in both age
                // buckets.
                return Integer.MAX_VALUE;
            }
            return ((now.getTime() - pastDate.getTime()) / 1000 / 60 / 60 / 24);
        }

        /**
         * The largest unit with at least 1, to one decimal. For example, 629,145,600 bytes gives
         * "600.0 MB" and 1,610,612,736 bytes "1.5 GB". Zero bytes gives "0.0 KB".
         */
        public String formatSize(long byteCount) {
            double sizeKB = byteCount / 1024.0;
            double sizeMB = sizeKB / 1024;
            double sizeGB = sizeMB / 1024;
            return sizeGB >= 1 ? Math.round(sizeGB * 10) / 10.0 + " GB" : sizeMB >= 1
                    ? Math.round(sizeMB * 10) / 10.0 + " MB" : Math.round(sizeKB * 10) / 10.0 + " KB";
        }

        /**
         * Returns the internal list itself, and deleteMedia removes from it directly; the same
         * holds for the two age getters below.
         */
        public List<String> getAllIds() {
            return allIds;
        }

        /**
         * Skips records whose id is not in mediaIdList. A record 10 days old goes into week-old
         * only, one 45 days old goes into both, and one exactly 7 days old goes into neither. The
         * month bucket is therefore always a subset of the week bucket.
         */
        public void accumulate(List<ErrorInfo> downloads, List<String> mediaIdList) {
            for (ErrorInfo downloadInfo : downloads) {
                if (!mediaIdList.contains(downloadInfo.request.mediaId))
                    continue;

                Date completedOn = downloadDates.get(downloadInfo.request.mediaId);
                if (completedOn != null) {
                    long idleDays = daysSince(completedOn);
                    if (idleDays > 7) {
                        weekOldBytes += downloadInfo.sizeBytes;
                        weekOldIds.add(downloadInfo.request.mediaId);
                    }
                    if (idleDays > 30) {
                        monthOldBytes += downloadInfo.sizeBytes;
                        monthOldIds.add(downloadInfo.request.mediaId);
                    }
                }

                totalBytes += downloadInfo.sizeBytes;
                allIds.add(downloadInfo.request.mediaId);
            }
        }

        public List<String> getWeekOldIds() {
            return weekOldIds;
        }

        public List<String> getMonthOldIds() {
            return monthOldIds;
        }

        public String getTotalSize() {
            return formatSize(totalBytes);
        }

        public String getWeekOldSize() {
            return formatSize(weekOldBytes);
        }

        public String getMonthOldSize() {
            return formatSize(monthOldBytes);
        }
    }
}
