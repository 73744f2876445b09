/*
 * Returns a growth stage for an entity. ShiyuanGuyanEntity gives -1. Other players give the race
 * form cache entry's stage, or 0 when no entry exists. The local player and other living entities
 * give ShiyuanGrowth.stage, and anything else gives 0.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.ShiyuanGrowth;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Client-side growth stage lookup; other players are read from the race form cache. */
public final class ShiyuanGrowthClient {
    private ShiyuanGrowthClient() {}

    public static int stage(Entity owner) {
        if (owner instanceof ShiyuanGuyanEntity) return -1;
        if (owner instanceof Player player && player != Minecraft.m_91087_().f_91074_) {
            ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(player.m_20148_());
            return entry == null ? 0 : entry.growthStage();
        }
        return owner instanceof LivingEntity living ? ShiyuanGrowth.stage(living) : 0;
    }
}
