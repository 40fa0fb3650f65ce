/*
 * Extends the material bottom sheet so that closing it notifies the fragment MainActivity shows at
 * that moment, if that fragment implements SheetCallback.
 */
package app.feeditem.dialog;

import android.content.Context;

import com.appyet.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The long-press action sheet; when it closes, the showing screen is told if it is a SheetCallback. */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    private final Context host;

    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
        this.host = context;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The check is made at close time, so the fragment showing then is told, which may not be
        // the one that opened the sheet; with any other host context no one is told.
        if (host instanceof MainActivity && ((MainActivity) host).getCurrentFragment() instanceof SheetCallback) {
            ((SheetCallback) ((MainActivity) host).getCurrentFragment()).onSheetClosed();
        }
    }
}
