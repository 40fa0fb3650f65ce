package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.scifi.movies.spedjsulyjcjupw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startListsTheMetadataModulesInTheDrawer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<MetadataModule> expected = ((ApplicationContext) activity.getApplication()).metadata.MetadataModules;
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(expected.size(), drawer.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).Name, drawer.getAdapter().getItem(i));
        }
    }
}
