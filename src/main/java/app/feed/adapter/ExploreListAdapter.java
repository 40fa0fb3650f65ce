/*
 * Fills a RecyclerView with explore entries drawn as four row kinds: a static header, a group
 * title, a search box, and a content card with a title, a badge and a thumbnail. getItemViewType
 * maps each item's type string to a view type code, onCreateViewHolder inflates the holder for
 * that code, and onBindViewHolder casts to it by repeating the same string tests, so all three
 * must change together. The items list is the caller's own list, held by reference. replaceItems
 * dispatches a diff and then rewrites that list in place. Thumbnail decode size and title text
 * size are fixed once in the constructor.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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

import app.util.ErrorLogger;
import app.main.feed.ExploreHome;
import app.util.DimensionUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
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

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public ApplicationContext context;
	/**
	 * Held by reference, so when replaceItems clears and refills it the caller's list changes too;
	 * the list passed in must therefore be mutable.
	 */
	public List<ExploreHome.ExploreItem> items;
	public int itemLayout;
	public ExploreHome host;
	/**
	 * Square decode size applied to each thumbnail request: 150dp converted to pixels once for the
	 * device.
	 */
	public ResizeOptions imageSize;
	public int textSize;

	// Provide a suitable constructor (depends on the kind of dataset)
	public ExploreListAdapter(ApplicationContext context, ExploreHome host, List<ExploreHome.ExploreItem> items, int itemLayout) {
		this.context = context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.host = host;
		
		int size = DimensionUtils.dpToPx(context, 150);
		this.imageSize = new ResizeOptions(size, size);
		
		// Title size in dip. On a tablet it becomes (int)(13 * 1.2) = (int)15.6 = 15, because the
		// cast drops the fraction.
		this.textSize = 13;
		if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
			this.textSize = (int)(this.textSize * 1.2f);
		}
	}

	/**
	 * There is no bounds or null check, so an out-of-range position or a null list throws.
	 */
	public ExploreHome.ExploreItem getItem(int position) {
		return this.items.get(position);
	}

	public List<ExploreHome.ExploreItem> getItems() {
		return this.items;
	}

	public void refreshItem(ExploreHome.ExploreItem item) {
		if (this.items == null || item == null) return;
		
		// indexOf matches by equals, so only the first equal entry is refreshed; an item that is
		// not in the list does nothing.
		int index = this.items.indexOf(item);
		if (index >= 0) {
			// The item is passed as a payload, but the payload overload of onBindViewHolder is not
			// overridden, so RecyclerView's default rebinds the whole row.
			notifyItemChanged(index, item);
		}
	}
	
	public void replaceItems(List<ExploreHome.ExploreItem> items) {
		// The diff reads both lists before this.items is cleared, so it compares the old contents
		// with the new ones. The argument must be a different list object, because clear runs
		// before addAll and would otherwise empty it.
		DiffUtil.calculateDiff(new ExploreItemDiffCallback(items, this.items)).dispatchUpdatesTo(this);

		this.items.clear();
		this.items.addAll(items);
	}
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public MaterialCardView cardView;
		public RelativeLayout itemRoot;
		public TextView title;
		public SimpleDraweeView thumb;
		public LinearLayout thumbWrap;
		public TextView subtitle;
		public Badge badge;

		public ItemViewHolder(View view) {
			super(view);
			cardView = view.findViewById(R.id.card_view);
			itemRoot = view.findViewById(R.id.home_item_root);
			title = view.findViewById(R.id.home_item_title);
			subtitle = view.findViewById(R.id.home_item_subtitle);
			thumb = view.findViewById(R.id.home_item_thumb);
			thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);

			// The badge attaches to the thumbnail wrapper with no padding, no shadow and zero
			// offset; the true flags mark these values as dp.
			badge = new QBadgeView(view.getContext())
					.setBadgePadding(0, true)
					.setBadgeTextSize(17, true)
					.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
					.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
					.setShowShadow(false)
					.setGravityOffset(0, 0, true)
					.bindTarget(thumbWrap);
			// onCreateViewHolder replaces these resource colors with the theme manager's badge
			// colors, so rows built by this adapter show the theme colors.
			badge.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
			badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));

		}
	}
	
	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView groupTitle;
		
		public GroupViewHolder(View view) {
			super(view);
			groupTitle = view.findViewById(R.id.group_title);
		}
	}
	
	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchEdit;
		
		public SearchViewHolder(View view) {
			super(view);
			searchEdit = view.findViewById(R.id.search_edittext);
		}
	}
	
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		
		/**
		 * The header layout has no bound content, so the holder keeps no view references.
		 */
		public HeaderViewHolder(View view) {
			super(view);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, which gives no rows.
		if (this.items != null)
			return this.items.size();
		else
			return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// For example, type "_GROUP" gives 2, and a null or unknown type gives 1, the content
		// card. onCreateViewHolder switches on these same codes.
		ExploreHome.ExploreItem item = this.items.get(position);
		if (item.type != null && item.type.equals("_HEADER")) {
			return 0;
		} else if (item.type != null && item.type.equals("_GROUP")) {
			return 2;
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			return 3;
		} else {
			return 1;
		}
		
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final ExploreHome.ExploreItem item = this.items.get(position);
		
		// These are the same tests as in getItemViewType, so each cast below matches the holder
		// that onCreateViewHolder built for this position.
		if (item.type != null && item.type.equals("_HEADER")) {
			// Dont do anything for header
		} else if (item.type != null && item.type.equals("_GROUP")) {
			GroupViewHolder h = (GroupViewHolder)holder;
			
			h.groupTitle.setText(item.title);
				
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			final SearchViewHolder h = (SearchViewHolder)holder;
			
	        // In right-to-left layouts the clear icon is placed on the left edge instead of the
	        // right.
	        if (this.context.isRtl()) {
	        	h.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
	        } else {
	        	h.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
	        }
	        // editor action listener
	        h.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                // Only the keyboard search action is consumed: the code hides the soft
	                // keyboard and returns true. Other actions return false, so the default
	                // handling still runs. The typed text is not read here.
	                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	    				InputMethodManager imm = (InputMethodManager) ExploreListAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    				imm.hideSoftInputFromWindow(h.searchEdit.getWindowToken(), 0);
	    				
	                	return true;
	                }
	                return false;
	            }
	        });

	        h.searchEdit.setListener(new ClearableEditText.Listener() {
				
				@Override
				public void didClearText() {
				}
			});
		} else {
			ItemViewHolder h = (ItemViewHolder)holder;
			h.title.setText(item.title);
			// Color, size and typeface are set on every bind because holders are recycled between
			// rows.
			if (this.context.themeManager.isDarkTheme()) {
				h.title.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
			} else {
				h.title.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
			}
			h.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
			if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
				h.title.setTypeface(null, Typeface.BOLD);
			}
			// A null badge text hides the badge without animation. The selection branch below then
			// sets the badge text again.
			if (item.badgeText == null) {
				h.badge.hide(false);
			} else {
				h.badge.setBadgeText(item.badgeText);
			}
			// Selection overrides the badge. Selected items show √ on the selected background;
			// other items get their own badge text and the normal background.
			if (item.selected) {
				h.badge.setBadgeText("\u221a");
				h.itemRoot.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background_selected));
			} else {
				h.badge.setBadgeText(item.badgeText);
				h.itemRoot.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background));
			}

			// One request is built per thumbnail string. A string that fails to parse or build is
			// logged and skipped, so the rest are still tried.
			List<ImageRequest> requests = new ArrayList<ImageRequest>();
			if (item.thumbnails != null && item.thumbnails.size() > 0) {
				for (String thumb : item.thumbnails) {
					try {
						// Local thumbnail previews are off, and decoding is resized to imageSize
						// so large sources are not decoded at full size.
						requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumb)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(this.imageSize).build());
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
					
				}
			}
			ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);
			if (requestArray.length > 0) {
				// Fresco shows the first request, in array order, that yields an image; false
				// skips a cache-only pass first. Passing the old controller lets a recycled view
				// reuse it.
				DraweeController dc = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requestArray, false).setAutoPlayAnimations(false)
						.setOldController(h.thumb.getController())
						.build();
				h.thumb.setController(dc);
				h.thumb.setVisibility(View.VISIBLE);
			} else {
				// With no usable thumbnail the controller is cleared, so a recycled view does not
				// keep the previous row's image. Visibility is left as it was.
				h.thumb.setController(null);
			}

		}
	}
	
	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
	    
		// These codes match getItemViewType: 0 is the header, 2 the group, 3 the search box, and
		// anything else the content card.
		if (viewType == 0) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
			HeaderViewHolder vh = new HeaderViewHolder(v);
			
			return vh;
		} else if (viewType == 2) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
			GroupViewHolder vh = new GroupViewHolder(v);

			// The group tag bar is tinted with the theme's primary color once, when the holder is
			// created, not on each bind.
			v.findViewById(R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());
			return vh;
		} else if (viewType == 3) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
			SearchViewHolder vh = new SearchViewHolder(v);

			return vh;
		} else {
			// create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(this.itemLayout, parent, false);
	
			// Content rows inflate the caller-supplied itemLayout, which must contain every id
			// that ItemViewHolder looks up.
			ItemViewHolder vh = new ItemViewHolder(v);
	
			vh.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
			vh.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
			
			return vh;
		}
	}

}
