/*
 * Uses boxed Integer counts so a count the server left out stays null and can be told apart from a
 * real zero.
 */
package app.core.data.forum;

/** The forum's counts; a count the server did not give stays null. */
public class StatisticsResponse {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
