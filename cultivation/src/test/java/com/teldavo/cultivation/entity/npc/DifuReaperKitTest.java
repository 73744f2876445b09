/*
 * Checks that finalizing a spawn with the forcedDifuReaper flag puts a Soul Hook in the
 * cultivator's main hand and teaches it six spells: Soul Hook, Yin Yang Eye, Ghost Flight,
 * Fireball, Ice Lance and Wind Blade. A second cultivator, finalized the same way but with an
 * empty tag, must not hold the hook. Both are removed in finally.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A cultivator spawned as a Difu reaper is born with the Soul Hook in hand and the reaper's spells. */
class DifuReaperKitTest {
    @Test
    void aSpawnedReaperCarriesTheSoulHookAndItsRoleSpells() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity reaper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity ordinary = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            CompoundTag forced = new CompoundTag();
            // Only the reaper's tag carries forcedDifuReaper; the ordinary cultivator gets an
            // empty tag, so the flag is the only difference between the two spawns.
            forced.m_128379_("forcedDifuReaper", true);
            reaper.m_6034_(150_800.5D, 70.0D, 140.5D);
            // Each cultivator is finalized as a SPAWN_EGG spawn, with the difficulty the level
            // reports at its own position.
            reaper.m_6518_(host.level, host.level.m_6436_(reaper.m_20183_()), MobSpawnType.SPAWN_EGG, null, forced);
            ordinary.m_6034_(150_803.5D, 70.0D, 140.5D);
            ordinary.m_6518_(host.level, host.level.m_6436_(ordinary.m_20183_()), MobSpawnType.SPAWN_EGG, null, new CompoundTag());
            assertTrue(reaper.m_21205_().m_150930_(ModItems.SOUL_HOOK.get()), "the reaper holds the Soul Hook");
            // containsAll only asks that these six spell ids be present, so the reaper may know
            // further spells without failing the test.
            assertTrue(reaper.getSpellIds().containsAll(List.of(Spell.SOUL_HOOK.id(), Spell.YIN_YANG_EYE.id(),
                    Spell.GHOST_FLIGHT.id(), Spell.FIREBALL.id(), Spell.ICE_LANCE.id(), Spell.WIND_BLADE.id())),
                    "and knows its tools, Ghost Flight and three attacks");
            assertFalse(ordinary.m_21205_().m_150930_(ModItems.SOUL_HOOK.get()), "an ordinary cultivator gets no hook");
        } finally {
            reaper.m_146870_();
            ordinary.m_146870_();
        }
    }
}
