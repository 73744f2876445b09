/*
 * Reads pill dose counts from the local player's cultivation data for tooltips.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** 为丹药工具提示读取本地玩家的服用次数。 */
public final class ClientPillTooltipHooks {
    private ClientPillTooltipHooks() {
    }

    public static int localAttributePillDoses(CultivationData.ZhenyuanAttr attr, PillTier tier) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Returns 0 when there is no local player or the capability is absent.
        if (player == null) return 0;
        return CultivationCapability.get(player)
                .map(data -> data.getAttributePillDoses(attr, tier))
                .orElse(0);
    }

    public static int localZhenyuanPillDoses(PillTier tier) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0;
        // Uses the same fallback to 0 for the per-tier Zhenyuan pill count.
        return CultivationCapability.get(player)
                .map(data -> data.getZhenyuanPillDoses(tier))
                .orElse(0);
    }
}
