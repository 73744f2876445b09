/*
 * Converts each orb's state into primitives in sixteenths of a block relative to renderOrigin,
 * choosing impact, rising or flying visuals from its flags.
 */
package com.teldavo.cultivation.client.effect;

import static com.teldavo.cultivation.client.effect.BaisheHomingEffect.drop;
import static com.teldavo.cultivation.client.effect.BaisheHomingEffect.impact;
import static com.teldavo.cultivation.client.effect.BaisheHomingEffect.orb;
import static com.teldavo.cultivation.client.effect.BaisheHomingEffect.rise;
import static com.teldavo.cultivation.client.effect.BaisheHomingEffect.smooth;

import com.teldavo.cultivation.client.effect.BaisheHomingEffect.Primitive;
import com.teldavo.cultivation.client.effect.BaisheHomingEffect.V;

import java.util.ArrayList;
import java.util.List;

/** Builds the render-local primitives of Bai She's homing orbs for one frame. */
public final class BaisheHomingVisual {
    public record Orb(int id, V ground, V hover, V center, V velocity, double radius,
            double gatherStart, double release, double seed, boolean released,
            boolean hit, boolean expired, double impactAge) {}

    public static List<Primitive> sample(double castSeconds, List<Orb> states, V renderOrigin) {
        ArrayList<Primitive> result = new ArrayList<>();
        for (Orb s : states) {
            // Expired orbs are skipped, and so are released orbs that have not hit once 3 s have
            // passed since release.
            if (s.expired() || s.released() && !s.hit() && castSeconds >= s.release() + 3.0) continue;
            V center = s.center().sub(renderOrigin).mul(16.0);
            double r = s.radius() * 16.0;
            if (s.hit()) {
                // A hit orb shows only its impact effect.
                result.addAll(impact(s.impactAge(), center, r, s.seed()));
                continue;
            }
            if (!s.released()) {
                V ground = s.ground().sub(renderOrigin).mul(16.0);
                V hover = s.hover().sub(renderOrigin).mul(16.0);
                result.addAll(rise(castSeconds, ground, hover, s.gatherStart(), s.seed()));
                // Growth starts 0.60 s after gatherStart and its smoothing argument reaches 1 at
                // 2.30 s; below 0.003 no orb is drawn. Each orb's time is shifted by seed × 2.
                double grow = smooth((castSeconds - s.gatherStart() - 0.60) / 1.70);
                if (grow > 0.003) result.addAll(orb(castSeconds + s.seed() * 2.0, hover,
                        r * grow, smooth(grow / 0.15), s.seed()));
            } else {
                // Fades between 2.80 and 3.00 s after release, ending where the 3 s skip begins.
                double alpha = 1.0 - smooth((castSeconds - s.release() - 2.80) / 0.20);
                result.addAll(orb(castSeconds + s.seed() * 2.0, center, r, alpha, s.seed()));
                // Two drops trail against the velocity, 0.035 and 0.070 of it back, their fourth
                // argument halving from 0.28 to 0.14.
                for (int k = 1; k <= 2; k++) result.add(drop(center.sub(s.velocity().mul(16.0 * k * 0.035)),
                        s.velocity(), 0.35, 0.28 / k, castSeconds, s.seed()));
            }
        }
        return result;
    }
    private BaisheHomingVisual() {}
}
