package com.teldavo.cultivation.spell.water;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The flying-water-dragon simulation: three water dragons rise from their origins and chase living
 * targets around the anchor, bouncing off terrain and barriers, until their lifetime runs out.
 * It works in the caster's frame (points relative to the anchor, forward is -z, in blocks) and
 * talks to the game only through {@link World}, so the server adapter owns every world lookup.
 *
 * <p>{@link #controls()} is the 348-float layout the mesh, the snapshot and the adapter's orient
 * share: 3 streams x 17 points x 4 floats (x, y, z in 1/16 block, the fourth float of point 0
 * is the stream alpha), then 18 splash slots x 8 floats (center xyz, start time in seconds,
 * normal xyz, active flag).
 */
public final class FlyingWaterDragonSpell {
    /** Ticks the dragons fly before the spell ends by itself; the client draws below 13 s. */
    public static final int LIFETIME = 240;
    /** Dragons, body points per dragon, splash slots. */
    public static final int STREAMS = 3;
    public static final int POINTS = 17;
    public static final int SPLASHES = 18;
    /** Distance between body points in blocks: the mesh maps 32 model units to one segment. */
    private static final double SPACING = 2.0D;
    /** Head travel per tick in blocks. */
    private static final double SPEED = 0.9D;
    /** Share of the wanted direction taken per tick while steering. */
    private static final double TURN = 0.18D;
    /** Collision radius of a head in blocks. */
    private static final double HEAD_RADIUS = 0.8D;
    /** Targets farther than this from a head are not chased. */
    private static final double CHASE_RANGE = 48.0D;
    /** Ticks before one dragon may hit the same target again. */
    private static final int HIT_COOLDOWN = 20;
    /** Ticks of rising straight out of the origin before steering starts. */
    private static final int EMERGE = 10;
    /** Ticks of fading out at the end of the lifetime. */
    private static final int FADE_OUT = 20;
    /** A splash lives one second. */
    private static final int SPLASH_TICKS = 20;

    /** A point or direction in the caster's frame, in blocks. */
    public record V(double x, double y, double z) {
        public V add(V o) { return new V(x + o.x, y + o.y, z + o.z); }
        public V sub(V o) { return new V(x - o.x, y - o.y, z - o.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public double dot(V o) { return x * o.x + y * o.y + z * o.z; }
        public V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
        public double length() { return Math.sqrt(dot(this)); }
        /** The same direction at length 1; a zero vector stays zero. */
        public V unit() {
            double length = length();
            return length < 1.0E-9D ? new V(0.0D, 0.0D, 0.0D) : mul(1.0D / length);
        }
        /** Linear blend: t = 0 gives this, t = 1 gives o. */
        public V mix(V o, double t) { return add(o.sub(this).mul(t)); }
    }

    /** A living entity near the spell; damageable false means it only blocks the dragons. */
    public record Target(UUID id, V center, double radius, boolean damageable) {}

    /** Result of sweeping a head: where it stops, the surface normal there, and whether it hit. */
    public record Clip(V point, V normal, boolean hit) {}

    /** What the spell needs from the game. */
    public interface World {
        List<Target> contacts();

        Clip clip(V from, V to, double radius);

        void damage(UUID id, double damage, long nonce, V contact);
    }

    /** Smoothstep: 0 at or below edge0, 1 at or above edge1, a smooth S-curve between. */
    public static double smooth(double edge0, double edge1, double x) {
        double t = edge1 == edge0 ? (x < edge0 ? 0.0D : 1.0D) : (x - edge0) / (edge1 - edge0);
        t = Math.max(0.0D, Math.min(1.0D, t));
        return t * t * (3.0D - 2.0D * t);
    }

    public final long sequence;
    /** Spell ticks stepped so far. */
    public int tick;
    public boolean ended;
    private final double damage;
    private final V[][] body = new V[STREAMS][POINTS];
    private final V[] heading = new V[STREAMS];
    private final Map<String, Integer> lastHit = new HashMap<>();
    private final float[] splash = new float[SPLASHES * 8];
    private final int[] splashTick = new int[SPLASHES];
    private final int[] lastSplash = new int[STREAMS];
    private int nextSplash;
    private long nonce;

    public FlyingWaterDragonSpell(long sequence, V[] origins, double damage) {
        if (origins == null || origins.length != STREAMS) throw new IllegalArgumentException("origins");
        this.sequence = sequence;
        this.damage = damage;
        for (int s = 0; s < STREAMS; s++) {
            // Every dragon starts packed into its origin, tail a hair behind, and unfolds as the
            // head pulls away.
            for (int j = 0; j < POINTS; j++) body[s][j] = origins[s].add(new V(0.0D, 0.0D, 0.01D * j));
            heading[s] = new V(0.0D, 0.35D, -1.0D).unit();
            lastSplash[s] = -SPLASH_TICKS;
        }
    }

    public void cancel() {
        ended = true;
    }

    public void step(World world) {
        if (ended) return;
        tick++;
        List<Target> targets = world.contacts();
        for (int s = 0; s < STREAMS; s++) fly(world, targets, s);
        for (int slot = 0; slot < SPLASHES; slot++) {
            if (splash[slot * 8 + 7] != 0.0F && tick - splashTick[slot] >= SPLASH_TICKS) splash[slot * 8 + 7] = 0.0F;
        }
        if (tick >= LIFETIME) ended = true;
    }

    private void fly(World world, List<Target> targets, int s) {
        V head = body[s][0];
        V dir = heading[s];
        if (tick > EMERGE) {
            V wanted = null;
            double best = CHASE_RANGE * CHASE_RANGE;
            for (Target target : targets) {
                if (!target.damageable()) continue;
                double distance = target.center().sub(head).dot(target.center().sub(head));
                if (distance < best) { best = distance; wanted = target.center().sub(head).unit(); }
            }
            if (wanted == null) {
                // Nothing to chase: circle above the anchor, pulled back once it strays too far.
                V home = new V(0.0D, 8.0D, 0.0D).sub(head);
                V around = new V(0.0D, 1.0D, 0.0D).cross(home).unit();
                wanted = home.length() > 24.0D ? home.unit() : around.add(home.unit().mul(0.3D)).unit();
            }
            if (wanted.length() > 0.0D) dir = dir.mix(wanted, TURN).unit();
            if (dir.length() == 0.0D) dir = heading[s];
        }
        V next = head.add(dir.mul(SPEED));
        Clip clip = world.clip(head, next, HEAD_RADIUS);
        if (clip.hit()) {
            V normal = clip.normal().unit();
            addSplash(s, clip.point(), normal);
            // Bounce: reflect the heading about the surface and stay just off it.
            dir = dir.sub(normal.mul(2.0D * dir.dot(normal))).unit();
            next = clip.point().add(normal.mul(HEAD_RADIUS * 0.5D));
        }
        for (Target target : targets) {
            V contact = closest(head, next, target.center());
            V away = contact.sub(target.center());
            if (away.length() > target.radius() + HEAD_RADIUS) continue;
            V normal = away.unit().length() == 0.0D ? dir.mul(-1.0D) : away.unit();
            if (target.damageable()) {
                String key = s + ":" + target.id();
                Integer last = lastHit.get(key);
                if (last == null || tick - last >= HIT_COOLDOWN) {
                    lastHit.put(key, tick);
                    world.damage(target.id(), damage, ++nonce, contact);
                    addSplash(s, contact, normal);
                }
            } else if (dir.dot(normal) < 0.0D) {
                // Protected entities are solid to the dragons: they glance off.
                dir = dir.sub(normal.mul(2.0D * dir.dot(normal))).unit();
            }
        }
        heading[s] = dir;
        body[s][0] = next;
        // Follow the leader: each point is pulled to at most SPACING behind the one before it.
        for (int j = 1; j < POINTS; j++) {
            V link = body[s][j].sub(body[s][j - 1]);
            if (link.length() > SPACING) body[s][j] = body[s][j - 1].add(link.unit().mul(SPACING));
        }
    }

    private static V closest(V from, V to, V point) {
        V segment = to.sub(from);
        double length = segment.dot(segment);
        if (length < 1.0E-12D) return from;
        double t = Math.max(0.0D, Math.min(1.0D, point.sub(from).dot(segment) / length));
        return from.add(segment.mul(t));
    }

    private void addSplash(int stream, V center, V normal) {
        // One splash per dragon at most every 6 ticks, so a scraping dragon can't flood the slots.
        if (tick - lastSplash[stream] < 6) return;
        lastSplash[stream] = tick;
        int slot = nextSplash;
        nextSplash = (nextSplash + 1) % SPLASHES;
        int o = slot * 8;
        splash[o] = units(center.x());
        splash[o + 1] = units(center.y());
        splash[o + 2] = units(center.z());
        splash[o + 3] = tick / 20.0F;
        splash[o + 4] = (float) normal.x();
        splash[o + 5] = (float) normal.y();
        splash[o + 6] = (float) normal.z();
        splash[o + 7] = 1.0F;
        splashTick[slot] = tick;
    }

    /** Blocks to the 1/16-block units of the controls, kept inside the snapshot's range. */
    private static float units(double blocks) {
        double value = blocks * 16.0D;
        if (!Double.isFinite(value)) return 0.0F;
        return (float) Math.max(-16000.0D, Math.min(16000.0D, value));
    }

    /** Stream alpha: fades in over the emerge ticks and out over the last second. */
    private double alpha() {
        double in = Math.min(1.0D, tick / (double) EMERGE);
        double out = Math.min(1.0D, (LIFETIME - tick) / (double) FADE_OUT);
        return Math.max(0.0D, Math.min(in, out));
    }

    /** A fresh copy of the 348-float control layout for the current state. */
    public float[] controls() {
        float[] out = new float[STREAMS * POINTS * 4 + SPLASHES * 8];
        float alpha = (float) alpha();
        for (int s = 0; s < STREAMS; s++) {
            for (int j = 0; j < POINTS; j++) {
                int o = (s * POINTS + j) * 4;
                out[o] = units(body[s][j].x());
                out[o + 1] = units(body[s][j].y());
                out[o + 2] = units(body[s][j].z());
                out[o + 3] = j == 0 ? alpha : 0.0F;
            }
        }
        System.arraycopy(splash, 0, out, STREAMS * POINTS * 4, splash.length);
        return out;
    }
}
