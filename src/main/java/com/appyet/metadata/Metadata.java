/*
 * Root of the metadata tree, which Gson fills by field name, hence the PascalCase fields. Every
 * section and list starts non-null, so a key missing from the JSON leaves defaults or an empty
 * list.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/** The app metadata shipped in assets/metadata.json (PascalCase keys, read with Gson). */
public class Metadata {
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public MetadataTheme MetadataTheme = new MetadataTheme();
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
}
