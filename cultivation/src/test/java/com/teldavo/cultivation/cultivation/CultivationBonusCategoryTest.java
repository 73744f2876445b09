/*
 * Checks that there are thirteen bonus categories and that byId finds each one by its own id,
 * returning null for an unknown id or for null.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CultivationBonusCategoryTest {
    @Test
    void thirteenCategoriesRoundTripThroughTheirIds() {
        // The count is fixed at 13, so adding a category means changing this number too.
        assertEquals(13, CultivationBonusCategory.values().length);
        for (CultivationBonusCategory category : CultivationBonusCategory.values()) {
            assertSame(category, CultivationBonusCategory.byId(category.id()));
        }
    }

    @Test
    void unknownIdsAreIgnored() {
        assertNull(CultivationBonusCategory.byId("no_such_category"));
        assertNull(CultivationBonusCategory.byId(null));
    }
}
