/*
 * Models a timed ward that absorbs damage from attack paths entering a fixed ellipsoidal dome. A
 * ward built with a start tick is active from ACTIVE_TICK ticks after start until EXPIRE_TICK
 * ticks after start, while hp stays above zero. intercept checks its input, replays the stored
 * Result for an attack id it has already seen, refuses ticks earlier than the last accepted one,
 * then uses crossing to find where the segment enters the dome and takes the absorbed amount from
 * the shared hp pool. Each absorbed attack's Result is remembered by id, up to CAP entries.
 */
package com.teldavo.cultivation.combat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class BaisheFrostWardRules {

    public static final int ACTIVE_TICK = 36;

    public static final int EXPIRE_TICK = 200;

    /**
     * Semi-axes of the dome in the ward's local frame: RX on x, HEIGHT on y and RZ on z. The
     * centre sits at (0, 0, CZ), and points below y = 0 never count.
     */
    public static final double RX = 3.875;

    public static final double RZ = 4.375;

    public static final double HEIGHT = 4.75;

    public static final double CZ = -0.375;

    /**
     * Upper bound on remembered attacks; once reached, new attacks pass through with nothing
     * absorbed and are not recorded.
     */
    private static final int CAP = 128;

    public static final double CAPACITY = 120;

    public record V(double x, double y, double z) {
        V add(V b) {
            return new V(x + b.x, y + b.y, z + b.z);
        }
        V sub(V b) {
            return new V(x - b.x, y - b.y, z - b.z);
        }
        V mul(double a) {
            return new V(x * a, y * a, z * a);
        }
    }

    /**
     * contact is true only when damage was absorbed at point; fresh is true only on the call that
     * first absorbed this attack; remaining is the part of amount left to apply.
     */
    public record Result(
            boolean contact,
            boolean fresh,
            double absorbed,
            double remaining,
            double hp,
            V point
    ) {
    }

    private final long start;

    /**
     * Newest tick that passed the activity check in intercept; calls with an earlier tick are
     * refused.
     */
    private long lastTick = Long.MIN_VALUE;

    private double hp = CAPACITY;

    /**
     * Results keyed by attack id, so one attack is absorbed at most once however often it is
     * reported.
     */
    private final Map<UUID, Result> consumed = new LinkedHashMap<>();

    public BaisheFrostWardRules(long start) {
        this.start = start;
    }

    public double hp() {
        return hp;
    }

    /**
     * For example, with start 1000 the ward is active for ticks 1036 to 1199, and only while hp is
     * above zero.
     */
    public boolean active(long now) {
        return now >= start + ACTIVE_TICK && now < start + EXPIRE_TICK && hp > 0;
    }

    private static boolean finite(V p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * Returns 1 on the surface, less inside and more outside; for example (RX, 0, CZ) gives
     * exactly 1.
     */
    private static double ellipsoid(V p) {
        return p.x * p.x / (RX * RX)
                + p.y * p.y / (HEIGHT * HEIGHT)
                + (p.z - CZ) * (p.z - CZ) / (RZ * RZ);
    }

    public static V crossing(V from, V to) {
        // Only segments starting outside and at or above ground are tested; the small margin above
        // 1 also rejects starts lying on the surface.
        if (!finite(from) || !finite(to) || from.y < 0 || ellipsoid(from) <= 1.000000001) {
            return null;
        }

        V d = to.sub(from);

        // Only z is offset from the origin, so only z is shifted into the centred frame.
        double z = from.z - CZ;

        // Putting from + u * d into the ellipsoid equation gives a * u^2 + b * u + c = 0, with c >
        // 0 because the start is outside.
        double a = d.x * d.x / (RX * RX)
                + d.y * d.y / (HEIGHT * HEIGHT)
                + d.z * d.z / (RZ * RZ);

        // A segment of almost zero length would divide by nearly zero below.
        if (a < 1.0E-14) {
            return null;
        }

        double b = 2 * (from.x * d.x / (RX * RX)
                + from.y * d.y / (HEIGHT * HEIGHT)
                + z * d.z / (RZ * RZ));

        double c = ellipsoid(from) - 1;

        double disc = b * b - 4 * a * c;

        if (disc < 0) {
            return null;
        }

        // The smaller root is where the line first enters. For example from (10, 0, CZ) to (0, 0,
        // CZ): the roots are 0.6125 and 1.3875, so the entry point is at x = 10 - 6.125 = 3.875 =
        // RX.
        double u = (-b - Math.sqrt(disc)) / (2 * a);

        // Roots outside 0 to 1 lie beyond the segment's ends.
        if (u < 0 || u > 1) {
            return null;
        }

        V p = from.add(d.mul(u));

        // An entry point below ground is treated as a miss.
        return p.y >= 0 ? p : null;
    }

    public Result intercept(
            long now,
            UUID attack,
            V from,
            V to,
            double amount,
            boolean eligible
    ) {
        // Rejected input is not recorded and leaves hp alone; remaining is clamped so a negative
        // or non-finite amount reports 0.
        if (attack == null
                || !Double.isFinite(amount)
                || amount <= 0
                || !eligible) {
            return new Result(
                    false,
                    false,
                    0,
                    Math.max(0, Double.isFinite(amount) ? amount : 0),
                    hp,
                    null
            );
        }

        // A repeated attack gets its first outcome back with fresh false and the current hp,
        // whatever its tick or path now is.
        Result previous = consumed.get(attack);

        if (previous != null) {
            return new Result(
                    previous.contact,
                    false,
                    previous.absorbed,
                    previous.remaining,
                    hp,
                    previous.point
            );
        }

        // lastTick is only raised below this check, so the same tick may be used many times but
        // never an earlier one.
        if (now < lastTick || !active(now)) {
            return new Result(
                    false,
                    false,
                    0,
                    amount,
                    hp,
                    null
            );
        }

        // The clock advances before the hit test, so a miss also blocks earlier ticks afterwards.
        lastTick = now;

        V p = crossing(from, to);

        if (p == null) {
            return new Result(
                    false,
                    false,
                    0,
                    amount,
                    hp,
                    null
            );
        }

        // A full map stops all further absorption for attacks not seen before.
        if (consumed.size() >= CAP) {
            return new Result(
                    false,
                    false,
                    0,
                    amount,
                    hp,
                    null
            );
        }

        // For example hp 50 and amount 80 give absorbed 50, remaining 30 and hp 0, after which
        // active returns false.
        double absorbed = Math.min(hp, amount);

        hp -= absorbed;

        Result result = new Result(
                true,
                true,
                absorbed,
                amount - absorbed,
                hp,
                p
        );

        consumed.put(attack, result);

        return result;
    }
}
