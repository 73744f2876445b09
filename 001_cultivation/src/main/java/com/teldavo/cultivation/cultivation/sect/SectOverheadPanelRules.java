package com.teldavo.cultivation.cultivation.sect;

/**
 * Pure layout-independent policy for sect-owned overhead NPC panels. A panel is
 * shown up to 64 blocks, fully opaque within 56 blocks and smoothly faded beyond.
 */
public final class SectOverheadPanelRules {

    public static final double PANEL_FADE_START_DISTANCE = 56.0D;
    public static final double PANEL_RENDER_DISTANCE = 64.0D;
    public static final double PANEL_RENDER_DISTANCE_SQ =
            PANEL_RENDER_DISTANCE * PANEL_RENDER_DISTANCE;

    /** Panel fade-in / fade-out durations in ticks. */
    public static final int FADE_IN_TICKS = 5;
    public static final int FADE_OUT_TICKS = 8;

    private SectOverheadPanelRules() {
    }

    public static boolean shouldShowDetailedPanel(double distanceSq) {
        // NaN and negative distances hide the panel. The 64-block edge is inclusive, at 4096
        // squared.
        return Double.isFinite(distanceSq)
                && distanceSq >= 0.0D
                && distanceSq <= PANEL_RENDER_DISTANCE_SQ;
    }

    /** Distance-only alpha: 1 up to the fade start, then smoothstep down to 0 at the render distance. */
    public static float distanceAlpha(double distanceSq) {
        if (!shouldShowDetailedPanel(distanceSq)) {
            return 0.0F;
        }
        double distance = Math.sqrt(distanceSq);
        // Inside 56 blocks the panel is fully opaque, so the smoothstep below covers only the
        // 8-block band up to 64.
        if (distance <= PANEL_FADE_START_DISTANCE) {
            return 1.0F;
        }
        double span = PANEL_RENDER_DISTANCE - PANEL_FADE_START_DISTANCE;
        // Example: at distance 60, eased is 1 - 4/8 = 0.5 and the alpha is 0.5. At 64 the alpha
        // reaches 0.
        double eased = Math.max(0.0D, Math.min(1.0D, 1.0D - (distance - PANEL_FADE_START_DISTANCE) / span));
        return (float) (eased * eased * (3.0D - 2.0D * eased));
    }
}
