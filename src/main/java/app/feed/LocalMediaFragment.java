/*
 * Scans shared storage for audio and video on a BackgroundTask and shows the result as a flat list
 * of folder headers and file rows. scan walks the tree with collect, groups the media files by the
 * folder that holds them and builds the rows. onPostExecute then refills, on the main thread, the
 * list the adapter was built with. Reading each file's length opens it with
 * MediaMetadataRetriever, which is why the whole scan stays off the main thread.
 */
package app.feed;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.BackgroundTask;
import app.feed.adapter.LocalMediaAdapter;
import app.util.ErrorLogger;
import app.util.MimeTypes;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The LocalMedia module: the audio and video files in the device's shared storage, under a header
 * for each folder, with the length read from each file.
 */
public class LocalMediaFragment extends Fragment {
    private LocalMediaAdapter adapter;
    private final List<MediaStoreItem> items = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_fragment, container, false);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        adapter = new LocalMediaAdapter(appContext, items, R.layout.media_local_item);
        RecyclerView recyclerView = view.findViewById(R.id.lists_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The adapter starts on the empty items list, so the screen shows nothing until the scan
        // finishes.
        BackgroundTask<File, Void, List<MediaStoreItem>> scanTask = new BackgroundTask<File, Void, List<MediaStoreItem>>() {
            @Override
            public List<MediaStoreItem> doInBackground(File... roots) {
                return scan(roots[0]);
            }

            @Override
            public void onPostExecute(List<MediaStoreItem> found) {
                // Clearing first replaces the rows instead of appending to them, and
                // notifyDataSetChanged then redraws them all.
                items.clear();
                items.addAll(found);
                adapter.notifyDataSetChanged();
            }
        };
        scanTask.execute(Environment.getExternalStorageDirectory());
        return view;
    }

    /** A header row for each folder that holds media, then a row for each of its media files. */
    private static List<MediaStoreItem> scan(File root) {
        // A TreeMap keyed by folder path keeps the headers in path string order, whatever order
        // the walk found the folders in.
        Map<String, List<File>> folders = new TreeMap<>();
        collect(root, folders);
        List<MediaStoreItem> rows = new ArrayList<>();
        for (List<File> files : folders.values()) {
            MediaStoreItem header = new MediaStoreItem();
            header.type = 0;
            // collect only creates a list while adding a file, so get(0) always exists. The header
            // is the parent's name, not its full path, so two folders with the same name show the
            // same title.
            header.name = files.get(0).getParentFile().getName();
            rows.add(header);
            for (File file : files) {
                MediaStoreItem row = new MediaStoreItem();
                row.type = 1;
                row.name = file.getName();
                row.path = file.getAbsolutePath();
                row.duration = durationSeconds(file);
                rows.add(row);
            }
        }
        return rows;
    }

    private static void collect(File dir, Map<String, List<File>> folders) {
        File[] children = dir.listFiles();
        if (children == null) return;
        // Sorting by path puts each folder's files in name order, and the map's lists are filled
        // in that order.
        Arrays.sort(children);
        for (File child : children) {
            // Entries whose name starts with a dot are skipped, hidden folders included, so
            // nothing beneath them is scanned.
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                collect(child, folders);
                continue;
            }
            // The type is looked up from the path; files with no known type, or a type that is
            // neither audio nor video, are left out.
            String type = MimeTypes.getMimeType(child.getPath());
            if (type != null && (type.startsWith("audio/") || type.startsWith("video/"))) {
                // Files are grouped by their direct folder only, so media in a subfolder gets its
                // own header instead of its parent's.
                folders.computeIfAbsent(dir.getAbsolutePath(), k -> new ArrayList<>()).add(child);
            }
        }
    }

    private static Integer durationSeconds(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata gives milliseconds as text, and the integer division truncates, so
            // 125900 becomes 125 seconds; a missing value leaves the duration null.
            return ms == null ? null : (int) (Long.parseLong(ms) / 1000);
        } catch (RuntimeException e) {
            // A file the retriever cannot open, or a duration that is not a number, ends here as a
            // logged null instead of stopping the scan.
            ErrorLogger.log(e);
            return null;
        } finally {
            // release runs on every path to free the retriever; its own failure is only logged, so
            // it cannot replace the value being returned.
            try {
                retriever.release();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
