/*
 * Records which images have been seen in a process-wide ConcurrentHashMap keyed by the hex MD5 of
 * a URI string. Callers pass a getCacheKey result to store, and isCached recomputes the key from a
 * Uri's toString, so both sides must hash the same string form. Nothing removes entries, so they
 * last as long as the process.
 */
package app.main.util;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers which image URIs have been loaded once, under a key made from the URI string. */
public final class ImageCacheUtils {
    /**
     * A ConcurrentHashMap, so put and containsKey from several threads need no extra locking; the
     * stored value is never read here.
     */
    private static final Map<String, String> STORE = new ConcurrentHashMap<>();

    private ImageCacheUtils() {
    }

    /** The MD5 of the URI string, in hex. */
    public static String getCacheKey(String uri) {
        try {
            StringBuilder key = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, so a key is always 32
            // characters. Formatter prints a negative byte as unsigned, so -1 gives "ff", not
            // "-1".
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static void store(String key, String value) {
        STORE.put(key, value);
    }

    public static boolean isCached(Uri uri) {
        // A null uri throws NullPointerException here.
        return STORE.containsKey(getCacheKey(uri.toString()));
    }
}
