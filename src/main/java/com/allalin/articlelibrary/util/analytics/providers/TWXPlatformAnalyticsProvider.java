/*
 * Records analytics events as JSON rows in the database and uploads them in batches. The tracking
 * and session callbacks build a Bundle and pass it to logEvent, which converts it to JSON and
 * inserts a row tagged with the event name and this provider's class name. dispatch stamps the
 * stored rows with a fresh session id, groups the rows carrying that id by event name into one
 * JSON object and posts it. When a response comes back, those rows are deleted; on failure their
 * session id is cleared so a later dispatch can pick them up. stopSessionForProject logs a
 * "sessions" event and then dispatches at once.
 */
package com.allalin.articlelibrary.util.analytics.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Bundle;

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.TWXDeviceKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.util.categories.TWXUUID;

import java.util.Date;
import java.util.List;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twixl Platform analytics provider.
 * <p>
 * Stores all incoming events in the database and sends them up on dispatch.
 */

public final class TWXPlatformAnalyticsProvider implements TWXAnalyticsProvider {

    // globals
    private TWXDatabase database;
    /**
     * Set by every sign-in, sign-out, tracking and session-start call; stopSessionForProject reads
     * its entitlement token.
     */
    private TWXProject project;
    private Context context;
    /**
     * The most recent "views" bundle passed to logEvent, replayed when the user signs in or out.
     */
    private Bundle lastViewBundle;

    // init

    public TWXPlatformAnalyticsProvider(TWXDatabase database) {
        this.database = database;
    }

    // private methods

    /**
     * Logs all values to the database
     *
     * @param name        the name of the event. Will be used to distinguish data.
     * @param data        the data to log.
     * @param entitlement the entitlement token for the event
     */
    private void logEvent(final String name, final Bundle data, String entitlement) {
        // Locks on this provider while recording the latest view bundle.
        synchronized (this) {
            if (name.equals("views")) lastViewBundle = data;
        }
        // The entitlement token is written first, so a bundle key with the same name replaces it.
        // For example, stopSessionForProject passes "" here but its bundle's entitlement_token
        // wins.
        final JSONObject json = new JSONObject();
        try {
            json.put("entitlement_token", entitlement);
        } catch (JSONException e) {
            TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
        }

        // convert bundle to json
        for (String key : data.keySet()) {
            try {
                // Bundle values go into the JSON as they are; a failing key is logged and skipped,
                // and the rest of the event is still stored.
                json.put(key, data.get(key));
            } catch (JSONException e) {
                TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
            }
        }

        final TWXAnalyticsData analyticsData = new TWXAnalyticsData();
        analyticsData.setJson(json.toString());
        analyticsData.setEvent(name);
        analyticsData.setProvider(this.getClass().getName());

        database.analyticsData().insert(analyticsData);
    }

    // public methods

    @SuppressWarnings("CheckResult")
    @Override
    public void dispatch() {

        final JSONObject json = new JSONObject();
        // Event names are read before the rows are stamped, and each one becomes a top-level key
        // of the payload.
        final List<String> eventKeys = database.analyticsData().getEventKeys();
        final String sessionId = TWXUUID.UUIDString();
        // Stamping with a new id marks the batch this call will send and later delete or release.
        database.analyticsData().updateSessionId(sessionId);

        // A count of zero means nothing is pending, so no network call is made.
        if (database.analyticsData().getCountThatHaveSessionId(sessionId) > 0) {

            final StringBuilder logEvents = new StringBuilder();


            for (final String eventKey : eventKeys) {

                final JSONArray jsonArray = new JSONArray();
                final List<TWXAnalyticsData> data = database.analyticsData().getAnalyticsDataByEvent(eventKey, sessionId);

                for (TWXAnalyticsData d : data) {
                    try {
                        // A row whose JSON cannot be parsed is logged and left out of the array,
                        // but it stays in the database under this session id.
                        jsonArray.put(new JSONObject(d.getJson()));

                    } catch (JSONException e) {
                        TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
                    }
                }

                // Builds a log summary such as "3 views, 1 sessions, ".
                logEvents.append(data.size()).append(" ").append(eventKey).append(", ");

                try {
                    json.put(eventKey, jsonArray);
                } catch (JSONException e) {
                    TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", e);
                }
            }


            TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching Analytics: " + logEvents + "(" + sessionId + ")");

            // The payload maps each event name to an array of event objects, for example
            // {"views":[...],"sessions":[...]}.
            AnalyticsCalls.analyticsCall(context, TWXReaderSettings.applicationId(), json, new TWXRetroCallback<Object>() {
                @Override
                public void onResponse(int status, Object response) {
                    // remove the dispatched events from the database.
                    Needle.onBackgroundThread().execute(() -> {
                        try {
                            // Deletes the batch on a background thread. If the database is locked,
                            // the rows keep this session id.
                            database.analyticsData().deleteBySessionId(sessionId);
                        } catch (SQLiteDatabaseLockedException e) {
                            TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + e.getMessage() + " (" + sessionId + ")");
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + throwable.getMessage() + " (" + sessionId + ")");

                    Needle.onBackgroundThread().execute(() -> {
                        try {
                            // Clears the id so these rows count as unsent again and can be stamped
                            // by a later dispatch.
                            database.analyticsData().clearSessionId(sessionId);
                        } catch (SQLiteDatabaseLockedException e) {
                            TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + e.getMessage() + " (" + sessionId + ")");
                        }
                    });

                }
            });

        }
    }

    @Override
    public void signinWithEntitlementToken(String entitlementToken, TWXProject project) {
        this.project = project;
        if (lastViewBundle != null) {
            // Logs a copy of the last view under the new token, keeping its original created_on.
            // logEvent then makes this copy the new lastViewBundle.
            logEvent("views", (Bundle) lastViewBundle.clone(), entitlementToken);
        }
    }

    @Override
    public void signoutFromProject(TWXProject project) {
        this.project = project;
        if (lastViewBundle != null) {
            // On sign-out the last view is replayed with an empty entitlement token.
            logEvent("views", (Bundle) lastViewBundle.clone(), "");
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Track collection
     *
     * @param collection collection to track
     * @param project    project of collection
     * @param viewMode   viewmode of collection
     */
    @Override
    public void trackCollectionIdView(TWXCollection collection, TWXProject project, String viewMode) {

        this.project = project;

        final Bundle bundle = new Bundle();
        // The device id fills both "id" and "uuid".
        String id = TWXDeviceKit.getUUID(context);
        bundle.putString("id", id);
        bundle.putString("uuid", id);
        bundle.putString("view_type", "collection");
        bundle.putString("view_mode", viewMode);
        bundle.putString("collection_uuid", collection.getId());
        bundle.putString("content_item_uuid", "");
        // Milliseconds become whole seconds; for example, 12,345 ms is stored as 12.
        bundle.putLong("created_on", new Date().getTime() / 1000);
        // Collection views always record page 0.
        bundle.putInt("page", 0);

        // Falls back to an empty token when no project is given.
        logEvent("views", bundle, project != null ? project.getEntitlementToken() : "");
    }

    /**
     * Track content item
     *
     * @param project         project of content item
     * @param collection      collection that content item belongs to
     * @param contentItemData content item to track
     * @param page            page resides on
     */
    @Override
    public void trackContentItemIdView(TWXProject project, TWXCollection collection, TWXContentItem contentItemData, int page) {

        this.project = project;
        final Bundle bundle = new Bundle();

        String id = TWXDeviceKit.getUUID(context);
        bundle.putString("id", id);
        bundle.putString("uuid", id);
        bundle.putString("view_type", "content-item");
        bundle.putString("view_mode", "detail");
        bundle.putString("collection_uuid", collection.getId());
        bundle.putString("content_item_uuid", contentItemData.getId());
        bundle.putLong("created_on", new Date().getTime() / 1000);
        bundle.putInt("page", page);

        logEvent("views", bundle, project != null ? project.getEntitlementToken() : "");
    }

    @Override
    public void startSessionForProject(Date startDate, TWXProject project) {
        // Only remembers the project; the session's start and end times come from
        // stopSessionForProject's arguments.
        this.project = project;
    }

    @Override
    public void stopSessionForProject(Date startDate, Date endDate) {

        final Bundle bundle = new Bundle();

        String id = TWXDeviceKit.getUUID(context);
        // Stored under the key "start_data" as written, in seconds like end_time.
        bundle.putLong("start_data", startDate.getTime() / 1000);
        bundle.putLong("end_time", endDate.getTime() / 1000);
        // Uses the project from the most recent call that set it.
        if(project != null) {
            bundle.putString("entitlement_token", project.getEntitlementToken());
        }
        else{
            bundle.putString("entitlement_token", "");
        }
        bundle.putString("uuid", id);
        bundle.putString("id", id);

        // The empty entitlement argument is overridden by the bundle's own entitlement_token. The
        // dispatch that follows sends this session straight away.
        logEvent("sessions", bundle, "");

        // send all info up
        dispatch();
    }
}
