/*
 * Decides whether a body carries the Qinglong lineage or beast form, and keeps a per-entity
 * animation Frame in a weak map. frame advances a DragonControl solve once per entity tick in
 * coordinates local to a stored origin. It resets the solve after jumps or skipped ticks and
 * rebases it when far from the origin. It also syncs the current action clip and time, and on the
 * client for ridden bodies records a camera focus pair. point, spineNodes and interactionBoxes
 * prepare the mesh sockets lazily, at most once per solved tick, then add the origin to get world
 * positions.
 */
package com.teldavo.cultivation.qinglong;

import com.google.common.collect.MapMaker;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.dragonplayer.DragonAsset;
import com.teldavo.cultivation.dragonplayer.DragonControl;
import com.teldavo.cultivation.dragonplayer.DragonMesh;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class QinglongPose {
    private QinglongPose() {}
    /**
     * For players this requires a race with a beast bloodline, the Qinglong bloodline and no soul
     * state; a missing capability gives false. For other bodies it requires a CultivatorLike with
     * that bloodline, excluding wandering NPCs in soul state.
     */
    public static boolean lineage(LivingEntity body) {
        if (body instanceof Player player) return CultivationCapability.get(player).map(d -> d.getRace().hasBeastBloodline()
                && d.getBloodline() == BeastLineage.QINGLONG && !d.isSoulState()).orElse(false);
        return body instanceof CultivatorLike like && like.bloodline() == BeastLineage.QINGLONG
                // A wandering NPC in soul state does not count.
                && (!(body instanceof WanderingCultivatorEntity npc) || !npc.isNpcSoulState());
    }

    /** True when the body is a Qinglong carrier in beast form rather than human form. */
    public static boolean beast(LivingEntity body) {
        // Unlike lineage, a player's race must be exactly DEMON, not merely a race with a beast
        // bloodline, and the player must not be in human form.
        if (body instanceof Player player) return CultivationCapability.get(player).map(d ->
                d.getRace() == Race.DEMON && !d.isHumanForm() && d.getBloodline() == BeastLineage.QINGLONG
                        && !d.isSoulState()).orElse(false);
        return body instanceof CultivatorLike like && !like.humanForm() && lineage(body);
    }

    /**
     * The holder class defers reading the mesh until asset() is first called. A read failure
     * surfaces as an IllegalStateException during class initialization, and any later access fails
     * with NoClassDefFoundError.
     */
    private static final class AssetHolder {
        static final DragonAsset DATA = load();
        private static DragonAsset load() { try {
            return DragonAsset.read(QinglongPose.class.getResourceAsStream(
                    "/assets/teldavo_cultivation/dongfang_long_player/model.bin"));
        } catch (IOException error) { throw new IllegalStateException("Reading v63 dragon body", error); } }
    }
    public static DragonAsset asset() { return AssetHolder.DATA; }

    /**
     * Guava weak keys compare entities by identity and let frames of unloaded entities be
     * collected.
     */
    private static final Map<LivingEntity, Frame> frames = new MapMaker().weakKeys().makeMap();
    /** Live actor-to-body inertial solve plus a lazily realized animation frame. */
    public static class Frame {
        public Vec3 origin; public final DragonControl state; final DragonMesh sockets;
        /**
         * tick is the last solved tickCount and posed is the tick at which sockets were last
         * prepared; Long.MIN_VALUE means never.
         */
        long tick = Long.MIN_VALUE; long posed = Long.MIN_VALUE;
        long cameraTick = Long.MIN_VALUE, cameraGeneration; Vec3 cameraPrevious, cameraCurrent;
        Frame(LivingEntity e) { double size = scale(e); state = new DragonControl(size, e instanceof Player ? 1.0 : size);
            state.juvenile = e.isBaby(); sockets = new DragonMesh(asset(), false); reset(e); }
        /**
         * Reset moves the origin to the entity and zeroes the solver position. It also clears
         * posed so the sockets rebuild.
         */
        void reset(LivingEntity e) { origin = e.position(); state.reset(new double[3], heading(e), medium(e)); posed = Long.MIN_VALUE; }
    }
    /** Players grow with their lineage; other bodies are full size unless juvenile. */
    public static double scale(LivingEntity e) {
        if (e instanceof Player player) return BeastBodyGrowth.scale(player, BeastLineage.QINGLONG);
        // Juveniles that are not players use 0.42.
        return e.isBaby() ? 0.42 : 1.0;
    }
    private static double heading(LivingEntity e) { return Math.PI - Math.toRadians(e.yBodyRot); }
    /**
     * Water wins first. A flying or elytra-gliding player counts as air, and any other body is
     * ground only while on the ground.
     */
    private static String medium(LivingEntity e) { if (e.isInWater()) return "water";
        return e instanceof Player p && (p.getAbilities().flying || p.isFallFlying()) ? "air" : e.onGround() ? "ground" : "air"; }
    public static Frame frame(LivingEntity actor) { Frame frame = frames.get(actor);
        // The frame is rebuilt whenever the scale changes, for example as a player's lineage body
        // grows.
        if (frame == null || frame.state.scale != scale(actor)) { frame = new Frame(actor); frames.put(actor, frame); }
        long now = actor.tickCount;
        // Repeated calls within the same tick skip the solve and only refresh the action below.
        if (frame.tick != now) {
            Vec3 local = actor.position().subtract(frame.origin);
            double[] previous = frame.state.position;
            // A jump of more than 24 blocks or a skipped tick resets the solve.
            if (local.distanceToSqr(new Vec3(previous[0], previous[1], previous[2])) > 24.0 * 24.0
                    || frame.tick != Long.MIN_VALUE && now != frame.tick + 1) { frame.reset(actor); local = Vec3.ZERO; }
            // Rebase far from the origin to keep local coordinates small.
            else if (local.lengthSqr() > 256.0 * 256.0) {
                // The solver shifts by the local offset while the origin moves to the entity, so
                // world positions stay continuous.
                frame.state.rebase(local.x, local.y, local.z); frame.origin = actor.position(); local = Vec3.ZERO;
            }
            // Players gallop only while sprinting; other bodies also gallop when moving faster
            // than 0.24 blocks per tick horizontally.
            boolean gallop = actor.isSprinting() || actor instanceof Player == false
                    && actor.getDeltaMovement().horizontalDistance() > 0.24;
            double[] feet = { local.x, local.y, local.z };
            double look = Math.PI - Math.toRadians(actor.getYHeadRot());
            double pitch = Math.toRadians(actor.getXRot());
            if (actor instanceof Player) frame.state.observePlayer(feet, look, pitch, medium(actor), gallop);
            else frame.state.observeNative(feet, look, pitch, medium(actor), gallop);
            // A sleeping, unridden Qinglong settles onto the terrain. The lambda converts
            // solver-local x and z to world coordinates to sample the surface, then returns the
            // height in local terms.
            if (actor instanceof QinglongEntity && QinglongActions.sleeping(actor) && !actor.isVehicle()) {
                Vec3 measuredFrom = frame.origin;
                frame.state.settleGround(heading(actor), (x, z) -> QinglongLanding.surface(actor.level(),
                        x + measuredFrom.x, actor.getY(), z + measuredFrom.z) - measuredFrom.y);
            }
            frame.tick = now;
        }
        // The tidal_breath elapsed time is remapped through breathPoseTicks, and then every clip's
        // time is converted from ticks to seconds.
        String clip = QinglongActions.clip(actor); double elapsed = (clip.equals("tidal_breath")
                ? QinglongSpells.breathPoseTicks(QinglongActions.elapsed(actor)) : QinglongActions.elapsed(actor)) / 20.0;
        // Cached sockets are invalidated when the clip changes or the time drifts more than 0.002
        // seconds.
        if (!frame.state.action.equals(clip) || Math.abs(frame.state.actionTime - elapsed) > 0.002) frame.posed = Long.MIN_VALUE;
        frame.state.action = clip; frame.state.actionTime = elapsed;
        if (actor.level().isClientSide && actor.isVehicle() && frame.cameraTick != now) {
            // The focus sits above the midpoint of nodes 9 and 10 and is raised by their averaged
            // channels 3 and 4. Example: at scale 1 with air 1 and water 0, it is 3.75 above that
            // midpoint.
            double[] a = frame.state.nodes[9], b = frame.state.nodes[10]; double air = (a[3] + b[3]) * 0.5;
            double water = (a[4] + b[4]) * 0.5;
            Vec3 next = frame.origin.add((a[0] + b[0]) * .5, (a[1] + b[1]) * .5 + frame.state.scale * (2.1 + 1.65 * air - .15 * water),
                    (a[2] + b[2]) * .5);
            // The previous value snaps to the new one on the first sample, after a skipped tick or
            // after a solver generation change, so interpolation never sweeps across a reset.
            frame.cameraPrevious = frame.cameraCurrent == null || now != frame.cameraTick + 1
                    || frame.cameraGeneration != frame.state.generation ? next : frame.cameraCurrent;
            frame.cameraCurrent = next; frame.cameraTick = now; frame.cameraGeneration = frame.state.generation;
        }
        return frame;
    }
    public static Vec3 point(LivingEntity entity, String bone, double x, double y, double z) { Frame frame = frame(entity);
        if (frame.posed != frame.tick) { frame.sockets.prepareSockets(frame.state); frame.posed = frame.tick; }
        double[] local = frame.sockets.localPoint(bone, x, y, z); return frame.origin.add(local[0], local[1], local[2]); }
    public static List<Vec3> spineNodes(LivingEntity entity) { Frame frame = frame(entity);
        if (frame.posed != frame.tick) { frame.sockets.prepareSockets(frame.state); frame.posed = frame.tick; }
        return spineNodes(frame.sockets, frame.origin); }
    public static List<Vec3> spineNodes(DragonMesh mesh, Vec3 origin) { var result = new ArrayList<Vec3>();
        for (double[] p : mesh.spinePoints()) result.add(origin.add(p[0], p[1], p[2]));
        return result; }
    public static Vec3 cameraFocus(LivingEntity entity, float partial) { Frame frame = frame(entity);
        // Until a ridden sample exists, this falls back to the entity's interpolated position;
        // partial is clamped to 0 to 1.
        return frame.cameraCurrent == null ? entity.getPosition(partial)
                : frame.cameraPrevious.lerp(frame.cameraCurrent, Mth.clamp(partial, 0.0F, 1.0F)); }
    public static List<AABB> interactionBoxes(LivingEntity entity) { Frame frame = frame(entity);
        if (frame.posed != frame.tick) { frame.sockets.prepareSockets(frame.state); frame.posed = frame.tick; }
        var boxes = new ArrayList<AABB>();
        // Mesh bounds are in local coordinates, so each box is shifted by the origin and padded by
        // 0.12.
        for (double[] box : frame.sockets.interactionBounds()) boxes.add(new AABB(box[0], box[1], box[2], box[3], box[4],
                box[5]).move(frame.origin).inflate(0.12));
        return boxes; }
    public static Vec3 seat(LivingEntity entity) { return point(entity, "spine_04", 0.0, 14.0, 0.0); }
    public static Vec3 mouth(LivingEntity entity) { return point(entity, "socket_mouth", 0, 0, -6.0); }
    /**
     * Dropping the frame makes the next frame call build a fresh one.
     */
    public static void clear(LivingEntity entity) { frames.remove(entity); }
}
