package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * Centres a sword modelled along +Y (pommel at pommelY, tip at tipY) in the unit cube,
 * turns it 45 degrees and scales its length to sqrt(2).
 */
public final class FixedSwordFrame {
    private FixedSwordFrame() {}

    public static void fromPositiveY(PoseStack ps, float pommelY, float tipY) {
        // Example: a sword from Y 0 to 16 gets scale sqrt(2) / 16 ≈ 0.088. tipY must differ from
        // pommelY.
        float scale = (float) Math.sqrt(2.0) / (tipY - pommelY);
        ps.m_85837_(0.5D, 0.5D, 0.5D);
        ps.m_252781_(Axis.f_252403_.m_252977_(45.0F));
        ps.m_85841_(scale, scale, scale);
        ps.m_85837_(0.0D, -(tipY + pommelY) * 0.5D, 0.0D);
    }
}
