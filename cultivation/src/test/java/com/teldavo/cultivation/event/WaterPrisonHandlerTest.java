/*
 * Casts a water prison from the player at a high-health mob 5 blocks away. The checks cover the
 * cast result, the damage, the imprisoned state and the loss of AI after a tick. A second cast at
 * the same target is refused, the held mob cannot cast or attack, and the prison is gone after the
 * mob's death event. A second mob 35 blocks from the player is the out-of-range target and the
 * other party in the attack and cast checks. The finally discards any prisons left for the target
 * and both mobs, and returns the player home.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** The water prison: a hit target is held (no AI, no attacks) by one prison until it dies; held casters cannot cast. */
class WaterPrisonHandlerTest {
    /**
     * Builds an anonymous Mob subclass at the given x, on the player's y and z. It sets maximum
     * and current health to 1000 before adding it to the level, so the prison's hit cannot kill
     * it.
     */
    private static Mob mob(Launcher host, double x) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(x, 70, 200.5);
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
        mob.m_21153_(1000.0F);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void aHitTargetIsHeldByOnePrisonUntilItDiesAndCanNeitherAttackNorCast() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        host.player.m_6034_(20_600.5, 70, 200.5);
        // At x 20,605.5 the target is 5 blocks from the player, inside range; the far mob at
        // 20,640.5 is 40 blocks away.
        Mob target = mob(host, 20_605.5);
        Mob far = mob(host, 20_640.5);
        try {
            assertFalse(WaterPrisonHandler.canCastAtTarget(host.player, far), "beyond the 18-block range");
            // Health is read before the cast so the prison's hit shows as a drop.
            float health = target.m_21223_();
            WaterPrisonHandler.CastResult cast = WaterPrisonHandler.cast(host.player, target);
            assertEquals(WaterPrisonHandler.StopReason.IMPRISONED, cast.stopReason());
            assertTrue(target.m_21223_() < health, "the prison hits as it closes");
            assertTrue(WaterPrisonHandler.isImprisoned(target));
            // The AI check needs one tick after the cast before it can pass.
            host.tick(1);
            assertTrue(target.m_21525_(), "a held mob loses its AI");

            assertEquals(WaterPrisonHandler.StopReason.ALREADY_IMPRISONED,
                    WaterPrisonHandler.cast(host.player, target).stopReason(), "one prison per target");
            // Counts prisons by the target's UUID in the level, so a second prison would show as a
            // count of 2 even if the cast result said otherwise.
            assertEquals(1, WaterPrisonHandler.activePrisonsForTarget(host.level, target.m_20148_()).size());
            // The imprisoned target is now the caster, aiming at the far mob.
            assertEquals(WaterPrisonHandler.StopReason.CASTER_LOCKED,
                    WaterPrisonHandler.cast(target, far).stopReason(), "a held caster cannot cast");
            // The damage source is built with the held target as its entity, so posting this event
            // on the bus tests whether an attack by the held mob is cancelled.
            LivingAttackEvent attack = new LivingAttackEvent(far, new DamageSource(null, target), 3.0F);
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled(), "a held mob's attack is stopped");

            // The death event is posted directly, without killing the mob, so the prison's removal
            // follows the event alone.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(target, new DamageSource(null, host.player)));
            assertEquals(0, WaterPrisonHandler.activePrisonsForTarget(host.level, target.m_20148_()).size(),
                    "the prison goes with its prisoner");
        } finally {
            // Discards any prison still held for the target in case an assertion failed before the
            // death event removed it.
            WaterPrisonHandler.discardPrisonsForTarget(host.level, target.m_20148_());
            target.m_146870_();
            far.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
