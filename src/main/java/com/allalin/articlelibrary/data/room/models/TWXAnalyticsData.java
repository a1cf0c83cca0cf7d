package com.allalin.articlelibrary.data.room.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An analytics event waiting to be dispatched; the session id marks the dispatch that took it.
 */
@Entity(tableName = "analytics_data")
public class TWXAnalyticsData {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private String event;
    private String json;
    private String provider;
    private String sessionId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
