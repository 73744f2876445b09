/*
 * Computes Meng Po's pose outside the renderer. sample evaluates every bone's keyframe tracks from
 * MengPoPoseData at a time given in ticks. world chains the bone transforms from the model root
 * down to one bone into a matrix. socket, rayBowl and hitsBowl use that matrix to place staff and
 * bowl points in world space, or to bring world points into the bowl's local space. Bone positions
 * and socket points are in sixteenths of a block.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Keyframe sampler and forward kinematics for Meng Po's bones. */
public final class MengPoPose {

    /**
     * rotation holds radians after sample; visible is false when the bone or any ancestor has zero
     * scale.
     */
    public record Transform(Vec3 position, Vec3 rotation, Vec3 scale, boolean visible) {}
    public record Frame(List<Transform> bones) {}

    private static final Vec3 ONE = new Vec3(1.0, 1.0, 1.0);

    private MengPoPose() {}

    public static Frame sample(int action, double ticks) {
        MengPoPoseData.Clip clip = MengPoPoseData.clip(MengPoAnimation.sanitize(action));
        // Ticks become seconds at 20 ticks per second; NaN, infinite or negative times start the
        // clip at 0.
        double seconds = Double.isFinite(ticks) ? Math.max(0.0, ticks / 20.0) : 0.0;
        // Looping clips wrap and the others hold their last frame: a 2-second loop sampled at 50
        // ticks reads 0.5 seconds, while a one-shot clip reads 2.0.
        seconds = clip.loop() ? seconds % clip.seconds() : Math.min(seconds, clip.seconds());
        List<Transform> results = new ArrayList<>(30);
        for (int index = 0; index < MengPoPoseData.bones().size(); index++) {
            MengPoPoseData.Bone bone = MengPoPoseData.bones().get(index);
            MengPoPoseData.Tracks tracks = clip.tracks().get(index);
            Vec3 rest = bone.position();
            Vec3 position = rest.m_82549_(tracks.position().sample(seconds, Vec3.f_82478_));
            Vec3 rotationDegrees = bone.rotation().m_82549_(
                    tracks.rotation().sample(seconds, Vec3.f_82478_));
            Vec3 scale = tracks.scale().sample(seconds, ONE);
            // Parents must come before their children in the bone list, because a child's
            // visibility reads the parent's entry already built in results.
            boolean visible = Math.abs(scale.f_82479_ * scale.f_82480_ * scale.f_82481_) > 1.0e-9
                    && (bone.parent() < 0 || results.get(bone.parent()).visible());
            // Rotation is the rest value plus the track offset, converted from degrees to radians
            // here.
            results.add(new Transform(position, rotationDegrees.m_82490_(Math.PI / 180.0),
                    scale, visible));
        }
        return new Frame(List.copyOf(results));
    }

    public static Vec3 staffTip(int action, double ticks, float bodyYaw, Vec3 modelRoot) {
        return socket(action, ticks, bodyYaw, modelRoot,
                MengPoPoseData.staff(), MengPoPoseData.staffTip());
    }

    public static Vec3 staffGroundTip(int action, double ticks, float bodyYaw, Vec3 modelRoot) {
        return socket(action, ticks, bodyYaw, modelRoot,
                MengPoPoseData.staff(), MengPoPoseData.staffGroundTip());
    }

    public static Vec3 bowlCenter(int action, double ticks, float bodyYaw, Vec3 modelRoot) {
        return socket(action, ticks, bodyYaw, modelRoot, MengPoPoseData.bowl(),
                MengPoPoseData.bowlMin().m_82549_(MengPoPoseData.bowlMax()).m_82490_(0.5));
    }

    /** Intersects a world-space ray with the posed bowl and returns the world-space hit point. */
    public static Optional<Vec3> rayBowl(int action, double ticks, float bodyYaw, Vec3 modelRoot,
            Vec3 start, Vec3 end) {
        Frame frame = sample(action, ticks);
        int bowl = MengPoPoseData.bowl();
        Transform transform = frame.bones().get(bowl);
        if (!transform.visible() || !finite(start) || !finite(end) || !Float.isFinite(bodyYaw))
            return Optional.empty();
        Matrix4d world = world(frame, bowl, bodyYaw, modelRoot);
        Matrix4d inverse = new Matrix4d(world).invert();
        Vec3 localStart = transform(inverse, start);
        Vec3 localEnd = transform(inverse, end);
        // The bowl box is stored in pixels, so 0.0625 turns it into blocks; the box is then grown
        // by 1/64 of a block on each side.
        AABB bounds = new AABB(MengPoPoseData.bowlMin().m_82490_(0.0625),
                MengPoPoseData.bowlMax().m_82490_(0.0625)).m_82400_(0.015625);
        // A ray starting inside the bowl hits at its start; otherwise the first entry point is
        // mapped back into world space.
        Optional<Vec3> localHit = bounds.m_82390_(localStart) ? Optional.of(localStart)
                : bounds.m_82371_(localStart, localEnd);
        return localHit.map(point -> transform(world, point));
    }

    public static boolean hitsBowl(int action, double ticks, float bodyYaw, Vec3 modelRoot, Vec3 world) {
        Frame frame = sample(action, ticks);
        int bowl = MengPoPoseData.bowl();
        if (!frame.bones().get(bowl).visible()) return false;
        Matrix4d inverse = world(frame, bowl, bodyYaw, modelRoot).invert();
        // The world point is moved into the bowl's local frame and tested against the same grown
        // box that rayBowl uses.
        Vec3 local = transform(inverse, world);
        AABB bounds = new AABB(
                MengPoPoseData.bowlMin().m_82490_(0.0625),
                MengPoPoseData.bowlMax().m_82490_(0.0625)).m_82400_(0.015625);
        return bounds.m_82390_(local);
    }

    private static Vec3 socket(int action, double ticks, float bodyYaw, Vec3 modelRoot,
            int bone, Vec3 localPixels) {
        Frame frame = sample(action, ticks);
        Matrix4d world = world(frame, bone, bodyYaw, modelRoot);
        // Socket points are given in pixels and scaled to blocks before the bone matrix places
        // them.
        return transform(world, localPixels.m_82490_(0.0625));
    }

    private static Matrix4d world(Frame frame, int boneIndex, float bodyYaw, Vec3 modelRoot) {
        // Ancestors are collected from the bone up to the root, whose parent is negative; the
        // array holds at most 30 of them.
        int[] chain = new int[30];
        int count = 0;
        for (int cursor = boneIndex; cursor >= 0;
                cursor = MengPoPoseData.bones().get(cursor).parent()) {
            chain[count++] = cursor;
        }
        Matrix4d result = new Matrix4d()
                .translation(modelRoot.f_82479_, modelRoot.f_82480_, modelRoot.f_82481_)
                .rotateY(Math.toRadians(180.0 - bodyYaw));
        // Applied from the root down: each bone translates by its position in blocks, rotates with
        // rotateZYX taking its Z, Y and X angles, then scales, so each child inherits every
        // parent's transform.
        for (int cursor = count - 1; cursor >= 0; cursor--) {
            Transform transform = frame.bones().get(chain[cursor]);
            Vec3 position = transform.position();
            Vec3 rotation = transform.rotation();
            Vec3 scale = transform.scale();
            result.translate(position.f_82479_ / 16.0, position.f_82480_ / 16.0,
                    position.f_82481_ / 16.0)
                    .rotateZYX(rotation.f_82481_, rotation.f_82480_, rotation.f_82479_)
                    .scale(scale.f_82479_, scale.f_82480_, scale.f_82481_);
        }
        return result;
    }

    private static Vec3 transform(Matrix4d matrix, Vec3 value) {
        Vector3d output = matrix.transformPosition(
                new Vector3d(value.f_82479_, value.f_82480_, value.f_82481_));
        return new Vec3(output.x, output.y, output.z);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
