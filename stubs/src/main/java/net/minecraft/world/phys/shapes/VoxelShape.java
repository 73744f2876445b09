// Stand-in for Minecraft's VoxelShape: a block-space shape kept as the list of boxes it is made of.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    /** toAabbs: the boxes of the shape */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** optimize: the stand-in keeps its boxes as they are */
    public VoxelShape m_83296_() {
        return this;
    }

    /** Receives one box of a shape: its lower and upper corner. */
    @FunctionalInterface
    public interface BoxConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    /** forAllBoxes: hands each box of the shape to the consumer */
    public void m_83286_(BoxConsumer consumer) {
        for (AABB box : boxes) {
            consumer.consume(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
        }
    }

    /** max(axis): the highest coordinate of the shape on the axis (0 for an empty shape) */
    public double m_83297_(net.minecraft.core.Direction.Axis axis) {
        if (boxes.isEmpty()) return 0.0;
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> box.f_82291_;
                case Y -> box.f_82292_;
                case Z -> box.f_82293_;
            });
        }
        return max;
    }

    /** bounds: the smallest box holding the whole shape; an empty shape has none */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) bounds = bounds.m_82367_(box);
        return bounds;
    }

    /** move: the shape shifted by the offset */
    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.m_82386_(x, y, z));
        return new VoxelShape(moved);
    }

    /**
     * clip: where the segment from start to end first meets the shape placed at the block
     * position, with the face it enters through; null when it misses. A start inside the shape
     * hits at the start itself (inside).
     */
    public net.minecraft.world.phys.BlockHitResult m_83220_(net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 end, net.minecraft.core.BlockPos pos) {
        double[] from = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] delta = {end.f_82479_ - from[0], end.f_82480_ - from[1], end.f_82481_ - from[2]};
        double best = Double.POSITIVE_INFINITY;
        int bestAxis = -1;
        for (AABB local : boxes) {
            AABB box = local.m_82338_(pos);
            double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
            double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
            double enter = 0.0, exit = 1.0;
            int axis = -1;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(delta[a]) < 1.0E-12) {
                    if (from[a] < min[a] || from[a] > max[a]) miss = true;
                    continue;
                }
                double t1 = (min[a] - from[a]) / delta[a], t2 = (max[a] - from[a]) / delta[a];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    axis = a;
                }
                exit = Math.min(exit, far);
                if (enter > exit) miss = true;
            }
            if (!miss && enter < best) {
                best = enter;
                bestAxis = axis;
            }
        }
        if (bestAxis < 0 && best == Double.POSITIVE_INFINITY) return null;
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(from[0] + delta[0] * best,
                from[1] + delta[1] * best, from[2] + delta[2] * best);
        if (bestAxis < 0) {
            net.minecraft.core.Direction facing = net.minecraft.core.Direction.m_122366_(-delta[0], -delta[1], -delta[2]);
            return new net.minecraft.world.phys.BlockHitResult(at, facing, pos, true);
        }
        net.minecraft.core.Direction face = switch (bestAxis) {
            case 0 -> delta[0] > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
            case 1 -> delta[1] > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
            default -> delta[2] > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
        };
        return new net.minecraft.world.phys.BlockHitResult(at, face, pos, false);
    }

    /** isEmpty (readable name) */
    public boolean isEmpty() {
        return m_83281_();
    }
}
