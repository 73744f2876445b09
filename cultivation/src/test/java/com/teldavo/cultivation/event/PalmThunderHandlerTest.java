/*
 * Exercises Palm Thunder from three sides. The charge packets must pay 4 qi per tick after free
 * ticks and arm the palm when full, and letting go early must drop the channel without spawning an
 * orb. `explode` against a player with a dharma body must take its damage from the spirit shield
 * alone. A carried glowing-mark evolution must mark a cow the burst hurts. Each test saves what it
 * changes on the player or spawned entities and restores or discards it in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import host.Launcher;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Palm Thunder held on the cast key: its channel pays the arming as it goes and arms the palm when full. */
class PalmThunderHandlerTest {
    @Test
    void aFullChannelArmsThePalmForItsFortyQiAndLettingGoEarlyDropsIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        try {
            // A far region keeps the orb search below from seeing entities left by other tests.
            host.player.m_6034_(92_200.5, 70, 60.5);
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.learnSpell(Spell.PALM_THUNDER);
            data.setSpellEnabled(Spell.PALM_THUNDER, true);
            data.setEquippedSpellAt(0, Spell.PALM_THUNDER.id());
            data.setSelectedSpellSlot(0);
            // 1,000 qi is far above the 40 a full channel costs, so running dry cannot end the
            // channel.
            data.setCurrentQi(1_000L);

            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            assertTrue(data.isCharging(), "the held key starts the channel");
            // After 45 ticks the channel has paid 40 qi in ten payments of 4; the earlier ticks
            // cost nothing, so it is still one tick short of full.
            host.tick(45);
            assertTrue(data.isCharging() && !PalmThunderHandler.isArmed(host.player), "not yet full");
            assertEquals(40L, data.getChargedQi(), "ten payments of 4 after the free tap ticks");
            // The 46th tick completes the channel: the palm is armed and charging stops.
            host.tick(1);
            assertTrue(PalmThunderHandler.isArmed(host.player) && !data.isCharging(), "a full channel arms the palm");
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertTrue(PalmThunderHandler.isArmed(host.player), "letting go keeps an armed palm");

            // Clears the armed palm so the second channel below starts from nothing.
            PalmThunderHandler.clearCasterRuntime(host.player);
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            // Ten ticks is well short of the 46 a full channel needs, so the end packet lands
            // mid-channel.
            host.tick(10);
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertFalse(data.isCharging() || PalmThunderHandler.isArmed(host.player), "let go early, the channel is dropped");
            // Releasing early must not leave a palm orb within 16 blocks of the player.
            assertTrue(host.level.m_6443_(PalmThunderOrbEntity.class, new AABB(host.player.m_20183_()).m_82400_(16.0D), e -> true).isEmpty());
        } finally {
            PalmThunderHandler.clearCasterRuntime(host.player);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aBurstOnADharmaShieldSettlesOnePrepaidShieldHitAndStopsItsPayload() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        Zombie caster = EntityType.f_20501_.m_20615_(host.level);
        try {
            host.player.m_6034_(184_100.5D, 64.0D, 100.5D);
            caster.m_6034_(184_110.5D, 64.0D, 100.5D);
            caster.m_21557_(true);
            host.level.m_7967_(caster);
            data.setRealm(Realm.BODY_INTEGRATION);
            // Fills in the spells for the realm, including what `activate` needs. Qi is then
            // topped to the maximum so activation cannot fail for lack of it.
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            assertTrue(DharmaBodyManifestationHandler.activate(host.player));
            // The barrier is refreshed before reading its value, so the shield amount below
            // reflects the active dharma body.
            PersonalSpiritShieldHandler.refreshBarrierForGameTest(host.player);
            double shield = PersonalSpiritShieldHandler.shieldValueForTest(host.player);
            long qi = data.getCurrentQi();
            float health = host.player.m_21223_();
            // The burst is centred on the player's bounding box with 20 damage. The assertions
            // need the shield to absorb exactly those 20 (to 1e-6), with qi, health and stun state
            // untouched.
            PalmThunderHandler.explode(host.level, caster, caster, host.player.m_20191_().m_82399_(), 20.0F, 3.0F);
            assertEquals(shield - 20.0D, PersonalSpiritShieldHandler.shieldValueForTest(host.player), 1.0E-6D);
            assertEquals(qi, data.getCurrentQi());
            assertEquals(health, host.player.m_21223_());
            assertFalse(PalmThunderHandler.hasStunRuntimeForGameTest(host.player));
        } finally {
            DharmaBodyManifestationHandler.clearForGameTest(host.player);
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
            PalmThunderHandler.clearStunRuntime(host.player);
            caster.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aCarriedGlowingMarkLandsOnTheBodyTheBurstHurts() {
        Launcher host = TestHost.get();
        Zombie caster = EntityType.f_20501_.m_20615_(host.level);
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            caster.m_6034_(230_200.5D, 64.0D, 100.5D);
            cow.m_6034_(230_202.5D, 64.0D, 100.5D);
            host.level.m_7967_(caster);
            host.level.m_7967_(cow);
            // Only the glowing mark at level 1 matters to this test; the bundle's other numbers
            // are passed as they stand.
            TalismanCarriedEvolutions carried = TalismanCarriedEvolutions.of(new TalismanEvolutionBundle(
                    1, 1, 0, 0, false, 0, 0, 1, 0, Map.of(TalismanEvolutionType.GLOWING_MARK, 1)));
            // A 2-damage burst centred on the cow, carrying the evolutions, must both hurt it and
            // put the checked effect on it.
            PalmThunderHandler.explode(host.level, caster, caster, cow.m_20182_(), 2.0F, 3.0F, carried);
            assertTrue(cow.m_21223_() < cow.m_21233_() && cow.m_21023_(MobEffects.f_19619_), "the struck cow is marked");
        } finally {
            PalmThunderHandler.clearStunRuntime(cow);
            caster.m_146870_();
            cow.m_146870_();
        }
    }
}
