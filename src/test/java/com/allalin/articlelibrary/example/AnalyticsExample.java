package com.allalin.articlelibrary.example;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Room;

import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService;
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformAnalyticsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader app's part: a reader signs in, opens a collection, reads two of its articles and leaves.
 * Run it against the Twixl Platform's stand-in (see the README): mvn -B -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void readAndDispatch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // the example reads the count of events on the main thread
        final TWXDatabase database = Room.databaseBuilder(context, TWXDatabase.class, "twixl.db").allowMainThreadQueries().build();
        final TWXAnalyticsService analytics = TWXAnalyticsService.getInstance(context);
        analytics.addAnalyticsProvider(new TWXPlatformAnalyticsProvider(database));

        final TWXProject project = new TWXProject();
        project.setId("demo-project");
        project.setEntitlementToken("reader-token");
        final TWXCollection collection = new TWXCollection();
        collection.setId("spring-issue");

        analytics.signinWithEntitlementToken("reader-token", project);
        analytics.trackCollectionIdView(collection, project, "grid");
        for (int page = 1; page <= 2; page++) {
            final TWXContentItem article = new TWXContentItem();
            article.setId("article-" + page);
            analytics.trackContentItemIdView(project, collection, article, page);
        }
        System.out.println("Events stored: " + awaitCount(database, 3));

        analytics.stopSessionForProject();
        System.out.println("Events left in the database: " + awaitCount(database, 0));
    }

    private static int awaitCount(TWXDatabase database, int expected) throws InterruptedException {
        int count = -1;
        for (int i = 0; i < 100 && count != expected; i++) {
            Thread.sleep(100);
            try (Cursor cursor = database.query("SELECT COUNT(*) FROM analytics_data", null)) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }
        return count;
    }
}
