package com.mb.android.model.sync;

/**
 * A file that belongs to a sync job item besides its media, such as an external subtitle.
 */
public class ItemFileInfo {
    public ItemFileType Type;
    public String Name;
    public int Index;
}
