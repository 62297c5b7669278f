/*
 * Room database with only the download task table at schema version 1, reached through
 * downloadTaskDao.
 */
package melrovik.com;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import melrovik.com.dao.DownloadTask;
import melrovik.com.dao.DownloadTaskDao;

@Database(entities = {DownloadTask.class}, version = 1, exportSchema = false)
public abstract class MainDatabase extends RoomDatabase {
    public abstract DownloadTaskDao downloadTaskDao();
}
