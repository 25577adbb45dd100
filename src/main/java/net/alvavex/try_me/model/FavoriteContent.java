/*
 * Keeps favorite items in two static, process-wide collections: an insertion-ordered list and a
 * map from object ID to item. addItem and clear change both together, and count reads the list
 * size. FavoriteItem reuses ProductItem unchanged.
 */
package net.alvavex.try_me.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteContent {

    /**
     * An array of favorite items.
     */
    public static final List<FavoriteItem> ITEMS = new ArrayList<>();

    /**
     * A map of favorite items, by object ID.
     */
    public static final Map<String, FavoriteItem> ITEM_MAP = new HashMap<>();

    public static class FavoriteItem extends ProductContent.ProductItem {

    }

    public static void addItem(FavoriteItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getObjectID(), item);
    }

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public int count() {
        return ITEMS.size();
    }

}
