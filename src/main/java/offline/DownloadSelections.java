/*
 * Pairs a DownloadOptions with the chosen track indices; the array is stored as given, not copied.
 */
package offline;

import app.download2.DownloadOptions;

/** The tracks picked for download: indices into the options' tracks. */
public class DownloadSelections {
    public final DownloadOptions item;
    public final int[] trackIndices;

    public DownloadSelections(DownloadOptions item, int[] trackIndices) {
        this.item = item;
        this.trackIndices = trackIndices;
    }
}
