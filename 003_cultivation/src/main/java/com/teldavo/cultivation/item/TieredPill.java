/*
 * Lets pill items report their PillTier through one method.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;

public interface TieredPill {
    PillTier tier();
}
