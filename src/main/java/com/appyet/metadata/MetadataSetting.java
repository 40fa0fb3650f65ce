/*
 * Flags with initializers keep them when the JSON omits the key. IsAutoPlayGif and IsDarkTheme
 * have none, so they default to false.
 */
package com.appyet.metadata;

/** App-wide flags of the metadata. */
public class MetadataSetting {
    public boolean IsAutoPlayGif;
    public boolean IsAllowHideRead = true;
    public boolean IsAllowDelete = true;
    public boolean IsAllowSwitchLayout = true;
    public boolean IsAllowPodcastDownload = true;
    public boolean IsDarkTheme;
    public String DefaultLayout = "LIST";
    public int SearchMode = 1;
}
