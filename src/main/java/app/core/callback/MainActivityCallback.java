/*
 * Ties a fragment to the activity hosting it and lets the back key unwind the fragment's child
 * back stack one entry at a time; a false answer leaves back to the caller.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Lets MainActivity's back key pop the screens a forum fragment has pushed before leaving it. */
public class MainActivityCallback {
    private final MainActivity activity;
    private final Fragment fragment;

    public MainActivityCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Pops the fragment's newest nested screen; false when it has none or is no longer shown. */
    public boolean onBackPressed() {
        // A fragment that was detached, or now belongs to another activity instance, must not
        // consume the back key, so it answers false.
        if (!fragment.isAdded() || fragment.getActivity() != activity) return false;
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() == 0) return false;
        children.popBackStack();
        return true;
    }
}
