/*
 * Turns a dying player's belongings into a corpse entity on the server. spawnForPlayerDeath first
 * closes any open temporary container and ends sword flight. For a void death it wipes the
 * inventory. Otherwise it spawns a corpse at the player's position and rotation and hands it the
 * vanilla inventory, the cursor stack and the cultivation equipment. Items leave the player only
 * when the corpse accepts them, and nothing is moved or cleared while keepInventory is on.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家死亡时生成尸体，并把原版背包与修仙装备转移给尸体。
 */
public final class CorpseDeathHandler {
    private CorpseDeathHandler() {}

    /**
     * Returns the corpse, or null when the player is not in a ServerLevel, died in the void, the
     * corpse could not be created or the level refused it. The container close and flight landing
     * run first, so they also happen on those null paths. With keepInventory on, a corpse is still
     * spawned but gets no items here.
     */
    @Nullable
    public static CorpseEntity spawnForPlayerDeath(ServerPlayer player) {
        closeTemporaryContainerBeforeDeath(player);
        landSwordFlightBeforeDeath(player);
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        boolean keepInventory = level.m_46469_().m_46207_(GameRules.f_46133_);
        if (isVoidDeath(player, level)) {
            // 虚空死亡不生成尸体，直接清空库存
            if (!keepInventory) {
                clearVanillaInventory(player);
                clearCultivationEquipment(player);
            }
            return null;
        }

        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            return null;
        }
        corpse.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(),
                player.m_146909_());
        corpse.setupCorpse(player);
        // Items move only after the level accepted the entity, so a rejected spawn never swallows
        // the inventory.
        if (!level.m_7967_(corpse)) {
            return null;
        }

        if (!keepInventory) {
            moveVanillaInventory(player, corpse);
            moveCultivationEquipment(player, corpse);
        }
        return corpse;
    }

    /**
     * Only shuts a menu other than the player's own built-in one, before its contents and the
     * cursor stack are handled.
     */
    private static void closeTemporaryContainerBeforeDeath(ServerPlayer player) {
        if (player.f_36096_ != null && player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
    }

    private static void landSwordFlightBeforeDeath(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        SwordFlightHandler.stopIfActive(player, data, false);
    }

    /**
     * True when the player's Y is below the level's lower height bound.
     */
    public static boolean isVoidDeath(ServerPlayer player, ServerLevel level) {
        return player.m_20186_() < level.m_141937_();
    }

    /**
     * A slot is emptied only when moveItemIntoLoot reports success, so a stack the corpse cannot
     * take stays with the player. The cursor stack is offered the same way, and the last two calls
     * mark the inventory changed and push menu updates.
     */
    private static void moveVanillaInventory(ServerPlayer player, CorpseEntity corpse) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && corpse.moveItemIntoLoot(stack)) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }

        // 死亡时鼠标上持有的物品也随尸体入袋。
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_() && corpse.moveItemIntoLoot(carried)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Clears only the equipment slots the corpse accepted, then drops the player's sect-token
     * access cache because the equipment has changed.
     */
    private static void moveCultivationEquipment(ServerPlayer player, CorpseEntity corpse) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            ItemStack stack = data.getEquipmentSlot(slot);
            if (!stack.m_41619_() && corpse.moveItemIntoLoot(stack)) {
                data.setEquipmentSlot(slot, ItemStack.f_41583_);
            }
        }
        SectTokenAccessCache.invalidatePlayer(player);
    }

    /**
     * Void-death path: empties every equipment slot with no corpse to receive them.
     */
    private static void clearCultivationEquipment(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            data.setEquipmentSlot(slot, ItemStack.f_41583_);
        }
        SectTokenAccessCache.invalidatePlayer(player);
    }

    private static void clearVanillaInventory(ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }
}
