/*
 * Keeps the newest spell state per actor UUID on the client and draws each one as a water or ice
 * effect. accept filters incoming states and stamps each with the current tick value. busy and
 * playback answer animation queries from that store. render runs once per AFTER_PARTICLES stage:
 * it drops states older than 60 ticks, keeps those within 96 units of the camera in nearest-first
 * order, and sends each to its spell's sampler and renderer. It then calls m_109912_ for every
 * material. All public entry points share STATES and go through checkLevel first, so entries from
 * a previous client level never survive a level change.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.effect.BaisheAquaEffect;
import com.teldavo.cultivation.client.effect.BaisheAquaMaterial;
import com.teldavo.cultivation.client.effect.BaisheAquaRenderer;
import com.teldavo.cultivation.client.effect.BaisheEffectQuality;
import com.teldavo.cultivation.client.effect.BaisheFrostEffect;
import com.teldavo.cultivation.client.effect.BaisheFrostMaterial;
import com.teldavo.cultivation.client.effect.BaisheFrostRenderer;
import com.teldavo.cultivation.client.effect.BaisheFrostTideEffect;
import com.teldavo.cultivation.client.effect.BaisheFrostTideMaterial;
import com.teldavo.cultivation.client.effect.BaisheFrostTideRenderer;
import com.teldavo.cultivation.client.effect.BaisheFrostWardEffect;
import com.teldavo.cultivation.client.effect.BaisheFrostWardMaterial;
import com.teldavo.cultivation.client.effect.BaisheFrostWardRenderer;
import com.teldavo.cultivation.client.effect.BaisheFrostfallEffect;
import com.teldavo.cultivation.client.effect.BaisheFrostfallMaterial;
import com.teldavo.cultivation.client.effect.BaisheFrostfallRenderer;
import com.teldavo.cultivation.client.effect.BaisheHomingEffect;
import com.teldavo.cultivation.client.effect.BaisheHomingMaterial;
import com.teldavo.cultivation.client.effect.BaisheHomingRenderer;
import com.teldavo.cultivation.client.effect.BaisheHomingVisual;
import com.teldavo.cultivation.client.effect.BaisheIceLanceEffect;
import com.teldavo.cultivation.client.effect.BaisheIceLanceMaterial;
import com.teldavo.cultivation.client.effect.BaisheIceLanceRenderer;
import com.teldavo.cultivation.client.effect.BaisheTempestEffect;
import com.teldavo.cultivation.client.effect.BaisheTempestLightning;
import com.teldavo.cultivation.client.effect.BaisheTempestMaterial;
import com.teldavo.cultivation.client.effect.BaisheTempestRenderer;
import com.teldavo.cultivation.client.effect.BaisheTidalEffect;
import com.teldavo.cultivation.client.effect.BaisheTidalMaterial;
import com.teldavo.cultivation.client.effect.BaisheTidalRenderer;
import com.teldavo.cultivation.client.effect.BaisheVortexEffect;
import com.teldavo.cultivation.client.effect.BaisheVortexMaterial;
import com.teldavo.cultivation.client.effect.BaisheVortexRenderer;
import com.teldavo.cultivation.client.effect.BaisheWaterspoutEffect;
import com.teldavo.cultivation.client.effect.BaisheWaterspoutMaterial;
import com.teldavo.cultivation.client.effect.BaisheWaterspoutRenderer;
import com.teldavo.cultivation.cultivation.beast.BaisheArts;
import com.teldavo.cultivation.cultivation.beast.BaisheHomingMotion;
import com.teldavo.cultivation.cultivation.beast.BaisheSpellState;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BaisheSpellVisuals {
    /**
     * received is the tick value read when the state arrived; it drives both the 60-tick expiry
     * and the capped extrapolation added to the state's own age.
     */
    private record Entry(BaisheSpellState state, long received) {}

    /**
     * Insertion order makes the first key the earliest-inserted actor, which accept evicts at 256
     * entries; re-putting an existing key keeps its original position.
     */
    private static final Map<UUID, Entry> STATES = new LinkedHashMap<>();
    /**
     * Compared by reference only, so any new level object, including a change to or from null,
     * counts as a switch.
     */
    private static Object level;
    /**
     * Used only by the tempest branch, which calls m_109911_ on it right after each draw; its
     * builder starts with a capacity of 1 << 18, which is 262144.
     */
    private static final MultiBufferSource.BufferSource STORM_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(1 << 18));

    private BaisheSpellVisuals() {}

    /**
     * On a level switch the map is emptied before the new level is recorded, so states accepted in
     * one level are never drawn or queried in another.
     */
    private static void checkLevel() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (level != current) {
            clear();
            level = current;
        }
    }

    /**
     * Setting level to null makes the next checkLevel call see a switch and record whatever level
     * is current then.
     */
    public static void clear() {
        STATES.clear();
        level = null;
    }

    // A state counts as active for 60 ticks after it was received.
    public static boolean busy(UUID actor) {
        checkLevel();
        Entry e = STATES.get(actor);
        // checkLevel empties the map whenever the level becomes null, so e is null in that case
        // and the && stops before the level's tick is read.
        return e != null && Minecraft.m_91087_().f_91073_.m_46467_() - e.received <= 60L;
    }

    /**
     * ticks is the animation time in ticks, including extrapolation, and sequence is the state's
     * sequence narrowed to int.
     */
    public record Playback(String clip, float ticks, int sequence) {}

    /**
     * Returns null unless busy, so callers must null-check. ticks is age plus up to 2 ticks of
     * extrapolation, or plus 0 when frozen; with age 30, 5 ticks since receipt and partial 0.4,
     * extra is min(2, 5.4) = 2, giving 32, while a state received this tick gives 30.4.
     */
    public static Playback playback(UUID actor, float partial) {
        if (!busy(actor)) {
            return null;
        }
        Entry e = STATES.get(actor);
        BaisheSpellState s = e.state;
        // Math.max keeps a negative tick difference from pulling the animation backwards.
        float extra = s.frozen() ? 0F
            : Math.min(2F, Math.max(0L, Minecraft.m_91087_().f_91073_.m_46467_() - e.received) + partial);
        return new Playback(BaisheArts.of(s.spell()).clip(), s.age() + extra, (int) s.sequence());
    }

    /**
     * Ignores the state when there is no level or it is not valid, and ignores it when the entity
     * with its id is loaded but has another UUID.
     */
    public static void accept(BaisheSpellState s) {
        checkLevel();
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null || !s.valid()) {
            return;
        }
        Entity e = world.m_6815_(s.entityId());
        // When no entity has that id, the state is still accepted on the strength of its actor
        // UUID.
        if (e != null && !e.m_20148_().equals(s.actor())) {
            return;
        }
        Entry old = STATES.get(s.actor());
        // Only a strictly older sequence is rejected; an equal sequence replaces the entry and
        // restarts its 60-tick window.
        if (old != null && old.state.sequence() > s.sequence()) {
            return;
        }
        // Phase 3 ends the effect by removing the actor; because the sequence check runs first, a
        // stale phase-3 state cannot remove a newer one.
        if (s.phase() == 3) {
            STATES.remove(s.actor());
            return;
        }
        // Evict the oldest entry once 256 actors are tracked.
        if (STATES.size() >= 256 && !STATES.containsKey(s.actor())) {
            // The containsKey test stops an update of a tracked actor from evicting someone else,
            // keeping the map at no more than 256 entries.
            STATES.remove(STATES.keySet().iterator().next());
        }
        STATES.put(s.actor(), new Entry(s, world.m_46467_()));
    }

    /**
     * Turns a world point into the aqua effect's V by applying m_82546_ with origin and m_82490_
     * with 16D; every point, camera position and launch offset handed to the effects uses this
     * same factor 16.
     */
    private static BaisheAquaEffect.V aquaPoint(Vec3 p, Vec3 origin) {
        Vec3 offset = p.m_82546_(origin).m_82490_(16D);
        return new BaisheAquaEffect.V(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    /**
     * Same conversion as aquaPoint, producing the vortex effect's V type.
     */
    private static BaisheVortexEffect.V vortexPoint(Vec3 p, Vec3 origin) {
        Vec3 offset = p.m_82546_(origin).m_82490_(16D);
        return new BaisheVortexEffect.V(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    /**
     * Same conversion as aquaPoint, producing the tidal effect's V type; the tidal clip filter
     * divides by 16D to undo this factor.
     */
    private static BaisheTidalEffect.V tidalPoint(Vec3 p, Vec3 origin) {
        Vec3 offset = p.m_82546_(origin).m_82490_(16D);
        return new BaisheTidalEffect.V(offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other render stage returns at once, so the work below happens once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        checkLevel();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Uses the same 60-tick limit as busy, so any state busy no longer reports is also dropped
        // here.
        STATES.values().removeIf(e -> now - e.received > 60L);
        Vec3 camera = event.getCamera().m_90583_();
        Vector3f look = event.getCamera().m_253058_();
        // facing is the camera's look vector with every component negated.
        Vec3 facing = new Vec3(-look.x(), -look.y(), -look.z());
        // The m_82557_ value against the camera must stay below 96 * 96 = 9216; sorting ascending
        // by that same value lets nearestIndex give rank 0 to the nearest effect.
        List<Entry> entries = STATES.values().stream()
            .filter(e -> e.state.point().m_82557_(camera) < 96D * 96D)
            .sorted(Comparator.comparingDouble(e -> e.state.point().m_82557_(camera))).toList();
        int nearestIndex = 0;
        PoseStack pose = event.getPoseStack();
        // Shared by every effect except tempest and drawn only after the loop, so those effects
        // batch together per material.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (Entry entry : entries) {
            BaisheSpellState s = entry.state;
            boolean isAqua = s.spell() == Spell.BAISHE_AQUA_BURST;
            boolean isTidal = s.spell() == Spell.BAISHE_TIDAL_SURGE;
            boolean isLance = s.spell() == Spell.BAISHE_ICE_LANCE;
            boolean isPrison = s.spell() == Spell.BAISHE_FROST_PRISON;
            boolean isFrostTide = s.spell() == Spell.BAISHE_FROST_TIDE;
            boolean isSpout = s.spell() == Spell.BAISHE_WATERSPOUT;
            boolean isWard = s.spell() == Spell.BAISHE_FROST_WARD;
            boolean isHoming = s.spell() == Spell.BAISHE_HOMING_RAIN;
            boolean isFrostfall = s.spell() == Spell.BAISHE_FROSTFALL;
            boolean isTempest = s.spell() == Spell.BAISHE_TEMPEST;
            // Other spells are skipped; BAISHE_VORTEX_ORB passes this test and is handled by the
            // last else branch.
            if (!isAqua && !isTidal && !isLance && !isPrison && !isFrostTide && !isSpout && !isWard && !isHoming && !isFrostfall && !isTempest && s.spell() != Spell.BAISHE_VORTEX_ORB) {
                continue;
            }
            // Same capped extrapolation as playback. age and phaseAge are in seconds: s.age 40
            // with delta 1.5 gives 41.5 / 20 = 2.075.
            double delta = s.frozen() ? 0D
                : Math.min(2F, Math.max(0L, now - entry.received) + event.getPartialTick());
            double age = (s.age() + delta) / 20D;
            double phaseAge = (s.phaseAge() + delta) / 20D;
            Vec3 origin = s.launch();
            // m_85836_ here is paired with m_85849_ in the finally block, so an exception from any
            // renderer still restores the pose stack and resets BaisheEffectQuality.
            pose.m_85836_();
            pose.m_85837_(origin.f_82479_ - camera.f_82479_, origin.f_82480_ - camera.f_82480_, origin.f_82481_ - camera.f_82481_);
            // Quality is chosen from the m_82557_ value and the nearest-first rank, then
            // increments the rank for the next entry.
            BaisheEffectQuality.select(s.point().m_82557_(camera), nearestIndex++);
            try {
                if (isTempest) {
                    ArrayList<BaisheTempestLightning.Strike> strikes = new ArrayList<>();
                    // Each strike takes 15 floats: [0] tick, where a negative value marks an empty
                    // slot, [1] an int, three points at [2], [5] and [8], an optional point at
                    // [11] used when flag bit 2 is set, and flags at [14], where bit 1 sets the
                    // final boolean. data.length must be a multiple of 15.
                    float[] data = s.limits();
                    // Strikes are packed 15 floats each; the last float holds flags.
                    for (int i = 0; i < data.length; i += 15) {
                        // A strike is kept for 10 ticks from its tick: tick 50 is still kept when
                        // age plus delta is 55, since 5 < 10, but is gone at 60.
                        if (data[i] >= 0F && s.age() + delta - data[i] < 10D) {
                            int flags = (int) data[i + 14];
                            strikes.add(new BaisheTempestLightning.Strike((int) data[i], (int) data[i + 1],
                                storm(data, i + 2), storm(data, i + 5), storm(data, i + 8),
                                (flags & 2) != 0 ? storm(data, i + 11) : null, (flags & 1) != 0));
                        }
                    }
                    // Strikes reach the sampler in ascending tick order regardless of how they
                    // were packed.
                    strikes.sort(Comparator.comparingInt(BaisheTempestLightning.Strike::tick));
                    BaisheTempestEffect.V zero = new BaisheTempestEffect.V(0D, 0D, 0D);
                    Vec3 cam = camera.m_82546_(origin).m_82490_(16D);
                    BaisheTempestRenderer.render(BaisheTempestEffect.sample(age, zero, strikes), pose, STORM_BUFFERS,
                        new BaisheTempestEffect.V(cam.f_82479_, cam.f_82480_, cam.f_82481_),
                        new BaisheTempestEffect.V(facing.f_82479_, facing.f_82480_, facing.f_82481_),
                        zero, new BaisheTempestEffect.V(0D, 0D, -16D));
                    // Tempest geometry is drawn immediately through its own buffer source instead
                    // of waiting for the material flush after the loop.
                    STORM_BUFFERS.m_109911_();
                } else if (isFrostfall) {
                    // The pose is rotated by 180 - yaw, and the camera is expressed in that
                    // rotated frame: its m_82526_ with right, its height, and the negated m_82526_
                    // with d, all times 16. With yaw 0, d is (0, 0, 1) and right is (-1, 0, 0).
                    pose.m_252781_(Axis.f_252436_.m_252977_(180F - s.yaw()));
                    double rad = Math.toRadians(s.yaw());
                    Vec3 d = new Vec3(-Math.sin(rad), 0D, Math.cos(rad));
                    Vec3 right = new Vec3(-d.f_82481_, 0D, d.f_82479_);
                    Vec3 cameraDelta = camera.m_82546_(origin);
                    // data must hold 224 * 4 = 896 floats. A fourth value below -1 yields a NaN
                    // marker entry, a value of 0 or more copies the four floats, and a value in
                    // [-1, 0) leaves the slot null; -2 gives NaN and -0.5 gives null.
                    double[][] contacts = new double[224][];
                    float[] data = s.limits();
                    for (int id = 0; id < contacts.length; id++) {
                        int i = id * 4;
                        if (data[i + 3] < -1F) {
                            contacts[id] = new double[] {Double.NaN, 0D, 0D, 0D};
                        } else if (data[i + 3] >= 0F) {
                            contacts[id] = new double[] {data[i], data[i + 1], data[i + 2], data[i + 3]};
                        }
                    }
                    BaisheFrostfallRenderer.render(pose, buffers, BaisheFrostfallEffect.sample(age, List.of(), contacts),
                        new BaisheFrostfallEffect.V(cameraDelta.m_82526_(right) * 16D, cameraDelta.f_82480_ * 16D,
                            -cameraDelta.m_82526_(d) * 16D));
                } else if (isHoming) {
                    double rad = Math.toRadians(s.yaw());
                    Vec3 direction = new Vec3(-Math.sin(rad), 0D, Math.cos(rad));
                    Vec3 right = new Vec3(-direction.f_82481_, 0D, direction.f_82479_);
                    ArrayList<BaisheHomingVisual.Orb> orbs = new ArrayList<>();
                    float[] data = s.limits();
                    // 32 orbs are packed 9 floats each after header data[0], which selects the
                    // slot layout, so data needs 289 floats. Per orb: [i] ground height,
                    // [i+1..i+3] center, [i+4..i+6] velocity, [i+7] a state code and [i+8] a tick
                    // stamp.
                    for (int id = 0; id < 32; id++) {
                        int i = 1 + id * 9;
                        BaisheHomingMotion.Slot slot = BaisheHomingMotion.slot(id, (int) data[0]);
                        Vec3 ground = right.m_82490_(slot.position().x()).m_82549_(direction.m_82490_(-slot.position().z())).m_82520_(0D, data[i], 0D);
                        Vec3 hover = ground.m_82520_(0D, slot.position().y(), 0D);
                        Vec3 center = new Vec3(data[i + 1], data[i + 2], data[i + 3]);
                        Vec3 velocity = new Vec3(data[i + 4], data[i + 5], data[i + 6]);
                        // Only state code 1 advances the center by velocity over delta / 20
                        // seconds; other codes draw the center as received.
                        if (data[i + 7] == 1F) {
                            center = center.m_82549_(velocity.m_82490_(delta / 20D));
                        }
                        // Any code above 0 sets the first flag, and codes 2 and 3 each set their
                        // own. The last argument is the orb's own age in seconds: with s.age 100,
                        // delta 0 and stamp 60, it is 2.
                        orbs.add(new BaisheHomingVisual.Orb(id, homingPoint(ground), homingPoint(hover),
                            homingPoint(center), homingPoint(velocity), slot.radius(), slot.start(), slot.release(), slot.seed(),
                            data[i + 7] > 0F, data[i + 7] == 2F, data[i + 7] == 3F,
                            (s.age() + delta - data[i + 8]) / 20D));
                    }
                    BaisheHomingEffect.V zero = homingPoint(Vec3.f_82478_);
                    BaisheHomingRenderer.render(BaisheHomingVisual.sample(age, orbs, zero), pose, buffers,
                        homingPoint(camera.m_82546_(origin).m_82490_(16D)), homingPoint(facing), zero,
                        homingPoint(direction.m_82490_(16D)));
                } else if (isWard) {
                    // Same yaw rotation and camera frame as the frostfall branch.
                    pose.m_252781_(Axis.f_252436_.m_252977_(180F - s.yaw()));
                    double rad = Math.toRadians(s.yaw());
                    Vec3 d = new Vec3(-Math.sin(rad), 0D, Math.cos(rad));
                    Vec3 right = new Vec3(-d.f_82481_, 0D, d.f_82479_);
                    Vec3 cameraDelta = camera.m_82546_(origin);
                    ArrayList<BaisheFrostWardEffect.Hit> hits = new ArrayList<>();
                    float[] data = s.limits();
                    // data[0] to data[2] form a header, and hits follow as 4-float groups from
                    // index 3, so data.length minus 3 must be a multiple of 4. A group counts only
                    // when its first value is 0 or more.
                    for (int i = 3; i < data.length; i += 4) {
                        if (data[i] >= 0F) {
                            hits.add(new BaisheFrostWardEffect.Hit(data[i], data[i + 1], data[i + 2], data[i + 3]));
                        }
                    }
                    hits.sort(Comparator.comparingDouble(BaisheFrostWardEffect.Hit::time));
                    // A negative data[1] becomes positive infinity. The flag is true only while
                    // age in seconds lies in [1.8, data[2]) and data[0] is positive.
                    BaisheFrostWardEffect.State snapshot = new BaisheFrostWardEffect.State(data[0],
                        data[1] < 0F ? Double.POSITIVE_INFINITY : data[1], data[2],
                        age >= 1.8D && age < data[2] && data[0] > 0F);
                    BaisheFrostWardRenderer.render(pose, buffers, BaisheFrostWardEffect.sample(age, hits, snapshot),
                        new BaisheFrostWardEffect.V(cameraDelta.m_82526_(right) * 16D, cameraDelta.f_82480_ * 16D,
                            -cameraDelta.m_82526_(d) * 16D));
                } else if (isSpout) {
                    // The waterspout needs only age; its placement comes from the pose translation
                    // and the 16-scaled camera offset.
                    BaisheWaterspoutEffect.V zero = new BaisheWaterspoutEffect.V(0D, 0D, 0D);
                    Vec3 cam = camera.m_82546_(origin).m_82490_(16D);
                    BaisheWaterspoutRenderer.render(BaisheWaterspoutEffect.sample(age, zero), pose, buffers,
                        new BaisheWaterspoutEffect.V(cam.f_82479_, cam.f_82480_, cam.f_82481_),
                        new BaisheWaterspoutEffect.V(facing.f_82479_, facing.f_82480_, facing.f_82481_),
                        zero, new BaisheWaterspoutEffect.V(0D, 0D, -16D));
                } else if (isFrostTide) {
                    pose.m_252781_(Axis.f_252436_.m_252977_(180F - s.yaw()));
                    double rad = Math.toRadians(s.yaw());
                    Vec3 d = new Vec3(-Math.sin(rad), 0D, Math.cos(rad));
                    Vec3 right = new Vec3(-d.f_82481_, 0D, d.f_82479_);
                    Vec3 cameraDelta = camera.m_82546_(origin);
                    // The first 32 limits are scaled by 16 into the same units as the camera
                    // offset; data shorter than 32 fails here.
                    double[] limits = new double[32];
                    for (int i = 0; i < limits.length; i++) {
                        limits[i] = s.limits()[i] * 16F;
                    }
                    BaisheFrostTideRenderer.render(pose, buffers, BaisheFrostTideEffect.sample(age, List.of(), limits),
                        new BaisheFrostTideEffect.V(cameraDelta.m_82526_(right) * 16D, cameraDelta.f_82480_ * 16D,
                            -cameraDelta.m_82526_(d) * 16D));
                } else if (isPrison) {
                    pose.m_252781_(Axis.f_252436_.m_252977_(180F - s.yaw()));
                    double rad = Math.toRadians(s.yaw());
                    Vec3 d = new Vec3(-Math.sin(rad), 0D, Math.cos(rad));
                    Vec3 right = new Vec3(-d.f_82481_, 0D, d.f_82479_);
                    Vec3 cameraDelta = camera.m_82546_(origin);
                    ArrayList<BaisheFrostEffect.Target> targets = new ArrayList<>();
                    float[] data = s.limits();
                    // data[0] is a value the sampler receives times 16. Targets follow as 7-float
                    // groups from index 1 and are kept when [i+5] is 0 or more; i * 0.13 gives
                    // each slot its own offset, such as 1.04 for the second slot at i = 8.
                    for (int i = 1; i < data.length; i += 7) {
                        if (data[i + 5] >= 0F) {
                            targets.add(new BaisheFrostEffect.Target(new BaisheFrostEffect.V(data[i], data[i + 1], data[i + 2]),
                                data[i + 3], data[i + 4], data[i + 5], i * 0.13D, data[i + 6]));
                        }
                    }
                    BaisheFrostRenderer.render(pose, buffers, BaisheFrostEffect.sample(age, targets, data[0] * 16F),
                        new BaisheFrostEffect.V(cameraDelta.m_82526_(right) * 16D, cameraDelta.f_82480_ * 16D,
                            -cameraDelta.m_82526_(d) * 16D));
                } else if (isLance) {
                    pose.m_252781_(Axis.f_252436_.m_252977_(180F - s.yaw()));
                    double rad = Math.toRadians(s.yaw());
                    Vec3 d = new Vec3(-Math.sin(rad), 0D, Math.cos(rad));
                    Vec3 right = new Vec3(-d.f_82481_, 0D, d.f_82479_);
                    Vec3 cameraDelta = camera.m_82546_(origin);
                    ArrayList<BaisheIceLanceEffect.Target> targets = new ArrayList<>();
                    // limits[0] is a shared value; pairs follow where limits[i - 1] sets the
                    // target's third coordinate, with the first two fixed at 64 and 36, and
                    // limits[i] must be 0 or more for the target to be kept.
                    for (int i = 2; i < s.limits().length; i += 2) {
                        if (s.limits()[i] >= 0F) {
                            targets.add(new BaisheIceLanceEffect.Target(new BaisheIceLanceEffect.V(64D, 36D, s.limits()[i - 1]), 0D, 0D, s.limits()[i], i * 0.13D));
                        }
                    }
                    // In phase 2 the clock continues from 2.4 plus limits[0] / 960 seconds:
                    // limits[0] 480 with phaseAge 0.3 gives 2.4 + 0.5 + 0.3 = 3.2.
                    double clock = s.phase() == 2 ? 2.4D + s.limits()[0] / 960F + phaseAge : age;
                    BaisheIceLanceRenderer.render(pose, buffers, BaisheIceLanceEffect.sample(clock, targets, s.limits()[0]),
                        new BaisheIceLanceEffect.V(cameraDelta.m_82526_(right) * 16D, cameraDelta.f_82480_ * 16D,
                            -cameraDelta.m_82526_(d) * 16D));
                } else if (isTidal) {
                    BaisheTidalEffect.V launch = tidalPoint(s.launch(), origin);
                    BaisheTidalEffect.V target = tidalPoint(s.target(), origin);
                    // dir runs from launch toward target, and side is its horizontal perpendicular
                    // used to measure sideways offset.
                    BaisheTidalEffect.V dir = target.sub(launch).norm();
                    BaisheTidalEffect.V side = new BaisheTidalEffect.V(-dir.z(), 0D, dir.x());
                    List<BaisheTidalEffect.Primitive> items = BaisheTidalEffect.sample(age, tidalPoint(s.source(), origin), launch, target, false);
                    BaisheTidalRenderer.render(items, pose, buffers, tidalPoint(camera, origin), tidalPoint(facing, Vec3.f_82478_), launch, target,
                        p -> {
                            // Dividing by 16 returns across and forward to unscaled units before
                            // they are compared with the limits.
                            double across = p.sub(launch).dot(side) / 16D;
                            double forward = p.sub(launch).dot(dir) / 16D;
                            // Map the sideways offset onto one of 32 columns across an 18-block width.
                            int column = Math.max(0, Math.min(31, (int) Math.floor((across + 9D) / 18D * 32D)));
                            return forward <= s.limits()[column];
                        });
                } else if (isAqua) {
                    BaisheAquaEffect.V launch = aquaPoint(s.launch(), origin);
                    BaisheAquaEffect.V target = aquaPoint(s.target(), origin);
                    // Phase 0 treats the launch point as the source, so the stream starts at the
                    // launch point until a later phase supplies its own source.
                    BaisheAquaEffect.V source = aquaPoint(s.phase() == 0 ? s.launch() : s.source(), origin);
                    // Phase 2 draws the impact at the state's point using phaseAge. Earlier phases
                    // sample the flight clock: phase 0 caps age at 1.099 seconds, and phase 1 runs
                    // from 1.1 with a cap of 1.749, so the sampler never goes past its flight
                    // window.
                    List<BaisheAquaEffect.Primitive> items = s.phase() == 2 ? BaisheAquaEffect.impact(phaseAge, launch, aquaPoint(s.point(), origin))
                        : BaisheAquaEffect.sample(s.phase() == 0
                            ? Math.min(1.099D, age)
                            : Math.min(1.749D, 1.1D + phaseAge), source, launch, target, false);
                    BaisheAquaRenderer.render(items, pose, buffers, aquaPoint(camera, origin), aquaPoint(facing, Vec3.f_82478_), launch, target);
                } else {
                    BaisheVortexEffect.V launch = vortexPoint(s.launch(), origin);
                    BaisheVortexEffect.V target = vortexPoint(s.target(), origin);
                    BaisheVortexEffect.V source = vortexPoint(s.phase() == 0 ? s.launch() : s.source(), origin);
                    // Like aqua, but phase 0 caps at 1.799 seconds and phase 1 continues from 1.8
                    // without a cap; impact receives the point before launch.
                    List<BaisheVortexEffect.Primitive> items = s.phase() == 2
                        ? BaisheVortexEffect.impact(phaseAge, vortexPoint(s.point(), origin), launch)
                        : BaisheVortexEffect.sample(s.phase() == 0 ? Math.min(1.799D, age)
                            : 1.8D + phaseAge, source, launch, target, false, 3.05D);
                    BaisheVortexRenderer.render(items, pose, buffers, vortexPoint(camera, origin), vortexPoint(facing, Vec3.f_82478_), launch, target);
                }
            } finally {
                BaisheEffectQuality.reset();
                pose.m_85849_();
            }
        }
        // Each non-tempest material's two render types are drawn once here, after every entry has
        // been queued; tempest does not appear because its buffer is drawn right after it is
        // queued.
        buffers.m_109912_(BaisheAquaMaterial.WATER);
        buffers.m_109912_(BaisheAquaMaterial.GLOW);
        buffers.m_109912_(BaisheVortexMaterial.WATER);
        buffers.m_109912_(BaisheVortexMaterial.GLOW);
        buffers.m_109912_(BaisheTidalMaterial.WATER);
        buffers.m_109912_(BaisheTidalMaterial.GLOW);
        buffers.m_109912_(BaisheIceLanceMaterial.ICE);
        buffers.m_109912_(BaisheIceLanceMaterial.GLOW);
        buffers.m_109912_(BaisheFrostMaterial.ICE);
        buffers.m_109912_(BaisheFrostMaterial.GLOW);
        buffers.m_109912_(BaisheFrostTideMaterial.ICE);
        buffers.m_109912_(BaisheFrostTideMaterial.GLOW);
        buffers.m_109912_(BaisheWaterspoutMaterial.WATER);
        buffers.m_109912_(BaisheWaterspoutMaterial.GLOW);
        buffers.m_109912_(BaisheFrostWardMaterial.ICE);
        buffers.m_109912_(BaisheFrostWardMaterial.GLOW);
        buffers.m_109912_(BaisheHomingMaterial.WATER);
        buffers.m_109912_(BaisheHomingMaterial.GLOW);
        buffers.m_109912_(BaisheFrostfallMaterial.ICE);
        buffers.m_109912_(BaisheFrostfallMaterial.GLOW);
    }

    /**
     * Reads three consecutive floats starting at i as one tempest point.
     */
    private static BaisheTempestEffect.V storm(float[] d, int i) { return new BaisheTempestEffect.V(d[i], d[i + 1], d[i + 2]); }
    private static BaisheHomingEffect.V homingPoint(Vec3 p) { return new BaisheHomingEffect.V(p.f_82479_, p.f_82480_, p.f_82481_); }

    /**
     * Listens on the MOD bus, unlike the outer class, because RegisterShadersEvent is delivered
     * there; each material, tempest included, registers its shaders, and an IOException from any
     * of them propagates out of register.
     */
    @Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            BaisheAquaMaterial.register(event);
            BaisheVortexMaterial.register(event);
            BaisheTidalMaterial.register(event);
            BaisheIceLanceMaterial.register(event);
            BaisheFrostMaterial.register(event);
            BaisheFrostTideMaterial.register(event);
            BaisheWaterspoutMaterial.register(event);
            BaisheFrostWardMaterial.register(event);
            BaisheHomingMaterial.register(event);
            BaisheFrostfallMaterial.register(event);
            BaisheTempestMaterial.register(event);
        }
    }
}
