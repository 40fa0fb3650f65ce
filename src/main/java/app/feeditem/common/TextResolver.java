/*
 * Turns a "@string/name" reference into the app string of that name, looking it up by name at run
 * time in the app's own package.
 */
package app.feeditem.common;

import android.content.Context;

/** Resolves a display text: "@string/name" becomes that string resource, other text stays as it is. */
public final class TextResolver {
    private TextResolver() {
    }

    public static String resolve(Context context, String text) {
        if (text != null && text.startsWith("@string/")) {
            // substring(8) drops the eight-character prefix, so "@string/app_title" asks for
            // app_title.
            int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
            // getIdentifier gives 0 when no such string exists, and then the text comes back
            // unchanged, prefix included.
            if (id != 0) return context.getString(id);
        }
        return text;
    }
}
