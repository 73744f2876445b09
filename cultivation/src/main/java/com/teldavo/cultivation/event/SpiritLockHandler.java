package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spirit Lock: seals an entity's (or a qi block's) spiritual power for a while. A locked entity
 * cannot cast or spend qi; a locked core block neither stores nor gives qi.
 *
 * <p>Locks are server authority kept per level: entity locks by UUID, block locks by position,
 * each with the game time at which it ends. An expired entity lock stays as a row until someone
 * asks about that entity (the query consumes it); expired block locks are swept each level tick.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SpiritLockHandler {
    /** How long a lock holds: 10 seconds of game time. */
    static final int LOCK_TICKS = 200;

    private static final Map<ResourceKey<Level>, Map<UUID, Long>> ENTITY_LOCKS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<Long, Long>> BLOCK_LOCKS = new HashMap<>();

    private SpiritLockHandler() {
    }

    /** Whether the entity is locked now. An expired lock row is consumed by this query. */
    public static boolean isEntityLocked(Entity entity) {
        if (entity == null || entity.m_9236_() == null) {
            return false;
        }
        Map<UUID, Long> locks = ENTITY_LOCKS.get(entity.m_9236_().m_46472_());
        if (locks == null) {
            return false;
        }
        Long until = locks.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        if (entity.m_9236_().m_46467_() >= until) {
            locks.remove(entity.m_20148_());
            sendVisual(entity, false);
            return false;
        }
        return true;
    }

    /** The clients that see the body show (or stop showing) it spirit-locked. */
    private static void sendVisual(Entity entity, boolean active) {
        if (entity.m_9236_() == null || entity.m_9236_().f_46443_) return;
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new com.teldavo.cultivation.network.SpiritLockVisualPacket(entity.m_19879_(), active));
    }

    /**
     * Locks the entity for {@link #LOCK_TICKS} from now (a new lock on a locked body renews it).
     * False for a missing, dead or removed body, or on the client.
     */
    public static boolean lockEntity(LivingEntity entity) {
        // A body under an unbinding ward, or under an active Dharma Body's control immunity, cannot be locked.
        if (entity == null || entity.m_213877_() || !entity.m_6084_() || SpiritUnbindingHandler.isWarded(entity)
                || DharmaBodyControlImmunityHandler.isDharmaImmune(entity, DharmaBodyControlImmunityHandler.ControlKind.SPIRIT_LOCK)) {
            return false;
        }
        Level level = entity.m_9236_();
        if (level == null || level.f_46443_) {
            return false;
        }
        ENTITY_LOCKS.computeIfAbsent(level.m_46472_(), key -> new HashMap<>())
                .put(entity.m_20148_(), level.m_46467_() + LOCK_TICKS);
        sendVisual(entity, true);
        return true;
    }

    /**
     * The caster's Spirit Lock on the target: refused when there is no caster, when it would lock
     * itself, and when the sect or soul rules keep the caster's offensive effects off the target.
     */
    public static boolean lockEntity(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || caster == target
                || !SectCombatHandler.canApplyOffensiveEffect(caster, target)
                || !SoulStateHandler.canOrdinaryAffect(caster, target)) {
            return false;
        }
        return lockEntity(target);
    }

    /** Frees the entity; true when it was locked. */
    public static boolean unlockEntity(Entity entity) {
        boolean locked = isEntityLocked(entity);
        clearEntityLock(entity);
        return locked;
    }

    /** Drops the entity's lock row in its current level. */
    public static void clearEntityLock(Entity entity) {
        if (entity == null || entity.m_9236_() == null) {
            return;
        }
        Map<UUID, Long> locks = ENTITY_LOCKS.get(entity.m_9236_().m_46472_());
        if (locks != null && locks.remove(entity.m_20148_()) != null) {
            sendVisual(entity, false);
        }
    }

    /** Drops the entity's lock rows in every level (it changed level, died or left). */
    public static void clearEntityLockEverywhere(Entity entity) {
        if (entity == null) {
            return;
        }
        boolean removed = false;
        for (Map<UUID, Long> locks : ENTITY_LOCKS.values()) {
            removed |= locks.remove(entity.m_20148_()) != null;
        }
        if (removed) {
            sendVisual(entity, false);
        }
    }

    /** Whether the block at the position is spirit-locked now. */
    public static boolean isBlockLocked(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        Map<Long, Long> locks = BLOCK_LOCKS.get(level.m_46472_());
        if (locks == null) {
            return false;
        }
        Long until = locks.get(pos.m_121878_());
        return until != null && level.m_46467_() < until;
    }

    /** Whether a lock row (live or expired) is held for the entity in its level. */
    public static boolean hasEntityLockEntryForGameTest(Entity entity) {
        if (entity == null || entity.m_9236_() == null) {
            return false;
        }
        Map<UUID, Long> locks = ENTITY_LOCKS.get(entity.m_9236_().m_46472_());
        return locks != null && locks.containsKey(entity.m_20148_());
    }

    /** Plants a lock row that has already run out, for the next query to consume. */
    public static void stageExpiredEntityLockForGameTest(Entity entity) {
        Level level = entity.m_9236_();
        ENTITY_LOCKS.computeIfAbsent(level.m_46472_(), key -> new HashMap<>())
                .put(entity.m_20148_(), level.m_46467_() - 1L);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_) {
            return;
        }
        Map<Long, Long> locks = BLOCK_LOCKS.get(event.level.m_46472_());
        if (locks != null) {
            long now = event.level.m_46467_();
            locks.values().removeIf(until -> now >= until);
        }
    }

    /** Death breaks the seal. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            clearEntityLockEverywhere(event.getEntity());
        }
    }

    /** Reach of the Spirit Lock and Spirit Unlock casts on another body, in blocks. */
    static final double CAST_RANGE = 16.0D;

    /** Whether the player looks at a living body the lock could take. */
    public static boolean hasLockTarget(ServerPlayer player) {
        if (player == null) return false;
        // A body under an unbinding ward is not offered.
        LivingEntity target = RealmPressureHandler.lookedAt(player, CAST_RANGE);
        return target != null ? !SpiritUnbindingHandler.isWarded(target) : lookedAtQiBlock(player) != null;
    }

    /**
     * The qi block the player looks at within reach (a core, spirit vein, siege or tech block that
     * holds qi, or one already locked), or null: the lock's block target when no body is in sight.
     */
    @org.jetbrains.annotations.Nullable
    private static BlockPos lookedAtQiBlock(ServerPlayer player) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.BlockHitResult hit = player.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye, eye.m_82549_(player.m_20154_().m_82490_(CAST_RANGE)), net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.m_82425_();
        net.minecraft.world.level.block.entity.BlockEntity be = player.m_9236_().m_7702_(pos);
        return isBlockLocked(player.m_9236_(), pos) || com.teldavo.cultivation.util.QiStorageBlocks.isUnlockedStorageTarget(be)
                || com.teldavo.cultivation.util.QiStorageBlocks.isUnlockedSpiritVeinCore(be) ? pos : null;
    }

    /**
     * A body under an unbinding ward cannot be locked: the player is told and true is returned, so
     * the cast stops before it costs anything.
     */
    public static boolean rejectPlayerIfCrosshairTargetWarded(ServerPlayer player) {
        if (player == null) return false;
        LivingEntity target = RealmPressureHandler.lookedAt(player, CAST_RANGE);
        if (target == null || !SpiritUnbindingHandler.isWarded(target)) return false;
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.target_warded"), true);
        return true;
    }

    /** Spirit Lock cast: locks the body the player looks at; true when it was locked. */
    public static boolean castLock(ServerPlayer player) {
        if (player == null) return false;
        LivingEntity target = RealmPressureHandler.lookedAt(player, CAST_RANGE);
        BlockPos block = target == null ? lookedAtQiBlock(player) : null;
        if (block != null) {
            BLOCK_LOCKS.computeIfAbsent(player.m_9236_().m_46472_(), key -> new HashMap<>())
                    .put(block.m_121878_(), player.m_9236_().m_46467_() + LOCK_TICKS);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spirit_lock.locked",
                    player.m_9236_().m_8055_(block).m_60734_().m_49954_()), true);
            return true;
        }
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.no_target"), true);
            return false;
        }
        if (rejectPlayerIfCrosshairTargetWarded(player)) return false;
        boolean locked = lockEntity(player, target);
        player.m_5661_(locked
                ? Component.m_237110_("message.teldavo_cultivation.spirit_lock.locked", target.m_5446_())
                : Component.m_237115_("message.teldavo_cultivation.spirit_lock.failed"), true);
        return locked;
    }

    /**
     * Spirit Unlock cast: frees the caster of every binding (SpiritUnbindingHandler) when bound,
     * otherwise the body the caster looks at; the caster then takes the unbinding ward, an empty
     * cast too (it is admitted and paid).
     */
    public static boolean castUnlock(ServerPlayer player) {
        if (player == null) return false;
        freeOnce(player);
        SpiritUnbindingHandler.grantWard(player);
        return true;
    }

    /** Frees the caster, else the body or locked qi block in sight; true when something was freed. */
    private static boolean freeOnce(ServerPlayer player) {
        if (!SpiritUnbindingHandler.dispelAllBindings(player.m_284548_(), player).isEmpty()) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.self_unlocked"), true);
            return true;
        }
        LivingEntity target = RealmPressureHandler.lookedAt(player, CAST_RANGE);
        if (target != null && !SpiritUnbindingHandler.dispelAllBindings(player.m_284548_(), target).isEmpty()) {
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spirit_lock.unlocked", target.m_5446_()), true);
            return true;
        }
        BlockPos block = target == null ? lookedAtQiBlock(player) : null;
        if (block != null && isBlockLocked(player.m_9236_(), block)) {
            BLOCK_LOCKS.get(player.m_9236_().m_46472_()).remove(block.m_121878_());
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spirit_lock.unlocked",
                    player.m_9236_().m_8055_(block).m_60734_().m_49954_()), true);
            return true;
        }
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_lock.nothing_to_unlock"), true);
        return false;
    }

    /**
     * A locked caster who can use Spirit Unlock spends the cast on breaking the own lock. False
     * (the lock holds) when the caster is not locked or cannot use the spell.
     */
    public static boolean tryCastSelfUnlock(ServerPlayer player, CultivationData data) {
        if (player == null || data == null || !isEntityLocked(player)) return false;
        if (!data.isSpellUsable(Spell.SPIRIT_UNLOCK)) return false;
        // The release costs one Spirit Unlock; short of it, the lock holds and nothing is paid.
        long cost = com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper.applySpellQiCostMultiplier(
                player, Spell.SPIRIT_UNLOCK, Spell.SPIRIT_UNLOCK.qiCost());
        if (data.getCurrentQi() < cost || !castUnlock(player)) return false;
        data.setCurrentQi(data.getCurrentQi() - cost);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /** Whether the player looks at a body that Spirit Unlock could free: one locked or otherwise bound. */
    public static boolean hasUnlockTarget(ServerPlayer player) {
        if (player == null) return false;
        LivingEntity target = RealmPressureHandler.lookedAt(player, CAST_RANGE);
        if (target == null) {
            BlockPos block = lookedAtQiBlock(player);
            return block != null && isBlockLocked(player.m_9236_(), block);
        }
        return isEntityLocked(target) || SpiritUnbindingHandler.hasAnyBinding(target);
    }
}
