/*
 * Tests SoulStateHandler on the shared player. The living and souls cannot act on each other
 * through ordinary means. Entering soul state strips an ordinary effect but keeps HUNGRY_GHOST,
 * and it queues a Difu transfer. A soul arriving in Difu is already flying, and arrival
 * preparation clears effects before any chunk work. Damage is charged to the responsible entity,
 * and mobs drop their hold on a dead player. Tests that enter soul state cancel the queued
 * transfer and clear the soul flag in finally blocks.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class SoulStateHandlerTest {
    @Test
    void ordinaryEffectsDoNotCrossBetweenTheLivingAndSouls() {
        Launcher host = TestHost.get();
        Mob living = new Mob(new EntityType<Mob>(), host.level) {
        };
        // Baseline before the soul state: a living mob may act on a living player, so the refusals
        // below come from the soul state alone.
        assertTrue(SoulStateHandler.canOrdinaryAffect(living, host.player));
        SoulStateHandler.enterSoulState(host.player);
        try {
            assertTrue(SoulStateHandler.isSoulPlayer(host.player));
            assertFalse(SoulStateHandler.canOrdinaryAffect(living, host.player));
            assertFalse(SoulStateHandler.canOrdinaryAffect(host.player, living));
            // A null actor is refused as well when the target is a soul.
            assertFalse(SoulStateHandler.canOrdinaryAffect(null, host.player));
        } finally {
            // Entering soul state can queue the player for Difu, as a later test checks, so the
            // entry is cancelled before the flag is cleared.
            DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
            CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
        }
    }

    @Test
    void aSoulActsOnNothingOrdinaryNotEvenItself() {
        Launcher host = TestHost.get();
        CultivationCapability.get(host.player).orElseThrow().setSoulState(true);
        try {
            // Even a soul acting on itself, with source and target the same, is refused.
            assertFalse(SoulStateHandler.canOrdinaryAffect(host.player, host.player));
        } finally {
            CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
        }
    }

    @Test
    void theSoulKeepsOnlyTheCurseOfTheBodysEffects() {
        Launcher host = TestHost.get();
        host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        // HUNGRY_GHOST is added alongside the MobEffects entry so one test shows both outcomes:
        // the MobEffects entry is stripped and HUNGRY_GHOST stays.
        host.player.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), -1));
        SoulStateHandler.enterSoulState(host.player);
        try {
            assertFalse(host.player.m_21023_(MobEffects.f_19614_));
            assertTrue(host.player.m_21023_(ModEffects.HUNGRY_GHOST.get()));
        } finally {
            DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
            CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
            host.player.m_21219_();
        }
    }

    @Test
    void aSoulEnteredWithoutTheDeathSequenceIsStillQueuedForDifu() {
        Launcher host = TestHost.get();
        // The three-argument form with both flags false must still leave the player queued.
        SoulStateHandler.enterSoulState(host.player, false, false);
        try {
            assertTrue(DifuDeathTransferQueue.isPlayerQueuedForTest(host.player.m_20148_()));
        } finally {
            DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
            CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
        }
    }

    @Test
    void aSoulTeleportedIntoDifuTakesOffAtOnceOnGhostFlight() {
        Launcher host = TestHost.get();
        ServerPlayer soul = new ServerPlayer(host.server, host.level, new GameProfile(new UUID(370_000L, 1L), "Soul"));
        CultivationCapability.get(soul).orElseThrow().setSoulState(true);
        ServerLevel difu = host.server.m_129880_(ModDimensions.DIFU);
        soul.m_8999_(difu, 370_000.5D, 80.0D, 0.5D, 0.0F, 0.0F);
        try {
            // Checked straight after the m_8999_ transfer with no tick, so both ability flags must
            // already be set on arrival.
            assertTrue(soul.m_150110_().f_35936_ && soul.m_150110_().f_35935_);
        } finally {
            difu.entities().remove(soul);
        }
    }

    @Test
    void difuArrivalPreparationClearsEffectsBeforeAskingForAnyChunk() {
        Launcher host = TestHost.get();
        host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        NaiheBridgeBuilder.ArrivalPreparation preparation = SoulStateHandler.beginDifuArrivalPreparation(host.player);
        try {
            assertFalse(host.player.m_21023_(MobEffects.f_19614_));
            // START_ORIGIN with zero ticket renewals shows that no chunk work has run yet, while
            // the effect is already gone.
            assertEquals("START_ORIGIN", preparation.stageNameForGameTest());
            assertEquals(0, preparation.ticketRenewalsForGameTest());
        } finally {
            // Tickets held by the preparation are released whatever the assertions do.
            preparation.releaseTickets();
        }
    }

    @Test
    void aHitIsAnsweredForByWhoeverIsResponsibleForIt() {
        Launcher host = TestHost.get();
        Mob arrow = new Mob(new EntityType<Mob>(), host.level) {
        };
        // DamageSource's constructor takes the direct entity before the causing one. With both
        // present the causing player is returned; with no causing entity the direct mob is.
        assertSame(host.player, SoulStateHandler.resolveDamageActor(new DamageSource(null, arrow, host.player)));
        assertSame(arrow, SoulStateHandler.resolveDamageActor(new DamageSource(null, arrow, null)));
    }

    @Test
    void afterDeathTheMobsAroundLetGoOfThePlayer() {
        Launcher host = TestHost.get();
        Mob hunter = new Mob(new EntityType<Mob>(), host.level) {
        };
        host.level.m_7967_(hunter);
        hunter.m_6034_(host.player.m_20185_() + 3.0D, host.player.m_20186_(), host.player.m_20189_());
        hunter.m_6710_(host.player);
        hunter.m_6703_(host.player);
        // Both the m_5448_ and m_21188_ values set on the hunter above must come back null after
        // the clear.
        SoulStateHandler.clearTransientDeathAggro(host.player);
        assertNull(hunter.m_5448_());
        assertNull(hunter.m_21188_());
        hunter.m_146870_();
    }
}
