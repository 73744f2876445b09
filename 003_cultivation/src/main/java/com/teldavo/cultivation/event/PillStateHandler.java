/*
 * Runs a player's bone rebirth countdown on the server once per tick, holding it while the player
 * is not alive or is in soul state and cancelling it for any race other than human. onPlayerTick
 * looks up the cultivation data and hands off to tickBoneRebirth. tickBoneRebirth decrements the
 * counter stored in that data, fires pulse on ticks that RerollPillRules marks as pulses, and
 * calls complete when the counter reaches zero. complete rerolls the physique and syncs the
 * capability, so the client sees the same counter and physique as the server.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side ticking of the reroll pill bone rebirth: counts the rebirth down,
 * pauses it while the player is dead or in soul state, and rerolls the physique
 * when it finishes.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PillStateHandler {
    private PillStateHandler() {}

    /**
     * Outcome of one tickBoneRebirth call; onPlayerTick ignores it, so it only matters to callers
     * that invoke tickBoneRebirth directly.
     */
    public enum Step { IDLE, PAUSED, TICKED, PULSED, COMPLETED, ABORTED }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server player does work, so each player advances the countdown
        // at most once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A player without the capability is skipped rather than failing.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        if (data.getBoneRebirthTicks() > 0) tickBoneRebirth(player, data);
    }

    /**
     * IDLE and PAUSED leave the counter untouched, so a paused rebirth resumes where it stopped.
     */
    public static Step tickBoneRebirth(ServerPlayer player, CultivationData data) {
        if (data.getBoneRebirthTicks() <= 0) return Step.IDLE;
        if (!player.m_6084_() || data.isSoulState()) return Step.PAUSED;
        // A non-human player loses the whole rebirth: the counter is zeroed and synced before the
        // gray abort message, and nothing is rerolled.
        if (data.getRace() != Race.HUMAN) {
            data.setBoneRebirthTicks(0);
            CapabilityEvents.syncToClient(player);
            player.m_213846_(Component.m_237115_(
                    "message.teldavo_cultivation.reroll_pill.rebirth.aborted")
                    .m_130940_(ChatFormatting.GRAY));
            return Step.ABORTED;
        }

        // The counter is decremented first, so pulse and completion both see the post-tick count;
        // a rebirth at 1 reaches 0 here and completes on this same tick.
        int left = data.getBoneRebirthTicks() - 1;
        data.setBoneRebirthTicks(left);
        Step step = Step.TICKED;
        if (RerollPillRules.isRebirthPulse(left)) {
            pulse(player, left);
            step = Step.PULSED;
        }
        // When the last tick is also a pulse, pulse runs first and COMPLETED replaces PULSED as
        // the returned step.
        if (left == 0) {
            complete(player, data);
            step = Step.COMPLETED;
        }
        return step;
    }

    private static void pulse(ServerPlayer player, int remangingTicks) {
        // Passes the player's current and maximum health to rebirthDrain and sets the result as
        // the new health.
        player.m_21153_(RerollPillRules.rebirthDrain(player.m_21223_(), player.m_21233_()));
        // Elapsed time is measured against a fixed 100 ticks at 20 per second with integer
        // division: 60 ticks left gives (100 - 60) / 20 = 2, shown as 2 of 5.
        int elapsedSeconds = (100 - remangingTicks) / 20;
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.reroll_pill.rebirth.progress",
                elapsedSeconds, 5)
                .m_130940_(ChatFormatting.GOLD), true);
        // Particles and sounds are emitted only when the level is a ServerLevel; the drain and
        // progress message above happen regardless.
        if (player.m_9236_() instanceof ServerLevel level) {
            double cx = player.m_20185_(), cy = player.m_20186_() + player.m_20206_() * 0.5, cz = player.m_20189_();
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50453_.m_49966_()),
                    cx, cy, cz, 24, 0.35, 0.6, 0.35, 0.05);
            level.m_8767_(ParticleTypes.f_123744_, cx, cy, cz, 12, 0.4, 0.6, 0.4, 0.02);
            level.m_8767_(ParticleTypes.f_123798_, cx, cy + 0.3, cz, 3, 0.2, 0.2, 0.2, 0.05);
            level.m_6263_(null, cx, cy, cz, SoundEvents.f_12323_, SoundSource.PLAYERS, 0.9f, 0.8f);
            level.m_6263_(null, cx, cy, cz, SoundEvents.f_11708_, SoundSource.PLAYERS, 1.0f, 0.7f);
        }
    }

    private static void complete(ServerPlayer player, CultivationData data) {
        Physique previous = data.getPhysique();
        // A null result means the reroll produced no new physique.
        Physique rebuilt = RerollPillRules.rebirth(previous, player.m_217043_());
        // The counter was already zeroed in tickBoneRebirth, so this branch still syncs to send
        // that zero to the client even though the physique is unchanged.
        if (rebuilt == null) {
            player.m_213846_(Component.m_237115_(
                    "message.teldavo_cultivation.reroll_pill.no_change")
                    .m_130940_(ChatFormatting.GRAY));
            CapabilityEvents.syncToClient(player);
            return;
        }
        // The new physique is stored before syncing so the client receives it together with the
        // zeroed counter; the success message reads it back from data.
        data.setPhysique(rebuilt);
        CapabilityEvents.syncToClient(player);
        player.m_213846_(Component.m_237110_(
                "message.teldavo_cultivation.reroll_pill.rebirth.success",
                AptitudePresentation.physique(previous), AptitudePresentation.physique(data.getPhysique()))
                .m_130940_(ChatFormatting.GOLD));
        if (player.m_9236_() instanceof ServerLevel level) {
            double cx = player.m_20185_(), cy = player.m_20186_() + player.m_20206_() * 0.55, cz = player.m_20189_();
            level.m_8767_(ParticleTypes.f_123767_, cx, cy, cz, 90, 0.5, 0.9, 0.5, 0.35);
            level.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 30, 0.6, 1.0, 0.6, 0.05);
            level.m_6263_(null, cx, cy, cz, SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 0.8f);
            level.m_6263_(null, cx, cy, cz, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.1f);
        }
        // Logs the player's profile name with both physique ids, leaving a server-side record of
        // each successful rebirth.
        TeldavoCultivationMod.LOGGER.info("[reroll1617] {} rebirth {} -> {}",
                player.m_36316_().getName(), previous.id(), data.getPhysique().id());
    }
}
