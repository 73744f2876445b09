/*
 * A cultivator NPC learns the personal spirit shield and is given combat Qi, and a first hit from
 * a zombie raises the shell. An arrow is then placed just outside one shell block and that block's
 * projectile-hit hook is called directly. The arrow must be discarded and the NPC's health left
 * unchanged. The finally block discards the arrow, the NPC and the zombie, and clears the NPC's
 * shield, so no shield state carries over in the shared host.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An arrow the shell of a cultivator's physical spirit shield is told of is swallowed by it, not left stuck in the shell. */
class PersonalShieldBarrierArrowTest {
    @Test
    void anArrowStrikingTheShieldShellIsDiscardedAndTheBodyUnhurt() {
        Launcher host = TestHost.get();
        // The loaded span runs from the NPC's x of 152 800 to the zombie's x of 152 810, so both
        // bodies and the shell between them are loaded.
        TestHost.keepLoaded(host.level, new BlockPos(152_800, 64, 100), new BlockPos(152_810, 64, 100));
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie archer = EntityType.f_20501_.m_20615_(host.level);
        Arrow arrow = null;
        try {
            npc.m_6034_(152_800.5D, 64.0D, 100.5D);
            archer.m_6034_(152_810.5D, 64.0D, 100.5D);
            npc.m_21557_(true);
            archer.m_21557_(true);
            npc.m_20242_(true);
            archer.m_20242_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(archer);
            npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
            npc.setCombatQiForGameTest(2_000L, 2_000L);
            // A false result means the hit was absorbed instead of landing, and this is also the
            // hit that makes the shell's barrier blocks exist.
            assertFalse(npc.m_6469_(host.level.m_269111_().m_269333_(archer), 4.0F), "the first blow raises the shield");
            Set<BlockPos> shell = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc);
            assertFalse(shell.isEmpty());
            // The zombie stands ten blocks east of the NPC, so the shell block with the largest x
            // is on the side facing it.
            BlockPos cell = shell.stream().max((a, b) -> Integer.compare(a.m_123341_(), b.m_123341_())).orElseThrow();
            float health = npc.m_21223_();
            arrow = new Arrow(host.level, archer);
            arrow.m_36781_(4.0D);
            // The cell spans x to x + 1, so x + 1.2 puts the arrow 0.2 blocks past its east face,
            // which matches the EAST side given in the hit result below.
            arrow.m_6034_(cell.m_123341_() + 1.2D, cell.m_123342_() + 0.5D, cell.m_123343_() + 0.5D);
            host.level.m_7967_(arrow);
            // the block hears the arrow that struck it, as the game tells a block of a projectile hit
            BlockState barrier = host.level.m_8055_(cell);
            barrier.m_60734_().m_5581_(host.level, barrier,
                    new BlockHitResult(Vec3.m_82512_(cell), Direction.EAST, cell, false), arrow);
            assertTrue(arrow.m_213877_(), "the shell swallowed the arrow");
            assertEquals(health, npc.m_21223_());
        } finally {
            // The arrow stays null if anything fails before it is built, so it is only discarded
            // when it exists.
            if (arrow != null) arrow.m_146870_();
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            npc.m_146870_();
            archer.m_146870_();
        }
    }
}
