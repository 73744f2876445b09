/*
 * Checks how a sect protection dome bills the hits it absorbs and the two ways it can stop. Each
 * test builds an immortal-tier core plate with one protection flag at its own coordinates. It then
 * drains the plate's qi pool and refills it to a chosen number of per-damage payments, so the
 * split between absorbed and landed damage follows from the pool size alone. The finally blocks
 * discard the zombies, call onBlockRemoved on the plate and clear every placed position, including
 * the blocks under core and flag, because later tests share the host level.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.talisman.TalismanFireballDamageMarker;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import host.Launcher;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A protection dome pays for the hits it stops; a hit its pool cannot pay breaks it, and it recovers 300 s on the global clock. */
class SectProtectionDomeHandlerTest {

    /**
     * The pool holds qi for exactly one damage point, so a 3-point hit has 1 point paid and 2
     * land. The payment that empties the pool breaks the dome: it sets a recovery deadline, blocks
     * activation and reconfiguration, and the deadline rides along on the mined plate's drop.
     */
    @Test
    void aHitThePoolCannotPayLandsInPartAndBreaksTheDomeForItsWholeRecovery() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(95100, 70, 600);
        BlockPos flag = new BlockPos(95100, 70, 602);
        Zombie victim = EntityType.f_20501_.m_20615_(host.level);
        Zombie raider = EntityType.f_20501_.m_20615_(host.level);
        FormationCorePlateBlockEntity plate = null;
        try {
            for (BlockPos pos : new BlockPos[] {core, flag}) host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            // The call returns true on this first setup; the same call later returns false while
            // the dome recovers.
            assertTrue(plate.configureGeneratedSectArray("h6 dome", Map.of(flag, 4), 4));
            long cost = FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(ItemTier.IMMORTAL);
            // Draining whatever configuring left behind makes the refill below the pool's exact
            // content.
            plate.consumeQi(plate.getCurrentQi());
            plate.addQi(cost);
            victim.m_6034_(95101.5, 70.0, 602.5);
            raider.m_6034_(95112.5, 70.0, 602.5);
            host.level.m_7967_(victim);
            host.level.m_7967_(raider);
            float health = victim.m_21223_();

            // The damage source names the raider as attacker. This attack, not mere emptying, is
            // what sets a recovery, as the dry-dome test shows.
            victim.m_6469_(victim.m_269291_().m_269333_(raider), 3.0F);
            assertEquals(health - 2.0F, victim.m_21223_(), 0.001F, "the pool pays for one point; two land");
            assertFalse(plate.isActive(), "the emptied dome is broken");
            // The deadline is this game-clock reading plus PROTECTION_RECOVERY_TICKS; no tick runs
            // between the hit and this read, so the sum must match exactly.
            long now = host.server.m_129783_().m_46467_();
            assertEquals(now + FormationCorePlateBlockEntity.PROTECTION_RECOVERY_TICKS, plate.protectionBrokenUntil());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.PROTECTION_RECOVERING, plate.tryActivate().kind());
            assertFalse(plate.configureGeneratedSectArray("h6 dome", Map.of(flag, 4), 4), "no refill while it recovers");
            long deadline = plate.protectionBrokenUntil();
            // Drops are computed with the plate entity passed in, so at least one stack must carry
            // the same deadline under the ProtectionBrokenUntil1643 key.
            List<ItemStack> drops = Block.m_49869_(host.level.m_8055_(core), host.level, core, plate);
            assertTrue(drops.stream().anyMatch(stack -> stack.m_41783_() != null
                    && stack.m_41783_().m_128454_("ProtectionBrokenUntil1643") == deadline),
                    "a mined plate carries its deadline");
        } finally {
            victim.m_146870_();
            raider.m_146870_();
            // plate stays null if setup failed before the cast, so onBlockRemoved runs only on a
            // plate that was reached.
            if (plate != null) plate.onBlockRemoved();
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /**
     * A talisman-marked indirect spell hit is billed at its scaled size. The mark's factor 4 on a
     * 3-point hit makes 12; a pool of three payments absorbs 3, and 9 land.
     */
    @Test
    void aMarkedTalismanHitIsChargedAtItsScaledDamage() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(230100, 70, 600);
        BlockPos flag = new BlockPos(230100, 70, 602);
        Zombie victim = EntityType.f_20501_.m_20615_(host.level);
        Zombie raider = EntityType.f_20501_.m_20615_(host.level);
        Zombie carrier = EntityType.f_20501_.m_20615_(host.level);
        FormationCorePlateBlockEntity plate = null;
        try {
            for (BlockPos pos : new BlockPos[] {core, flag}) host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("h5 dome", Map.of(flag, 4), 4));
            plate.consumeQi(plate.getCurrentQi());
            plate.addQi(3L * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(ItemTier.IMMORTAL));
            victim.m_6034_(230101.5, 70.0, 602.5);
            raider.m_6034_(230112.5, 70.0, 602.5);
            carrier.m_6034_(230110.5, 70.0, 602.5);
            for (Zombie zombie : new Zombie[] {victim, raider, carrier}) host.level.m_7967_(zombie);
            float health = victim.m_21223_();
            // The try-with-resources scope keeps the carrier's mark only around this one hit and
            // closes it even if the hit throws.
            try (TalismanFireballDamageMarker.Scope ignored = TalismanFireballDamageMarker.mark(carrier, 4.0F)) {
                victim.m_6469_(SpellDamageSourceHelper.indirectSpell(carrier, raider), 3.0F);
            }
            assertEquals(health - 9.0F, victim.m_21223_(), 0.001F, "the pool pays 3 of the scaled 12; 9 land");
        } finally {
            for (Zombie zombie : new Zombie[] {victim, raider, carrier}) zombie.m_146870_();
            if (plate != null) plate.onBlockRemoved();
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /**
     * Upkeep that empties the pool switches the dome off without breaking it, so
     * getProtectionRecoveryTicks stays 0.
     */
    @Test
    void aDomeThatRunsDryStopsWithoutARecovery() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(95120, 70, 600);
        BlockPos flag = new BlockPos(95120, 70, 602);
        FormationCorePlateBlockEntity plate = null;
        try {
            for (BlockPos pos : new BlockPos[] {core, flag}) host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("h6 dry dome", Map.of(flag, 4), 4));
            plate.consumeQi(plate.getCurrentQi());
            plate.addQi(1L);
            // A saved plate whose upkeep has come to the last unit of its pool.
            net.minecraft.nbt.CompoundTag saved = plate.m_187480_();
            saved.m_128347_("drainAccumulator", 1.0D);
            // Loading the edited tag back into the same plate is how the accumulator value reaches
            // the live entity before the tick.
            plate.m_142466_(saved);
            // One tick of upkeep takes the last unit of qi.
            host.tick(1);
            assertFalse(plate.isActive(), "the dry dome stops");
            assertEquals(0, plate.getProtectionRecoveryTicks(), "no attack broke it: no recovery");
        } finally {
            if (plate != null) plate.onBlockRemoved();
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
