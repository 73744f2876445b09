/*
 * Client render layer that draws the banner mesh floating at the side of a humanoid, posed by
 * TiankuPlayerPose. visible chooses the source of truth: the local player is checked against its
 * own natal banner and soul state, and other entities against the BannerFloating214 persistent
 * flag. Further entity checks follow, and the banner is hidden while BannerSouls.held is non-empty
 * or the void-escape effect hides the player's body.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.VoidEscapeClientEffects;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class BannerNatalLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    public BannerNatalLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    public static boolean visible(LivingEntity entity) {
        var mc = Minecraft.m_91087_();
        boolean enabled = entity == mc.f_91074_
                ? !BannerSafeguard.natal(entity).m_41619_()
                && !CultivationCapability.get(mc.f_91074_)
                .map(CultivationData::isSoulState).orElse(false)
                : entity.getPersistentData().m_128471_("BannerFloating214");
        return enabled && entity.m_6084_() && !entity.m_20145_() && !entity.m_5803_()
                && !entity.m_5833_() && BannerSouls.held(entity).m_41619_()
                && !(entity instanceof Player player
                && VoidEscapeClientEffects.isBodyHidden(player));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                        T entity, float limb, float amount, float partial,
                        float age, float yaw, float pitch) {
        if (!visible(entity)) return;
        pose.m_85836_();
        // Applying this model part's transform makes the banner move with it.
        m_117386_().f_102810_.m_104299_(pose);
        // Bobs up to 0.035 around a height of 0.22; at 0.065 radians per tick the sine repeats
        // about every 97 ticks.
        pose.m_85837_(-.78, .22 + Math.sin((entity.f_19797_ + partial) * .065) * .035, .48);
        float size = TiankuPlayerPose.appearanceScale(entity);
        // The negative x and y scale mirrors the mesh on those axes at the appearance size.
        pose.m_85841_(-size, -size, size);
        MoyuanMesh.draw(TiankuRig.banner(), TiankuPlayerPose.bannerFrame(entity), pose,
                buffers.m_6299_(RenderType.m_110458_(TiankuClient.BODY)), light,
                OverlayTexture.f_118083_, 1);
        pose.m_85849_();
    }
}
