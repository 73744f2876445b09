/*
 * Checks that a standard nascent soul projection cannot hurt anything directly while a void-trial
 * projection can. After toggle starts a projection, an AttackEntityEvent and a RightClickItem are
 * both cancelled on the Forge bus and a direct hit from the player leaves the target's health
 * unchanged. Damage from an arrow the player owns still lands. stopIfActive ends that projection,
 * and the projection from startTrialProjection then deals damage. The finally block stops any
 * projection, restores the saved game mode and position, and removes the target.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** A standard projection neither swings, strikes nor uses items (an arrow already loosed still lands); a void-trial projection fights. */
class NascentSoulCombatLockTest {
    @Test
    void aProjectedSoulDealsNoDamageOfItsOwnButATrialProjectionDoes() {
        Launcher host = TestHost.get();
        GameType mode = host.player.f_8941_.m_9290_();
        Vec3 body = host.player.m_20182_();
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        // The target is placed far out at x 102,060.5, away from other tests, before it is added
        // to the level.
        target.m_6034_(102060.5, 64.0, 40.5);
        target.m_21557_(true);
        host.level.m_7967_(target);
        try {
            float full = target.m_21223_();
            assertTrue(NascentSoulOutOfBodyHandler.toggle(host.player));
            // The Forge bus's post returns true when a listener cancelled the event.
            assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(host.player, target)), "the swing is cancelled");
            // The false result and the unchanged health together show the direct hit had no
            // effect.
            assertFalse(target.m_6469_(host.level.m_269111_().m_269075_(host.player), 4.0F));
            assertTrue(target.m_21223_() == full);
            assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(host.player, InteractionHand.MAIN_HAND)));
            Arrow arrow = new Arrow(host.level, host.player);
            // The arrow names the player as its owner, so the lock is shown to stop direct blows
            // but not damage the player set going before.
            assertTrue(target.m_6469_(host.level.m_269111_().m_269418_(arrow, host.player), 2.0F), "a flying arrow still lands");
            arrow.m_146870_();

            NascentSoulOutOfBodyHandler.stopIfActive(host.player, false);
            assertTrue(NascentSoulOutOfBodyHandler.startTrialProjection(host.player, host.player.m_20182_(), 0.0F, 0.0F));
            // The field is reset to 0 between the two hits; the test relies on this for the second
            // hit on the same target to count.
            target.f_19802_ = 0;
            assertTrue(target.m_6469_(host.level.m_269111_().m_269075_(host.player), 2.0F), "the trial soul strikes");
        } finally {
            NascentSoulOutOfBodyHandler.stopIfActive(host.player, false);
            host.player.m_143403_(mode);
            host.player.m_6034_(body.f_82479_, body.f_82480_, body.f_82481_);
            target.m_146870_();
        }
    }
}
