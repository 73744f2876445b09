/*
 * Poses humanoid model parts from rig matrices worked out from each entity's hantian action state,
 * and can undo that pose later. apply first calls reset, then stores each part's current pose and
 * two model fields in SAVED. It then computes the frames, writes them into the parts through
 * orient, and records a Binding. reset later restores exactly what was stored. frames turns the
 * clip frames from authoredFrames toward the movement or look direction, and authoredFrames picks
 * the clip and blends in the previous rig. Both maps have weak keys, so a model that is no longer
 * referenced elsewhere leaves them.
 */
package com.teldavo.cultivation.client.hantian;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.hantian.HantianAction;
import com.teldavo.cultivation.hantian.HantianMovement;
import com.teldavo.cultivation.hantian.HantianSockets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HantianPose {
    private HantianPose() {}

    /**
     * Captured by apply with the frames after any turn, and shared between models by copy.
     */
    public record Binding(LivingEntity player, HantianAction action, Matrix4f[] frames, boolean slim) {}

    /**
     * parts and poses are parallel arrays, so poses[i] is the pose parts[i] had before apply
     * changed it.
     */
    private record Saved(ModelPart[] parts, PartPose[] poses, float attack, boolean crouching) {}

    private static final Map<HumanoidModel<?>, Saved> SAVED = new WeakHashMap<>();
    private static final Map<HumanoidModel<?>, Binding> BINDINGS = new WeakHashMap<>();

    public static Binding binding(HumanoidModel<?> model) {
        return BINDINGS.get(model);
    }

    /**
     * Always drops the binding, but restores parts and fields only if apply stored them, so a
     * second call does nothing more.
     */
    public static void reset(HumanoidModel<?> model) {
        BINDINGS.remove(model);
        Saved saved = SAVED.remove(model);
        if (saved == null) return;
        for (int i = 0; i < saved.parts.length; i++) saved.parts[i].m_171322_(saved.poses[i]);
        model.f_102608_ = saved.attack;
        model.f_102817_ = saved.crouching;
    }

    public static Matrix4f[] frames(LivingEntity entity, HantianClient.State state, float partial) {
        Matrix4f[] frames = authoredFrames(entity, state, partial);
        // Dodge clips are already chosen relative to the look direction in authoredFrames, and
        // opponent-tracking mobs keep their authored facing, so neither is turned.
        if (state.action() == HantianAction.DODGE || (entity instanceof Mob && state.action().tracksOpponent())) {
            return frames;
        }
        // Turn the authored frames to face the movement or look direction relative to the body yaw
        float yaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        Vec3 direction = state.action().tracksOpponent() || state.action() == HantianAction.GLIDE
            ? entity.m_20154_() : state.packet.direction();
        // While a grab has not yet gripped and the target resolves to a living entity, the clip
        // faces the pursuit direction instead.
        if (state.action() == HantianAction.GRAB && !state.gripped
            && entity.m_9236_().m_6815_(state.target) instanceof LivingEntity pursuit) {
            direction = HantianMovement.grabDirection(entity, pursuit);
        }
        // Heading from atan2(x, z) plus the yaw in radians; for example, direction (1, 0, 0) at
        // yaw 0 gives turn = π/2.
        float turn = (float) Math.atan2(direction.f_82479_, direction.f_82481_) + yaw * 3.1415927F / 180.0F;
        Matrix4f rotation = new Matrix4f().rotationY(turn);
        // Each frame is premultiplied by its own copy of the rotation, so the turn applies on top
        // of the authored transform; the array is changed in place.
        for (int i = 0; i < frames.length; i++) frames[i] = new Matrix4f(rotation).mul(frames[i]);
        return frames;
    }

    public static Matrix4f[] authoredFrames(LivingEntity entity, HantianClient.State state, float partial) {
        boolean slim = entity instanceof AbstractClientPlayer avatar && avatar.m_108564_().equals("slim");
        float age = state.age(partial);
        HantianAction action = state.action();
        // For 5.6 age units after state.guardHit, the guard_hit clip replaces the normal guard
        // frames.
        Matrix4f[] frames = action == HantianAction.GUARD && age - state.guardHit < 5.6F
                ? MoyuanPose.sample(HantianSockets.rig(action), "guard_hit", age - state.guardHit)
                : HantianSockets.frame(action, age, slim, state.gripped, state.packet.handHeight());
        if (action == HantianAction.DODGE) {
            // Pick the dodge clip from the quadrant of the dodge direction relative to the look direction
            Vec3 yaw = entity.m_20154_();
            double angle = Math.atan2(state.packet.direction().f_82479_, state.packet.direction().f_82481_)
                    - Math.atan2(yaw.f_82479_, yaw.f_82481_);
            // Rounds the angle to the nearest quarter turn and wraps it into 0..3; for example,
            // -π/2 gives round(-1) = -1, floorMod gives 3, which selects right, and 3π/2 also
            // gives 3.
            int quadrant = Math.floorMod((int) Math.round(angle / (Math.PI / 2.0)), 4);
            String clip = switch (quadrant) {
                case 1 -> "left";
                case 2 -> "back";
                case 3 -> "right";
                default -> "forward";
            };
            frames = MoyuanPose.sample(HantianSockets.rig(action), clip, age);
        }
        // Cross-fades from the previous rig over the first 3 age units with smoothstep; for
        // example, age 0.75 gives u = 0.25 and a weight of 0.15625, and age 1.5 gives 0.5.
        if (state.previous != null && state.previousRig != null && age < 3.0F) {
            float u = Math.max(0.0F, Math.min(1.0F, age / 3.0F));
            u = u * u * (3.0F - 2.0F * u);
            HantianSockets.blendLocal(frames, HantianSockets.rig(action),
                    state.previous, state.previousRig, u);
        }
        return frames;
    }

    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        LivingEntity player = entity;
        HantianClient.State state = HantianClient.state(player);
        if (state == null) return;
        // Resetting first means the stored poses are the model's own and not a pose left over from
        // the last apply.
        reset(model);
        List<ModelPart> all = new ArrayList<>(List.of(model.f_102810_, model.f_102808_, model.f_102809_,
                model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_));
        if (model instanceof PlayerModel<?> playerModel) {
            all.addAll(List.of(playerModel.f_103378_, playerModel.f_103375_, playerModel.f_103374_,
                    playerModel.f_103377_, playerModel.f_103376_));
        }
        ModelPart[] parts = all.toArray(ModelPart[]::new);
        PartPose[] old = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) old[i] = parts[i].m_171308_();
        // Stored before any part is changed, so reset can undo everything below.
        SAVED.put(model, new Saved(parts, old, model.f_102608_, model.f_102817_));

        Matrix4f[] frames = frames(player, state, Minecraft.m_91087_().m_91296_());
        // For nine-frame rigs other than guard, the arms move 1 pixel sideways and 2 pixels along
        // the frame's local y after orient's scaling.
        boolean shifted = frames.length == 9 && state.action() != HantianAction.GUARD;
        orient(model.f_102810_, new Matrix4f(frames[1]).translate(0, 0.75F, 0));
        orient(model.f_102808_, frames[2]);
        orient(model.f_102811_, shifted ? new Matrix4f(frames[3]).translate(0.0625F, -0.125F, 0) : frames[3]);
        orient(model.f_102812_, shifted ? new Matrix4f(frames[4]).translate(-0.0625F, -0.125F, 0) : frames[4]);
        orient(model.f_102813_, frames[5]);
        orient(model.f_102814_, frames[6]);
        model.f_102813_.f_104200_ += 0.1F;
        model.f_102814_.f_104200_ -= 0.1F;
        model.f_102809_.m_104315_(model.f_102808_);
        // Both fields are overwritten here and restored from the Saved record by reset.
        model.f_102608_ = 0;
        model.f_102817_ = false;
        if (model instanceof PlayerModel<?> playerModel) {
            playerModel.f_103378_.m_104315_(model.f_102810_);
            playerModel.f_103375_.m_104315_(model.f_102811_);
            playerModel.f_103374_.m_104315_(model.f_102812_);
            playerModel.f_103377_.m_104315_(model.f_102813_);
            playerModel.f_103376_.m_104315_(model.f_102814_);
        }
        // slim is worked out again the same way as in authoredFrames, from the client player's
        // model name.
        BINDINGS.put(model, new Binding(player, state.action(), frames,
            player instanceof AbstractClientPlayer avatar && avatar.m_108564_().equals("slim")));
    }

    // Converts a rig matrix (block units, y up) into a model part's pixel position and Euler rotation
    private static void orient(net.minecraft.client.model.geom.ModelPart part, Matrix4f matrix) {
        Vector3f offset = matrix.getTranslation(new Vector3f());
        // Blocks become pixels with y measured down from 24 and z flipped; for example, offset (0,
        // 1.5, 0) gives pixel y 0.
        part.m_104227_(16.0F * offset.x, 24.0F - 16.0F * offset.y, -16.0F * offset.z);
        // The asin input is clamped because floating-point error can push m02 slightly past ±1,
        // which would yield NaN.
        part.m_171327_((float) Math.atan2(matrix.m12(), matrix.m22()),
            (float) Math.asin(Math.max(-1.0F, Math.min(1.0F, matrix.m02()))),
            (float) Math.atan2(-matrix.m01(), matrix.m00()));
    }

    /**
     * Mirrors the binding of from onto to, or removes to's binding when from has none; saved poses
     * are not copied.
     */
    public static void copy(HumanoidModel<?> from, HumanoidModel<?> to) {
        Binding binding = BINDINGS.get(from);
        if (binding == null) BINDINGS.remove(to);
        else BINDINGS.put(to, binding);
    }

    public static void finish(Entity owner) {
        // Iterates over a copy of the keys because reset removes entries during the loop; owner is
        // matched by identity.
        for (HumanoidModel<?> model : new ArrayList<>(BINDINGS.keySet())) {
            if (BINDINGS.get(model).player == owner) reset(model);
        }
    }

    public static void clear() {
        // Restores every model that still has saved poses, then clears bindings left by copy,
        // which have no saved state.
        for (HumanoidModel<?> model : new ArrayList<>(SAVED.keySet())) reset(model);
        BINDINGS.clear();
        HantianSockets.clear();
    }
}
