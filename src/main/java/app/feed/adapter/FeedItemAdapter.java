/*
 * Binds a list of FeedItem records to RecyclerView rows; null entries in the list stand for a top
 * spacer or for ad slots. getItemViewType picks a view type for each position from the item's
 * thumbnails and the layoutStyle string. onCreateViewHolder turns that type into a spacer view, an
 * ad view, or a FeedItemHolder inflated from itemLayoutId or cardLayoutId, and onBindViewHolder
 * then fills the holder. Binding reads shared state from ApplicationContext (the playing item,
 * theme colours, settings, ad loaders) and the feed and module tables, and writes play and
 * download state back onto each FeedItem. appendItems, removeItem, updateItem and replaceItems
 * change the list and tell RecyclerView what changed so the affected rows rebind.
 */
package app.feed.adapter;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.scifi.movies.client.R;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;
import app.main.ads.AdUtil;
import app.main.common.FeedItemUtil;
import app.util.DateFormatter;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Asset image put into a thumbnail view when building its image request throws, so the view is
     * not left showing an image recycled from another row.
     */
    public static final Uri pixelUri;
    /**
     * Shared application state read on every bind: the playing item and play state, theme colours,
     * settings, metadata flags and the ad loaders.
     */
    public ApplicationContext context;
    /**
     * The adapter's own list, built in the constructor. A null entry is not a feed item:
     * getItemViewType turns it into the top spacer at position 0 or an ad slot anywhere else.
     */
    public List<FeedItem> items;
    /**
     * 12dp converted to pixels once in the constructor.
     */
    public final int paddingPx;
    /**
     * 1dp converted to pixels in the constructor.
     */
    public int dividerPx;
    public boolean selectionEnabled;
    /**
     * Keyed by feed id. onBindViewHolder looks up each item's feed here, and a missing id yields
     * null.
     */
    public final Hashtable<Long, Feed> feedMap;
    /**
     * Keyed by module id. It resolves a feed's module so that module icon URLs can be fetched.
     */
    public final Hashtable<Long, Module> moduleMap;
    /**
     * Only read in the constructor, where a CARD_MAGAZINE layout switches the large thumbnails to
     * screen-sized decoding.
     */
    public Module module;
    /**
     * Layout inflated for items that lack any of the three thumbnails. The snippet rule in
     * onBindViewHolder also compares it against one magazine card layout.
     */
    public final int itemLayoutId;
    /**
     * Layout inflated for items that have all three thumbnails. A value of -1 sends every item to
     * the itemLayoutId types.
     */
    public final int cardLayoutId;
    /**
     * When true, binding sets only the title, its read colour, the star and the media info. The
     * thumbnail-visibility step also keys on it.
     */
    public boolean titleOnly;
    public boolean showCover;
    /**
     * Style name that getItemViewType matches for every real item, calling equals on it, so it
     * must be set whenever the list holds items. The ad branch only checks its CARD_MAGAZINE
     * prefix.
     */
    public String layoutStyle;
    /**
     * Square decode size for the subtitle icons, 24dp on a side.
     */
    public ResizeOptions smallResizeOptions;
    /**
     * Square decode size for the row thumbnail, the module fallback icons and both cover images.
     */
    public ResizeOptions largeResizeOptions;
    /**
     * Width computed from the tablet flag in the constructor.
     */
    public final int thumbnailWidth;
    /**
     * Adds 46dp to the height of the top spacer row in onCreateViewHolder.
     */
    public final boolean withExtraPadding;
    /**
     * Extra height in pixels, added on top of the dp-based spacer height when the spacer view is
     * created.
     */
    public int topOffset;
    /**
     * Position of the ad slot that uses the primary ad loaders. Ad slots at any other position use
     * the secondary loaders.
     */
    public final int adPosition;
    /** Whether the list's screen is showing: false while the fragment is paused. */
    private boolean active = true;

    static {
        // Parsed once, in the static initializer, and shared by all instances.
        pixelUri = Uri.parse("assets://html/pixel.webp");
    }

    /**
     * Copies the given items into a new list and works out pixel sizes from the display and
     * resources. The constructor reads the window's display, so the context must be able to supply
     * the window service.
     */
    public FeedItemAdapter(final ApplicationContext context, final List<FeedItem> items, final Module module, final Hashtable<Long, Feed> feedMap, final Hashtable<Long, Module> moduleMap, final int itemLayoutId, final int cardLayoutId, final int topOffset, final boolean titleOnly, final boolean showCover, final String layoutStyle, final boolean withExtraPadding, final int adPosition)
    {
    	this.topOffset = topOffset;
        this.withExtraPadding = withExtraPadding;
    	this.module = module;
    	this.feedMap = feedMap;
        this.moduleMap = moduleMap;
    	// A fresh ArrayList holding the same FeedItem references. Later adds and removes on the
    	// caller's list do not reach the adapter, and the reverse also holds.
    	this.items = new ArrayList<>();
    	this.items.addAll(items);
    	this.itemLayoutId = itemLayoutId;
    	this.cardLayoutId = cardLayoutId;
    	this.titleOnly = titleOnly;
    	this.showCover = showCover;
        this.context = context;
        this.layoutStyle = layoutStyle;
        this.adPosition = adPosition;
        this.dividerPx = DimensionUtils.dpToPx(context, 1f);

        // Loads settings here so that later binds can read context.settings.getItemDisplayType
        // without loading it again.
        context.settings.load();
        // applyDimension turns dp into pixels using the display density. For example, 130dp on a
        // non-tablet at density 2.0 gives 260, and on a tablet 140dp at that density gives 280.
        this.thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet) ? 140 : 130), context.getResources().getDisplayMetrics());
        this.paddingPx = DimensionUtils.dpToPx(context, 12f);

		// Full display size in pixels. Only the magazine layout uses it, to size the large
		// thumbnail decode.
		Display display = ((android.view.WindowManager)this.context.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels; // pixels
        int displayHeight = displayMetrics.heightPixels; // pixels
        // Checks the module's own layout here, not layoutStyle, so a CARD_MAGAZINE module gets
        // near full-width decoding of its images.
        if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            // Large Thumbnail
            int largeThumbSize = Math.min(displayHeight, displayWidth); // px
            this.largeResizeOptions = new ResizeOptions(largeThumbSize, largeThumbSize);
        } else {
            // Large Thumbnail
            int largeThumbSize = DimensionUtils.dpToPx(this.context, 140);
            this.largeResizeOptions = new ResizeOptions(largeThumbSize, largeThumbSize);
        }

        // Small Thumbnail
        int smallThumbSize = DimensionUtils.dpToPx(this.context, 24); // px
        this.smallResizeOptions = new ResizeOptions(smallThumbSize, smallThumbSize);
    }

    /**
     * Adds items to the end and notifies only the new range, so rows already on screen are not
     * rebound. A null or empty list is ignored.
     */
    public void appendItems(List<FeedItem> items) {
        if (this.items != null && items != null && items.size() > 0) {
            int curPos = this.items.size();
            this.items.addAll(items);
            // The old size is the first new position. With 20 items and 5 appended, positions 20
            // to 24 are reported as inserted.
            notifyItemRangeInserted(curPos, items.size());
        }
    }

    /**
     * Returns the live backing list, not a copy. Changing it directly bypasses the notify calls,
     * so RecyclerView will not know about the change.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Returns null both for a position out of range and for a spacer or ad entry, and
     * getItemViewType relies on that null.
     */
    public FeedItem getItem(int position) {
        if (this.items != null && position >= 0 && position < this.items.size())
            return this.items.get(position);
        else
            return null;
    }

    /**
     * Removes the first entry equal to item and tells RecyclerView which position disappeared. An
     * item not in the list, or a null item, changes nothing.
     */
    public void removeItem(FeedItem item) {
        if (this.items != null && item != null) {
            // indexOf compares with FeedItem.equals, so the match depends on how that class
            // defines equality.
            int curPos = this.items.indexOf(item);
            if (curPos >= 0) {
                this.items.remove(curPos);
                notifyItemRemoved(curPos);
                notifyItemRangeChanged(curPos, items.size());
            }
        }
    }

    public void setSelectionEnabled(boolean enabled) {
    	selectionEnabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Counts every entry, null spacer and ad placeholders included, so each of them takes up one
     * row.
     */
    @Override
    public int getItemCount() {
    	if (items == null) {
    		return 0;
    	} else {
        	return items.size();
    	}
    }
    
    /**
     * Maps a position to a view type. For real items the value only splits them between the two
     * inflated layouts and keeps styles apart in the recycle pool. For example, an item with all
     * three thumbnails under "GRID" gets 15, and onCreateViewHolder inflates cardLayoutId for it.
     */
    @Override
    public int getItemViewType(int position) {
    	FeedItem item = getItem(position);
    	    	
    	if (item != null) {
			// Items with all three thumbnails use the card layout types
			if (cardLayoutId != -1 && item.getThumbnail() != null && item.getThumbnail1() != null && item.getThumbnail2() != null){
                if(layoutStyle.equals("LIST")) {
                    return 5;
                } else if (layoutStyle.equals("LIST_RICH")) {
                    return 30;
                } else if(layoutStyle.equals("CARD_LIST")) {
                    return 6;
                } else if(layoutStyle.equals("CARD_FLAT")) {
                    return 7;
                } else if(layoutStyle.equals("CARD_MAGAZINE")) {
                    return 8;
                } else if(layoutStyle.equals("CARD_MAGAZINE_FLAT")) {
                    return 9;
                } else if (layoutStyle.equals("CARD_MAGAZINE_X2")) {
                    return 10;
                } else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 11;
                } else if (layoutStyle.equals("CARD_MAGAZINE_X3")) {
                    return 12;
                } else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 13;
                } else if(layoutStyle.equals("TILE")) {
                    return 14;
                } else if (layoutStyle.equals("GRID")) {
                    return 15;
                } else if (layoutStyle.equals("GRID_COMPACT")) {
                    return 16;
                }

				// Any style name not listed above falls back to card type 2.
				return 2;
			} else {
                // Same style table, mapped to the types that inflate itemLayoutId.
                if(layoutStyle.equals("LIST")) {
                    return 17;
                } else if (layoutStyle.equals("LIST_RICH")) {
                    return 31;
                } else if(layoutStyle.equals("CARD_LIST")) {
                    return 18;
                } else if(layoutStyle.equals("CARD_FLAT")) {
                    return 19;
                } else if (layoutStyle.equals("CARD_MAGAZINE")) {
                    return 20;
                } else if (layoutStyle.equals("CARD_MAGAZINE_FLAT")) {
                    return 21;
                } else if (layoutStyle.equals("CARD_MAGAZINE_X2")) {
                    return 22;
                } else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 23;
                } else if (layoutStyle.equals("CARD_MAGAZINE_X3")) {
                    return 24;
                } else if (layoutStyle.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 25;
                } else if(layoutStyle.equals("TILE")) {
                    return 26;
                } else if (layoutStyle.equals("GRID")) {
                    return 27;
                } else if (layoutStyle.equals("GRID_COMPACT")) {
                    return 28;
                }

				// Any style name not listed falls back to list type 1.
				return 1;
			}
        } else {
            // Empty action bar spacer at the top
            if (position == 0) {
                // Portrait and landscape get separate types because onCreateViewHolder gives them
                // different heights. A spacer of one height is never recycled as the other.
                if (context.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return -2;
                } else {
                    return -1;
                }
            }

            // Ad
            return 0;
        }
    }
    
    /**
     * Rebinds the row holding item. The item is passed as a payload, but this adapter does not
     * override the payload overload of onBindViewHolder, so RecyclerView's default runs the full
     * bind.
     */
    public void updateItem(FeedItem item) {
        if (items != null && item != null) {
            int pos = items.indexOf(item);
            if (pos >= 0) {
                notifyItemChanged(pos, item);
            }
        }
	}
    
    /**
     * Works out the smallest set of insert, remove, move and change events between the current
     * list and newItems, and sends them to RecyclerView. The list contents are then replaced in
     * place, so any reference returned by getItems stays valid.
     */
    public void replaceItems(List<FeedItem> newItems) {
        // FeedItemDiffCallback receives the new list first and the current list second. Swapping
        // the arguments would reverse the direction of every reported change.
        DiffUtil.Callback postsDiffCallback = new FeedItemDiffCallback(context, newItems, items);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(postsDiffCallback);
        diffResult.dispatchUpdatesTo(this);
        
        // Clears and refills the same list object instead of assigning newItems, so the adapter
        // never holds the caller's list.
        items.clear();
        items.addAll(newItems);
    }


    /**
     * Caches the views of a feed row. The list and card layouts contain different subsets of these
     * ids, and findViewById returns null for an id that is absent, so every field may be null and
     * binding checks before use.
     */
    public static class FeedItemHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public TextView titleText;
        public SimpleDraweeView subtitleIcon;
        public TextView subtitleText;
        public LinearLayout subtitleLayout;
        public TextView snippetText;
        public SimpleDraweeView thumbImage1;
        public SimpleDraweeView thumbImage2;
        public ImageView podcastIcon;
        public RelativeLayout downloadWrap;
        public CircularProgressIndicator downloadProgress;
        public ImageView downloadIcon;
        public LinearLayout podcastLayout;
        public TextView podcastText;
        public ProgressBar progressBar;
        public TextView pubDateText;
        public TextView commentsText;
        public ImageView starIcon;
        public ImageView commentsIcon;
        public SimpleDraweeView thumbImage;
        public FrameLayout selectableFrame;
        public MaterialCardView cardView;
        public RelativeLayout frameLayout;
        public ImageView articleIcon;
        public ImageView playingIcon;
        public ImageView pauseIcon;
        public AnimationDrawable playingAnimation;
        public LinearLayout mediaInfo;
        public TextView mediaInfoText;

        public FeedItemHolder(View view) {
            super(view);

            // Download controls, only present in layouts that offer offline media.
            downloadWrap = view.findViewById(R.id.exo_media_player_download_wrap);
            downloadProgress = view.findViewById(R.id.exo_media_player_download_progress);
            downloadIcon = view.findViewById(R.id.exo_media_player_download);

            mediaInfo = view.findViewById(R.id.feeditem_item_media_info);
            mediaInfoText = view.findViewById(R.id.feeditem_item_media_info_text);

            titleText = view.findViewById(R.id.feeditem_item_title);
            snippetText = view.findViewById(R.id.feeditem_item_snippet);
            titleText = view.findViewById(R.id.feeditem_item_title);
            subtitleText = view.findViewById(R.id.feeditem_item_subtitle);
            pubDateText = view.findViewById(R.id.feeditem_item_pubdate);
            podcastText = view.findViewById(R.id.feeditem_item_podcasttxt);
            selectableFrame = view.findViewById(R.id.selectableItem);
            starIcon = view.findViewById(R.id.feeditem_item_star);
            podcastIcon = view.findViewById(R.id.feeditem_item_podcast);
            articleIcon = view.findViewById(R.id.feeditem_item_article);
            progressBar = view.findViewById(R.id.feeditem_item_progressbar);
            thumbImage = view.findViewById(R.id.feeditem_item_thumb);
            thumbImage1 = view.findViewById(R.id.feeditem_item_thumb1);
            thumbImage2 = view.findViewById(R.id.feeditem_item_thumb2);
            contentLayout = view.findViewById(R.id.feeditem_item_content);
            podcastLayout = view.findViewById(R.id.feeditem_item_podcast_layout);
            commentsText = view.findViewById(R.id.feeditem_item_comments);
            commentsIcon = view.findViewById(R.id.feeditem_item_comments_icon);
            subtitleIcon = view.findViewById(R.id.feeditem_item_subtitle_icon);
            subtitleLayout = view.findViewById(R.id.feeditem_item_subtitle_layout);
            cardView = view.findViewById(R.id.feeditem_item_cardview);
            frameLayout = view.findViewById(R.id.feeditem_item_frame);
            playingIcon = view.findViewById(R.id.exo_media_player_playing);

            // The playing icon's background must be an AnimationDrawable, or this cast throws
            // while the holder is being created.
            if (playingIcon != null) {
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();
            }

            pauseIcon = view.findViewById(R.id.exo_media_player_pause);
        }
    }

    /**
     * Holds the container that an ad loader fills during binding.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        public RelativeLayout adLayout;
        public LinearLayout adRoot;

        public AdHolder(View view) {
            super(view);
            adLayout = view.findViewById(R.id.ad_view_layout);
            adRoot = view.findViewById(R.id.ad_root);
        }
    }
    
    /**
     * Holds the empty spacer view, which has nothing to bind.
     */
    public static class ActionBarHolder extends RecyclerView.ViewHolder {
        public ActionBarHolder(View view) {
            super(view);
        }
    }

    /**
     * Dispatches on the holder's view type. Spacers need no binding, ad slots are handed to an ad
     * loader, and all other types run the feed row binding below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        switch (rawHolder.getItemViewType()) {
            // Spacer rows get their size when created in onCreateViewHolder.
            case -1:
                return;

            case -2:
                return;

            // Magazine styles get a RECTANGLE ad and every other style a LARGE_BANNER. The slot at
            // adPosition uses the primary loader for that style. For example, with adPosition 3
            // and ads at 3 and 13, row 3 uses primaryListAd and row 13 uses listAd.
            case 0:
                AdHolder adHolder = (AdHolder) rawHolder;

                AdUtil.AdSize adSize = AdUtil.AdSize.LARGE_BANNER;
                if (this.layoutStyle != null && this.layoutStyle.startsWith("CARD_MAGAZINE")) {
                    adSize = AdUtil.AdSize.RECTANGLE;
                }

                if (position == this.adPosition) {
                    if (this.layoutStyle != null && this.layoutStyle.startsWith("CARD_MAGAZINE")) {
                        this.context.primaryMagazineAd.loadInto(adHolder.adLayout, adSize);
                    } else {
                        this.context.primaryListAd.loadInto(adHolder.adLayout, adSize);
                    }
                } else {
                    if (this.layoutStyle != null && this.layoutStyle.startsWith("CARD_MAGAZINE")) {
                        this.context.magazineAd.loadInto(adHolder.adLayout, adSize);
                    } else {
                        this.context.listAd.loadInto(adHolder.adLayout, adSize);
                    }
                }
                return;

            // All feed item types, list and card alike, share one binding. Views missing from a
            // layout are skipped through their null checks.
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            {
                // Outer guard: any exception while binding is logged and the bind stops. The row
                // keeps whatever was set before the failure, which may include views left from a
                // recycled row.
                try {
                    FeedItemHolder holder = (FeedItemHolder) rawHolder;
                    FeedItem item =
                            items.get(position);
                    // feed can be null when the feed id is not in feedMap. The module image step
                    // dereferences it without a check and depends on its catch block.
                    Feed feed = feedMap.get(item.getFeed().getFeedId());

                    // === Check if Playing Start/ Update
                    try {
                        if (holder.playingIcon != null) {
                            // Marks the item as playing when its id matches the context's playing
                            // id and copies the context's play state onto it. Writing isPlaying on
                            // every bind clears the flag on an item that has stopped playing.
                            if (item.getFeedItemId() != null && item.getFeedItemId().equals(this.context.playingFeedItemId)) {
                                item.isPlaying = true;
                                item.playState = context.playState;
                            } else {
                                item.isPlaying = false;
                            }

                            // A play state of 1 shows the animated playing icon in the accent
                            // colour. Any other state on the playing item shows the pause icon
                            // instead.
                            if (item.isPlaying) {
                                // Init Animation
                                if (context.playState == 1) {

                                    // Starting only when not running avoids restarting the
                                    // animation from its first frame on every rebind.
                                    if (!holder.playingAnimation.isRunning()) {
                                        holder.playingAnimation.start();
                                    }
                                    holder.playingIcon.setVisibility(View.VISIBLE);
                                    holder.playingIcon.setBackgroundTintList(ColorStateList.valueOf(this.context.themeManager.getAccentColor()));

                                    holder.pauseIcon.setVisibility(View.GONE);
                                } else {
                                    holder.playingIcon.setVisibility(View.GONE);
                                    holder.pauseIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A recycled holder may still be animating for a different item,
                                // so the animation is stopped before the icon is hidden.
                                if (holder.playingAnimation.isRunning()) {
                                    holder.playingAnimation.stop();
                                }
                                holder.playingIcon.setVisibility(View.GONE);
                                holder.pauseIcon.setVisibility(View.GONE);
                            }
                        }
                        // === Init FavIcon
                        if (feed != null && item.getEnclosureLink() == null && item.getThumbnailMD5() == null && (feed.getFavIcon() == null || !feed.getFavIcon().startsWith("http") || item.getEnclosureLink() == null)) {
                            // Reached when the feed is known and the item has neither an enclosure
                            // link nor a thumbnail hash. Here the thumbnail shows only in
                            // title-only mode or when the feed defaults to its module image. Every
                            // other item, including one whose feed is missing, takes the else
                            // branch and shows the thumbnail.
                            if (titleOnly == true || feed.getIsModuleImageDefault()) {
                                holder.thumbImage.setVisibility((titleOnly == true || feed.getIsModuleImageDefault()) ? View.VISIBLE : View.GONE);
                            } else {
                                holder.thumbImage.setVisibility(View.GONE);
                            }
                        } else {
                            holder.thumbImage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        // If anything above throws, the thumbnail is hidden, and the image step
                        // below is skipped because it only runs for a visible view.
                        holder.thumbImage.setVisibility(View.GONE);
                        ErrorLogger.log(ex);
                    }

                    // Module icon URLs, filled by the thumbnail step and reused by the subtitle
                    // icon step so they are looked up at most once per bind.
                    ArrayList<String> modIcons = null;

                    try {
                        // === Feed Image
                        if (holder.thumbImage != null && holder.thumbImage.getVisibility() == View.VISIBLE) {
                            // Requests in priority order. Fresco shows the first one that loads,
                            // so the article image wins and the module icons serve as fallbacks.
                            List<ImageRequest> imageRequests = new ArrayList<>();

                            // Article Feed Image
                            if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
                                // Only http(s) article thumbnails are requested. Progressive
                                // rendering and local previews are off, so the image appears
                                // whole.
                                ImageRequest imageRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(item.getThumbnail()))
                                        .setLocalThumbnailPreviewsEnabled(false)
                                        .setProgressiveRenderingEnabled(false)
                                        .setResizeOptions(largeResizeOptions)
                                        .build();

                                imageRequests.add(imageRequest);
                            }

                            // Module Image as fallback for the article image
                            if (holder.thumbImage != null && holder.thumbImage.getVisibility() == View.VISIBLE) {
                                // Looks up the feed's module and its small icon URLs, added after
                                // the article image as lower-priority sources.
                                Module mod = moduleMap.get(feed.getModuleId());
                                modIcons = this.context.getModuleIconUrls(mod, feed, FeedItemUtil.IconSizeType.Small);
                            }

                            // Each icon URL gets its own guard, so one URL that fails to build
                            // drops only that request.
                            if (modIcons != null) {
                                for (String modIcon : modIcons) {
                                    try {
                                        ImageRequest modImageRequest = ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(modIcon))
                                                .setLocalThumbnailPreviewsEnabled(false)
                                                .setResizeOptions(largeResizeOptions)
                                                .build();

                                        imageRequests.add(modImageRequest);
                                    } catch (Exception ex) {
                                        ErrorLogger.log(ex);
                                    }
                                }
                            }

                            // With no request at all, the existing controller is kept unchanged.
                            if (holder.thumbImage != null && imageRequests.size() > 0) {
                                ImageRequest[] requestArray = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

                                // Passing the old controller lets Fresco reuse it for the recycled
                                // view. The false argument allows every request to use the
                                // network, not just the cache.
                                DraweeController controller =
                                        Fresco.newDraweeControllerBuilder()
                                                .setFirstAvailableImageRequests(requestArray, false)
                                                .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                                .setOldController(holder.thumbImage.getController())
                                                .build();

                                holder.thumbImage.setController(controller);
                            }
                        }
                    } catch(Exception ex) {
                        // Replaces whatever a recycled row left in the view with the pixel asset.
                        holder.thumbImage.setImageURI(pixelUri);
                        ErrorLogger.log(ex);
                    }

                    // === Cover Images
                    if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") && item.getThumbnail2() != null && item.getThumbnail2().startsWith("http")) {
                        // Large 1st
                        if (holder.thumbImage1 != null) {
                            // Covers bind only when both thumbnail1 and thumbnail2 are http URLs,
                            // a stricter test than getItemViewType's non-null check, so a card row
                            // can end up with both covers hidden. Each cover has its own guard,
                            // and a failure puts the pixel asset in that view only.
                            try {
                                holder.thumbImage1.setVisibility(View.VISIBLE);

                                ImageRequest imageRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(item.getThumbnail1()))
                                        .setLocalThumbnailPreviewsEnabled(false)
                                        .setProgressiveRenderingEnabled(false)
                                        .setResizeOptions(largeResizeOptions)
                                        .build();

                                ImageRequest[] requestArray = new ImageRequest[] {
                                        imageRequest
                                };

                                DraweeController controller =
                                        Fresco.newDraweeControllerBuilder()
                                                .setFirstAvailableImageRequests(requestArray)
                                                .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                                .setOldController(holder.thumbImage1.getController())
                                                .build();

                                holder.thumbImage1.setController(controller);
                            } catch (Exception ex) {
                                holder.thumbImage1.setImageURI(pixelUri);
                                ErrorLogger.log(ex);
                            }
                        }

                        // Large 2nd
                        if (holder.thumbImage2 != null) {
                            try {
                                holder.thumbImage2.setVisibility(View.VISIBLE);

                                ImageRequest imageRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(item.getThumbnail2()))
                                        .setLocalThumbnailPreviewsEnabled(false)
                                        .setProgressiveRenderingEnabled(false)
                                        .setResizeOptions(largeResizeOptions)
                                        .build();

                                ImageRequest[] requestArray = new ImageRequest[] {
                                        imageRequest
                                };

                                DraweeController controller =
                                        Fresco.newDraweeControllerBuilder()
                                                .setFirstAvailableImageRequests(requestArray)
                                                .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                                .setOldController(holder.thumbImage2.getController())
                                                .build();

                                holder.thumbImage2.setController(controller);
                            } catch (Exception ex) {
                                holder.thumbImage2.setImageURI(pixelUri);
                                ErrorLogger.log(ex);
                            }
                        }
                    } else {
                        // Both covers are hidden only when the layout has both views.
                        if (holder.thumbImage1 != null && holder.thumbImage2 != null) {
                            holder.thumbImage1.setVisibility(View.GONE);
                            holder.thumbImage2.setVisibility(View.GONE);
                        }
                    }

                    // === Title
                    if (!titleOnly) {
                        // Everything up to applyItemStyle runs only when titleOnly is false.
                        if (holder.titleText != null) {
                            holder.titleText.setText(item.getTitle());
                        }

                        // === Subtitle
                        if (holder.subtitleText != null) {
                            // The publisher line needs a known feed, a non-blank feed title and
                            // the feed's show-publisher flag. Otherwise it is hidden.
                            if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() != 0 && feed.getIsShowPublisher()) {
                                if (holder.subtitleLayout != null) {
                                    holder.subtitleLayout.setVisibility(View.VISIBLE);
                                }
                                holder.subtitleText.setText(feed.getTitle());
                                holder.subtitleText.setVisibility(View.VISIBLE);

                                // === Subtitle Icon
                                if (holder.subtitleIcon != null) {
                                    // Reuses the thumbnail step's URLs when it ran. Otherwise, for
                                    // example when the thumbnail was hidden, the module is looked
                                    // up here, with a null module id giving a null module.
                                    if (modIcons == null) {
                                        Module mod = feed.getModuleId() != null ? moduleMap.get(feed.getModuleId()) : null;
                                        modIcons = this.context.getModuleIconUrls(mod, feed, FeedItemUtil.IconSizeType.Small);
                                    }

                                    if (modIcons != null) {
                                        List<ImageRequest> imageRequests = new ArrayList<>();
                                        for (String modIcon : modIcons) {
                                            try {
                                                ImageRequest modImageRequest = ImageRequestBuilder
                                                        .newBuilderWithSource(Uri.parse(modIcon))
                                                        .setLocalThumbnailPreviewsEnabled(false)
                                                        .setResizeOptions(smallResizeOptions)
                                                        .build();

                                                imageRequests.add(modImageRequest);
                                            } catch (Exception ex) {
                                                ErrorLogger.log(ex);
                                            }
                                        }

                                        // With URLs but no buildable request, the icon becomes
                                        // INVISIBLE so it keeps its space. With no URLs at all it
                                        // becomes GONE.
                                        if (imageRequests.size() > 0) {
                                            ImageRequest[] requestArray = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

                                            DraweeController controller =
                                                    Fresco.newDraweeControllerBuilder()
                                                            .setFirstAvailableImageRequests(requestArray, false)
                                                            .setAutoPlayAnimations(false)
                                                            .setOldController(holder.subtitleIcon.getController())
                                                            .build();

                                            holder.subtitleIcon.setController(controller);

                                            holder.subtitleIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.subtitleIcon.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        if (holder.subtitleIcon != null) {
                                            holder.subtitleIcon.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } else {
                                // Hides the whole subtitle row when the layout has one, and
                                // otherwise just the text.
                                if (holder.subtitleLayout != null) {
                                    holder.subtitleLayout.setVisibility(View.GONE);
                                } else {
                                    holder.subtitleText.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (holder.subtitleLayout != null) {
                                holder.subtitleLayout.setVisibility(View.GONE);
                            }
                        }

                        if (holder.snippetText != null) {
                            holder.snippetText.setText(item.getSnippet());
                        }

                        if (holder.starIcon != null) {
                            // Starred items show the star in the accent colour.
                            if (item.getIsStar()) {
                                holder.starIcon.setVisibility(View.VISIBLE);
                                holder.starIcon.setColorFilter(context.themeManager.getAccentColor());
                            } else {
                                holder.starIcon.setVisibility(View.GONE);
                            }
                        }

                        if (holder.podcastIcon != null) {
                            // An enclosure link marks a media item. A type containing "video", in
                            // any case, gets the movie icon and anything else the audio icon. The
                            // type is read without a null check, so a missing type throws into the
                            // outer guard.
                            if (item.getEnclosureLink() != null) {
                                holder.podcastIcon.setVisibility(View.VISIBLE);

                                if (item.getEnclosureType().toLowerCase().contains("video")) {
                                    holder.podcastIcon.setImageResource(R.drawable.status_movie);
                                } else {
                                    holder.podcastIcon.setImageResource(R.drawable.status_audio);
                                }
                            } else {
                                holder.podcastIcon.setVisibility(View.GONE);
                            }
                        }

                        if (holder.progressBar != null) {
                            if (item.getEnclosureLink() != null) {
                                // The bar's maximum is the duration when it is positive, and 1
                                // otherwise. With duration 3600 and position 900 the bar shows a
                                // quarter full. The bar appears only when a current position has
                                // been saved.
                                if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                    holder.progressBar.setMax(item.getEnclosureDuration());
                                } else {
                                    holder.progressBar.setMax(1);
                                }

                                if (item.getEnclosureCurrentPosition() != null) {
                                    holder.progressBar.setProgress(item.getEnclosureCurrentPosition());
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }

                        if (item.getPubDate() == null) {
                            // INVISIBLE, not GONE, keeps the date's space so the row keeps its
                            // alignment.
                            if (holder.pubDateText != null) {
                                holder.pubDateText.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Relative time rounded to whole minutes with abbreviated units,
                            // measured against the clock at bind time, so it only updates when the
                            // row is bound again.
                            CharSequence relTime = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
                            if (holder.pubDateText != null) {
                                holder.pubDateText.setText(relTime);
                                // A missing feed still shows the date. A known feed shows it only
                                // when its show-pub-date flag is set.
                                if (feed == null || feed.getIsShowPubDate()) {
                                    holder.pubDateText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.pubDateText.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Comments are always hidden in this adapter.
                        if (holder.commentsText != null && holder.commentsIcon != null) {
                            // Hide comments
                            holder.commentsText.setVisibility(View.GONE);
                            holder.commentsIcon.setVisibility(View.GONE);
                        }

                        // Download UI
                        if (holder.downloadWrap != null) {
                            // -2 means no state is cached yet. The download is looked up once by
                            // media URL and the result is stored on the item, so later binds skip
                            // the lookup. A missing download is cached as -1, which hides the
                            // controls.
                            if (item.DownloadState == -2) {
                                // State was not cached, Try to compute
                                Download download = null;
                                // The tracker can be null, and an item without a media URL is
                                // treated the same as one without a download.
                                DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                if (item.getMediaUrl() != null && tracker != null) {
                                    download = tracker.getDownload(item.getMediaUrl());
                                }

                                if (download != null) {
                                    // Copies ExoPlayer's download state and percentage onto the
                                    // item. These cached values then drive the UI below until
                                    // something else updates the item's fields.
                                    item.DownloadState = download.state;
                                    item.PercentDownloaded = download.getPercentDownloaded();
                                } else {
                                    item.DownloadState = -1;
                                }
                            }

                            // Any non-negative cached value is an ExoPlayer download state, and it
                            // shows the download controls.
                            if (item.DownloadState >= 0) {
                                // A completed download shows the outline icon in the secondary
                                // colour with no progress ring.
                                if (item.DownloadState == Download.STATE_COMPLETED) {
                                    holder.downloadIcon.setImageResource(chuangyuan.ycj.videolibrary.R.drawable.arrow_down_circle_outline);
                                    holder.downloadIcon.setColorFilter(context.themeManager.getSecondaryColor());
                                    holder.downloadProgress.setVisibility(View.GONE);
                                } else if (item.DownloadState == Download.STATE_DOWNLOADING) {
                                    // Casting truncates the percentage, so 42.9 becomes 42.
                                    int percent = (int) item.PercentDownloaded;
                                    // A recycled indicator may show a higher value from another
                                    // item, so a drop snaps there without animation. A rise
                                    // animates, and an equal value is left alone.
                                    if (holder.downloadProgress.getProgress() > percent) {
                                        // progress went back, reset without animation
                                        holder.downloadProgress.setAnimationEnabled(false);
                                        holder.downloadProgress.setCurrentProgress(percent);
                                    } else if (holder.downloadProgress.getProgress() < percent) {
                                        holder.downloadProgress.setAnimationEnabled(true);
                                        holder.downloadProgress.setCurrentProgress(percent);
                                    }

                                    // From 1% up, the ring shows in the accent colour next to the
                                    // downward arrow. At 0% the ring is hidden and the plain
                                    // outline icon shows.
                                    if (percent > 0) {
                                        if (holder.downloadProgress.getVisibility() != View.VISIBLE) {
                                            holder.downloadProgress.setVisibility(View.VISIBLE);
                                            holder.downloadProgress.setProgressColor(context.themeManager.getAccentColor());
                                        }

                                        holder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline_down);
                                        holder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    } else {
                                        if (holder.downloadProgress.getVisibility() != View.GONE) {
                                            holder.downloadProgress.setVisibility(View.GONE);
                                        }

                                        holder.downloadIcon.setImageResource(chuangyuan.ycj.videolibrary.R.drawable.arrow_down_circle_outline);
                                        holder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    }
                                } else if (item.DownloadState == Download.STATE_QUEUED) {
                                    // Queued downloads show a clock icon with no progress ring.
                                    holder.downloadIcon.setImageResource(R.drawable.clock_check_outline);
                                    holder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    holder.downloadProgress.setVisibility(View.GONE);
                                } else {
                                    // Every other download state (stopped, failed, removing,
                                    // restarting) shows the plain outline icon.
                                    holder.downloadIcon.setImageResource(chuangyuan.ycj.videolibrary.R.drawable.arrow_down_circle_outline);
                                    holder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    holder.downloadProgress.setVisibility(View.GONE);
                                }

                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                holder.downloadWrap.setVisibility(View.VISIBLE);
                            } else {
                                // No download, cached as -1, hides the wrapper, icon and ring
                                // together.
                                holder.downloadWrap.setVisibility(View.GONE);
                                holder.downloadIcon.setVisibility(View.GONE);
                                holder.downloadProgress.setVisibility(View.GONE);
                            }
                        }

                        // Media items show their duration text. DateFormatter.formatDuration
                        // receives the duration even when it is null.
                        if (holder.podcastLayout != null && holder.podcastText != null) {
                            if (item.getEnclosureLink() != null) {
                                holder.podcastLayout.setVisibility(View.VISIBLE);
                                holder.podcastText.setText(DateFormatter.formatDuration(item.getEnclosureDuration()));
                            } else {
                                holder.podcastLayout.setVisibility(View.GONE);
                            }
                        }

                        // Tablets scale every text size by 1.2, so the 17dp title becomes 20.4dp.
                        float fontFactor = 1;
                        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                            fontFactor = 1.2f;
                        }

                        if (holder.snippetText != null) {
                            // The user's item display setting decides the snippet. Classic simple
                            // hides it, classic rich shows it, and any other setting uses the
                            // thumbnail rule below.
                            if (context.settings.getItemDisplayType() == FeedItemUtil.ItemDisplayType.ClassicSimple) {
                                holder.snippetText.setVisibility(View.GONE);
                            } else if (context.settings.getItemDisplayType() == FeedItemUtil.ItemDisplayType.ClassicRich) {
                                holder.snippetText.setVisibility(View.VISIBLE);
                            } else {
                                // In the magazine card light layout a thumbnail and a snippet are
                                // not shown together. A thumbnail hash or a visible thumbnail
                                // hides the snippet.
                                if (itemLayoutId == R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || holder.thumbImage.getVisibility() == View.VISIBLE)) {
                                    // Hide the snippet if theres a thumbnail
                                    holder.snippetText.setVisibility(View.GONE);
                                } else {
                                    holder.snippetText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        if(holder.articleIcon != null){
                            // Only an article whose download is pending shows the red article
                            // icon. Completed and every other status hide it.
                            if(item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted){
                                holder.articleIcon.setVisibility(View.GONE);
                            } else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                holder.articleIcon.setImageResource(R.drawable.article_red);
                                holder.articleIcon.setVisibility(View.VISIBLE);
                            } else{
                                holder.articleIcon.setVisibility(View.GONE);
                            }
                        }

                        // === Scale
                        if (holder.titleText != null) {
                            // Sizes are set on every bind, in dp, so a recycled row never keeps
                            // sizes from another configuration. They are only applied when the
                            // layout has a title.
                            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f * fontFactor);
                            if (holder.subtitleText != null) {
                                holder.subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f * fontFactor);
                            }
                            if (holder.snippetText != null) {
                                holder.snippetText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f * fontFactor);
                            }
                            if (holder.pubDateText != null) {
                                holder.pubDateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f * fontFactor);
                            }
                            if (holder.podcastText != null) {
                                holder.podcastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f * fontFactor);
                            }
                        }

                        // The theme manager styles the texts and the card or frame from the read
                        // flag and the layout style, after all visibility and size changes above.
                        context.themeManager.applyItemStyle(item.getIsRead(), holder.titleText, holder.pubDateText, holder.snippetText, holder.podcastText, holder.subtitleText, null, null, null, holder.cardView, holder.frameLayout, this.layoutStyle);
                    }
                    else {
                        // Title-only rows set just the title, coloured by read state.
                        if (holder.titleText != null) {
                            holder.titleText.setText(item.getTitle());
                            holder.titleText.setVisibility(View.VISIBLE);
                            // Unread titles use the title colour and read titles the dimmer footer
                            // colour.
                            if (item.getIsRead() == false) {
                                holder.titleText.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                            } else {
                                holder.titleText.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
                            }
                        }
                    }

                    // Runs for both branches, so title-only rows also get their star.
                    if (holder.starIcon != null) {
                        if (item.getIsStar()) {
                            holder.starIcon.setVisibility(View.VISIBLE);
                            holder.starIcon.setColorFilter(context.themeManager.getAccentColor());
                        } else {
                            holder.starIcon.setVisibility(View.GONE);
                        }
                    }

                    if (holder.mediaInfo != null) {
                        // The duration badge shows only on media items whose thumbnail is visible,
                        // and its text only when the duration is positive.
                        if (item.getEnclosureLink() != null && holder.thumbImage.getVisibility() == View.VISIBLE) {
                            holder.mediaInfo.setVisibility(View.VISIBLE);

                            if (item.getEnclosureDuration() != null && (item.getEnclosureDuration() > 0)) {
                                holder.mediaInfoText.setVisibility(View.VISIBLE);
                                holder.mediaInfoText.setText(DateFormatter.formatDuration(item.getEnclosureDuration()));
                            } else {
                                holder.mediaInfoText.setVisibility(View.GONE);
                            }
                        } else {
                            holder.mediaInfo.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creates the view for a type chosen by getItemViewType. withExtraPadding makes both
        // spacer variants 46dp taller.
        int extraHeight = withExtraPadding ? 46 : 0;

        switch(viewType) {
            case -1: {
                // Portrait spacer: 56dp, or 102dp with the extra padding. The final height adds
                // topOffset in pixels.
                int actionBarHeightDp = extraHeight+56;
                int actionBarHeightPx = DimensionUtils.dpToPx(context, actionBarHeightDp);

                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.actionbar_adapter_item,
                        parent,
                        false);
                // The height is set here in code, replacing the inflated layout's params, so the
                // spacer always matches the action bar height plus topOffset.
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        actionBarHeightPx+topOffset));
                // The minimum excludes topOffset, so the spacer never shrinks below the action bar
                // itself.
                view.setMinimumHeight(actionBarHeightPx);

                ActionBarHolder holder = new ActionBarHolder(view);
                return holder;
            }

            // Landscape spacer: 48dp, or 94dp with the extra padding, built the same way as the
            // portrait one.
            case -2: {
                int actionBarHeightDp = extraHeight+48;
                int actionBarHeightPx = DimensionUtils.dpToPx(context, actionBarHeightDp);

                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.actionbar_adapter_item,
                        parent,
                        false);
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        actionBarHeightPx+topOffset));
                view.setMinimumHeight(actionBarHeightPx);

                ActionBarHolder holder = new ActionBarHolder(view);
                return holder;
            }

            // The ad view is built in code by AdUtil and filled later by an ad loader during
            // binding.
            case 0: {
                View adView = AdUtil.createAdView(this.context);
                AdHolder holder = new AdHolder(adView);
                return holder;
            }

            // Every type for items that lack any of the thumbnails inflates itemLayoutId.
            case 1:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31:
            {
                // === Items without all thumbnails
                View listView = LayoutInflater.from(parent.getContext()).inflate(
                        this.itemLayoutId,
                        parent,
                        false);

                // The holder looks up its views once here, so binding never has to call
                // findViewById.
                FeedItemHolder listHolder = new FeedItemHolder(listView);

                // The progress colour is applied once at creation with SRC_IN, so binding does not
                // have to tint the bar.
                if (listHolder.progressBar != null) {
                    listHolder.progressBar.getProgressDrawable().setColorFilter(
                            this.context.themeManager.getProgressColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                return listHolder;
            }

            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 30:
            {
                // === Items with all thumbnails
                View cardView = LayoutInflater.from(parent.getContext()).inflate(
                        this.cardLayoutId,
                        parent,
                        false);

                // Every type for items with all three thumbnails inflates cardLayoutId, with the
                // same one-time progress tint.
                FeedItemHolder cardHolder = new FeedItemHolder(cardView);
                if (cardHolder.progressBar != null) {
                    cardHolder.progressBar.getProgressDrawable().setColorFilter(
                            this.context.themeManager.getProgressColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                }
                return cardHolder;
            }

            // Returns null for any view type that getItemViewType never produces.
            default:
                return null;
        }
    }
}
