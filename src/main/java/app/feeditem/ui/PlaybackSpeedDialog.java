/*
 * Shows a single-choice dialog of list layouts and reports the choice. The caller sets moduleId,
 * module and listener before showing it. A choice is first stored in the database for moduleId,
 * then passed to listener, then the dialog closes. The dismiss listener hears every close.
 */
package app.feeditem.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.Arrays;

/** The layout chooser of an article list: lists the layouts, stores the chosen one for the module. */
public class PlaybackSpeedDialog extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] values = getResources().getStringArray(R.array.feed_layout_values);
        // Preselects the module's current layout; -1, when module is null or its layout is not in
        // the values array, leaves nothing checked.
        int checked = module != null ? Arrays.asList(values).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.feed_layout)
                .setSingleChoiceItems(R.array.feed_layout_entries, checked, (dialog, which) -> {
                    // Entries and values are read by the same index, so the two arrays must keep
                    // the same length and order.
                    String layout = values[which];
                    if (moduleId != null) {
                        ((ApplicationContext) requireActivity().getApplication()).database.setModuleLayout(moduleId, layout);
                    }
                    if (listener != null) listener.onLayoutSelected(layout);
                    dialog.dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwarded after super, whether the dialog closed by a choice or in any other way.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
