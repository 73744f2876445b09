/*
 * Turns a siege machine's block-entity state into a named animation clip with a tick offset, and
 * samples the operator rig to find where the operator stands. frame picks the clip from the time
 * since firing and from the reload or charge state. operatorRoot converts those ticks to seconds,
 * wraps or clamps them by the clip's loop flag, then interpolates the root keyframes. Rigs are
 * cached per name after their first load.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** 将机关状态映射到模型动画片段。 */
public final class SiegeAnimation {

    /**
     * Ticks can be fractional because frame adds the partial tick to the game time.
     */
    public record Frame(String clip, float ticks) {}

    private static final Map<String, MoyuanPose.Rig> RIGS = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent loads each rig name from its resource path once and reuses the stored result
     * after that.
     */
    public static MoyuanPose.Rig rig(String name) { return RIGS.computeIfAbsent(name, n -> MoyuanPose.loadResource("/assets/teldavo_cultivation/siege/" + n + ".json")); }

    /** 返回操作者根骨骼在机关局部坐标中的位置（方块单位）；不叠加装置的旋转和位置。 */
    public static Vec3 operatorRoot(SiegeKind kind, Frame frame) {
        MoyuanPose.Rig operator = rig(kind.id + "_operator");
        MoyuanPose.Clip clip = operator.clips().get(frame.clip());
        // Converts at 20 ticks per second, so 30 ticks gives 1.5 s; negative, NaN or infinite
        // ticks become 0.
        float time = Float.isFinite(frame.ticks()) ? Math.max(0F, frame.ticks() / 20F) : 0F;
        // Looping clips wrap, so 1.5 s in a 1 s clip gives 0.5 s; other clips hold their last
        // pose.
        time = clip.loop() ? time % clip.seconds() : Math.min(time, clip.seconds());
        // The clip name must exist in the operator rig, and only the first track's position curve
        // is sampled.
        MoyuanPose.Curve curve = clip.tracks().get(0).position();
        float[] times = curve.time(); Vector3f[] values = curve.values(); Vector3f position = new Vector3f();
        // With sorted times {0,1}, y values 0 and 4, and time 0.25, binarySearch returns -2,
        // giving insertion point 1 and lerp 0.25, so y=1; points outside the range clamp to the
        // end keys.
        if (times.length > 0) { int i = Arrays.binarySearch(times, time); if (i >= 0) position.set(values[i]);
            else { i = -i - 1; if (i == 0) position.set(values[0]); else if (i == times.length) position.set(values[i - 1]); else position.set(values[i - 1]).lerp(values[i], (time - times[i - 1]) / (times[i] - times[i - 1])); } }
        // Adds the first bone's rest position, then divides by 16 to turn model units into blocks.
        position.add(operator.bones().get(0).position()).div(16F);
        return new Vec3(position.x, position.y, position.z);
    }

    public static Frame frame(SiegeBlockEntity be, float partial) {
        // Uses the level's game time plus the partial tick, or 0 when the entity has no level.
        double now = be.m_58904_() == null ? 0D : be.m_58904_().m_46467_() + (double) partial;
        float fire = (float) (now - be.fireStarted);
        // The fire clip runs for 106 ticks on a trebuchet and 32 ticks on other kinds.
        if (fire >= 0F && fire < (be.kind() == SiegeKind.TREBUCHET ? 106F : 32F)) return new Frame("fire", fire);
        // After firing, a trebuchet plays cock from tick 106 to 214 and then load until 390;
        // fire=250 gives load at 36.
        if (be.kind() == SiegeKind.TREBUCHET && fire >= 106F && fire < 390F) return fire < 214F ? new Frame("cock", fire - 106F) : new Frame("load", fire - 214F);
        // Charge ticks count up to 24 at readyAt: with 10 ticks remaining the clip is at 14, and
        // earlier values clamp at 0.
        if (be.kind().spirit) return be.qi == 0 ? new Frame("idle", (float) now) : now < be.readyAt ? new Frame("charge", Math.max(0F, 24F - (float) (be.readyAt - now))) : new Frame("charged", (float) now);
        // Idle-style clips get the absolute time, so looping clips keep playing without a reset.
        return new Frame(now < be.readyAt ? "empty" : "ready", (float) now);
    }
}
