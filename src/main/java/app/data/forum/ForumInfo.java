/*
 * Describes one forum of a flat list; the tree is rebuilt by following parentId, with "-1" marking
 * the roots.
 */
package app.data.forum;

/** A forum of the tree; parentId is "-1" for a top-level forum. */
public class ForumInfo {
    public String id;
    public String name;
    public String description;
    public boolean newPost;
    public String logoUrl;
    public boolean subOnly;
    public String parentId;
}
