/*
 * Gathers the item stacks that count as an entity's formal equipment, tagging each with a
 * SourceKind and a slot index. Sources are the hand and armour slots plus cultivation treasure,
 * accessory, natal and sword-flight storage. allFormalSources does the main walk: it picks the
 * storage by owner type (player capability data, wandering cultivator slots, a human-form beast's
 * loaded ledger, a maid's cultivation state), and the other public methods filter or reshape that
 * walk. Jiangshi bodies take a separate corpse path that reads no hand slots. Returned lists are
 * unmodifiable.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.NatalHand;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Formal equipment loadout view: hands, armour, treasure, accessory and natal slots. */
public final class EquipmentLoadoutView {

    /**
     * Tags where a stack came from; only TREASURE and ACCESSORY carry a real slot index, and every
     * other kind is added with 0.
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
        /** Sword-flight stack held in the player's cultivation data. */
        SWORD_FLIGHT
    }

    /**
     * Index 4 for TREASURE and 8 for ACCESSORY mark the natal stack, one past the regular slots
     * 0-3 and 0-7.
     */
    public record FormalSource(SourceKind kind, int slotIndex, ItemStack stack) {}

    private EquipmentLoadoutView() {}

    /**
     * Keeps the order of allFormalSources but drops kind and slot, and returns List.of() for an
     * empty result without allocating.
     */
    public static List<ItemStack> allFormalStacks(LivingEntity owner) {
        List<FormalSource> sources = allFormalSources(owner);
        if (sources.isEmpty()) return List.of();
        List<ItemStack> stacks = new ArrayList<>(sources.size());
        for (FormalSource source : sources) stacks.add(source.stack());
        return List.copyOf(stacks);
    }

    public static List<FormalSource> allFormalSources(LivingEntity owner) {
        // The Jiangshi test runs first, so those bodies never have hand slots read; instanceof is
        // false for null, so a null owner falls through to the next line.
        if (owner instanceof JiangshiEntity j) return corpseSources(j, false);
        if (owner == null) return List.of();
        // Capacity 15 is only a hint: a full player reaches 20 entries (2 hands + 4 armour + 4
        // treasure + 8 accessory + natal + sword flight).
        List<FormalSource> sources = new ArrayList<>(15);
        // A main-hand stack for which NatalHand.marked returns true is left out; the off hand gets
        // no such check.
        if (!NatalHand.marked(owner.m_21205_())) add(sources, SourceKind.MAIN_HAND, 0, owner.m_21205_());
        add(sources, SourceKind.OFF_HAND, 0, owner.m_21206_());
        add(sources, SourceKind.HEAD, 0, owner.m_6844_(EquipmentSlot.HEAD));
        add(sources, SourceKind.CHEST, 0, owner.m_6844_(EquipmentSlot.CHEST));
        add(sources, SourceKind.LEGS, 0, owner.m_6844_(EquipmentSlot.LEGS));
        add(sources, SourceKind.FEET, 0, owner.m_6844_(EquipmentSlot.FEET));

        if (owner instanceof Player player) {
            // With no capability data, a player yields only hand and armour entries.
            CultivationCapability.get(player).ifPresent(data -> {
                for (int slot = 0; slot < 4; slot++) add(sources, SourceKind.TREASURE, slot, data.getTreasureSlot(slot));
                for (int slot = 0; slot < 8; slot++) add(sources, SourceKind.ACCESSORY, slot, data.getActiveAccessorySlot(slot));
                addNatalTreasure(sources, data);
                add(sources, SourceKind.SWORD_FLIGHT, 0, data.getSwordFlightStack());
            });
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            for (int slot = 0; slot < 4; slot++) add(sources, SourceKind.TREASURE, slot, npc.getCultivationTreasureSlot(slot));
            for (int slot = 0; slot < 8; slot++) add(sources, SourceKind.ACCESSORY, slot, npc.getCultivationAccessorySlot(slot));
            ItemStack natal = npc.getCultivationNatalTreasure();
            // Repeats addNatalTreasure's rule using the NPC's own getters.
            if (TreasureItemPredicate.isTreasure(natal)) add(sources, SourceKind.TREASURE, 4, natal);
            else if (TreasureItemPredicate.isAccessory(natal)) add(sources, SourceKind.ACCESSORY, 8, natal);
        }
        // A human-form beast borrows only TREASURE and ACCESSORY entries from its loaded ledger,
        // and their slot indexes are copied unchanged.
        if (owner instanceof BeastCombatant beast && beast.humanForm()) {
            WanderingCultivatorEntity ledger = NativeBeastCommerce.loadedEquipment(beast);
            if (ledger != null) {
                // The ledger is a WanderingCultivatorEntity, so this recursive call takes the NPC
                // branch above.
                for (FormalSource source : allFormalSources(ledger)) {
                    if (source.kind() == SourceKind.TREASURE || source.kind() == SourceKind.ACCESSORY) {
                        add(sources, source.kind(), source.slotIndex(), source.stack());
                    }
                }
            }
        }
        // The maid lookup runs for every non-Jiangshi owner after the type branches, so its
        // entries come after any already added.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            for (int slot = 0; slot < 4; slot++) add(sources, SourceKind.TREASURE, slot, maid.data().getTreasureSlot(slot));
            for (int slot = 0; slot < 8; slot++) add(sources, SourceKind.ACCESSORY, slot, maid.data().getActiveAccessorySlot(slot));
            addNatalTreasure(sources, maid.data());
        }
        return List.copyOf(sources);
    }

    /**
     * Natal goes to TREASURE slot 4 if isTreasure passes, otherwise to ACCESSORY slot 8 if
     * isAccessory passes; a stack passing neither is dropped.
     */
    private static void addNatalTreasure(List<FormalSource> sources,
                                         com.teldavo.cultivation.cultivation.CultivationData data) {
        ItemStack natal = data.getNatalTreasure();
        if (TreasureItemPredicate.isTreasure(natal)) add(sources, SourceKind.TREASURE, 4, natal);
        else if (TreasureItemPredicate.isAccessory(natal)) add(sources, SourceKind.ACCESSORY, 8, natal);
    }

    /**
     * Returns untagged accessory stacks: the eight active slots plus the natal stack only when it
     * passes isAccessory, walking owners in the same order as allFormalSources.
     */
    public static List<ItemStack> formalAccessories(LivingEntity owner) {
        // With refinement false, corpseSources includes the natal stack only when it is an
        // accessory, so filtering on ACCESSORY yields the same set as the other branches.
        if (owner instanceof JiangshiEntity j) return corpseSources(j, false).stream()
                .filter(s -> s.kind() == SourceKind.ACCESSORY).map(FormalSource::stack).toList();
        if (owner == null) return List.of();
        List<ItemStack> stacks = new ArrayList<>(9);
        if (owner instanceof Player player) {
            CultivationCapability.get(player).ifPresent(data -> {
                for (int slot = 0; slot < 8; slot++) add(stacks, data.getActiveAccessorySlot(slot));
                ItemStack natal = data.getNatalTreasure();
                if (TreasureItemPredicate.isAccessory(natal)) add(stacks, natal);
            });
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            for (int slot = 0; slot < 8; slot++) add(stacks, npc.getCultivationAccessorySlot(slot));
            if (TreasureItemPredicate.isAccessory(npc.getCultivationNatalTreasure())) add(stacks, npc.getCultivationNatalTreasure());
        }
        if (owner instanceof BeastCombatant beast && beast.humanForm()) {
            WanderingCultivatorEntity ledger = NativeBeastCommerce.loadedEquipment(beast);
            // The recursive call takes the NPC branch, adding the ledger's accessory slots and any
            // accessory natal stack.
            if (ledger != null) stacks.addAll(formalAccessories(ledger));
        }
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            for (int slot = 0; slot < 8; slot++) add(stacks, maid.data().getActiveAccessorySlot(slot));
            if (TreasureItemPredicate.isAccessory(maid.data().getNatalTreasure())) add(stacks, maid.data().getNatalTreasure());
        }
        return List.copyOf(stacks);
    }

    /** Active combat weapons only (hands plus the sword-flight stack). Armour and accessories are excluded. */
    public static List<ItemStack> activeHeldWeapons(LivingEntity owner) {
        // Jiangshi owners have no weapons here, whatever they hold.
        if (owner instanceof JiangshiEntity) return List.of();
        if (owner == null) return List.of();
        // Capacity 3 covers both hands plus the sword-flight stack; unlike allFormalSources, a
        // natal-marked main hand is still included.
        List<ItemStack> stacks = new ArrayList<>(3);
        add(stacks, owner.m_21205_());
        add(stacks, owner.m_21206_());
        if (owner instanceof Player player) {
            CultivationCapability.get(player)
                    .ifPresent(data -> add(stacks, data.getSwordFlightStack()));
        }
        return List.copyOf(stacks);
    }

    /**
     * Differs from allFormalSources only for Jiangshi bodies, whose corpse walk then also adds the
     * treasure slots and the natal stack of either kind.
     */
    public static List<FormalSource> refinementSources(LivingEntity owner) {
        return owner instanceof JiangshiEntity j ? corpseSources(j, true) : allFormalSources(owner);
    }

    /**
     * Reads the four armour slots and the body's cultivation data only. The refinement flag adds
     * treasure slots 0-3 and the natal stack of any kind; without it, the natal stack is added
     * only as an accessory, at ACCESSORY slot 8.
     */
    private static List<FormalSource> corpseSources(JiangshiEntity body, boolean refinement) {
        com.teldavo.cultivation.cultivation.CultivationData data = body.data();
        List<FormalSource> out = new ArrayList<>();
        add(out, SourceKind.HEAD, 0, body.m_6844_(EquipmentSlot.HEAD));
        add(out, SourceKind.CHEST, 0, body.m_6844_(EquipmentSlot.CHEST));
        add(out, SourceKind.LEGS, 0, body.m_6844_(EquipmentSlot.LEGS));
        add(out, SourceKind.FEET, 0, body.m_6844_(EquipmentSlot.FEET));
        if (refinement) {
            for (int i = 0; i < 4; i++) add(out, SourceKind.TREASURE, i, data.getTreasureSlot(i));
        }
        for (int i = 0; i < 8; i++) add(out, SourceKind.ACCESSORY, i, data.getActiveAccessorySlot(i));
        if (refinement || TreasureItemPredicate.isAccessory(data.getNatalTreasure())) addNatalTreasure(out, data);
        return List.copyOf(out);
    }
    /**
     * Both add overloads skip null stacks and stacks for which m_41619_ returns true, so no list
     * built here holds such entries.
     */
    private static void add(List<ItemStack> destination, ItemStack stack) {
        if (stack != null && !stack.m_41619_()) destination.add(stack);
    }
    private static void add(List<FormalSource> destination, SourceKind kind, int slot, ItemStack stack) {
        if (stack != null && !stack.m_41619_()) destination.add(new FormalSource(kind, slot, stack));
    }
}
