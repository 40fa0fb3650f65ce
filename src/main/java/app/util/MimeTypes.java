/*
 * Finds a file's MIME type from its path's extension, asking Android's extension table first and
 * the JDK's name-based guess second.
 */
package app.util;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

/** The MIME type of a file, from its extension. */
public final class MimeTypes {
    private MimeTypes() {
    }

    /** For example "audio/mpeg" for "/a/b.mp3"; null when the extension is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // The dot must belong to the last path segment: for "/a.dir/file" the dot is at 2 and the
        // last slash at 6, so null is returned.
        if (dot < 0 || dot < path.lastIndexOf('/')) return null;
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The JDK lookup gets the whole path and may still return null.
        return type != null ? type : URLConnection.guessContentTypeFromName(path);
    }
}
