/*
 * Drives divine-sense scans through server ticks. The first test projects a second player's soul
 * out of its body twenty blocks away and casts Divine Sense through the cast packet; the wave must
 * miss the soul after 20 ticks, then reach it by 50, making it glow and messaging both players.
 * The second starts a scan from a player placed only in the level and expects a cow ten blocks off
 * to be reached within 30 ticks. The third moves the scanner to another dimension and checks that
 * the scan still expires after SCAN_TICKS.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The sense a player sends out finds another player whose soul roams outside its body, and tells both. */
class DivineSenseHandlerTest {

    @Test
    void aScanRevealsAProjectedSoulTwentyBlocksAway() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        Vec3 at = host.player.m_20182_();
        // The second player is built directly and placed in the level below rather than joining
        // through a connection.
        ServerPlayer peeper = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Peeper"));
        try {
            host.player.m_6034_(118030.5D, 61.0D, 30.5D);
            peeper.m_6034_(118050.5D, 61.0D, 30.5D);
            host.level.m_8834_(peeper);
            CultivationCapability.get(peeper).orElseThrow().setRealm(Realm.NASCENT_SOUL);
            // The peeper is raised to Nascent Soul first so its soul can leave the body; toggle
            // returns true once the projection starts.
            assertTrue(NascentSoulOutOfBodyHandler.toggle(peeper));
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.DIVINE_SENSE);
            // The spell is placed in slot 0 and selected directly on the data, and the cast packet
            // then fires whatever is selected.
            data.setEquippedSpellAt(0, Spell.DIVINE_SENSE.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(1000L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            // The soul is missed after 20 ticks but reached after 50 in all, so the wave covers
            // twenty blocks somewhere between those two tick counts.
            host.tick(20);
            assertFalse(peeper.m_21023_(MobEffects.f_19619_), "the sense has not reached twenty blocks yet");
            host.tick(30);
            assertTrue(peeper.m_21023_(MobEffects.f_19619_), "the roaming soul glows");
            // The messages are matched by translation key: the caster is told of the find, and the
            // peeper is told it was sensed.
            assertTrue(host.player.received().stream().anyMatch(c -> c.getString().contains("divine_sense.projection_found")));
            assertTrue(peeper.received().stream().anyMatch(c -> c.getString().contains("divine_sense.projection_sensed")));
        } finally {
            // The projection is ended before the peeper is discarded, and the host player is moved
            // back afterwards.
            NascentSoulOutOfBodyHandler.stopIfActive(peeper, false);
            host.level.m_143261_(peeper, Entity.RemovalReason.DISCARDED);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }

    @Test
    void aScannerPlacedOnlyInTheLevelKeepsItsWaveGrowing() {
        Launcher host = TestHost.get();
        // This scanner is placed only in the level, yet the wave must still grow from its position
        // on each tick.
        ServerPlayer scanner = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Scanner"));
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            scanner.m_6034_(230010.5D, 61.0D, 10.5D);
            cow.m_6034_(230020.5D, 61.0D, 10.5D);
            cow.m_20242_(true); // it hangs beside the scanner, which no ground holds up here
            host.level.m_8834_(scanner);
            host.level.m_7967_(cow);
            // singleScan starts one wave directly, without a spell or any Qi.
            DivineSenseHandler.singleScan(scanner);
            host.tick(30);
            assertTrue(cow.m_21023_(MobEffects.f_19619_), "the wave reaches the cow ten blocks away");
        } finally {
            host.level.m_143261_(scanner, Entity.RemovalReason.DISCARDED);
            cow.m_146870_();
        }
    }

    @Test
    void aScanEndsOnTimeAfterItsScannerChangedDimension() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        // Clears scans left by earlier tests, so the count below reflects only this one.
        DivineSenseHandler.clearScansForGameTest();
        try {
            DivineSenseHandler.singleScan(host.player);
            // Moves the player into the level given by Level.f_46429_ right after the scan starts,
            // at the same coordinates.
            host.player.m_8999_(host.server.m_129880_(Level.f_46429_), at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            // One tick more than SCAN_TICKS, so the scan must have ended even though its scanner
            // left the level where it started.
            host.tick(DivineSenseHandler.SCAN_TICKS + 1);
            assertEquals(0, DivineSenseHandler.activeScanCountForGameTest(), "the scan runs out in the other level too");
        } finally {
            // Returns the player to the host level, so later tests find it where they expect.
            host.player.m_8999_(host.level, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        }
    }
}
