/*
 * Splits a list into fixed-size pages for the menus, clamping the requested page into range.
 */
package at.pelnolin.vystormantixray;

import java.util.List;

/**
 * One page of a list.
 *
 * @param items the rows of the page, at most one page long
 * @param index the zero-based number of the page
 * @param count how many pages there are, never less than one
 */
record MenuPage<T>(List<T> items, int index, int count) {

    /** Cuts a page out of the rows; the requested index is clamped into the pages that exist. */
    static <T> MenuPage<T> of(List<T> items, int size, int requested) {
        // Example: 12 rows with size 5 give count 3; a request for page 7 clamps to 2, which holds
        // rows 10 and 11. No rows still give one empty page. Size must be above zero.
        int count = Math.max(1, Math.ceilDiv(items.size(), size));
        int index = Math.clamp(requested, 0, count - 1);
        int start = index * size;
        return new MenuPage<>(items.subList(start, Math.min(start + size, items.size())), index, count);
    }

    /** The page indicator, counted from one. */
    String label() { return (index + 1) + " / " + count; }
}
