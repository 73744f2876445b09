/*
 * Gates equipment procs behind cooldowns keyed by a string id. Accessory effects use their own id,
 * treasure abilities use "treasure_" plus the ability id, and the set lethal save uses a fixed
 * key. Callers ask isReady before a proc and call commit after it fires. commit stores one
 * ready-at tick in the owner's data and the same tick on the item, and isReady passes only when
 * the current tick has reached both. Players keep the owner copy inside a nested "PlayerPersisted"
 * compound, while wandering cultivators keep only the owner copy. The ForGameTest variants take an
 * explicit clock and throw outside a GameTest server.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.ForgeGameTestHooks;

public final class EquipmentProcCooldowns {
    private static final String OWNER_TAG = "TeldavoEquipmentProcCooldowns";
    /**
     * Item-side keys are this prefix plus the cooldown id, written straight into the item's own
     * tag rather than into a nested compound, so each cooldown id gives one key per stack.
     */
    private static final String ITEM_PREFIX = "TeldavoProcReady_";
    private static final String SET_LETHAL_SAVE = "set_lethal_save";

    private EquipmentProcCooldowns() {
    }

    /**
     * A null effect counts as not ready, so a caller skips the proc instead of firing it with no
     * cooldown to check.
     */
    public static boolean isReady(LivingEntity owner, ItemStack source, AccessoryEffect effect) {
        if (effect == null) {
            return false;
        }
        return isReady(owner, source, effect.id());
    }

    public static boolean isReady(LivingEntity owner, ItemStack source, TreasureAbility ability) {
        if (ability == null || owner == null || source == null || source.m_41619_()) {
            return false;
        }
        // An ability whose tier-scaled cooldown is zero or negative is ready at once and never
        // touches the stored ticks. The treasure commit path skips such abilities the same way.
        if (TreasureTierScaling.cooldownTicks(ability, source) <= 0) {
            return true;
        }
        return isReady(owner, source, "treasure_" + ability.id());
    }

    public static boolean isSetLethalSaveReady(LivingEntity owner, ItemStack source) {
        return isReady(owner, source, SET_LETHAL_SAVE);
    }

    /**
     * Returns the later of the owner and item ready-at ticks, the same pair that isReadyAt
     * compares against. A null owner gives 0, and an NPC owner or an empty source gives the owner
     * tick alone.
     */
    public static long setLethalSaveReadyAt(LivingEntity owner, ItemStack source) {
        if (owner == null) {
            return 0L;
        }
        long readyAt = ownerData(owner).m_128469_(OWNER_TAG).m_128454_(SET_LETHAL_SAVE);
        if (owner instanceof WanderingCultivatorEntity || source == null || source.m_41619_()) {
            return readyAt;
        }
        CompoundTag itemTag = source.m_41783_();
        return itemTag == null
                ? readyAt
                : Math.max(readyAt, itemTag.m_128454_(ITEM_PREFIX + SET_LETHAL_SAVE));
    }

    /**
     * Long.MIN_VALUE from sharedGameTime means there is no clock, so the proc is reported not
     * ready rather than compared against a meaningless tick.
     */
    private static boolean isReady(LivingEntity owner, ItemStack source, String cooldownId) {
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) {
            return false;
        }
        return isReadyAt(owner, source, cooldownId, now);
    }

    private static boolean isReadyAt(LivingEntity owner, ItemStack source, String cooldownId, long now) {
        if (owner == null || source == null || source.m_41619_()) {
            return false;
        }
        // Owner cooldown lives in the owner's persistent data; item cooldown lives on the item. Both must be ready.
        CompoundTag ownerCooldowns = ownerData(owner).m_128469_(OWNER_TAG);
        long ownerReadyAt = ownerCooldowns.m_128454_(cooldownId);
        // NPC 只检查 owner 态冷却。
        if (owner instanceof WanderingCultivatorEntity) {
            return now >= ownerReadyAt;
        }
        CompoundTag itemTag = source.m_41783_();
        long itemReadyAt = itemTag == null ? 0L : itemTag.m_128454_(ITEM_PREFIX + cooldownId);
        // Both ticks must be reached. For example, owner ready at 100, item ready at 160 and now
        // 120 gives false. Moving the item to another owner, or giving the owner another copy,
        // still leaves one of the two ticks in force.
        return now >= ownerReadyAt && now >= itemReadyAt;
    }

    public static void commit(LivingEntity owner, ItemStack source, AccessoryEffect effect) {
        if (effect == null) {
            return;
        }
        // Accessory cooldown length comes from EquipmentTierScaling and is passed on even when
        // zero or negative. In that case commitAt stores the current tick, so the proc is ready
        // again on the same tick.
        commit(owner, source, effect.id(), EquipmentTierScaling.accessoryCooldownTicks(source, effect));
    }

    public static void commit(LivingEntity owner, ItemStack source, TreasureAbility ability) {
        if (ability == null) {
            return;
        }
        int cooldownTicks = TreasureTierScaling.cooldownTicks(ability, source);
        if (cooldownTicks <= 0) {
            return;
        }
        commit(owner, source, "treasure_" + ability.id(), cooldownTicks);
    }

    public static void commitSetLethalSave(LivingEntity owner, ItemStack source, int cooldownTicks) {
        commit(owner, source, SET_LETHAL_SAVE, cooldownTicks);
    }

    /**
     * With no clock (Long.MIN_VALUE) nothing is written, so the proc stays ready.
     */
    private static void commit(LivingEntity owner, ItemStack source, String cooldownId, int cooldownTicks) {
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) {
            return;
        }
        commitAt(owner, source, cooldownId, cooldownTicks, now);
    }

    private static void commitAt(LivingEntity owner, ItemStack source, String cooldownId, int cooldownTicks, long now) {
        if (owner == null || source == null || source.m_41619_()) {
            return;
        }
        // Clamped so that a huge cooldown saturates at Long.MAX_VALUE instead of wrapping to a
        // negative tick that would read as already passed. For example, now = Long.MAX_VALUE - 5
        // with 20 ticks stores Long.MAX_VALUE.
        long readyAt = cooldownTicks <= 0
                ? now
                : now > Long.MAX_VALUE - cooldownTicks ? Long.MAX_VALUE : now + cooldownTicks;
        // Owner cooldown: merge into the owner's persistent Forge data (PlayerPersisted for players).
        CompoundTag dataRoot = ownerData(owner);
        CompoundTag ownerCooldowns = dataRoot.m_128469_(OWNER_TAG);
        // The nested compound is put back under OWNER_TAG after the write, so the entry reaches
        // dataRoot even if the compound read above was not already attached to it.
        ownerCooldowns.m_128356_(cooldownId, readyAt);
        dataRoot.m_128365_(OWNER_TAG, ownerCooldowns);
        // For players, dataRoot is the PlayerPersisted child, so it is stored back into the
        // persistent data the same way.
        if (owner instanceof Player) {
            owner.getPersistentData().m_128365_("PlayerPersisted", dataRoot);
        }
        // Item cooldown is stored on the item itself; NPCs skip it.
        if (!(owner instanceof WanderingCultivatorEntity)) {
            source.m_41784_().m_128356_(ITEM_PREFIX + cooldownId, readyAt);
        }
    }

    /**
     * Players use the PlayerPersisted child of their persistent data; other entities use the
     * persistent data itself. Every OWNER_TAG read and write goes through here, so reads and
     * writes agree.
     */
    private static CompoundTag ownerData(LivingEntity owner) {
        return owner instanceof Player
                ? owner.getPersistentData().m_128469_("PlayerPersisted")
                : owner.getPersistentData();
    }

    /**
     * The tick is read through the owner's server, not the owner's own level, so owners in
     * different levels share one clock. A null owner, or an owner with no server, yields the
     * Long.MIN_VALUE sentinel.
     */
    private static long sharedGameTime(LivingEntity owner) {
        return owner == null || owner.m_20194_() == null
                ? Long.MIN_VALUE
                : owner.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Same test as the accessory isReady path but with a caller-supplied tick, so tests can step
     * time without waiting.
     */
    public static boolean isReadyAtForGameTest(
            LivingEntity owner, ItemStack source, AccessoryEffect effect, long now) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Explicit equipment cooldown clocks are GameTest-only");
        }
        return effect != null && isReadyAt(owner, source, effect.id(), now);
    }

    public static boolean isReadyAtForGameTest(
            LivingEntity owner, ItemStack source, TreasureAbility ability, long now) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Explicit equipment cooldown clocks are GameTest-only");
        }
        if (ability == null || owner == null || source == null || source.m_41619_()) {
            return false;
        }
        // Mirrors the treasure isReady path: a zero or negative cooldown is always ready, and a
        // positive one checks the stored ticks at the given tick.
        return TreasureTierScaling.cooldownTicks(ability, source) <= 0
                || isReadyAt(owner, source, "treasure_" + ability.id(), now);
    }

    public static void commitAtForGameTest(
            LivingEntity owner, ItemStack source, AccessoryEffect effect, long now) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Explicit equipment cooldown clocks are GameTest-only");
        }
        if (effect != null) {
            commitAt(owner, source, effect.id(),
                    EquipmentTierScaling.accessoryCooldownTicks(source, effect), now);
        }
    }

    public static void commitAtForGameTest(
            LivingEntity owner, ItemStack source, TreasureAbility ability, long now) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Explicit equipment cooldown clocks are GameTest-only");
        }
        // Only positive cooldowns are committed, matching the treasure commit path.
        int cooldownTicks = TreasureTierScaling.cooldownTicks(ability, source);
        if (ability != null && cooldownTicks > 0) {
            commitAt(owner, source, "treasure_" + ability.id(), cooldownTicks, now);
        }
    }

    /**
     * Removes every owner-side cooldown at once. Ticks already stored on item stacks stay in
     * place, so items can still block their procs.
     */
    public static void clearOwnerForGameTest(LivingEntity owner) {
        if (owner == null) {
            return;
        }
        CompoundTag dataRoot = ownerData(owner);
        dataRoot.m_128473_(OWNER_TAG);
        if (owner instanceof Player) {
            owner.getPersistentData().m_128365_("PlayerPersisted", dataRoot);
        }
    }
}
