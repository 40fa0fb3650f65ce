/*
 * Shows a list of local files in a RecyclerView, one row per File, with its name, last-modified
 * date, size in readable units and an icon chosen from its MIME type. Rows are inflated from the
 * layout id given to the constructor. onBindViewHolder reads the shared files list through
 * getItem, and removeFile edits that same list and notifies the view. Taps on a row's menu button
 * go to the OnFileClickListener set through setListener, along with the position captured at bind
 * time. Image and video files get a Fresco thumbnail loaded from the file URI, and other types get
 * a fixed icon.
 */
package app.feed.adapter;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.scifi.movies.spedjsulyjcjupw.R;

import app.util.DateFormatter;
import app.util.ErrorLogger;
import app.util.DimensionUtils;
import app.util.MimeTypes;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Square bound of 150dp, converted to pixels for this context's density and computed once in
     * the constructor.
     */
    public ResizeOptions resizeOptions;
    public ApplicationContext context;
    /**
     * May be null, in which case menu clicks are ignored.
     */
    public OnFileClickListener listener;
    /**
     * Held by reference, so removeFile also changes the caller's list; a null list counts as empty
     * in getItemCount.
     */
    public List<File> files;
    /**
     * Layout inflated for every row; it must contain the views that FileViewHolder looks up.
     */
    public int layoutRes;

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutRes) {
        this.context = context;
        this.files = files;
        this.layoutRes = layoutRes;
        int size = DimensionUtils.dpToPx(this.context, 150f);
        resizeOptions = new ResizeOptions(size, size);
    }

    /**
     * Returns null only when no list is set; an index outside the list goes to List.get unchanged.
     */
    public File getItem(int index) {
        if (files != null) {
            File file = files.get(index);
            return file;
        }

        return null;
    }

    /**
     * The file is found with indexOf, so equals decides the match and only the first matching
     * entry is removed. Besides announcing the removal, this asks the rows from that index onward
     * to rebind, because each row's menu listener holds the position it was bound with, and those
     * positions shift down by one.
     */
    public void removeFile(File file) {
        if (files == null || file == null) return;

        int index = files.indexOf(file);
        if (index >= 0) {
            files.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, files.size());
        }
    }

    public void setListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (files != null)
            return files.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates FileViewHolder instances.
        FileViewHolder viewHolder = (FileViewHolder) holder;

        try {
            // A new listener is set on every bind, so a recycled row reports its current position
            // rather than the one from its previous item.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position, v);
                }
            });

            File file = getItem(position);

            // Colours are set on every bind, so a theme change reaches rows as they are rebound.
            if (context.themeManager.isDarkTheme()) {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                viewHolder.modified.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                viewHolder.size.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                viewHolder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                viewHolder.modified.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                viewHolder.size.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = file != null ? file.getName() : "";
            viewHolder.title.setText(title);

            // The date is formatted by DateFormatter with a null third argument. An exception from
            // here down to the icon is caught and logged below, and the views not yet set keep
            // what the recycled row showed before.
            String modified = DateFormatter.format(this.context, new Date(file.lastModified()), null);
            viewHolder.modified.setText(modified);

            // Sizes use binary steps, and the #.# pattern keeps at most one decimal and drops a
            // trailing zero. For example, 1572864 bytes is over 1024*1024 and shows as 1.5 plus
            // the short megabyte string, and 2048 shows as 2 kilobytes. Exactly 1024 is not over
            // 1024, so it stays in bytes as 1024.
            String sizeFormat = "";
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            if (file.length() > 1024 * 1024) {
                sizeFormat = String.format("%s", decimalFormat.format(file.length() / (1024.0 * 1024.0))) + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (file.length() > 1024) {
                sizeFormat = String.format("%s", decimalFormat.format(file.length() / 1024.0)) + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                sizeFormat = String.format("%s", decimalFormat.format(file.length())) + " " + context.getResources().getString(R.string.bytes);
            }

            viewHolder.size.setText(sizeFormat);

            /* Icon */
            String type = MimeTypes.getMimeType(file.getPath());
            // The MIME type comes from the path. A null type gets the generic tinted icon, as does
            // any type not matched below. Matching is by substring, and audio is tested before
            // image and video.
            if (type != null) {
                if (type.contains("audio")) {
                    viewHolder.icon.setImageResource(R.drawable.ic_audio);
                    viewHolder.icon.clearColorFilter();
                } else if (type.contains("image") || type.contains("video")) {
                    // Image and video files are shown through Fresco from a file URI, with
                    // progressive rendering and local thumbnail previews turned off.
                    Uri uri = Uri.fromFile(file);
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                            .setProgressiveRenderingEnabled(false)
                            .setLocalThumbnailPreviewsEnabled(false)
                            .build();

                    AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    // Passing the recycled view's current controller lets Fresco reuse it instead
                    // of building a new one.
                    controllerBuilder.setOldController(viewHolder.icon.getController());
                    controllerBuilder.setImageRequest(imageRequest);
                    // Animated images are shown without playing.
                    controllerBuilder.setAutoPlayAnimations(false);
                    // The listener adds nothing beyond the base behaviour; failures and
                    // intermediate images are ignored.
                    controllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }

                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        }
                    });
                    viewHolder.icon.setController(controllerBuilder.build());
                    // The tint from the generic-icon branch is cleared, because this view may have
                    // been recycled from such a row.
                    viewHolder.icon.clearColorFilter();
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // The generic icon gets a fixed colour filter with alpha 200.
                    viewHolder.icon.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                viewHolder.icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                viewHolder.icon.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);

        // Every row uses FileViewHolder whatever the view type, and onBindViewHolder relies on
        // that.
        return new FileViewHolder(v);
    }

    /**
     * Caches the row's views so that binding does not search the view hierarchy each time.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView modified;
        public TextView size;
        public SimpleDraweeView icon;
        public ImageView menuButton;

        public FileViewHolder(View v) {
            super(v);
            // The title and icon ids come from com.just.agentweb.R, the others from the app's R. A
            // view missing from the layout leaves its field null.
            title = v.findViewById(com.just.agentweb.R.id.title);
            modified = v.findViewById(R.id.modified);
            size = v.findViewById(R.id.size);
            icon = v.findViewById(com.just.agentweb.R.id.icon);
            menuButton = v.findViewById(R.id.context);
        }
    }

    public interface OnFileClickListener {
        /**
         * Receives the position captured when the row was bound and the menu button view that was
         * clicked.
         */
        void onItemClick(int position, View view);
    }
}
