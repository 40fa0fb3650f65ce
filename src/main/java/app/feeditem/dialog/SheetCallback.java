/*
 * Lets a screen react once an action sheet has closed.
 */
package app.feeditem.dialog;

/** Told when a MenuBottomSheetDialog closes. */
public interface SheetCallback {
    void onSheetClosed();
}
