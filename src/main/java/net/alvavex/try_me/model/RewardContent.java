/*
 * Holds reward offers in two static, process-wide collections: an insertion-ordered list and a map
 * from object ID to item, which addItem and clear change together. RewardItem is fixed at
 * construction and exposes only getters, including a grouped display form of its point value.
 */
package net.alvavex.try_me.model;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardContent {

    /**
     * An array of reward items.
     */
    public static final List<RewardItem> REWARD_ITEMS = new ArrayList<>();

    /**
     * A map of reward items, by object ID.
     */
    public static final Map<String, RewardItem> REWARD_ITEM_MAPS = new HashMap<>();

    public static class RewardItem {
        public static final String DELIVERY_TYPE_AT_EVENT_LOCATION = "atEventLocation";
        public static final String DELIVERY_TYPE_AT_LOCATION = "atLocation";

        String objectID = "";
        String title = "";
        String description = "";
        String pictureURL = "";
        int point = 0;
        List<String> deliveryType = null;
        String eventLocation = "";
        /**
         * createdAt is kept as a string and has no getter here, unlike the Long timestamp in
         * ProductItem.
         */
        String createdAt = "";

        public RewardItem(String objectID, String title, String description, String pictureURL, int point, List<String> deliveryType, String eventLocation, String createdAt) {
            this.objectID = objectID;
            this.title = title;
            this.description = description;
            this.pictureURL = pictureURL;
            this.point = point;
            this.deliveryType = deliveryType;
            this.eventLocation = eventLocation;
            this.createdAt = createdAt;
        }

        public String getObjectID() {
            return objectID;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getPictureURL() {
            return pictureURL;
        }

        public int getPoint() {
            return point;
        }

        public List<String> getDeliveryType() {
            return deliveryType;
        }

        public String getEventLocation() {
            return eventLocation;
        }

        /**
         * Builds a new DecimalFormat on each call using the default locale's symbols. With a comma
         * separator, 1234567 becomes "1,234,567", 0 becomes "0" and -1500 becomes "-1,500".
         */
        public String getFormatPoint() {
            NumberFormat numberFormat = new DecimalFormat("#,##0");
            return numberFormat.format(point);
        }
    }

    public static void addItem(RewardItem rewardItem) {
        REWARD_ITEMS.add(rewardItem);
        REWARD_ITEM_MAPS.put(rewardItem.getObjectID(), rewardItem);
    }

    public static void clear() {
        REWARD_ITEMS.clear();
        REWARD_ITEM_MAPS.clear();
    }

    /**
     * No exception is caught here: an unknown ID gives a null map value, indexOf returns -1, and
     * REWARD_ITEMS.get(-1) throws IndexOutOfBoundsException to the caller.
     */
    RewardItem getByObjectID(String objectID) {
        RewardItem selectedRewardItem;
        selectedRewardItem = REWARD_ITEM_MAPS.get(objectID);
        int selectedIndex;
        selectedIndex = REWARD_ITEMS.indexOf(selectedRewardItem);
        return REWARD_ITEMS.get(selectedIndex);
    }
}
