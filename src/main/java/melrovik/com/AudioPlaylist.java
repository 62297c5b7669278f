/*
 * Keeps the app's full playlist, current index and loop mode, and feeds the media3 Player a
 * sliding window of at most three items: previous, current and next. transition rebuilds the
 * window for a chosen index. When the player reaches an edge of the window, onPlayerChangeMedia
 * resyncs the index and fillPlayerPosition adds the next neighbour and trims the window to three.
 * The loop mode decides the neighbours: the same item for "one", random items for "rand", and
 * wrap-around order otherwise. In "next" mode loopEnd stops playback instead of moving past the
 * last item.
 */
package melrovik.com;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AudioPlaylist {
    private static final String LOOP_ONE = "one";
    private static final String LOOP_ALL = "all";
    private static final String LOOP_RAND = "rand";
    private static final String LOOP_OFF = "next";

    /**
     * Entries are matched to player items by targetId, which becomes the MediaItem id.
     */
    private List<AudioPlayItem> contents = new ArrayList<>();
    /**
     * Position in contents of the playing item; -1 exactly when contents is empty.
     */
    private int index = -1;
    private String loopMode = LOOP_OFF;
    /**
     * True in "next" mode when the current item is the last in contents; it tells
     * onPlayerChangeMedia to stop rather than play the wrapped first item.
     */
    private boolean loopEnd = false;
    /**
     * Id of the previous item that transition puts at window position 0; the first change report
     * for that id is dropped so the index doesn't move back.
     */
    private String ignoreMedia = "";
    /**
     * Used only by createItem, to prefer a downloaded copy over the remote url.
     */
    private final DownloadTaskManager download;

    public static class AudioPlayItem {
        public String targetId = "";
        public String title = "";
        public String artist = "";
        public String cover = "";
        public String url = "";
    }

    public AudioPlaylist(DownloadTaskManager download) {
        this.download = download;
    }

    /**
     * Unknown modes return before the player is touched. The window is cut down to the current
     * item, removing items after it first so that currItem still indexes the same item for the
     * second removal, and then refilled for the new mode. Example: [A,B,C] at 1 becomes [B] at 0,
     * then [A,B,C] with the neighbours the new mode picks.
     */
    public synchronized void setLoopMode(Player player, String mode) {
        if ((LOOP_RAND.equals(mode))
                || (LOOP_ALL.equals(mode))
                || (LOOP_ONE.equals(mode))
                || (LOOP_OFF.equals(mode))) {
            loopMode = mode;
        } else {
            return;
        }
        Log.i("app-sg", "player set loop " + loopMode);

        player.setRepeatMode(repeatMode(loopMode));

        if (player.getMediaItemCount() > 0) {
            int currItem = player.getCurrentMediaItemIndex();

            player.removeMediaItems(currItem + 1, player.getMediaItemCount());
            player.removeMediaItems(0, currItem);

            fillPlayerPosition(player);

            logPlayerCurrentList(player);

            checkLoopEndFlag();
        }
    }

    /**
     * Returns ids only, in a new list.
     */
    public synchronized List<String> getContents() {
        return contents.stream().map(c -> c.targetId).collect(Collectors.toList());
    }

    /**
     * Stores the given list itself, so later append and remove change that same list.
     */
    public synchronized void setContents(Player player, List<AudioPlayItem> contents, int index) {
        Log.i("app-sg", "playlist setContents " + index + "/" + contents.size());

        player.stop();
        player.clearMediaItems();

        this.contents = contents;
        if (contents.isEmpty()) {
            this.index = -1;
            logPlayerCurrentList(player);
        } else {
            // Wraps the index, so -1 on three items becomes 2.
            index = getOffsetIndex(index, 0);
            transition(player, index);
        }
    }

    /**
     * An id that is already present is never added twice; it is only jumped to. If it is the
     * current item the window is left as is, and playback starts in every case.
     */
    public synchronized void append(Player player, AudioPlayItem item) {
        Log.i("app-sg", "playlist append " + item.targetId);

        if (contents.isEmpty()) {
            contents.add(item);

            transition(player, 0);
        } else {
            int itemIndex = findIndex(item.targetId);
            if (itemIndex == -1) {
                contents.add(index + 1,  item);

                transition(player, index + 1);
            } else if (itemIndex != index) {
                transition(player, itemIndex);
            }
        }

        player.play();
    }

    /**
     * Out-of-range indexes are ignored. Player items are scanned from the end so that each removal
     * doesn't shift positions still to be visited, and every copy of the id goes, as in the "one"
     * window [A,A,A]. Example: contents [A,B,C] playing C, remove 0, leaves [B,C] and index 1.
     */
    public synchronized void remove(Player player, int index) {
        Log.i("app-sg", "playlist remove " + index);

        if (contents.isEmpty()) {
            return;
        }
        if ((index < 0) || (index >= contents.size())) {
            return;
        }
        AudioPlayItem removeItem = contents.remove(index);
        if (contents.isEmpty()) {
            player.stop();
            player.clearMediaItems();
            this.index = -1;
            logPlayerCurrentList(player);
            return;
        }

        int itemCount = player.getMediaItemCount();
        boolean removed = false;
        boolean currentRemoved = false;
        for (int iRevert = itemCount - 1; iRevert > -1; iRevert--) {
            MediaItem playerItem = player.getMediaItemAt(iRevert);
            String targetId = playerItem.mediaId;
            if (targetId.equals(removeItem.targetId)) {
                if (player.getCurrentMediaItemIndex() == iRevert) {
                    player.stop();
                    currentRemoved = true;
                }
                player.removeMediaItem(iRevert);
                removed = true;
            }
        }
        if (removed) {
            if (player.getMediaItemCount() > 0) {
                String currentTargetId = player.getMediaItemAt(player.getCurrentMediaItemIndex()).mediaId;
                this.index = findIndex(currentTargetId);

                fillPlayerPosition(player);
                logPlayerCurrentList(player);
                // The current item stays, so no media change follows to recompute the end flag.
                // After the current item's removal, onPlayerChangeMedia recomputes it.
                if (!currentRemoved) {
                    checkLoopEndFlag();
                }
            } else {
                // Every window item had the removed id, so the window is rebuilt from the first
                // remaining item.
                transition(player, 0);
                player.play();
            }
        } else {
            // The removed item wasn't in the window, but its removal shifted positions, so the
            // index is looked up again by id.
            String currentTargetId = player.getMediaItemAt(player.getCurrentMediaItemIndex()).mediaId;
            this.index = findIndex(currentTargetId);
            logPlayerCurrentList(player);
        }
    }

    /**
     * Offsets step through list order in every loop mode; with four items at index 0, offset -1
     * goes to 3.
     */
    public synchronized void play(Player player, int offset) {
        Log.i("app-sg", "playlist play " + offset);
        if (contents.isEmpty()) {
            return;
        }

        if (offset != 0) {
            int offsetIndex = getOffsetIndex(index, offset);
            transition(player, offsetIndex);
        }
        player.play();
    }

    public synchronized void onPlayerChangeMedia(Player player, MediaItem mediaItem) {
        String mediaUrl = "";
        if (mediaItem.localConfiguration != null) {
            mediaUrl = mediaItem.localConfiguration.uri.toString();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("------------").append(player.getCurrentMediaItemIndex()).append("/").append(player.getMediaItemCount()).append(" - ")
                .append(index).append("/").append(contents.size())
                .append(" - ").append(mediaItem.mediaId).append(", ").append(mediaUrl);
        Log.i("app-sg", builder.toString());

        if (mediaItem.mediaId.equals(ignoreMedia)) {
            ignoreMedia = "";
            Log.i("app-sg","ignore media change");
            return;
        }

        // With loopEnd set, arriving on the window's last item means the player passed the final
        // list item onto the wrapped first one; it stops and seeks back one place, to the start of
        // the previous item, without changing the index.
        int nextI = player.getCurrentMediaItemIndex() + 1;
        if (loopEnd && (nextI == player.getMediaItemCount())) {
            Log.i("app-sg", "found loop end flag, ---to stop");
            loopEnd = false;

            player.stop();
            player.seekTo(player.getCurrentMediaItemIndex() - 1, 0);
            return;
        }

        // The window's neighbours are derived from index, so it must be synced before
        // fillPlayerPosition runs.
        this.index = findIndex(mediaItem.mediaId);

        fillPlayerPosition(player);
        logPlayerCurrentList(player);
        checkLoopEndFlag();
    }

    /**
     * Only "next" mode ends; for example three items at index 2 sets the flag, and any other mode
     * clears it.
     */
    private void checkLoopEndFlag() {
        boolean end = false;
        if (LOOP_OFF.equals(loopMode)) {
            if ((index + 1) == contents.size()) {
                end = true;
            }
        }
        loopEnd = end;
    }

    /**
     * At the front it inserts the previous item and keeps the first three; at the back it appends
     * the next and keeps the last three. Example: [A,B,C] playing C becomes [A,B,C,D], then
     * [B,C,D] playing position 1.
     */
    private void fillPlayerPosition(Player player) {
        if (player.getCurrentMediaItemIndex() == 0) {
            AudioPlayItem prev = getPrev(index);
            if (prev != null) {
                player.addMediaItem(0, createItem(prev));
            }

            if (player.getMediaItemCount() > 3) {
                player.removeMediaItems(3, player.getMediaItemCount());
            }
        }
        if (player.getCurrentMediaItemIndex() == player.getMediaItemCount() - 1) {
            AudioPlayItem next = getNext(index);
            if (next != null) {
                player.addMediaItem(createItem(next));
            }

            if (player.getMediaItemCount() > 3) {
                player.removeMediaItems(0, player.getMediaItemCount() - 3);
            }
        }
    }

    /**
     * The index must be within contents, since contents.get uses it directly. The seek starts the
     * current item from its beginning, after the previous item at position 0 when there is one.
     */
    private void transition(Player player, int index) {
        this.index = index;

        AudioPlayItem currItem = contents.get(index);
        AudioPlayItem prevItem = getPrev(index);
        AudioPlayItem nextItem = getNext(index);

        List<MediaItem> mediaItems = new ArrayList<>();
        int startIndex = 0;
        if (prevItem != null) {
            MediaItem prevMedia = createItem(prevItem);
            mediaItems.add(prevMedia);
            ignoreMedia = prevMedia.mediaId;
            startIndex = 1;
        }
        mediaItems.add(createItem(currItem));
        if (nextItem != null) {
            mediaItems.add(createItem(nextItem));
        }

        player.clearMediaItems();
        player.setMediaItems(mediaItems);
        player.seekTo(startIndex, 0);

        logPlayerCurrentList(player);
    }

    /**
     * Reads contents at index whenever contents is non-empty, so the index must be valid by then.
     */
    private void logPlayerCurrentList(Player player) {
        StringBuilder builder = new StringBuilder("current play list(")
                .append(player.getCurrentMediaItemIndex()).append("): (")
                .append(loopMode).append(")");
        if (!contents.isEmpty()) {
            builder.append(contents.get(index).targetId).append(" - ");
        }
        builder.append(index).append("/").append(contents.size()).append("\n");

        for (int i = 0; i < player.getMediaItemCount(); i++) {
            MediaItem item = player.getMediaItemAt(i);
            if (player.getCurrentMediaItemIndex() == i) {
                builder.append("[X]");
            } else {
                builder.append("[ ]");
            }
            builder.append(i)
                .append(",").append(item.mediaId)
                .append(",").append(item.mediaMetadata.title)
                .append("\n");
        }
        Log.i("app-sg", builder.toString());
    }

    /**
     * Returns the first match, or -1 when the id isn't in contents.
     */
    private int findIndex(String targetId) {
        for (int i = 0; i < contents.size(); i++) {
            AudioPlayItem item = contents.get(i);
            if (targetId.equals(item.targetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null only for an empty list. "rand" needs more than two items because getRandIndex
     * excludes the current one; with two items the wrap step gives the same result. Each call
     * draws again, so the previous and next items can be the same.
     */
    private AudioPlayItem getNext(int index) {
        AudioPlayItem next = null;
        if (contents.size() > 0) {
            if (LOOP_ONE.equals(loopMode)) {
                next = contents.get(getOffsetIndex(index, 0));
            } else if (LOOP_RAND.equals(loopMode)) {
                if (contents.size() > 2) {
                    next = contents.get(getRandIndex(index));
                } else {
                    next = contents.get(getOffsetIndex(index, 1));
                }
            } else {
                next = contents.get(getOffsetIndex(index, 1));
            }
        }
        return next;
    }

    private AudioPlayItem getPrev(int index) {
        AudioPlayItem prev = null;
        if (contents.size() > 0) {
            if (LOOP_ONE.equals(loopMode)) {
                prev = contents.get(getOffsetIndex(index, 0));
            } else if (LOOP_RAND.equals(loopMode)) {
                if (contents.size() > 2) {
                    prev = contents.get(getRandIndex(index));
                } else {
                    prev = contents.get(getOffsetIndex(index, -1));
                }
            } else {
                prev = contents.get(getOffsetIndex(index, -1));
            }
        }
        return prev;
    }

    /**
     * The list must not be empty, since the modulo divides by its size. Example: index 1, offset
     * -4 on three items gives -3, then 0.
     */
    private int getOffsetIndex(int index, int offset) {
        int offsetIndex = index + offset;
        while (offsetIndex < 0) {
            offsetIndex += contents.size();
        }
        offsetIndex = offsetIndex % contents.size();
        return offsetIndex;
    }

    /**
     * Math.random is below 1, so the result lies in 0..size-1; with one item the loop would never
     * end.
     */
    private int getRandIndex(int current) {
        int rand;
        // pick a random index other than the current one
        do {
            rand = (int) Math.floor(Math.random() * contents.size());
        } while (rand == current);
        return rand;
    }

    /**
     * A downloaded file is looked up by title plus ".mp3"; the remote url is used when none is
     * found.
     */
    private MediaItem createItem(AudioPlayItem item) {
        String localUrl = download.getLocalUrl(item.title + ".mp3");
        return AudioService.createItem(item.targetId, item.title, item.artist, item.cover,
                (localUrl == null) ? item.url : localUrl);
    }

    /**
     * "rand" also maps to repeat-all, since the randomness comes from how neighbours are chosen
     * rather than from player shuffle. "next" maps to repeat-off.
     */
    private static int repeatMode(String loopMode)
    {
        if (LOOP_ONE.equals(loopMode)) {
            return Player.REPEAT_MODE_ONE;
        } else if (LOOP_ALL.equals(loopMode)) {
            return Player.REPEAT_MODE_ALL;
        } else if (LOOP_RAND.equals(loopMode)) {
            return Player.REPEAT_MODE_ALL;
        }
        return Player.REPEAT_MODE_OFF;
    }

    public int getIndex() {
        return index;
    }

    public String getLoopMode() {
        return loopMode;
    }
}
