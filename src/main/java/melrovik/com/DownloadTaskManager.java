/*
 * Keeps the download queue: an in-memory map of uncompleted task items keyed by target id, backed
 * by rows in MainDatabase and by files in a download directory. DownloadService takes waiting
 * items through getWaitTasks and asks for saves. saveTaskRecords0 writes the changed items,
 * inserting new rows or updating existing ones, and drops complete or removed items from the map.
 * Lookups fall back to the database when an item is not in the map, and removeTask deletes the row
 * together with both the final and the temporary file.
 */
package melrovik.com;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import melrovik.com.dao.DownloadTask;
import melrovik.com.dao.DownloadTaskStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DownloadTaskManager {

    /**
     * Keyed by target id, so queueing the same target twice replaces the earlier item.
     */
    private final Map<String,DownloadTaskItem> unCompleteTasks = new ConcurrentHashMap<>();

    private final MainDatabase database;
    private File downloadDir;

    public DownloadTaskManager(Context context,MainDatabase database){
        this.database = database;
        //外部存储不可用时，使用内部空间
        this.downloadDir = context.getExternalFilesDir(DownloadService.DOWNLOAD_DIR);
        if(this.downloadDir == null){
            this.downloadDir = new File(context.getFilesDir(), "downloads");
        }
        if(!this.downloadDir.exists()){
            this.downloadDir.mkdirs();
        }
        Log.i("app-sg","download dir is ready:" + this.downloadDir.getAbsolutePath());
    }

    /**
     * Returns a file URI string for a downloaded file with that name, or null when no such file
     * exists; a partial file ending in .temp does not match.
     */
    public String getLocalUrl(String name){
        File file = new File(this.downloadDir,name);
        if(file.exists()){
            return Uri.fromFile(file).toString();
        }
        return null;
    }

    /**
     * Loads only while the map is empty, so later calls just return the current size. Only the
     * first 30 rows from getFirstPage are examined, and those that are not complete are queued.
     * RUNNING or SYSTEM_PAUSE rows become WAIT because no download is active for a row just read
     * from the database, and setState marks them so the next save writes WAIT.
     */
    public int loadLatestUnCompleteTasks(){
        if(this.unCompleteTasks.isEmpty()){
            List<DownloadTask> tasks = this.database.downloadTaskDao().getFirstPage(30);
            for(DownloadTask task:tasks){
                if(!DownloadTaskItem.COMPLETE.equals(task.state)){
                    DownloadTaskItem item = DownloadTaskItem.from(task);
                    if(DownloadTaskItem.RUNNING.equals(item.getState())
                        || DownloadTaskItem.SYSTEM_PAUSE.equals(item.getState())){
                        item.setState(DownloadTaskItem.WAIT);
                    }
                    this.putToWait(item);
                }
            }
            Log.i("app-sg","load download task records:" + unCompleteTasks.size());
        }
        return this.unCompleteTasks.size();
    }

    public long getTotalCount(){
        return this.database.downloadTaskDao().getCountLong();
    }

    public List<DownloadTaskItem> getListBy(int offset,int size){
        // An offset of 0 or below reads the first page.
        List<DownloadTask> list = offset > 0 ? this.database.downloadTaskDao().getNextPage(offset,size) :
                this.database.downloadTaskDao().getFirstPage(size);
        return list.stream().map(DownloadTaskItem::from).collect(Collectors.toList());
    }

    public List<DownloadTaskStatus> checkExist(List<String> targetIds){
        return this.database.downloadTaskDao().getStatesByTargetIds(targetIds);
    }

    /**
     * Returns only the targets found in memory or in the database, in the order requested, so the
     * result can be shorter than targetIds.
     */
    public List<DownloadTaskItem> getTaskProgress(List<String> targetIds){
        List<DownloadTaskItem> list = new ArrayList<>(targetIds.size());
        for(String targetId:targetIds){
            DownloadTaskItem task = this.get(targetId);
            if(task != null){
                //已完成的任务重新放入任务表
                if(DownloadTaskItem.COMPLETE.equals(task.getState())){
                    this.putToWait(task);
                }
                list.add(task);
            }
        }
        return list;
    }



    /**
     * The map takes precedence over the database, so an in-memory item with unsaved changes is
     * what gets returned. A hit in the database builds a new item that is not added to the map.
     * Returns null when neither source has the target.
     */
    public DownloadTaskItem get(String targetId){
        DownloadTaskItem item = this.unCompleteTasks.get(targetId);
        if(item == null){
            DownloadTask task = this.database.downloadTaskDao().getTaskByTargetId(targetId);
            if(task != null){
                item = DownloadTaskItem.from(task);
            }
        }
        return item;
    }

    /**
     * Returns up to limit items in WAIT state, in the map's iteration order; length counts every
     * waiting item for the log. Example: limit 2 with 5 items waiting returns 2 items and logs 5.
     */
    public List<DownloadTaskItem> getWaitTasks(int limit){
        List<DownloadTaskItem> list = new ArrayList<>();
        int length = 0;
        for(DownloadTaskItem item:this.unCompleteTasks.values()){
            if(DownloadTaskItem.WAIT.equals(item.getState())){
                length += 1;
                if(list.size() < limit){
                    list.add(item);
                }
            }
        }
        Log.i("app-sg","get " + limit + " wait task to run: " + length + "/" + this.unCompleteTasks.size());
        return list;
    }

    public void putToWait(DownloadTaskItem item){
        this.unCompleteTasks.put(item.getTargetId(),item);
        Log.i("app-sg","put to wait " + item.getTargetId());
    }

    public void removeTask(DownloadTaskItem item){
        this.unCompleteTasks.remove(item.getTargetId());
        this.database.downloadTaskDao().deleteByTargetId(item.getTargetId());
        File file = new File(this.downloadDir,item.getName());
        deleteFileIfExists(file);
        // The download may exist only as its .temp partial file, so both paths are deleted.
        file = new File(this.downloadDir,item.getName() + ".temp");
        deleteFileIfExists(file);
    }

    /**
     * Save requests pass through TaskUtil.debounceTask with a 500 argument; the write itself runs
     * on AsyncTask's thread pool.
     */
    private final TaskUtil saveTaskRecordsTask = TaskUtil.debounceTask(()->{
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::saveTaskRecords0);
    },500);

    public void saveTaskRecords(){
        this.saveTaskRecordsTask.run();
    }

    /**
     * Synchronized, so two pool threads never write rows at the same time on this manager. It
     * iterates a copy of the values so items can be removed inside the loop, and it skips
     * unchanged items. A row with id 0 or less is inserted and receives its new id; any other row
     * is updated. REMOVE items are never written, and after commit they are dropped from the map
     * together with COMPLETE ones.
     */
    synchronized public void saveTaskRecords0(){
        int length = 0;
        for(DownloadTaskItem item:new ArrayList<>(this.unCompleteTasks.values())){
            if(item.isChange()){
                length += 1;
                if(!DownloadTaskItem.REMOVE.equals(item.getState())){
                    DownloadTask task = item.getDao();
                    if(task.id > 0){
                        this.database.downloadTaskDao().update(task);
                    }else{
                        task.id = this.database.downloadTaskDao().insert(task);
                    }
                }
                item.commit();
                if(DownloadTaskItem.COMPLETE.equals(item.getState())
                    || DownloadTaskItem.REMOVE.equals(item.getState())){
                    this.unCompleteTasks.remove(item.getTargetId());
                }
            }
        }
        Log.i("app-sg","save download tasks:" + length);
    }

    /**
     * A missing file is skipped without error.
     */
    public static void deleteFileIfExists(File file){
        if(file.exists()){
            file.delete();
        }
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
