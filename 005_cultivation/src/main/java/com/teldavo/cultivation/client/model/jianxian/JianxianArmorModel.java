/*
 * Builds and poses a humanoid armor model for one equipment slot. createLayer makes a mesh of
 * seven base parts with no cubes of their own, then adds slot-specific cubes as children of those
 * parts. The constructor keeps the slot. copyPoseFrom copies pose data from another HumanoidModel
 * and then sets visibility flags according to the slot. For the CHEST slot only, animateStreamers
 * runs a per-entity spring-damper simulation kept in a WeakHashMap, then writes positions and
 * rotations into streamer child parts by name, using eulerZYX to convert quaternions to angles.
 * animateStreamers reads the angle fields of f_102810_, f_102811_ and f_102812_ as they stand when
 * it runs, which is after any copyPoseFrom call.
 */
package com.teldavo.cultivation.client.model.jianxian;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each instance serves one slot and holds simulation state across frames in clothStates, so the
 * same instance has to be reused from frame to frame for the streamers to carry motion over.
 */
public final class JianxianArmorModel extends HumanoidModel<LivingEntity> {

    /**
     * Fixed at construction. It decides which flags copyPoseFrom sets and whether animateStreamers
     * does anything. animateStreamers looks up child names that only createLayer(CHEST) adds, so a
     * CHEST instance needs a root baked from that layer.
     */
    private final EquipmentSlot slot;

    /**
     * The root is handed to HumanoidModel unchanged. Nothing here checks that its part tree
     * matches the slot.
     */
    public JianxianArmorModel(ModelPart root, EquipmentSlot slot) {
        super(root);
        this.slot = slot;
    }

    /**
     * Passes each of seven ModelPart fields to m_104315_ together with the matching field of
     * original, and copies six further fields by plain assignment. It then rebuilds the visibility
     * flags from scratch on every call, so a flag set on an earlier call never carries over.
     */
    public void copyPoseFrom(HumanoidModel<?> original) {
        f_102808_.m_104315_(original.f_102808_);
        f_102809_.m_104315_(original.f_102809_);
        f_102810_.m_104315_(original.f_102810_);
        f_102811_.m_104315_(original.f_102811_);
        f_102812_.m_104315_(original.f_102812_);
        f_102813_.m_104315_(original.f_102813_);
        f_102814_.m_104315_(original.f_102814_);
        // These six are value fields, not parts, so each one is overwritten with whatever original
        // currently holds.
        f_102610_ = original.f_102610_;
        f_102609_ = original.f_102609_;
        f_102817_ = original.f_102817_;
        f_102608_ = original.f_102608_;
        f_102815_ = original.f_102815_;
        f_102816_ = original.f_102816_;

        // Only the parts covered by this armor slot are shown.
        m_8009_(false);
        // The switch has to run after m_8009_(false) so that its assignments are applied last.
        // HEAD sets one flag, CHEST five, LEGS three and FEET two. Any other slot, such as a hand
        // slot, falls into the empty default and sets no flag, so the flags stay as m_8009_(false)
        // left them.
        switch (slot) {
            case HEAD -> f_102808_.f_104207_ = true;
            // CHEST sets f_102810_, f_102813_ and f_102814_ as well as the two fields that
            // animateStreamers uses as shoulders. The CHEST layer adds cubes under body, both arms
            // and both legs.
            case CHEST -> {
                f_102810_.f_104207_ = true;
                f_102811_.f_104207_ = true;
                f_102812_.f_104207_ = true;
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            // LEGS shares f_102810_ with CHEST. The LEGS layer adds trouser_waist under body in
            // addition to the leg pieces.
            case LEGS -> {
                f_102810_.f_104207_ = true;
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            case FEET -> {
                f_102813_.f_104207_ = true;
                f_102814_.f_104207_ = true;
            }
            default -> {
            }
        }
    }

    /**
     * Simulation state for one entity. Array index j = side * 3 + i, where side 0 drives the
     * "right" streamer names and side 1 the "left" names, and i runs 0..2 from the root segment
     * outward. For example, j = 4 is the middle segment of the left streamer.
     */
    private static final class ClothState {
        /**
         * Time at the end of the last simulated call. The next call uses it to measure elapsed
         * time and to detect a jump backwards or a gap of more than 10.
         */
        float time;
        /**
         * Last interpolated horizontal position. Together with z it turns distance moved into a
         * speed.
         */
        double x;
        double z;
        /**
         * False on a freshly created state, which forces the first call to seed every field before
         * simulating.
         */
        boolean ready;
        /**
         * Segment angle in radians about X. It is clamped to [-0.05, 1.38] after every sub-step,
         * while velocity is never clamped.
         */
        final float[] angle = new float[6];
        final float[] velocity = new float[6];
    }

    /**
     * Per-instance map from entity to its streamer state. A WeakHashMap lets an entry go once its
     * entity key is no longer strongly reachable elsewhere. Two CHEST instances animating the same
     * entity keep separate states.
     */
    private final Map<LivingEntity, ClothState> clothStates = new WeakHashMap<>();

    /**
     * Advances the simulation by the time since the last call and poses the streamer parts.
     * partial blends each previous value toward the current one. A repeated call with the same
     * time gives elapsed 0 and dt 0, so angles and velocities stay unchanged and only the pose is
     * rewritten, with the fresh flutter term.
     */
    public void animateStreamers(LivingEntity entity, float partial) {
        if (slot != EquipmentSlot.CHEST) {
            return;
        }

        // f_19797_ plus partial gives a continuous float time. px and pz interpolate linearly, for
        // example f_19854_ = 10, m_20185_() = 12 and partial = 0.25 give px = 10.5.
        float time = entity.f_19797_ + partial;
        double px = entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partial;
        double pz = entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partial;
        float speed = 0.0F;
        // A new state starts with ready false, so the block below always runs on first use.
        ClothState state = clothStates.computeIfAbsent(entity, key -> new ClothState());
        // Resets on first use, when time has gone backwards, or when more than 10 has passed since
        // the last call. Angles return to 0.12, which equals the target at zero speed, and
        // velocities to 0. Because state.time is set to time here, elapsed is 0 for this call and
        // speed stays 0.
        if (!state.ready || time < state.time || time - state.time > 10.0F) {
            for (int j = 0; j < 6; j++) {
                state.angle[j] = 0.12F;
                state.velocity[j] = 0.0F;
            }
            state.time = time;
            state.x = px;
            state.z = pz;
            state.ready = true;
        }

        // Clamped to [0, 3], so a long frame can drive at most 12 sub-steps. The reset above
        // already handles larger gaps.
        float elapsed = Math.min(3.0F, Math.max(0.0F, time - state.time));
        if (elapsed > 0.0001F) {
            // Horizontal distance per unit of time, scaled by 4 and capped at 1. Moving 0.1 over
            // an elapsed of 1 gives 0.4, and moving 0.3 over 1 gives 1.2, which is capped to 1.
            speed = Math.min(1.0F, (float) (Math.hypot(px - state.x, pz - state.z) / elapsed) * 4.0F);
        }

        // Spring-damper simulation of both streamers, sub-stepped for stability.
        int steps = Math.max(1, (int) Math.ceil(elapsed / 0.25F));
        // steps is the number of sub-steps of at most 0.25 each. elapsed 1.0 gives 4 steps of
        // 0.25, elapsed 0.3 gives 2 steps of 0.15, and elapsed 0 gives one step with dt 0 that
        // changes nothing.
        float dt = elapsed / steps;
        // Sides are simulated independently. Within a side, segments advance in order 0, 1, 2, so
        // segment i reads the angle of segment i - 1 already advanced in this same sub-step.
        for (int step = 0; step < steps; step++) {
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < 3; i++) {
                    int j = side * 3 + i;
                    // Wind vanishes when speed is 0. Its amplitude is speed times 0.025, 0.05 or
                    // 0.075 for segments 0, 1 and 2, and the phase shifts per segment and per
                    // side, so the two streamers do not swing in step.
                    float wind = (float) Math.sin(time * 0.32F - i * 0.85F + side * 0.60F) * speed * (0.025F + i * 0.025F);
                    // The rest target is 0.12 and rises with the square of speed. At speed 1 with
                    // the wind term near zero, segment 0 targets 0.12 + 0.88 = 1.0 and segment 2
                    // targets 0.12 + 1.08 = 1.20.
                    float target = 0.12F + speed * speed * (0.88F + i * 0.10F) + wind;
                    if (i > 0) {
                        // Outer segments blend 65% of their own target with 35% of the inner
                        // neighbour's current angle plus speed * 0.10, so each segment trails the
                        // one before it.
                        target = target * 0.65F + (state.angle[j - 1] + speed * 0.10F) * 0.35F;
                    }
                    // Stiffness is 0.11, 0.092 and 0.074 from root to tip, so outer segments
                    // respond more slowly.
                    float stiffness = 0.11F - i * 0.018F;
                    // Semi-implicit Euler step: velocity is updated first and the new velocity
                    // then moves the angle, with damping 0.42. Starting from angle 0.12 and
                    // velocity 0 with target 1.0 and dt 0.25, velocity becomes 0.11 * 0.88 * 0.25
                    // = 0.0242 and the angle becomes 0.12605.
                    state.velocity[j] += (stiffness * (target - state.angle[j]) - 0.42F * state.velocity[j]) * dt;
                    state.angle[j] += state.velocity[j] * dt;
                    // Only the angle is clamped. A velocity that pushes against a limit is kept
                    // and must be damped away before the angle leaves the limit.
                    state.angle[j] = Math.max(-0.05F, Math.min(1.38F, state.angle[j]));
                }
            }
        }

        // Stored after the simulation so that the next call measures its elapsed time and speed
        // from this frame.
        state.time = time;
        state.x = px;
        state.z = pz;

        // Posing: for each side, the three segments are chained from a fixed root pivot, and the
        // five tip parts are placed at the end of the chain.
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1.0F : 1.0F;
            String prefix = side == 0 ? "right" : "left";
            ModelPart shoulder = side == 0 ? f_102811_ : f_102812_;
            // The three angle fields are passed to JOML rotationZYX as Z, Y and X angles, so this
            // builds the part's rotation, and invert then gives its inverse.
            Quaternionf shoulderInverse = new Quaternionf()
                    .rotationZYX(shoulder.f_104205_, shoulder.f_104204_, shoulder.f_104203_)
                    .invert();
            Quaternionf torso = new Quaternionf().rotationZYX(f_102810_.f_104205_, f_102810_.f_104204_, f_102810_.f_104203_);
            // The start point (±1.40, -0.5, 2.70) matches the pivot that createLayer gives both
            // shoulder_streamer_0 parts.
            Vector3f pivot = new Vector3f(sign * 1.40F, -0.5F, 2.70F);
            Vector3f angles = new Vector3f();
            for (int i = 0; i < 3; i++) {
                float rx = state.angle[side * 3 + i];
                // The base roll per segment is 0.52, 0.38 and 0.16, flipped by side. For side 0
                // (sign -1) that gives +0.52, matching right_shoulder_streamer_0 in createLayer.
                // The sine flutter has an amplitude of 0.012 at rest and 0.047 at speed 1.
                float rz = -sign * (i == 0 ? 0.52F : i == 1 ? 0.38F : 0.16F)
                        + (float) Math.sin(time * 0.17F - i * 0.80F + side) * (0.012F + speed * 0.035F);
                // Equal to shoulderInverse * torso * Rz(rz) * Rx(rx). When composed after the
                // shoulder's own rotation, the shoulder factor cancels and leaves torso * Rz * Rx,
                // so the segment's orientation follows the torso angles, not the shoulder's.
                Quaternionf local = new Quaternionf(shoulderInverse).mul(torso).rotateZ(rz).rotateX(rx);
                // angles is overwritten for every segment. After the loop it still holds the
                // angles of segment 2, which the tips reuse.
                eulerZYX(local, angles);
                // The name built here must match a child name that createLayer(CHEST) adds;
                // renaming either side breaks the lookup.
                ModelPart part = shoulder.m_171324_(prefix + "_shoulder_streamer_" + i);
                part.m_104227_(pivot.x, pivot.y, pivot.z);
                part.m_171327_(angles.x, angles.y, angles.z);
                // Moves the pivot to the end of this segment along its rotated Y axis, by 7 units
                // for segments 0 and 1 and 6 for segment 2. Because the cubes of segments 1 and 2
                // start at -0.5, adjacent cubes overlap.
                pivot.add(local.transform(new Vector3f(0.0F, i == 2 ? 6.0F : 7.0F, 0.0F)));
            }
            // The five tip parts all receive the end point of segment 2 and its angles, matching
            // createLayer, where all five share one pose per side.
            for (String suffix : new String[]{"tip_a", "tip_b", "tip_c", "tip_d", "tip_inner"}) {
                ModelPart tip = shoulder.m_171324_(prefix + "_shoulder_streamer_" + suffix);
                tip.m_104227_(pivot.x, pivot.y, pivot.z);
                tip.m_171327_(angles.x, angles.y, angles.z);
            }
        }
    }

    /**
     * Extracts ZYX Euler angles from a rotation into {@code out}.
     */
    static Vector3f eulerZYX(Quaternionf q, Vector3f out) {
        // Assumes a unit quaternion and returns angles (x, y, z) that rotationZYX(z, y, x) maps
        // back to the same rotation, the order used for shoulder and torso above. For example, a
        // pure X rotation by a, stored as (sin(a/2), 0, 0, cos(a/2)), gives x = atan2(sin a, cos
        // a) = a and y = z = 0.
        float x = q.x;
        float y = q.y;
        float z = q.z;
        float w = q.w;
        // sinY works out to 2(wy - xz), the sine of the middle Y angle.
        float sinY = -2.0F * (x * z - w * y);
        // Near ±90° about Y, the X and Z angles cannot be separated. Past this threshold, the Z
        // angle is set to 0 and the remaining rotation goes into X.
        if (Math.abs(sinY) >= 0.99999F) {
            float r01 = 2.0F * (x * y - w * z);
            float r11 = 1.0F - 2.0F * (x * x + z * z);
            // Y is set exactly to ±π/2 with the sign of sinY, and the remaining rotation in the
            // X-Y plane comes from two matrix terms.
            return out.set((float) Math.atan2(sinY > 0.0F ? r01 : -r01, r11), Math.copySign(1.5707964F, sinY), 0.0F);
        }
        // Standard case: X and Z come from atan2 of rotation-matrix terms built from the
        // quaternion, and Y from asin of sinY, which keeps Y within [-π/2, π/2].
        out.x = (float) Math.atan2(2.0F * (y * z + w * x), 1.0F - 2.0F * (x * x + y * y));
        out.y = (float) Math.asin(sinY);
        out.z = (float) Math.atan2(2.0F * (x * y + w * z), 1.0F - 2.0F * (y * y + z * z));
        return out;
    }

    /**
     * Every slot gets the same seven top-level parts with no cubes of their own, so the tree
     * always carries the names HumanoidModel's constructor receives. Only the slot's own cubes are
     * then added as children.
     */
    public static LayerDefinition createLayer(EquipmentSlot slot) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The arm pivots sit at x = ±5, y = 2 and the leg pivots at x = ±1.9, y = 12, so children
        // of those parts use coordinates relative to those points. hat never gets children.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        PartDefinition rightArm = root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        PartDefinition leftArm = root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        PartDefinition rightLeg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        PartDefinition leftLeg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

        // Each case adds cubes only under the base parts that the same slot's case in copyPoseFrom
        // sets flags for.
        switch (slot) {
            case HEAD -> {
                // The HEAD ornaments hang under head at the back, with z around 4.2 to 5.7. Every
                // piece here except the two sloping folds has a zero pose and places itself
                // through its cube offsets alone.
                head.m_171599_("rear_knot_anchor", CubeListBuilder.m_171558_()
                        .m_171514_(29, 0)
                        .m_171481_(-1.4F, -7.25F, 4.15F, 3.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("connected_silver_stem", CubeListBuilder.m_171558_()
                        .m_171514_(8, 0)
                        .m_171481_(-0.5F, -8.35F, 4.68F, 1.0F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("silver_knot_bridge", CubeListBuilder.m_171558_()
                        .m_171514_(37, 0)
                        .m_171481_(-0.85F, -7.30F, 4.72F, 2.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("small_blue_center", CubeListBuilder.m_171558_()
                        .m_171514_(43, 0)
                        .m_171481_(-0.25F, -7.00F, 5.03F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("narrow_blue_drop", CubeListBuilder.m_171558_()
                        .m_171514_(20, 0)
                        .m_171481_(-0.25F, -6.45F, 4.97F, 0.5F, 1.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The two folds pivot at x = ±0.12 and roll ±0.43633232 about Z. The right cube
                // spans -1.5..0 and the left one 0..1.5, so both extend outward from their pivots
                // as mirror images.
                head.m_171599_("right_sloping_fold", CubeListBuilder.m_171558_()
                        .m_171514_(46, 0)
                        .m_171481_(-1.5F, -0.25F, -0.25F, 1.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(-0.12F, -7.12F, 5.05F, 0.0F, 0.0F, -0.43633232F));
                head.m_171599_("left_sloping_fold", CubeListBuilder.m_171558_()
                        .m_171514_(51, 0)
                        .m_171481_(0.0F, -0.25F, -0.25F, 1.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.12F, -7.12F, 5.05F, 0.0F, 0.0F, 0.43633232F));
                head.m_171599_("right_silver_fold_tip", CubeListBuilder.m_171558_()
                        .m_171514_(23, 0)
                        .m_171481_(-1.67F, -7.00F, 4.90F, 0.5F, 1.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("left_silver_fold_tip", CubeListBuilder.m_171558_()
                        .m_171514_(26, 0)
                        .m_171481_(1.17F, -7.00F, 4.90F, 0.5F, 1.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // Each ribbon stacks without gaps: the root spans y -6.45..-5.95, the long ribbon
                // -5.95..0.05 and the tip 0.05..1.55.
                head.m_171599_("right_ribbon_root", CubeListBuilder.m_171558_()
                        .m_171514_(56, 0)
                        .m_171481_(-1.35F, -6.45F, 4.86F, 1.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("right_long_ribbon", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-1.35F, -5.95F, 4.86F, 1.0F, 6.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("right_blue_ribbon_tip", CubeListBuilder.m_171558_()
                        .m_171514_(12, 0)
                        .m_171481_(-1.35F, 0.05F, 4.86F, 1.0F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("left_ribbon_root", CubeListBuilder.m_171558_()
                        .m_171514_(60, 0)
                        .m_171481_(0.45F, -6.45F, 4.86F, 1.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("left_long_ribbon", CubeListBuilder.m_171558_()
                        .m_171514_(4, 0)
                        .m_171481_(0.45F, -5.95F, 4.86F, 1.0F, 6.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                head.m_171599_("left_blue_ribbon_tip", CubeListBuilder.m_171558_()
                        .m_171514_(16, 0)
                        .m_171481_(0.45F, 0.05F, 4.86F, 1.0F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
            }
            case CHEST -> {
                // CHEST pieces go under body, both arms and both legs. The left-side poses use
                // -0.0F, which equals 0.0F as a rotation.
                body.m_171599_("inner_cross_robe", CubeListBuilder.m_171558_()
                        .m_171514_(22, 0)
                        .m_171481_(-4.2F, -0.42F, -2.3F, 8.5F, 9.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The sleeve spans y -2.35..7.15. The blue cuff covers 6.2..7.2 and the ink cuff
                // 7.2..8.2 directly below it.
                rightArm.m_171599_("right_sleeve", CubeListBuilder.m_171558_()
                        .m_171514_(50, 0)
                        .m_171481_(-3.3F, -2.35F, -2.4F, 4.5F, 9.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_sleeve", CubeListBuilder.m_171558_()
                        .m_171514_(70, 0)
                        .m_171481_(-1.2F, -2.35F, -2.4F, 4.5F, 9.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_cuff_blue", CubeListBuilder.m_171558_()
                        .m_171514_(44, 30)
                        .m_171481_(-3.45F, 6.2F, -2.55F, 4.5F, 1.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_cuff_blue", CubeListBuilder.m_171558_()
                        .m_171514_(64, 30)
                        .m_171481_(-1.05F, 6.2F, -2.55F, 4.5F, 1.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_cuff_ink", CubeListBuilder.m_171558_()
                        .m_171514_(84, 30)
                        .m_171481_(-3.45F, 7.2F, -2.55F, 4.5F, 1.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_cuff_ink", CubeListBuilder.m_171558_()
                        .m_171514_(104, 30)
                        .m_171481_(-1.05F, 7.2F, -2.55F, 4.5F, 1.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                // Shoulder trim is split into upper and lower bands, each with front, outer and
                // back plates around the arm, and the lower band also has small front and outer
                // points.
                rightArm.m_171599_("right_shoulder_upper_front", CubeListBuilder.m_171558_()
                        .m_171514_(39, 38)
                        .m_171481_(-3.4F, -1.8F, -2.62F, 3.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_upper_front", CubeListBuilder.m_171558_()
                        .m_171514_(48, 38)
                        .m_171481_(-0.1F, -1.8F, -2.62F, 3.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_upper_outer", CubeListBuilder.m_171558_()
                        .m_171514_(113, 17)
                        .m_171481_(-3.55F, -1.8F, -2.3F, 0.5F, 1.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_upper_outer", CubeListBuilder.m_171558_()
                        .m_171514_(0, 30)
                        .m_171481_(3.05F, -1.8F, -2.3F, 0.5F, 1.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_upper_back", CubeListBuilder.m_171558_()
                        .m_171514_(57, 38)
                        .m_171481_(-3.4F, -1.8F, 2.48F, 3.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_upper_back", CubeListBuilder.m_171558_()
                        .m_171514_(66, 38)
                        .m_171481_(-0.1F, -1.8F, 2.48F, 3.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_lower_front", CubeListBuilder.m_171558_()
                        .m_171514_(75, 38)
                        .m_171481_(-3.4F, 0.45F, -2.68F, 2.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_lower_front", CubeListBuilder.m_171558_()
                        .m_171514_(82, 38)
                        .m_171481_(0.9F, 0.45F, -2.68F, 2.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_lower_outer", CubeListBuilder.m_171558_()
                        .m_171514_(12, 30)
                        .m_171481_(-3.6F, 0.45F, -2.27F, 0.5F, 1.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_lower_outer", CubeListBuilder.m_171558_()
                        .m_171514_(24, 30)
                        .m_171481_(3.1F, 0.45F, -2.27F, 0.5F, 1.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_lower_back", CubeListBuilder.m_171558_()
                        .m_171514_(89, 38)
                        .m_171481_(-3.4F, 0.45F, 2.5F, 2.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_lower_back", CubeListBuilder.m_171558_()
                        .m_171514_(96, 38)
                        .m_171481_(0.9F, 0.45F, 2.5F, 2.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_lower_front_point", CubeListBuilder.m_171558_()
                        .m_171514_(55, 45)
                        .m_171481_(-2.4F, 1.95F, -2.68F, 1.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_lower_front_point", CubeListBuilder.m_171558_()
                        .m_171514_(59, 45)
                        .m_171481_(1.4F, 1.95F, -2.68F, 1.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightArm.m_171599_("right_shoulder_lower_outer_point", CubeListBuilder.m_171558_()
                        .m_171514_(103, 38)
                        .m_171481_(-3.6F, 1.95F, -0.75F, 0.5F, 0.5F, 1.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftArm.m_171599_("left_shoulder_lower_outer_point", CubeListBuilder.m_171558_()
                        .m_171514_(108, 38)
                        .m_171481_(3.1F, 1.95F, -0.75F, 0.5F, 0.5F, 1.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                // The waist foundation spans y 8.25..11.25. The upper belt 8.35..9.35 and the
                // lower belt 10.3..10.8 sit slightly in front of it on z.
                body.m_171599_("waist_foundation", CubeListBuilder.m_171558_()
                        .m_171514_(52, 17)
                        .m_171481_(-4.35F, 8.25F, -2.62F, 9.0F, 3.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                body.m_171599_("upper_belt_front", CubeListBuilder.m_171558_()
                        .m_171514_(28, 45)
                        .m_171481_(-4.45F, 8.35F, -2.99F, 9.0F, 1.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                body.m_171599_("lower_belt_front", CubeListBuilder.m_171558_()
                        .m_171514_(63, 45)
                        .m_171481_(-4.45F, 10.3F, -3.02F, 9.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                body.m_171599_("right_belt_keeper", CubeListBuilder.m_171558_()
                        .m_171514_(113, 38)
                        .m_171481_(-2.15F, 9.1F, -3.17F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                body.m_171599_("left_belt_keeper", CubeListBuilder.m_171558_()
                        .m_171514_(116, 38)
                        .m_171481_(1.65F, 9.1F, -3.17F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                body.m_171599_("buckle_recessed_mount", CubeListBuilder.m_171558_()
                        .m_171514_(48, 45)
                        .m_171481_(-0.5F, 8.92F, -3.48F, 1.0F, 1.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // Each petal and the blue heart is a 0.5 cube centred on its own pivot and rolled
                // 0.7853982, which is π/4, about Z. The pivots set the four petals around a common
                // centre at y 9.42.
                body.m_171599_("buckle_petal_top", CubeListBuilder.m_171558_()
                        .m_171514_(83, 45)
                        .m_171481_(-0.25F, -0.25F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 8.85F, -3.39F, 0.0F, 0.0F, 0.7853982F));
                body.m_171599_("buckle_petal_right", CubeListBuilder.m_171558_()
                        .m_171514_(86, 45)
                        .m_171481_(-0.25F, -0.25F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(-0.57F, 9.42F, -3.43F, 0.0F, 0.0F, 0.7853982F));
                body.m_171599_("buckle_petal_left", CubeListBuilder.m_171558_()
                        .m_171514_(89, 45)
                        .m_171481_(-0.25F, -0.25F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.57F, 9.42F, -3.47F, 0.0F, 0.0F, 0.7853982F));
                body.m_171599_("buckle_petal_bottom", CubeListBuilder.m_171558_()
                        .m_171514_(92, 45)
                        .m_171481_(-0.25F, -0.25F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 9.99F, -3.51F, 0.0F, 0.0F, 0.7853982F));
                body.m_171599_("buckle_blue_heart", CubeListBuilder.m_171558_()
                        .m_171514_(95, 45)
                        .m_171481_(-0.25F, -0.25F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 9.42F, -3.72F, 0.0F, 0.0F, 0.7853982F));
                // The link, pendant and tip share one pivot and one tilt, and their cubes stack
                // along y from 0 to 1.5, 1.5 to 4.0 and 4.0 to 5.0, so the three tilt as a single
                // piece.
                body.m_171599_("central_pendant_link", CubeListBuilder.m_171558_()
                        .m_171514_(119, 38)
                        .m_171481_(-0.25F, 0.0F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 10.3F, -3.62F, -0.12217305F, 0.0F, 0.0F));
                body.m_171599_("central_jade_pendant", CubeListBuilder.m_171558_()
                        .m_171514_(11, 38)
                        .m_171481_(-0.5F, 1.5F, -0.25F, 1.0F, 2.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 10.3F, -3.62F, -0.12217305F, 0.0F, 0.0F));
                body.m_171599_("central_jade_tip", CubeListBuilder.m_171558_()
                        .m_171514_(52, 45)
                        .m_171481_(-0.25F, 4.0F, -0.25F, 0.5F, 1.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 10.3F, -3.62F, -0.12217305F, 0.0F, 0.0F));
                body.m_171599_("right_hip_flap", CubeListBuilder.m_171558_()
                        .m_171514_(15, 38)
                        .m_171481_(-4.0F, 10.85F, -2.77F, 3.5F, 2.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                body.m_171599_("left_hip_flap", CubeListBuilder.m_171558_()
                        .m_171514_(24, 38)
                        .m_171481_(0.5F, 10.85F, -2.77F, 3.5F, 2.0F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The skirt panels hang under each leg from a pivot at y -1 relative to the leg.
                // Each left panel mirrors the right one's x offset and the signs of its Y and Z
                // rotations.
                rightLeg.m_171599_("right_front_inner_panel", CubeListBuilder.m_171558_()
                        .m_171514_(102, 0)
                        .m_171481_(-1.95F, 0.0F, -0.25F, 2.0F, 11.0F, 0.5F),
                        PartPose.m_171423_(0.0F, -1.0F, -2.52F, -0.06108652F, 0.0F, 0.03490659F));
                leftLeg.m_171599_("left_front_inner_panel", CubeListBuilder.m_171558_()
                        .m_171514_(108, 0)
                        .m_171481_(-0.05F, 0.0F, -0.25F, 2.0F, 11.0F, 0.5F),
                        PartPose.m_171423_(0.0F, -1.0F, -2.52F, -0.06108652F, -0.0F, -0.03490659F));
                rightLeg.m_171599_("right_front_outer_panel", CubeListBuilder.m_171558_()
                        .m_171514_(114, 0)
                        .m_171481_(-2.1F, 0.0F, -0.25F, 2.0F, 11.0F, 0.5F),
                        PartPose.m_171423_(-0.45F, -1.0F, -2.86F, -0.12217305F, 0.0F, 0.20943952F));
                leftLeg.m_171599_("left_front_outer_panel", CubeListBuilder.m_171558_()
                        .m_171514_(120, 0)
                        .m_171481_(0.1F, 0.0F, -0.25F, 2.0F, 11.0F, 0.5F),
                        PartPose.m_171423_(0.45F, -1.0F, -2.86F, -0.12217305F, -0.0F, -0.20943952F));
                rightLeg.m_171599_("right_front_edge_pleat", CubeListBuilder.m_171558_()
                        .m_171514_(20, 17)
                        .m_171481_(-0.35F, 0.0F, -0.25F, 0.5F, 10.5F, 0.5F),
                        PartPose.m_171423_(-2.5F, -0.7F, -2.89F, -0.13962634F, 0.0F, 0.2443461F));
                leftLeg.m_171599_("left_front_edge_pleat", CubeListBuilder.m_171558_()
                        .m_171514_(23, 17)
                        .m_171481_(-0.15F, 0.0F, -0.25F, 0.5F, 10.5F, 0.5F),
                        PartPose.m_171423_(2.5F, -0.7F, -2.89F, -0.13962634F, -0.0F, -0.2443461F));
                rightLeg.m_171599_("right_side_panel", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-0.25F, 0.0F, -2.1F, 0.5F, 11.0F, 4.5F),
                        PartPose.m_171423_(-2.3F, -1.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
                leftLeg.m_171599_("left_side_panel", CubeListBuilder.m_171558_()
                        .m_171514_(11, 0)
                        .m_171481_(-0.25F, 0.0F, -2.1F, 0.5F, 11.0F, 4.5F),
                        PartPose.m_171423_(2.3F, -1.0F, 0.0F, 0.0F, -0.0F, -0.20943952F));
                rightLeg.m_171599_("right_rear_inner_panel", CubeListBuilder.m_171558_()
                        .m_171514_(0, 17)
                        .m_171481_(-1.9F, 0.0F, -0.25F, 4.0F, 11.0F, 0.5F),
                        PartPose.m_171423_(0.0F, -1.0F, 2.62F, 0.12217305F, 0.0F, 0.05235988F));
                leftLeg.m_171599_("left_rear_inner_panel", CubeListBuilder.m_171558_()
                        .m_171514_(10, 17)
                        .m_171481_(-2.1F, 0.0F, -0.25F, 4.0F, 11.0F, 0.5F),
                        PartPose.m_171423_(0.0F, -1.0F, 2.62F, 0.12217305F, -0.0F, -0.05235988F));
                rightLeg.m_171599_("right_rear_outer_fold", CubeListBuilder.m_171558_()
                        .m_171514_(26, 17)
                        .m_171481_(-1.5F, 0.0F, -0.25F, 1.5F, 10.5F, 0.5F),
                        PartPose.m_171423_(-1.0F, -0.8F, 2.85F, 0.15707964F, 0.0F, 0.2268928F));
                leftLeg.m_171599_("left_rear_outer_fold", CubeListBuilder.m_171558_()
                        .m_171514_(31, 17)
                        .m_171481_(0.0F, 0.0F, -0.25F, 1.5F, 10.5F, 0.5F),
                        PartPose.m_171423_(1.0F, -0.8F, 2.85F, 0.15707964F, -0.0F, -0.2268928F));
                rightLeg.m_171599_("right_central_blue_tabard", CubeListBuilder.m_171558_()
                        .m_171514_(90, 0)
                        .m_171481_(-0.05F, 0.0F, -0.25F, 2.0F, 11.5F, 0.5F),
                        PartPose.m_171423_(0.0F, -1.0F, -3.3F, -0.08726646F, 0.0F, -0.01745329F));
                leftLeg.m_171599_("left_central_blue_tabard", CubeListBuilder.m_171558_()
                        .m_171514_(96, 0)
                        .m_171481_(-1.95F, 0.0F, -0.25F, 2.0F, 11.5F, 0.5F),
                        PartPose.m_171423_(0.0F, -1.0F, -3.3F, -0.08726646F, -0.0F, 0.01745329F));
                // Each woven drop and its tassel share a pose: the drop spans y 0..5.5 and the
                // tassel 5.5..7.0 along the same tilted axis, one pair at x = -1.9 and one at x =
                // 1.9.
                body.m_171599_("pendant_woven_drop_0", CubeListBuilder.m_171558_()
                        .m_171514_(124, 30)
                        .m_171481_(-0.25F, 0.0F, -0.25F, 0.5F, 5.5F, 0.5F),
                        PartPose.m_171423_(-1.9F, 10.6F, -3.38F, -0.08726646F, 0.0F, 0.05235988F));
                body.m_171599_("pendant_tassel_0", CubeListBuilder.m_171558_()
                        .m_171514_(122, 38)
                        .m_171481_(-0.25F, 5.5F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(-1.9F, 10.6F, -3.38F, -0.08726646F, 0.0F, 0.05235988F));
                body.m_171599_("pendant_woven_drop_1", CubeListBuilder.m_171558_()
                        .m_171514_(0, 38)
                        .m_171481_(-0.25F, 0.0F, -0.25F, 0.5F, 5.5F, 0.5F),
                        PartPose.m_171423_(1.9F, 10.6F, -3.38F, -0.08726646F, 0.0F, -0.05235988F));
                body.m_171599_("pendant_tassel_1", CubeListBuilder.m_171558_()
                        .m_171514_(125, 38)
                        .m_171481_(-0.25F, 5.5F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(1.9F, 10.6F, -3.38F, -0.08726646F, 0.0F, -0.05235988F));
                // The flying ribbons hang under the legs with fixed poses; animateStreamers never
                // touches them.
                rightLeg.m_171599_("right_flying_ribbon_upper", CubeListBuilder.m_171558_()
                        .m_171514_(36, 30)
                        .m_171481_(-0.5F, 0.0F, -0.25F, 1.0F, 6.0F, 0.5F),
                        PartPose.m_171423_(-2.55F, -0.5F, 2.9F, 0.20943952F, 0.0F, 0.33161256F));
                leftLeg.m_171599_("left_flying_ribbon_upper", CubeListBuilder.m_171558_()
                        .m_171514_(40, 30)
                        .m_171481_(-0.5F, 0.0F, -0.25F, 1.0F, 6.0F, 0.5F),
                        PartPose.m_171423_(2.55F, -0.5F, 2.9F, 0.20943952F, -0.0F, -0.33161256F));
                rightLeg.m_171599_("right_flying_ribbon_tip", CubeListBuilder.m_171558_()
                        .m_171514_(3, 38)
                        .m_171481_(-0.5F, 0.0F, -0.25F, 1.0F, 5.0F, 0.5F),
                        PartPose.m_171423_(-4.5F, 5.0F, 4.18F, 0.17453294F, 0.0F, 0.41887903F));
                leftLeg.m_171599_("left_flying_ribbon_tip", CubeListBuilder.m_171558_()
                        .m_171514_(7, 38)
                        .m_171481_(-0.5F, 0.0F, -0.25F, 1.0F, 5.0F, 0.5F),
                        PartPose.m_171423_(4.5F, 5.0F, 4.18F, 0.17453294F, -0.0F, -0.41887903F));
                // The root bridges sit on the arms at z 2.54, just in front of the streamer start
                // point at z 2.7.
                rightArm.m_171599_("right_streamer_root_bridge", CubeListBuilder.m_171558_()
                        .m_171514_(0, 45)
                        .m_171481_(-3.0F, -1.0F, 2.54F, 3.0F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The names and poses of the streamer and tip parts matter. animateStreamers looks
                // them up by these exact strings and overwrites their positions and rotations on
                // each call, so the poses given here only last until the first such call.
                rightArm.m_171599_("right_shoulder_streamer_0", CubeListBuilder.m_171558_()
                        .m_171514_(81, 17)
                        .m_171481_(-1.5F, 0.0F, -0.25F, 3.0F, 7.5F, 0.5F),
                        PartPose.m_171423_(-1.4F, -0.5F, 2.7F, 0.1F, 0.0F, 0.52F));
                rightArm.m_171599_("right_shoulder_streamer_1", CubeListBuilder.m_171558_()
                        .m_171514_(36, 17)
                        .m_171481_(-1.5F, -0.5F, -0.25F, 3.0F, 8.0F, 0.5F),
                        PartPose.m_171423_(-4.8607845F, 5.544386F, 3.398834F, 0.18F, 0.0F, 0.38F));
                rightArm.m_171599_("right_shoulder_streamer_2", CubeListBuilder.m_171558_()
                        .m_171514_(97, 17)
                        .m_171481_(-1.5F, -0.5F, -0.25F, 3.0F, 6.5F, 0.5F),
                        PartPose.m_171423_(-7.415279F, 11.940012F, 4.652041F, 0.12F, 0.0F, 0.16F));
                // All five right tips share the end pose of segment 2. They differ only in their
                // cube offsets, which lay them out side by side at the tip.
                rightArm.m_171599_("right_shoulder_streamer_tip_a", CubeListBuilder.m_171558_()
                        .m_171514_(98, 45)
                        .m_171481_(-1.25F, 0.0F, -0.25F, 2.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(-8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, 0.16F));
                rightArm.m_171599_("right_shoulder_streamer_tip_b", CubeListBuilder.m_171558_()
                        .m_171514_(8, 45)
                        .m_171481_(-1.25F, 0.5F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(-8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, 0.16F));
                rightArm.m_171599_("right_shoulder_streamer_tip_c", CubeListBuilder.m_171558_()
                        .m_171514_(33, 38)
                        .m_171481_(-0.25F, 0.5F, -0.25F, 0.5F, 2.0F, 0.5F),
                        PartPose.m_171423_(-8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, 0.16F));
                rightArm.m_171599_("right_shoulder_streamer_tip_d", CubeListBuilder.m_171558_()
                        .m_171514_(11, 45)
                        .m_171481_(0.75F, 0.5F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(-8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, 0.16F));
                rightArm.m_171599_("right_shoulder_streamer_tip_inner", CubeListBuilder.m_171558_()
                        .m_171514_(105, 45)
                        .m_171481_(0.25F, 0.5F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(-8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, 0.16F));
                leftArm.m_171599_("left_streamer_root_bridge", CubeListBuilder.m_171558_()
                        .m_171514_(14, 45)
                        .m_171481_(0.0F, -1.0F, 2.54F, 3.0F, 1.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                // The left streamer mirrors the right one: x positions and Z rotations are
                // negated, and X rotations are kept.
                leftArm.m_171599_("left_shoulder_streamer_0", CubeListBuilder.m_171558_()
                        .m_171514_(89, 17)
                        .m_171481_(-1.5F, 0.0F, -0.25F, 3.0F, 7.5F, 0.5F),
                        PartPose.m_171423_(1.4F, -0.5F, 2.7F, 0.1F, 0.0F, -0.52F));
                leftArm.m_171599_("left_shoulder_streamer_1", CubeListBuilder.m_171558_()
                        .m_171514_(44, 17)
                        .m_171481_(-1.5F, -0.5F, -0.25F, 3.0F, 8.0F, 0.5F),
                        PartPose.m_171423_(4.8607845F, 5.544386F, 3.398834F, 0.18F, 0.0F, -0.38F));
                leftArm.m_171599_("left_shoulder_streamer_2", CubeListBuilder.m_171558_()
                        .m_171514_(105, 17)
                        .m_171481_(-1.5F, -0.5F, -0.25F, 3.0F, 6.5F, 0.5F),
                        PartPose.m_171423_(7.415279F, 11.940012F, 4.652041F, 0.12F, 0.0F, -0.16F));
                leftArm.m_171599_("left_shoulder_streamer_tip_a", CubeListBuilder.m_171558_()
                        .m_171514_(108, 45)
                        .m_171481_(-1.25F, 0.0F, -0.25F, 2.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, -0.16F));
                leftArm.m_171599_("left_shoulder_streamer_tip_b", CubeListBuilder.m_171558_()
                        .m_171514_(22, 45)
                        .m_171481_(-1.25F, 0.5F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, -0.16F));
                leftArm.m_171599_("left_shoulder_streamer_tip_c", CubeListBuilder.m_171558_()
                        .m_171514_(36, 38)
                        .m_171481_(-0.25F, 0.5F, -0.25F, 0.5F, 2.0F, 0.5F),
                        PartPose.m_171423_(8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, -0.16F));
                leftArm.m_171599_("left_shoulder_streamer_tip_d", CubeListBuilder.m_171558_()
                        .m_171514_(25, 45)
                        .m_171481_(0.75F, 0.5F, -0.25F, 0.5F, 1.5F, 0.5F),
                        PartPose.m_171423_(8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, -0.16F));
                leftArm.m_171599_("left_shoulder_streamer_tip_inner", CubeListBuilder.m_171558_()
                        .m_171514_(115, 45)
                        .m_171481_(-0.75F, 0.5F, -0.25F, 0.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(8.364314F, 17.820778F, 5.370314F, 0.12F, 0.0F, -0.16F));
            }
            case LEGS -> {
                // LEGS covers each leg with a trouser cube from y -0.3 to 9.7, topped by the ankle
                // fold at 8.9..10.4 and the outer seam, plus a waist band under body.
                rightLeg.m_171599_("right_trouser", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.5F, -0.3F, -2.5F, 5.0F, 10.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_trouser", CubeListBuilder.m_171558_()
                        .m_171514_(21, 0)
                        .m_171481_(-2.5F, -0.3F, -2.5F, 5.0F, 10.0F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightLeg.m_171599_("right_ankle_fold", CubeListBuilder.m_171558_()
                        .m_171514_(56, 0)
                        .m_171481_(-2.12F, 8.9F, -2.12F, 4.0F, 1.5F, 4.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_ankle_fold", CubeListBuilder.m_171558_()
                        .m_171514_(73, 0)
                        .m_171481_(-1.88F, 8.9F, -2.12F, 4.0F, 1.5F, 4.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightLeg.m_171599_("right_outer_seam", CubeListBuilder.m_171558_()
                        .m_171514_(42, 0)
                        .m_171481_(-2.17F, -0.08F, -1.25F, 0.5F, 8.5F, 2.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_outer_seam", CubeListBuilder.m_171558_()
                        .m_171514_(49, 0)
                        .m_171481_(1.67F, -0.08F, -1.25F, 0.5F, 8.5F, 2.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                // The trouser waist is added under body, spanning y 10.9..11.9.
                body.m_171599_("trouser_waist", CubeListBuilder.m_171558_()
                        .m_171514_(90, 0)
                        .m_171481_(-4.08F, 10.9F, -2.08F, 8.0F, 1.0F, 4.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
            }
            case FEET -> {
                // The boot pieces stack within each leg: the upper spans y 9.1..11.6, the toe
                // 10.55..11.55 at the front, and the sole 11.55..12.05 across the full depth.
                rightLeg.m_171599_("right_boot_upper", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.25F, 9.1F, -2.2F, 4.5F, 2.5F, 4.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_boot_upper", CubeListBuilder.m_171558_()
                        .m_171514_(19, 0)
                        .m_171481_(-2.25F, 9.1F, -2.2F, 4.5F, 2.5F, 4.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightLeg.m_171599_("right_boot_toe", CubeListBuilder.m_171558_()
                        .m_171514_(78, 0)
                        .m_171481_(-2.2F, 10.55F, -2.85F, 4.5F, 1.0F, 1.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_boot_toe", CubeListBuilder.m_171558_()
                        .m_171514_(90, 0)
                        .m_171481_(-2.3F, 10.55F, -2.85F, 4.5F, 1.0F, 1.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightLeg.m_171599_("right_boot_sole", CubeListBuilder.m_171558_()
                        .m_171514_(38, 0)
                        .m_171481_(-2.2F, 11.55F, -2.85F, 4.5F, 0.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_boot_sole", CubeListBuilder.m_171558_()
                        .m_171514_(58, 0)
                        .m_171481_(-2.3F, 11.55F, -2.85F, 4.5F, 0.5F, 5.0F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightLeg.m_171599_("right_boot_vamp", CubeListBuilder.m_171558_()
                        .m_171514_(102, 0)
                        .m_171481_(-1.35F, 10.6F, -2.95F, 2.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_boot_vamp", CubeListBuilder.m_171558_()
                        .m_171514_(109, 0)
                        .m_171481_(-1.15F, 10.6F, -2.95F, 2.5F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
                rightLeg.m_171599_("right_heel_blue", CubeListBuilder.m_171558_()
                        .m_171514_(116, 0)
                        .m_171481_(-1.7F, 10.45F, 2.02F, 3.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
                leftLeg.m_171599_("left_heel_blue", CubeListBuilder.m_171558_()
                        .m_171514_(0, 8)
                        .m_171481_(-1.3F, 10.45F, 2.02F, 3.0F, 0.5F, 0.5F),
                        PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.0F, -0.0F));
            }
            // Any slot other than the four armor slots, such as a hand slot, is rejected here, so
            // a layer is only ever built for HEAD, CHEST, LEGS or FEET.
            default -> throw new IllegalArgumentException("Armor slot required");
        }

        // The mesh is passed on with the values 128 and 128. Every texture offset given to
        // m_171514_ above lies within 0..125.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

}
