/*
 * Turns a player death into a corpse entity that holds the player's loot, or into no corpse at
 * all. Before death, the player's natal hand is recalled, any open container other than the
 * player's own inventory menu is closed, sword flight is stopped and the natal sword is recalled.
 * The corpse's game time and UUID are written into the player's persistent data, so a second call
 * in the same tick returns the same corpse. The corpse is filled in a fixed order: bone loot, one
 * seeded blood-essence item, then the player's inventory unless keepInventory is on.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.dongtian.DongtianBoundItems;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.inventory.NatalHand;
import com.teldavo.cultivation.loot.CorpseBoneLoot;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

import org.jetbrains.annotations.Nullable;

public final class CorpseDeathHandler {
    /**
     * Mixed by XOR into the essence seed together with the player's UUID and the game time.
     */
    private static final long PLAYER_ESSENCE_SALT = 0x2C7F_3B91_46A5_D0E3L;

    private CorpseDeathHandler() {
    }

    /**
     * Returns null when the level is not a ServerLevel, the death is below the world floor,
     * MowuRules applies with nothing to carry, or the corpse cannot be created or added.
     */
    @Nullable
    public static CorpseEntity spawnForPlayerDeath(ServerPlayer player) {
        if (NatalHand.active(player)) {
            NatalHand.recall(player);
        }
        closeTemporaryContainerBeforeDeath(player);
        landSwordFlightBeforeDeath(player);
        NatalSwordBondService.recallForDeath(player);
        // The recall and close steps above run before this check, so they happen even when no
        // corpse follows.
        if (!(player.m_9236_() instanceof ServerLevel level)) return null;

        // A corpse already spawned for this death in the same tick is reused.
        CompoundTag deathTag = player.getPersistentData();
        // All three checks must pass: same game time, a stored UUID, and that UUID still resolving
        // to a CorpseEntity in this level; otherwise a new corpse is made.
        if (deathTag.m_128441_("EssenceDeathTick")
                && deathTag.m_128454_("EssenceDeathTick") == level.m_46467_()
                && deathTag.m_128403_("EssenceDeathCorpse")
                && level.m_8791_(deathTag.m_128342_("EssenceDeathCorpse")) instanceof CorpseEntity existing) {
            return existing;
        }

        boolean keepInventory = level.m_46469_().m_46207_(GameRules.f_46133_);
        // Bound items are handled before the void branch and before any move or clear, so both
        // paths see the inventory after this step.
        if (!keepInventory) DongtianBoundItems.beforeDeath(player);
        // Deaths below the world floor leave no corpse; the inventory is lost.
        if (isVoidDeath(player, level)) {
            if (!keepInventory) clearVanillaInventory(player);
            return null;
        }
        // With MowuRules in effect, no corpse is made when items are kept or the inventory is
        // already empty, since it would hold nothing from the player.
        if (MowuRules.applies(player) && (keepInventory || player.m_150109_().m_7983_())) {
            return null;
        }

        CorpseEntity corpse = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(level);
        if (corpse == null) return null;
        corpse.m_7678_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                player.m_146909_());
        corpse.setupCorpse(player);
        // The death tag is written only after the corpse joins the level, so a failed spawn leaves
        // no stale reuse marker.
        if (!level.m_7967_(corpse)) return null;

        deathTag.m_128356_("EssenceDeathTick", level.m_46467_());
        deathTag.m_128362_("EssenceDeathCorpse", corpse.m_20148_());
        // Bone loot goes in before the essence and the inventory, so those land after it in the
        // corpse's loot.
        CorpseBoneLoot.populate(corpse);
        appendPlayerEssenceLoot(
                player,
                corpse,
                RandomSource.m_216335_(playerEssenceSeed(player.m_20148_(), level.m_46467_())));

        if (!keepInventory) moveVanillaInventory(player, corpse);
        return corpse;
    }

    /**
     * Only the low 64 bits of the UUID are used; a null id counts as 0, giving gameTime ^ salt.
     */
    public static long playerEssenceSeed(UUID playerId, long gameTime) {
        long low = playerId == null ? 0L : playerId.getLeastSignificantBits();
        return low ^ gameTime ^ PLAYER_ESSENCE_SALT;
    }

    public static int appendPlayerEssenceLoot(
            ServerPlayer player,
            CorpseEntity corpse,
            RandomSource random) {
        if (player == null || corpse == null || random == null) return 0;
        // EssenceCommitted caps the essence at one item per corpse, so repeat calls return 0.
        if (corpse.getPersistentData().m_128471_("EssenceCommitted")) return 0;
        ItemStack essence = BloodEssenceRules.forBody(player);
        // The flag is set only after a successful move, so an empty or refused essence stack
        // leaves the corpse open to a later attempt.
        if (essence.m_41619_() || !corpse.moveItemIntoLoot(essence)) return 0;
        corpse.getPersistentData().m_128379_("EssenceCommitted", true);
        return 1;
    }

    private static void closeTemporaryContainerBeforeDeath(ServerPlayer player) {
        // The player's own inventory menu is never closed here; only another open menu is.
        if (player.f_36096_ != null && player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
    }

    private static void landSwordFlightBeforeDeath(ServerPlayer player) {
        CultivationData d = CultivationCapability.get(player).orElse(null);
        if (d == null) return;
        SwordFlightHandler.stopIfActive(player, d, false);
    }

    public static boolean isVoidDeath(ServerPlayer player, ServerLevel level) {
        // True when the player's Y is below the level's minimum height.
        return player.m_20186_() < level.m_141937_();
    }
    private static void moveVanillaInventory(ServerPlayer player, CorpseEntity corpse) {
        // A slot is emptied only when the corpse takes its stack, so refused stacks stay with the
        // player.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && corpse.moveItemIntoLoot(stack)) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        // The stack held on the cursor of the open menu is moved the same way.
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_() && corpse.moveItemIntoLoot(carried)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        // Marks the inventory changed and broadcasts the menu, so the client sees the emptied
        // slots.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    private static void clearVanillaInventory(ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }
}
