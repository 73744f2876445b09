/*
 * Builds world-space hand positions and per-bone pose matrices for combat actions by sampling
 * keyframed player animations. Each action maps to an animation file, whose rig is loaded once and
 * cached, and to a clip name inside it. frame() remaps the action's age onto that clip, then can
 * squat the body and swing an arm toward a requested hand height. hand() turns the arm tip into a
 * world point, and the state-based overload blends from the previous pose over the first 3 ticks
 * using blendLocal().
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HantianSockets {

    /**
     * Rig cache keyed by animation file name, so actions that share a file share one loaded rig;
     * clear() empties it and the next rig() call reloads.
     */
    private static final Map<String, MoyuanPose.Rig> RIGS = new ConcurrentHashMap<>();

    private HantianSockets() {}

    /**
     * Several actions share one file, and any action not listed falls through to "grabcombo".
     */
    public static String name(HantianAction action) {
        return switch (action) {
            case PUNCH -> "chongquan";
            case GUARD -> "gedang";
            case DODGE -> "dodge";
            case KICK -> "kick";
            case PLUNGE, LAND -> "groundslam";
            case STOMP -> "shockwave";
            case DASH -> "flashdash";
            case GRAB -> "grabdash";
            case JUMP, AIR_JUMP, GLIDE, AIR_DASH -> "qinggong";
            default -> "grabcombo";
        };
    }

    public static MoyuanPose.Rig rig(HantianAction action) {
        return RIGS.computeIfAbsent(name(action), key -> MoyuanPose.loadResource(
                "/assets/teldavo_cultivation/player_animations/" + key + ".json"));
    }

    /**
     * The clip is chosen inside the rig from name(action); GUARD and GLIDE switch from their enter
     * clip to the looping clip once age passes 6.4 or 7.2.
     */
    public static String clip(HantianAction action, float age, boolean holding) {
        return switch (action) {
            case PUNCH -> "chongquan";
            case KICK -> "kick";
            case HOLD -> "hold";
            case THROW -> "throw";
            case SKY -> holding ? "sky" : "sky_solo";
            case CARRY_DASH -> "carry_dash";
            case PLUNGE, LAND -> "groundslam";
            case STOMP -> "shockwave";
            case JUMP -> "takeoff";
            case AIR_JUMP -> "double_jump";
            case AIR_DASH -> "air_dash";
            case GUARD -> age < 6.4 ? "guard_enter" : "guard_hold";
            case GLIDE -> age < 7.2 ? "glide_enter" : "glide";
            case NONE -> "idle";
            default -> "forward";
        };
    }

    public static Matrix4f[] frame(HantianAction action, float age, boolean slim, boolean holding) {
        String clip = clip(action, age, holding);
        // PLUNGE starts 5 ticks into the slam clip and freezes at 10.5 (age 3 gives 8, age 7 gives
        // 10.5), while LAND plays the same clip from 12 on; GUARD and GLIDE restart the hold clip
        // at zero, so guard age 8 samples "guard_hold" at 1.6.
        if (action == HantianAction.PLUNGE) age = Math.min(10.5F, 5.0F + age);
        if (action == HantianAction.LAND) age += 12.0F;
        if (action == HantianAction.GUARD && age >= 6.4) age -= 6.4;
        if (action == HantianAction.GLIDE && age >= 7.2) age -= 7.2;
        return MoyuanPose.sample(rig(action), clip, age, (name, offset, rotation) -> {
            // Slim-model arms are lowered by 0.03125 before the bone matrices are composed.
            if (slim && (name.equals("right_arm") || name.equals("left_arm"))) offset.y -= 0.03125F;
        });
    }

    public static Matrix4f[] frame(HantianAction action, float age, boolean slim, boolean holding, float handHeight) {
        Matrix4f[] frames = frame(action, age, slim, holding);
        // Only GRAB with a positive height is adjusted; a NaN height also returns the plain frames
        // because the test is negated.
        if (action != HantianAction.GRAB || !(handHeight > 0.0f)) return frames;
        // Smoothstep ramp from age 12 to 20: age 16 gives 0.5, which the cubic keeps at 0.5.
        float amount = Mth.m_14036_((age - 12.0f) / 8.0f, 0.0f, 1.0f);
        amount = amount * amount * (3.0f - 2.0f * amount);
        // Divided by 0.9375 to reach the same model units that hand() scales back out. The squat
        // is full, 0.95 rad, at heights of 0.35 or less, and a height of 0.6 gives 0.5 × 0.95 =
        // 0.475 rad, both times the ramp.
        float desiredY = handHeight / 0.9375f;
        float squat = Mth.m_14036_((0.85f - handHeight) / 0.50f, 0.0f, 1.0f) * 0.95f * amount;
        Vector3f hip = frames[1].getTranslation(new Vector3f());
        // Bones 1 to 4 are rotated about the translation of bone 1, taken as the hip.
        Matrix4f squatPose = new Matrix4f().translation(hip).rotateX(squat).translate(-hip.x, -hip.y, -hip.z);
        for (int bone = 1; bone <= 4; bone++) frames[bone] = new Matrix4f(squatPose).mul(frames[bone]);
        // Swing the arm about the shoulder so the hand reaches the requested height.
        Vector3f shoulder = frames[3].getTranslation(new Vector3f());
        Vector3f wrist = frames[3].transformPosition(new Vector3f(0.0f, -0.56f, 0.0f));
        Vector3f oldUp = new Vector3f(wrist).sub(shoulder);
        float length = oldUp.length();
        // Clamped just inside the arm length so the horizontal part computed below stays above
        // zero.
        float y = Mth.m_14036_(desiredY - shoulder.y, -length * 0.995f, length * 0.995f);
        Vector3f up = new Vector3f(oldUp.x, 0.0f, oldUp.z);
        // Keeps the arm's horizontal heading and uses +z when the arm hangs almost straight down.
        if (up.lengthSquared() < 1.0e-3) up.set(0.0f, 0.0f, 1.0f);
        // Horizontal length is sqrt(length² − y²), so the swung arm keeps its original length.
        up.normalize((float) Math.sqrt(Math.max(1.0e-4, length * length - y * y)));
        up.y = y;
        // Slerping from identity applies only the ramped fraction of the full swing.
        Quaternionf rotation = new Quaternionf().identity().slerp(new Quaternionf().rotationTo(oldUp, up), amount);
        frames[3] = new Matrix4f().translation(shoulder).rotate(rotation).translate(-shoulder.x, -shoulder.y, -shoulder.z).mul(frames[3]);
        return frames;
    }

    public static Vec3 hand(LivingEntity player, HantianAction action, float age, Vec3 forward, boolean holding) {
        Matrix4f[] frames = frame(action, age, false, holding);
        return hand(player, frames, forward);
    }

    public static Vec3 hand(LivingEntity player, HantianAction action, float age, Vec3 forward, boolean holding, float handHeight) {
        return hand(player, frame(action, age, false, holding, handHeight), forward);
    }

    static Vec3 hand(LivingEntity player, HantianCombat.State state, float age) {
        Matrix4f[] frames = frame(state.action, age, false, state.target != null, state.handHeight);
        // During the first 3 ticks the new pose is smoothstepped in from the previous action's
        // frames.
        if (age < 3.0f && state.previous != null) {
            float weight = Math.max(0.0f, Math.min(1.0f, age / 3.0f));
            weight = weight * weight * (3.0f - 2.0f * weight);
            blendLocal(frames, rig(state.action), state.previous, state.previousRig, weight);
        }
        return hand(player, frames, state.direction);
    }

    private static Vec3 hand(LivingEntity player, Matrix4f[] frames, Vec3 forward) {
        // The arm tip (0, −0.56, 0) of bone 3 is mapped to world space: local x along the
        // horizontal right of forward, y straight up and z along forward, each scaled by 0.9375.
        Vector3f local = frames[3].transformPosition(new Vector3f(0.0f, -0.56f, 0.0f));
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        return player.m_20182_().m_82549_(right.m_82490_(local.x * 0.9375))
                .m_82520_(0.0, local.y * 0.9375, 0.0)
                .m_82549_(forward.m_82490_(local.z * 0.9375));
    }

    /**
     * Blends each bone's parent-relative transform by name, so rigs with different bone orders can
     * blend. The raw copy is needed because frames is rewritten in place, and composing with
     * frames[parent] assumes each parent index is lower than its child's. Bones that have no
     * namesake in oldRig keep their new local pose, and translation, rotation and scale are
     * interpolated separately.
     */
    public static void blendLocal(Matrix4f[] frames, MoyuanPose.Rig rig, Matrix4f[] previous, MoyuanPose.Rig oldRig, float amount) {
        Matrix4f[] raw = Arrays.stream(frames).map(Matrix4f::new).toArray(Matrix4f[]::new);
        for (int bone = 0; bone < frames.length; bone++) {
            MoyuanPose.Bone info = rig.bones().get(bone);
            int parent = info.parent();
            Matrix4f localNew = parent < 0 ? new Matrix4f(raw[bone])
                    : new Matrix4f(raw[parent]).invert().mul(raw[bone]);
            int oldIndex = -1;
            for (int oldBone = 0; oldBone < oldRig.bones().size(); oldBone++) {
                if (oldRig.bones().get(oldBone).name().equals(info.name())) {
                    oldIndex = oldBone;
                    break;
                }
            }
            if (oldIndex >= 0) {
                int oldParent = oldRig.bones().get(oldIndex).parent();
                Matrix4f localOld = oldParent < 0 ? new Matrix4f(previous[oldIndex])
                        : new Matrix4f(previous[oldParent]).invert().mul(previous[oldIndex]);
                Vector3f position = localOld.getTranslation(new Vector3f()).lerp(localNew.getTranslation(new Vector3f()), amount);
                Quaternionf rotation = localOld.getUnnormalizedRotation(new Quaternionf()).slerp(localNew.getUnnormalizedRotation(new Quaternionf()), amount);
                localNew = new Matrix4f().translationRotate(position, rotation)
                        .scale(localOld.getScale(new Vector3f()).lerp(localNew.getScale(new Vector3f()), amount));
            }
            frames[bone] = parent < 0 ? localNew : new Matrix4f(frames[parent]).mul(localNew);
        }
    }

    public static void clear() { RIGS.clear(); }
}
