package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.appyet.analytics.Analytics;
import com.appyet.data.Database;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
    public Analytics screenTracker;

    // --- lists (home, explore, files, local media) fields ---



    // --- feed fields ---



    // --- forum fields ---
    /** The forum client; forumService callers use it too. */
    public app.service.ForumService forumManager;
    /** Holds the forum credentials (credentialStore callers use it): the one preferences object. */
    public Settings preferences;
    /** What the forum screens last selected (state and forumState callers use it). */
    public ForumState forumState;
    /** The image pipeline, paused while a list hides its toolbar on scroll. */
    public com.facebook.imagepipeline.core.ImagePipeline articleLoader;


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
        Fresco.initialize(this, config, null, false);

        metadata = loadMetadata();
        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        settings.load();
        database = new Database(this);
        database.seed(metadata);
        analytics = new Analytics();
        screenTracker = analytics;

        // --- lists init ---



        // --- feed init ---



        // --- forum init ---
        forumManager = new app.service.ForumService(this);
        preferences = settings;
        forumState = new ForumState();
        articleLoader = Fresco.getImagePipeline();


    }

    private Metadata loadMetadata() {
        try (InputStream in = getAssets().open("metadata.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            String json = out.toString("UTF-8");
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null) json = json.replace(METADATA_SERVER, server);
            return new Gson().fromJson(json, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json", e);
        }
    }

    /** The fragments start activities from this context, which has no task of its own. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent, options);
    }
}
