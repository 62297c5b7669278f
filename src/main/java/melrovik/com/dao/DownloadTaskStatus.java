/*
 * Holds the targetId and state pair read back by getStatesByTargetIds.
 */
package melrovik.com.dao;

public class DownloadTaskStatus {
    public String targetId;
    public String state;
    public DownloadTaskStatus(String targetId,String state){this.targetId = targetId;this.state = state;}
}
