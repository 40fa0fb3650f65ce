/*
 * Lists the plain files of the app's download folder, newest first, and lets a row's popup menu
 * delete one. The list is built once in onCreateView, and showMenu works on the same adapter to
 * drop a row once its file is gone, so no rescan is needed.
 */
package app.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.adapter.FileListAdapter;

import com.appyet.context.ApplicationContext;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Files module: the files in the app's download folder; a row's menu deletes its file. */
public class FilesFragment extends Fragment {
    private FileListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_fragment, container, false);
        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
        List<File> files = new ArrayList<>();
        // The filter keeps files only and skips subfolders; listFiles gives null when the folder
        // is missing or unreadable, and then the list stays empty.
        File[] found = appContext.getDownloadFolder().listFiles(File::isFile);
        if (found != null) files.addAll(Arrays.asList(found));
        // Compares b before a, so the file modified most recently sorts first.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        adapter = new FileListAdapter(appContext, files, R.layout.file_list_item);
        adapter.setListener(this::showMenu);
        RecyclerView recyclerView = view.findViewById(R.id.lists_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    private void showMenu(int position, View anchor) {
        File file = adapter.getItem(position);
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        menu.inflate(R.menu.file_row_menu);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() != R.id.file_delete) return false;
            // The row goes when the delete succeeds or the file had already vanished; if the
            // delete fails and the file still exists, the row stays. The file was looked up when
            // the menu opened, so a list change while the menu is open does not retarget it.
            if (file.delete() || !file.exists()) adapter.removeFile(file);
            return true;
        });
        menu.show();
    }
}
