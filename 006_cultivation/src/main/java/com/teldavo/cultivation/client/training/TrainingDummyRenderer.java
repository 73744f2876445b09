/*
 * Renders the training dummy from a JSON rig and shows floating damage numbers above it. receive
 * turns validated damage packets into Hit entries in a bounded queue, each given a lane. The
 * entity render reads that queue to choose the hit or idle animation and projects each live hit to
 * screen coordinates, which it stores in LABELS. Hud draws those labels after the GUI renders and
 * then clears them. A second clear at the AFTER_SKY level stage means only labels from the current
 * frame's entity renders are drawn. Registration hooks add the entity renderer and an item tint.
 */
package com.teldavo.cultivation.client.training;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.StatusBarPainter;
import com.teldavo.cultivation.client.model.MoyuanMesh;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.network.DummyDamagePacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.training.DummyDamage;
import com.teldavo.cultivation.training.TrainingDummyEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TrainingDummyRenderer extends EntityRenderer<TrainingDummyEntity> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("teldavo_cultivation", "textures/block/training_dummy.png");
    private static final MoyuanPose.Rig RIG = MoyuanPose.loadResource(
            "/assets/teldavo_cultivation/training/dummy.json");
    /**
     * Same rig without the stone_foundation_middle mesh, which m_7392_ draws on its own with a
     * grey vertex tint.
     */
    private static final MoyuanPose.Rig BODY = new MoyuanPose.Rig(
            RIG.bones(), RIG.clips(), RIG.meshes().stream()
                    .filter(m -> !m.name().equals("stone_foundation_middle")).toList());
    private static final int RIM_COLOR = 0xFF8C8C8C;

    @SubscribeEvent
    public static void itemColor(RegisterColorHandlersEvent.Item event) {
        // Tint layer 0 gets the grey rim colour and every other layer stays untinted white.
        event.register((stack, index) -> index == 0 ? RIM_COLOR : 0xFFFFFFFF,
                ModItems.TRAINING_DUMMY.get());
    }

    /**
     * A hit matches a dummy only when both id and uuid agree, so a reused entity id with a
     * different uuid does not match; lane indexes NUMBER_X and NUMBER_Y.
     */
    private record Hit(int id, UUID uuid, float value, long tick, int lane) {}
    private static final ArrayDeque<Hit> HITS = new ArrayDeque<>();
    private record Label(String text, float x, float y, float scale, int color, int lane) {}
    /**
     * Filled during entity rendering and emptied by Hud; keying by Hit keeps one label per hit,
     * and a later render of the same entity overwrites it.
     */
    private static final Map<Hit, Label> LABELS = new LinkedHashMap<>();
    private static WeakReference<Object> world = new WeakReference<>(null);
    /**
     * Five lane offsets in billboard space: lane 0 sits centred and highest, and lanes 1 to 4
     * alternate left and right while stepping lower.
     */
    private static final float[] NUMBER_X = new float[] {0.0F, -0.32F, 0.32F, -0.64F, 0.64F};
    private static final float[] NUMBER_Y = new float[] {0.52F, 0.40F, 0.40F, 0.18F, 0.18F};
    private static final StatusBarPainter.Palette[] NUMBER_COLORS = {
            StatusBarPainter.Palette.ARMOR,
            StatusBarPainter.Palette.MOUNT,
            StatusBarPainter.Palette.AIR,
            StatusBarPainter.Palette.TOUGHNESS,
            StatusBarPainter.Palette.ABSORPTION,
            StatusBarPainter.Palette.FOOD,
            StatusBarPainter.Palette.HEALTH,
            StatusBarPainter.Palette.WITHER
    };

    public TrainingDummyRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.4F;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.TRAINING_DUMMY.get(), TrainingDummyRenderer::new);
    }

    /**
     * Called by both receive and the entity render. It drops the whole queue when the client level
     * object changes, then removes hits that are 70 or more units old or stamped ahead of the
     * current reading.
     */
    private static void prune() {
        var level = Minecraft.m_91087_().f_91073_;
        if (world.get() != level) {
            HITS.clear();
            world = new WeakReference<>(level);
        }
        if (level != null) HITS.removeIf(hit -> level.m_46467_() - hit.tick >= 70
                || level.m_46467_() < hit.tick);
    }

    public static void receive(DummyDamagePacket packet) {
        prune();
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null || !Float.isFinite(packet.damage()) || packet.damage() < 0.0F) return;
        // Only accepts packets whose entity id resolves to a TrainingDummyEntity with the same
        // UUID as the packet.
        if (!(level.m_6815_(packet.entity()) instanceof TrainingDummyEntity)
                || !level.m_6815_(packet.entity()).m_20148_().equals(packet.uuid())) return;
        int lane = 0;
        // Hits iterate oldest to newest, so the new lane is the newest matching hit's lane plus
        // one, wrapping modulo 5; for example lane 4 is followed by lane 0.
        for (Hit hit : HITS) if (hit.uuid.equals(packet.uuid())) lane = (hit.lane + 1) % NUMBER_X.length;
        // Caps the queue at 256 entries by dropping the oldest.
        if (HITS.size() >= 256) HITS.removeFirst();
        HITS.addLast(new Hit(packet.entity(), packet.uuid(), packet.damage(), level.m_46467_(), lane));
    }

    @Override
    public ResourceLocation m_5478_(TrainingDummyEntity entity) { return TEXTURE; }

    @Override
    public void m_7392_(TrainingDummyEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        prune();
        // 100 stands for no recent hit, and the loop keeps the smallest age among this dummy's
        // hits.
        float since = 100.0F;
        long now = entity.m_9236_().m_46467_();
        for (Hit hit : HITS) if (hit.id == entity.m_19879_() && hit.uuid.equals(entity.m_20148_()))
            since = Math.min(since, now - hit.tick + partial);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
        // Within 13 of the latest hit the "hit" clip plays from its start; after that the idle
        // clip follows the entity's f_19797_ counter.
        var bones = MoyuanPose.sample(RIG, since <= 13.0F ? "hit" : "idle",
                since <= 13.0F ? since : entity.f_19797_ + partial);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        MoyuanMesh.draw(BODY, bones, pose, out, light, OverlayTexture.f_118083_, 1.0F);
        // Stone foundation: drawn separately with a flat grey vertex tint.
        float tint = 140.0F / 255.0F;
        for (MoyuanPose.Mesh mesh : RIG.meshes()) {
            if (!mesh.name().equals("stone_foundation_middle")) continue;
            // Composes the current pose with the mesh's bone matrix; the inverse-transpose keeps
            // normals perpendicular under non-uniform scaling.
            Matrix4f matrix = new Matrix4f(pose.m_85850_().m_252922_()).mul(bones[mesh.bone()]);
            Matrix3f normal = new Matrix3f(matrix).invert().transpose();
            for (MoyuanPose.Vertex v : mesh.vertices())
                out.m_252986_(matrix, v.x(), v.y(), v.z()).m_85950_(tint, tint, tint, 1.0F)
                        .m_7421_(v.u(), v.v()).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(normal, v.nx(), v.ny(), v.nz()).m_5752_();
        }
        // The pop happens before the labels, so their anchors use the untransformed entity pose
        // rather than the yaw rotation applied for the model.
        pose.m_85849_();
        for (Hit hit : HITS) {
            if (hit.id != entity.m_19879_() || !hit.uuid.equals(entity.m_20148_())) continue;
            float age = now - hit.tick + partial;
            if (age < 0.0F || age >= 70.0F) continue;
            float p = Math.min(1.0F, age / 7.0F);
            // Ease-out cubic that grows the lane offset over the first 7 units; for example age
            // 3.5 gives p = 0.5 and scale = 1 - 0.125 = 0.875.
            float scale = 1.0F - (1.0F - p) * (1.0F - p) * (1.0F - p);
            // Fades across the last 14 units of the 70-unit life; age 63 gives 0.5.
            float alphaFactor = Math.min(1.0F, (70.0F - age) / 14.0F);
            pose.m_85836_();
            pose.m_85837_(0.0D, 1.72D, 0.0D);
            pose.m_252781_(f_114476_.m_253208_());
            pose.m_252880_(NUMBER_X[hit.lane] * scale, NUMBER_Y[hit.lane] * scale, 0.0F);
            // Project the label anchor to clip space while the billboard transform is applied;
            // the HUD pass draws it later in screen space.
            var clip = new Vector4f(0F, 0F, 0F, 1F);
            pose.m_85850_().m_252922_().transform(clip);
            RenderSystem.getProjectionMatrix().transform(clip);
            pose.m_85849_();
            // Skips anchors behind the camera or outside the clip depth range.
            if (clip.w <= 0.0F || clip.z < -clip.w || clip.z > clip.w) continue;
            String text = DummyDamage.text(hit.value);
            int alpha = (int) (255.0F * alphaFactor);
            // Labels are dropped once alpha falls below 4, which happens when alphaFactor is under
            // about 0.016.
            if (alpha < 4) continue;
            // The damage tier picks one of the 8 palettes modulo 8, and the computed alpha
            // replaces the palette colour's top byte.
            int color = (alpha << 24) | (NUMBER_COLORS[DummyDamage.tier(hit.value) % NUMBER_COLORS.length]
                    .textColor() & 0xFFFFFF);
            // Dividing by w gives normalized device coordinates in -1..1; the text scale shrinks
            // from 1.7 as the label fades.
            LABELS.put(hit, new Label(text, clip.x / clip.w, clip.y / clip.w, 1.7F * alphaFactor, color,
                    hit.lane));
        }
    }

    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
    public static final class Hud {
        @SubscribeEvent
        public static void draw(RenderGuiEvent.Post event) {
            Minecraft minecraft = Minecraft.m_91087_();
            GuiGraphics graphics = event.getGuiGraphics();
            if (minecraft.f_91073_ != null && !minecraft.f_91066_.f_92062_) {
                for (Label label : LABELS.values()) {
                    // Maps NDC to GUI pixels and flips y; x = 0 lands at half the GUI width.
                    float x = (label.x + 1.0F) * graphics.m_280182_() / 2.0F;
                    float y = (1.0F - label.y) * graphics.m_280206_() / 2.0F;
                    float width = minecraft.f_91062_.m_92895_(label.text) * label.scale;
                    // Lane 0 is centred on the anchor, odd lanes start 2 pixels to its right, and
                    // even lanes end 2 pixels to its left.
                    float anchor = label.lane == 0 ? -width / 2.0F
                            : label.lane % 2 == 1 ? 2.0F : -width - 2.0F;
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(Math.round(x + anchor), Math.round(y), 0.0F);
                    graphics.m_280168_().m_85841_(label.scale, label.scale, 1.0F);
                    StatusBarPainter.numberText(graphics, minecraft.f_91062_, label.text, label.color);
                    graphics.m_280168_().m_85849_();
                }
            }
            // Cleared even when nothing was drawn, so stale labels never carry over to a later
            // frame.
            LABELS.clear();
        }

        @SubscribeEvent
        public static void start(RenderLevelStageEvent event) {
            // Clearing here, before entities render, means LABELS holds only the current frame's
            // projections when Hud draws.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) LABELS.clear();
        }
    }

}
