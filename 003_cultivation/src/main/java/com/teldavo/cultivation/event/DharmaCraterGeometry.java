package com.teldavo.cultivation.event;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Geometry of Dharma's terminal crater bowl. */
public final class DharmaCraterGeometry {
  private DharmaCraterGeometry() {}

  private static double scale(double length) {
    // Maps length 40..84 onto 0..1. For example, length 62 gives 0.5, and lengths outside the
    // range clamp to the ends.
    return Mth.m_14008_((length - 40.0D) / 44.0D, 0.0D, 1.0D);
  }

  public static double depth(double length) {
    // Ranges 16..30. Length 62 gives 23.
    return 16.0D + 14.0D * scale(length);
  }

  public static double mouthRadius(double length) {
    // Ranges 12..19. Length 62 gives 15.5.
    return 12.0D + 7.0D * scale(length);
  }

  public static double bottomRadius(double length) {
    // Ranges 1.5..2.5. Length 62 gives 2.0.
    return 1.5D + scale(length);
  }

  /** Shared outer limit: mouth radius times the maximum rim perturbation. */
  public static double maximumRadius(double length) {
    // 1.17 is the largest possible rim factor: 1 + 0.09 + 0.055 + 0.025.
    return mouthRadius(length) * 1.17D;
  }

  /** Depth-aware outer limit, capped by the overall maximum radius. */
  public static double maximumRadius(double length, double depth) {
    // The wobble ratio is at most 1.063 / 0.937, about 1.1345, which the 1.135 factor covers.
    double u = Mth.m_14008_(depth / depth(length), 0.0D, 1.0D);
    return Math.min(
        maximumRadius(length),
        1.17D * (bottomRadius(length)
            + (mouthRadius(length) - bottomRadius(length)) * Math.pow(1.0D - u, 1.12D) * 1.135D));
  }

  /** Stable unit-free field: the seed fixes the silhouette. */
  public static double radius(double length, double depth, long seed, double angle) {
    double maximumDepth = depth(length);
    // Returns 0 above the surface or below the bowl floor.
    if (depth < 0.0D || depth > maximumDepth) return 0.0D;
    double u = depth / maximumDepth;
    // Three phases come from one seed, each salted differently so the rim harmonics do not line
    // up.
    double p = phase(seed), q = phase(seed ^ 0x9e3779b97f4a7c15L), r = phase(seed ^ 0xc2b2ae3d27d4eb4fL);
    double rim = 1.0D + 0.09D * Math.sin(3.0D * angle + p) + 0.055D * Math.sin(5.0D * angle + q)
        + 0.025D * Math.sin(9.0D * angle + r);
    // At u = 0 the numerator equals the denominator, so wobble is 1 and the mouth keeps its exact
    // radius times rim.
    double wobble = (1.0D + 0.045D * Math.sin(2.0D * Math.PI * u + r + angle)
            + 0.018D * Math.sin(5.0D * Math.PI * u + p - angle))
        / (1.0D + 0.045D * Math.sin(r + angle) + 0.018D * Math.sin(p - angle));
    // At u = 1 the taper is 0, leaving the bottom radius times rim.
    double taper = Math.pow(1.0D - u, 1.12D) * wobble;
    return (bottomRadius(length) + (mouthRadius(length) - bottomRadius(length)) * taper) * rim;
  }

  /** Depth of the tip below the surface along the normal, clamped to the crater depth. */
  public static double unlockedDepth(Vec3 surface, Vec3 normal, Vec3 tip, double length) {
    // Positive when the tip lies against the normal from the surface. The result is clamped to
    // 0..depth(length).
    return Mth.m_14008_(surface.m_82546_(tip).m_82526_(normal.m_82541_()), 0.0D, depth(length));
  }

  /** Point along the bowl axis at the given depth below the surface. */
  public static Vec3 center(Vec3 surface, Vec3 normal, Vec3 axis, double depth) {
    Vec3 mouthward = axis.m_82541_();
    // Cosine between the axis and the inward normal. An axis straight into the surface gives 1, so
    // the step equals depth. An axis 60 degrees off gives 0.5, so the step is twice depth.
    double denom = -mouthward.m_82526_(normal.m_82541_());
    // An axis parallel to or leaving the surface would divide by nearly zero, so it falls back to
    // the surface point.
    return denom > 1.0e-6D ? surface.m_82549_(mouthward.m_82490_(depth / denom)) : surface;
  }

  public static long mix(long x) {
    // Xor-shifts and multiplies by odd constants are each invertible on 64 bits, so distinct
    // inputs give distinct outputs.
    x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L; x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
    return x ^ (x >>> 31);
  }

  /**
   * The top 53 bits become a fraction in [0, 1), scaled to a phase in [0, 2π).
   */
  private static double phase(long seed) { return (mix(seed) >>> 11) * 0x1.0p-53 * Math.PI * 2.0D; }
}
