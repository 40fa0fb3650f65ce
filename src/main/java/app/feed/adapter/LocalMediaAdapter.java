package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DateFormatter;
import app.main.util.ImageCacheUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.scifi.movies.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for local media. Each item's numeric type is used directly as its view type: 0 is a
 * group header and any other value is a file row.
 */
public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final ApplicationContext context;
	public List<MediaStoreItem> items;
	public final int itemLayout;
	public final ResizeOptions imageSize;

	// Provide a suitable constructor (depends on the kind of dataset)
	public LocalMediaAdapter(ApplicationContext ctx, List<MediaStoreItem> items, int resource) {
		context = ctx;
		this.items = items;
		itemLayout = resource;
		// Fixed at 200 and 200; unlike the other adapters, it is not passed through DimensionUtils.
		imageSize = new ResizeOptions(200, 200);
	}

	/**
	 * Returns null when there is no list. An out-of-range position still throws.
	 */
	public MediaStoreItem getItem(int position) {
		if (items == null)
			return null;
		else
			return items.get(position);
	}
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class FileViewHolder extends RecyclerView.ViewHolder {
		public TextView fileName;
		public TextView duration;
		public SimpleDraweeView image;
		
		public FileViewHolder(View view) {
			super(view);
			fileName = view.findViewById(R.id.media_file_name);
			image = view.findViewById(R.id.media_file_image);
			duration = view.findViewById(R.id.media_folder_duration);
		}
	}

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView groupTitle;
		
		public GroupViewHolder(View view) {
			super(view);
			groupTitle = view.findViewById(R.id.group_ba_title);
		}
	}

	@Override
	public int getItemCount() {
		if (items == null)
			return 0;
		else
			return items.size();
	}
	
	/**
	 * The stored type is returned unchanged. onCreateViewHolder treats only 0 as a group, so every
	 * other value becomes a file row.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if (this.getItemViewType(position) == 0) {
			GroupViewHolder h = (GroupViewHolder)holder;
			h.groupTitle.setText(items.get(position).name);
		} else {
			FileViewHolder h = (FileViewHolder)holder;
			MediaStoreItem item = items.get(position);

			if (item != null) {
				h.fileName.setText(item.name);
				h.fileName.setVisibility(View.VISIBLE);
				
				h.duration.setText(DateFormatter.formatDuration(item.duration));
				h.duration.setVisibility(View.VISIBLE);
			} else {
				h.fileName.setVisibility(View.GONE);
				h.duration.setVisibility(View.GONE);
			}
			
			if (h.fileName != null) {
				if (this.context.themeManager.isDarkTheme()) {
					h.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
					h.duration.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
				} else {
					h.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
					h.duration.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
				}
			}

			// Requests are passed in a fixed order. The local file comes first. The item's
			// thumbnail URL follows when it is non-empty. Last is the URL that
			// context.getThumbnailUrl builds from the name.
			List<ImageRequest> requests = new ArrayList<ImageRequest>();
			final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
			requests.add(ImageRequestBuilder.newBuilderWithSource(fileUri).setResizeOptions(imageSize).build());
			if (!TextUtils.isEmpty(item.thumbnailUrl)) {
				requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl)).setResizeOptions(imageSize).build());
			}
			requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name))).setResizeOptions(imageSize).build());
			
			ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);
			
			DraweeController dc = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requestArray, false).setAutoPlayAnimations(false)
					.setOldController(h.image.getController())
					.setImageOriginListener(new ImageOriginListener(){

						// Once the image is drawn, keep the local file in the image cache
						@Override
						public void onImageLoaded(String id, int imageOrigin, boolean successful, String ultimateProducerName) {
							// Checking isCached first stops repeated callbacks from storing the
							// same entry again. Both the key and the stored value are derived from
							// the file URI string.
							if (!ImageCacheUtils.isCached(fileUri))
								ImageCacheUtils.store(ImageCacheUtils.getCacheKey(fileUri.toString()), fileUri.toString());
						}
					})
					.build();

			h.image.setController(dc);
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// Group rows use their own layout, and the bar tag is tinted with the theme's primary
		// color once at creation.
		if (viewType == 0) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.media_local_header, parent, false);

			GroupViewHolder vh = new GroupViewHolder(v);
			
			v.findViewById(R.id.group_bar_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());
			return vh;
		} else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(itemLayout, parent, false);

			FileViewHolder vh = new FileViewHolder(v);
			return vh;
		}
	}
}
