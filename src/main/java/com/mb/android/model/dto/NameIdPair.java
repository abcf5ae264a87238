/*
 * Pairs a name with an id; only the name can be read back.
 */
package com.mb.android.model.dto;

public class NameIdPair {

    private String Name;
    private String Id;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setId(String id) {
        Id = id;
    }
}
