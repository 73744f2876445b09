/*
 * Runs personal spirit shields for players, wandering cultivator NPCs and XuanGuiEntity beasts,
 * kept in one shared concurrent map keyed by dimension and entity UUID. A hit resolves the live
 * owner, tops the shield up from Qi when no dharma body is active, absorbs damage, and then
 * reports to the attacker and plays ripple and particle feedback. A depleted shield is removed, or
 * parked when a dharma body is active, which releases its barrier blocks and publishes a
 * revisioned BarrierUpdateResult. Helper predicates decide which damage sources the shield may
 * block and which attackers may contest it. A static segment-versus-box test gives where a path
 * first enters a barrier block.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Shared by every caller and never cleared here as a whole; isPersonalBarrierArmed scans it
     * fully, so lookup cost grows with the number of live shields.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    public record BarrierUpdateResult(
            UUID shieldOwnerId,
            long revision,
            BarrierUpdateOutcome outcome,
            Vec3 targetCenter,
            Set<BlockPos> previousBlocks,
            Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks,
            Set<BlockPos> releasedBlocks) {
        /**
         * Each block set is passed through immutableBlockSet, so the record's components hold the
         * results of that call rather than the caller's sets as given.
         */
        public BarrierUpdateResult {
            previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
            desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
            activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
            claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
            releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
        }
    }

    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        REMOVED
    }

    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /**
     * Slab test of the segment from-to against the block's unit box grown by inflation on every
     * side, giving the entry point or null on a miss. Example: from (0,0.5,0.5) to (4,0.5,0.5),
     * block (2,0,0), inflation 0: the x slab gives t from 0.5 to 0.75, y and z pass unchanged, so
     * the result is (2,0.5,0.5).
     */
    private static Vec3 segmentHitPoint(Vec3 from, Vec3 to, BlockPos block, double inflation) {
        double minX = block.m_123341_() - inflation;
        double minY = block.m_123342_() - inflation;
        double minZ = block.m_123343_() - inflation;
        double maxX = block.m_123341_() + 1.0D + inflation;
        double maxY = block.m_123342_() + 1.0D + inflation;
        double maxZ = block.m_123343_() + 1.0D + inflation;
        Vec3 delta = to.m_82546_(from);
        // Parametric range of the segment still inside every slab tested so far; it starts as the
        // whole segment, 0 to 1.
        double[] interval = new double[] {0.0D, 1.0D};
        if (!clipAxis(from.f_82479_, delta.f_82479_, minX, maxX, interval)) {
            return null;
        }
        if (!clipAxis(from.f_82480_, delta.f_82480_, minY, maxY, interval)) {
            return null;
        }
        if (!clipAxis(from.f_82481_, delta.f_82481_, minZ, maxZ, interval)) {
            return null;
        }
        // If from already lies inside the box, interval[0] stays 0 and the hit point is from
        // itself.
        double t = Math.max(0.0D, Math.min(1.0D, interval[0]));
        return from.m_82549_(delta.m_82490_(t));
    }

    /**
     * Narrows interval to the part of the segment inside [min,max] on one axis and returns false
     * once the range is empty.
     */
    private static boolean clipAxis(double start, double delta, double min, double max, double[] interval) {
        // A near-zero delta means the segment runs parallel to this slab, so it passes only if the
        // start already lies between the bounds, inclusive.
        if (Math.abs(delta) < 1.0E-7D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        // A negative delta gives entry and exit in reverse order, so they are swapped before
        // intersecting.
        if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
        }
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        return interval[0] <= interval[1];
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit) {
        // This and the next two overloads only fill the missing trailing arguments with null,
        // ending at the nine-argument form.
        return consumePersonalBarrierHit(
                level, shield, null, null, rawAttackPoint, incoming, projectileHit);
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            LivingEntity hitHandle,
            BlockPos hitBlock,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit) {
        return consumePersonalBarrierHit(
                level, shield, hitHandle, hitBlock, rawAttackPoint, incoming, projectileHit, null);
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            LivingEntity hitHandle,
            BlockPos hitBlock,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit,
            Entity attackerHandle) {
        return consumePersonalBarrierHit(
                level, shield, hitHandle, hitBlock, rawAttackPoint, incoming, projectileHit,
                attackerHandle, null);
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            LivingEntity hitHandle,
            BlockPos hitBlock,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit,
            Entity attackerHandle,
            LivingEntity attacker) {
        // Rejects non-finite attack points and damage that is zero, negative, NaN or infinite
        // before any state changes.
        if (level == null || shield == null || !finite(rawAttackPoint)
                || !Float.isFinite(incoming) || incoming <= 0.0F) {
            return false;
        }
        LivingEntity handleOwner = hitHandle;
        // The given handle is used only if it is in this level and carries the shield's UUID.
        // Otherwise the owner is looked up by UUID, falling back to the game-test lease reference.
        if (handleOwner == null || handleOwner.m_9236_() != level
                || !shield.key().entityId().equals(handleOwner.m_20148_())) {
            Entity indexedOwner = level.m_8791_(shield.key().entityId());
            handleOwner = indexedOwner instanceof LivingEntity living
                    ? living : shield.state().gameTestOwnerLease
                            ? shield.state().gameTestOwnerReference : null;
        }
        // A shield whose owner cannot be resolved, fails m_6084_, or no longer qualifies is
        // dropped at once.
        if (handleOwner == null || !handleOwner.m_6084_()
                || !hasPersonalShieldEnabled(handleOwner)) {
            removeShield(level, shield.key(), shield.state());
            return false;
        }
        final ShieldKey shieldKey = shield.key();
        final ShieldState state = shield.state();
        final LivingEntity owner = handleOwner;
        clampShieldValue(owner, state);
        boolean dharmaShieldActive = DharmaBodyManifestationHandler.hasActiveState(owner);
        // Without a dharma body, each hit first tries to pay 10 Qi for 20 shield, capped. Example:
        // cap 100, shield 5, Qi 50 gives Qi 40 and shield 25.
        if (!dharmaShieldActive && spendQi(owner, 10L)) {
            addShieldValue(owner, state, 20.0D);
        }
        if (state.shieldValue <= 0.0D) {
            if (dharmaShieldActive) {
                parkDepletedDharmaShield(level, shieldKey, owner, state);
            } else {
                removeShield(level, shieldKey, state);
            }
            return false;
        }
        // The direction is set before updating barrier blocks so that update sees the new normal;
        // it is replaced by the ripple surface normal further down.
        final long hitNow = level.m_46467_();
        state.normal = personalHitDirection(
                state, owner, hitBlock, rawAttackPoint, attackerHandle);
        state.lastTouchedTick = hitNow;
        state.lastOwnerObservedTick = hitNow;
        // Starts the upkeep clock on the first hit when it has never been set.
        if (state.lastUpkeepTick <= 0L) {
            state.lastUpkeepTick = hitNow;
        }
        updatePersonalBarrierBlocksAndLivingCollisions(level, shieldKey, owner, state);

        // Every hit costs at least 1 point, up to what is left. Example: incoming 0.3 with shield
        // 25 takes 1, leaving 24. Incoming 30 with shield 24 takes 24, leaving 0 and breaking
        // protection.
        float absorbed = (float) Math.min(Math.max(1.0F, incoming), state.shieldValue);
        double beforeHit = state.shieldValue;
        state.shieldValue = Math.max(0.0D, state.shieldValue - absorbed);
        boolean protectionBroken = beforeHit > 0.0D && state.shieldValue <= 0.0D;
        if (dharmaShieldActive) {
            // With a dharma body, damage beyond what was absorbed drains Qi; in the example above,
            // 30 - 24 = 6.
            float overflow = Math.max(0.0F, Math.max(1.0F, incoming) - absorbed);
            if (overflow > 0.0F) {
                drainQiForDharmaShellOverflow(owner, overflow);
            }
        }
        notifyNpcAttacker(owner, attackerHandle, attacker);
        offerPersonalShieldTrigger(owner, attackerHandle, protectionBroken);
        // Status is synced here only while the shield survives; a depleted shield is handled by
        // the park or remove step below.
        if (state.shieldValue > 0.0D) {
            syncShieldStatus(level, owner, state, true);
        }
        // A block hit ripples from the point Vec3.m_82512_ gives for that block; otherwise the
        // contact point is resolved from the owner and the hit normal.
        Vec3 ripplePoint = hitBlock == null
                ? resolvePersonalRippleContact(level, state, owner, state.normal)
                : Vec3.m_82512_(hitBlock);
        Vec3 rippleNormal = personalRippleSurfaceNormal(
                state, owner, ripplePoint, state.normal);
        state.normal = rippleNormal;
        state.lastBarrierContact = ripplePoint;
        emitPersonalBarrierRipple(
                level, shieldKey, ripplePoint, rippleNormal, attackerHandle);

        spawnImpactParticles(owner, state.normal, absorbed, false);
        playBlockSound(level, owner, false);
        if (state.shieldValue <= 0.0D) {
            if (dharmaShieldActive) {
                parkDepletedDharmaShield(level, shieldKey, owner, state);
            } else {
                removeShield(level, shieldKey, state);
            }
        }
        // True means the shield took part in the hit, even when the damage was larger than what
        // was absorbed.
        return true;
    }

    /**
     * Predicts, without spending Qi, whether the shield after one possible 10-Qi recharge would
     * cover the whole hit. Example: cap 100, shield 15 and Qi of at least 10 give 35, so incoming
     * 35 is covered by the 1e-4 tolerance. Unlike a real hit, no minimum cost of 1 is applied.
     */
    private static boolean canCoverAfterTrigger(LivingEntity target, float incoming) {
        if (incoming <= 0.0F || !hasPersonalShieldEnabled(target)) {
            return false;
        }
        double cap = maximumShieldValue(target);
        if (cap <= 0.0D) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(target));
        double remaining = state == null ? 0.0D : Math.min(state.shieldValue, cap);
        boolean dharmaShieldActive =
                DharmaBodyManifestationHandler.hasActiveState(target);
        if (!dharmaShieldActive
                && canSpendQi(target, 10L)) {
            remaining = Math.min(cap,
                    remaining + 20.0D);
        }
        return remaining + 1.0E-4D >= incoming;
    }

    /**
     * For players and NPCs an active dharma body alone is enough; otherwise the spell must be
     * enabled or known and the entity not spirit-locked, because && binds tighter than ||. Beasts
     * have no dharma bypass, and any other entity never qualifies.
     */
    private static boolean hasPersonalShieldEnabled(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            boolean dharmaShieldActive =
                    DharmaBodyManifestationHandler.hasActiveState(player);
            return data != null
                    && (dharmaShieldActive
                            || data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
                                    && !SpiritLockHandler.isEntityLocked(player));
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            boolean dharmaShieldActive =
                    DharmaBodyManifestationHandler.hasActiveState(npc);
            return !npc.isNpcSoulState()
                    && (dharmaShieldActive
                            || NpcSpellCaster.knows(npc, Spell.PERSONAL_SPIRIT_SHIELD)
                                    && !SpiritLockHandler.isEntityLocked(npc));
        }
        if (entity instanceof XuanGuiEntity beast) {
            return beast.knowsSpell(Spell.PERSONAL_SPIRIT_SHIELD)
                    && !SpiritLockHandler.isEntityLocked(beast);
        }
        return false;
    }

    /**
     * 法身护盾耗尽时释放已放置的屏障方块并清除几何，但保留护盾状态本身。
     */
    private static void parkDepletedDharmaShield(
            ServerLevel level, ShieldKey key, LivingEntity owner, ShieldState state) {
        // Shield value is forced to 0 even if it was slightly positive, so a parked shield never
        // intercepts.
        if (level == null || key == null || owner == null || state == null) {
            return;
        }
        state.shieldValue = 0.0D;
        // Snapshot taken before release, so the loop and the published result both see the blocks
        // that were placed.
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        // Checked before the geometry is cleared; if nothing was published before, no update is
        // sent.
        boolean published = state.dharmaBarrierGeometry != null
                || !previous.isEmpty() || !state.dharmaTerrainContactBlocks.isEmpty()
                || !state.dharmaDesiredBarrierBlocks.isEmpty();
        for (BlockPos pos : previous) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        clearDharmaBarrierGeometry(state);
        state.lastBarrierContact = null;
        if (published) {
            // The revision is bumped before use; the result has empty desired, active and claimed
            // sets and reports every old block as released.
            BarrierUpdateResult result = new BarrierUpdateResult(
                    key.entityId(), ++state.barrierRevision,
                    BarrierUpdateOutcome.COMMITTED, centerOf(owner), previous,
                    Set.of(), Set.of(), Set.of(), previous);
            publishBarrierUpdate(state, result);
        }
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
        syncShieldStatus(level, owner, state, published);
    }

    /**
     * Rebuilds barrier geometry only while a dharma body is active; the return value says whether
     * the shield can still intercept.
     */
    private static boolean refreshDharmaBarrierForQuery(
            ServerLevel level, ShieldKey key, Entity indexedOwner, ShieldState state) {
        LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
        if (!shieldStateCanIntercept(owner, state)) {
            return false;
        }
        if (DharmaBodyManifestationHandler.hasActiveState(owner)) {
            updatePersonalBarrierBlocksAndLivingCollisions(level, key, owner, state);
        }
        return true;
    }

    /**
     * Same owner fallback as a barrier hit: a loaded living entity first, then the game-test lease
     * reference.
     */
    private static LivingEntity resolvedShieldOwner(
            Entity indexedOwner, ShieldState state) {
        return indexedOwner instanceof LivingEntity living
                ? living : state.gameTestOwnerLease
                        ? state.gameTestOwnerReference : null;
    }

    private static boolean shieldStateCanIntercept(
            Entity indexedOwner, ShieldState state) {
        LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
        if (owner == null || !owner.m_6084_()) {
            return false;
        }
        // 测试用的武装租约直接视为可拦截，跳过技能启用和盾值检查。
        if (state.gameTestBarrierArmedLease) {
            return true;
        }
        if (!hasPersonalShieldEnabled(owner)) {
            return false;
        }
        return state.shieldValue > 0.0D;
    }

    /**
     * 判断指定方块是否被当前维度中仍可拦截的单体屏障占用。
     */
    public static boolean isPersonalBarrierArmed(Level level, BlockPos pos) {
        // Non-server levels and a null position never count as armed.
        if (!(level instanceof ServerLevel serverLevel) || pos == null) {
            return false;
        }
        ResourceKey<Level> dimension = serverLevel.m_46472_();
        // Checks only shields in this dimension whose placed blocks include pos, and stops at the
        // first one that can still intercept.
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner =
                    serverLevel.m_8791_(entry.getKey().entityId());
            if (shieldStateCanIntercept(indexedOwner, entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean canSpendQi(LivingEntity entity, long amount) {
        // A zero or negative cost is always affordable; a player with no cultivation capability
        // cannot pay.
        if (amount <= 0L) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getCurrentQi() >= amount).orElse(false);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getCurrentQi() >= amount;
        }
        if (entity instanceof XuanGuiEntity beast) {
            return beast.getCurrentQi() >= amount;
        }
        return false;
    }

    /**
     * Checks, then deducts for each entity kind. Players are synced to the client after the
     * change. Beast amounts are clamped to int range before tryConsumeQi.
     */
    private static boolean spendQi(LivingEntity entity, long amount) {
        if (amount <= 0L) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null || data.getCurrentQi() < amount) {
                return false;
            }
            data.setCurrentQi(data.getCurrentQi() - amount);
            CapabilityEvents.syncToClient(player);
            return true;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            if (npc.getCurrentQi() < amount) {
                return false;
            }
            npc.deductQi(amount);
            return true;
        }
        if (entity instanceof XuanGuiEntity beast) {
            return beast.tryConsumeQi(
                    (int) Math.min(Integer.MAX_VALUE, amount));
        }
        return false;
    }

    /**
     * Only players and wandering cultivators report Qi here; any other entity reads as 0, and
     * negative values read as 0.
     */
    private static long currentQiOf(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            return data == null ? 0L : Math.max(0L, data.getCurrentQi());
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Math.max(0L, npc.getCurrentQi());
        }
        return 0L;
    }

    /* 法身激活时，护盾未吸收的溢出伤害从预留维持气之外的余量中扣除。 */
    private static void drainQiForDharmaShellOverflow(LivingEntity target, float overflow) {
        if (target == null || !Float.isFinite(overflow) || overflow <= 0.0F) {
            return;
        }
        // Rounds the overflow up and never dips into reserved upkeep Qi. Example: overflow 5.2
        // asks for 6; Qi 20 with 16 reserved leaves 4 available, so 4 is spent.
        long requested = (long) Math.ceil(overflow);
        long reserved = Math.max(
                0L, DharmaBodyManifestationHandler.reservedUpkeepQi(target));
        long available = Math.max(0L, currentQiOf(target) - reserved);
        long actual = Math.min(requested, available);
        if (actual > 0L) {
            spendQi(target, actual);
        }
    }

    /**
     * 检查在保留法身维持气之后是否仍能支付护盾充能，并防止长整型溢出。
     */
    private static boolean canPayShieldRecharge(LivingEntity entity, long recharge) {
        long reserved = DharmaBodyManifestationHandler.reservedUpkeepQi(entity);
        // Rejects negative inputs and any sum that would pass Long.MAX_VALUE. The check needs the
        // reserve still on hand after paying the recharge.
        if (recharge < 0L || reserved < 0L || recharge > Long.MAX_VALUE - reserved) {
            return false;
        }
        return canSpendQi(entity, recharge + reserved);
    }

    private static long maximumQi(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            return data == null ? 0L : Math.max(0L, data.getMaxQi());
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Math.max(0L, npc.getMaxQi());
        }
        if (entity instanceof XuanGuiEntity beast) {
            return Math.max(0L, beast.getMaxQi());
        }
        return 0L;
    }

    /** 由最大气映射出护盾上限，法身激活时翻倍并饱和到有限双精度。 */
    private static double maximumShieldValue(LivingEntity entity) {
        long qi = maximumQi(entity);
        if (qi <= 0L) {
            return 0.0D;
        }
        double cap = qi;
        // Converting to double can round up past qi, so the cap steps down one ulp. Example:
        // 2^53+3 rounds to 2^53+4, then steps to 2^53+2. For Long.MAX_VALUE the double is 2^63,
        // whose cast back saturates to qi, so that case needs its own check.
        if (qi == Long.MAX_VALUE || (long) cap > qi) {
            cap = Math.nextDown(cap);
        }
        /* 中文说明：法身保留原始气上限，但使护盾显示和吸收上限准确翻倍。 */
        if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
            // Doubling saturates at Double.MAX_VALUE instead of overflowing to infinity.
            cap = cap >= Double.MAX_VALUE / 2.0D ? Double.MAX_VALUE : cap * 2.0D;
        }
        return Math.max(0.0D, cap);
    }

    /**
     * Keeps the value within 0 and the current cap, which can shrink when a dharma body ends; it
     * returns whether the value changed.
     */
    private static boolean clampShieldValue(LivingEntity entity, ShieldState state) {
        double before = state.shieldValue;
        state.shieldValue = Math.min(maximumShieldValue(entity), Math.max(0.0D, before));
        return Double.compare(before, state.shieldValue) != 0;
    }

    private static void addShieldValue(LivingEntity entity, ShieldState state, double amount) {
        double cap = maximumShieldValue(entity);
        state.shieldValue = Math.min(cap, Math.max(0.0D, state.shieldValue + amount));
    }

    private static boolean isBlockableAttack(LivingEntity target, DamageSource source) {
        // Rejects a missing source or target, a target whose level has f_46443_ set, or one for
        // which m_21224_ holds.
        if (source == null || target == null
                || target.m_9236_().f_46443_ || target.m_21224_()) {
            return false;
        }
        if (!LethalSaveDamageRules.canPrevent(source)) {
            return false;
        }
        if (isEnvironmentalDamage(source)) {
            return false;
        }
        if (target.m_6673_(source)) {
            return false;
        }
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        // Damage whose direct or causing entity is the target itself is never blocked.
        if (direct == target || attacker == target) {
            return false;
        }
        // Melee counts only when a living attacker caused it; any projectile, or any other direct
        // entity besides the target, is blockable.
        if (isMeleeAttack(source)) {
            return attacker instanceof LivingEntity;
        }
        if (direct instanceof Projectile) {
            return true;
        }
        if (direct != null && direct != target) {
            return true;
        }
        return SpellDamageSourceHelper.isModSpell(source)
                || (!isEnvironmentalDamage(source)
                        && LethalSaveDamageRules.canPrevent(source));
    }

    private static boolean canContestPersonalShield(
            ServerLevel level, LivingEntity target, DamageSource source) {
        if (level == null || target == null || source == null) {
            return false;
        }
        // The attacker is the causing entity if living, else the combat owner of the direct
        // entity. Damage with neither may always contest the shield.
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity living
                ? living : combatOwnerOf(level, source.m_7640_());
        if (attacker == null) {
            return true;
        }
        return canContestPersonalShield(level, target, attacker);
    }

    private static boolean canContestPersonalShield(
            ServerLevel level, LivingEntity target, LivingEntity attacker) {
        if (level == null || target == null || attacker == null) {
            return false;
        }
        // Compares the ruling actors, so summons and mounts act for their owners. Same identity,
        // own creature, a blocked soul-state interaction or a disallowed sect target means no
        // contest.
        LivingEntity actor = SummonOwnerRules.rulingActor(attacker, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        if (actor == null || victim == null) {
            return false;
        }
        return !actor.m_20148_().equals(victim.m_20148_())
                && !SummonOwnerRules.isOwnCreatureOrMount(actor, victim)
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }

    private static boolean sourceMayContestPersonalShield(
            ServerLevel level, Entity source, LivingEntity shieldOwner) {
        if (level == null || shieldOwner == null) {
            return false;
        }
        // A null source entity, or one with no combat owner, may contest the shield.
        if (source == null) {
            return true;
        }
        LivingEntity attacker = combatOwnerOf(level, source);
        return attacker == null
                || canContestPersonalShield(level, shieldOwner, attacker);
    }

    private static boolean isMeleeAttack(DamageSource source) {
        return source != null
                && (source.m_276093_(DamageTypes.f_268464_)
                        || source.m_276093_(DamageTypes.f_268566_));
    }

    private static boolean isEnvironmentalDamage(DamageSource source) {
        // Mod spell damage is never environmental, whatever else its type matches.
        if (SpellDamageSourceHelper.isModSpell(source)) {
            return false;
        }
        // Any one of these fourteen damage types makes the source environmental.
        return source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268546_)
                || source.m_276093_(DamageTypes.f_268434_)
                || source.m_276093_(DamageTypes.f_268444_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268669_);
    }
}
