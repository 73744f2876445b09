/*
 * Sets the test player up as a demon in human form with the burst ready and a HUNGRY_GHOST effect.
 * It then drops the player to 2 health and deals a huge hit through m_6469_. The burst must leave
 * the player alive in beast form at full health, with the harmful effect cleared and the next
 * ready time one cooldown after the level's m_46467_ reading. tryBurst is then called directly to
 * show that a running cooldown refuses, and so does a human race.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** A demon in human form answers a fatal blow by bursting into its beast body, whole again, once per cooldown. */
class DemonBurstHandlerTest {
    @Test
    void aFatalBlowRevealsTheBeastBodyAndTheBurstThenCoolsDown() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        float health = player.m_21223_();
        try {
            data.setIdentityId("farmer");
            host.tick(1); // a player with an origin has no newcomer protection
            data.setRace(Race.DEMON);
            data.setBloodline(null);
            data.setSoulState(false);
            data.setHumanForm(true);
            // NEVER as the ready time leaves no cooldown pending, so the first burst may fire.
            data.setBurstReadyAt(DemonFormRules.NEVER);
            player.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), 600, 0));
            player.m_21153_(2.0F);
            player.f_19802_ = 0;
            // A hit of 1,000,000 against 2 health is fatal, so the player staying alive can only
            // be the burst's doing.
            player.m_6469_(host.level.m_269111_().m_269264_(), 1_000_000.0F);
            assertTrue(player.m_6084_(), "the burst takes the blow");
            assertFalse(data.isHumanForm(), "the beast body is revealed");
            assertEquals(player.m_21233_(), player.m_21223_(), 1.0E-4F);
            assertFalse(player.m_21023_(ModEffects.HUNGRY_GHOST.get()), "harmful effects are shed");
            // now is read right after the hit with no tick between, so it matches the time the
            // burst counted its cooldown from.
            long now = host.level.m_46467_();
            assertEquals(now + DemonFormRules.BURST_COOLDOWN_TICKS, data.getBurstReadyAt());
            // Back in human form but still cooling down: no second burst.
            data.setHumanForm(true);
            assertFalse(DemonBurstHandler.tryBurst(player, host.level.m_269111_().m_269264_()));
            // With the cooldown cleared, the refusal that follows can come only from the human
            // race.
            data.setBurstReadyAt(DemonFormRules.NEVER);
            data.setRace(Race.HUMAN);
            assertFalse(DemonBurstHandler.tryBurst(player, host.level.m_269111_().m_269264_()), "humans have no beast body");
        } finally {
            data.deserializeNBT(saved);
            player.m_21195_(ModEffects.HUNGRY_GHOST.get());
            // Called after the restore, so the maximum health is worked out from the restored race
            // before the saved health is set back.
            TechniqueEffectHandler.refreshRaceFormMaxHealth(player);
            player.f_19802_ = 0;
            player.m_21153_(health);
            host.tick(1);
        }
    }
}
