/*
 * Tracks a count of orbiting shield shells on a living entity in its persistent tag data.
 * Activation writes an end time, a remaining count and a capacity derived from the source item's
 * tier, and each blocked attack removes one shell. Readers compare the stored end time with the
 * server's shared game time, so an expired orbit reads as zero shells without being erased.
 * Changes made by activation, consumption and clearing are broadcast with OrbitShieldSyncPacket,
 * and players who start tracking an entity with shells receive its state. Death or dismissal
 * clears the data.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ItemTier;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class UnbreakableShieldOrbitHandler {
    private static final String ORBIT_UNTIL =
            "TeldavoOrbitShieldUntil";
    private static final String ORBIT_REMAINING =
            "TeldavoOrbitShieldRemaining";
    private static final String ORBIT_CAPACITY =
            "TeldavoOrbitShieldCapacity";
    /**
     * Upper bound applied to the tier's shell count and to every stored count or capacity read
     * back.
     */
    public static final int MAX_SHIELDS = 6;

    private UnbreakableShieldOrbitHandler() {
    }

    public static boolean activate(
            ServerLevel level, LivingEntity owner, ItemStack source) {
        if (level == null || owner == null || !owner.m_6084_()
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return false;
        }
        long now = sharedGameTime(owner);
        // Long.MIN_VALUE is sharedGameTime's marker for no server, so nothing is written without a
        // clock.
        if (now == Long.MIN_VALUE) {
            return false;
        }
        ItemTier tier = TreasureTierScaling.tierOf(source);
        int count = Math.min(MAX_SHIELDS, TreasureTierScaling.shieldCount(tier));
        int duration = TreasureTierScaling.shieldDurationTicks(tier);
        CompoundTag data = durableData(owner);
        // The end time saturates at Long.MAX_VALUE through safeAdd instead of wrapping around to a
        // past time.
        data.m_128356_(
                ORBIT_UNTIL, safeAdd(now, duration));
        data.m_128405_(ORBIT_REMAINING, count);
        // Capacity is kept apart from the remaining count, so the no-op check and clients still
        // know the full count after shells are lost.
        data.m_128405_(ORBIT_CAPACITY, count);
        saveDurableData(owner, data);
        level.m_8767_(ParticleTypes.f_123810_,
                owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.60D,
                owner.m_20189_(), 32, 0.85D, 0.55D, 0.85D, 0.04D);
        // A shattered index of -1 means no shell broke in this update.
        sync(owner, -1);
        return true;
    }

    /**
     * Side-effect-free check whether activating with this source would change
     * nothing: all shells are present and more than half the duration remains.
     */
    public static boolean refreshWouldBeNoOp(
            LivingEntity owner, ItemStack source) {
        ItemTier tier = TreasureTierScaling.tierOf(source);
        return refreshWouldBeNoOp(owner,
                Math.min(MAX_SHIELDS, TreasureTierScaling.shieldCount(tier)),
                TreasureTierScaling.shieldDurationTicks(tier));
    }

    /** Same check, using the stored capacity instead of an item. */
    public static boolean refreshWouldBeNoOp(LivingEntity owner) {
        int capacity = shieldCapacity(owner);
        if (capacity <= 0) {
            return false;
        }
        return refreshWouldBeNoOp(
                owner, capacity, durationForCapacity(capacity));
    }

    /**
     * A refresh is a no-op only when the orbit is running, holds at least capacity shells and has
     * more than half its duration left. For example, with a duration of 600 and all shells
     * present, 400 ticks left returns true and 300 returns false.
     */
    private static boolean refreshWouldBeNoOp(
            LivingEntity owner, int capacity, int durationTicks) {
        if (owner == null || capacity <= 0) {
            return false;
        }
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) {
            return false;
        }
        CompoundTag data = durableData(owner);
        long until = data.m_128454_(ORBIT_UNTIL);
        if (until <= now) {
            return false;
        }
        if (data.m_128451_(ORBIT_REMAINING) < capacity) {
            return false;
        }
        return until - now > Math.max(1, durationTicks / 2);
    }

    /**
     * Uses the duration of the first tier whose shell count equals the stored capacity, falling
     * back to LOW when none matches, as when the stored value was capped by MAX_SHIELDS.
     */
    private static int durationForCapacity(int capacity) {
        for (ItemTier tier : ItemTier.values()) {
            if (TreasureTierScaling.shieldCount(tier) == capacity) {
                return TreasureTierScaling.shieldDurationTicks(tier);
            }
        }
        return TreasureTierScaling.shieldDurationTicks(ItemTier.LOW);
    }

    public static int remainingShields(@Nullable LivingEntity owner) {
        if (owner == null) {
            return 0;
        }
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) {
            return 0;
        }
        CompoundTag data = durableData(owner);
        if (data.m_128454_(ORBIT_UNTIL) <= now) {
            return 0;
        }
        // An expired end time reads as zero shells even if a count is still stored; otherwise the
        // count is clamped to 0..MAX_SHIELDS.
        return Math.max(0, Math.min(MAX_SHIELDS,
                data.m_128451_(ORBIT_REMAINING)));
    }

    public static int shieldCapacity(@Nullable LivingEntity owner) {
        if (owner == null) {
            return 0;
        }
        return Math.max(0, Math.min(MAX_SHIELDS,
                durableData(owner).m_128451_(ORBIT_CAPACITY)));
    }

    public static int remainingTicks(@Nullable LivingEntity owner) {
        if (owner == null) {
            return 0;
        }
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) {
            return 0;
        }
        long until = durableData(owner).m_128454_(ORBIT_UNTIL);
        // The tick count is clamped to the int range.
        return until <= now ? 0
                : (int) Math.min(Integer.MAX_VALUE, until - now);
    }

    /**
     * Removes one shell with shatter feedback and a sync. Returns false when
     * no shell was left.
     */
    public static boolean consumeOneShield(ServerLevel level, LivingEntity owner) {
        int remaining = remainingShields(owner);
        if (remaining <= 0) {
            return false;
        }
        CompoundTag data = durableData(owner);
        // When the last shell goes, the end time is zeroed so readers see the orbit as ended; the
        // capacity stays until clear.
        int left = remaining - 1;
        data.m_128405_(ORBIT_REMAINING, left);
        if (left <= 0) {
            data.m_128356_(ORBIT_UNTIL, 0L);
        }
        saveDurableData(owner, data);
        // remaining - 1 is both the new shell count and the index reported as shattered.
        shatterFeedback(level, owner, remaining - 1);
        sync(owner, remaining - 1);
        return true;
    }

    /**
     * HIGH priority lets a shell cancel the attack before normal and lower-priority listeners
     * handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Cancelled or non-positive attacks never cost a shell.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Only damage sources accepted by LethalSaveDamageRules are blocked; others pass through
        // with the shells intact.
        if (!LethalSaveDamageRules.canPrevent(event.getSource())) {
            return;
        }
        if (remainingShields(target) <= 0) {
            return;
        }
        // One blocked blow removes one shell.
        if (!consumeOneShield(level, target)) {
            return;
        }
        // Cancelling the attack event discards the whole hit, not just part of its damage.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity living
                && remainingShields(living) > 0) {
            OrbitShieldSyncPacket.sendTo(event.getEntity(), living,
                    remainingShields(living), shieldCapacity(living),
                    remainingTicks(living), -1);
        }
    }

    public static boolean dismiss(ServerLevel level, LivingEntity owner) {
        if (level == null || remainingShields(owner) <= 0) {
            return false;
        }
        clear(owner);
        level.m_8767_(ParticleTypes.f_123810_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.60D,
                owner.m_20189_(), 18, 0.75D, 0.45D, 0.75D, 0.02D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 0.62F, 1.32F);
        return true;
    }

    public static void clear(@Nullable LivingEntity owner) {
        if (owner == null) {
            return;
        }
        CompoundTag data = durableData(owner);
        // When neither key is present there is nothing to remove, so no save and no packet happen.
        if (!data.m_128441_(ORBIT_UNTIL)
                && !data.m_128441_(ORBIT_REMAINING)) {
            return;
        }
        data.m_128473_(ORBIT_UNTIL);
        data.m_128473_(ORBIT_REMAINING);
        data.m_128473_(ORBIT_CAPACITY);
        saveDurableData(owner, data);
        sync(owner, -1);
    }

    private static void shatterFeedback(
            ServerLevel level, LivingEntity owner, int remaining) {
        Vec3 center = owner.m_20182_().m_82520_(
                0.0D, owner.m_20206_() * 0.55D, 0.0D);
        level.m_8767_(ParticleTypes.f_123797_, center.f_82479_,
                center.f_82480_, center.f_82481_, 26,
                0.90D, 0.50D, 0.90D, 0.24D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_,
                center.f_82480_, center.f_82481_, 14,
                0.80D, 0.45D, 0.80D, 0.10D);
        // A lower pitch marks the last shell breaking.
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12347_,
                SoundSource.PLAYERS, 0.85F,
                remaining <= 0 ? 0.72F : 1.06F);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 0.55F, 1.35F);
    }

    private static void sync(LivingEntity owner, int shatteredIndex) {
        OrbitShieldSyncPacket.broadcast(owner, remainingShields(owner),
                shieldCapacity(owner), remainingTicks(owner), shatteredIndex);
    }

    /**
     * Players keep the data in a "PlayerPersisted" sub-tag, while other entities use the
     * persistent tag itself, which callers edit in place.
     */
    private static CompoundTag durableData(LivingEntity owner) {
        return owner instanceof Player
                ? owner.getPersistentData().m_128469_("PlayerPersisted")
                : owner.getPersistentData();
    }

    /**
     * Only players need the sub-tag written back; other entities were already changed in place.
     */
    private static void saveDurableData(
            LivingEntity owner, CompoundTag data) {
        if (owner instanceof Player) {
            owner.getPersistentData().m_128365_("PlayerPersisted", data);
        }
    }

    /**
     * Returns Long.MIN_VALUE when the entity has no server, and every caller treats that as having
     * no clock.
     */
    private static long sharedGameTime(Entity owner) {
        return owner == null || owner.m_20194_() == null
                ? Long.MIN_VALUE
                : owner.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Saturating add: for example, a now of Long.MAX_VALUE - 10 plus 600 ticks gives
     * Long.MAX_VALUE, and a left value of MIN_VALUE is passed through.
     */
    private static long safeAdd(long left, long right) {
        if (left == Long.MIN_VALUE) {
            return left;
        }
        return right > 0L && left > Long.MAX_VALUE - right
                ? Long.MAX_VALUE : left + right;
    }
}
