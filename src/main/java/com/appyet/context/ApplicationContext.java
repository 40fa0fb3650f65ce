/*
 * Builds the app-wide managers once at process start and holds them in public fields that screens
 * read through the application object. The image pipeline comes first, then the metadata parsed
 * from the bundled JSON. Settings, theme and database seeding all read that metadata, so
 * loadMetadata must run before them. Activity starts from this context always get
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.appyet.context;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.main.ads.AdUtil;
import app.main.common.FeedItemUtil;
import app.service.ForumService;
import app.util.MimeTypes;

import com.appyet.analytics.Analytics;
import com.appyet.data.Database;
import com.appyet.data.Feed;
import com.appyet.data.FeedCache;
import com.appyet.data.Module;
import com.appyet.data.SyncManager;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;
import com.scifi.movies.spedjsulyjcjupw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** The app's Application: loads the metadata, seeds the database and holds the app's managers. */
public class ApplicationContext extends Application {
    /** The address that metadata.json gives the stand-in server; the setting below replaces it. */
    public static final String METADATA_SERVER = "http://localhost:8089";
    /** System property that points the metadata's server links at another address. */
    public static final String SERVER_PROPERTY = "appyet.server";

    public Metadata metadata;
    public ThemeManager themeManager;
    public Settings settings;
    public Database database;
    public Analytics analytics;
    /**
     * Assigned the same Analytics instance as analytics in onCreate, so screen and event tracking
     * share one object.
     */
    public Analytics screenTracker;
    public FeedCache feedCache;
    public SyncManager syncManager;
    /** The broadcast a finished sync sends. */
    public String syncAction;
    /** No billing here: the app is unpaid (shows ads) unless a test sets this. */
    public boolean isAdFree;
    /**
     * Created once with the application, so lists given this pool can share recycled row views.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    public Long playingFeedItemId;
    /** The player's state for the playing article (1: playing). */
    public int playState;
    /**
     * Kept current by the ComponentCallbacks registered in onCreate.
     */
    public int orientation;
    public MediaManager mediaManager;
    /** The ad units of the article lists: the first ad row (primary) and the later ones. */
    public AdUtil.Ad primaryMagazineAd;
    public AdUtil.Ad primaryListAd;
    public AdUtil.Ad magazineAd;
    public AdUtil.Ad listAd;
    /** The forum client. */
    public ForumService forumManager;
    /** Holds the forum credentials: the same object as settings. */
    public Settings preferences;
    /** What the forum screens last selected. */
    public ForumState forumState;
    /** The image pipeline, paused while a list hides its toolbar on scroll. */
    public ImagePipeline articleLoader;

    /** The folder that downloads are saved in and the Files module lists. */
    public File getDownloadFolder() {
        File folder = new File(getFilesDir(), "downloads");
        // mkdirs returns false when the folder already exists, which is the usual case, so its
        // result is not checked; calling it on every request makes the folder exist before callers
        // write.
        folder.mkdirs();
        return folder;
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** A picture for a media file that has none of its own: an audio or a video sign, by its name. */
    public String getThumbnailUrl(String name) {
        String type = MimeTypes.getMimeType(name);
        return "res:///" + (type != null && type.startsWith("audio/") ? R.drawable.ic_audio : R.drawable.ic_video);
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningCount();
    }

    public void clearMemoryCache() {
        // Only the in-memory caches are dropped; anything the pipeline keeps on disk stays.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The http icon URLs of an article's feed and module, best first (the list may be empty). */
    public ArrayList<String> getModuleIconUrls(Module module, Feed feed, FeedItemUtil.IconSizeType size) {
        // The order is the favicon, then the channel image. A null feed, null links or links not
        // starting with http (which also matches https) yield an empty list.
        ArrayList<String> urls = new ArrayList<>();
        if (feed != null) {
            for (String url : new String[]{feed.getFavIcon(), feed.getImageLink()}) {
                if (url != null && url.startsWith("http")) urls.add(url);
            }
        }
        return urls;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-only image pipeline: no native code, so it also runs on a JVM host.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setDownsampleEnabled(true)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // This must run before anything asks Fresco for its pipeline, including articleLoader at
        // the end of this method.
        Fresco.initialize(this, config, null, false);

        // Loaded first because Settings, ThemeManager and Database.seed all read context.metadata.
        metadata = loadMetadata();
        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        // Fetches the default SharedPreferences now; getPreferences would otherwise load them on
        // first use.
        settings.load();
        database = new Database(this);
        // Seeding only adds rows not stored yet, so it is safe to repeat on every start.
        database.seed(metadata);
        analytics = new Analytics();
        screenTracker = analytics;

        feedCache = new FeedCache(this);
        // Prefixed with the package name, giving "<package>.SYNC_FINISHED", so receivers must
        // build the same string.
        syncAction = getPackageName() + ".SYNC_FINISHED";
        syncManager = new SyncManager(this);
        orientation = getResources().getConfiguration().orientation;
        // Only orientation is tracked; onLowMemory does nothing.
        registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                orientation = configuration.orientation;
            }

            @Override
            public void onLowMemory() {
            }
        });
        ExoDownLoadManger.init(this);
        mediaManager = new MediaManager();
        primaryMagazineAd = new AdUtil.Ad(this, "magazine-primary");
        primaryListAd = new AdUtil.Ad(this, "list-primary");
        magazineAd = new AdUtil.Ad(this, "magazine");
        listAd = new AdUtil.Ad(this, "list");

        forumManager = new ForumService(this);
        preferences = settings;
        forumState = new ForumState();
        // This is the pipeline Fresco was initialised with at the top of onCreate.
        articleLoader = Fresco.getImagePipeline();
    }

    private Metadata loadMetadata() {
        // try-with-resources closes the asset stream whether reading and parsing succeed or throw.
        try (InputStream in = getAssets().open("metadata.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // With a non-empty buffer, read returns -1 only at the end of the stream and never 0,
            // so the loop stops only when the whole asset has been read.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only once all have been read, so a multibyte UTF-8 character
            // split across two reads is still decoded whole.
            String json = out.toString("UTF-8");
            String server = System.getProperty(SERVER_PROPERTY);
            // This is a plain text replacement over the whole JSON: every occurrence of
            // METADATA_SERVER becomes the property value. For example, METADATA_SERVER + "/feed"
            // becomes server + "/feed". With no property set, the JSON is used as it is.
            if (server != null) json = json.replace(METADATA_SERVER, server);
            // Gson fills Metadata by field name. A missing asset or a read error becomes an
            // IllegalStateException, which aborts application start.
            return new Gson().fromJson(json, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json", e);
        }
    }

    /** The fragments start activities from this context, which has no task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // Without this flag, the platform refuses to start an activity from a non-activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Both overloads are overridden because callers may use either one, and this one does not
        // pass through the single-argument version.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent, options);
    }
}
