/*
 * Builds a sect protection dome from an immortal core plate and one flag on a stone base. It then
 * fires a Sky-Splitting aura from outside the dome toward a zombie standing inside. The test
 * checks three things within twenty ticks: the aura stops at the dome's shell, the sheltered
 * zombie takes no damage, and the core's Qi drops by exactly one charge. The expected charge is
 * worked out before the aura is added to the level, using the same formula the core applies. The
 * finally block releases the plate and clears all four blocks.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Sky-Splitting aura flying at a sect dome stops at its shell, sparing who stands inside, and the core pays for it once. */
class SkySplittingSwordAuraEntityTest {
    @Test
    void theDomeStopsTheAuraAtItsShellAndPaysOnce() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(150_300, 70, 40);
        BlockPos flag = new BlockPos(150_300, 70, 42);
        Zombie caster = EntityType.f_20501_.m_20615_(host.level);
        Zombie sheltered = EntityType.f_20501_.m_20615_(host.level);
        FormationCorePlateBlockEntity plate = null;
        try {
            // Each formation block gets a stone block directly beneath it.
            for (BlockPos pos : new BlockPos[] {core, flag}) host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            // Returns true once the generated sect array with this name and flag is set up on the
            // plate.
            assertTrue(plate.configureGeneratedSectArray("sky dome", Map.of(flag, 4), 4));
            // The caster stands ten blocks west of the core, outside the dome; the sheltered
            // zombie stands one block east of it.
            caster.m_6034_(150_290.5D, 71.0D, 40.5D);
            sheltered.m_6034_(150_301.5D, 71.0D, 40.5D);
            host.level.m_7967_(caster);
            host.level.m_7967_(sheltered);
            float health = sheltered.m_21223_();
            // The aura starts at x 150293.5 and moves along +x, toward the dome and the zombie
            // inside it.
            SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(host.level, caster,
                    new Vec3(150_293.5D, 71.0D, 40.5D), new Vec3(1.0D, 0.0D, 0.0D), false);
            // The damage equivalent is raised to at least 1, multiplied by the immortal-tier Qi
            // cost per damage, and rounded up. For example, 0.4 becomes 1, and with a rate of 2.5
            // that gives a cost of 3.
            long cost = (long) Math.ceil(Math.max(1.0F, aura.getBarrierDamageEquivalent())
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(ItemTier.IMMORTAL));
            // Qi is read before the aura enters the level, so the whole drop is measured.
            long qi = plate.getCurrentQi();
            host.level.m_7967_(aura);
            host.tick(20);
            // The aura may still be fading out or may already be gone; either counts as stopped.
            assertTrue(aura.isBarrierDissipating() || aura.m_213877_(), "the shell stops the aura");
            assertEquals(health, sheltered.m_21223_(), 0.001F, "who stands inside is spared");
            // The drop must equal exactly one charge; a second charge would make the remaining Qi
            // lower still.
            assertEquals(qi - cost, plate.getCurrentQi(), "the core pays for the aura once");
        } finally {
            caster.m_146870_();
            sheltered.m_146870_();
            // The plate is released before its blocks are cleared.
            if (plate != null) plate.onBlockRemoved();
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
