package com.allalin.articlelibrary.util.analytics.providers;

import android.content.Context;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;

import java.util.Date;

/**
 * A receiver of the events that {@link com.allalin.articlelibrary.util.analytics.TWXAnalyticsService} tracks.
 */
public interface TWXAnalyticsProvider {

    void setContext(Context context);

    void signinWithEntitlementToken(String entitlementToken, TWXProject project);

    void signoutFromProject(TWXProject project);

    void trackCollectionIdView(TWXCollection collection, TWXProject project, String viewMode);

    void trackContentItemIdView(TWXProject project, TWXCollection collection, TWXContentItem contentItemData, int page);

    void startSessionForProject(Date startDate, TWXProject project);

    void stopSessionForProject(Date startDate, Date endDate);

    /**
     * Sends the stored events up
     */
    void dispatch();
}
