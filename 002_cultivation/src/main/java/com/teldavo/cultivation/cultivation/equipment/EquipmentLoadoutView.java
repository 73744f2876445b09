/*
 * Collects the non-empty item stacks an owner currently has equipped, each tagged with the kind of
 * slot it came from and its index. allFormalSources always reads two hand stacks and four armor
 * slots. It then adds four treasure slots, four accessory slots and a sword-flight stack for a
 * Player whose cultivation capability is present, or four treasure and four accessory slots for a
 * WanderingCultivatorEntity. allFormalStacks, formalAccessories and activeHeldWeapons build
 * narrower views the same way. Every method returns an unmodifiable list and adds no null or empty
 * stack.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class EquipmentLoadoutView {
    /**
     * Tags where each equipped stack came from, so callers can tell apart identical items worn in
     * different slots.
     */
    public enum SourceKind {
        MAIN_HAND,
        OFF_HAND,
        HEAD,
        CHEST,
        LEGS,
        FEET,
        TREASURE,
        ACCESSORY,
        SWORD_FLIGHT
    }

    /**
     * slotIndex is 0 for single-slot kinds and 0..3 for treasure and accessory slots; it keeps the
     * real slot number even when earlier slots are empty and skipped.
     */
    public record FormalSource(SourceKind kind, int slotIndex, ItemStack stack) {}

    private EquipmentLoadoutView() {}

    /**
     * Returns all active formal equipment without mutating owner storage. Callers that need a
     * mutable derived copy must choose their own defensive copying policy.
     */
    public static List<ItemStack> allFormalStacks(LivingEntity owner) {
        // Reuses the full source scan and drops the slot identity, keeping the same order.
        List<FormalSource> sources = allFormalSources(owner);
        if (sources.isEmpty()) return List.of();
        List<ItemStack> stacks = new ArrayList<>(sources.size());
        for (FormalSource source : sources) stacks.add(source.stack());
        return List.copyOf(stacks);
    }

    /**
     * Returns source identity with each active equipment reference. The list and records are
     * immutable; stacks are live references for read-only calculations, not for
     * storage mutation.
     */
    public static List<FormalSource> allFormalSources(LivingEntity owner) {
        if (owner == null) return List.of();
        // Capacity 15 fits the largest case: 6 vanilla stacks, 4 treasures, 4 accessories and 1
        // sword-flight stack.
        List<FormalSource> sources = new ArrayList<>(15);
        add(sources, SourceKind.MAIN_HAND, 0, owner.m_21205_());
        add(sources, SourceKind.OFF_HAND, 0, owner.m_21206_());
        add(sources, SourceKind.HEAD, 0, owner.m_6844_(EquipmentSlot.HEAD));
        add(sources, SourceKind.CHEST, 0, owner.m_6844_(EquipmentSlot.CHEST));
        add(sources, SourceKind.LEGS, 0, owner.m_6844_(EquipmentSlot.LEGS));
        add(sources, SourceKind.FEET, 0, owner.m_6844_(EquipmentSlot.FEET));
        if (owner instanceof Player player) {
            // If the player has no capability data, only the six vanilla stacks are returned.
            CultivationCapability.get(player).ifPresent(data -> {
                for (int slot = 0; slot < 4; slot++) {
                    add(sources, SourceKind.TREASURE, slot, data.getTreasureSlot(slot));
                }
                for (int slot = 0; slot < 4; slot++) {
                    add(sources, SourceKind.ACCESSORY, slot, data.getAccessorySlot(slot));
                }
                add(sources, SourceKind.SWORD_FLIGHT, 0, data.getSwordFlightStack());
            });
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            for (int slot = 0; slot < 4; slot++) {
                add(sources, SourceKind.TREASURE, slot,
                        npc.getCultivationTreasureSlot(slot));
            }
            for (int slot = 0; slot < 4; slot++) {
                add(sources, SourceKind.ACCESSORY, slot,
                        npc.getCultivationAccessorySlot(slot));
            }
        }
        // Makes the result unmodifiable; add never inserts null, which List.copyOf would reject.
        return List.copyOf(sources);
    }

    /** Returns the equipped accessories without slot identity. */
    public static List<ItemStack> formalAccessories(LivingEntity owner) {
        // Reads the four accessory slots from the same sources as allFormalSources, but returns
        // bare stacks with empties skipped.
        if (owner == null) return List.of();
        List<ItemStack> stacks = new ArrayList<>(4);
        if (owner instanceof Player player) {
            CultivationCapability.get(player).ifPresent(data -> {
                for (int slot = 0; slot < 4; slot++) {
                    add(stacks, data.getAccessorySlot(slot));
                }
            });
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            for (int slot = 0; slot < 4; slot++) {
                add(stacks, npc.getCultivationAccessorySlot(slot));
            }
        }
        return List.copyOf(stacks);
    }

    /**
     * Returns live held weapon references for read-only effect calculations: the two vanilla hands
     * and, for players, the sword-flight stack.
     */
    public static List<ItemStack> activeHeldWeapons(LivingEntity owner) {
        // Holds at most three stacks: the two stacks also recorded as MAIN_HAND and OFF_HAND, plus
        // the sword-flight stack when the player's capability is present.
        if (owner == null) return List.of();
        List<ItemStack> stacks = new ArrayList<>(3);
        add(stacks, owner.m_21205_());
        add(stacks, owner.m_21206_());
        if (owner instanceof Player player) {
            CultivationCapability.get(player).ifPresent(data ->
                    add(stacks, data.getSwordFlightStack()));
        }
        return List.copyOf(stacks);
    }

    private static void add(List<ItemStack> destination, ItemStack stack) {
        // Skips null stacks and those for which m_41619_ is true, so callers never see
        // placeholders.
        if (stack != null && !stack.m_41619_()) destination.add(stack);
    }

    private static void add(List<FormalSource> destination,
                            SourceKind kind, int slot, ItemStack stack) {
        // Same filter as the plain overload, but wraps the stack with its kind and slot.
        if (stack != null && !stack.m_41619_()) {
            destination.add(new FormalSource(kind, slot, stack));
        }
    }
}
