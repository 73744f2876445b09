package com.teldavo.cultivation.util;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.SpawnTerrainProtectionHandler;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The single gate for spells that change terrain. Every programmatic block write or break a
 * spell makes goes through here, so three rules hold everywhere:
 * <ul>
 *   <li>the server switch {@code spellTerrainDestructionForceDisabled} turns all of it off;</li>
 *   <li>a player caster's own toggle decides for that player, any other caster (NPC, beast, spell
 *       entity without a player owner) follows the server default
 *       {@code spellTerrainDestructionEnabled};</li>
 *   <li>spawn terrain protection (and dongtian) refuse writes inside the protected area, telling
 *       a player caster why.</li>
 * </ul>
 * Unbreakable blocks (bedrock, barriers) are never broken.
 */
public final class SpellTerrainDestructionHelper {
    private SpellTerrainDestructionHelper() {
    }

    /** True when spells with no known caster may change terrain in this level at all. */
    public static boolean canModifyBlocks(@Nullable ServerLevel level) {
        return canModifyBlocks(level, null);
    }

    /** True when spells cast by {@code actor} may change terrain in this level at all. */
    public static boolean canModifyBlocks(@Nullable ServerLevel level, @Nullable Entity actor) {
        if (level == null || ModCommonConfig.spellTerrainDestructionForceDisabled()) {
            return false;
        }
        // A demon siege's units and their casts leave the terrain alone while their target's shield stands.
        if (actor != null && com.teldavo.cultivation.cultivation.siege.DemonSiegeTerrainPolicy.suppresses(level, actor)) {
            return false;
        }
        if (actor instanceof Player player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null) {
                return !data.isSpellTerrainDestructionForcedOffByServer()
                        && data.isSpellTerrainDestructionEnabled();
            }
        }
        return ModCommonConfig.spellTerrainDestructionEnabled();
    }

    /**
     * True when the chunks within {@link ChunkResidency#WRITE_NEIGHBOUR_HALO} blocks of the
     * position are all loaded, so a write there (and its neighbour updates) loads no chunk.
     */
    public static boolean isWriteNeighbourhoodResident(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        return level != null && pos != null
                && ChunkResidency.isHaloResident(level, pos, ChunkResidency.WRITE_NEIGHBOUR_HALO);
    }

    /** Bedrock and barrier blocks: never broken by a spell (a freeze that restores them may stand in for them). */
    public static boolean isPhysicalBarrier(@Nullable BlockState state) {
        return state != null && (state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_50375_));
    }

    /**
     * True when the block at {@code pos} exists and may be broken by a spell (not air, not
     * unbreakable, not a block entity's block, not protected, its write neighbourhood resident).
     */
    public static boolean canBreakTerrainBlock(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (!isWriteNeighbourhoodResident(level, pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || isPhysicalBarrier(state) || level.m_7702_(pos) != null) return false;
        return !isSpawnProtected(level, pos);
    }

    /** True inside spawn terrain protection (or a dongtian). */
    public static boolean isSpawnProtected(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        return SpawnTerrainProtectionHandler.isProtected(level, pos);
    }

    /** Like {@link #isSpawnProtected} but tells a player caster (with cooldown) when refused. */
    public static boolean refusedBySpawnProtection(@Nullable ServerLevel level, @Nullable BlockPos pos,
                                                   @Nullable Entity caster) {
        if (!isSpawnProtected(level, pos)) return false;
        SpawnTerrainProtectionHandler.notifyRefused(level, caster);
        return true;
    }

    /**
     * Writes a block for a spell: refused (false) when the actor may not modify terrain, the
     * position's write neighbourhood is not resident or it is protected, or the state is a personal shield barrier (only a
     * shield places its own); otherwise the level's own write result.
     */
    public static boolean setBlock(@Nullable ServerLevel level, @Nullable BlockPos pos, BlockState state,
                                   int flags, @Nullable Entity actor) {
        if (level == null || pos == null || state == null) return false;
        if (!canModifyBlocks(level, actor) || !isWriteNeighbourhoodResident(level, pos)) return false;
        if (com.teldavo.cultivation.event.PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state)) return false;
        if (refusedBySpawnProtection(level, pos, actor)) return false;
        if (forcedRefusal(pos)) return false;
        BlockState before = level.m_8055_(pos);
        boolean written = level.m_7731_(pos, state, flags);
        // Breaking a part of a sect's protection array makes the actor the sect's enemy.
        if (written && actor != null) {
            com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).markArrayBlockSaboteur(level, pos, actor, before);
        }
        return written;
    }

    /**
     * Predicts, without writing, whether {@link #setBlock} would refuse this write for the actor
     * (permission, resident write neighbourhood, spawn protection). No refusal message is sent.
     */
    public static boolean wouldRefuseSetBlock(@Nullable ServerLevel level, @Nullable BlockPos pos,
                                              @Nullable BlockState state, @Nullable Entity actor) {
        if (level == null || pos == null || state == null) return true;
        if (!canModifyBlocks(level, actor) || !isWriteNeighbourhoodResident(level, pos)) return true;
        return isSpawnProtected(level, pos);
    }

    /** {@link #setBlock} for a write with no known caster: the server default decides. */
    public static boolean setBlock(@Nullable ServerLevel level, @Nullable BlockPos pos, BlockState state, int flags) {
        return setBlock(level, pos, state, flags, null);
    }

    /** {@link #setBlockAndUpdate} for a write with no known caster. */
    public static boolean setBlockAndUpdate(@Nullable ServerLevel level, @Nullable BlockPos pos, BlockState state) {
        return setBlock(level, pos, state, 3, null);
    }

    /** {@link #setBlock} with the usual flags (update neighbours and clients). */
    public static boolean setBlockAndUpdate(@Nullable ServerLevel level, @Nullable BlockPos pos, BlockState state,
                                            @Nullable Entity actor) {
        return setBlock(level, pos, state, 3, actor);
    }

    /**
     * Puts back a block a spell placed itself (ice, walls, seals) when it ends. This is the
     * spell undoing its own work, so it is allowed even when terrain destruction is off; only
     * positions whose write neighbourhood is not resident are skipped.
     */
    public static boolean restoreSpellOwnedBlock(@Nullable ServerLevel level, @Nullable BlockPos pos,
                                                 BlockState state) {
        if (state == null || !isWriteNeighbourhoodResident(level, pos)) return false;
        return level.m_7731_(pos, state, 3);
    }

    /**
     * Breaks a block for a spell, with drops when {@code drop}; {@code breaker} is the entity
     * doing it (credited with the break), {@code owner} the caster whose permission counts.
     */
    public static boolean destroyBlock(@Nullable ServerLevel level, @Nullable BlockPos pos, boolean drop,
                                       @Nullable Entity breaker, @Nullable Entity owner) {
        if (!canModifyBlocks(level, owner) || !canBreakTerrainBlock(level, pos)) {
            if (level != null && pos != null && canModifyBlocks(level, owner) && isSpawnProtected(level, pos)) {
                SpawnTerrainProtectionHandler.notifyRefused(level, owner);
            }
            return false;
        }
        if (forcedRefusal(pos)) return false;
        BlockState before = level.m_8055_(pos);
        boolean broken = level.m_46953_(pos, drop, breaker);
        Entity saboteur = owner != null ? owner : breaker;
        if (broken && saboteur != null) {
            com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).markArrayBlockSaboteur(level, pos, saboteur, before);
        }
        return broken;
    }

    /** {@link #destroyBlock} where the breaker is also the caster whose permission counts. */
    public static boolean destroyBlock(@Nullable ServerLevel level, @Nullable BlockPos pos, boolean drop,
                                       @Nullable Entity actor) {
        return destroyBlock(level, pos, drop, actor, actor);
    }

    /**
     * Game tests only: makes every spell write or break at the position fail (or stop failing),
     * as if the level had refused it. {@link #wouldRefuseSetBlock} does not see these refusals.
     */
    public static void forceRefusePositionForGameTest(BlockPos pos, boolean refuse) {
        if (pos == null) return;
        if (refuse) FORCED_REFUSALS.add(pos.m_7949_());
        else FORCED_REFUSALS.remove(pos.m_7949_());
    }

    private static final java.util.Set<BlockPos> FORCED_REFUSALS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static boolean forcedRefusal(BlockPos pos) {
        return !FORCED_REFUSALS.isEmpty() && FORCED_REFUSALS.contains(pos);
    }

    /** Removes a block for a spell without drops, particles or sound. */
    public static boolean destroyBlockSilently(@Nullable ServerLevel level, @Nullable BlockPos pos,
                                               @Nullable Entity breaker, @Nullable Entity owner) {
        if (!canModifyBlocks(level, owner) || !canBreakTerrainBlock(level, pos)) {
            if (level != null && pos != null && canModifyBlocks(level, owner) && isSpawnProtected(level, pos)) {
                SpawnTerrainProtectionHandler.notifyRefused(level, owner);
            }
            return false;
        }
        if (forcedRefusal(pos)) return false;
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * The block interaction a spell explosion may use: the requested one when the caster may
     * change terrain and the centre is not protected, NONE otherwise (entities are still hit).
     */
    public static Level.ExplosionInteraction explosionInteraction(@Nullable ServerLevel level, @Nullable Entity caster,
                                                                  @Nullable Vec3 center,
                                                                  Level.ExplosionInteraction requested) {
        if (requested == null || !canModifyBlocks(level, caster)) return Level.ExplosionInteraction.NONE;
        if (center != null && SpawnTerrainProtectionHandler.isProtected(level, center)) {
            SpawnTerrainProtectionHandler.notifyRefused(level, caster);
            return Level.ExplosionInteraction.NONE;
        }
        return requested;
    }
}
