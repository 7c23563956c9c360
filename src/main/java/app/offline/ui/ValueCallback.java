/*
 * Callback receiving an untyped value, an int index and a boxed Integer extra.
 */
package app.offline.ui;

public interface ValueCallback {
    void accept(Object value, int index, Integer extra);
}
