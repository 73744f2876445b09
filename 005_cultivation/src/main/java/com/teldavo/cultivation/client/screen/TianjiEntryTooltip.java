/*
 * Builds the hover tooltip for one ranked entry on a Tianji board: the caller passes the board id,
 * the entry's tag and the viewing player, and gets back the lines in display order. The board
 * found for the id picks one of three layouts (armament, faction or person), each built from the
 * entry's string fields through the field, race and parsed helpers. Every layout ends with the
 * same status and observed-only footer.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.tianji.TianjiBoard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class TianjiEntryTooltip {
    private TianjiEntryTooltip() {}

    /**
     * The order is fixed: name, then rank (only when boardId resolves to a board), the
     * board-specific block, status, and the observed-only line. An unknown boardId falls through
     * to the person layout with no rank line.
     */
    public static List<Component> lines(String boardId, CompoundTag row, Player viewer) {
        List<Component> lines = new ArrayList<>();
        lines.add(parsed(row.m_128461_("Name")).m_6881_().m_130940_(ChatFormatting.GOLD));
        TianjiBoard board = TianjiBoard.find(boardId);
        if (board != null) lines.add(Component.m_237110_(
                "tianji.tooltip.rank", board.title(), row.m_128451_("Rank")).m_130940_(ChatFormatting.GRAY));
        if (board == TianjiBoard.ARMAMENT) {
            field(lines, "owner", row, "Detail");
            field(lines, "owner_realm", row, "OwnerRealm");
            field(lines, "owner_identity", row, "OwnerIdentity");
            field(lines, "grade", row, "Grade");
            lines.add(Component.m_237110_("tianji.tooltip.refinements", row.m_128451_("Refinement")));
            // Builds the stored item from its Item tag. When that gives an empty stack, the entry
            // gets a pending line instead of item details.
            ItemStack stack = ItemStack.m_41712_(row.m_128469_("Item"));
            if (!stack.m_41619_()) {
                // Skip the item's own name line; the entry name is already shown at the top.
                List<Component> item = stack.m_41651_(viewer, TooltipFlag.Default.f_256752_);
                // A one-line item tooltip holds only the skipped name, so nothing is added, not
                // even the blank separator.
                if (item.size() > 1) {
                    lines.add(Component.m_237119_());
                    lines.addAll(item.subList(1, item.size()));
                }
            } else lines.add(Component.m_237115_("tianji.tooltip.pending").m_130940_(ChatFormatting.GRAY));
        } else if (board != null && board.faction()) {
            race(lines, row);
            field(lines, "members", row, "Detail");
            field(lines, "strongest", row, "StrongestRealm");
        } else {
            // Realm is used when that key exists; otherwise the Detail value is shown under the
            // realm label.
            field(lines, "realm", row, row.m_128441_("Realm") ? "Realm" : "Detail");
            field(lines, "identity", row, "Identity");
            race(lines, row);
            field(lines, "faction", row, "FactionName");
            if (row.m_128441_("Age")) lines.add(Component.m_237110_("tianji.true_age", row.m_128454_("Age")));
            if (board == TianjiBoard.ALCHEMY || board == TianjiBoard.REFINING) {
                lines.add(parsed(row.m_128461_("Detail")));
            }
        }
        // Fallen takes precedence over presence. With no Player key at all, no status line is
        // added.
        if (row.m_128471_("Fallen")) lines.add(Component.m_237115_("tianji.fallen").m_130940_(ChatFormatting.DARK_GRAY));
        else if (row.m_128441_("Player")) lines.add(Component.m_237115_(row.m_128471_("Player")
                ? row.m_128471_("Online") ? "tianji.online" : "tianji.offline"
                : "tianji.npc").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tianji.observed_only").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static void race(List<Component> lines, CompoundTag row) {
        if (!row.m_128461_("Race").isEmpty()) lines.add(Component.m_237110_(
                "tianji.tooltip.race", Component.m_237115_("race.teldavo_cultivation." + row.m_128461_("Race"))));
    }

    /**
     * Appends tianji.tooltip.<label> with the parsed value; for example, label grade with key
     * Grade gives tianji.tooltip.grade. An empty value adds nothing.
     */
    private static void field(List<Component> lines, String label, CompoundTag row, String key) {
        if (!row.m_128461_(key).isEmpty()) lines.add(
                Component.m_237110_("tianji.tooltip." + label, parsed(row.m_128461_(key))));
    }

    // Values are stored as JSON text components; fall back to the raw string if it is not valid JSON.
    private static Component parsed(String value) {
        try {
            Component component = Component.Serializer.m_130701_(value);
            return component == null ? Component.m_237119_() : component;
        } catch (RuntimeException ignored) { return Component.m_237113_(value); }
    }
}
