/*
 * Computes, without side effects, where a panel above an entity or a segmented body should sit.
 * Box anchors take the horizontal centre of the entity's bounding box and lift its top by
 * Y_OFFSET. Spine anchors average the segment points horizontally and lift the highest one by a
 * caller-given offset; interpolateSpine blends two frames of segments for that input. Non-finite
 * input yields null or an empty list instead of a point.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared, side-effect-free geometry for candidate overhead panels. */
public final class OverheadPanelAnchor {
    public static final double Y_OFFSET = 0.72;

    private OverheadPanelAnchor() {}

    public static boolean usesCollisionTop(@Nullable BeastLineage renderedLineage) {
        // Returns true for null as well as for the two listed lineages.
        return renderedLineage == null || renderedLineage == BeastLineage.QINGLONG || renderedLineage == BeastLineage.BAISHE;
    }

    @Nullable public static Vec3 spinePosition(List<Vec3> segments, double yOffset) {
        // Fewer than two segments or a non-finite offset gives null, and any non-finite segment
        // aborts the whole result.
        if (segments == null || segments.size() < 2 || !Double.isFinite(yOffset)) return null;
        double x = 0, z = 0, top = Double.NEGATIVE_INFINITY;
        for (Vec3 segment : segments) {
            if (!finite(segment)) return null;
            // Each term is divided by the size as it is added, so three segments with f_82479_ 0,
            // 3 and 6 give 0 + 1 + 2 = 3.
            x += segment.f_82479_ / segments.size();
            z += segment.f_82481_ / segments.size();
            top = Math.max(top, segment.f_82480_);
        }
        Vec3 anchor = new Vec3(x, top + yOffset, z);
        // Finite inputs can still sum to an infinity, so the anchor is checked again.
        return finite(anchor) ? anchor : null;
    }

    public static List<Vec3> interpolateSpine(List<Vec3> previous, List<Vec3> current, float partialTick) {
        // Lists of different sizes or a non-finite tick give an empty list rather than a partial
        // blend.
        if (previous.size() != current.size() || !Float.isFinite(partialTick)) return List.of();
        // A tick of 1.5 is clamped to 1 and -0.2 to 0.
        float alpha = Math.max(0.0F, Math.min(1.0F, partialTick));
        List<Vec3> interpolated = new ArrayList<>(current.size());
        for (int i = 0; i < current.size(); i++) {
            Vec3 before = previous.get(i);
            Vec3 after = current.get(i);
            if (!finite(before) || !finite(after)) return List.of();
            // before is passed 1 - alpha and after is passed alpha through m_82490_, and the two
            // results are joined with m_82549_.
            interpolated.add(before.m_82490_(1.0F - alpha).m_82549_(after.m_82490_(alpha)));
        }
        return interpolated;
    }

    private static boolean finite(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    public static Vec3 worldPosition(Entity entity) {
        AABB bounds = entity.m_20191_();
        return new Vec3((bounds.f_82288_ + bounds.f_82291_) * 0.5,
                bounds.f_82292_ + Y_OFFSET,
                (bounds.f_82290_ + bounds.f_82293_) * 0.5);
    }

    public static Vec3 relativePosition(Entity entity) {
        // The same anchor, expressed relative to the entity's m_20182_ through m_82546_.
        return worldPosition(entity).m_82546_(entity.m_20182_());
    }
}
