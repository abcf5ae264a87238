package com.mb.android.model.sync;

import com.mb.android.model.dto.BaseItemDto;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a sync job that is ready for this device to download.
 */
public class SyncJobItem {
    public int SyncJobItemId;
    public BaseItemDto Item;
    public String OriginalFileName;
    public List<ItemFileInfo> AdditionalFiles = new ArrayList<>();
}
