/*
 * Holds per-entity secondary motion for Moyuan: a damped spring for each hair lock, driven by
 * movement, and the walking swing of legs, feet and arms. update must run each frame before apply.
 * It derives body-relative speed and turn rate from the entity, advances the gait phase and
 * integrates the springs in small substeps. apply then adds the lock angles and gait offsets to
 * the rotation and position of the named bone. The lock table is read once from a JSON resource
 * and shared by all instances.
 */
package com.teldavo.cultivation.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Spring-driven hair motion for Moyuan, with per-lock parameters loaded from hair.json, plus the walk-cycle swing of
 * legs, feet and arms.
 */
public final class MoyuanMotion {
    private static final double D = Math.PI / 180D;
    private record Lock(String name, String category, int depth, int parent, double weight, double omega,
                        double damping, double phase, double frequency, double amplitude, double side) {}

    private static final List<Lock> RIG = load();

    /**
     * Each parent_joint must name an earlier entry, or the null from indices fails on unboxing.
     * Any failure, a missing resource included, is rethrown as IllegalStateException, so the class
     * fails to initialise.
     */
    private static List<Lock> load() {
        try (InputStream in = MoyuanMotion.class.getResourceAsStream("/assets/teldavo_cultivation/moyuan/hair.json")) {
            JsonArray array = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            ArrayList<Lock> result = new ArrayList<>();
            Map<String, Integer> indices = new HashMap<>();
            for (JsonElement e : array) {
                JsonObject j = e.getAsJsonObject();
                String name = j.get("name").getAsString();
                int parent = j.get("parent_joint").isJsonNull() ? -1 : indices.get(j.get("parent_joint").getAsString());
                indices.put(name, result.size());
                result.add(new Lock(name, j.get("category").getAsString(), j.get("depth").getAsInt(), parent,
                        v(j, "weight"), v(j, "omega"), v(j, "damping"), v(j, "phase"), v(j, "frequency"), v(j, "amplitude"), v(j, "side")));
            }
            return List.copyOf(result);
        } catch (Exception e) { throw new IllegalStateException("Moyuan author hair rig", e); }
    }
    private static double v(JsonObject j, String key) { return j.get(key).getAsDouble(); }

    private static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
    private static double smooth(double x) { x = clamp(x, 0, 1); return x * x * (3 - 2 * x); }

    /**
     * Maps each lock name to that lock's live joints row, the same array object, so apply sees
     * every later step and the in-place zeroing on reset.
     */
    private final Map<String, double[]> hair = new HashMap<>();
    /**
     * Per lock, indices 0–2 hold the angles about x, y and z in radians and 3–5 their angular
     * velocities; old is the snapshot that a step reads parents from.
     */
    private final double[][] joints = new double[RIG.size()][6];
    private final double[][] old = new double[RIG.size()][6];
    private double previousTime = -1, phase, time, energy, oldForward, oldSide, accelForward, accelSide, oldYaw, speed;

    public void update(LivingEntity entity, float partial) {
        // Time in seconds at 20 ticks per second; e.g. tick 100 with partial .5 gives 5.025. On
        // the first call previousTime is -1, so dt is 0.
        double now = ((double) entity.f_19797_ + partial) / 20D, dt = previousTime < 0 ? 0 : now - previousTime;
        previousTime = now;
        // The first call, a repeat call in the same frame, or a gap over .25 s zeroes all angles
        // and velocities instead of integrating one huge step.
        if (dt <= 0 || dt > .25) {
            for (double[] q : joints) Arrays.fill(q, 0);
            oldYaw = entity.m_146908_();
            return;
        }
        // Horizontal velocity per second (coordinate differences times 20), rotated by the yaw
        // into forward and sideways components.
        double forward = (entity.m_20189_() - entity.f_19856_) * 20 * Math.cos(entity.m_146908_() * D) - (entity.m_20185_() - entity.f_19854_) * 20 * Math.sin(entity.m_146908_() * D);
        double side = (entity.m_20185_() - entity.f_19854_) * 20 * Math.cos(entity.m_146908_() * D) + (entity.m_20189_() - entity.f_19856_) * 20 * Math.sin(entity.m_146908_() * D);
        speed = Math.hypot(forward, side);
        // The gait rate stays at .6 cycles per second up to speed .36, then grows by .4 per unit
        // of speed up to 1.6, scaled by a smoothstep that eases it in from rest. E.g. speed .18
        // gives smooth(.5) = .5, so phase gains 2π·.3·dt.
        phase += Math.PI * 2 * Math.min(1.6, 0.6 + Math.max(0, speed - .36) * .4) * smooth(speed / .36) * dt;
        // Turn rate in radians per second, from the wrapped change in yaw.
        double yaw = Mth.m_14177_((float) (entity.m_146908_() - oldYaw)) * D / dt;
        oldYaw = entity.m_146908_();
        // Substeps of at most 1/120 s keep the spring integration stable; e.g. dt .05 gives 6
        // steps.
        int steps = Math.max(1, (int) Math.ceil(dt * 120));
        for (int i = 0; i < steps; i++) step(dt / steps, clamp(forward, -5, 5), clamp(side, -5, 5), clamp(yaw, -4, 4));
        for (int i = 0; i < RIG.size(); i++) hair.put(RIG.get(i).name, joints[i]);
    }

    private void step(double h, double f, double s, double yaw) {
        time += h;
        // Acceleration is a finite difference clamped to ±16, then low-passed by moving 10% toward
        // the new value each substep.
        accelForward += (clamp((f - oldForward) / h, -16, 16) - accelForward) * .1;
        accelSide += (clamp((s - oldSide) / h, -16, 16) - accelSide) * .1;
        oldForward = f;
        oldSide = s;
        double target = Math.min(1.6, Math.hypot(f, s) * .55 + Math.abs(yaw) * .22);
        // Energy eases toward target, faster when rising (rate 4) than when falling (2.1); e.g.
        // from 0 toward 1 with h = 1/120 it reaches about .033 after one substep.
        energy += (target - energy) * (1 - Math.exp(-h * (target > energy ? 4 : 2.1)));
        // Snapshot first, so every child reads its parent's angles from before this substep,
        // whatever the table order.
        for (int i = 0; i < old.length; i++) System.arraycopy(joints[i], 0, old[i], 0, 6);
        for (int k = 0; k < RIG.size(); k++) {
            Lock c = RIG.get(k);
            int j = c.depth;
            double[] q = joints[k], p = c.parent < 0 ? null : old[c.parent];
            // Each depth level lags the wave by .8 rad, so deeper locks trail those above them.
            double a = time * c.frequency - c.phase - j * .8;
            double wave = (Math.sin(a) + .43 * Math.sin(a * 1.73 + c.phase * 1.31) + .22 * Math.sin(time * .79 + c.phase)) * energy;
            double cross = (Math.sin(a * .81 + 1.2) + .38 * Math.sin(a * 1.41 - c.phase)) * energy;
            // Targets and limits are in degrees. Every case overwrites lo, ly and lz, so of the
            // initial values only hi = 0 survives, in the rear case.
            double tx = 0, ty = 0, tz = 0, lo = -25, hi = 0, ly = 4, lz = 18;
            switch (c.category) {
                case "rear" -> {
                    // Rear locks follow a share of their parent's angle and swing back against
                    // forward speed, sideways speed and forward acceleration. Depth-0 locks use
                    // the larger speed and acceleration factors.
                    tx = (p == null ? 0 : p[0] / D * .34) - (Math.max(f, 0) * (j > 0 ? 1.25 : 2.1)
                            + Math.abs(s) * .45 + Math.max(accelForward, 0) * (j > 0 ? .08 : .44)) * c.weight
                    + wave * c.amplitude * (j > 0 ? 2.5 : 1.3) - energy * (j > 0 ? 2 : 1);
                    tz = (p == null ? 0 : p[2] / D * .22) - s * (j > 0 ? 1.4 : 2.8) - yaw * (j > 0 ? 1.5 : 3.2) * c.weight
                    - accelSide * .23 + cross * c.amplitude * 2.8;
                    ty = wave * c.amplitude * .65;
                    // Rear depth indexes these three-entry tables, so it must be 0, 1 or 2.
                    lo = -new double[]{18, 24, 29}[j];
                    lz = new double[]{12, 19, 24}[j];
                    ly = new double[]{1.8, 3, 4.2}[j];
                }
                case "front" -> {
                    tx = (energy * 1.1 + wave * .8) * c.amplitude;
                    // c.side mirrors the sway between left and right locks.
                    tz = c.side * (energy * 1.7 + cross * 1.4) * c.amplitude - yaw * .55 * c.weight;
                    ty = wave * .8;
                    lo = 0;
                    hi = 5.8;
                    lz = 3.5;
                    ly = 1.8;
                }
                case "side" -> {
                    tx = (energy * .5 + wave * .42) * c.amplitude;
                    tz = c.side * (energy * .65 + cross * .7) * c.amplitude - yaw * .28;
                    ty = wave * .25;
                    lo = 0;
                    hi = 1.9;
                    lz = 2.4;
                    ly = .65;
                }
                case "bang" -> {
                    tx = (energy * .65 + wave * .45) * c.amplitude;
                    tz = cross * c.amplitude * .55 - yaw * .12 * c.weight;
                    ty = wave * .18;
                    lo = 0;
                    hi = 1.25;
                    lz = .95;
                    ly = .4;
                }
                case "top" -> {
                    tx = wave * c.amplitude * .7;
                    tz = cross * c.amplitude * .65;
                    ty = wave * .35;
                    lo = -1;
                    hi = 1;
                    lz = 1.1;
                    ly = .5;
                }
                default -> {
                    tx = wave * .1;
                    tz = cross * .09;
                    lo = -.25;
                    hi = .25;
                    lz = .25;
                    ly = 0;
                }
            }
            double[] targets = {tx, ty, tz}, low = {lo, -ly, -lz}, high = {hi, ly, lz};
            for (int axis = 0; axis < 3; axis++) {
                double omega = c.omega * (axis == 1 ? .8 : 1);
                double goal = clamp(targets[axis], low[axis], high[axis]) * D;
                // Semi-implicit Euler on a damped spring: the velocity updates from ω²(goal − q) −
                // 2ζωv, then the angle moves by the new velocity. The y axis uses 0.8ω.
                q[axis + 3] += (omega * omega * (goal - q[axis]) - 2 * c.damping * omega * q[axis + 3]) * h;
                q[axis] += q[axis + 3] * h;
                // At a hard limit the angle is pinned, and only the velocity pushing further out
                // is dropped, so the lock can still spring back.
                if (q[axis] < low[axis] * D) {
                    q[axis] = low[axis] * D;
                    q[axis + 3] = Math.max(0, q[axis + 3]);
                }
                if (q[axis] > high[axis] * D) {
                    q[axis] = high[axis] * D;
                    q[axis + 3] = Math.min(0, q[axis + 3]);
                }
            }
        }
    }

    public void apply(String name, Vector3f position, Vector3f rotation, boolean walking) {
        double[] lock = hair.get(name);
        // Hair offsets are added in every mode; the rest requires walking and a speed of at least
        // .01.
        if (lock != null) rotation.add((float) lock[0], (float) lock[1], (float) lock[2]);
        if (!walking || speed < .01) return;
        if (name.equals("leg_l") || name.equals("leg_r") || name.equals("foot_l") || name.equals("foot_r")) {
            // p is the fraction of the gait cycle, with the right limb offset by half a cycle.
            // weight ramps to 1 at speed .36.
            double p = (phase / (Math.PI * 2) + (name.endsWith("r") ? .5 : 0)) % 1, weight = clamp(speed / .36, 0, 1);
            double hz = Math.min(1.6, .6 + Math.max(0, speed - .36) * .4);
            // For a given speed, stride shrinks as the gait rate rises, and it is capped at 8.
            double stride = Math.min(8, speed * 16 * .62 / hz), z, lift = 0;
            // Stance, the first 62% of the cycle, slides z linearly from −stride/2 to +stride/2;
            // e.g. p = .31 gives 0.
            if (p < .62) z = (p / .62 - .5) * stride;
            else {
                // Swing returns z from +stride/2 to −stride/2 along a cubic Hermite whose end
                // tangents match the stance slope. It lifts by sin², peaking at .5·weight when u =
                // .5.
                double u = (p - .62) / .38, u2 = u * u, u3 = u2 * u, tangent = stride * .38 / .62;
                z = (2 * u3 - 3 * u2 + 1) * stride * .5 + (u3 - 2 * u2 + u) * tangent
                        + (-2 * u3 + 3 * u2) * (-stride * .5) + (u3 - u2) * tangent;
                lift = .5 * weight * Math.pow(Math.sin(Math.PI * u), 2);
            }
            // The angle is 0 when z is 0, since asin(.6/hypot(12.1, .6)) equals atan2(.6, 12.1);
            // the asin argument is clamped to ±.95.
            double angle = Math.asin(clamp((.6 - z) / Math.hypot(12.1, .6), -.95, .95)) - Math.atan2(.6, 12.1);
            // Feet take the leg angle with the opposite sign.
            rotation.x += name.startsWith("foot") ? -angle : angle;
            // Leg y shifts by 12.1(cos a − 1) − .6 sin a plus the lift, divided by 16; at angle 0
            // only lift/16 remains.
            if (name.startsWith("leg")) position.y += (12.1 * (Math.cos(angle) - 1) - .6 * Math.sin(angle) + lift) / 16;
        }
        // Arm swing amplitudes are 2°, .6° and .12°, each scaled by the same speed weight.
        double weight = clamp(speed / .36, 0, 1);
        if (name.equals("arm_l")) rotation.x -= Math.sin(phase - .35) * 2 * D * weight;
        if (name.equals("forearm_l")) rotation.x += Math.sin(phase - .65) * .6 * D * weight;
        if (name.equals("arm_r")) rotation.x += Math.sin(phase - .2) * .12 * D * weight;
    }
}
