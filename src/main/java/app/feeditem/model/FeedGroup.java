/*
 * Gson model whose single FeedIds array maps onto feedIds; a missing key leaves it null.
 */
package app.feeditem.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A FeedGroup module's JsonData, e.g. {"FeedIds":[1,2]}: the feeds whose articles it lists. */
public class FeedGroup {
    @SerializedName("FeedIds")
    public List<Long> feedIds;
}
