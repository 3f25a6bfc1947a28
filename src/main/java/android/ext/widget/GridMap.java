/*
 * Records which item occupies each cell of a fixed-size grid, stored row by row in one array where
 * a cell holds the Item covering it or null when free. Items cover rectangles of w by h cells from
 * (x, y); addItem and removeItem fill and clear them, checking each cell's occupant as they go.
 * Reads outside the grid return the NULL sentinel, which isAvailable and isPossible use to reject
 * spans that leave the grid.
 */
package android.ext.widget;

import java.util.ArrayList;

class GridMap implements Cloneable {

    public static class Item implements Cloneable {

        public long id;
        public int x, y, w, h;

        public Item(long id, int x, int y, int w, int h) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        private Item(Item source) {
            id = source.id;
            x = source.x;
            y = source.y;
            w = source.w;
            h = source.h;
        }

        @Override
        public Object clone() {
            return new Item(this);
        }

        /**
         * Only id is compared, so a moved or resized item still equals its earlier record;
         * removeItem and getItems rely on this.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).id == id;
        }

    }

    private int m_width;
    private int m_height;

    private Item[] m_map;

    /**
     * Sentinel for cells outside the grid, kept distinct from null, which marks a free cell inside
     * it.
     */
    private static final Item NULL = new Item(Integer.MAX_VALUE, 0, 0, 0, 0);

    public GridMap(int width, int height) {
        m_width = width;
        m_height = height;

        m_map = new Item[m_width * m_height];
        clear();
    }

    private GridMap(GridMap source) {
        m_width = source.m_width;
        m_height = source.m_height;
        // Each cell is cloned on its own, so an item spanning several cells becomes several
        // separate copies; they still compare equal by id.
        m_map = source.m_map != null ? clone(source.m_map) : null;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    private static Item[] clone(Item[] source) {
        Item[] tmp = new Item[source.length];
        for (int i = 0; i < source.length; i++) {
            tmp[i] = source[i] != null ? (Item) source[i].clone() : null;
        }
        return tmp;
    }

    @Override
    public Object clone() {
        return new GridMap(this);
    }

    private void set(int x, int y, Item item) {
        int w = m_width;
        int m_height = this.m_height;
        // Writes without a bounds check; addItem and removeItem call get on the same cell first.
        m_map[w * y + x] = item;
    }

    private Item get(int x, int y) {
        int w = m_width;
        int h = m_height;
        return x >= 0 && x < w && y >= 0 && y < h ? m_map[w * y + x] : NULL;
    }

    public void clear() {
        for (int i = 0; i < m_map.length; i++) {
            m_map[i] = null;
        }
    }

    public void addItem(Item item) {
        int x = item.x;
        int y = item.y;
        int w = item.w;
        int h = item.h;

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // A cell may be free or already hold an item with the same id; anything else,
                // including the NULL sentinel for cells outside the grid, throws AssertionError
                // unless it shares the item's id.
                ASSERT(get(x + i, y + j) == null || get(x + i, y + j).equals(item));
                set(x + i, y + j, item);
            }
        }
    }

    public void removeItem(Item item) {
        int x = item.x;
        int y = item.y;
        int w = item.w;
        int h = item.h;

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Every covered cell must hold an item with the same id; otherwise AssertionError
                // is thrown, possibly after earlier cells were already cleared.
                ASSERT(get(x + i, y + j) != null && get(x + i, y + j).equals(item));
                set(x + i, y + j, null);
            }
        }
    }

    /**
     * Returns distinct items touching the region in the order first met scanning row by row;
     * contains uses equals, so items sharing an id are listed once.
     */
    public ArrayList<Item> getItems(int x, int y, int w, int h) {
        ArrayList<Item> items = new ArrayList<Item>();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                Item item = get(x + i, y + j);
                if (item != null && item != NULL && !items.contains(item))
                    items.add(item);
            }
        }

        return items;
    }

    public ArrayList<Item> getItems() {
        ArrayList<Item> items = new ArrayList<Item>();
        for (int i = 0; i < m_map.length; i++) {
            Item item = m_map[i];
            if (item != null && !items.contains(item))
                items.add(item);
        }

        return items;
    }

    /**
     * Counts free cells: a 3 by 2 map holding one 2 by 1 item returns 4.
     */
    public int getAvailableSize() {
        int size = 0;
        for (int i = 0; i < m_map.length; i++) {
            Item item = m_map[i];
            if (item == null)
                size++;
        }
        return size;
    }

    /**
     * True when the whole region lies inside the grid, occupied or not; a zero width or height
     * always returns true.
     */
    public boolean isPossible(int x, int y, int w, int h) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                Item item = get(x + i, y + j);
                if (item == NULL)
                    return false;
            }
        }
        return true;
    }

    public boolean isAvailable(int x, int y, int w, int h) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                Item item = get(x + i, y + j);
                if (item != null)
                    return false;
            }
        }
        return true;
    }

    /**
     * Throws whether or not JVM assertions are enabled.
     */
    private static void ASSERT(boolean test) {
        if (!test)
            throw new AssertionError("Assertion failed!");
    }

}
