/*
 * Keeps a stock of orbiting shields on an entity, and each shield cancels one incoming attack
 * until the stock or the timer runs out. activate writes the expiry tick, remaining count and
 * capacity into the entity's persistent data, and onLivingAttack spends them through
 * consumeOneShield. Death, dismiss or clear remove them. Timing reads one server-wide game time,
 * every change is broadcast with OrbitShieldSyncPacket, and players who start tracking the entity
 * get its current state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.network.OrbitShieldSyncPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** 万法千盾：立即召出数量和时长均随法宝品阶提高的可见护盾，每面护盾抵消一次伤害。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class UnbreakableShieldOrbitHandler {
    /**
     * Absolute game tick at which the shields expire; a value at or before now means none are
     * active.
     */
    private static final String ORBIT_UNTIL = "TeldavoOrbitShieldUntil";
    private static final String ORBIT_REMAINING = "TeldavoOrbitShieldRemaining";
    /**
     * Kept after the last shield breaks; only clear removes it.
     */
    private static final String ORBIT_CAPACITY = "TeldavoOrbitShieldCapacity";
    /**
     * Upper bound applied to every granted or stored count.
     */
    public static final int MAX_SHIELDS = 64;
    private UnbreakableShieldOrbitHandler() {}

    /**
     * Replaces any existing shields rather than adding to them, granting min(64, tier count)
     * shields until now plus the tier duration. Returns false when the owner check or equipment
     * rule fails, or when no server time is available.
     */
    public static boolean activate(ServerLevel level, LivingEntity owner, ItemStack curio) {
        if (level == null || owner == null || !owner.m_6084_()
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) return false;
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) return false;
        TreasureTierScaling.tierOf(curio);
        int count = Math.min(MAX_SHIELDS, TreasureTierScaling.shieldCount(curio)),
                duration = TreasureTierScaling.shieldDurationTicks(curio);
        CompoundTag tag = durableData(owner);
        tag.m_128356_(ORBIT_UNTIL, safeAdd(now, duration));
        tag.m_128405_(ORBIT_REMAINING, count);
        tag.m_128405_(ORBIT_CAPACITY, count);
        saveDurableData(owner, tag);
        sync(owner, -1);
        return true;
    }

    /**
     * Same check, using the curio's tier count capped at 64 and that tier's duration.
     */
    public static boolean refreshWouldBeNoOp(LivingEntity owner, ItemStack curio) {
        ItemTier tier = TreasureTierScaling.tierOf(curio);
        return refreshWouldBeNoOp(owner,
                Math.min(MAX_SHIELDS, TreasureTierScaling.shieldCount(tier)),
                TreasureTierScaling.shieldDurationTicks(tier));
    }

    /** Whether refreshing with the stored capacity would leave the shields unchanged. */
    public static boolean refreshWouldBeNoOp(LivingEntity owner) {
        int capacity = shieldCapacity(owner);
        if (capacity <= 0) return false;
        return refreshWouldBeNoOp(owner, capacity, durationForCapacity(capacity));
    }

    private static boolean refreshWouldBeNoOp(
            LivingEntity owner,
            int capacity,
            int durationTicks
    ) {
        if (owner == null || capacity <= 0) return false;
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) return false;
        CompoundTag tag = durableData(owner);
        long until = tag.m_128454_(ORBIT_UNTIL);
        if (until <= now) return false;
        if (tag.m_128451_(ORBIT_REMAINING) < capacity) return false;
        long remaining = until - now;
        // Full shields with more than half the duration left need no refresh.
        return remaining > Math.max(1, durationTicks / 2);
    }

    /** Duration of the tier whose shield count matches the capacity; LOW when none matches. */
    private static int durationForCapacity(int capacity) {
        // Tiers are tried in enum order, so when two tiers share a count, the first tier's
        // duration is used.
        for (ItemTier tier : ItemTier.values()) {
            if (TreasureTierScaling.shieldCount(tier) == capacity) {
                return TreasureTierScaling.shieldDurationTicks(tier);
            }
        }
        return TreasureTierScaling.shieldDurationTicks(ItemTier.LOW);
    }

    public static int remainingShields(@Nullable LivingEntity owner) {
        if (owner == null) return 0;
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) return 0;
        CompoundTag tag = durableData(owner);
        // Expired shields read as zero even while a count is still stored, so expiry needs no
        // separate cleanup.
        if (tag.m_128454_(ORBIT_UNTIL) <= now) return 0;
        // Clamp the stored count to the valid range.
        return Math.max(0, Math.min(MAX_SHIELDS, tag.m_128451_(ORBIT_REMAINING)));
    }

    public static int shieldCapacity(@Nullable LivingEntity owner) {
        if (owner == null) return 0;
        return Math.max(0, Math.min(MAX_SHIELDS,
                durableData(owner).m_128451_(ORBIT_CAPACITY)));
    }

    public static int remainingTicks(@Nullable LivingEntity owner) {
        if (owner == null) return 0;
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) return 0;
        long until = durableData(owner).m_128454_(ORBIT_UNTIL);
        // Clamped so that a distant expiry such as Long.MAX_VALUE fits in an int.
        return until <= now ? 0 : (int) Math.min(Integer.MAX_VALUE, until - now);
    }

    public static boolean consumeOneShield(ServerLevel level, LivingEntity owner) {
        int remaining = remainingShields(owner);
        if (remaining <= 0) return false;
        CompoundTag tag = durableData(owner);
        int next = remaining - 1;
        tag.m_128405_(ORBIT_REMAINING, next);
        // Breaking the last shield also zeroes the expiry, so later reads report no shields and no
        // ticks; capacity stays.
        if (next <= 0) tag.m_128356_(ORBIT_UNTIL, 0L);
        saveDurableData(owner, tag);
        // The new count is passed on as combatShardIndex: with 3 shields, 2 is stored and sent.
        shatterFeedback(level, owner, remaining - 1);
        sync(owner, remaining - 1);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Runs at HIGH priority and skips hits that are already canceled or not positive. Any
        // qualifying hit, however large, costs exactly one shield and is canceled entirely, then
        // marked absorbed and reported to sect combat.
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)
                || !LethalSaveDamageRules.canUseTribulationProtection(event.getSource())
                || remainingShields(target) <= 0
                || !consumeOneShield(level, target)) return;
        event.setCanceled(true);
        LooseSpiritEffects.markAbsorbed(event);
        SectCombatHandler.notifyEquipmentInterception(target, event.getSource());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only active shields are sent, with index -1, so a new viewer sees the current count,
        // capacity and remaining ticks.
        if (!(event.getTarget() instanceof LivingEntity target)
                || remainingShields(target) <= 0) return;
        OrbitShieldSyncPacket.sendTo(event.getEntity(), target,
                remainingShields(target), shieldCapacity(target),
                remainingTicks(target), -1);
    }

    public static boolean dismiss(ServerLevel level, LivingEntity owner) {
        if (level == null || remainingShields(owner) <= 0) return false;
        clear(owner);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 0.62F, 1.32F);
        return true;
    }

    public static void clear(@Nullable LivingEntity owner) {
        if (owner == null) return;
        CompoundTag tag = durableData(owner);
        // Nothing changes and no packet is sent unless an expiry or count is stored; a capacity on
        // its own does not trigger a clear.
        if (!tag.m_128441_(ORBIT_UNTIL) && !tag.m_128441_(ORBIT_REMAINING)) return;
        tag.m_128473_(ORBIT_UNTIL);
        tag.m_128473_(ORBIT_REMAINING);
        tag.m_128473_(ORBIT_CAPACITY);
        saveDurableData(owner, tag);
        sync(owner, -1);
    }

    private static void shatterFeedback(ServerLevel level, LivingEntity owner, int remaining) {
        // Effects are centred at 55% of the owner's height, and the first sound drops in pitch
        // when the last shield breaks.
        Vec3 center = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.55, 0.0);
        level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                26, 0.90D, 0.50D, 0.90D, 0.24D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                14, 0.80D, 0.45D, 0.80D, 0.10D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12347_,
                SoundSource.PLAYERS, 0.85F, remaining <= 0 ? 0.72F : 1.06F);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 0.55F, 1.35F);
    }

    private static void sync(LivingEntity owner, int combatShardIndex) {
        OrbitShieldSyncPacket.broadcast(owner, remainingShields(owner), shieldCapacity(owner),
                remainingTicks(owner), combatShardIndex);
    }

    private static CompoundTag durableData(LivingEntity owner) {
        // Players keep the data in the nested "PlayerPersisted" compound and non-players keep it
        // in the root persistent tag. saveDurableData writes back only for players, because the
        // non-player tag is the persistent data itself and edits land in place.
        return owner instanceof Player ? owner.getPersistentData()
                .m_128469_("PlayerPersisted") : owner.getPersistentData();
    }

    private static void saveDurableData(LivingEntity owner, CompoundTag tag) {
        if (owner instanceof Player) owner.getPersistentData().m_128365_("PlayerPersisted", tag);
    }

    private static long sharedGameTime(Entity owner) {
        // Reads the time of the server's m_129783_ level whatever the owner's own level, so all
        // owners share one clock. Long.MIN_VALUE flags a null owner or server, and callers then
        // bail out.
        return owner == null || owner.m_20194_() == null
                ? Long.MIN_VALUE : owner.m_20194_().m_129783_().m_46467_();
    }

    private static long safeAdd(long now, long duration) {
        if (now == Long.MIN_VALUE) return now;
        // Saturates instead of wrapping: now at Long.MAX_VALUE - 10 plus 100 gives Long.MAX_VALUE.
        return duration > 0L && now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + duration;
    }
}
