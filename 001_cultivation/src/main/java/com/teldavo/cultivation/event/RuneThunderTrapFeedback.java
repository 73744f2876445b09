/*
 * Server-side sound, particle and message feedback for a rune thunder trap, kept as stateless
 * static helpers, one per moment in the trap's life: ambient ticking, deployment, sky strike,
 * impact, release, plus owner and caster messages. Each effect is placed from the trap's
 * coordinates or block position in the given ServerLevel. The only shared value is the violet dust
 * option used by the ambient, deployment and impact effects.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.RuneThunderTrapEntity;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

final class RuneThunderTrapFeedback {
    /**
     * Colour components are in the 0 to 1 range, and 0.75 is the dust scale.
     */
    private static final DustParticleOptions VIOLET_SPARK = new DustParticleOptions(
        new Vector3f(0.59F, 0.34F, 1.0F),
        0.75F
    );

    private RuneThunderTrapFeedback() {
    }

    /**
     * Sparks appear only on even ticks from 0 to 10, so there are six bursts of two. A sound pair
     * plays at tick 10. The periodic burst needs a tick of at least 20 that divides by 15, so the
     * first is at 30, then 45, 60 and so on.
     */
    static void emitAmbient(ServerLevel serverLevel, RuneThunderTrapEntity trap, int ageTicks) {
        if (ageTicks <= 10 && ageTicks % 2 == 0) {
            // The angle advances 0.86 radians per tick and is offset by the trap's seed, so traps
            // with different seeds start at different points of the 0.48 circle. For example, age
            // 4 with seed 0 gives 3.44 radians.
            double angle = (ageTicks * 0.86D + (trap.visualSeed() * 0.001D)) % (Math.PI * 2.0D);
            double horizontal = 0.48D;
            serverLevel.m_8767_(
                VIOLET_SPARK,
                trap.m_20185_() + Math.cos(angle) * horizontal,
                trap.m_20186_() + 0.06D,
                trap.m_20189_() + Math.sin(angle) * horizontal,
                2,
                0.04D,
                0.02D,
                0.04D,
                0.01D
            );
        }

        if (ageTicks == 10) {
            // Tick 10 is also the last spark tick, so the spark burst and these sounds fire
            // together.
            serverLevel.m_5594_(null, trap.m_20183_(), SoundEvents.f_12376_, SoundSource.BLOCKS, 0.55F, 1.85F);
            serverLevel.m_5594_(null, trap.m_20183_(), SoundEvents.f_144243_, SoundSource.BLOCKS, 0.42F, 1.65F);
        } else if (ageTicks >= 20 && ageTicks % 15 == 0) {
            serverLevel.m_8767_(ParticleTypes.f_175830_, trap.m_20185_(), trap.m_20186_() + 0.08D, trap.m_20189_(), 2, 0.48D, 0.05D, 0.48D, 0.015D);
        }
    }

    static void spawnDeployment(ServerLevel serverLevel, LivingEntity caster, RuneThunderTrapEntity trap) {
        // A player caster files the sound under PLAYERS. Any other caster files it under HOSTILE.
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        serverLevel.m_5594_(null, trap.m_20183_(), SoundEvents.f_11887_, source, 0.48F, 1.62F);
        serverLevel.m_8767_(VIOLET_SPARK, trap.m_20185_(), trap.m_20186_() + 0.05D, trap.m_20189_(), 12, 0.52D, 0.03D, 0.52D, 0.02D);
    }

    static void spawnSkyStrike(ServerLevel serverLevel, LivingEntity owner, RuneThunderTrapEntity trap) {
        SoundSource source = owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // This overload takes raw coordinates, so the sound sits 16 blocks above the trap rather
        // than at its block position.
        serverLevel.m_6263_(null, trap.m_20185_(), trap.m_20186_() + 16.0D, trap.m_20189_(), SoundEvents.f_12090_, source, 1.35F, 1.25F);
    }

    static void spawnImpact(ServerLevel serverLevel, @Nullable LivingEntity owner, RuneThunderTrapEntity trap) {
        // A null owner fails instanceof, so it falls to HOSTILE.
        SoundSource source = owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        serverLevel.m_5594_(null, trap.m_20183_(), SoundEvents.f_12089_, source, 0.95F, 1.55F);
        serverLevel.m_8767_(ParticleTypes.f_175830_, trap.m_20185_(), trap.m_20186_() + 1.0D, trap.m_20189_(), 42, 0.95D, 1.15D, 0.95D, 0.12D);
        serverLevel.m_8767_(VIOLET_SPARK, trap.m_20185_(), trap.m_20186_() + 0.8D, trap.m_20189_(), 24, 0.72D, 0.95D, 0.72D, 0.07D);
    }

    /**
     * Only DISMANTLED and EXPIRED produce effects. Any other reason does nothing.
     */
    static void spawnTerminal(ServerLevel serverLevel, RuneThunderTrapEntity trap, RuneThunderTrapEntity.ReleaseReason reason) {
        if (reason == RuneThunderTrapEntity.ReleaseReason.DISMANTLED) {
            serverLevel.m_5594_(null, trap.m_20183_(), SoundEvents.f_11983_, SoundSource.BLOCKS, 0.65F, 1.82F);
            serverLevel.m_8767_(ParticleTypes.f_175830_, trap.m_20185_(), trap.m_20186_() + 0.08D, trap.m_20189_(), 12, 0.55D, 0.10D, 0.55D, 0.035D);
        } else if (reason == RuneThunderTrapEntity.ReleaseReason.EXPIRED) {
            serverLevel.m_5594_(null, trap.m_20183_(), SoundEvents.f_11937_, SoundSource.BLOCKS, 0.32F, 1.75F);
        }
    }

    /**
     * Returns quietly when the server or id is null, or when the player lookup finds no one, so an
     * owner who is offline gets no message.
     */
    static void notifyOwnerTerminal(MinecraftServer server, @Nullable UUID ownerId, RuneThunderTrapEntity.ReleaseReason reason) {
        if (server == null || ownerId == null) {
            return;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if (owner == null) {
            return;
        }
        String key = switch (reason) {
            case DISMANTLED -> "message.teldavo_cultivation.rune_thunder_trap.dismantled";
            case EXPIRED -> "message.teldavo_cultivation.rune_thunder_trap.expired";
            // Any reason without its own key yields null, and no message is sent.
            default -> null;
        };
        if (key != null) {
            owner.m_5661_(Component.m_237115_(key), true);
        }
    }

    static void notifyFailure(@Nullable ServerPlayer player, RuneThunderTrapHandler.FailureReason reason) {
        if (player == null) {
            return;
        }
        // This enum switch has no default, so it must list every FailureReason constant. A new
        // constant needs a case here or the code will not compile. SUCCESS maps to null, so
        // success sends nothing.
        String key = switch (reason) {
            case INVALID_GROUND -> "message.teldavo_cultivation.rune_thunder_trap.invalid_ground";
            case INSUFFICIENT_SPACE -> "message.teldavo_cultivation.rune_thunder_trap.insufficient_space";
            case ENEMY_DOME -> "message.teldavo_cultivation.rune_thunder_trap.enemy_dome";
            case CASTER_LOCKED -> "message.teldavo_cultivation.rune_thunder_trap.locked";
            case SPAWN_REJECTED -> "message.teldavo_cultivation.rune_thunder_trap.unavailable";
            case SUCCESS -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }
}
