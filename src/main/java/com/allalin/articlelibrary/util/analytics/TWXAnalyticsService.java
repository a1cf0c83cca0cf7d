package com.allalin.articlelibrary.util.analytics;

import android.content.Context;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXPreferences;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.util.analytics.providers.TWXAnalyticsProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import needle.Needle;

public final class TWXAnalyticsService {

    private static TWXAnalyticsService instance;
    private Timer mAnalyticsTimer;
    private TimerTask mAnalyticsTimerTask;
    private final ArrayList<TWXAnalyticsProvider> analyticsProviders = new ArrayList<>();
    private final WeakReference<Context> context;
    private Date currentSessionStartDate;
    /**
     * Interval for the periodic dispatch, used both as the first delay and as the period, so the
     * first dispatch runs 30 s after the timer starts.
     */
    private static final long MAX_ANALYTICS_TIME_MS = 30000; // 30 seconds

    /**
     * Initialize an instance of TWXAnalyticsService
     *
     * @param context application context
     */
    private TWXAnalyticsService(Context context) {
        // Only a weak reference is kept, so context.get() can return null once the context is
        // gone.
        this.context = new WeakReference<>(context);
    }

    /**
     * Add a provider to the list
     *
     * @param analyticsProvider analytics to add
     */
    public void addAnalyticsProvider(TWXAnalyticsProvider analyticsProvider) {
        analyticsProviders.add(analyticsProvider);
        analyticsProvider.setContext(context.get());
    }

    /**
     * Get analytics provider count
     *
     * @return analytic providers
     */
    public int getCountAnalyticsProvider(){
        return analyticsProviders.size();
    }

    /**
     * Gets singleton instance
     *
     * @param context app context
     * @return TWXAnalyticsService instance
     */
    public static TWXAnalyticsService getInstance(Context context) {
        if (instance == null) {
            // The first call creates the service around the application context. Later calls do
            // not replace it.
            instance = new TWXAnalyticsService(context.getApplicationContext());
        }

        // Each call hands every registered provider the caller's application context again.
        for (TWXAnalyticsProvider analyticsProvider : instance.analyticsProviders) {
            analyticsProvider.setContext(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * {@code signinWithEntitlementToken} logs a signin based on the entitlement token to every provider.
     *
     * @param entitlementToken the token to seed the session with
     * @param project          project to signin
     * @see TWXAnalyticsProvider
     */
    public void signinWithEntitlementToken(final String entitlementToken, final TWXProject project) {

        if (this.isNotAllowedToSendAnalytics()) return;

        // Providers get the sign-in before the session restarts, so the new session is recorded
        // under this project.
        Needle.onBackgroundThread().withTaskType("analytics").execute(() -> {
            TWXLogger.info("[TwixlAnalytics] User Signin: project: " + project.getId());

            for (TWXAnalyticsProvider analyticsProvider : instance.analyticsProviders) {
                analyticsProvider.signinWithEntitlementToken(entitlementToken, project);
            }

            // Closes any running session first; with no running session the stop logs nothing.
            // Both calls check permission again on their own.
            this.stopSessionForProject();
            this.startSessionForProject(project);

        });
    }

    /**
     * {@code signoutFromProject} logs a signout from the project to every provider.
     *
     * @param project project
     * @see TWXAnalyticsProvider
     */
    public void signoutFromProject(final TWXProject project) {
        if (this.isNotAllowedToSendAnalytics()) return;

        Needle.onBackgroundThread().withTaskType("analytics").execute(() -> {

            TWXLogger.info("[TwixlAnalytics] User Signout: " + project);
            for (TWXAnalyticsProvider analyticsProvider : analyticsProviders) {
                analyticsProvider.signoutFromProject(project);
            }


        });
    }

    /**
     * Tracks collection view
     *
     * @param collection {@link TWXCollection}
     * @param project    {@link TWXProject}
     * @param viewMode   {@link String}
     */
    public void trackCollectionIdView(final TWXCollection collection, final TWXProject project, final String viewMode) {
        if (this.isNotAllowedToSendAnalytics()) return;

        // A null collection is dropped here, before anything is queued.
        if (collection == null) return;

        Needle.onBackgroundThread().withTaskType("analytics").execute(() -> {

            TWXLogger.info("[TwixlAnalytics] Track Collection Id: " + collection.getId() + " project: " + project.getId() + " view mode: " + viewMode);
            for (TWXAnalyticsProvider analyticsProvider : analyticsProviders) {
                analyticsProvider.trackCollectionIdView(collection, project, viewMode);
            }
        });
    }

    /**
     * Tracks content item view
     *
     * @param project         {@link TWXProject}
     * @param collection      {@link TWXCollection}
     * @param contentItemData {@link TWXContentItem}
     * @param page            {@link Integer}
     */
    public void trackContentItemIdView(final TWXProject project, final TWXCollection collection, final TWXContentItem contentItemData, final int page) {
        if (this.isNotAllowedToSendAnalytics()) return;

        // Views with no collection or content item are dropped before queuing.
        if (collection == null || contentItemData == null) return;

        Needle.onBackgroundThread().withTaskType("analytics").execute(() -> {

            TWXLogger.info("[TwixlAnalytics] Track Content Item Id:  project: " + project.getId() + " collection id" + collection.getId() + " content item:" + contentItemData.getId() + " page: " + page);
            for (TWXAnalyticsProvider analyticsProvider : analyticsProviders) {
                analyticsProvider.trackContentItemIdView(project, collection, contentItemData, page);
            }
        });
    }

    /**
     * Check if analytics can be sent
     *
     * @return {@link Boolean}
     */
    private boolean isNotAllowedToSendAnalytics() {

        // Reviewer mode blocks analytics whatever the user preference says.
        if (TWXReaderSettings.isReviewerMode()) return true;

        return !TWXPreferences.sendAnalyticsData(context.get());
    }

    /**
     * {@code startSessionForProject} logs a sessions start timestamp to every provider.
     *
     * @see TWXAnalyticsProvider
     */
    public void startSessionForProject(final TWXProject project) {

        if (this.isNotAllowedToSendAnalytics()) return;

        TWXLogger.info("[TwixlAnalytics] Start Session For project");

        // The date is copied to a final local so the queued task reports this session's start even
        // if a later call replaces the field.
        final Date startDate = currentSessionStartDate = new Date();
        Needle.onBackgroundThread().withTaskType("analytics").execute(() -> {
            for (TWXAnalyticsProvider analyticsProvider : analyticsProviders) {
                analyticsProvider.startSessionForProject(startDate, project);
            }
        });
    }

    /**
     * {@code stopSessionForProject} logs a sessions end timestamp to every provider.
     *
     * @see TWXAnalyticsProvider
     */
    public void stopSessionForProject() {

        if (this.isNotAllowedToSendAnalytics()) return;

        TWXLogger.info("[TwixlAnalytics] Stop Session For project");

        // reset globals before a session that starts next can set them
        final Date startDate = currentSessionStartDate;
        currentSessionStartDate = null;

        Needle.onBackgroundThread().withTaskType("analytics").execute(() -> {
            final Date endDate = new Date();

            // A stop with no recorded start, or one ending in the same millisecond it started, is
            // dropped instead of sent as a session.
            if (startDate == null || startDate.getTime() == endDate.getTime()) {
                TWXLogger.info("[TwixlAnalytics] No session start date");
                return;
            }

            for (TWXAnalyticsProvider analyticsProvider : analyticsProviders) {
                analyticsProvider.stopSessionForProject(startDate, endDate);
            }
        });
    }

    /**
     * Starts or stops the periodic dispatch of analytics data
     *
     * @param enabled true if enabled
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        if (enabled) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    /* ----------------------------------------------------- */
    /* ANALYTICS TIMER
    /* ----------------------------------------------------- */

    /**
     * Starts analytic timer
     */
    private void startTimer() {
        // Stops any earlier timer first, so repeated enables never leave two timers dispatching. A
        // cancelled Timer cannot be rescheduled, so a new one is made each time.
        stopTimer();
        TWXLogger.info("[TwixlAnalytics] Start Timer");

        mAnalyticsTimer = new Timer();
        mAnalyticsTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, not through Needle.
                for (TWXAnalyticsProvider analyticsProvider : analyticsProviders) {
                    analyticsProvider.dispatch();
                }
            }
        };

        mAnalyticsTimer.schedule(mAnalyticsTimerTask, MAX_ANALYTICS_TIME_MS, MAX_ANALYTICS_TIME_MS);
    }

    /**
     * Stops timer
     */
    private void stopTimer() {
        TWXLogger.info("[TwixlAnalytics] Stop Timer");

        if (mAnalyticsTimerTask != null) {
            mAnalyticsTimerTask.cancel();
        }

        if (mAnalyticsTimer != null) {
            mAnalyticsTimer.cancel();
        }
    }
}
