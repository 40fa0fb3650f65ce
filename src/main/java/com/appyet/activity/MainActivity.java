package com.appyet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

/** The app's one screen: toolbar, tab strip, player sheet, and a drawer that lists the modules. */
public class MainActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public List<Module> modules = new ArrayList<>();
    public Module currentModule;
    private Fragment currentFragment;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Toolbar toolbar;
    private boolean toolbarVisible = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        drawerList = findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            Module module = modules.get(position);
            drawerLayout.closeDrawer(GravityCompat.START);
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
        });
        updateDrawerCounts();
        if (savedInstanceState == null && !modules.isEmpty()) {
            Module first = modules.get(0);
            openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
        }
    }

    /** Lists the subscribed modules by name in the drawer. */
    public void updateDrawerCounts() {
        modules = appContext.database.getModules();
        List<String> names = new ArrayList<>();
        for (Module m : modules) names.add(m.getName());
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** Opens a module's screen in main_content_frame. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean force) {
        currentModule = appContext.database.getModule(moduleId);
        if (currentModule == null) return;
        setToolbarTitle(currentModule.getName());
        setTabStripVisibility(View.GONE);
        Fragment fragment = null;
        switch (type) {
            // --- lists cases ---
            case "Home":
                fragment = new app.feed.HomeSection();
                break;
            case "HomeFeed":
                fragment = new app.main.feed.HomeFeed();
                break;
            case "Explore":
                fragment = new app.main.feed.ExploreHome();
                break;
            case "Files":
                fragment = new app.feed.FilesFragment();
                break;
            case "LocalMedia":
                fragment = new app.feed.LocalMediaFragment();
                break;


            // --- feed cases ---



            // --- forum cases ---


            default:
                break;
        }
        if (fragment == null) return;
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
        currentFragment = fragment;
    }

    /** Opens the module again, for example after signing in or out. */
    public void reloadModule(boolean force, boolean addToBackStack, long moduleId) {
        Module module = appContext.database.getModule(moduleId);
        if (module != null) openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, force);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void resetTabs() {
        com.google.android.material.tabs.TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        tabs.removeAllTabs();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Runnable onDone) {
        toolbarVisible = false;
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(false, true);
        if (onDone != null) onDone.run();
    }

    public void showToolbar(Runnable onDone) {
        toolbarVisible = true;
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true, true);
        if (onDone != null) onDone.run();
    }


    // --- lists members ---



    // --- feed members ---



    // --- forum members ---


    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // --- forum back ---


        super.onBackPressed();
    }
}
