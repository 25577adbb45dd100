/*
 * Keeps history entries in two static, process-wide collections: an insertion-ordered list and a
 * map from object ID to entry, both public. addItem and clear change the two together.
 * getByObjectID goes from the map to the list to return the entry. Each HistoryItem is a mutable
 * record whose pinned flag starts false.
 */
package net.alvavex.try_me.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryContent {

    /**
     * An array of history items.
     */
    public static final List<HistoryItem> ITEMS = new ArrayList<>();

    /**
     * A map of history items, by object ID.
     */
    public static final Map<String, HistoryItem> ITEM_MAP = new HashMap<>();

    public static class HistoryItem {

        private long mID;
        private String mObjectID = "";
        private String mTitle = "";
        private String mCoverURL = "";
        private String mRedeemStatus = "";
        private boolean mPinned;

        /**
         * Every new entry starts unpinned. The long ID here is separate from the string object ID
         * that keys the map.
         */
        public HistoryItem(long id, String objectID, String title, String coverURL, String redeemStatus) {
            mID = id;
            mObjectID = objectID;
            mTitle = title;
            mCoverURL = coverURL;
            mRedeemStatus = redeemStatus;
            mPinned = false;
        }

        public String getObjectID() {
            return mObjectID;
        }

        public void setObjectID(String objectID) {
            mObjectID = objectID;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getCoverURL() {
            return mCoverURL;
        }

        public void setCoverURL(String coverURL) {
            mCoverURL = coverURL;
        }

        public String getRedeemStatus() {
            return mRedeemStatus;
        }

        public void setRedeemStatus(String redeemStatus) {
            mRedeemStatus = redeemStatus;
        }

        public void setID(long id) {
            mID = id;
        }

        public long getID() {
            return mID;
        }

        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        public boolean isPinned() {
            return mPinned;
        }
    }

    /**
     * If two items share an object ID, both stay in the list but the map keeps only the later one,
     * so lookups by ID reach that one.
     */
    public static void addItem(HistoryItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getObjectID(), item);
    }

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * HistoryItem does not override equals, so indexOf finds the exact object the map returned.
     * For an unknown ID the map gives null. indexOf then gives -1 when no list slot holds null,
     * and get(-1) throws the exception caught below.
     */
    public static HistoryItem getByObjectID(String objectID) {
        HistoryItem selectedHistoryItem;
        selectedHistoryItem =ITEM_MAP.get(objectID);
        int selectedIndex;
        HistoryItem item = null;
        try {
            selectedIndex = ITEMS.indexOf(selectedHistoryItem);
            item = HistoryContent.ITEMS.get(selectedIndex);
        } catch (IndexOutOfBoundsException e) {
            // Unknown object ID: return null
        }
        return item;
    }

    public static int getCount() {
        return ITEMS.size();
    }
}
