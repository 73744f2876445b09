/*
 * Resolves the table block entity that a drawing menu is opened on, and decides whether an open
 * menu may stay open. The two require methods read the block entity at tablePos from the level
 * reached through the player inventory's f_35978_ field. They throw IllegalArgumentException
 * unless it is the expected table type with m_58901_ false. stillValid then rechecks, per
 * TalismanDrawingContext, that the player, the table instance and the block at the access position
 * still match.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;

import org.jetbrains.annotations.Nullable;

/** Table lookup and access validation for the talisman and spell drawing menus. */
final class TalismanDrawingMenuAuthority {
    private TalismanDrawingMenuAuthority() {
    }

    /**
     * Throws instead of returning null, so a caller never receives a table of the wrong type or
     * one with m_58901_ set.
     */
    static TalismanTableBlockEntity requireTalismanTable(Inventory playerInventory, BlockPos tablePos) {
        if (playerInventory.f_35978_.m_9236_().m_7702_(tablePos) instanceof TalismanTableBlockEntity table
                && !table.m_58901_()) {
            return table;
        }
        throw new IllegalArgumentException("Missing talisman table block entity");
    }

    static SpellTableBlockEntity requireSpellTable(Inventory playerInventory, BlockPos tablePos) {
        if (playerInventory.f_35978_.m_9236_().m_7702_(tablePos) instanceof SpellTableBlockEntity table
                && !table.m_58901_()) {
            return table;
        }
        throw new IllegalArgumentException("Missing spell table block entity");
    }

    /**
     * Returns false at the first mismatch: a different player object, a null table or one with
     * m_58901_ set, a table whose m_58904_ differs from the player's level, or an access position
     * whose block is not the registered table or whose block entity is not this exact instance.
     */
    static boolean stillValid(Player player, Player expectedPlayer, TalismanDrawingContext context,
            ContainerLevelAccess access, @Nullable TalismanTableBlockEntity table,
            @Nullable SpellTableBlockEntity spellTable) {
        if (player != expectedPlayer) {
            return false;
        }
        if (context == TalismanDrawingContext.SPELL) {
            // SPELL checks only spellTable and ignores table. The +0.5 offsets aim at the block
            // centre, so a table at (10, 64, 10) is measured from (10.5, 64.5, 10.5), and m_20275_
            // must be at most 64.0. false is the second argument to m_39299_.
            return spellTable != null
                    && !spellTable.m_58901_()
                    && player.m_9236_() == spellTable.m_58904_()
                    && access.m_39299_((level, tablePos) -> player.m_9236_() == level
                    && level.m_8055_(tablePos).m_60713_(ModBlocks.SPELL_TABLE.get())
                    && level.m_7702_(tablePos) == spellTable
                    && player.m_20275_(tablePos.m_123341_() + 0.5D, tablePos.m_123342_() + 0.5D,
                    tablePos.m_123343_() + 0.5D) <= 64.0D, false);
        }
        // Every non-SPELL context falls through to the talisman table checks, so there a null
        // table always fails.
        return table != null
                && !table.m_58901_()
                && player.m_9236_() == table.m_58904_()
                && access.m_39299_((level, tablePos) -> level.m_8055_(tablePos).m_60713_(ModBlocks.TALISMAN_TABLE.get())
                        && level.m_7702_(tablePos) == table
                        && player.m_20275_(tablePos.m_123341_() + 0.5D, tablePos.m_123342_() + 0.5D,
                        tablePos.m_123343_() + 0.5D) <= 64.0D,
                false);
    }
}
