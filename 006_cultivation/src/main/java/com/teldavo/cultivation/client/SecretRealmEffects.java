/*
 * Supplies the secret realm's atmosphere on the client. It tints fog by light level, raises the
 * lightmap to a time-of-day floor, draws no weather, and paints a low sky under whatever ceiling
 * sits above the camera. The sky pass runs from a render-stage event and caches the ceiling height
 * per camera block for up to 20 ticks. It draws a sun and a moon on opposite sides of an ellipse
 * and a fixed field of 96 twinkling qi sprites. Columns whose SecretGrade is CORRUPTED get a flat
 * light floor and no sky.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.manifestation.SecretGeometry;
import com.teldavo.cultivation.manifestation.SecretGrade;

import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Secret-realm-only atmosphere: a close sky and drifting spiritual qi. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SecretRealmEffects extends DimensionSpecialEffects {
    private static final ResourceLocation SUN =
            new ResourceLocation("minecraft", "textures/environment/sun.png");
    private static final ResourceLocation MOON =
            new ResourceLocation("minecraft", "textures/environment/moon_phases.png");
    private static final ResourceLocation QI =
            ManifestationContent.id("textures/particle/qi.png");
    /**
     * One render type per texture. quad looks up its type here, and the end of sky flushes each of
     * the three.
     */
    private static final Map<ResourceLocation, RenderType> SKY_TYPES = Map.of(
            SUN, RenderType.m_110436_(SUN, 0.0F, 0.0F),
            MOON, RenderType.m_110436_(MOON, 0.0F, 0.0F),
            QI, RenderType.m_110436_(QI, 0.0F, 0.0F));
    /**
     * Ceiling-scan cache, reused while the level and camera block stay the same and fewer than 20
     * ticks have passed.
     */
    private static BlockPos cachedCamera;
    private static ClientLevel cachedLevel;
    private static long cachedTick;
    private static int cachedRoof;

    /**
     * Uses a NaN cloud level, SkyType.NONE and false flags, so the custom sky comes only from the
     * sky event below.
     */
    public SecretRealmEffects() { super(Float.NaN, false, SkyType.NONE, false, false); }

    /**
     * Scales each fog channel by the light value, from (0.40, 0.45, 0.50) at light 0 up to (0.75,
     * 0.80, 0.85) at light 1, which keeps a slight blue bias.
     */
    @Override
    public Vec3 m_5927_(Vec3 color, float light) {
        return color.m_82542_(0.4 + light * 0.35,
                0.45 + light * 0.35, 0.50 + light * 0.35);
    }

    /**
     * Returns false for every column.
     */
    @Override
    public boolean m_5781_(int x, int z) { return false; }

    /**
     * Only raises channels, since color.max keeps the brighter of the two. The day factor is
     * cos(time × 2π) × 2 + 0.5 clamped to 0–1, and base runs from 0.16 to 0.43. For example, at
     * day = 1 the floor is (0.383, 0.413, 0.43). A player standing in a CORRUPTED column gets a
     * fixed 0.18 instead.
     */
    @Override
    public void adjustLightmapColors(ClientLevel level, float partial, float sky,
                                     float flicker, float darkness, int skyIndex,
                                     int blockIndex, Vector3f color) {
        float day = Mth.m_14036_(Mth.m_14089_(level.m_46942_(partial) * (float) (Math.PI * 2))
                * 2.0F + 0.5F, 0.0F, 1.0F);
        float base = 0.16F + day * 0.27F;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null && SecretGeometry.at(0L, p.m_146903_(), p.m_146907_()).grade()
                == SecretGrade.CORRUPTED) base = 0.18F;
        color.max(new Vector3f(base * 0.89F, base * 0.96F, base));
    }

    /**
     * Draws nothing and returns true for every call.
     */
    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partial,
                                     LightTexture lightTexture, double camX,
                                     double camY, double camZ) { return true; }

    /**
     * Runs only after translucent blocks, only in ManifestationContent.WORLD, and not above a
     * CORRUPTED column.
     */
    @SubscribeEvent
    public static void sky(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(ManifestationContent.WORLD)) return;
        Camera camera = e.getCamera();
        Vec3 pos = camera.m_90583_();
        if (SecretGeometry.at(0L, Mth.m_14107_(pos.f_82479_),
                Mth.m_14107_(pos.f_82481_)).grade() == SecretGrade.CORRUPTED) return;
        BlockPos at = BlockPos.m_274446_(pos);
        // Rescans only when the level changes, the camera moves to another block, or 20 ticks
        // pass, so the upward block probe does not run every frame.
        if (cachedLevel != mc.f_91073_ || !at.equals(cachedCamera)
                || mc.f_91073_.m_46467_() - cachedTick >= 20L) {
            cachedLevel = mc.f_91073_;
            cachedCamera = at;
            cachedTick = mc.f_91073_.m_46467_();
            // The scan starts 12 blocks above the camera and climbs until a block passes the
            // m_280296_ check or y reaches 310. For example, a camera at y 64.7 starts at 76.
            cachedRoof = Mth.m_14107_(pos.f_82480_) + 12;
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            while (cachedRoof < 310 && !mc.f_91073_.m_8055_(probe.m_122169_(
                    pos.f_82479_, cachedRoof, pos.f_82481_)).m_280296_()) {
                cachedRoof++;
            }
        }
        int roof = cachedRoof;
        // The sky plane sits at most 80 blocks up, at most 4 below the ceiling, and is capped by
        // the option value × 7.5. For example, with the roof at 90 and the camera at y 64.7, the
        // plane is 21.3 up. Below 10 blocks nothing is drawn.
        float height = (float) Math.min(Minecraft.m_91087_().f_91066_
                .m_193772_() * 7.5, Math.min(80.0, roof - pos.f_82480_ - 4.0));
        if (height < 10.0F) return;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = e.getPoseStack();
        float partial = e.getPartialTick();
        float day = mc.f_91073_.m_46942_(partial);
        double time = mc.f_91073_.m_46467_() + partial;
        // The sun's alpha peaks where the cosine is high, and the moon uses 1 − sun, so the two
        // cross-fade.
        float sun = Mth.m_14036_(Mth.m_14089_(day * (float) (Math.PI * 2)) * 3.0F + 0.4F, 0.0F, 1.0F);
        double phase = day * Math.PI * 2.0;

        pose.m_85836_();
        // The sun moves on an ellipse 0.55 × height wide in x and 0.20 × height in z. The moon
        // below takes the mirrored point, and both turn to face the camera.
        pose.m_85837_(Math.sin(phase) * height * 0.55, height, Math.cos(phase) * height * 0.20);
        pose.m_252781_(camera.m_253121_());
        quad(pose, buffers, SUN, 7.0F, sun, 0.0F, 0.0F, 1.0F, 1.0F);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(-Math.sin(phase) * height * 0.55, height, -Math.cos(phase) * height * 0.20);
        pose.m_252781_(camera.m_253121_());
        int moon = mc.f_91073_.m_46941_();
        // The m_46941_ value picks a cell in a 4-by-2 texture grid. For example, value 5 gives u
        // 0.25–0.50 and v 0.50–1.00.
        quad(pose, buffers, MOON, 6.0F, 1.0F - sun,
                (moon % 4) * 0.25F, (moon / 4) * 0.5F, (moon % 4 + 1) * 0.25F, (moon / 4 + 1) * 0.5F);
        pose.m_85849_();

        // A fixed seed yields the same 96 positions every frame, so the qi motes stay put and only
        // their brightness changes.
        Random random = new Random(592L);
        for (int i = 0; i < 96; i++) {
            float x = (random.nextFloat() - 0.5F) * height * 1.9F;
            float z = (random.nextFloat() - 0.5F) * height * 1.9F;
            float size = 0.10F + random.nextFloat() * 0.18F;
            pose.m_85836_();
            pose.m_252880_(x, height - 1.0F, z);
            pose.m_252781_(camera.m_253121_());
            // Alpha pulses between 0.15 and 0.55 with a per-index phase and is multiplied by 1 −
            // 0.9 × sun, so at full sun only a tenth remains.
            quad(pose, buffers, QI, size,
                    (0.35F + 0.2F * Mth.m_14031_((float) (time * 0.015 + i)))
                            * (1.0F - sun * 0.9F), 0.0F, 0.0F, 1.0F, 1.0F);
            pose.m_85849_();
        }
        for (RenderType type : SKY_TYPES.values()) buffers.m_109912_(type);
    }

    /**
     * Emits a square of half-size `size` in the current local plane, with white color, full-bright
     * light 15728880 and a +Z normal. Alpha below 0.01 is skipped. tex must be one of the three
     * SKY_TYPES keys.
     */
    private static void quad(PoseStack pose, MultiBufferSource buffers,
                             ResourceLocation tex, float size, float alpha,
                             float u0, float v0, float u1, float v1) {
        if (alpha < 0.01F) return;
        VertexConsumer consumer = buffers.m_6299_(SKY_TYPES.get(tex));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // Each row holds x, y, u, v. The bottom corners take v1 and the top corners take v0.
        float[][] quads = {
                {-1, -1, u0, v1}, {1, -1, u1, v1},
                {1, 1, u1, v0}, {-1, 1, u0, v0}
        };
        for (float[] q : quads) {
            consumer.m_252986_(matrix, q[0] * size, q[1] * size, 0.0F)
                    .m_85950_(1, 1, 1, alpha).m_7421_(q[2], q[3])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        }
    }
}
