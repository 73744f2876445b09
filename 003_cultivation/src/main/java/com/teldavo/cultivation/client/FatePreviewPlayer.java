/*
 * Client-only player entity for the fate preview that borrows the owning player's skin texture,
 * model type and visible model parts. It is built with a freshly random UUID profile, so it has an
 * identity of its own, and beast and lineage mark the beast variant.
 */
package com.teldavo.cultivation.client;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

/**
 * 宿命预览用的客户端角色：复用拥有者的皮肤、模型类型与模型部件设置。
 */
public final class FatePreviewPlayer extends RemotePlayer {
    private final AbstractClientPlayer skinOwner;
    /** 灵兽血脉 */
    public BeastLineage lineage;
    /** 是否为灵兽预览 */
    public final boolean beast;

    public FatePreviewPlayer(ClientLevel level, AbstractClientPlayer owner, boolean beast) {
        super(level, new GameProfile(UUID.randomUUID(), "FatePreview"));
        this.skinOwner = owner;
        this.beast = beast;
    }

    @Override
    public ResourceLocation m_108560_() {
        return skinOwner.m_108560_();
    }

    @Override
    public String m_108564_() {
        return skinOwner.m_108564_();
    }

    @Override
    public boolean m_36170_(PlayerModelPart part) {
        return skinOwner.m_36170_(part);
    }

    /** 渲染层性别：性别值为 2 时为女，其余（含无数据）视为男 */
    public boolean male() {
        // Gender is read from the skin owner's data, not from this preview entity.
        return CultivationCapability.get(skinOwner)
                .map(d -> d.getGender() != 2).orElse(true);
    }
}
