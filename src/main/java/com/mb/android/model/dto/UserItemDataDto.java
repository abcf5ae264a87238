/*
 * Per-user item data, here only a favorite flag, false when absent.
 */
package com.mb.android.model.dto;

public class UserItemDataDto {

    private boolean IsFavorite;

    public boolean getIsFavorite() {
        return IsFavorite;
    }
}
