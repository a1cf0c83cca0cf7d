package com.allalin.articlelibrary.data.room.models;

public class TWXContentItem {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
