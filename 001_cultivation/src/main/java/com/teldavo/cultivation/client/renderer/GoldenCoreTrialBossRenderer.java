/*
 * Draws the golden core trial boss and its effects from a single frame of visual state resolved
 * per render call. The render entry asks the resolver for a frame, then draws the textured core
 * sphere with an optional crack overlay, the orbiting rings, bursting fragments, a ribbon
 * reflection flowing to the owner, a player-shaped soul rising and flying to the owner, and a
 * merge flash at the owner. Each effect is positioned relative to the boss, so anything aimed at
 * the owner subtracts the boss's interpolated position from the owner's. Geometry is emitted
 * directly as quads: one shared unit-diameter sphere mesh built once, generated rings, cubes and
 * crossed ribbon strips. Randomness comes only from hashing the entity's visual seed, so each
 * frame rebuilds the same layout.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.GoldenCoreTrialVisualResolver;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Renders every visual phase from one resolved frame.
 *
 * The player-shaped soul uses Minecraft's player geometry and render type,
 * keeping the owner's wide/slim model and skin texture.
 */
public final class GoldenCoreTrialBossRenderer extends EntityRenderer<GoldenCoreTrialBossEntity> {
    private static final String TEXTURE_ROOT = "textures/entity/trial/golden_core/";
    private static final ResourceLocation CORE_HUMAN = texture("core_human.png");
    private static final ResourceLocation CORE_BLOOD = texture("core_blood.png");
    private static final ResourceLocation CORE_EARTH = texture("core_earth.png");
    private static final ResourceLocation CORE_HEAVEN = texture("core_heaven.png");
    private static final ResourceLocation[] CRACK_TEXTURES = {
        texture("crack_1.png"), texture("crack_2.png"), texture("crack_3.png"), texture("crack_4.png")
    };
    private static final ResourceLocation GOLD_TEXTURE = texture("nascent_gold.png");
    private static final ResourceLocation FRAGMENT_TEXTURE = texture("golden_fragment.png");
    private static final ResourceLocation REFLECTION_TEXTURE = texture("human_reflection.png");

    /**
     * Sphere resolution: 18 latitude bands by 28 longitude slices gives 504 quads per sphere draw.
     */
    private static final int STACKS = 18;
    private static final int SECTORS = 28;
    private static final int RING_SEGMENTS = 48;
    /**
     * Each fragment's path is derived from the seed plus its index, so raising this count adds
     * fragments without moving the existing ones.
     */
    private static final int FRAGMENT_COUNT = 34;
    /**
     * Built once when the class loads and shared by the core, the crack overlay and the merge
     * flash, which size it with the pose scale.
     */
    private static final SphereVertex[][] SPHERE_QUADS = buildSphere();

    private final PlayerModel<AbstractClientPlayer> wideSoulModel;
    private final PlayerModel<AbstractClientPlayer> slimSoulModel;

    public GoldenCoreTrialBossRenderer(EntityRendererProvider.Context context) {
        super(context);
        // One model per arm width so the soul matches the owner's skin geometry.
        this.wideSoulModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimSoulModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        this.f_114477_ = 0.0F;
    }

    /**
     * Effects are drawn in a fixed order, each gated by a flag on the frame, except the rings,
     * which decide their own visibility from the phase. The base renderer is called last, after
     * all custom geometry.
     */
    @Override
    public void m_7392_(@NotNull GoldenCoreTrialBossEntity core, float yaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        GoldenCoreTrialVisualResolver.Frame frame = GoldenCoreTrialVisualResolver.resolve(core, partialTick);
        if (frame.coreVisible()) {
            renderCore(core, frame, pose, buffers);
        }
        renderDaoRings(core, frame, pose, buffers);
        if (frame.fragmentsVisible()) {
            renderFragments(core, frame, pose, buffers);
        }
        if (frame.reflectionVisible()) {
            renderReflection(core, frame, partialTick, pose, buffers);
        }
        if (frame.soulVisible()) {
            renderNascentSoul(core, frame, partialTick, pose, buffers);
        }
        if (frame.mergeFlash() > 0.0F) {
            renderMergeFlash(core, frame, partialTick, pose, buffers);
        }
        super.m_7392_(core, yaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Core sphere centred 2.3 above the entity origin, the same height the rings and fragments
     * use.
     */
    private void renderCore(GoldenCoreTrialBossEntity core, GoldenCoreTrialVisualResolver.Frame frame, PoseStack pose, MultiBufferSource buffers) {
        pose.m_85836_();
        pose.m_85837_(0.0D, 2.3F, 0.0D);
        float diameter = GoldenCoreTrialBossEntity.DIAMETER * frame.coreScale();
        pose.m_85841_(diameter, diameter, diameter);
        // The low 16 bits of the seed map onto a full turn, so cores with different seeds spin out
        // of step; for example, 16384 gives a quarter turn (π/2).
        float phase = (core.visualSeed() & 0xFFFF) * (float) (Math.PI * 2.0D / 65536.0D);
        pose.m_252781_(new Quaternionf().rotationY(frame.activeAge() * 0.01F + phase));
        // A small wobble on the second axis, at most 0.055 rad, layered over the steady spin.
        pose.m_252781_(new Quaternionf().rotationX(Mth.m_14031_(frame.activeAge() * 0.012F + phase) * 0.055F));
        // The material texture comes from the core's tier; every vertex uses the same light value,
        // so the core looks identical in any surrounding light.
        renderSphere(pose, buffers.m_6299_(RenderType.m_110473_(materialTexture(core.goldenCoreTier()))), 255, 255, 255, toAlpha(frame.coreAlpha()), 15728880);

        // Clamped so stage N picks CRACK_TEXTURES[N - 1]; values above 4 reuse the last crack and
        // values below 1 draw no overlay.
        int crackStage = Mth.m_14045_(frame.crackStage(), 0, 4);
        if (crackStage > 0) {
            pose.m_85836_();
            // Slightly enlarged, pulsing overlay carrying the crack texture.
            float pulse = 1.012F + Mth.m_14031_(frame.activeAge() * 0.34F) * 0.004F;
            pose.m_85841_(pulse, pulse, pulse);
            // From stage 4 on, the overlay alpha pulses between 0.72 and 1.0 (about 184 to 255);
            // earlier stages hold a fixed 235.
            int crackAlpha = frame.crackStage() >= 4 ? toAlpha(0.86F + 0.14F * Mth.m_14031_(frame.phaseAge() * 0.55F)) : 235;
            renderSphere(pose, buffers.m_6299_(RenderType.m_234338_(CRACK_TEXTURES[crackStage - 1])), 255, 238, 160, crackAlpha, 15728880);
            // The inner block is closed before the outer one, so the overlay's pulse scale never
            // leaks into later effects.
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Three tilted rings share one buffer. While active they shimmer between 0.42 and 0.62 alpha.
     * In any other phase they fade out linearly over 52 units of phase age: at 26 the alpha is 0.5
     * × 0.72 = 0.36. From 52 on the method returns before drawing anything.
     */
    private void renderDaoRings(GoldenCoreTrialBossEntity core, GoldenCoreTrialVisualResolver.Frame frame, PoseStack pose, MultiBufferSource buffers) {
        float alpha;
        if (core.phase() == GoldenCoreTrialBossEntity.Phase.ACTIVE) {
            alpha = 0.52F + Mth.m_14031_(frame.activeAge() * 0.09F) * 0.10F;
        } else if (frame.phaseAge() < 52.0F) {
            alpha = Mth.m_14036_(1.0F - frame.phaseAge() / 52.0F, 0.0F, 1.0F) * 0.72F;
        } else return;

        VertexConsumer ring = buffers.m_6299_(RenderType.m_234338_(GOLD_TEXTURE));
        float age = frame.activeAge();
        pose.m_85836_();
        pose.m_85837_(0.0D, 2.3F, 0.0D);
        pose.m_252781_(Axis.f_252529_.m_252977_(68.0F));
        // Each ring has its own radius, width, spin speed and direction, and a scaled alpha, so
        // the three never line up.
        renderRing(pose, ring, 2.75F, 0.10F, age * 0.01F, alpha);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0.0D, 2.3F, 0.0D);
        pose.m_252781_(Axis.f_252403_.m_252977_(64.0F));
        renderRing(pose, ring, 2.92F, 0.075F, -age * 0.013F, alpha * 0.72F);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_85837_(0.0D, 2.3F, 0.0D);
        renderRing(pose, ring, 2.62F, 0.055F, age * 0.016F, alpha * 0.54F);
        pose.m_85849_();
    }

    /**
     * Each fragment is placed by spherical coordinates from hashed values. The azimuth covers a
     * full turn, the elevation lies within ±0.68 rad and the speed runs from 0.72 to 1.5. At
     * progress 0 a fragment sits 0.34 × speed from the core; at progress 1 it sits 3.49 × speed
     * away, plus an upward drift of progress² × 0.75.
     */
    private void renderFragments(GoldenCoreTrialBossEntity core, GoldenCoreTrialVisualResolver.Frame frame, PoseStack pose, MultiBufferSource buffers) {
        VertexConsumer fragment = buffers.m_6299_(RenderType.m_234338_(FRAGMENT_TEXTURE));
        float progress = frame.fragmentProgress();
        int alpha = toAlpha(frame.fragmentAlpha());
        for (int i = 0; i < FRAGMENT_COUNT; i++) {
            // Mixing the seed plus the index times a large odd constant gives each fragment an
            // independent hash; the XOR constants below draw further values from that same hash.
            int hash = mix(core.visualSeed() + i * 1663821227);
            float azimuth = unit(hash) * (float) (Math.PI * 2.0D);
            float elevation = (unit(mix(hash ^ 0x5A17C9E3)) - 0.5F) * 1.36F;
            float speed = 0.72F + unit(mix(hash ^ 0x2C9277B5)) * 0.78F;
            float distance = (0.34F + progress * 3.15F) * speed;
            float horizontal = Mth.m_14089_(elevation) * distance;
            float x = Mth.m_14089_(azimuth) * horizontal;
            float y = 2.3F + Mth.m_14031_(elevation) * distance + progress * progress * 0.75F;
            float z = Mth.m_14031_(azimuth) * horizontal;
            // The size ranges from 0.10 to 0.32 and is then stretched to a 0.72 : 1.45 : 1 shard
            // shape.
            float size = 0.10F + unit(mix(hash ^ 0x1734D19B)) * 0.22F;

            pose.m_85836_();
            pose.m_252880_(x, y, z);
            // The tumble angle starts from the fragment's own azimuth and elevation, so
            // neighbouring shards do not rotate in sync.
            pose.m_252781_(Axis.f_252436_.m_252961_(frame.phaseAge() * 0.08F + azimuth));
            pose.m_252781_(Axis.f_252529_.m_252961_(frame.phaseAge() * 0.055F + elevation));
            pose.m_85841_(size * 0.72F, size * 1.45F, size);
            renderCube(pose, fragment, 255, 218, 92, alpha);
            pose.m_85849_();
        }
    }

    /**
     * Draws up to three spiralling ribbons from just above the core towards the owner's body at
     * 56% of their height, or nothing when the client has no owner entity.
     */
    private void renderReflection(GoldenCoreTrialBossEntity core, GoldenCoreTrialVisualResolver.Frame frame, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        Entity owner = core.clientOwner();
        if (owner == null) return;

        Vec3 ownerPos = interpolatedPosition(owner, partialTick)
                .m_82520_(0.0D, owner.m_20206_() * 0.56D, 0.0D)
                .m_82546_(interpolatedPosition(core, partialTick));
        // The ribbon start is fixed in boss-local space, while the end moves with the owner each
        // frame.
        Vec3 start = new Vec3(0.0D, 2.5759999465942385D, 0.0D);
        VertexConsumer ribbon = buffers.m_6299_(RenderType.m_234338_(REFLECTION_TEXTURE));
        float head = frame.reflectionProgress();
        // Only a sliding window of length 0.46 behind the head is drawn: head 0.3 shows 0 to 0.3,
        // head 0.8 shows 0.34 to 0.8.
        float tail = Math.max(0.0F, head - 0.46F);
        int segments = 18;
        // Three filaments give the reflection volume while following a single arc.
        for (int filament = 0; filament < 3; filament++) {
            // 2.0943952 is a third of a turn, so the filaments spiral 120° apart; the seed adds a
            // shared offset.
            float phase = filament * 2.0943952F + (core.visualSeed() & 0xFF) * 0.017F;
            for (int i = 0; i < segments; i++) {
                float t0 = tail + (head - tail) * i / segments;
                float t1 = tail + (head - tail) * (i + 1) / segments;
                Vec3 startPoint = reflectionPoint(start, ownerPos, t0, phase);
                Vec3 endPoint = reflectionPoint(start, ownerPos, t1, phase);
                float local = (float) (i + 1) / segments;
                // Alpha rises along the window from 0.35 to 1.0, then the whole ribbon is scaled
                // by a sine of head, which is 0 at head 0 and 1 and full at 0.5.
                int alpha = toAlpha((0.35F + local * 0.65F) * Mth.m_14031_((float) Math.PI * Mth.m_14036_(head, 0.0F, 1.0F)));
                // Each filament is a little wider and greener than the one before: green values
                // 24, 42 and 60.
                emitCrossRibbon(pose, ribbon, startPoint, endPoint, 0.026F + filament * 0.006F,
                        255, 24 + filament * 18, 32, alpha, (float) i / segments, (float) (i + 1) / segments);
            }
        }
    }

    /**
     * Needs the owner as a client player for their skin and model type; any other owner draws
     * nothing. The soul climbs from 1.95 to 5.15 above the core by the soul rise value. Once the
     * approach value is positive, it flies from the top of the climb to the owner's chest at 58%
     * height, and the rise value no longer matters.
     */
    private void renderNascentSoul(GoldenCoreTrialBossEntity core, GoldenCoreTrialVisualResolver.Frame frame, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        Entity entity = core.clientOwner();
        if (!(entity instanceof AbstractClientPlayer owner)) return;

        Vec3 corePos = interpolatedPosition(core, partialTick);
        Vec3 riseStart = corePos.m_82520_(0.0D, 1.95D, 0.0D);
        Vec3 riseEnd = corePos.m_82520_(0.0D, 5.15D, 0.0D);
        Vec3 soulWorld = riseStart.m_165921_(riseEnd, frame.soulRise());
        if (frame.soulApproach() > 0.0F) {
            Vec3 ownerTarget = interpolatedPosition(owner, partialTick)
                    .m_82520_(0.0D, owner.m_20206_() * 0.58D, 0.0D);
            soulWorld = riseEnd.m_165921_(ownerTarget, frame.soulApproach());
        }
        Vec3 relative = soulWorld.m_82546_(corePos);

        VertexConsumer gold = buffers.m_6299_(RenderType.m_234338_(GOLD_TEXTURE));
        // The aura rings dim as the merge flash grows: at flash 1 they sit at 0.66 × 0.25 = 0.165.
        float auraAlpha = 0.66F * (1.0F - frame.mergeFlash() * 0.75F);
        pose.m_85836_();
        // The aura rings hover 0.42 above the soul's feet point, around its body.
        pose.m_85837_(relative.f_82479_, relative.f_82480_ + 0.42D, relative.f_82481_);
        pose.m_252781_(Axis.f_252529_.m_252977_(72.0F));
        renderRing(pose, gold, 0.62F, 0.055F, frame.activeAge() * 0.045F, auraAlpha);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_85837_(relative.f_82479_, relative.f_82480_ + 0.42D, relative.f_82481_);
        pose.m_252781_(Axis.f_252403_.m_252977_(66.0F));
        renderRing(pose, gold, 0.54F, 0.045F, -frame.activeAge() * 0.052F, auraAlpha * 0.78F);
        pose.m_85849_();

        Minecraft mc = Minecraft.m_91087_();
        // In first person the owner's own soul model is hidden once it nears their body.
        boolean firstPersonNearMerge = owner == mc.f_91074_
                && mc.f_91066_.m_92176_().m_90612_()
                && frame.soulApproach() > 0.78F;
        if (firstPersonNearMerge) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = "slim".equals(owner.m_108564_()) ? slimSoulModel : wideSoulModel;
        configureSoulModel(model, owner, frame.activeAge());
        // The vanish value ramps from 0 at approach 0.78 to 1 at approach 1.0. At 0.89 it is 0.5,
        // giving scale 0.46 × 0.84 ≈ 0.386 and alpha 0.96 × 0.69 ≈ 0.66.
        float vanish = Mth.m_14036_((frame.soulApproach() - 0.78F) / 0.22F, 0.0F, 1.0F);
        // The soul shrinks and fades out during the merge flash.
        float mergeVanish = Mth.m_14036_(1.0F - frame.mergeFlash() / 0.72F, 0.0F, 1.0F);
        float scale = 0.46F * (1.0F - vanish * 0.32F) * mergeVanish;
        float alpha = 0.96F * (1.0F - vanish * 0.62F) * mergeVanish;
        pose.m_85836_();
        pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
        float ownerYaw = Mth.m_14189_(partialTick, owner.f_19859_, owner.m_146908_());
        // Face the same way as the owner.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - ownerYaw));
        // Flip into the player model's coordinate space, with its origin at the feet.
        pose.m_85841_(-scale, -scale, scale);
        pose.m_85837_(0.0D, -1.501D, 0.0D);
        // The owner's own skin texture is used, so the soul looks like the player.
        VertexConsumer skin = buffers.m_6299_(RenderType.m_110473_(owner.m_108560_()));
        // Warm tint over the owner's skin; opacity follows the soul's fade.
        model.m_7695_(pose, skin, 15728880, OverlayTexture.f_118083_,
                1.0F, 0.96F, 0.78F, alpha);
        pose.m_85849_();
    }

    private void renderMergeFlash(GoldenCoreTrialBossEntity core, GoldenCoreTrialVisualResolver.Frame frame, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        Entity owner = core.clientOwner();
        if (owner == null) return;
        Vec3 relative = interpolatedPosition(owner, partialTick)
                .m_82520_(0.0D, owner.m_20206_() * 0.56D, 0.0D)
                .m_82546_(interpolatedPosition(core, partialTick));
        float t = frame.mergeFlash();
        float wave = Mth.m_14031_((float) Math.PI * Mth.m_14036_(t, 0.0F, 1.0F));
        pose.m_85836_();
        pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
        float scale = 0.65F + t * 3.4F;
        pose.m_85841_(scale, scale, scale);
        renderSphere(pose, buffers.m_6299_(RenderType.m_234338_(GOLD_TEXTURE)), 255, 238, 138, toAlpha(wave * 0.78F), 15728880);
        pose.m_85849_();

        VertexConsumer ring = buffers.m_6299_(RenderType.m_234338_(GOLD_TEXTURE));
        pose.m_85836_();
        pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        renderRing(pose, ring, 0.80F + t * 3.8F, 0.11F, frame.activeAge() * 0.04F, wave);
        pose.m_85849_();
    }

    /**
     * Poses the shared model for the soul each frame, because the same instance may have been left
     * in another state. Each overlay part's visibility follows the matching skin customization
     * toggle of the owner. Both arms tilt forward by 0.62 rad and sway in opposite directions by
     * up to 0.045. The final six calls match each overlay part to the base part set above, so they
     * must stay after those settings.
     */
    private static void configureSoulModel(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer owner, float age) {
        model.m_8009_(true);
        model.f_102809_.f_104207_ = owner.m_36170_(PlayerModelPart.HAT);
        model.f_103378_.f_104207_ = owner.m_36170_(PlayerModelPart.JACKET);
        model.f_103376_.f_104207_ = owner.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        model.f_103377_.f_104207_ = owner.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        model.f_103374_.f_104207_ = owner.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        model.f_103375_.f_104207_ = owner.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        // Neutral pose with empty hands.
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102608_ = 0.0F;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        float sway = Mth.m_14031_(age * 0.10F) * 0.045F;
        model.f_102808_.m_171327_(-0.08F, sway * 0.22F, 0.0F);
        model.f_102810_.m_171327_(0.0F, 0.0F, 0.0F);
        model.f_102811_.m_171327_(-0.62F + sway, 0.0F, 0.22F);
        model.f_102812_.m_171327_(-0.62F - sway, 0.0F, -0.22F);
        model.f_102813_.m_171327_(0.08F, 0.0F, 0.08F);
        model.f_102814_.m_171327_(-0.08F, 0.0F, -0.08F);
        model.f_102809_.m_104315_(model.f_102808_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103376_.m_104315_(model.f_102814_);
    }

    /**
     * The boss stays visible when either its own bounds or the owner's bounds, inflated by 4
     * blocks, are in the frustum; with no owner, only its own bounds count.
     */
    @Override
    public boolean m_5523_(@NotNull GoldenCoreTrialBossEntity core, @NotNull Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        if (super.m_5523_(core, frustum, cameraX, cameraY, cameraZ)) return true;
        Entity owner = core.clientOwner();
        // Effects travel towards the owner, so keep rendering while the owner's
        // inflated bounds are in view.
        AABB ownerBounds = owner == null ? null : owner.m_20191_().m_82400_(4.0D);
        return ownerBounds != null && frustum.m_113029_(ownerBounds);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull GoldenCoreTrialBossEntity entity) {
        return materialTexture(entity.goldenCoreTier());
    }

    /**
     * The NONE tier and any unlisted tier both fall back to the human texture.
     */
    private static ResourceLocation materialTexture(GoldenCoreDao tier) {
        return switch (tier.shatterCoreTrialTier()) {
            case HUMAN -> CORE_HUMAN;
            case BLOOD -> CORE_BLOOD;
            case EARTH -> CORE_EARTH;
            case HEAVEN -> CORE_HEAVEN;
            case NONE -> CORE_HUMAN;
            default -> CORE_HUMAN;
        };
    }

    /**
     * Every texture lives under the mod namespace in the golden core trial folder.
     */
    private static ResourceLocation texture(String file) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", TEXTURE_ROOT + file);
    }

    /**
     * Blends each axis between the previous and current coordinates by the partial tick, so
     * positions move smoothly between ticks.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    /**
     * Returns a point on the straight start-to-end line, offset by a spiral. The sine envelope is
     * 0 at t = 0 and t = 1, so all filaments meet exactly at both ends. The 5π term gives two and
     * a half turns along the path. t is clamped, so values outside 0 to 1 stay on the endpoints.
     */
    private static Vec3 reflectionPoint(Vec3 start, Vec3 end, float t, float phase) {
        float clamped = Mth.m_14036_(t, 0.0F, 1.0F);
        Vec3 base = start.m_165921_(end, clamped);
        double envelope = Math.sin(Math.PI * clamped);
        double oscillation = phase + clamped * Math.PI * 5.0D;
        return base.m_82520_(Math.cos(oscillation) * envelope * 0.20D,
                Math.sin(oscillation * 1.3D) * envelope * 0.16D,
                Math.sin(oscillation) * envelope * 0.20D);
    }

    /**
     * Two perpendicular strips along the segment keep a thin ribbon visible from any viewing
     * angle. A fully transparent segment is skipped.
     */
    private static void emitCrossRibbon(PoseStack pose, VertexConsumer consumer, Vec3 start, Vec3 end,
                                        float width, int red, int green, int blue, int alpha, float u0, float u1) {
        if (alpha <= 0) return;
        Vec3 direction = end.m_82546_(start).m_82541_();
        Vec3 horizontal = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When the segment is vertical, its cross product with up is near zero, so the X axis is
        // used instead to avoid normalizing a zero vector.
        if (horizontal.m_82556_() < 1.0E-6D) horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        horizontal = horizontal.m_82541_().m_82490_(width);
        Vec3 vertical = direction.m_82537_(horizontal).m_82541_().m_82490_(width);
        emitRibbonQuad(pose, consumer, start, end, horizontal, red, green, blue, alpha, u0, u1);
        emitRibbonQuad(pose, consumer, start, end, vertical, red, green, blue, alpha, u0, u1);
    }

    /**
     * Emits one quad spanning the segment, with U running along the ribbon and V across its width.
     * Every vertex gets the same up normal, whatever the strip's orientation.
     */
    private static void emitRibbonQuad(PoseStack pose, VertexConsumer consumer, Vec3 start, Vec3 end,
                                       Vec3 side, int red, int green, int blue, int alpha,
                                       float u0, float u1) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        vertex(consumer, matrix, normal, start.m_82546_(side), red, green, blue, alpha, u0, 0.0F);
        vertex(consumer, matrix, normal, end.m_82546_(side), red, green, blue, alpha, u1, 0.0F);
        vertex(consumer, matrix, normal, end.m_82549_(side), red, green, blue, alpha, u1, 1.0F);
        vertex(consumer, matrix, normal, start.m_82549_(side), red, green, blue, alpha, u0, 1.0F);
    }

    /**
     * Emits the shared mesh under the current pose. Each normal is the vertex position itself,
     * which points outward from the sphere's centre.
     */
    private static void renderSphere(PoseStack pose, VertexConsumer consumer, int red, int green, int blue, int alpha, int light) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        for (SphereVertex[] quad : SPHERE_QUADS) {
            for (SphereVertex point : quad) {
                consumer.m_252986_(matrix, point.x, point.y, point.z)
                        .m_6122_(red, green, blue, alpha)
                        .m_7421_(point.u, point.v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light)
                        .m_252939_(normal, point.x, point.y, point.z)
                        .m_5752_();
            }
        }
    }

    /**
     * Builds a flat annulus in the local XZ plane from 48 quads. The inner edge is deeper gold
     * than the outer edge. U runs from 0 to 4 around the circle, so the texture repeats four
     * times. The rotation only shifts the start angle.
     */
    private static void renderRing(PoseStack pose, VertexConsumer consumer, float radius, float halfWidth, float rotation, float alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        int packedAlpha = toAlpha(alpha);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            float angle0 = rotation + 6.2831855F * i / RING_SEGMENTS;
            float angle1 = rotation + 6.2831855F * (i + 1) / RING_SEGMENTS;
            float u0 = i / (float) RING_SEGMENTS * 4.0F;
            float u1 = (i + 1) / (float) RING_SEGMENTS * 4.0F;
            ringVertex(consumer, matrix, normal, angle0, radius - halfWidth, 255, 220, 92, packedAlpha, u0, 0.0F);
            ringVertex(consumer, matrix, normal, angle1, radius - halfWidth, 255, 220, 92, packedAlpha, u1, 0.0F);
            ringVertex(consumer, matrix, normal, angle1, radius + halfWidth, 255, 245, 170, packedAlpha, u1, 1.0F);
            ringVertex(consumer, matrix, normal, angle0, radius + halfWidth, 255, 245, 170, packedAlpha, u0, 1.0F);
        }
    }

    /**
     * Every ring vertex uses an up normal and the same light value as the core.
     */
    private static void ringVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float angle,
                                   float radius, int red, int green, int blue, int alpha, float u, float v) {
        consumer.m_252986_(matrix, Mth.m_14089_(angle) * radius, 0.0F, Mth.m_14031_(angle) * radius)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * A unit cube centred on the origin, with one fixed normal per face and the full texture on
     * each face.
     */
    private static void renderCube(PoseStack pose, VertexConsumer consumer, int red, int green, int blue, int alpha) {
        float min = -0.5F;
        float max = 0.5F;
        cubeFace(pose, consumer, new Vec3(min, min, max), new Vec3(max, min, max), new Vec3(max, max, max), new Vec3(min, max, max), 0.0F, 0.0F, 1.0F, red, green, blue, alpha);
        cubeFace(pose, consumer, new Vec3(max, min, min), new Vec3(min, min, min), new Vec3(min, max, min), new Vec3(max, max, min), 0.0F, 0.0F, -1.0F, red, green, blue, alpha);
        cubeFace(pose, consumer, new Vec3(max, min, max), new Vec3(max, min, min), new Vec3(max, max, min), new Vec3(max, max, max), 1.0F, 0.0F, 0.0F, red, green, blue, alpha);
        cubeFace(pose, consumer, new Vec3(min, min, min), new Vec3(min, min, max), new Vec3(min, max, max), new Vec3(min, max, min), -1.0F, 0.0F, 0.0F, red, green, blue, alpha);
        cubeFace(pose, consumer, new Vec3(min, max, max), new Vec3(max, max, max), new Vec3(max, max, min), new Vec3(min, max, min), 0.0F, 1.0F, 0.0F, red, green, blue, alpha);
        cubeFace(pose, consumer, new Vec3(min, min, min), new Vec3(max, min, min), new Vec3(max, min, max), new Vec3(min, min, max), 0.0F, -1.0F, 0.0F, red, green, blue, alpha);
    }

    private static void cubeFace(PoseStack pose, VertexConsumer consumer, Vec3 first, Vec3 second, Vec3 third,
                                 Vec3 fourth, float nx, float ny, float nz, int red, int green, int blue, int alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        cubeVertex(consumer, matrix, normal, first, nx, ny, nz, red, green, blue, alpha, 0.0F, 1.0F);
        cubeVertex(consumer, matrix, normal, second, nx, ny, nz, red, green, blue, alpha, 1.0F, 1.0F);
        cubeVertex(consumer, matrix, normal, third, nx, ny, nz, red, green, blue, alpha, 1.0F, 0.0F);
        cubeVertex(consumer, matrix, normal, fourth, nx, ny, nz, red, green, blue, alpha, 0.0F, 0.0F);
    }

    private static void cubeVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 point,
                                   float nx, float ny, float nz, int red, int green, int blue, int alpha, float u, float v) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, nx, ny, nz).m_5752_();
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 point,
                               int red, int green, int blue, int alpha, float u, float v) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * Latitude runs from the top pole (y = +0.5) to the bottom (y = −0.5), with radius 0.5, so the
     * mesh is one unit across before the caller scales it. In the first and last bands two corners
     * share the pole point, so those quads collapse to triangles.
     */
    private static SphereVertex[][] buildSphere() {
        SphereVertex[][] quads = new SphereVertex[STACKS * SECTORS][4];
        int index = 0;
        for (int stack = 0; stack < STACKS; stack++) {
            float phi0 = (float) Math.PI * stack / STACKS;
            float phi1 = (float) Math.PI * (stack + 1) / STACKS;
            float v0 = stack / (float) STACKS;
            float v1 = (stack + 1) / (float) STACKS;
            float y0 = Mth.m_14089_(phi0) * 0.5F;
            float y1 = Mth.m_14089_(phi1) * 0.5F;
            float r0 = Mth.m_14031_(phi0) * 0.5F;
            float r1 = Mth.m_14031_(phi1) * 0.5F;
            for (int sector = 0; sector < SECTORS; sector++) {
                float theta0 = 6.2831855F * sector / SECTORS;
                float theta1 = 6.2831855F * (sector + 1) / SECTORS;
                float u0 = sector / (float) SECTORS;
                float u1 = (sector + 1) / (float) SECTORS;
                quads[index][0] = new SphereVertex(r0 * Mth.m_14089_(theta0), y0, r0 * Mth.m_14031_(theta0), u0, v0);
                quads[index][1] = new SphereVertex(r1 * Mth.m_14089_(theta0), y1, r1 * Mth.m_14031_(theta0), u0, v1);
                quads[index][2] = new SphereVertex(r1 * Mth.m_14089_(theta1), y1, r1 * Mth.m_14031_(theta1), u1, v1);
                quads[index][3] = new SphereVertex(r0 * Mth.m_14089_(theta1), y0, r0 * Mth.m_14031_(theta1), u1, v0);
                index++;
            }
        }
        return quads;
    }

    /**
     * Converts 0 to 1 into a 0 to 255 byte, rounding: 0.5 becomes 128. Negative inputs clamp to 0
     * and inputs above 1 clamp to 255.
     */
    private static int toAlpha(float alpha) {
        return Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
    }

    /**
     * An integer hash that spreads small input changes across all bits; it has no state, so equal
     * seeds always give equal results.
     */
    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    /**
     * Maps the low 24 bits to the range 0 to 1 inclusive; 0xFFFFFF gives exactly 1.0.
     */
    private static float unit(int value) {
        return (value & 0xFFFFFF) / 16_777_215.0F;
    }

    /**
     * One sphere vertex; its position also serves as its normal.
     */
    private record SphereVertex(float x, float y, float z, float u, float v) {
    }
}
