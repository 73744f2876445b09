package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import host.Launcher;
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
        assertTrue(SoulStateHandler.canOrdinaryAffect(living, host.player));
        SoulStateHandler.enterSoulState(host.player);
        try {
            assertTrue(SoulStateHandler.isSoulPlayer(host.player));
            assertFalse(SoulStateHandler.canOrdinaryAffect(living, host.player));
            assertFalse(SoulStateHandler.canOrdinaryAffect(host.player, living));
            assertFalse(SoulStateHandler.canOrdinaryAffect(null, host.player));
        } finally {
            CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
        }
    }

    @Test
    void theSoulKeepsOnlyTheCurseOfTheBodysEffects() {
        Launcher host = TestHost.get();
        host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        host.player.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), -1));
        SoulStateHandler.enterSoulState(host.player);
        try {
            assertFalse(host.player.m_21023_(MobEffects.f_19614_));
            assertTrue(host.player.m_21023_(ModEffects.HUNGRY_GHOST.get()));
        } finally {
            CultivationCapability.get(host.player).orElseThrow().setSoulState(false);
            host.player.m_21219_();
        }
    }

    @Test
    void difuArrivalPreparationClearsEffectsBeforeAskingForAnyChunk() {
        Launcher host = TestHost.get();
        host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        NaiheBridgeBuilder.ArrivalPreparation preparation = SoulStateHandler.beginDifuArrivalPreparation(host.player);
        try {
            assertFalse(host.player.m_21023_(MobEffects.f_19614_));
            assertEquals("START_ORIGIN", preparation.stageNameForGameTest());
            assertEquals(0, preparation.ticketRenewalsForGameTest());
        } finally {
            preparation.releaseTickets();
        }
    }

    @Test
    void aHitIsAnsweredForByWhoeverIsResponsibleForIt() {
        Launcher host = TestHost.get();
        Mob arrow = new Mob(new EntityType<Mob>(), host.level) {
        };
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
        SoulStateHandler.clearTransientDeathAggro(host.player);
        assertNull(hunter.m_5448_());
        assertNull(hunter.m_21188_());
        hunter.m_146870_();
    }
}
