package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.event.DharmaBodyOverviewFraming;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Regression coverage for the Dharma Body overview-camera framing contract.
 *
 * <p>These tests exercise the client-side helpers in {@link DharmaBodyOverviewFraming}
 * directly, sweeping caster scales and look pitches.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DharmaBodyOverviewFramingGameTests {
    private static final String BATCH = "dharmaOverviewFramingBatch";

    /**
     * Scales below, at and above 1 check that the framing grows with the caster's size.
     */
    private static final float[] SCALES = new float[] {0.65F, 1.0F, 2.0F};

    /** near-straight-up, steep, mild, horizontal, mild/steep downward, near-straight-down */
    private static final float[] LOOK_PITCHES = new float[] {
            -89.0F, -45.0F, -20.0F, 0.0F, 20.0F, 45.0F, 70.0F, 89.0F
    };

    private static final double CASTER_NAVEL_HEIGHT = 0.912F;
    private static final double CASTER_EYE_HEIGHT = 1.62D;
    /**
     * The crosshair target is this far along the look direction, so it stands for aiming at empty
     * space.
     */
    private static final double CROSSHAIR_MISS_DISTANCE = 64.0D;

    private DharmaBodyOverviewFramingGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 20
    )
    public static void overviewPitchBandKeepsTheCastersOwnBodyInFrameAtEveryScaleAndLook(GameTestHelper helper) {
        Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D); // caster faces +Z
        Vec3 castPos = Vec3.f_82478_;
        boolean crosshairAloneLostTheBody = false;

        for (float scale : SCALES) {
            // The camera sits 22 blocks behind and 28 above the caster per unit of scale. At scale
            // 1 its eye is at (0, 28, -22).
            double followDistance = 22.0F * scale;
            double cameraHeight = 28.0F * scale;
            Vec3 camEye = castPos.m_82546_(forward.m_82490_(followDistance)).m_82520_(0.0D, cameraHeight, 0.0D);
            // Caster model: navel pivot pushed behind the caster, with head and feet around it.
            Vec3 body = castPos.m_82520_(0.0D, CASTER_NAVEL_HEIGHT, 0.0D).m_82546_(forward.m_82490_(3.3D * scale));
            Vec3 head = body.m_82520_(0.0D, 12.0F * scale, 0.0D);
            Vec3 feet = body.m_82492_(0.0D, 12.1F * scale, 0.0D);
            float headPitch = DharmaBodyOverviewFraming.pitchDegreesTo(camEye, head);
            float feetPitch = DharmaBodyOverviewFraming.pitchDegreesTo(camEye, feet);

            for (float lookPitch : LOOK_PITCHES) {
                Vec3 lookEye = castPos.m_82520_(0.0D, CASTER_EYE_HEIGHT, 0.0D);
                double rad = Math.toRadians(lookPitch);
                // Positive pitch looks down, so the vertical part is subtracted. At 89 degrees the
                // target is almost straight below the eye.
                Vec3 crosshair = lookEye
                        .m_82549_(forward.m_82490_(Math.cos(rad) * CROSSHAIR_MISS_DISTANCE))
                        .m_82520_(0.0D, -Math.sin(rad) * CROSSHAIR_MISS_DISTANCE, 0.0D);
                float crosshairPitch = DharmaBodyOverviewFraming.pitchDegreesTo(camEye, crosshair);
                float framed = DharmaBodyOverviewFraming.clampPitchToKeepBodyInFrame(camEye, body, scale, crosshairPitch);

                // Head and feet must each be within 40 degrees of the framed pitch.
                float margin = 40.0F;
                helper.m_246336_(Math.abs(headPitch - framed) <= margin && Math.abs(feetPitch - framed) <= margin,
                        "scale " + scale + " look " + lookPitch + ": framed pitch " + framed
                                + " must keep head (" + headPitch + ") and feet (" + feetPitch
                                + ") within " + margin + " degrees");

                // The exact transform contract: an in-band crosshair passes through
                // untouched (look-when-safe), out-of-band pitches clamp to the band edge.
                float chestPitch = DharmaBodyOverviewFraming.pitchDegreesTo(camEye, body.m_82520_(0.0D, 4.0F * scale, 0.0D));
                float band = 24.0F;
                // The framed pitch is the crosshair pitch clamped to 24 degrees either side of a
                // chest point 4 blocks per unit of scale above the pivot.
                float expectedPitch = Math.max(chestPitch - band, Math.min(chestPitch + band, crosshairPitch));
                helper.m_246336_(Math.abs(expectedPitch - framed) <= 0.001F,
                        "scale " + scale + " look " + lookPitch + ": framed pitch must be the crosshair pitch"
                                + " clamped to the chest band; crosshair=" + crosshairPitch
                                + " chest=" + chestPitch + " framed=" + framed);

                // Falsification guard: at least one look pitch must reproduce the
                // crosshair-only aim losing the body (head or feet out of the
                // 40-degree margin), proving the sweep covers that case.
                if (Math.abs(headPitch - crosshairPitch) > margin || Math.abs(feetPitch - crosshairPitch) > margin) {
                    crosshairAloneLostTheBody = true;
                }
            }
        }

        // If no look pitch loses the body without clamping, the sweep never tests the clamp and
        // passing proves nothing.
        helper.m_246336_(crosshairAloneLostTheBody,
                "The pre-1500 crosshair-only aim must lose the body for at least one look pitch,"
                        + " otherwise this tripwire proves nothing");
        helper.m_177412_();
    }
}
