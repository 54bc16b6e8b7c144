/*
 * Keeps a static, app-wide registry of Item records in two views: a list in registration order and
 * a map by key. register adds to both views and clear empties both. The two stay in step only
 * while callers change them through these methods and not through the public collections.
 */
package app.eltalin.pro.fragments.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemRegistry {

    /**
     * All registered items.
     */
    public static final List<Item> items = new ArrayList<Item>();

    /**
     * Registered items, by key.
     */
    public static final Map<String, Item> itemsByKey = new HashMap<String, Item>();

    /**
     * A repeated key adds a second entry to the list, but the map keeps only the later item, so
     * items can grow longer than itemsByKey.
     */
    public static void register(Item item) {
        items.add(item);
        itemsByKey.put(item.key, item);
    }

    public static void clear() {
        items.clear();
        itemsByKey.clear();
    }

    /**
     * An invoice: its number, amount, status, due date and the address of its page.
     */
    public static class Item {
        public final String key;
        public final String status;
        public final String amount;
        public final String url;
        public final String dueDate;

        /**
         * The arguments come as key, amount, status, due date, url, so amount comes before status
         * here.
         */
        public Item(String key, String amount, String status, String dueDate, String url) {
            this.key = key;
            this.status = status;
            this.amount = amount;
            this.url = url;
            this.dueDate = dueDate;
        }

        @Override
        public String toString() {
            return key + "# \t "+amount + " \t "+ status;
        }
    }
}
