/*
 * Counts a half-demon's progress toward becoming a full demon each time tick is called.
 * DemonTransformationRules decides eligibility, the next count and which step occurred. mustDefer
 * is checked before counting and again on the completing step, and while it holds the stored count
 * is kept. applyDemonTransformation then switches the race to DEMON, rerolls the innate origin,
 * syncs the client and announces the change with messages, sounds and particles.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.cultivation.reroll.DemonTransformationRules;
import com.teldavo.cultivation.cultivation.technique.Technique;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

/**
 * Counts half-demons toward becoming full demons and completes the transformation once it is safe.
 */
public final class DemonTransformationHandler {
    /**
     * Outcome of one tick call, derived from the rules step and any deferral.
     */
    public enum Result { IDLE, PROGRESS, RESET, DEFERRED, TRANSFORMED }

    /**
     * Prefix for translation keys; each message appends a suffix such as reset or progress.
     */
    private static final String KEY = "message.teldavo_cultivation.demon_transform.";

    private DemonTransformationHandler() {
    }

    public static Result tick(ServerPlayer player, CultivationData data) {
        // Null input counts as nothing to do.
        if (player == null || data == null) return Result.IDLE;
        Race race = data.getRace();
        double share = data.bloodlineShare();
        if (mustDefer(player, data)) {
            // Do not erase progress while a deferral applies; resume later.
            return data.getDemonTransformTicks() > 0 ? Result.DEFERRED : Result.IDLE;
        }
        Technique main = data.getMainTechnique();
        // The share warning shows once. The flag is cleared only when the main technique is not
        // HUA_YAO_DA_FA, so switching away and back warns again.
        if (DemonTransformationRules.equippedButThin(race, share, main)) {
            if (!data.isDemonTransformShareWarned()) {
                data.setDemonTransformShareWarned(true);
                player.displayClientMessage(Component.translatable(KEY + "share_insufficient",
                        BloodlineShareRules.percentText(share)).withStyle(ChatFormatting.YELLOW), false);
            }
        } else if (main != Technique.HUA_YAO_DA_FA) {
            data.setDemonTransformShareWarned(false);
        }
        boolean eligible = DemonTransformationRules.eligible(race, share, main);
        int before = data.getDemonTransformTicks();
        int after = DemonTransformationRules.nextTicks(eligible, before);
        DemonTransformationRules.Step step = DemonTransformationRules.classify(eligible, before, after);
        return switch (step) {
            case IDLE -> Result.IDLE;
            case RESET -> {
                // The reset message shows the percent reached before the counter went to 0.
                data.setDemonTransformTicks(0);
                player.displayClientMessage(Component.translatable(KEY + "reset",
                        DemonTransformationRules.percent(before)).withStyle(ChatFormatting.GRAY), false);
                yield Result.RESET;
            }
            case PROGRESS -> {
                data.setDemonTransformTicks(after);
                // Particles fire only on counts divisible by 20: 40 gives a burst, 41 does not.
                if (after % 20 == 0) {
                    emitParticles(player, data.getBloodline(), 10, 0.5);
                }
                if (DemonTransformationRules.announces(after)) {
                    player.displayClientMessage(Component.translatable(KEY + "progress",
                            DemonTransformationRules.percent(after)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
                }
                yield Result.PROGRESS;
            }
            // Any other step stores the count and then either waits or tries to complete.
            default -> {
                data.setDemonTransformTicks(after);
                // Keep the full charge while a deferral applies and complete once it clears.
                if (mustDefer(player, data)) {
                    // Repeats the deferred message on every call while the earlier count is below
                    // 1200, then only on ticks where tickCount is a multiple of 100.
                    if (before < 1200 || player.tickCount % 100 == 0) {
                        player.displayClientMessage(Component.translatable(KEY + "deferred")
                                .withStyle(ChatFormatting.GOLD), true);
                    }
                    yield Result.DEFERRED;
                }
                // A failed completion still stores the full count and reports DEFERRED, so the
                // next tick tries again.
                yield applyDemonTransformation(player) ? Result.TRANSFORMED : Result.DEFERRED;
            }
        };
    }
    /**
     * Single condition set deciding whether completion must wait (death, soul state, tribulation, nascent soul
     * out of body, or current race form). Progress remains intact meanwhile.
     */
    public static boolean mustDefer(ServerPlayer player, CultivationData data) {
        return DemonTransformationRules.shouldDefer(
                player.isAlive(), data.isSoulState(), data.isInTribulation(),
                NascentSoulOutOfBodyHandler.isActive(player), RaceForm.effectiveForm(data));
    }

    /**
     * Returns false without changing data when the capability is missing, the race is not
     * HALF_DEMON or a deferral applies.
     */
    public static boolean applyDemonTransformation(ServerPlayer player) {
        CultivationData data = player == null ? null : CultivationCapability.get(player).orElse(null);
        if (data == null || data.getRace() != Race.HALF_DEMON) return false;
        if (mustDefer(player, data)) return false;

        BeastLineage lineage = data.getBloodline();
        // XOR of the UUID halves gives a seed fixed per player, used to pick a lineage fitting the
        // new race.
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
        data.setRace(Race.DEMON);
        // Keep the lineage held before the race change, then make it valid for the new race.
        if (lineage != null) data.setBloodline(lineage);
        data.ensureBloodlineForRace(seed);
        // Roll a fresh innate origin from the player's random source.
        data.setInnateOrigin(InnateOrigin.random(new Random(player.getRandom().nextLong())));
        data.setHumanForm(false);
        data.setDemonTransformTicks(0);
        data.setDemonTransformShareWarned(false);
        // Spells are set up for the new race before the two sync calls, so the client gets the
        // final state.
        data.ensureSpellsForRealm();
        CapabilityEvents.syncToClient(player);
        BeastFormSyncHandler.sync(player);

        BeastLineage finalLineage = data.getBloodline();
        // With no lineage the messages use the plain demon race name.
        Component lineageName = finalLineage == null
                ? Component.translatable("race.teldavo_cultivation.demon")
                : finalLineage.bloodlineName(data.getRealm());
        player.displayClientMessage(Component.translatable(KEY + "complete",
                lineageName, data.getInnateOrigin().displayName()).withStyle(ChatFormatting.DARK_PURPLE), false);
        // The broadcast names the player and lineage to everyone online and is skipped when no
        // server is attached.
        if (player.getServer() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(KEY + "broadcast",
                    player.getDisplayName(), lineageName).withStyle(ChatFormatting.DARK_PURPLE), false);
        }

        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 0.9F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.6F, 0.7F);
            level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY(1.0), player.getZ(),
                    40, 0.8, 1.0, 0.8, 0.08);
        }
        // A larger, wider burst than the progress particles (120 at spread 1.2 against 10 at 0.5).
        emitParticles(player, finalLineage, 120, 1.2);
        TeldavoCultivationMod.LOGGER.info("[DemonTransform] {} became DEMON ({}, origin {})",
                player.getGameProfile().getName(),
                finalLineage == null ? "none" : finalLineage.id(), data.getInnateOrigin().id());
        return true;
    }

    /**
     * Dust is colored by the lineage's element, or FIRE with no lineage, at scale 1.3, and the
     * vertical spread is 0.3 wider than the horizontal.
     */
    private static void emitParticles(ServerPlayer player, BeastLineage lineage, int count, double spread) {
        if (!(player.level() instanceof ServerLevel level)) return;
        QiElement element = lineage == null ? QiElement.FIRE : lineage.element();
        level.sendParticles(new DustParticleOptions(new Vector3f(element.r(), element.g(), element.b()), 1.3F),
                player.getX(), player.getY(0.6), player.getZ(),
                count, spread, spread + 0.3, spread, 0.02);
    }
}
