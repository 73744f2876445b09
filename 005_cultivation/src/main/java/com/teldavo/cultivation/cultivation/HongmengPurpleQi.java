/*
 * Keeps one Hongmeng purple qi item bound to cultivators who are both human and of the Hongmeng
 * sword body, and turns its presence into cultivation effects. The data-only reconcile removes
 * stray copies and places the owner's copy. The player overload can also hand back slot 11 to free
 * room, then refreshes caches. While active, advanceSecond and the two bonus methods read the same
 * active check.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class HongmengPurpleQi {
    /**
     * Key of the progression credit that non-owners lose in reconcile and that advanceSecond
     * spends in full on every active call.
     */
    private static final String REMAINDER = "hongmeng_purple_qi_fraction";

    private HongmengPurpleQi() {}
    public static boolean isItem(ItemStack stack) { return stack != null && !stack.m_41619_() && ModItems.HONGMENG_PURPLE_QI.isPresent() && stack.m_150930_(ModItems.HONGMENG_PURPLE_QI.get()); }
    public static boolean owns(CultivationData data) { return data.getPhysique() == Physique.HONGMENG_SWORD_BODY && data.getRace() == Race.HUMAN; }
    public static boolean locked(CultivationData data, int slot) { return CultivationData.isAccessorySlotIndex(slot) && isItem(data.getEquipmentSlot(slot)); }
    /**
     * Owner, not in soul state, and the item in any of the eight accessory slots; the first match
     * returns true.
     */
    public static boolean active(CultivationData data) { if (!owns(data) || data.isSoulState()) return false; for (int i = 0; i < 8; i++) if (isItem(data.getAccessorySlot(i))) return true; return false; }

    /** Removes stray copies and keeps exactly one in the owner's first accessory slot. */
    public static boolean reconcile(CultivationData data) {
        boolean owner = owns(data), owned = false, changed = false; int firstCultivationAccessory = -1;
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            ItemStack stack = data.getEquipmentSlot(slot);
            if (isItem(stack)) {
                // A copy is cleared when the holder is not an owner, a copy was already kept, or
                // the slot is not an accessory slot; an owner with copies in accessory slots 5 and
                // 7 keeps 5 and loses 7.
                if (!owner || owned || !CultivationData.isAccessorySlotIndex(slot)) { data.setEquipmentSlot(slot, ItemStack.f_41583_); changed = true; }
                else {
                    owned = true;
                    if (stack.m_41613_() != 1) { stack.m_41764_(1); changed = true; }
                }
            }
            // Reads the slot after this pass, so a slot whose copy was just cleared can be chosen
            // for the new copy.
            if (firstCultivationAccessory < 0 && CultivationData.isAccessorySlotIndex(slot) && data.getEquipmentSlot(slot).m_41619_()) {
                firstCultivationAccessory = slot;
            }
        }
        if (!owner && data.progression().credit(REMAINDER) > 0L) data.progression().spendCredit(REMAINDER, data.progression().credit(REMAINDER));
        // Only an owner with no kept copy and a free accessory slot gets a new item; with no free
        // slot nothing is placed.
        if (owner && !owned && firstCultivationAccessory >= 0 && ModItems.HONGMENG_PURPLE_QI.isPresent()) { data.setEquipmentSlot(firstCultivationAccessory, new ItemStack(ModItems.HONGMENG_PURPLE_QI.get())); changed = true; }
        return changed;
    }

    /**
     * Runs the data reconcile, then lets the owner recover room. Any change invalidates the
     * player's sect token cache and updates the player's menu.
     */
    public static boolean reconcile(ServerPlayer player, CultivationData data) {
        boolean changed = reconcile(data);
        // Without a manifestation in the accessory slots, hand the item in slot 11 back to the player to free room.
        if (owns(data) && !hasManifestation(data)) {
            PlayerItemReturn.Outcome result = PlayerItemReturn.returnOwned(player, new PlayerItemReturn.OwnedSource() {
                @Override public ItemStack snapshot() { return data.getEquipmentSlot(11).m_41777_(); }
                @Override public boolean commitRemoval(ItemStack removed) {
                    ItemStack current = data.getEquipmentSlot(11);
                    // Clears slot 11 only if its count and item still match the snapshot handed
                    // out, so a stack changed in between stays put.
                    if (current.m_41613_() != removed.m_41613_() || !ItemStack.m_150942_(current, removed)) return false;
                    data.setEquipmentSlot(11, ItemStack.f_41583_); return true;
                }
            }, -1);
            // A second pass can now place the copy in the freed slot.
            if (result.accepted()) changed |= reconcile(data);
        }
        if (changed) { SectTokenAccessCache.invalidatePlayer(player); player.f_36095_.m_38946_(); }
        return changed;
    }
    private static boolean hasManifestation(CultivationData data) { for (int i = 0; i < 8; i++) if (isItem(data.getAccessorySlot(i))) return true; return false; }

    /** Exactly one absolute cultivation second; never overflow max and discard the remainder. */
    public static boolean advanceSecond(CultivationData data) {
        if (!active(data)) return false;
        long progress = data.getCultivationProgress(), max = data.getMaxCultivation(); long credit = data.progression().credit(REMAINDER);
        data.progression().spendCredit(REMAINDER, data.progression().credit(REMAINDER));
        if (progress >= max) return credit != 0L;
        data.setCultivationProgress(progress + 1L); return true;
    }
    public static double chanceBonus(CultivationData data) { return active(data) ? 15.0D : 0.0D; }
    public static float tribulationMultiplier(CultivationData data) { return active(data) ? 0.5F : 1.0F; }
}
