/*
 * Draws the Meng Po NPC according to how the local player may perceive it. visualMode combines
 * soul state, invisibility to the viewer and the glow check into one mode, and the render,
 * name-tag and culling hooks each recompute it, so every decision follows the entity's current
 * state. The mode chooses the render type, the alpha and the pale tint, and the name tag shows
 * only in OPAQUE or SOUL mode.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.SoulVisibilityClient;
import com.teldavo.cultivation.client.model.MengPoModel;
import com.teldavo.cultivation.entity.npc.MengPoEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MengPoRenderer extends EntityRenderer<MengPoEntity> {
    /** How Meng Po is drawn for the local viewer. */
    public enum VisualMode {
        HIDDEN,
        OPAQUE,
        SOUL,
        FAINT,
        SOUL_FAINT,
        OUTLINE
    }

    /**
     * The checks run in priority order. The soul-visibility rule wins even over invisibility.
     * Next, an invisible entity the viewer cannot see becomes OUTLINE or HIDDEN. Finally,
     * invisibility and soul state combine into one of four visible modes. With no local player,
     * visibleToViewer is false, so an invisible Meng Po falls into the outline-or-hidden branch.
     */
    public static VisualMode visualMode(MengPoEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A soul-state Meng Po is hidden unless the local player can see souls; an invisible
        // one the viewer cannot see shows only as an outline while it glows.
        if (entity.isNpcSoulState() && !SoulVisibilityClient.localCanSeeSouls()) {
            return VisualMode.HIDDEN;
        }

        boolean visibleToViewer =
                minecraft.f_91074_ != null && !entity.m_20177_(minecraft.f_91074_);
        if (entity.m_20145_() && !visibleToViewer) {
            return minecraft.m_91314_(entity) ? VisualMode.OUTLINE : VisualMode.HIDDEN;
        }
        // Invisible but seen by the viewer: the body is drawn faint, and fainter still in soul
        // state.
        if (entity.m_20145_()) return entity.isNpcSoulState() ? VisualMode.SOUL_FAINT : VisualMode.FAINT;
        return entity.isNpcSoulState() ? VisualMode.SOUL : VisualMode.OPAQUE;
    }

    /**
     * SOUL_FAINT is SOUL's 0.45 times FAINT's 0.15, which gives 0.0675.
     */
    public static float bodyAlpha(VisualMode mode) {
        return switch (mode) {
            case OPAQUE -> 1.0f;
            case SOUL -> 0.45f;
            case FAINT -> 0.15f;
            case SOUL_FAINT -> 0.0675f;
            case HIDDEN -> 0.0f;
            case OUTLINE -> 1.0f;
        };
    }

    private final MengPoModel model;

    public MengPoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new MengPoModel(context.m_174023_(MengPoModel.LAYER_LOCATION));
        this.f_114477_ = 0.45f;
    }

    @Override
    public void m_7392_(
            MengPoEntity entity,
            float yaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int packedLight) {
        VisualMode mode = visualMode(entity);
        // Reset on every frame because the mode can change between frames; only OPAQUE restores
        // the 0.45 set in the constructor.
        this.f_114477_ = mode == VisualMode.OPAQUE ? 0.45f : 0.0f;
        // HIDDEN returns before any drawing, which also skips the base-class call at the end.
        if (mode == VisualMode.HIDDEN) return;
        pose.m_85836_();
        pose.m_252781_(
                Axis.f_252436_.m_252977_(180.0F - entity.mengPoBodyYaw(partialTick)));
        // The animation time is the tick count plus partialTick, so motion stays smooth between
        // ticks.
        model.m_6973_(
                entity, 0.0f, 0.0f, entity.f_19797_ + partialTick, 0.0f, 0.0f);
        int overlay =
                OverlayTexture.m_118093_(
                        OverlayTexture.m_118088_(0.0f),
                        OverlayTexture.m_118096_(
                                entity.f_20916_ > 0 || entity.f_20919_ > 0));
        // OUTLINE and OPAQUE each get their own render type, and SOUL, FAINT and SOUL_FAINT share
        // the third.
        RenderType type =
                mode == VisualMode.OUTLINE
                        ? RenderType.m_110491_(MengPoModel.TEXTURE)
                        : mode == VisualMode.OPAQUE
                                ? RenderType.m_110458_(MengPoModel.TEXTURE)
                                : RenderType.m_110473_(MengPoModel.TEXTURE);
        boolean soul = entity.isNpcSoulState();
        // Soul-state bodies get a pale blue tint.
        model.m_7695_(
                pose,
                buffers.m_6299_(type),
                packedLight,
                overlay,
                soul ? 0.914f : 1.0f,
                soul ? 0.980f : 1.0f,
                1.0f,
                bodyAlpha(mode));
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(MengPoEntity entity) {
        return MengPoModel.TEXTURE;
    }

    @Override
    protected boolean m_6512_(MengPoEntity entity) {
        // Faint, outline and hidden modes never show a name tag; the other two modes still need
        // the shared overhead check to pass.
        VisualMode mode = visualMode(entity);
        return (mode == VisualMode.OPAQUE || mode == VisualMode.SOUL)
                && CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(
            MengPoEntity entity,
            Component name,
            PoseStack pose,
            MultiBufferSource buffers,
            int index) {
        // Draws the shared cultivator name tag instead of the vanilla one.
        if (this.m_6512_(entity)) {
            WanderingCultivatorRenderer.renderCultivatorNameTag(
                    entity, pose, buffers);
        }
    }

    @Override
    public boolean m_5523_(
            MengPoEntity entity, Frustum frustum, double x, double y, double z) {
        // Hidden entities are culled outright. Otherwise the entity's own distance check and a
        // frustum test on its box widened by 3.0 decide.
        return visualMode(entity) != VisualMode.HIDDEN
                && entity.m_6000_(x, y, z)
                && frustum.m_113029_(entity.m_20191_().m_82400_(3.0));
    }
}
