/*
 * Uses the test host's command runner to apply two realm tokens to the live player and to summon a
 * TaibeiLingheEntity, then reads which spells each has. The player's data is restored and the
 * summoned entity is discarded in the finally block.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A realm teaches its shields without their books (Qi Shield at Qi Refining, the spirit shield at Golden Core); a Tai Bei beast knows neither. */
class RealmShieldGrantTest {
    @Test
    void theRealmTokensTeachTheShieldsAndATaiBeiBeastKnowsNone() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        TaibeiLingheEntity raccoon = null;
        try {
            // The Qi Refining token must add QI_SHIELD but not yet PERSONAL_SPIRIT_SHIELD; the
            // failure text lists the learned spells.
            host.run("use teldavo_cultivation:realm_token_qi_refining");
            assertTrue(data.hasSpell(Spell.QI_SHIELD), "Qi Refining teaches Qi Shield: " + data.getLearnedSpells());
            assertFalse(data.hasSpell(Spell.PERSONAL_SPIRIT_SHIELD), "not yet the spirit shield");
            host.run("use teldavo_cultivation:realm_token_golden_core");
            assertTrue(data.hasSpell(Spell.PERSONAL_SPIRIT_SHIELD), "Golden Core teaches it: " + data.getLearnedSpells());
            // The summon lands half a block inside the kept block, so the search box around that
            // block finds it.
            BlockPos at = new BlockPos(155_600, 64, 100);
            TestHost.keepLoaded(host.level, at, at);
            host.run("/summon teldavo_cultivation:taibei_linghe 155600.5 64 100.5");
            // The box is the block at `at` grown by 4 on each side; the first entity found there
            // is taken.
            raccoon = host.level.m_45976_(TaibeiLingheEntity.class, new AABB(at).m_82400_(4.0D)).get(0);
            // Twenty ticks pass before the spells are read, and each failure message prints the
            // entity's spell ids.
            host.run("tick 20");
            assertTrue(raccoon.knowsSpell(Spell.MOSS_JADE_GUARD), "its knowledge is read: " + raccoon.getSpellIds());
            // Neither shield may be among the entity's spells, even though it knows
            // MOSS_JADE_GUARD.
            assertFalse(raccoon.knowsSpell(Spell.QI_SHIELD) || raccoon.knowsSpell(Spell.PERSONAL_SPIRIT_SHIELD), raccoon.getSpellIds().toString());
        } finally {
            // raccoon stays null if the summon or the search failed, hence the check before
            // discarding.
            data.deserializeNBT(saved);
            if (raccoon != null) raccoon.m_146870_();
        }
    }
}
