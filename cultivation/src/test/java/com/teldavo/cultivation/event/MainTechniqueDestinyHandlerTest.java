/*
 * Checks two main-technique effects on the shared player. A water intro technique restores qi when
 * the player is hit, at most once per second, with the ready time kept in the persistent key
 * teldavo_cultivation.water_main_restore_ready_at. A fire intro technique sets a mob the player
 * hits alight. The mob helper spawns a throwaway Mob at a remote spot to serve as attacker or
 * target. Each test restores the capability data from serialized NBT afterwards.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class MainTechniqueDestinyHandlerTest {
    private static Mob mob(Launcher host) {
        // The empty body makes an anonymous subclass so that a plain Mob can be created.
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(14030.0D, 64.0D, 30.0D);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void aWaterMainTechniqueRestoresQiWhenHitAtMostOncePerSecond() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        float health = host.player.m_21223_();
        Mob attacker = mob(host);
        try {
            data.setIdentityId("farmer");
            data.setBodyDefenseEnabled(false); // the body's defense would soak the one-point hits
            host.tick(1); // the newcomer protection ends on the tick after the origin is chosen
            data.equipTechnique(Technique.FLOWING_WATER_INTRO.id());
            // Removing the ready-at key clears any wait left by an earlier run, so the first hit
            // restores qi.
            host.player.getPersistentData().m_128473_("teldavo_cultivation.water_main_restore_ready_at");
            // The restore is 2% of max qi, rounded, but at least 1. Max qi 120 gives 2.4, rounded
            // to 2; max qi 20 gives 0.4, rounded to 0 and raised to 1.
            long restore = Math.max(1L, Math.round(data.getMaxQi() * 0.02D));
            // Starting from zero makes each restore show as an exact multiple of restore.
            data.setCurrentQi(0L);
            host.player.m_6469_(new DamageSource(null, attacker), 1.0F);
            assertEquals(restore, data.getCurrentQi());
            // The second hit lands in the same tick, inside the one-second window.
            host.player.m_6469_(new DamageSource(null, attacker), 1.0F);
            assertEquals(restore, data.getCurrentQi(), "a second hit within the second restores nothing");
            // Twenty ticks, one second, make the restore ready again.
            host.tick(20);
            host.player.m_6469_(new DamageSource(null, attacker), 1.0F);
            assertEquals(2L * restore, data.getCurrentQi());
        } finally {
            data.deserializeNBT(saved);
            host.player.getPersistentData().m_128473_("teldavo_cultivation.water_main_restore_ready_at");
            host.player.m_21153_(health);
            attacker.m_146870_();
        }
    }

    @Test
    void aFireMainTechniqueSetsWhatItStrikesAlight() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob target = mob(host);
        try {
            target.m_6469_(new DamageSource(null, host.player), 1.0F);
            // Before any technique is equipped, the hit leaves the value at 0.
            assertEquals(0, target.m_20094_());
            data.equipTechnique(Technique.BLAZING_FIRE_INTRO.id());
            target.m_6469_(new DamageSource(null, host.player), 1.0F);
            // With the fire technique equipped, the same hit raises the target's m_20094_ value to
            // exactly 60.
            assertEquals(60, target.m_20094_());
        } finally {
            data.deserializeNBT(saved);
            target.m_146870_();
        }
    }
}
