/*
 * Creates the topic list once, as this fragment's child, with a copy of its own arguments, and
 * gives MainActivity a callback built for this fragment every time it resumes.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.scifi.movies.spedjsulyjcjupw.R;

import app.core.callback.MainActivityCallback;

/**
 * Hosts a ForumTopicFragment (its arguments are this fragment's) in forum_topic_root_frame; the
 * forum screens it opens are pushed onto this fragment's child back stack.
 */
public class ForumTopicRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the existing ForumTopicFragment, so
        // the tag check keeps a second one from being added.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            ForumTopicFragment topics = new ForumTopicFragment();
            topics.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, topics, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when hosted by MainActivity, which gets a fresh MainActivityCallback built for
        // this fragment on every resume.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setMainActivityCallback(new MainActivityCallback(mainActivity, this));
        }
    }
}
