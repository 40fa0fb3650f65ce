/*
 * Shows a forum's statistics as a list card, loading them off the UI path through
 * LoadStatisticsTask and swapping between the card and an empty view depending on the result. A
 * load starts when the activity is created, again when a result with request code 111 arrives, and
 * when the refresh menu item is picked. The task shows the progress bar, fetches the module config
 * if it is missing, then fetches the statistics. Its result is turned into StatisticItem rows that
 * feed a StatisticsListCard. appContext is set in onCreate and is read by the view, menu, card and
 * task code, so it must be set before any of them run.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.scifi.movies.spedjsulyjcjupw.R;

import app.core.data.StatisticItem;
import app.data.forum.ForumModule;
import app.core.data.forum.StatisticsResponse;
import app.common.BackgroundTask;
import app.common.IconTinter;
import app.service.ForumService.AsyncResult;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.prototypes.CardWithList;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are filled during the lifecycle: appContext in onCreate, the rest in onActivityCreated,
 * and loadTask is replaced each time a load starts.
 */
public class ForumStatisticsFragment extends Fragment {
    public ApplicationContext appContext;
    public CardViewNative statisticsCard;
    public LoadStatisticsTask loadTask;
    public ForumModule module;
    public long moduleId;
    public TextView emptyView;

    /**
     * Any failure here, such as getView() returning null before the view exists, is logged rather
     * than thrown, so a load can still start without a visible spinner.
     */
    public final void showProgress() {
        try {
            ProgressBar loadingView = this.getView().findViewById(R.id.progress);
            loadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The bar fades out instead of vanishing at once; FadeOutListener sets it to GONE only when
     * the animation ends.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The module id comes from the fragment arguments, so the fragment must be created with
        // ARG_MODULE_ID set. getArguments() returning null would throw here.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.module = appContext.forumManager.getForumModule(moduleId);
        // The card and the empty view are looked up on the activity rather than the fragment's own
        // view. Both are hidden until the first load decides which one to show, so neither appears
        // in a stale state.
        this.statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);
        this.loadTask = new LoadStatisticsTask();
        this.loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 triggers a reload whatever the resultCode is. Unlike the refresh item,
        // this path does not check whether a load is already running.
        if (requestCode == 111) {
            this.loadTask = new LoadStatisticsTask();
            this.loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onCreateView and onCreateOptionsMenu both read appContext.themeManager,
        // and the Fragment lifecycle calls onCreate before either of them.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            // The tint follows the action bar background. If white contrasts best with it, the
            // icon is tinted white; otherwise it is tinted grey600. The icon drawable is the same
            // in both branches.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        // The layout is chosen by theme and inflated with a null root, so the root's layout params
        // come from the XML alone and not from the container.
        if (appContext.themeManager.isDarkTheme())
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        else
            v = inflater.inflate(R.layout.forum_statistics_light, null);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none has run yet or the last one has FINISHED, so
            // repeated taps on refresh do not run fetches side by side.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
            }
        }

        // The item is never reported as consumed here; the super result is returned even after a
        // refresh starts.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Holds the bar being faded so that it can be hidden once the animation ends; the repeat and
     * start callbacks do nothing.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progress;

        public FadeOutListener(ProgressBar loadingView) {
            progress = loadingView;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }
    }

    /**
     * Card listing one row per StatisticItem. statisticItems must be set through setStatisticItems
     * before initChildren runs, since initChildren iterates it.
     */
    public class StatisticsListCard extends CardWithList {
        /**
         * children is rebuilt on every initChildren call; statisticItems is the source list that
         * setStatisticItems supplies.
         */
        public List<CardWithList.ListObject> children;
        public List<StatisticItem> statisticItems;

        public StatisticsListCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme, like the fragment layout in onCreateView.
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_statistics_cardwithlist_item_dark;
            else
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeader header = new StatisticsHeader(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // One row is made per item, in list order, and every row gets the same icon. If
            // statisticItems has not been set, the loop throws.
            children = new ArrayList<>();

            for (StatisticItem statisticItem : statisticItems) {
                ForumStatisticsFragment.StatisticsListCard.StatisticsRow statistic = new ForumStatisticsFragment.StatisticsListCard.StatisticsRow(this);
                statistic.label = statisticItem.label;
                statistic.value = statisticItem.value;
                statistic.iconResId = R.drawable.label_variant_outline;
                children.add(statistic);
            }
            return children;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject row, View convertView, ViewGroup parent) {
            // The row's views are filled in place on convertView; the view passed in is the one
            // returned.
            TextView rowLabel = convertView.findViewById(R.id.row_label);
            TextView rowValue = convertView.findViewById(R.id.row_value);
            ImageView iconImage = convertView.findViewById(com.just.agentweb.R.id.icon);

            ForumStatisticsFragment.StatisticsListCard.StatisticsRow statisticsRow = (ForumStatisticsFragment.StatisticsListCard.StatisticsRow) row;

            rowLabel.setText(statisticsRow.label);

            String valueText = statisticsRow.value;
            // Long values are cut to their first 19 characters plus "...". For example, a
            // 25-character value becomes 22 characters, while a value of exactly 20 characters is
            // kept whole. A null value would throw here.
            if (valueText.length() > 20)
                valueText = valueText.substring(0, 19) + "...";

            rowValue.setText(valueText);

            iconImage.setImageResource(statisticsRow.iconResId);
            // The icon takes the value text's current colour, so it matches the text in both the
            // dark and light row layouts.
            iconImage.setColorFilter(rowValue.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        public void setStatisticItems(List<StatisticItem> items) {
            // The items are stored before init is called, so that anything reached from init already
            // sees them.
            statisticItems = items;
            init();
        }

        /**
         * Holds one label/value pair and its icon. The click listener is attached in the
         * constructor, so every row built by initChildren is clickable.
         */
        public class StatisticsRow extends CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconResId;

            public StatisticsRow(Card card) {
                super(card);
                setupClickListener();
            }

            // Shows the full value, which the row may have cut short
            public final void setupClickListener() {

                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject row) {
                        ForumStatisticsFragment.StatisticsListCard.StatisticsRow statisticsRow = (ForumStatisticsFragment.StatisticsListCard.StatisticsRow) row;

                        // The long toast shows the untruncated value, which is the only way to
                        // read a value longer than 20 characters.
                        Toast.makeText(appContext, statisticsRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }


        }

        /**
         * Inflates the header layout and fills its icon and title each time its inner views are
         * set up.
         */
        public class StatisticsHeader extends CardHeader {

            public String imageUrl;

            public StatisticsHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {

                    SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);

                    if (headerIcon != null) {

                        // A null or empty imageUrl hides the icon view; otherwise Fresco loads it.
                        if (TextUtils.isEmpty(imageUrl)) {

                            headerIcon.setVisibility(View.GONE);
                        } else {

                            try {
                                // The old controller is passed in so that Fresco can reuse it for
                                // the same view, and animations do not start on their own. A bad
                                // URI or a load failure is logged and the header is still filled.
                                headerIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(imageUrl))
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController())
                                        .build());

                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView headerTitle = view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // mTitle is the text given to setTitle in initCardHeader; its colour is
                        // chosen by theme.
                        headerTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }

            }
        }
    }

    /**
     * Produces an AsyncResult for the module's statistics; a null result means an exception
     * occurred while fetching.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, AsyncResult<StatisticsResponse>> {

        public LoadStatisticsTask() {
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public AsyncResult<StatisticsResponse> doInBackground(Void... arg0) {
            // The config is loaded first if the module has none, so getStatistics runs with the
            // module settings in place. Any exception in either call is logged and turned into a
            // null result.
            try {
                // get module settings
                if (ForumStatisticsFragment.this.module.config == null)
                    ForumStatisticsFragment.this.appContext.forumManager.loadForumConfig(ForumStatisticsFragment.this.moduleId);

                return ForumStatisticsFragment.this.appContext.forumManager.getStatistics(ForumStatisticsFragment.this.moduleId);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(AsyncResult<StatisticsResponse> result) {

            // If the fragment is no longer attached, the result is dropped. getString and
            // getActivity would not be usable then, and the progress bar is left as it is.
            if (!isAdded()) return;

            // A null result, a failed result or missing data all show the empty view. The server
            // message is toasted only when it is non-empty.
            if (result == null || result.success == false || result.data == null) {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } else {
                // The default DecimalFormat groups digits by locale; for example, 1234567 becomes
                // "1,234,567" in English locales.
                DecimalFormat formatter = new DecimalFormat();
                List<StatisticItem> items = new ArrayList<StatisticItem>();

                // Each counter that is not null becomes one row, in a fixed order: threads, posts,
                // members, active members, online, guests. A null counter is skipped rather than
                // shown as zero.
                if (result.data.totalThreads != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_threads);
                    item.value = formatter.format(result.data.totalThreads);
                    items.add(item);
                }

                if (result.data.totalPosts != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_posts);
                    item.value = formatter.format(result.data.totalPosts);
                    items.add(item);
                }

                if (result.data.totalMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_members);
                    item.value = formatter.format(result.data.totalMembers);
                    items.add(item);
                }

                if (result.data.activeMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.active_members);
                    item.value = formatter.format(result.data.activeMembers);
                    items.add(item);
                }

                if (result.data.totalOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_online);
                    item.value = formatter.format(result.data.totalOnline);
                    items.add(item);
                }

                if (result.data.guestOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.guest_online);
                    item.value = formatter.format(result.data.guestOnline);
                    items.add(item);
                }

                // If the data has every counter null, the empty view is shown even though the call
                // succeeded.
                if (items.size() > 0) {
                    ForumStatisticsFragment.StatisticsListCard statisticsListCard = new ForumStatisticsFragment.StatisticsListCard(appContext);
                    statisticsListCard.setStatisticItems(items);

                    // The first load attaches the card; later loads replace it so the card view
                    // shows the new rows.
                    if (statisticsCard.getCard() == null)
                        statisticsCard.setCard(statisticsListCard);
                    else
                        statisticsCard.replaceCard(statisticsListCard);

                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            // Reached on every attached path, whether the load succeeded, failed or came back with
            // no counters.
            hideProgress();
        }
    }
}
