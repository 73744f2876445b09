/*
 * Anonymous bare mobs are spawned at one spot and hit with damage sources whose attacker is the
 * host player, while that player's physique is switched between cases. A fire body must set the
 * target burning, an ice body must freeze and slow it without fire, and a mortal body must do
 * neither. A second test checks that self-harm, or a hit with no attacker, applies nothing even
 * while the fire body is set. Each test saves the player's cultivation NBT first and restores it
 * in finally, so the physique change does not reach other tests.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class PhysiqueCombatEffectHandlerTest {
    /**
     * Each call spawns a fresh mob, so fire, freezing or slowness from one case cannot show up in
     * another.
     */
    private static Mob target(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(14020.0D, 64.0D, 20.0D);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void aFireBodysHitSetsTheTargetAlightAndAnIceBodysHitFreezesAndSlowsIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob burnt = target(host);
        Mob frozen = target(host);
        Mob untouched = target(host);
        try {
            data.setPhysique(Physique.HEAVENLY_FIRE_BODY);
            // The hit must report that it landed, because the fire checked next is applied by this
            // hit.
            assertTrue(burnt.m_6469_(new DamageSource(null, host.player), 1.0F));
            assertEquals(100, burnt.m_20094_());
            data.setPhysique(Physique.MYSTIC_ICE_BODY);
            frozen.m_6469_(new DamageSource(null, host.player), 1.0F);
            assertEquals(160, frozen.m_146888_());
            // An amplifier of 1 is the second level of slowness.
            assertEquals(1, frozen.m_21124_(MobEffects.f_19597_).m_19564_());
            assertEquals(0, frozen.m_20094_());
            data.setPhysique(Physique.MORTAL_BODY);
            untouched.m_6469_(new DamageSource(null, host.player), 1.0F);
            assertEquals(0, untouched.m_146888_());
            assertFalse(untouched.m_21023_(MobEffects.f_19597_));
        } finally {
            data.deserializeNBT(saved);
            burnt.m_146870_();
            frozen.m_146870_();
            untouched.m_146870_();
        }
    }

    @Test
    void selfHarmAndHitsWithoutAnAttackerCarryNoPhysique() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob mob = target(host);
        try {
            data.setPhysique(Physique.HEAVENLY_FIRE_BODY);
            // The first source names the mob itself as the attacker, and the second names no
            // entity at all; the host player is in neither source.
            mob.m_6469_(new DamageSource(null, mob), 1.0F);
            mob.m_6469_(new DamageSource(null, null, null), 1.0F);
            assertEquals(0, mob.m_20094_());
        } finally {
            data.deserializeNBT(saved);
            mob.m_146870_();
        }
    }
}
