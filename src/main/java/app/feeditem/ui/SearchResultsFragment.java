package app.feeditem.ui;

import androidx.fragment.app.Fragment;

/** A parent that shows search results; the article list only checks for it. */
public class SearchResultsFragment extends Fragment {
}
