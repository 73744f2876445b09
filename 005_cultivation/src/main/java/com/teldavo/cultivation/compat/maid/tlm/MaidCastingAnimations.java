/*
 * Drives the maid's cultivation poses on the client. Animations 1 and 2 become magic-casting
 * states with a swing or a looping cast, and animations 4 and up bend the model's bones directly.
 * Each frame both paths read MaidCultivationState through MaidCultivationAccess, and they stop
 * once the current tick reaches animationUntil. pose() turns the state into a Pose of arm angles
 * in degrees plus a blend weight. The Gecko and native rotation hooks then pull each bone's
 * existing rotation toward that pose by the blend weight.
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
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public final class MaidCastingAnimations
    implements IMagicCastingAnimationProvider, ICustomAnimation<Mob> {

    /**
     * SWING plays once for animation 1, while CAST loops for animation 2.
     */
    private static final AnimationBuilder SWING =
        new AnimationBuilder().playOnce("swing_hand");
    private static final AnimationBuilder CAST =
        new AnimationBuilder().loop("use_mainhand");

    public static void registerClient() {
        MaidCultivationClientButton.register();
    }

    @Override
    public IMagicCastingState getMagicCastingState(IMaid maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid.asEntity());
        // With no state, or once animationUntil is not after the current tick, there is no casting
        // state.
        if (state == null || state.animationUntil() <= maid.asEntity().m_9236_().m_46467_())
            return null;
        // Only animations 1 and 2 become casting states; values of 4 and up are handled by pose().
        if (state.animation() != 1 && state.animation() != 2) return null;
        return new CastState(state.animation());
    }

    @Override
    public AnimationBuilder getAnimationBuilder(IMaid maid, IMagicCastingState state) {
        return state instanceof CastState cast && cast.art == 1 ? SWING : CAST;
    }

    @Override
    public int getPriority() {
        return 130;
    }

    /**
     * Holds the animation number: art 1 reports the INSTANT phase and any other value reports
     * CASTING. The cancelled flag is only stored and read back.
     */
    private static final class CastState implements IMagicCastingState {

        final int art;
        boolean cancelled;

        CastState(int art) {
            this.art = art;
        }

        @Override
        public IMagicCastingState.CastingPhase getCurrentPhase() {
            return art == 1 ? IMagicCastingState.CastingPhase.INSTANT
                : IMagicCastingState.CastingPhase.CASTING;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /**
     * Per-arm x, y and z rotations and one elbow angle per side, all in degrees, plus the weight
     * with which the pose overrides the bone's current rotation.
     */
    private record Pose(
        float leftX,
        float leftY,
        float leftZ,
        float rightX,
        float rightY,
        float rightZ,
        float leftElbow,
        float rightElbow,
        float blend
    ) {}

    /**
     * BACK and OPEN mirror the two arms in their y and z angles; RAISED and DOWN keep BACK's left
     * arm and move only the right.
     */
    private static final Pose BACK =
        new Pose(29.0F, 0, -17, 29.0F, 0, 17.0F, -4.0F, -4.0F, 1.0F);
    private static final Pose OPEN =
        new Pose(-18.0F, -10.0F, -78.0F, -18.0F, 10.0F, 78.0F, -12.0F, -12.0F, 1.0F);
    private static final Pose RAISED =
        new Pose(29.0F, 0, -17, -132.0F, -4.0F, 18.0F, -4.0F, -10.0F, 1.0F);
    private static final Pose DOWN =
        new Pose(29.0F, 0, -17, -24.0F, -4.0F, 18.0F, -4.0F, -10.0F, 1.0F);

    /**
     * Applies m_14179_ with amount to each of the eight angles of a and b; blend is passed through
     * as given, not mixed.
     */
    private static Pose mix(Pose a, Pose b, float amount, float blend) {
        return new Pose(
            Mth.m_14179_(amount, a.leftX, b.leftX),
            Mth.m_14179_(amount, a.leftY, b.leftY),
            Mth.m_14179_(amount, a.leftZ, b.leftZ),
            Mth.m_14179_(amount, a.rightX, b.rightX),
            Mth.m_14179_(amount, a.rightY, b.rightY),
            Mth.m_14179_(amount, a.rightZ, b.rightZ),
            Mth.m_14179_(amount, a.leftElbow, b.leftElbow),
            Mth.m_14179_(amount, a.rightElbow, b.rightElbow),
            blend
        );
    }

    /**
     * Returns null unless the state is in animation 4 or higher and its window is still open.
     */
    private static Pose pose(Mob entity) {
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        if (state == null || state.animation() < 4
            || state.animationUntil() <= entity.m_9236_().m_46467_()) return null;
        float tick = entity.m_9236_().m_46467_() -
            state.animationStarted() + Minecraft.m_91087_().getPartialTick();
        float length = Math.max(1L, state.animationUntil() - state.animationStarted());
        // enter rises over the first 16 ticks and exit falls over the last 8. At tick 8 enter is
        // smooth(0.5) = 0.5; with length 100 at tick 96, exit is smooth(4 / 8) = 0.5 and blend is
        // 1 × 0.5 = 0.5.
        float enter = smooth(Mth.m_14036_(tick / 16.0F, 0.0F, 1.0F));
        float exit = smooth(Mth.m_14036_((length - tick) / 8.0F, 0.0F, 1.0F));
        float blend = enter * exit;
        return switch (state.animation()) {
            // Animation 5 raises the right arm from BACK to RAISED between tick 104 and 120; it is
            // weighted by enter only, so it never fades out.
            case 5 -> mix(BACK, RAISED, smooth(Mth
                .m_14036_((tick - 120.0F + 16.0F) / 16.0F, 0.0F, 1.0F)), enter);
            // Animation 6 opens both arms between tick 80 and 100, and 7 lowers the raised right
            // arm over 35 ticks at full weight. 8 and 9 return to BACK over 20 ticks, weighted by
            // exit alone, so they start at full weight.
            case 6 -> mix(BACK, OPEN, smooth(Mth
                .m_14036_((tick - 80.0F) / 20.0F, 0.0F, 1.0F)), blend);
            case 7 -> {
                float phase = smooth(Mth
                    .m_14036_(tick / 35.0F, 0.0F, 1.0F));
                yield mix(RAISED, DOWN, phase, 1.0F);
            }
            case 8 -> mix(OPEN, BACK,
                smooth(Mth.m_14036_(tick / 20.0F, 0.0F, 1.0F)), exit);
            case 9 -> mix(DOWN, BACK,
                smooth(Mth.m_14036_(tick / 20.0F, 0.0F, 1.0F)), exit);
            // Animation 10 holds the right arm near -118 degrees and swings it 5 degrees either
            // way with sin(tick × 1.4). Any other value, 4 included, takes a fixed pose with both
            // arms spread.
            case 10 -> new Pose(0, 0, 0, -118.0F + (float) Math.sin(tick * 1.4F) * 5.0F,
                -12.0F, 18.0F, 0, -22.0F, blend);
            default -> new Pose(-30.0F, -10.0F, -55.0F, -30.0F, 10.0F,
                55.0F, -15.0F, -15.0F, blend);
        };
    }

    /**
     * Smoothstep curve: 0 and 1 map to themselves and 0.25 maps to 0.0625 × 2.5 = 0.15625, so
     * changes begin and end slowly.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static float radians(float degrees) {
        return degrees * (float) (Math.PI / 180.0);
    }

    /**
     * Sets the arm and forearm angles first. For animation 5 and above, except 10, it then closes
     * the mouth, twists the forearms and straightens the body and legs.
     */
    @Override
    public void setGeckoRotationAngles(Mob entity, AnimatedGeoModel model,
        float limbSwing, float limbSwingAmount, float partialTick, float netHeadYaw, float headPitch) {
        Pose pose = pose(entity);
        if (pose == null) return;
        gecko(model, "LeftArm", pose.leftX, pose.leftY, pose.leftZ, pose.blend);
        gecko(model, "RightArm", pose.rightX, pose.rightY, pose.rightZ, pose.blend);
        gecko(model, "LeftForeArm", pose.leftElbow, 0.0F, 0.0F, pose.blend);
        gecko(model, "RightForeArm", pose.rightElbow, 0.0F, 0.0F, pose.blend);
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        if (state == null || state.animation() < 5
            || state.animation() == 10) {
            return;
        }
        closeFoxMouth(model);
        float tick = entity.m_9236_().m_46467_() - state.animationStarted()
            + Minecraft.m_91087_().getPartialTick();
        // left and right scale a 56-degree z twist of each forearm, with opposite signs. Animation
        // 5 removes the right twist as the arm rises, 6 removes both as the arms open, 7 has none
        // on the right, and 8 restores both, 9 only the right, over 20 ticks.
        float left = 1.0F;
        float right = 1.0F;
        switch (state.animation()) {
            case 5 -> right = 1.0F - smooth(Mth
                .m_14036_((tick - 120.0F + 16.0F) / 16.0F, 0.0F, 1.0F));
            case 6 -> left = right = 1.0F - smooth(Mth
                .m_14036_((tick - 80.0F) / 20.0F, 0.0F, 1.0F));
            case 7 -> right = 0.0F;
            case 8 -> left = right = smooth(Mth
                .m_14036_(tick / 20.0F, 0.0F, 1.0F));
            case 9 -> right = smooth(Mth
                .m_14036_(tick / 20.0F, 0.0F, 1.0F));
            default -> {
            }
        }
        // These calls mix from the rotation left by the first forearm pass, so the elbow angle is
        // weighted by blend twice.
        gecko(model, "LeftForeArm", pose.leftElbow, 0.0F, 56.0F * left, pose.blend);
        gecko(model, "RightForeArm", pose.rightElbow, 0.0F, -56.0F * right,
            pose.blend);
        for (String bone : STRAIGHT_BONES) {
            // Reset body and limb bones to a straight posture.
            gecko(model, bone, 0.0F, 0.0F, 0.0F, pose.blend);
        }
    }

    private static final String[] STRAIGHT_BONES = {
        "Arm", "UpBody", "UpperBody", "DownBody", "LeftLeg", "RightLeg",
        "LeftLowerLeg", "RightLowerLeg", "LeftFoot", "RightFoot",
        "LeftHand", "RightHand"
    };

    /**
     * Acts only when the weixiao bone is a direct child of Mouth. It then scales every other child
     * of Mouth to 0, leaving weixiao at scale 1, and sets weixiao's z position to -1.
     */
    private static void closeFoxMouth(AnimatedGeoModel model) {
        AnimatedGeoBone mouth = model.bones().get("Mouth");
        AnimatedGeoBone closed = model.bones().get("weixiao");
        if (mouth == null || closed == null || closed.geoBone().parent() != mouth.geoBone()) return;
        for (AnimatedGeoBone expression : mouth.children()) {
            float scale = expression == closed ? 1.0F : 0.0F;
            expression.setScaleX(scale);
            expression.setScaleY(scale);
            expression.setScaleZ(scale);
        }
        closed.setPositionZ(-1.0F);
    }

    private static void gecko(AnimatedGeoModel model, String name, float x, float y,
                              float z, float blend) {
        AnimatedGeoBone bone = model.bones().get(name);
        if (bone == null) return;
        // X angles are negated here, unlike in nativeBone. Each axis goes through m_14179_ with
        // blend, from the bone's current rotation to the pose angle in radians.
        bone.setRotationX(Mth.m_14179_(blend, bone.getRotationX(), radians(-x)));
        bone.setRotationY(Mth.m_14179_(blend, bone.getRotationY(), radians(y)));
        bone.setRotationZ(Mth.m_14179_(blend, bone.getRotationZ(), radians(z)));
    }

    /**
     * Native models get only the arm angles, plus straight legs for animation 5 and above except
     * 10; the forearm twist and mouth handling are Gecko-only.
     */
    @Override
    public void setRotationAngles(Mob entity,
                                  HashMap<String, ? extends IModelRenderer> boneMap, float limbSwing,
                                  float limbSwingAmount, float partialTick, float netHeadYaw, float headPitch) {
        Pose pose = pose(entity);
        if (pose == null) return;
        nativeBone(boneMap, "armLeft", pose.leftX, pose.leftY, pose.leftZ, pose.blend);
        nativeBone(boneMap, "armRight", pose.rightX, pose.rightY, pose.rightZ, pose.blend);
        MaidCultivationState state = MaidCultivationAccess.find(entity);
        if (state == null || state.animation() < 5
            || state.animation() == 10) {
            return;
        }
        // Straighten the legs of the native model.
        nativeBone(boneMap, "legLeft", 0.0F, 0.0F, 0.0F, pose.blend);
        nativeBone(boneMap, "legRight", 0.0F, 0.0F, 0.0F, pose.blend);
    }

    private static void nativeBone(HashMap<String,
        ? extends IModelRenderer> boneMap, String name, float x, float y, float z, float blend) {
        IModelRenderer bone = boneMap.get(name);
        if (bone == null) return;
        bone.setRotateAngleX(Mth.m_14179_(blend, bone.getRotateAngleX(), radians(x)));
        bone.setRotateAngleY(Mth.m_14179_(blend, bone.getRotateAngleY(), radians(y)));
        bone.setRotateAngleZ(Mth.m_14179_(blend, bone.getRotateAngleZ(), radians(z)));
    }
}
