/*
 * Poses a Taotie model from keyframe clips, using one of two ten-clip tables depending on whether
 * the model is built as a king. setupAnimFrom picks a clip from the source's track id or its
 * movement state and works out the clip time. It keeps a per-entity clock so visually frozen
 * entities hold their pose, applies the keyframes, and adds a procedural claw gait while the owner
 * climbs. m_6973_ sends BeastAnimationSource entities there and only resets parts for any other
 * entity.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.TaotieEntity;

import java.util.WeakHashMap;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public final class TaotieModel extends HierarchicalModel<LivingEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "taotie"), "main");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/taotie_great_wall.png");
    public static final ModelLayerLocation KING_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "taotie_king"), "main");
    public static final ResourceLocation KING_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/taotie_queen.png");
    /**
     * The index order is idle, walk, run, alert, bite, pounce, roar, feed, hurt, death, and it
     * matches the track numbers used in setupAnimFrom.
     */
    private final AnimationDefinition[] clips;
    private final ModelPart root;
    private final Vector3f scratch = new Vector3f();
    private static final AnimationDefinition[] CLIPS = { TaotieGreatWallAnimations.IDLE, TaotieGreatWallAnimations.WALK, TaotieGreatWallAnimations.RUN, TaotieGreatWallAnimations.ALERT, TaotieGreatWallAnimations.BITE, TaotieGreatWallAnimations.POUNCE, TaotieGreatWallAnimations.ROAR, TaotieGreatWallAnimations.FEED, TaotieGreatWallAnimations.HURT, TaotieGreatWallAnimations.DEATH };
    /**
     * Holds the last computed animation time for each entity. Weak keys let entities that are gone
     * drop out of the map.
     */
    private final WeakHashMap<Entity, Float> clocks = new WeakHashMap<>();
    public TaotieModel(ModelPart baked) { this(baked, false); }

    public TaotieModel(ModelPart baked, boolean king) {
        this.root = baked.m_171324_("root");
        clips = king ? new AnimationDefinition[] { TaotieQueenAnimations.IDLE, TaotieQueenAnimations.WALK, TaotieQueenAnimations.RUN, TaotieQueenAnimations.ALERT, TaotieQueenAnimations.BITE, TaotieQueenAnimations.POUNCE, TaotieQueenAnimations.ROAR, TaotieQueenAnimations.FEED, TaotieQueenAnimations.HURT, TaotieQueenAnimations.DEATH } : CLIPS;
    }

    @Override public ModelPart m_142109_() { return root; }

    public void setupAnimFrom(BeastAnimationSource ridingOriginal,
            float limb, float amount, float age, float yaw, float pitch) {
        BeastAnimationSource s = BeastRidingAnimations.wrap(ridingOriginal);
        // Every part is reset before posing, so the += and -= adjustments in climbPose start from
        // the same base each frame.
        root.m_171331_().forEach(ModelPart::m_233569_);
        int t = s.animationTrackNetworkId();
        // Track ids below 3 are replaced by movement state: 2 when sprinting, 1 when moving,
        // otherwise 0. Ids of 3 and up pick action clips.
        if (t < 3) t = s.animationMoving() ? (s.animationSprinting() ? 2 : 1) : 0;
        boolean climbing = s.animationOwner() instanceof TaotieEntity b && b.climbPhase() > 0;
        if (climbing) t = 0;
        // The clamp keeps clips[t] inside the ten-entry table whatever id arrives.
        t = Math.max(0, Math.min(9, t));
        Entity owner = s.animationOwner();
        // Ids below 3 run on render age. Action clips count from their start game time plus the
        // fraction age - f_19797_; for example, game time 1000, start 990, age 50.4 and f_19797_
        // 50 give 10.4 ticks.
        float time = t < 3 ? age : Math.max(0f, owner.m_9236_().m_46467_()
                - s.animationStartGameTime() + (age - owner.f_19797_));
        // Game time modulo 3600 keeps the climb time small.
        if (climbing) time = owner.m_9236_().m_46467_() % 3600 + (age - owner.f_19797_);
        // While frozen the stored time is reused. If no time has been stored yet, the freshly
        // computed one is used.
        if (TimeStasisClientEffects.isEntityVisuallyFrozen(owner))
            time = clocks.getOrDefault(owner, time);
        else clocks.put(owner, time);
        // A non-looping clip is held on its last frame. Its length in seconds times 20, divided by
        // the animation speed, gives the cap in ticks.
        if (!clips[t].f_232256_()) time = Math.min(time, clips[t].f_232255_() * 20f / s.animationSpeed());
        // Ticks times 50 gives milliseconds, scaled by speed; for example, 10.4 ticks at speed 1
        // gives 520 ms.
        KeyframeAnimations.m_232319_(this, clips[t], (long) (time * 50f * s.animationSpeed()), 1f, scratch);
        if (climbing) climbPose(time);
    }

    /**
     * Runs an 18-tick cycle in which the body dips on the positive half of a sine, and the four
     * limbs are offset by 0, 0.46, 0.32 and 0.78 of a cycle.
     */
    private void climbPose(float ticks) {
        float phase = ticks % 18f / 18f;
        ModelPart body = root.m_171324_("body"), chest = body.m_171324_("chest");
        float push = (float) Math.max(0, Math.sin(phase * Math.PI * 2));
        body.f_104202_ -= push * 1.4f;
        body.f_104203_ += 0.04f * (float) Math.sin(phase * Math.PI * 2);
        chest.f_104205_ += 0.045f * (float) Math.sin(phase * Math.PI * 2);
        claw(chest, "front_l", phase, true, 1);
        claw(chest, "front_r", (phase + 0.46f) % 1f, true, -1);
        claw(body, "hind_l", (phase + 0.32f) % 1f, false, 1);
        claw(body, "hind_r", (phase + 0.78f) % 1f, false, -1);
    }

    private void claw(ModelPart parent, String name, float phase, boolean front, int side) {
        ModelPart upper = parent.m_171324_(name), lower = upper.m_171324_(name + "_shin"),
                paw = lower.m_171324_(name + "_paw");
        // Reach rises from 0 to 1 over phases 0 to 0.30, falls back to 0 by 0.78 and stays there,
        // then smoothstep eases it; for example, phase 0.15 gives 0.5, which smooths to 0.5.
        float reach = phase < 0.30f ? phase / 0.30f
                : phase < 0.78f ? 1f - (phase - 0.30f) / 0.48f : 0f;
        reach = reach * reach * (3 - 2 * reach);
        // Recovery is a sine bump over the last 0.22 of the cycle and lifts the leg back to the
        // start.
        float recover = phase > 0.78f ? (float) Math.sin((phase - 0.78f) / 0.22f * Math.PI) : 0f;
        upper.f_104203_ = (front ? -0.70f : -0.45f) + reach * (front ? 1.25f : 1.05f);
        upper.f_104205_ = side * (0.20f + recover * 0.14f);
        lower.f_104203_ = (front ? 0.35f : -0.45f) - reach * 0.55f + recover * 0.70f;
        // The paw cancels the upper and lower pitches, then tilts 0.10 while the leg reaches and
        // pulls, or -0.45 during recovery.
        paw.f_104203_ = -upper.f_104203_ - lower.f_104203_ + (phase < 0.78f ? 0.10f : -0.45f);
    }

    @Override public void m_6973_(LivingEntity e, float limb, float amount, float age, float yaw, float pitch) {
        if (e instanceof BeastAnimationSource b) setupAnimFrom(b, limb, amount, age, yaw, pitch);
        else root.m_171331_().forEach(ModelPart::m_233569_);
    }
}
