/*
 * Reports whether the local player has studied a given refining knowledge id, for tooltip use.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ClientRefiningBlueprintTooltipHooks {
    private ClientRefiningBlueprintTooltipHooks() {}

    @Nullable
    public static Boolean localStudiedStatus(@Nullable ResourceLocation knowledgeId) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A null result means unknown: no player, no id or no capability; callers must tell it
        // apart from false.
        if (player == null || knowledgeId == null) return null;
        return CultivationCapability.get(player).map(data -> data.hasRefiningKnowledge(knowledgeId)).orElse(null);
    }
}
