/*
 * Answers, for tooltips, whether the local player has studied a rune chapter.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

/** 本地玩家是否已研读该符文章节；无法判断时返回 null。 */
public final class ClientRuneInsightTooltipHooks {
    private ClientRuneInsightTooltipHooks() {
    }

    /**
     * Gives a three-state result: true or false from the player's data, or null when the player,
     * the chapter or the capability is missing.
     */
    @Nullable
    public static Boolean localStudiedStatus(RuneInsightChapter chapter) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || chapter == null) return null;
        return CultivationCapability.get(player)
                .map(data -> data.hasRuneInsight(chapter))
                .orElse(null);
    }
}
