package melrovik.com.dao;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 关于下载任务实体类
 */
@Entity(tableName = "download_tasks")
public class DownloadTask {
    /**
     * id越大,越晚创建
     */
    @PrimaryKey(autoGenerate = true)
    public long id = 0;
    /**
     * Key used by the DAO's lookups, deletes and IN queries; id remains the primary key.
     */
    public String targetId = "";//标记唯一id
    public String url = "";
    public String name = "";
    public long currentBytes = 0;
    public long totalBytes = 0;
    public String state = "";
    public long createTime = 0L;
    public long lastReadTime = 0L;
}
