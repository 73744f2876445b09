/*
 * A player is given a Foundation Building shield, and four absorbed blows leave it at exactly 40
 * points. One barrier block claimed for the player is then set between the player and a zombie. An
 * arrow flying into that block for one tick must be swallowed, and it must cost the shield
 * ceil(speed × damage) only once. A small explosion centred just north of the block must then
 * lower the shield further while the player's health stays the same. The finally block removes the
 * arrow, the shield, the zombie and the block, and returns the player to their saved position.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A player's personal spirit shield pays an arrow on its shell once, by the arrow's speed times its damage, and swallows it, and pays a blast that meets its shell. */
class PersonalShieldChargeTest {
    @Test
    void anArrowIsChargedOnceAndABlastOnTheShellIsCharged() {
        Launcher host = TestHost.get();
        BlockPos feet = new BlockPos(153_200, 64, 100);
        // The loaded box reaches 8 blocks north of the feet, so the zombie at z − 6.5 and the
        // arrow's start are both covered.
        TestHost.keepLoaded(host.level, feet.m_7918_(-4, 0, -8), feet.m_7918_(4, 0, 4));
        // The cell is one block up and two blocks north of the player's feet, which puts it on the
        // line between the player and the zombie at z − 6.5.
        BlockPos cell = feet.m_7918_(0, 1, -2);
        // The player's position is saved here because the test moves the shared player and must
        // put them back.
        Vec3 home = host.player.m_20182_();
        Zombie archer = EntityType.f_20501_.m_20615_(host.level);
        Arrow arrow = null;
        try {
            host.player.m_6034_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
            archer.m_6034_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() - 6.5D);
            archer.m_21557_(true);
            host.level.m_7967_(archer);
            CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
            data.learnSpell(Spell.PERSONAL_SPIRIT_SHIELD);
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, true);
            data.setRealm(Realm.FOUNDATION_BUILDING);
            data.setSubStage(SubStage.EARLY);
            data.setCurrentQi(40L);
            // Four blows of 10: each pays 10 qi for 20 shield and is absorbed, leaving 40.
            for (int i = 0; i < 4; i++) {
                host.player.f_19802_ = 0;
                host.player.m_6469_(host.level.m_269111_().m_269333_(archer), 10.0F);
            }
            // Qi is emptied once the 40-point shield stands, so each drop checked below is read
            // off the shield value.
            data.setCurrentQi(0L);
            host.level.m_7731_(cell, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 3);
            // Placing the block is not enough on its own; claiming it ties it to this player's
            // shield.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(host.player, cell);
            assertEquals(40.0D, PersonalSpiritShieldHandler.shieldValueForTest(host.player), 0.01D);

            arrow = new Arrow(host.level, archer);
            arrow.m_36781_(10.0D);
            // A velocity of 3 toward +z sends the arrow south, toward the player and through the
            // cell.
            arrow.m_20334_(0.0D, 0.0D, 3.0D);
            // The arrow starts 1.5 blocks north of the cell's centre, so one tick at speed 3
            // carries it through the cell. Charged once: 40 − ceil(3 × 10) = 10.
            arrow.m_146884_(Vec3.m_82512_(cell).m_82520_(0.0D, 0.0D, -1.5D));
            arrow.m_8119_();
            assertTrue(arrow.m_213877_(), "the shell swallows the arrow");
            assertEquals(10.0D, PersonalSpiritShieldHandler.shieldValueForTest(host.player), 0.01D, "ceil(3 * 10) = 30, charged once");

            float health = host.player.m_21223_();
            // The blast is centred one block north of the cell's centre with radius 1.
            // ExplosionInteraction.NONE leaves the blocks intact.
            host.level.m_254849_(archer, cell.m_123341_() + 0.5D, cell.m_123342_() + 0.5D, cell.m_123343_() - 1.0D,
                    1.0F, Level.ExplosionInteraction.NONE);
            assertTrue(PersonalSpiritShieldHandler.shieldValueForTest(host.player) < 10.0D, "the blast on the shell is paid by the shield");
            assertEquals(health, host.player.m_21223_(), "the body behind the shield is not hurt");
        } finally {
            if (arrow != null) arrow.m_146870_();
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
            archer.m_146870_();
            // Setting air here clears the barrier block this test placed, so it does not stay in
            // the shared level.
            host.level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
