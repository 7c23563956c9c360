/*
 * Callback contract delivering a result code, message and item list, or a cancellation.
 */
package app.offline.ui;

import java.util.List;

public interface ActionCallback {
    void onResult(int code, String message, List<?> items);

    void onCancel();
}
