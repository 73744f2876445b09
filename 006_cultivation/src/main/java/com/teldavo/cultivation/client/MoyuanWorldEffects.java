/*
 * Draws world-space models for Moyuan casts after the level, outside shadow passes. It collects
 * descent casts up to 1400 blocks away and other casts whose box meets a 160-block box around the
 * camera. It builds a camera-rotation pose, swaps in the event projection and a fresh model-view
 * entry, and draws each cast by its spell into one shared buffer source, flushed after every cast.
 * The finally block restores the saved projection, sorting and model-view.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MoyuanDescentFx;
import com.teldavo.cultivation.client.model.MoyuanInkFx;
import com.teldavo.cultivation.client.model.MoyuanSwordFx;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MoyuanCastEntity;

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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MoyuanWorldEffects {
    /**
     * One static 262144-size builder serves every cast, so each cast's geometry is flushed before
     * the next is drawn.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(262144));

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || ShaderRenderPass.isShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        AABB near = new AABB(camera, camera).m_82400_(160.0D);
        // Descent casts are drawn from much farther away than the other effects
        List<MoyuanCastEntity> casts = minecraft.f_91073_.m_6443_(MoyuanCastEntity.class,
                near.m_82400_(1240.0D), entity -> entity.originatingSpell() == Spell.MOYUAN_DESCENT
                        || near.m_82381_(entity.m_20191_()));
        if (casts.isEmpty()) return;
        PoseStack pose = new PoseStack();
        // The pose holds only the camera rotation; positions are added per cast as offsets from
        // the camera.
        pose.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        // The current projection and sorting are kept so the finally block can put them back.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack model = RenderSystem.getModelViewStack();
        // The model-view stack is pushed here and popped in the finally block, even if drawing
        // throws.
        model.m_85836_();
        model.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.f_276450_);
        try (LateEffectRenderState state = new LateEffectRenderState()) {
            LateEffectRenderState.prepareTarget();
            if (Minecraft.m_91085_() && minecraft.f_91060_.m_109828_() != null) {
                minecraft.m_91385_().m_83945_(minecraft.f_91060_.m_109828_());
            }
            minecraft.m_91385_().m_83947_(false);
            for (MoyuanCastEntity entity : casts) {
                // Translating by the camera-relative offset keeps coordinates small near the
                // viewer.
                Vec3 point = entity.m_20182_().m_82546_(camera);
                pose.m_85836_();
                pose.m_85837_(point.f_82479_, point.f_82480_, point.f_82481_);
                float ticks = entity.age() + event.getPartialTick();
                switch (entity.originatingSpell()) {
                    // Descent also gets its own matrix built from the same two camera angles used
                    // for the pose above.
                    case MOYUAN_DESCENT -> MoyuanDescentFx.render(entity, ticks, pose,
                            new Matrix4f()
                                    .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                                    .rotateY((float) Math.toRadians(
                                            event.getCamera().m_90590_() + 180.0F)), BUFFERS);
                    case MOYUAN_RAIN -> MoyuanSwordFx.rain(entity, ticks, pose, BUFFERS);
                    case MOYUAN_FORMATION -> MoyuanSwordFx.formation(entity, ticks, pose, BUFFERS);
                    case MOYUAN_GUARD -> MoyuanSwordFx.guard(entity, ticks, pose, BUFFERS);
                    case MOYUAN_HEAVEN -> MoyuanInkFx.heaven(entity, ticks, pose, BUFFERS);
                    // Other spells draw nothing, but the pose is still popped and the buffers
                    // flushed.
                    default -> {
                    }
                }
                pose.m_85849_();
                // Flushing per cast keeps the shared buffer from holding more than one cast's
                // geometry.
                BUFFERS.m_109911_();
            }
        } finally {
            RenderSystem.setProjectionMatrix(projection, sorting);
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
