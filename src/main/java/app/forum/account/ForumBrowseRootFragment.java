/*
 * Hosts one child browse fragment inside the forum_browse_root_frame container and passes on the
 * module id this fragment was given. The id is read from the "ModuleId" argument when the view is
 * created. The child is added later from a posted runnable, so the id is already set by then. On
 * resume the fragment registers itself with the host MainActivity through a new
 * MainActivityCallback.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import app.core.callback.MainActivityCallback;
import app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        try {
            // Posting with zero delay runs the child setup after the current main-thread work
            // finishes, rather than inside this lifecycle call.
            new Handler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // The runnable can run after the fragment is detached, and touching the child
                    // manager then would fail, so in that case it does nothing.
                    if (ForumBrowseRootFragment.this.isAdded()) {
                        // A child already restored under this tag is kept, so recreating the
                        // fragment does not stack a second copy.
                        if (ForumBrowseRootFragment.this.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                            ForumBrowseFragment forumBrowseFragment = new ForumBrowseFragment();
                            Bundle arguments = new Bundle();
                            arguments.putLong("ModuleId", ForumBrowseRootFragment.this.moduleId);
                            forumBrowseFragment.setArguments(arguments);
                            forumBrowseFragment.setRetainInstance(true);
                            FragmentTransaction beginTransaction = ForumBrowseRootFragment.this.getChildFragmentManager().beginTransaction();
                            beginTransaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
                            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            beginTransaction.commit();
                        }
                    }
                }
            }, 0L);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        this.moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // The cast assumes the host is MainActivity; any other host throws here, the exception
            // is only logged, and no callback is set.
            mainActivity.setMainActivityCallback(new MainActivityCallback(mainActivity, this));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
