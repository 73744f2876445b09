/*
 * Rebuilds one request's list of slot indices from fragments that arrive in order. accept fills a
 * single buffer, and clear drops it along with the started state.
 */
package com.teldavo.cultivation.inventory;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/** 同一请求的服务端索引分片拼装器。 */
public final class BagIndexFragments {
    private final IntArrayList pending = new IntArrayList();

    private int request;
    private boolean started;

    public int[] accept(int id, int start, boolean lastFragment, int[] fragment, int actualSlots) {
        // Offset 0 always opens a new request and discards any partial one. Later fragments must
        // carry the same id and start exactly where the buffer ends, for example 0 with 3 indices,
        // then 3.
        if (start == 0) {
            pending.clear();
            request = id;
            started = true;
        }
        if (!started
                || request != id
                || start != pending.size()
                || (long) start + fragment.length > actualSlots) {
            clear();
            return null;
        }
        for (int index : fragment) {
            if (index < 0 || index >= actualSlots) {
                clear();
                return null;
            }
        }
        pending.addElements(pending.size(), fragment);
        if (!lastFragment) {
            return null;
        }

        // Only the last fragment returns the joined list, and the buffer resets at that point.
        int[] complete = pending.toIntArray();
        clear();
        return complete;
    }

    public void clear() {
        pending.clear();
        started = false;
    }
}
