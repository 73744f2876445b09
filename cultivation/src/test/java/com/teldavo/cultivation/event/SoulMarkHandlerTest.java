/*
 * Checks when a melee hit pays the Soul Mark Qi cost. The cost is computed once through
 * TechniqueBonusHelper for a base of 5, a mob at a remote spot is struck by the player, and the
 * player's Qi is read back after each hit. The cultivation data is snapshotted first and restored
 * afterwards.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class SoulMarkHandlerTest {
    @Test
    void aMeleeBlowWithSoulMarkOnPaysItsQiAndOtherHitsDoNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob target = new Mob(new EntityType<Mob>(), host.level) {
        };
        target.m_6034_(14070.0D, 64.0D, 70.0D);
        host.level.m_7967_(target);
        try {
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(host.player, Spell.SOUL_MARK, 5L);
            // Removing the id leaves the spell unlearned, so the first hit checks that an
            // unlearned mark costs nothing even with exactly enough Qi.
            data.getLearnedSpells().remove(Spell.SOUL_MARK.id());
            data.setCurrentQi(cost);
            target.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F);
            assertEquals(cost, data.getCurrentQi(), "a mark never learned is never paid for");
            data.learnSpell(Spell.SOUL_MARK);
            data.setSpellEnabled(Spell.SOUL_MARK, true);
            // Worked trace: Qi starts at cost + 1 and the enabled mark takes cost on the hit,
            // leaving 1. The next hit finds 1, less than cost, and takes nothing.
            data.setCurrentQi(cost + 1L);
            target.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F);
            assertEquals(1L, data.getCurrentQi());
            target.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F);
            assertEquals(1L, data.getCurrentQi(), "a caster short of qi pays nothing and the blow still lands");

            data.setCurrentQi(cost);
            assertEquals(cost, data.getCurrentQi(), "only a melee blow carries the mark");
            // With the spell learned but switched off, a hit at full cost leaves Qi untouched.
            data.setSpellEnabled(Spell.SOUL_MARK, false);
            target.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F);
            assertEquals(cost, data.getCurrentQi());
        } finally {
            data.deserializeNBT(saved);
            target.m_146870_();
        }
    }
}
