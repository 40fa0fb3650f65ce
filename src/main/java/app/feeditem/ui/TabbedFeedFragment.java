package app.feeditem.ui;

import androidx.fragment.app.Fragment;

/** A parent that shows article lists in tabs; the article list only checks for it. */
public class TabbedFeedFragment extends Fragment {
}
