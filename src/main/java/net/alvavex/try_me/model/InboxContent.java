package net.alvavex.try_me.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides inbox content and retrieves content by index.
 * Items are mapped by their action string.
 */
public class InboxContent {

    /**
     * An array of Inbox items.
     */
    public static final List<InboxItem> ITEMS = new ArrayList<>();

    /**
     * A map of Inbox items, by action.
     */
    public static final Map<String, InboxItem> ITEM_MAP = new HashMap<>();

    /**
     * Inbox Item consists of basic element of push messages
     */
    public static class InboxItem {
        String mAction;
        String mMessage;
        String mIsRead;
        private long mItemID;
        private boolean mPinned;
        public static final String STATUS_READ = "read";
        public static final String STATUS_UNREAD = "un_read";
        public static final int TYPE_POINT = 1;
        public static final int TYPE_NEWS = 2;
        public static final int TYPE_FEEDBACK = 3;
        int mType;


        // Parsed from the action string "<type>:<id>"
        String mID;
        String mNewsType;


        /**
         * The action must contain a colon. For example, "news:42" gives type TYPE_NEWS, mNewsType
         * "news" and mID "42". Without a colon, reading actions[1] throws
         * ArrayIndexOutOfBoundsException, and a null action throws at split.
         */
        public InboxItem(Long itemID, String msg, String action, String isRead) {
            mItemID = itemID;
            mMessage = msg;
            mAction = action;
            mIsRead = isRead;
            String[] actions = action.split(":");
            // "point" and "points" both map to TYPE_POINT. Any other prefix leaves mType at 0,
            // which matches no TYPE_ constant, while mNewsType still records the raw prefix.
            switch (actions[0]) {
                case "point":
                case "points":
                    mType = TYPE_POINT;
                    break;
                case "news":
                    mType = TYPE_NEWS;
                    break;
                case "feedback":
                    mType = TYPE_FEEDBACK;
                    break;
            }
            mNewsType = actions[0];
            mID = actions[1];


            mPinned = false;
        }


        public long getItemID() {
            return mItemID;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getAction() {
            return mAction;
        }

        public String getIsRead() {
            return mIsRead;
        }

        public void setIsRead(String isRead) {
            mIsRead = isRead;
        }

        public int getType() {
            return mType;
        }

        public String getID() {
            return mID;
        }


        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        public boolean isPinned() {
            return mPinned;
        }

        public String getNewsType() {
            return mNewsType;
        }

    }

    /**
     * Items are keyed by the full action string. Two items with the same action share one map
     * entry, held by the last one added, but both stay in the list.
     */
    public static void addItem(InboxItem inboxItem) {
        ITEMS.add(inboxItem);
        ITEM_MAP.put(inboxItem.getAction(), inboxItem);
    }

    /**
     * The key is the action string. An unknown key makes indexOf return -1, and the caught
     * exception yields null.
     */
    public InboxItem getByObjectID(String action) {
        InboxItem selectedItem;
        selectedItem = ITEM_MAP.get(action);
        int selectedIndex;
        InboxItem item = null;
        try {
            selectedIndex = ITEMS.indexOf(selectedItem);
            item = ITEMS.get(selectedIndex);
        } catch (IndexOutOfBoundsException e) {
            // Unknown key: return null
        }
        return item;
    }

    /**
     * Valid positions run from 0 to getCount() - 1. Anything else throws before the list is read.
     */
    public InboxItem getItem(final int position) {
        if (position < 0 || position >= getCount())
            throw new IndexOutOfBoundsException("index = " + position);
        return ITEMS.get(position);
    }

    public int getCount() {
        return ITEMS.size();
    }

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }
}
