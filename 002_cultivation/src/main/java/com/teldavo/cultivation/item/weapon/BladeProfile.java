package com.teldavo.cultivation.item.weapon;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Blade geometry in normalized item space: base and tip points, overhangs, radii and the
 * derived unit axis and edge directions. 48px sprite coordinates are converted once here.
 */
public record BladeProfile(float baseX, float baseY, float tipX, float tipY,
        float overhangBase, float overhangTip,
        float radiusEdge, float radiusFace,
        float axisLength, float axisX, float axisY,
        float edgeX, float edgeY) {

    /**
     * Rejects zero, negative, NaN and infinite lengths, so of() can never return a profile whose
     * axis was divided by such a length.
     */
    public BladeProfile {
        if (axisLength <= 0F || !Float.isFinite(axisLength)) {
            throw new IllegalArgumentException("A blade profile needs a positive axis length");
        }
    }

    public static BladeProfile of(float baseX, float baseY, float tipX, float tipY,
            float overhangBase, float overhangTip, float radiusEdge, float radiusFace) {
        float deltaX = tipX - baseX;
        float deltaY = tipY - baseY;
        float axisLength = Mth.m_14116_(deltaX * deltaX + deltaY * deltaY);
        float axisX = deltaX / axisLength;
        float axisY = deltaY / axisLength;
        // The edge direction is the axis turned a quarter turn counter-clockwise: axis (0.6, 0.8)
        // gives edge (-0.8, 0.6).
        return new BladeProfile(baseX, baseY, tipX, tipY, overhangBase, overhangTip,
                radiusEdge, radiusFace, axisLength, axisX, axisY, -axisY, axisX);
    }

    /**
     * @param guardCol horizontal 48px coordinate where the hilt overlaps the blade
     * @param guardRow vertical 48px coordinate where the hilt overlaps the blade
     * @param tipCol horizontal 48px tip coordinate
     * @param tipRow vertical 48px tip coordinate
     */
    public static BladeProfile ofSprite48(float guardCol, float guardRow, float tipCol, float tipRow,
            float overhangBase, float overhangTip, float radiusEdge, float radiusFace) {
        // Maps 0..48 onto -0.5..0.5 and flips rows so y grows upward. Column 24, row 24 is the
        // origin, and row 0 becomes y 0.5.
        return of(guardCol / 48F - 0.5F, 0.5F - guardRow / 48F,
                tipCol / 48F - 0.5F, 0.5F - tipRow / 48F,
                overhangBase, overhangTip, radiusEdge, radiusFace);
    }

    /**
     * Full blade length, including the overhang past the guard and the overhang past the tip.
     */
    public float span() {
        return axisLength + overhangBase + overhangTip;
    }

    /**
     * @param along normalized position from the guard overlap toward the tip
     * @param edge signed cutting-plane offset in normalized units
     * @param face signed flat-side depth in normalized units
     */
    public Vec3 bladePoint(float along, float edge, float face) {
        // along and edge move in the x/y sprite plane from the base point, and face is used
        // directly as z.
        return new Vec3(
                baseX + axisX * along + edgeX * edge,
                baseY + axisY * along + edgeY * edge,
                face);
    }
}
