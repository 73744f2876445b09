package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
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

/**
 * Spawns the {@link CorpseEntity} for a player who just died and moves the
 * player's vanilla items into the corpse's loot inventory.
 *
 * The player's cultivation data never leaves the player; the corpse only
 * carries items: bone loot, the player's blood essence, and inventory contents.
 */
public final class CorpseDeathHandler {
    /**
     * Mixed into every essence seed, so the seed is not just the UUID bits XOR the game time.
     */
    private static final long PLAYER_ESSENCE_SALT = 0x2C7F3B9146A5D0E3L;

    private CorpseDeathHandler() {
    }

    /**
     * Spawn a corpse for the dying player and, unless keepInventory is on, move their vanilla
     * inventory into it.
     *
     * A corpse already spawned for the same death tick is reused. On a void death no corpse is
     * spawned and, unless keepInventory is on, the inventory is cleared.
     */
    @Nullable
    public static CorpseEntity spawnForPlayerDeath(ServerPlayer player) {
        // These three run first on every call, even without a server level or on a void death.
        closeTemporaryContainerBeforeDeath(player);
        landSwordFlightBeforeDeath(player);
        NatalSwordBondService.recallForDeath(player);
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }

        CompoundTag deathTag = player.getPersistentData();
        // A second call in the same death tick returns the corpse recorded in the tag. This needs
        // the corpse still to be in this level, and it avoids a second spawn and a second move of
        // items.
        if (deathTag.m_128441_("EssenceDeathTick") && deathTag.m_128454_("EssenceDeathTick") == level.m_46467_()
                && deathTag.m_128403_("EssenceDeathCorpse")
                && level.m_8791_(deathTag.m_128342_("EssenceDeathCorpse")) instanceof CorpseEntity existing) {
            return existing;
        }

        // Read once here; it governs both the void path and the normal path.
        boolean keepInventory = level.m_46469_().m_46207_(GameRules.f_46133_);
        // A void death leaves no corpse.
        if (isVoidDeath(player, level)) {
            // With keepInventory off, a void death clears the inventory and moves it nowhere.
            if (!keepInventory) {
                clearVanillaInventory(player);
            }
            return null;
        }

        // If creation fails, nothing is moved and the player keeps the items.
        CorpseEntity corpse = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(level);
        if (corpse == null) {
            return null;
        }

        // Position before setupCorpse so the corpse is set up at the death spot.
        corpse.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
        corpse.setupCorpse(player);
        // If the corpse cannot be added, no tag is written and the inventory stays with the
        // player.
        if (!level.m_7967_(corpse)) {
            return null;
        }
        // Written only after the corpse is in the level, so the reuse check can only find a corpse
        // that exists.
        deathTag.m_128356_("EssenceDeathTick", level.m_46467_());
        deathTag.m_128362_("EssenceDeathCorpse", corpse.m_20148_());

        // Add bone loot and the player's blood essence to the corpse's loot.
        CorpseBoneLoot.populate(corpse);
        // Seeded from the player and the tick, so the same death always gives the same essence
        // roll.
        appendPlayerEssenceLoot(player, corpse, RandomSource.m_216335_(
                playerEssenceSeed(player.m_20148_(), level.m_46467_())));

        if (!keepInventory) {
            moveVanillaInventory(player, corpse);
        }
        return corpse;
    }

    /** Stable per player and death tick. */
    public static long playerEssenceSeed(UUID playerId, long gameTime) {
        // A null id uses 0, and only the low 64 bits are used. For example, low bits 5 at tick 3
        // give 6, then XOR the salt.
        long low = playerId == null ? 0L : playerId.getLeastSignificantBits();
        return low ^ gameTime ^ PLAYER_ESSENCE_SALT;
    }

    /** Adds the player's blood essence to the corpse's loot once; returns the number of stacks added. */
    public static int appendPlayerEssenceLoot(ServerPlayer player, CorpseEntity corpse, RandomSource random) {
        if (player == null || corpse == null || random == null) {
            return 0;
        }
        // The flag limits this to one commit per corpse, whatever random source is passed.
        if (corpse.getPersistentData().m_128471_("EssenceCommitted")) {
            return 0;
        }
        ItemStack essence = BloodEssenceRules.forBody(player);
        // An empty essence or a rejected move returns 0 and leaves the flag unset, so a later call
        // may try again.
        if (essence.m_41619_() || !corpse.moveItemIntoLoot(essence)) {
            return 0;
        }
        corpse.getPersistentData().m_128379_("EssenceCommitted", true);
        return 1;
    }

    /** Close any open container menu other than the player's own inventory before items are moved. */
    private static void closeTemporaryContainerBeforeDeath(ServerPlayer player) {
        // Closes only when f_36096_ is set and differs from f_36095_.
        if (player.f_36096_ != null && player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
    }

    /** End any active sword flight before the death is processed. */
    private static void landSwordFlightBeforeDeath(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        SwordFlightHandler.stopIfActive(player, data, false);
    }

    /** Whether the player died below the level's minimum build height. */
    public static boolean isVoidDeath(ServerPlayer player, ServerLevel level) {
        // Strictly below; a player exactly at the minimum does not count as a void death.
        return player.m_20186_() < level.m_141937_();
    }

    /**
     * Move every vanilla stack, including the carried one, into the corpse's loot. Stacks the
     * corpse does not accept stay with the player.
     */
    private static void moveVanillaInventory(ServerPlayer player, CorpseEntity corpse) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            // A slot is emptied only when moveItemIntoLoot accepts its stack.
            if (!stack.m_41619_() && corpse.moveItemIntoLoot(stack)) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }

        // The carried stack follows the same rule, handled after all the slots.
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_() && corpse.moveItemIntoLoot(carried)) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }

        // The inventory and the open menu are each refreshed once, after all moves.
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
