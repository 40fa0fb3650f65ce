/*
 * Loads every forum of a module off the main thread, keeps all of them in allForums and shows only
 * those whose parentId equals this screen's forum id. List positions index children, so a tap
 * finds its forum directly. openForum then scans allForums to choose between a deeper browser and
 * the topic list. It replaces the parent fragment's frame with the choice.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import app.config.Constants.ForumDisplayMode;
import app.data.forum.ForumInfo;
import app.data.forum.ForumModule;
import app.util.ErrorLogger;

/**
 * The forum tree: lists the sub-forums of "ForumId" (the top level when it is missing). A forum
 * with sub-forums opens another browser, any other forum its topics (ForumTopicFragment, Browse
 * mode); both are pushed onto the parent fragment's child back stack.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;
    /**
     * Same order as the adapter's names, so a list position is also an index here; both are
     * rebuilt together in onPostExecute.
     */
    private final List<ForumInfo> children = new ArrayList<>();
    /**
     * Every forum of the module, not just this level; openForum searches it for sub-forums, and it
     * stays empty until loading finishes.
     */
    private List<ForumInfo> allForums = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        listView.setOnItemClickListener((parent, row, position, id) -> openForum(children.get(position)));
        new LoadForumsTask().execute();
    }

    /** Whether the forum is a child of this browser's forum (top-level forums have parent "-1"). */
    private boolean isChild(ForumInfo forum) {
        // Example: with no ForumId argument, a forum whose parentId is "-1" is listed; with
        // ForumId "7", only forums whose parentId is "7" are listed.
        return (forumId != null ? forumId : "-1").equals(forum.parentId);
    }

    private void openForum(ForumInfo forum) {
        boolean hasSubForums = false;
        for (ForumInfo f : allForums) {
            // Any forum naming this one as its parent makes it browsable, even when subOnly is
            // false.
            if (forum.id.equals(f.parentId)) hasSubForums = true;
        }
        Fragment next;
        String tag;
        Bundle args = new Bundle();
        if (forum.subOnly || hasSubForums) {
            next = new ForumBrowseFragment();
            tag = "ForumBrowseFragment";
            args.putString("ForumId", forum.id);
            args.putLong("ModuleId", moduleId);
        } else {
            next = new ForumTopicFragment();
            tag = "ForumTopicFragment";
            // The topic screen takes its own ARG_-prefixed argument keys, unlike the browser's
            // ForumId and ModuleId.
            args.putString("ARG_FORUM_ID", forum.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
        }
        next.setArguments(args);
        // Requires a parent fragment that owns forum_browse_root_frame; the back stack entry lets
        // Back return to this level.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, next, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumInfo>> {
        @Override
        public List<ForumInfo> doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumManager.getForumModule(moduleId);
                // The forum config is loaded before the first listing whenever the module has none
                // yet.
                if (module.config == null) appContext.forumManager.loadForumConfig(moduleId);
                return appContext.forumManager.getForums(moduleId);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumInfo> forums) {
            // The task can finish after the fragment has left the screen; nothing is touched then.
            if (!isAdded() || getView() == null) return;
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (forums == null) {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                forums = new ArrayList<>();
            }
            allForums = forums;
            children.clear();
            List<String> names = new ArrayList<>();
            for (ForumInfo f : forums) {
                if (isChild(f)) {
                    children.add(f);
                    names.add(f.name);
                }
            }
            int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            listView.setAdapter(new ArrayAdapter<>(getActivity(), layout, R.id.title, names));
            // The empty view shows when no forum has this level as its parent, including after a
            // failed load.
            emptyView.setVisibility(children.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
