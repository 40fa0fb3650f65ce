/*
 * Each colour keeps its default string when the metadata leaves that key out.
 */
package com.appyet.metadata;

/** Theme colours of the metadata, as #RRGGBB strings. */
public class MetadataTheme {
    public String ActionBarBgColor = "#3F51B5";
    public String FloatActionButtonBgColor = "#FF4081";
    public String PrimaryColor = "#3F51B5";
    public String AccentColor = "#FF4081";
}
