package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BeastCastSocketRegistry;
import com.teldavo.cultivation.entity.npc.NpcSkinPool;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a wandering cultivator as a player-shaped NPC in its skin from the NPC skin pool: female
 * skins use the slim-armed model, male skins the wide one.
 */
public class WanderingCultivatorRenderer
        extends LivingEntityRenderer<WanderingCultivatorEntity, PlayerModel<WanderingCultivatorEntity>> {
    /**
     * What a cultivator looks like in the Dharma body visuals: its skin, whether the arms are
     * slim, and the player whose model-part flags apply (null for an NPC, so every layer shows).
     */
    public record DharmaAppearance(ResourceLocation texture, boolean slim, AbstractClientPlayer modelPartsSource) {
    }

    private final PlayerModel<WanderingCultivatorEntity> wide;
    private final PlayerModel<WanderingCultivatorEntity> slim;

    public WanderingCultivatorRenderer(EntityRendererProvider.Context context) {
        this(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false),
                new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true));
    }

    private WanderingCultivatorRenderer(EntityRendererProvider.Context context,
            PlayerModel<WanderingCultivatorEntity> wide, PlayerModel<WanderingCultivatorEntity> slim) {
        super(context, wide, 0.5F);
        this.wide = wide;
        this.slim = slim;
    }

    /** The cultivator's skin and arm shape, as the Dharma body visuals project it. */
    public static DharmaAppearance resolveDharmaAppearance(WanderingCultivatorEntity npc, float partialTick) {
        int variant = npc.getSkinVariant();
        return new DharmaAppearance(NpcSkinPool.texture(variant),
                WanderingCultivatorEntity.isFemaleSkinVariant(variant), null);
    }

    @Override
    public ResourceLocation m_5478_(WanderingCultivatorEntity entity) {
        return NpcSkinPool.texture(entity.getSkinVariant());
    }

    @Override
    public void m_7392_(WanderingCultivatorEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // The model follows the skin: slim arms for the female pool.
        f_115290_ = WanderingCultivatorEntity.isFemaleSkinVariant(entity.getSkinVariant()) ? slim : wide;
        // A cultivator casting in beast form casts from its mouth: the socket is recorded on the
        // partial tick the body is drawn at, as the server computes the cast origin.
        BeastCastSocketRegistry.recordFormSocket(entity, partialTick);
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }
}
