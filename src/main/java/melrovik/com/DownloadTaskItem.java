/*
 * Wraps a persisted DownloadTask row and tracks whether its fields have changed since the last
 * commit. The setters for target id, name, URL, progress and state raise the change flag; the two
 * time setters do not. DownloadTaskManager reads the flag to choose which rows to write and clears
 * it through commit. The string constants are the state values stored in the row.
 */
package melrovik.com;

import com.getcapacitor.JSObject;

import melrovik.com.dao.DownloadTask;

public class DownloadTaskItem {

    public static final String WAIT = "wait";
    public static final String RUNNING = "running";
    public static final String SYSTEM_PAUSE = "system-pause";  //非用户操作引起的暂停
    public static final String USER_PAUSE = "user-pause";
    public static final String COMPLETE = "complete";
    public static final String ERROR = "error";
    /**
     * Items in this state are never written by the manager's save pass; they are only dropped from
     * its in-memory map.
     */
    public static final String REMOVE = "remove";

    /**
     * True after any flagged setter, until commit; an item that is newly created or loaded starts
     * as unchanged.
     */
    private boolean change = false;
    private final DownloadTask dao;

    public String getTargetId(){
        return dao.targetId;
    }

    public void setTargetId(String targetId) {
        dao.targetId = targetId;
        this.change = true;
    }

    public String getName() {
        return dao.name;
    }

    public void setName(String name) {
        dao.name = name;
        this.change = true;
    }

    public String getUrl(){
        return this.dao.url;
    }

    public void setUrl(String url) {
        dao.url = url;
        this.change = true;
    }

    public void setProgress(long currentBytes,long totalBytes){
        dao.currentBytes = currentBytes;
        dao.totalBytes = totalBytes;
        this.change = true;
    }

    public String getState() {
        return dao.state;
    }

    public void setState(String state) {
        dao.state = state;
        this.change = true;
    }

    /**
     * Does not raise the change flag, so a time change on its own is not written by the manager's
     * save pass.
     */
    public void setCreateTime(long time){
        dao.createTime = time;
    }

    public void setLastReadTime(long time){
        dao.lastReadTime = time;
    }

    /**
     * Converts the item to a Capacitor JSObject; url and lastReadTime are left out.
     */
    public JSObject toJson(){
        JSObject jsObject = new JSObject();
        jsObject.put("id",this.dao.id);
        jsObject.put("targetId",this.dao.targetId);
        jsObject.put("name",this.dao.name);
        jsObject.put("currentBytes",this.dao.currentBytes);
        jsObject.put("totalBytes",this.dao.totalBytes);
        jsObject.put("state",this.dao.state);
        jsObject.put("createTime",this.dao.createTime);
        return jsObject;
    }

    /**
     * Private, so instances come only from createBlank or from. The item keeps the given row
     * object, so the setters change that row directly.
     */
    private DownloadTaskItem(DownloadTask task){
        this.dao = task;
    }

    public static DownloadTaskItem createBlank(){
        return new DownloadTaskItem(new DownloadTask());
    }

    public static DownloadTaskItem from(DownloadTask dao){
        return new DownloadTaskItem(dao);
    }

    public void commit(){
        this.change = false;
    }

    /**
     * Returns the live row that saveTaskRecords0 passes to the database, which is why the id
     * assigned on insert is stored back on it.
     */
    public DownloadTask getDao(){
        return dao;
    }

    public boolean isChange(){
        return this.change;
    }
}
