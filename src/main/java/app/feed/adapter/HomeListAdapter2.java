/*
 * Fills a RecyclerView with home feed entries as two row kinds: a header row, chosen by each
 * item's header flag, and a content card with a title, a badge and a rounded thumbnail.
 * getItemViewType returns 0 or 1 from that flag, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder casts by the same flag. The adapter works on the caller's own list:
 * removeItem and replaceItems change it in place and notify RecyclerView. The header layout,
 * thumbnail size, text size and thumbnail rounding are fixed when the adapter or each holder is
 * created. getItemId supplies row ids, with special values for an id-less first or last entry.
 */
package app.feed.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ErrorLogger;
import app.main.feed.HomeFeed;
import app.util.DimensionUtils;
import app.main.util.ImageCacheUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.scifi.movies.app.R;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public ApplicationContext context;
	public List<HomeFeed.FeedItem> items;
	public int itemLayout;
	public ResizeOptions imageSize;
	/**
	 * When true, header rows inflate home_list_header_footer; when false, they inflate the
	 * _notabbar variant.
	 */
	public boolean showHeader;
	public int textSize;

	// Provide a suitable constructor (depends on the kind of dataset)
	public HomeListAdapter2(ApplicationContext context, List<HomeFeed.FeedItem> items, int itemLayout, boolean showHeader) {
		this.context = context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.showHeader = showHeader;
		
		// Thumbnails decode to a 144dp square, converted to pixels once.
		int size = DimensionUtils.dpToPx(context, 144);
		this.imageSize = new ResizeOptions(size, size);
		
		// The title is 13 dip, or (int)(13 * 1.2) = 15 on tablets.
		this.textSize = 13;
		if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
			this.textSize = (int)(this.textSize * 1.2f);
		}
	}

	public HomeFeed.FeedItem getItem(int position) {
		return this.items.get(position);
	}

	/**
	 * Only the first equal entry is removed. A null list, a null item, or an item that is not
	 * present is ignored.
	 */
	public void removeItem(HomeFeed.FeedItem item) {
		if (this.items == null || item == null) return;
		
		int index = this.items.indexOf(item);
		if (index >= 0) {
            this.items.remove(index);
            // notifyItemRemoved drops the row. The range change then rebinds rows from the removed
            // index onward, since their positions have shifted down by one.
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, this.items.size());
		}
	}
	
	public void replaceItems(List<HomeFeed.FeedItem> items) {
		// The diff is computed while this.items still holds the old entries. The argument must be
		// a different list object, because clear runs before addAll.
		DiffUtil.calculateDiff(new HomeItemDiffCallback(items, this.items)).dispatchUpdatesTo(this);

		this.items.clear();
		this.items.addAll(items);
	}
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public MaterialCardView cardView;
		public TextView title;
		public SimpleDraweeView thumb;
		public LinearLayout thumbWrap;
		public TextView subtitle;
		public Badge badge;

		public ItemViewHolder(View view) {
			super(view);
			cardView = view.findViewById(R.id.card_view);
			title = view.findViewById(R.id.home_item_title);
			subtitle = view.findViewById(R.id.home_item_subtitle);
			thumb = view.findViewById(R.id.home_item_thumb);
			thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);
			
			// Only shadow, offset and target are set here; the badge colors come from the theme
			// manager in onCreateViewHolder.
			badge = new QBadgeView(view.getContext())
					.setShowShadow(false)
					.setGravityOffset(0, 0, true)
					.bindTarget(thumbWrap);
		}
	}
	
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		
		public HeaderViewHolder(View view) {
			super(view);
		}
	}

	@Override
	public int getItemCount() {
		if (this.items != null)
			return this.items.size();
		else
			return 0;
	}
	
	@Override
    public long getItemId(int position) {
		// For example, with ten items whose first and last ids are null, position 0 gives NO_ID
		// (-1) and position 9 gives -2. A null id at any other position throws
		// NullPointerException when it is unboxed. RecyclerView uses these ids only when stable
		// ids are enabled.
		if (position == 0 && this.items.get(position).id == null) {
			return RecyclerView.NO_ID;
		} else if (position == this.items.size() - 1 && this.items.get(position).id == null) {
			return -2;
		} else {
			return this.items.get(position).id;
		}
    }

	
	@Override
	public int getItemViewType(int position) {
		// The header flag alone picks the type: 0 for a header, 1 for a content card.
		if (this.items.get(position).header) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final HomeFeed.FeedItem item = this.items.get(position);
		
		if (item.header) {
			// Dont do anything for header
		} else {
			ItemViewHolder h = (ItemViewHolder)holder;
			h.title.setText(item.title);
			if (this.context.themeManager.isDarkTheme()) {
				h.title.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
			} else {
				h.title.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
			}
			// Size, color and typeface are set on every bind because holders are recycled between
			// rows.
			h.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
			if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
				h.title.setTypeface(null, Typeface.BOLD);
			}
			// A null badge text hides the badge without animation.
			if (item.badgeText == null) {
				h.badge.hide(false);
			} else {
				h.badge.setBadgeText(item.badgeText);
			}
			
			List<ImageRequest> requests = new ArrayList<ImageRequest>();
			List<ImageRequest> upyunRequests = new ArrayList<ImageRequest>();
			if (!item.header) {
				if (item.thumbnails != null && item.thumbnails.size() > 0) {
					for (String thumb : item.thumbnails) {
						try {
							// A thumbnail string that fails to parse or build is logged and
							// skipped, so the remaining thumbnails are still tried.
							Uri uri = Uri.parse(thumb);
							ImageRequest r;
                            // Local previews are off, and decoding is resized to imageSize.
                            r = ImageRequestBuilder.newBuilderWithSource(uri).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(this.imageSize).build();
							requests.add(r);
							
							if (ImageCacheUtils.isCached(uri)) {
								upyunRequests.add(r);
							}
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
						
					}
				}
				ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);
				if (requestArray.length > 0) {
					// Fresco shows the first request, in order, that yields an image, without a
					// cache-only pass first. The old controller is handed over for reuse.
					DraweeController dc = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requestArray, false).setAutoPlayAnimations(false)
							.setOldController(h.thumb.getController())
							.build();
					h.thumb.setController(dc);
					// The view is made visible again because a recycled holder may have had it
					// hidden.
					h.thumb.setVisibility(View.VISIBLE);
				} else {
					// Without a usable thumbnail the image view is removed from the layout.
					h.thumb.setVisibility(View.GONE);
				}
			} else {
				h.thumb.setVisibility(View.GONE);
			}
		}
	}
	
	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
	    
		if (viewType == 0) {
			if (showHeader) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
				HeaderViewHolder vh = new HeaderViewHolder(v);
				return vh;
			} else {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer_notabbar, parent, false);
				HeaderViewHolder vh = new HeaderViewHolder(v);
				return vh;
			}
		} else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(this.itemLayout, parent, false);

			ItemViewHolder vh = new ItemViewHolder(v);
			vh.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
			vh.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());

            // A thumbnail shape setting of 1 gives a circle; any other value gives 10dp rounded
            // corners. This is built once per holder, so a changed setting or theme reaches only
            // holders created afterwards.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);
			if (this.context.settings.getThumbnailShape() == 1) {
                roundingParams.setRoundAsCircle(true);
			} else {
                roundingParams.setCornersRadius(DimensionUtils.dpToPx(this.context, 10));
			}
			// The overlay color paints the area outside the rounded shape, so it uses the dark or
			// light background color that sits behind the card.
			if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
			} else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
			}
            vh.thumb.getHierarchy().setRoundingParams(roundingParams);

			return vh;
		}
	}

}
