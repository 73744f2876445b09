/*
 * Round-trips the host player's refining knowledge through its saved tag and checks what survives
 * a reload. One known blueprint is unlocked, then a well-formed id the game does not know and a
 * string that is not a resource location are added to the saved list. After the reload only the
 * blueprint may remain. The player's tag is captured before any change and loaded back in the
 * finally block, so the shared player leaves the test as it entered.
 */
package com.teldavo.cultivation.cultivation.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import org.junit.jupiter.api.Test;

/** A player's refining knowledge comes back from its save with only the knowledge ids the game knows. */
class RefiningKnowledgeServiceTest {
    @Test
    void aReloadKeepsTheKnownBlueprintAndDropsUnknownOrMalformedIds() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.unlockRefiningKnowledge(RefiningKnowledgeService.WUSHUANG);
            CompoundTag tag = data.serializeNBT();
            ListTag list = tag.m_128437_("RefiningKnowledge", 8);
            // This id is well formed, so only the check against the game's known knowledge ids can
            // drop it.
            list.add(StringTag.m_129297_("teldavo_cultivation:refining_set/forged"));
            // The space makes this string fail to parse as a resource location, so the reload has
            // to skip it without throwing.
            list.add(StringTag.m_129297_("not a location"));
            data.deserializeNBT(tag);
            assertTrue(RefiningKnowledgeService.playerKnows(host.player, RefiningKnowledgeService.WUSHUANG));
            // A size of exactly one proves both added ids were dropped, not merely that the
            // blueprint is still there.
            assertEquals(1, data.getRefiningKnowledge().size(), data.getRefiningKnowledge().toString());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
