/*
 * Spawns a corpse entity for a server player's death, set up from that player, and unless the
 * keepInventory game rule is on, moves the player's inventory slots and the stack held on the
 * cursor into the corpse's loot. A death under the level's lower bound takes a separate path. No
 * corpse is made there, and without keepInventory those items are cleared. The returned corpse is
 * null whenever no corpse ends up in the level.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

import org.jetbrains.annotations.Nullable;

public final class CorpseDeathHandler {
    private CorpseDeathHandler() {
    }

    /**
     * Returns null outside a server level, on a void death, or when the corpse cannot be created
     * or added. With keepInventory on, a corpse is still spawned but every item stays with the
     * player.
     */
    @Nullable
    public static CorpseEntity spawnForPlayerDeath(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        boolean keepInventory = level.m_46469_().m_46207_(GameRules.f_46133_);
        // Deaths below the world leave no corpse; the items are lost instead.
        if (isVoidDeath(player, level)) {
            if (!keepInventory) {
                clearVanillaInventory(player);
            }
            return null;
        }

        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            return null;
        }

        // The corpse is positioned and set up before it is added to the level, so it enters the
        // world already configured.
        corpse.m_7678_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_()
        );

        corpse.setupCorpse(player);
        // Items move only after the add succeeds, so a rejected corpse leaves the player's
        // inventory untouched rather than losing it.
        if (!level.m_7967_(corpse)) {
            return null;
        }

        if (!keepInventory) {
            moveVanillaInventory(player, corpse);
        }
        return corpse;
    }

    public static boolean isVoidDeath(ServerPlayer player, ServerLevel level) {
        // The comparison is strict, so a player exactly at the bound does not count as a void
        // death.
        return player.m_20186_() < level.m_141937_();
    }

    /**
     * A slot is emptied only when moveItemIntoLoot accepts its stack; a rejected stack stays in
     * the player's inventory. The cursor-held stack follows the same rule.
     */
    private static void moveVanillaInventory(ServerPlayer player, CorpseEntity corpse) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && corpse.moveItemIntoLoot(stack)) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }

        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_() && corpse.moveItemIntoLoot(carried)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }

        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    private static void clearVanillaInventory(ServerPlayer player) {
        // Nothing is moved anywhere; the slots and the cursor-held stack are simply emptied.
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }
}
