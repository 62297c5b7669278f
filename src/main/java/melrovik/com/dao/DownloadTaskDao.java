/*
 * Declares the Room queries for the download_tasks table, with writes keyed by id or targetId and
 * newest-first reads that page by id. Rows come back as DownloadTask, or as DownloadTaskStatus
 * pairs when only states are wanted.
 */
package melrovik.com.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DownloadTaskDao {

    /**
     * A row with the same id is replaced, and the returned long is that row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public long insert(DownloadTask task);

    @Update
    public void update(DownloadTask task);

    @Query("DELETE FROM download_tasks WHERE targetId = :targetId")
    public void deleteByTargetId(String targetId);


    // 获取首页数据 (最新的n条)
    @Query("SELECT * FROM download_tasks ORDER BY id DESC LIMIT :limit")
    public List<DownloadTask> getFirstPage(int limit);

    // 获取下一页数据 (比当前 offset 更小的)
    // 注意：这里第一个参数是 offset，第二个是 limit
    @Query("SELECT * FROM download_tasks WHERE id < :offset ORDER BY id DESC LIMIT :limit")
    public List<DownloadTask> getNextPage(long offset, int limit);

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM download_tasks WHERE targetId = :targetId")
    public DownloadTask getTaskByTargetId(String targetId);

    @Query("SELECT targetId, state FROM download_tasks WHERE targetId IN (:targetIds)")
    public List<DownloadTaskStatus> getStatesByTargetIds(List<String> targetIds);

    @Query("SELECT COUNT(*) FROM download_tasks")
    public long getCountLong();
}
