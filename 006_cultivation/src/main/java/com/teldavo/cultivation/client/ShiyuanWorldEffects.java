/*
 * Draws every Shiyuan beam cast near the camera during the AFTER_LEVEL stage, outside shadow
 * passes, into its own buffer source. It builds a pose from the camera angles only, then swaps in
 * the event's projection and an identity model-view around a LateEffectRenderState scope. It
 * translates to each cast's camera-relative position and calls ShiyuanArtRenderer.beam, flushing
 * after each cast. The finally block restores the saved matrices even if rendering throws.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.client.renderer.ShiyuanArtRenderer;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ShiyuanArtEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-only world-space pass for Shiyuan beam casts. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ShiyuanWorldEffects {
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109898_(new BufferBuilder(1 << 18));

    /**
     * HIGH priority runs this before normal-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
            || ShaderRenderPass.isShadowPass()) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        // near spans 160 blocks each way and is grown by 240 more for the query, so casts up to
        // 400 blocks per axis from the camera are found.
        AABB near = new AABB(camera, camera).m_82400_(160.0D);
        List<ShiyuanArtEntity> casts = client.f_91073_.m_6443_(
            ShiyuanArtEntity.class, near.m_82400_(240.0D),
            art -> art.originatingSpell() == Spell.SHIYUAN_BEAM);
        // Returns before touching any render state when no beam casts are in range.
        if (casts.isEmpty()) return;

        PoseStack pose = new PoseStack();
        pose.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));

        // Render with the event's world projection and an identity model-view.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.f_276450_);
        try (LateEffectRenderState ignored = new LateEffectRenderState()) {
            LateEffectRenderState.prepareTarget();
            if (Minecraft.m_91085_() && client.f_91060_.m_109828_() != null) {
                client.m_91385_().m_83945_(client.f_91060_.m_109828_());
            }
            client.m_91385_().m_83947_(false);
            for (ShiyuanArtEntity art : casts) {
                // The pose holds only rotation, so each cast's position is made relative to the
                // camera before the translation.
                Vec3 origin = art.m_20182_().m_82546_(camera);
                pose.m_85836_();
                pose.m_85837_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
                float age = art.age() + event.getPartialTick();
                ShiyuanArtRenderer.beam(art, event.getPartialTick(), pose, BUFFERS);
                pose.m_85849_();
                // Flushes the buffers after each cast, so every beam is drawn under the swapped
                // matrices before the next one.
                BUFFERS.m_109911_();
            }
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
