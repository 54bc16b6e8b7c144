package app.eltalin.pro.fragments.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry shared process-wide; both collections are mutated together by register so that
 * the list keeps insertion order and the map gives lookup by key.
 */
public class ItemRegistry {

    /**
     * All registered items.
     */
    public static final List<Item> items = new ArrayList<Item>();

    /**
     * Registered items, by key.
     */
    public static final Map<String, Item> itemsByKey = new HashMap<String, Item>();

    public static void register(Item item) {
        items.add(item);
        // A duplicate key replaces the map entry but the list keeps both items, so the two can
        // disagree in size.
        itemsByKey.put(item.key, item);
    }

    public static void clear() {
        items.clear();
        itemsByKey.clear();
    }

    /**
     * An item with a key, title, subtitle, icon and extra value.
     */
    public static class Item {
        public final String key;
        public final String subtitle;
        public final String title;
        public final String extra;
        public final String icon;

        public Item(String key, String title, String subtitle, String icon, String extra) {
            this.key = key;
            this.subtitle = subtitle;
            this.title = title;
            this.extra = extra;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return key + "# \t "+title + " \t "+ subtitle;
        }
    }
}
