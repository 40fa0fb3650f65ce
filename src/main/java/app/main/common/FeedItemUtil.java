/*
 * Groups two enums used when showing feed items: the requested icon size and how much of an
 * article a row shows.
 */
package app.main.common;

/** Enumerations for showing feed items. */
public final class FeedItemUtil {
    private FeedItemUtil() {
    }

    /** The size of the module icons asked for. */
    public enum IconSizeType { Small }

    /** How much of an article a row shows: Classic lets the layout decide about the snippet. */
    public enum ItemDisplayType { Classic, ClassicSimple, ClassicRich }
}
