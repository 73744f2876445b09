/*
 * Read-only helpers that take the local client player and report set-bonus data for tooltips. Each
 * returns null, or -1 for the piece count, when no local player exists or the argument is null.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * 客户端套装提示所需要的只读本地玩家快照。
 */
public final class ClientSetBonusHooks {

    private ClientSetBonusHooks() {
    }

    /**
     * 读取本地当前装配与立场；没有本地玩家或套装时返回 null。
     */
    public static SetBonusTooltip.TooltipState localTooltipState(EquipmentSet set) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || set == null) {
            return null;
        }
        // Piece count and lowest tier both come from this one loadout lookup, and the player's
        // morality is added to the same state.
        EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(player, set);
        return new SetBonusTooltip.TooltipState(
                loadout.pieceCount(),
                loadout.lowestTier(),
                NpcFavorabilityHelper.moralityOf(player));
    }

    /**
     * 返回本地玩家已穿戴的套装件数；无法读取时返回 -1。
     */
    public static int localPieceCount(EquipmentSet set) {
        SetBonusTooltip.TooltipState state = localTooltipState(set);
        return state == null ? -1 : state.wornPieces();
    }

    /**
     * Returns null when there is no local player or the tier is null; otherwise the scaled
     * four-symbols secondary damage for this player, cast to double.
     */
    public static Double localFourSymbolsSecondaryDamage(ItemTier tier) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || tier == null) {
            return null;
        }
        return (double) ArmorSetBonusScaling.fourSymbolsSecondaryDamage(player, tier);
    }
}
