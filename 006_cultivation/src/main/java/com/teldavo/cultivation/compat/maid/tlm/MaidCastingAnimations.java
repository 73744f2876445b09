/*
 * Drives a maid's body animation on the client from its cultivation and Hantian state, for both
 * GeckoLib models and the native bone map. Codes 1 and 2 in the cultivation state go through the
 * magic-casting hooks as a one-shot swing or a looping cast. Codes 4 and up are turned into arm
 * angles by pose() and written onto bones. Both render hooks check in a fixed order and stop at
 * the first case that applies: meditation, then an active Hantian state, then the cultivation
 * pose. Angles stay in degrees until gecko() or nativeBone() converts and blends them.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.api.animation.ICustomAnimation;
import com.github.tartaricacid.touhoulittlemaid.api.animation.IMagicCastingAnimationProvider;
import com.github.tartaricacid.touhoulittlemaid.api.animation.IMagicCastingState;
import com.github.tartaricacid.touhoulittlemaid.api.animation.IModelRenderer;
import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.teldavo.cultivation.client.CompanionMeditationClient;
import com.teldavo.cultivation.client.hantian.HantianClient;
import com.teldavo.cultivation.client.hantian.HantianPose;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.hantian.HantianAction;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

import org.joml.Matrix4f;

public final class MaidCastingAnimations implements IMagicCastingAnimationProvider, ICustomAnimation<Mob> {
    private static final AnimationBuilder SWING = new AnimationBuilder().playOnce("swing_hand");
    private static final AnimationBuilder CAST = new AnimationBuilder().loop("use_mainhand");

    public static void registerClient() {
        MaidCultivationClientButton.register();
        TlmHeartDemonRenderer.register();
    }

    /**
     * Offers no casting state in these cases: while meditation is blending in, when there is no
     * cultivation state, when the animation's end tick is at or before the current game time, or
     * for any code other than 1 or 2.
     */
    @Override
    public IMagicCastingState getMagicCastingState(IMaid maid) {
        if (CompanionMeditationClient.blend(maid.asEntity()) > 0) return null;
        MaidCultivationState state = MaidCultivationAccess.find(maid.asEntity());
        if (state == null || state.animationUntil() <= maid.asEntity().m_9236_().m_46467_()) return null;
        if (state.animation() != 1 && state.animation() != 2) return null;
        return new CastState(state.animation());
    }

    /**
     * Code 1 plays the hand swing once, while code 2, or a state of another type, gets the looping
     * main-hand cast.
     */
    @Override public AnimationBuilder getAnimationBuilder(IMaid maid, IMagicCastingState state) {
        return state instanceof CastState cast && cast.art == 1 ? SWING : CAST;
    }
    @Override public int getPriority() { return 130; }

    /**
     * Holds the code taken from the cultivation state. Code 1 reports an instant phase and code 2
     * a casting phase, matching the builders chosen above.
     */
    private static final class CastState implements IMagicCastingState {
        final int art;
        boolean cancelled;
        CastState(int art) { this.art = art; }
        @Override public CastingPhase getCurrentPhase() { return art == 1 ? CastingPhase.INSTANT : CastingPhase.CASTING; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void setCancelled(boolean value) { cancelled = value; }
    }

    /**
     * Target angles in degrees for each upper arm on three axes and each elbow on X, plus the
     * weight used to blend them over the bone's current rotation.
     */
    private record Pose(float leftX, float leftY, float leftZ, float rightX, float rightY, float rightZ,
                        float leftElbow, float rightElbow, float blend) {}
    private static final Pose BACK = new Pose(29, 0, -17, 29, 0, 17, -4, -4, 1);
    private static final Pose OPEN = new Pose(-18, -10, -78, -18, 10, 78, -12, -12, 1);
    private static final Pose RAISED = new Pose(29, 0, -17, -132, -4, 18, -4, -10, 1);
    private static final Pose DOWN = new Pose(29, 0, -17, -24, -4, 18, -4, -10, 1);
    /**
     * Interpolates every angle from a to b by t, where 0 gives a and 1 gives b. The blend weight
     * is taken from target rather than interpolated.
     */
    private static Pose mix(Pose a, Pose b, float t, float target) {
        return new Pose(Mth.m_14179_(t, a.leftX, b.leftX), Mth.m_14179_(t, a.leftY, b.leftY),
                Mth.m_14179_(t, a.leftZ, b.leftZ), Mth.m_14179_(t, a.rightX, b.rightX),
                Mth.m_14179_(t, a.rightY, b.rightY), Mth.m_14179_(t, a.rightZ, b.rightZ),
                Mth.m_14179_(t, a.leftElbow, b.leftElbow), Mth.m_14179_(t, a.rightElbow, b.rightElbow), target);
    }

    /**
     * Returns null unless the code is 4 or above and the animation's end tick still lies ahead.
     */
    private static Pose pose(Mob entity) {
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        if (state == null || state.animation() < 4 || state.animationUntil() <= entity.m_9236_().m_46467_()) return null;
        // Counts ticks since the start and adds the partial tick, so motion stays smooth between
        // ticks.
        float age = entity.m_9236_().m_46467_() - state.animationStarted() + Minecraft.m_91087_().getPartialTick();
        // Kept at least one tick, so an end equal to the start cannot give a zero or negative
        // length.
        float duration = Math.max(1L, state.animationUntil() - state.animationStarted());
        // enter eases from 0 to 1 over the first 16 ticks, and exit eases from 1 to 0 over the
        // last 8. With a 100 tick duration at age 96, exit is smooth(0.5) = 0.5.
        float enter = smooth(Mth.m_14036_(age / 16, 0, 1));
        float exit = smooth(Mth.m_14036_((duration - age) / 8, 0, 1));
        float blend = enter * exit;
        return switch (state.animation()) {
            // Code 5 holds the back pose until age 104, then raises the right arm over 16 ticks to
            // finish at 120. It fades in but never fades out.
            case 5 -> mix(BACK, RAISED, smooth(Mth.m_14036_((age - 120 + 16) / 16, 0, 1)), enter);
            // Code 6 opens both arms between ages 80 and 100, weighted by both fades.
            case 6 -> mix(BACK, OPEN, smooth(Mth.m_14036_((age - 80) / 20, 0, 1)), blend);
            // Code 7 sweeps the raised arm down over 35 ticks at full weight from its first frame.
            case 7 -> {
                float sweep = smooth(Mth.m_14036_(age / 35, 0, 1));
                yield mix(RAISED, DOWN, sweep, 1);
            }
            // Codes 8 and 9 return to the back pose over 20 ticks and fade out over the last 8
            // ticks.
            case 8 -> mix(OPEN, BACK, smooth(Mth.m_14036_(age / 20, 0, 1)), exit);
            case 9 -> mix(DOWN, BACK, smooth(Mth.m_14036_(age / 20, 0, 1)), exit);
            // Code 10 holds the right arm up with a sine wobble of 5 degrees either way. Code 4
            // and any unlisted code fall through to the fixed pose below.
            case 10 -> new Pose(0, 0, 0, -118 + (float) Math.sin(age * 1.4F) * 5, -12, 18,
                    0, -22, blend);
            default -> new Pose(-30, -10, -55, -30, 10, 55, -15, -15, blend);
        };
    }
    /**
     * Bone names in the order the Hantian frames are read: the first five take frames 2 to 6, and
     * the last four are forearm and lower-leg slots. The native list has only the first five.
     */
    private static final String[] HANTIAN_GECKO = {"Head", "RightArm", "LeftArm", "RightLeg", "LeftLeg",
            "RightForeArm", "LeftForeArm", "RightForeLeg", "LeftForeLeg"};
    private static final String[] HANTIAN_NATIVE = {"head", "armRight", "armLeft", "legRight", "legLeft"};
    /**
     * Returns false when there is no Hantian state, so callers go on to the cultivation pose.
     * Otherwise it applies every readable slot at full weight and returns true.
     */
    private static boolean hantian(Mob entity, AnimatedGeoModel geo,
            HashMap<String, ? extends IModelRenderer> nativeBones) {
        HantianClient.State state = HantianClient.state(entity);
        if (state == null) return false;
        Matrix4f[] frames = HantianPose.frames(entity, state, Minecraft.m_91087_().m_91296_());
        String[] names = geo == null ? HANTIAN_NATIVE : HANTIAN_GECKO;
        for (int i = 0; i < names.length; i++) {
            Matrix4f f;
            // Slots 0 to 4 read the frame two places further on, so frames 0 and 1 are never used
            // here.
            if (i < 5) f = frames[i + 2];
            else {
                // Guarding bends the forearms, otherwise the lower legs
                boolean guard = state.action() == HantianAction.GUARD;
                // The lower slots need exactly nine frames. Guarding passes only slots 5 and 6,
                // and any other action passes only 7 and 8.
                if (frames.length != 9 || i < 7 != guard) continue;
                // 0 means the right bone and 1 the left; for example, slot 8 gives (8 - 5) % 2 =
                // 1.
                int side = (i - 5) % 2;
                // Makes frame 7 or 8 local to its parent by multiplying it by the inverse of the
                // upper-arm frame (3 or 4) when guarding, or the upper-leg frame (5 or 6)
                // otherwise. The copy keeps the shared array entry from being inverted in place.
                f = new Matrix4f(frames[(guard ? 3 : 5) + side]).invert().mul(frames[7 + side]);
            }
            // Reads Euler angles in degrees from the rotation part. The sine for Y is clamped to
            // -1..1, so asin cannot return NaN from rounding error.
            float x = (float) Math.toDegrees(Math.atan2(f.m12(), f.m22()));
            float y = (float) Math.toDegrees(Math.asin(Mth.m_14036_(f.m02(), -1, 1)));
            float z = (float) -Math.toDegrees(Math.atan2(f.m01(), f.m00()));
            if (geo != null) gecko(geo, names[i], x, y, z, 1);
            else nativeBone(nativeBones, names[i], x, y, z, 1);
        }
        return true;
    }
    /**
     * Smoothstep 3v² - 2v³: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float v) { return v * v * (3 - 2 * v); }
    private static float radians(float v) { return v * 0.017453292F; }

    @Override
    public void setGeckoRotationAngles(Mob entity, AnimatedGeoModel model, float limbSwing, float limbSwingAmount, float age,
                                       float yaw, float pitch) {
        float meditation = CompanionMeditationClient.blend(entity);
        if (meditation > 0) { MaidMeditationPose.geckoPose(model, meditation); return; }
        if (hantian(entity, model, null)) return;
        Pose pose = pose(entity);
        if (pose == null) return;
        gecko(model, "LeftArm", pose.leftX, pose.leftY, pose.leftZ, pose.blend);
        gecko(model, "RightArm", pose.rightX, pose.rightY, pose.rightZ, pose.blend);
        gecko(model, "LeftForeArm", pose.leftElbow, 0, 0, pose.blend);
        gecko(model, "RightForeArm", pose.rightElbow, 0, 0, pose.blend);
        // Codes below 5 and code 10 stop after the arms. The others also close the mouth, twist
        // the forearms and straighten the rest of the body.
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        if (state == null || state.animation() < 5 || state.animation() == 10) return;
        closeFoxMouth(model);
        float ageInPhase = entity.m_9236_().m_46467_() - state.animationStarted() + Minecraft.m_91087_().getPartialTick();
        // Each join scales a 56 degree Z twist on a forearm, where 1 keeps the full twist and 0
        // removes it.
        float leftJoin = 1;
        float rightJoin = 1;
        switch (state.animation()) {
            // Code 5 untwists the right forearm while that arm rises between ages 104 and 120, in
            // step with pose().
            case 5 -> rightJoin = 1 - smooth(Mth.m_14036_((ageInPhase - 120 + 16) / 16, 0, 1));
            case 6 -> leftJoin = rightJoin = 1 - smooth(Mth.m_14036_((ageInPhase - 80) / 20, 0, 1));
            case 7 -> rightJoin = 0;
            // Codes 8 and 9 restore the twist over the same 20 ticks as the return to the back
            // pose.
            case 8 -> leftJoin = rightJoin = smooth(Mth.m_14036_(ageInPhase / 20, 0, 1));
            case 9 -> rightJoin = smooth(Mth.m_14036_(ageInPhase / 20, 0, 1));
        }
        // These calls blend again from the angles the forearm calls above left behind, now adding
        // the twist on Z.
        gecko(model, "LeftForeArm", pose.leftElbow, 0, 56 * leftJoin, pose.blend);
        gecko(model, "RightForeArm", pose.rightElbow, 0, -56 * rightJoin, pose.blend);
        // Eases every listed bone toward zero rotation with the pose's weight.
        for (String name : STRAIGHT_BONES) gecko(model, name, 0, 0, 0, pose.blend);
    }

    private static final String[] STRAIGHT_BONES = {"Arm", "UpBody", "UpperBody", "DownBody",
            "LeftLeg", "RightLeg", "LeftLowerLeg", "RightLowerLeg", "LeftFoot", "RightFoot", "LeftHand", "RightHand"};
    /**
     * Acts only when both bones exist and weixiao is a direct child of Mouth. It then scales every
     * other child of Mouth to zero, leaves weixiao at full size and sets its Z position to -1.
     */
    private static void closeFoxMouth(AnimatedGeoModel model) {
        AnimatedGeoBone mouth = model.bones().get("Mouth");
        AnimatedGeoBone closed = model.bones().get("weixiao");
        if (mouth == null || closed == null || closed.geoBone().parent() != mouth.geoBone()) return;
        for (AnimatedGeoBone expression : mouth.children()) {
            float scale = expression == closed ? 1 : 0;
            expression.setScaleX(scale); expression.setScaleY(scale); expression.setScaleZ(scale);
        }
        closed.setPositionZ(-1);
    }

    /**
     * Blends the bone's current rotation toward the target in radians, where a blend of 1 replaces
     * it outright. X is negated here, unlike in nativeBone(), and a missing bone is skipped.
     */
    private static void gecko(AnimatedGeoModel model, String name, float x, float y, float z, float blend) {
        AnimatedGeoBone bone = model.bones().get(name);
        if (bone == null) return;
        bone.setRotationX(Mth.m_14179_(blend, bone.getRotationX(), radians(-x)));
        bone.setRotationY(Mth.m_14179_(blend, bone.getRotationY(), radians(y)));
        bone.setRotationZ(Mth.m_14179_(blend, bone.getRotationZ(), radians(z)));
    }

    /**
     * Applies the meditation pose even at zero blend, passing whether the maid rides a SeatEntity.
     * After that it follows the GeckoLib order, but poses only the upper arms, and zeroes the legs
     * for codes 5 and above except 10.
     */
    @Override
    public void setRotationAngles(Mob entity, HashMap<String, ? extends IModelRenderer> models,
                                  float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        float meditation = CompanionMeditationClient.blend(entity);
        MaidMeditationPose.nativePose(models, meditation, entity.m_20202_() instanceof SeatEntity);
        if (meditation > 0) return;
        if (hantian(entity, null, models)) return;
        Pose pose = pose(entity);
        if (pose == null) return;
        nativeBone(models, "armLeft", pose.leftX, pose.leftY, pose.leftZ, pose.blend);
        nativeBone(models, "armRight", pose.rightX, pose.rightY, pose.rightZ, pose.blend);
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        if (state != null && state.animation() >= 5 && state.animation() != 10) {
            nativeBone(models, "legLeft", 0, 0, 0, pose.blend);
            nativeBone(models, "legRight", 0, 0, 0, pose.blend);
        }
    }

    /**
     * Blends the same way as gecko() but keeps X unnegated, and skips a name missing from the map.
     */
    private static void nativeBone(HashMap<String, ? extends IModelRenderer> models, String name,
                                   float x, float y, float z, float blend) {
        IModelRenderer bone = models.get(name);
        if (bone == null) return;
        bone.setRotateAngleX(Mth.m_14179_(blend, bone.getRotateAngleX(), radians(x)));
        bone.setRotateAngleY(Mth.m_14179_(blend, bone.getRotateAngleY(), radians(y)));
        bone.setRotateAngleZ(Mth.m_14179_(blend, bone.getRotateAngleZ(), radians(z)));
    }
}
