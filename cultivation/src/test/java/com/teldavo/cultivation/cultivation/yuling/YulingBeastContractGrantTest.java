/*
 * Checks that using the Yuling True Explanation book teaches Beast Contract to a player raised to
 * Golden Core, alongside Beast Communion. The player's cultivation data is saved as NBT first and
 * written back in finally, so the realm and spells gained here do not carry into later tests on
 * the shared host.
 */
package com.teldavo.cultivation.cultivation.yuling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A Golden Core cultivator who reads the Yuling True Explanation holds Beast Contract beside the Yuling arts of his realm. */
class YulingBeastContractGrantTest {
    @Test
    void learningTheYulingTrueExplanationTeachesBeastContract() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // The realm token comes first so that a Golden Core cultivator reads the manual, and
            // so Beast Communion is expected beside the contract.
            host.run("use teldavo_cultivation:realm_token_golden_core");
            assertFalse(data.hasSpell(Spell.BEAST_CONTRACT), "no contract before the manual");
            host.run("use teldavo_cultivation:technique_book_yuling_true_explanation");
            // Forty ticks pass before the learned spells are read.
            host.run("tick 40");
            assertTrue(data.hasSpell(Spell.BEAST_CONTRACT), "the manual teaches Beast Contract: " + data.getLearnedSpells());
            assertTrue(data.hasSpell(Spell.BEAST_COMMUNION), "beside the Golden Core's Yuling art");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
