/*
 * Binds the items of one HomeSection into a RecyclerView, using four row kinds chosen from each
 * item's type string: a header, a group title, a search box and the default item card.
 * getItemViewType turns the type into a number, and onCreateViewHolder inflates the matching
 * layout and holder for that number, so both must stay in step with the branches in
 * onBindViewHolder. The search row writes typed or cleared text back through
 * section.setSearchText. setItems diffs the new list against the current one with DiffUtil and
 * then copies it into the list held since construction. refreshItem rebinds a single item in
 * place.
 */
package app.feed.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.util.ErrorLogger;
import app.feed.HomeSection;
import app.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ResizeOptions resizeOptions;
    public ApplicationContext context;
    public List<HomeSection.HomeItem> items;
    public int layoutRes;
    /**
     * Text colours come only from this flag, which is fixed at construction, so a theme switch
     * needs a new adapter, or a changed flag followed by a rebind.
     */
    public boolean isDarkTheme;
    public HomeSection section;
    /**
     * Chooses between the two header layouts in onCreateViewHolder.
     */
    public boolean hasTabBar;
    /**
     * Title size in dp, applied to item rows on every bind.
     */
    public int textSize;

    public HomeListAdapter(ApplicationContext context, HomeSection section, List<HomeSection.HomeItem> items, int layoutRes, boolean hasTabBar, boolean isDarkTheme) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.isDarkTheme = isDarkTheme;
        this.section = section;
        this.hasTabBar = hasTabBar;
        int size = DimensionUtils.dpToPx(this.context, 150f);
        resizeOptions = new ResizeOptions(size, size);
        // On tablets the int is scaled through compound assignment, which truncates: 13 * 1.2 =
        // 15.6 becomes 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) textSize *= 1.2f;
    }

    /**
     * Unlike getItemCount, this has no guard for a null list.
     */
    public HomeSection.HomeItem getItem(int index) {
        return items.get(index);
    }

    /**
     * The item is found with indexOf, so equals decides the match and only the first occurrence is
     * refreshed. The item goes along as a change payload, but only the two-argument
     * onBindViewHolder is overridden, so the row is fully rebound.
     */
    public void refreshItem(HomeSection.HomeItem item) {
        if (items == null || item == null) return;

        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index, item);
        }
    }

    /**
     * The diff is dispatched while this.items still holds the old contents, and only then is the
     * held list cleared and refilled. The held list must therefore be modifiable, and the argument
     * must be a different list object: clearing this.items before addAll would otherwise leave
     * both empty.
     */
    public void setItems(List<HomeSection.HomeItem> items) {
        DiffUtil.calculateDiff(new ItemsUpdate(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The numbers are 0 for header, 2 for group, 3 for search and 1 for every other type,
        // including a null type. onCreateViewHolder sends any number other than 0, 2 and 3 to the
        // item layout.
        HomeSection.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeSection.HomeItem item = items.get(position);

        // Header rows have nothing to bind; their layout is fixed when they are created.
        if (item.type != null && item.type.equals("_HEADER")) {

        } else if (item.type != null && item.type.equals("_GROUP")) {
            // Each cast in these branches is valid only while the branch order matches
            // getItemViewType.
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            viewHolder.groupTitle.setText(item.title);
            if (isDarkTheme) {
                viewHolder.groupTitle.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_dark_title));
            } else {
                viewHolder.groupTitle.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            SearchViewHolder viewHolder = (SearchViewHolder) holder;
            if (context.isRtl()) {
                viewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                viewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // Listeners are replaced on every bind, so a recycled search row reports to this
            // adapter's section.
            viewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    // Only the search action is handled: the trimmed text goes to the section and
                    // the keyboard is hidden. Returning true consumes the action, while any other
                    // action returns false so the default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        section.setSearchText(v.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewHolder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
            viewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the field sends null, not an empty string, to the section.
                    section.setSearchText(null);
                }
            });

            if (isDarkTheme) {
                viewHolder.searchEdit.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_dark_title));
            } else {
                viewHolder.searchEdit.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_light_title));
            }
        } else {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.title.setText(item.title);

            if (isDarkTheme) {
                viewHolder.title.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_dark_title));
                viewHolder.subtitle.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_dark_footer));
            } else {
                viewHolder.title.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_light_title));
                viewHolder.subtitle.setTextColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.theme_light_footer));
            }
            viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // Bold is only ever applied, never cleared. Rows still stay consistent because
            // is_tablet gives the same answer on every bind.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                viewHolder.title.setTypeface(null, Typeface.BOLD);
            }

            if (TextUtils.isEmpty(item.subtitle)) {
                viewHolder.subtitle.setVisibility(View.GONE);
            } else {
                // The subtitle stays hidden even when it has text
                viewHolder.subtitle.setVisibility(View.GONE);
                viewHolder.subtitle.setText(item.subtitle);
            }

            // A null badge text hides the badge.
            if (item.badgeText == null) {
                viewHolder.badge.hide(false);
            } else {
                viewHolder.badge.setBadgeText(item.badgeText);
            }

            // This check runs after the badgeText check, so a selected item's check mark replaces
            // its badge text; an unselected item keeps it.
            if (item.selected) {
                viewHolder.badge.setBadgeText("√");
                // Both the selected and the normal background are set explicitly, so a recycled
                // row never keeps the other state's colour.
                viewHolder.root.setBackgroundColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.home_item_background_selected));
            } else {
                viewHolder.badge.setBadgeText(item.badgeText);
                viewHolder.root.setBackgroundColor(context.getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.home_item_background));
            }

            List<ImageRequest> imageRequestList = new ArrayList<ImageRequest>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                // Each URL becomes a request decoded within resizeOptions. A URL that fails to
                // parse or build is logged and skipped, so the rest are still tried.
                for (String imageUrl : item.imageUrls) {
                    ImageRequest imageRequest = null;
                    try {
                        imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(resizeOptions)
                                .build();
                        imageRequestList.add(imageRequest);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            ImageRequest[] imageRequests = imageRequestList.toArray(new ImageRequest[imageRequestList.size()]);
            // Fresco tries the requests in order and shows the first one available. When there are
            // no requests, the thumb drops its controller and shows the placeholder.
            if (imageRequests.length > 0) {
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(imageRequests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(viewHolder.thumb.getController())
                        .build();
                viewHolder.thumb.setController(controller);
                viewHolder.thumb.setVisibility(View.VISIBLE);
            } else {
                viewHolder.thumb.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v;

        if (viewType == 0) {
            // The header layout depends on hasTabBar; both variants use HeaderViewHolder, which
            // binds nothing.
            int layoutId = hasTabBar ? com.scifi.movies.spedjsulyjcjupw.R.layout.home_list_header_footer : com.scifi.movies.spedjsulyjcjupw.R.layout.home_list_header_footer_notabbar;

            v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(com.scifi.movies.spedjsulyjcjupw.R.layout.explore_home_list_group, parent, false);

            //修改分组标题颜色
            View groupRoot = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.group_title_tag);
            // The tag colour is read from themeManager once, when the view is created, not on
            // bind, so recycled group rows keep the colour from their creation.
            groupRoot.setBackgroundColor(context.themeManager.getGroupTagColor());

            return new GroupViewHolder(v);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(com.scifi.movies.spedjsulyjcjupw.R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(v);
        } else {
            // The default case uses the layout passed to the constructor, which must contain the
            // ids that ItemViewHolder looks up.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);

            final ItemViewHolder holder = new ItemViewHolder(v);
            // These themeManager colours replace the badge colours that the holder's constructor
            // set from resources, because they are applied after it.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return holder;
        }
    }

    /**
     * Holds no views, because header rows are never bound.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View v) {
            super(v);
            searchEdit = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.search_edittext);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public GroupViewHolder(View v) {
            super(v);
            groupTitle = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.group_title);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView title;
        public TextView subtitle;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public Badge badge;
        public RelativeLayout root;

        public ItemViewHolder(View v) {
            super(v);
            root = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.home_item_root);
            cardView = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.card_view);
            title = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.home_item_title);
            subtitle = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.home_item_subtitle);
            thumb = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.home_item_thumb);
            thumbWrap = v.findViewById(com.scifi.movies.spedjsulyjcjupw.R.id.home_item_thumb_wrap);
            // The badge is created here and bound to thumbWrap, so it is attached to the
            // thumbnail's wrapper view. The colours set here are defaults that onCreateViewHolder
            // replaces.
            badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(com.scifi.movies.spedjsulyjcjupw.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
        }
    }
}
