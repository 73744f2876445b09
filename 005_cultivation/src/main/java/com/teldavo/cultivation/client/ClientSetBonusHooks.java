/*
 * Reads set-bonus data for the local client player so tooltips can show it. The tooltip state
 * combines the worn piece count and lowest tier from the equipment-set service with the player's
 * morality. The piece-count lookup reuses that state. The lookups fall back to null, -1 or an
 * empty list when their data is missing.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.item.equipment.AccessoryTooltips;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/** Client-only lookups of the local player's set-bonus state. */
public final class ClientSetBonusHooks {

    private ClientSetBonusHooks() {
    }

    public static List<ItemStack> localAccessories() {
        final LocalPlayer player =
                Minecraft.getInstance().player;
        // Returns an empty list when the player has no cultivation capability, so callers can
        // iterate over the result without checking it.
        return CultivationCapability.get(player)
                .map(AccessoryTooltips::slots).orElse(List.of());
    }

    public static SetBonusTooltip.TooltipState localTooltipState(
            final EquipmentSet set) {
        final LocalPlayer player =
                Minecraft.getInstance().player;
        // With no player or no set there is nothing to compute, so null is returned;
        // localPieceCount turns this into -1.
        if (player == null || set == null) return null;
        final var loadout = EquipmentSetService.setLoadout(player, set);
        return new SetBonusTooltip.TooltipState(
                loadout.pieceCount(), loadout.lowestTier(),
                NpcFavorabilityHelper.moralityOf(player));
    }

    public static int localPieceCount(
            final EquipmentSet set) {
        final var state = localTooltipState(set);
        // -1 means no player or no set, which keeps it distinct from wearing 0 pieces.
        return state == null ? -1 : state.wornPieces();
    }

    public static Double localFourSymbolsSecondaryDamage(
            final ItemTier tier) {
        final LocalPlayer player =
                Minecraft.getInstance().player;
        if (player == null || tier == null) return null;
        // The return type is a boxed Double so that null can signal a missing player or tier; the
        // scaling result is cast to double and then boxed.
        return (double) ArmorSetBonusScaling
                .fourSymbolsSecondaryDamage(player, tier);
    }
}
