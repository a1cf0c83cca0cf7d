package com.allalin.articlelibrary.data.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDataDao;
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData;

@Database(entities = {TWXAnalyticsData.class}, version = 1, exportSchema = false)
public abstract class TWXDatabase extends RoomDatabase {

    public abstract TWXAnalyticsDataDao analyticsData();
}
