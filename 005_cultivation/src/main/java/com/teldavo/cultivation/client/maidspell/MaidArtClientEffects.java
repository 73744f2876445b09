/*
 * Keeps a client-side table of spell casts fed by MaidArtVisualPacket messages and draws them in
 * the world each frame. accept folds each packet into a Cast according to its cue: state,
 * projectile, impact, blink or stop. The END client tick expires casts, projectiles and impacts
 * whose leases or durations have passed. render picks the nearest casts and emits meshes into
 * shared buffers, one material batch at a time. All state lives in static maps keyed by cast UUID
 * and is wiped when the client's level object changes, because accept, tick, hasVisuals,
 * localSkyWeight and render call level() first.
 */
package com.teldavo.cultivation.client.maidspell;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.ShaderRenderPass;
import com.teldavo.cultivation.client.renderer.DharmaCloudShader;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.maidspell.MaidSpellArt;
import com.teldavo.cultivation.network.MaidArtVisualPacket;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MaidArtClientEffects {
    /**
     * Upper bound on live casts. accept ignores a new cast id once CASTS holds 32, and VISIBLE is
     * sized to match, so collectVisible cannot overrun it.
     */
    private static final int MAX_CASTS = 32;
    /**
     * Per-cast limit on tracked projectiles. New sequence numbers beyond it are ignored, but
     * existing projectiles still receive updates.
     */
    private static final int MAX_PROJECTILES = 96;
    /**
     * Per-cast limit on live impacts; when full, the oldest by insertion order is evicted.
     */
    private static final int MAX_IMPACTS = 64;
    /**
     * Tombstone capacity of 128. rememberStop evicts the oldest stopped id when full.
     */
    private static final int MAX_TOMBSTONES = MAX_CASTS * 4;
    /**
     * Ticks a cast survives without any packet. Each accepted packet pushes the lease to now plus
     * 40.
     */
    private static final int LEASE_TICKS = 40;
    /**
     * A projectile is dropped 20 ticks after its last update. The same value drives the five-tick
     * fade in projectile().
     */
    private static final int PROJECTILE_LEASE_TICKS = 20;
    private static final int MAX_CLOUDS = 4;
    /**
     * Per-material frame budget of 192 projectiles, shared across all casts drawn that frame.
     */
    private static final int MAX_VISIBLE_PROJECTILES = MAX_PROJECTILES * 2;
    /**
     * Only the last eight entries of VISIBLE are drawn, and these are the nearest because the
     * array is sorted farthest first.
     */
    private static final int MAX_VISIBLE_CASTS = 8;
    private static final int MAX_VISIBLE_IMPACTS = 96;
    /**
     * Casts whose origin is more than 512 blocks from the camera are skipped; comparing squared
     * distances avoids a square root.
     */
    private static final double VISIBILITY_SQUARED = 512.0D * 512.0D;
    /**
     * Insertion order lets iteration and eviction follow arrival order.
     */
    private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();
    /**
     * Maps stopped cast ids to the game time their tombstone expires. Packets for these ids are
     * ignored until tick prunes them.
     */
    private static final Map<UUID, Long> STOPPED = new LinkedHashMap<>();
    /**
     * Per-frame scratch list of in-range casts, ordered farthest to nearest. Only the first
     * visibleCount slots hold data.
     */
    private static final Cast[] VISIBLE = new Cast[MAX_CASTS];
    /**
     * Scratch transform reused by every draw helper. Each helper rebuilds it from the view matrix
     * before drawing, so nothing carries over between meshes.
     */
    private static final org.joml.Matrix4f MATRIX = new org.joml.Matrix4f();
    private static final org.joml.Quaternionf ROTATION = new org.joml.Quaternionf();
    private static final org.joml.Vector3f AXIS = new org.joml.Vector3f();
    /**
     * The level the tables belong to, compared by reference in level().
     */
    private static ClientLevel currentLevel;
    private static int visibleCount;

    private MaidArtClientEffects() {
    }

    /**
     * One cast's latest known state, plus its live projectiles, live impacts and the sequence
     * numbers already completed.
     */
    private static final class Cast {
        // Mote offsets are seeded from the cast, so they stay stable between frames.
        final UUID id, casterUuid;
        /**
         * Entity id of the caster. On each packet and tick it is checked together with casterUuid
         * against the entity loaded under this id.
         */
        final int casterId;
        final byte art;
        final long seed;
        /**
         * Live projectiles keyed by packet sequence number.
         */
        final Map<Integer, Projectile> projectiles = new LinkedHashMap<>();
        final Map<Integer, Impact> impacts = new LinkedHashMap<>();
        /**
         * Sequence numbers that have already produced an impact, capped at 256. Repeated impact
         * packets and late projectile packets for these numbers are ignored.
         */
        final LinkedHashSet<Integer> completed = new LinkedHashSet<>();
        /**
         * Holds 1024 motes of four floats each. Slots 0 and 1 are a point in the unit disk, where
         * the square-root radius spreads points evenly by area. Slot 2 is a starting height
         * fraction. Slot 3 drives spin, fall speed and size in snow().
         */
        final float[] motes = new float[64 * 64];
        Vec3 origin, target;
        float radius;
        int age, duration;
        /**
         * received is the game time of the last state packet and is the base for age(). lease is
         * the time at which tick discards the cast.
         */
        long received, lease;
        /**
         * Age displayed when the latest state arrived; age() moves from this value toward age.
         */
        double previousAge;
        /**
         * Ticks between the last two state packets, so the age catch-up is spread over the
         * observed packet gap. It stays at 10 until a second state arrives.
         */
        int stateInterval = 10;
        /**
         * Last loaded caster entity. tick uses it to notice that the caster has been removed.
         */
        Entity subject;
        /**
         * Set once a cue 0 state packet has arrived. Clouds, domain, snow and blizzard all require
         * it.
         */
        boolean stateKnown;

        Cast(MaidArtVisualPacket packet, long gameTime) {
            this.id = packet.castId();
            this.casterUuid = packet.casterUuid();
            this.casterId = packet.casterId();
            this.art = packet.art();
            this.seed = packet.seed();
            this.origin = packet.origin();
            this.target = packet.target();
            this.radius = packet.radius();
            this.age = packet.age();
            this.duration = packet.duration();
            this.received = gameTime;
            this.lease = gameTime + LEASE_TICKS;
            this.previousAge = age;
            // A cast first created by a projectile or impact packet stays unknown until a cue 0
            // packet arrives, so state-dependent visuals wait for it.
            this.stateKnown = packet.cue() == 0;

            // Seeding Random with the packet seed gives the same mote layout for a cast every time
            // it is built.
            Random random = new Random(seed);
            for (int index = 0; index < motes.length; index += 4) {
                double theta = random.nextDouble() * Math.PI * 2.0D;
                double distance = Math.sqrt(random.nextDouble());
                motes[index] = (float) (Math.cos(theta) * distance);
                motes[index + 1] = (float) (Math.sin(theta) * distance);
                motes[index + 2] = random.nextFloat();
                motes[index + 3] = random.nextFloat();
            }
        }

        /**
         * Arts 5 and 6 with a known state feed the sky weight, and art 5 also draws the cloud.
         */
        boolean immortal() {
            return stateKnown && (art == 5 || art == 6);
        }

        /**
         * Elapsed time is measured from the last state packet. The first term moves from
         * previousAge to age across stateInterval ticks. The second term adds up to one more tick
         * after that span, so the shown age keeps creeping forward while the next state is late.
         */
        double age(double gameTime) {
            double elapsed = Math.max(0.0D, gameTime - received);
            return Mth.m_14139_(Mth.m_14008_(elapsed / stateInterval, 0.0D, 1.0D),
                    previousAge, age) + Mth.m_14008_(elapsed - stateInterval, 0.0D, 1.0D);
        }

        /**
         * Product of two ramps. The first falls over the last 12 ticks before the lease ends; the
         * second falls over the last 16 ticks of duration. For example, with 6 ticks of lease left
         * and plenty of duration remaining, the result is 6/12 = 0.5.
         */
        float fade(double gameTime) {
            return Mth.m_14036_((float) (lease - gameTime) / 12.0F, 0.0F, 1.0F)
                    * Mth.m_14036_((float) (duration - age(gameTime)) / 16.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Client copy of one projectile. It keeps both the previous and the latest packet position so
     * it can be drawn smoothly between updates.
     */
    private static final class Projectile {
        Vec3 previous, position, velocity;
        float previousRadius, radius;
        int age, duration;
        long received;

        Projectile(MaidArtVisualPacket packet, long gameTime) {
            this.previous = this.position = packet.origin();
            // Target minus origin. It is added as the step during the one tick of extrapolation in
            // x(), y() and z(), and it gives the facing direction for oriented meshes.
            this.velocity = packet.target().m_82546_(packet.origin());
            this.previousRadius = this.radius = packet.radius();
            this.age = packet.age();
            this.duration = packet.duration();
            this.received = gameTime;
        }

        void update(MaidArtVisualPacket packet, long gameTime) {
            // The old position becomes the start of the next blend, so the drawn point does not
            // snap on update.
            previous = position;
            previousRadius = radius;
            position = packet.origin();
            velocity = packet.target().m_82546_(packet.origin());
            radius = packet.radius();
            age = packet.age();
            duration = packet.duration();
            received = gameTime;
        }

        double blend(double gameTime) {
            // Interpolate over four ticks, then extrapolate along the velocity.
            return Mth.m_14008_((gameTime - received) / 4.0D, 0.0D, 1.0D);
        }

        /**
         * Example: received at tick 100 and drawn at 102 gives blend 0.5, so the point is halfway
         * from previous to position. At 104.5 it sits at position plus half the velocity, and
         * after 105 the added step stops growing.
         */
        double x(double gameTime) {
            double t = blend(gameTime);
            return Mth.m_14139_(t, previous.f_82479_, position.f_82479_)
                    + velocity.f_82479_ * Mth.m_14008_(gameTime - received - 4.0D, 0.0D, 1.0D);
        }

        double y(double gameTime) {
            double t = blend(gameTime);
            return Mth.m_14139_(t, previous.f_82480_, position.f_82480_)
                    + velocity.f_82480_ * Mth.m_14008_(gameTime - received - 4.0D, 0.0D, 1.0D);
        }

        double z(double gameTime) {
            double t = blend(gameTime);
            return Mth.m_14139_(t, previous.f_82481_, position.f_82481_)
                    + velocity.f_82481_ * Mth.m_14008_(gameTime - received - 4.0D, 0.0D, 1.0D);
        }

        float radius(double gameTime) {
            return Mth.m_14179_((float) blend(gameTime), previousRadius, radius);
        }
    }

    /**
     * Short-lived burst. blink marks a cue 4 afterimage trail drawn from origin to target.
     */
    private record Impact(Vec3 origin, Vec3 target, float radius, long received, int duration,
            long seed, boolean blink) {
    }

    /**
     * A level change, including a change to null on leaving a world, clears every table first, so
     * entity ids from the old level are never matched against the new one.
     */
    private static ClientLevel level() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != currentLevel) {
            clear();
            currentLevel = level;
        }
        return level;
    }

    /**
     * Also nulls the VISIBLE slots so no Cast stays referenced after a reset.
     */
    public static void clear() {
        CASTS.clear();
        STOPPED.clear();
        for (int index = 0; index < VISIBLE.length; index++) {
            VISIBLE[index] = null;
        }
        visibleCount = 0;
    }

    public static void accept(MaidArtVisualPacket packet) {
        ClientLevel level = level();
        // Packets for another dimension, or packets failing valid(), are dropped before any state
        // is created.
        if (level == null || !packet.valid() || !level.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        long now = level.m_46467_();
        // Stop cue: removes the cast and tombstones its id, so packets still in flight cannot
        // recreate it.
        if (packet.cue() == 3) {
            CASTS.remove(packet.castId());
            rememberStop(packet.castId(), now);
            return;
        }
        if (STOPPED.containsKey(packet.castId())) {
            return;
        }
        // A loaded caster must match the packet UUID and pass m_6084_. When the caster is not
        // loaded, the packet is still accepted, so distant casts render without their entity.
        Entity maid = level.m_6815_(packet.casterId());
        if (maid != null && (!maid.m_20148_().equals(packet.casterUuid()) || !maid.m_6084_())) {
            return;
        }

        Cast cast = CASTS.get(packet.castId());
        // An existing cast keeps its caster and art; a packet that disagrees on any of these is
        // ignored.
        if (cast != null && (cast.casterId != packet.casterId()
                || !cast.casterUuid.equals(packet.casterUuid()) || cast.art != packet.art())) {
            return; // UUID collision or a forged/stale packet must not steal state.
        }
        if (cast == null) {
            // At capacity, packets for new cast ids are dropped, while existing casts keep
            // updating.
            if (CASTS.size() >= MAX_CASTS) {
                return;
            }
            cast = new Cast(packet, now);
            CASTS.put(packet.castId(), cast);
        }
        if (maid != null) {
            cast.subject = maid;
        }
        // Any accepted packet of cue 0, 1 or impact renews the lease.
        cast.lease = now + LEASE_TICKS;

        if (packet.cue() == 0) {
            if (cast.stateKnown && packet.age() < cast.age) {
                return; // Never rewind a known state.
            }
            // With a known state, the catch-up starts from the age currently displayed, but never
            // above the new age, so the shown age does not jump. A first state starts directly at
            // the packet age.
            cast.previousAge = cast.stateKnown ? Math.min(packet.age(), cast.age(now)) : packet.age();
            // Example: a previous state at tick 100 and this one at tick 108 give an interval of
            // 8, so the next catch-up spreads over 8 ticks; bounds 1 and 20 limit it.
            cast.stateInterval = Mth.m_14045_((int) (now - cast.received), 1, 20);
            cast.stateKnown = true;
            cast.origin = packet.origin();
            cast.target = packet.target();
            cast.radius = packet.radius();
            cast.age = packet.age();
            cast.duration = packet.duration();
            cast.received = now;
            // Art 0 gets a single impact when its first state arrives.
            if (cast.art == 0 && cast.completed.add(0)) {
                cast.impacts.put(0, new Impact(packet.origin(), packet.target(), packet.radius(), now,
                        Mth.m_14045_(packet.duration(), 1, 40), packet.seed(), false));
            }
        } else if (packet.cue() == 1) {
            // Projectile packets for a sequence that has already landed arrive late and are
            // ignored.
            if (cast.completed.contains(packet.sequence())) {
                return;
            }
            Projectile projectile = cast.projectiles.get(packet.sequence());
            if (projectile == null) {
                if (cast.projectiles.size() < MAX_PROJECTILES) {
                    cast.projectiles.put(packet.sequence(), new Projectile(packet, now));
                }
            } else if (packet.age() >= projectile.age) {
                projectile.update(packet, now);
            }
        } else {
            // Every cue other than 0, 1 and 3 lands here as an impact, and cue 4 is flagged as a
            // blink. The projectile with the same sequence number is removed because it has
            // landed.
            cast.projectiles.remove(Integer.valueOf(packet.sequence()));
            if (cast.completed.add(packet.sequence())) {
                // The completed set is capped at 256, dropping the oldest sequence first.
                if (cast.completed.size() > 256) {
                    cast.completed.remove(cast.completed.iterator().next());
                }
                if (cast.impacts.size() >= MAX_IMPACTS) {
                    cast.impacts.remove(cast.impacts.keySet().iterator().next());
                }
                // Impact duration is bounded to 1..100 ticks; tick removes the impact once that
                // many ticks have passed.
                cast.impacts.put(packet.sequence(), new Impact(packet.origin(), packet.target(),
                        packet.radius(), now, Mth.m_14045_(packet.duration(), 1, 100),
                        packet.seed(), packet.cue() == 4));
            }
        }
    }

    private static void rememberStop(UUID castId, long now) {
        // A tombstone lives 200 ticks. With 128 already stored, the oldest is dropped first.
        if (STOPPED.size() >= MAX_TOMBSTONES) {
            STOPPED.remove(STOPPED.keySet().iterator().next());
        }
        STOPPED.put(castId, now + 200L);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, after the tick's work.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        STOPPED.values().removeIf(expires -> expires <= now);
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            Entity entity = level.m_6815_(cast.casterId);
            // A cast is stale when its lease has passed, or when a loaded caster fails the alive
            // or UUID check. Because && binds before ||, the entity checks apply only when the
            // entity is non-null.
            boolean stale = now >= cast.lease || entity != null
                    && (!entity.m_6084_() || !entity.m_20148_().equals(cast.casterUuid));
            // The cast is also stale when the remembered subject reports m_213877_ and the id
            // still resolves to that same object.
            if (cast.subject != null && cast.subject.m_213877_()
                    && entity == cast.subject) {
                stale = true;
            }
            if (stale) {
                iterator.remove();
                continue;
            }
            // Projectiles not updated for 20 ticks, and impacts past their duration, are pruned
            // here, independent of whether anything is rendered.
            cast.projectiles.values().removeIf(p -> now - p.received >= PROJECTILE_LEASE_TICKS);
            cast.impacts.values().removeIf(p -> now - p.received >= p.duration);
        }
    }

    public static boolean hasVisuals() {
        return level() != null && !CASTS.isEmpty();
    }

    /**
     * Returns the strongest sky effect among immortal casts near the camera, using horizontal
     * distance only; height is ignored.
     */
    public static float localSkyWeight(Vec3 camera, float partial) {
        ClientLevel level = level();
        if (level == null) {
            return 0.0F;
        }
        double now = level.m_46467_() + partial;
        float weight = 0.0F;
        for (Cast cast : CASTS.values()) {
            if (!cast.immortal()) {
                continue;
            }
            double dx = cast.origin.f_82479_ - camera.f_82479_;
            double dz = cast.origin.f_82481_ - camera.f_82481_;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Full weight within 100 blocks horizontally, falling to zero at 180. For example, 140
            // blocks gives (180 - 140) / 80 = 0.5.
            float local = (float) Mth.m_14008_((180.0D - horizontal) / 80.0D, 0.0D, 1.0D);
            weight = Math.max(weight, cloudWeight(cast, now) * local);
        }
        return weight;
    }

    private static float cloudWeight(Cast cast, double now) {
        // Age is taken over 56 ticks and passed through smoothstep 3a² - 2a³, then multiplied by
        // the cast fade. For example, age 28 gives a = 0.5 and a smooth value of 0.5.
        float age = Mth.m_14036_((float) cast.age(now) / 56.0F, 0.0F, 1.0F);
        float smooth = age * age * (3.0F - 2.0F * age);
        return smooth * cast.fade(now);
    }

    public static void render(org.joml.Matrix4f view, Vec3 camera, float partial,
            MultiBufferSource.BufferSource buffers) {
        ClientLevel level = level();
        // Nothing is drawn during the shadow pass.
        if (level == null || ShaderRenderPass.isShadowPass() || CASTS.isEmpty()) {
            return;
        }
        double now = level.m_46467_() + partial;
        // The sort must run before the clouds and meshes, since both read VISIBLE.
        collectVisible(camera);
        renderClouds(view, camera, now, buffers);
        ShaderInstance shader = MaidArtShader.get();
        if (shader == null) {
            return;
        }
        // Phase is in seconds of game time, wrapped every 72000 ticks to keep the float small.
        shader.m_173356_("Phase").m_5985_((level.m_46467_() % 72000L + partial) / 20.0F);

        // One batch per material, in order.
        for (int material = 0; material <= 6; material++) {
            shader.m_173356_("Material").m_5985_(material);
            // Materials 0, 1 and 6 use the SOLID type, and 2 to 5 use TRANSLUCENT. Each material's
            // buffer is flushed at the end of its loop pass, before the next material starts.
            RenderType type = material <= 1 || material == 6
                    ? MaidArtMesh.SOLID : MaidArtMesh.TRANSLUCENT;
            VertexConsumer buffer = buffers.m_6299_(type);
            // Budgets reset for each material and are shared by all drawn casts.
            int projectiles = MAX_VISIBLE_PROJECTILES;
            int impacts = MAX_VISIBLE_IMPACTS;
            for (int index = Math.max(0, visibleCount - MAX_VISIBLE_CASTS); index < visibleCount; index++) {
                Cast cast = VISIBLE[index];
                if (material == 0 || material == 1
                        || material == 3 || material == 6) {
                    for (Projectile projectile : cast.projectiles.values()) {
                        boolean ice = cast.art == 2 || cast.art == 6;
                        // Art 2 draws projectiles only on material 6 and art 6 only on material 1.
                        // Every other art draws on materials 0 and 3.
                        if (projectiles <= 0 || (ice ? material != (cast.art == 2 ? 6 : 1)
                                : material != 0 && material != 3)) {
                            continue;
                        }
                        projectiles--;
                        projectile(buffer, view, camera, cast, projectile, now, material);
                    }
                }
                if (material == 2 && cast.stateKnown
                        && cast.art == 4) {
                    domain(buffer, view, camera, cast, now);
                }
                if (material == 4 && cast.stateKnown
                        && cast.art == 6) {
                    snow(buffer, view, camera, cast, now);
                }
                if (material == 5 && cast.stateKnown
                        && cast.art == 6) {
                    blizzard(buffer, view, camera, cast, now);
                    // Flush the storm volume and continue in a fresh buffer.
                    buffers.m_109912_(type);
                    buffer = buffers.m_6299_(type);
                }
                // impact() decides for itself which materials it uses. The budget is decremented
                // even when impact() draws nothing for this material.
                for (Impact impact : cast.impacts.values()) {
                    if (impacts-- > 0) {
                        impact(buffer, view, camera, cast, impact, now, material);
                    }
                }
            }
            buffers.m_109912_(type);
        }
    }

    private static void collectVisible(Vec3 camera) {
        // Clears the previous frame's slots, then inserts each in-range cast into sorted position.
        for (int index = 0; index < visibleCount; index++) {
            VISIBLE[index] = null;
        }
        visibleCount = 0;
        // Insertion sort, farthest first.
        for (Cast cast : CASTS.values()) {
            if (cast.origin.m_82557_(camera) > VISIBILITY_SQUARED) {
                continue;
            }
            int index = visibleCount++;
            // Example: squared distances 100 and then 400 are inserted as 400, 100. A later 250
            // shifts 100 right, giving 400, 250, 100.
            while (index > 0 && VISIBLE[index - 1].origin.m_82557_(camera)
                    < cast.origin.m_82557_(camera)) {
                VISIBLE[index] = VISIBLE[index - 1];
                index--;
            }
            VISIBLE[index] = cast;
        }
    }

    private static void renderClouds(org.joml.Matrix4f view, Vec3 camera, double now,
            MultiBufferSource.BufferSource buffers) {
        ShaderInstance shader = DharmaCloudShader.get();
        if (shader == null) {
            return;
        }
        // Eligible clouds are counted first, so the countdown below can skip the farthest ones.
        int remaining = 0;
        for (int index = 0; index < visibleCount; index++) {
            if (VISIBLE[index].immortal() && VISIBLE[index].art == 5) {
                remaining++;
            }
        }
        try {
            // Only the nearest clouds are drawn.
            for (int index = 0; index < visibleCount; index++) {
            Cast cast = VISIBLE[index];
            // Example: with 6 eligible clouds, the two farthest see remaining values of 6 and 5,
            // both above 4, and are skipped. The four nearest are drawn.
            if (!cast.immortal() || cast.art != 5 || remaining-- > MAX_CLOUDS) {
                continue;
            }
            // Each cloud is centered 120 blocks above the cast origin.
            MATRIX.set(view).translate((float) (cast.origin.f_82479_ - camera.f_82479_),
                    (float) (cast.origin.f_82480_ + 120.0D - camera.f_82480_),
                    (float) (cast.origin.f_82481_ - camera.f_82481_));
            shader.m_173356_("Phase").m_5985_((float) (cast.age(now) / 20.0D));
            shader.m_173356_("Layer").m_5985_(0.0F);
            shader.m_173356_("CloudScale").m_5985_(1.0F);
            shader.m_173356_("CloudKind").m_5985_(cast.art == 5 ? 3.0F : 4.0F);
            shader.m_173356_("CloudFeather").m_5985_(0.0F);
            float alpha = cloudWeight(cast, now);
            // Each cloud is drawn twice: first to CLOUD with SolidPass 1, then to CLOUD_MIST with
            // SolidPass 0. Each batch is flushed at once, so it draws while this cloud's uniforms
            // are still set.
            shader.m_173356_("SolidPass").m_5985_(1.0F);
            DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD),
                    MATRIX, Vec3.f_82478_, alpha, 0);
            buffers.m_109912_(DharmaSkyMesh.CLOUD);
            shader.m_173356_("SolidPass").m_5985_(0.0F);
            DharmaSkyMesh.cloud(buffers.m_6299_(DharmaSkyMesh.CLOUD_MIST),
                    MATRIX, Vec3.f_82478_, alpha, 0);
            buffers.m_109912_(DharmaSkyMesh.CLOUD_MIST);
            }
        } finally {
            // The finally block resets uniforms on the shared cloud shader, even if drawing
            // throws.
            shader.m_173356_("CloudKind").m_5985_(0.0F);
            shader.m_173356_("CloudScale").m_5985_(1.0F);
            shader.m_173356_("CloudFeather").m_5985_(0.0F);
            shader.m_173356_("SolidPass").m_5985_(0.0F);
        }
    }

    private static void projectile(VertexConsumer buffer, org.joml.Matrix4f view, Vec3 camera,
            Cast cast, Projectile projectile, double now, int material) {
        // The radius is floored at 0.06 so a tiny projectile still shows.
        float radius = Math.max(0.06F, projectile.radius(now));
        double x = projectile.x(now) - camera.f_82479_;
        double y = projectile.y(now) - camera.f_82480_;
        double z = projectile.z(now) - camera.f_82481_;
        // Fade out over the last five ticks of the projectile lease.
        float opacity = Mth.m_14036_((float) (PROJECTILE_LEASE_TICKS
                - (now - projectile.received)) / 5.0F, 0.0F, 1.0F);
        // Ice materials use an elongated mesh turned along the velocity; the other materials use
        // spheres.
        if (material == 1 || material == 6) {
            orient(view, x, y, z, projectile.velocity.f_82479_, projectile.velocity.f_82480_,
                    projectile.velocity.f_82481_);
            MATRIX.scale(radius * 1.9F);
            MaidArtMesh.draw(buffer, MATRIX, cast.art == 2
                    ? MaidArtMesh.ICICLE : MaidArtMesh.CRYSTAL, 1.0F, 1.0F, 1.0F, opacity);
        } else {
            // Material 3 is a slightly larger, fainter shell around the material 0 core.
            float scale = material == 3 ? 1.07F : 1.0F;
            MATRIX.set(view).translate((float) x, (float) y, (float) z).scale(radius * scale);
            MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.SPHERE, 1.0F, 1.0F, 1.0F,
                    opacity * (material == 3 ? 0.72F : 1.0F));
            // The trail is drawn only when the squared velocity exceeds 0.02.
            if (material == 3 && projectile.velocity.m_82556_() > 0.02D) {
                double speed = Math.sqrt(projectile.velocity.m_82556_());
                for (int layer = 1; layer <= 5; layer++) {
                    float layerRadius = radius * (1.0F - layer * 0.125F);
                    // Dividing by speed and multiplying by velocity places each layer radius ×
                    // layer × 0.52 behind along the motion. Example: radius 1, layer 2 gives a
                    // layer radius of 0.75, placed 1.04 behind, at alpha 0.29 times opacity.
                    double back = radius * layer * 0.52D / speed;
                    MATRIX.set(view).translate(
                                    (float) (x - projectile.velocity.f_82479_ * back),
                                    (float) (y - projectile.velocity.f_82480_ * back),
                                    (float) (z - projectile.velocity.f_82481_ * back))
                            .scale(layerRadius, layerRadius * 1.12F, layerRadius);
                    MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.SPHERE_SMALL, 1.0F, 1.0F, 1.0F,
                            opacity * (0.40F - layer * 0.055F));
                }
            }
        }
    }

    private static void domain(VertexConsumer buffer, org.joml.Matrix4f view, Vec3 camera,
            Cast cast, double now) {
        // The sphere grows to full radius over the first 16 ticks of age; at age 8 it is at half
        // radius.
        float radius = cast.radius * Mth.m_14036_((float) cast.age(now) / 16.0F, 0.0F, 1.0F);
        MATRIX.set(view).translate((float) (cast.origin.f_82479_ - camera.f_82479_),
                (float) (cast.origin.f_82480_ - camera.f_82480_),
                (float) (cast.origin.f_82481_ - camera.f_82481_)).scale(radius);
        MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.SPHERE, 1.0F, 1.0F, 1.0F, cast.fade(now));
    }

    private static void snow(VertexConsumer buffer, org.joml.Matrix4f view, Vec3 camera,
            Cast cast, double now) {
        double anchorAge = cast.age(now);
        double expansion = MaidSpellArt.snowStrength(anchorAge);
        double stormRadius = MaidSpellArt.snowRadius(anchorAge);
        // Spread comes from MaidSpellArt, and visibility combines its strength with stormFade.
        float alpha = (float) expansion * stormFade(cast, now);
        if (alpha <= 0.001F) {
            return;
        }
        // Motes spiral down a funnel, each drawn as two crossed quads.
        for (int mote = 0; mote < 64 * 16; mote++) {
            int base = mote * 4;
            double theta = MaidSpellArt.snowAngle(anchorAge) + cast.motes[base + 3] * 6.28D;
            double cosine = Math.cos(theta), sine = Math.sin(theta);
            double fall = 0.8D + cast.motes[base + 3] * 0.7D;
            // Height wraps within (0, 126]. Example: age 100, fall 1.0 and slot 2 at 0.5 give (100
            // + 63) % 126 = 37, so y = 89.
            double y = 126.0D - ((anchorAge * fall + cast.motes[base + 2] * 126.0F) % 126.0D);
            double height = y / 126.0D;
            // The collar runs from 0.2 at the bottom to 1.0 at the top, shaping the funnel.
            double collar = 0.2D + 0.8D * Math.pow(height, 0.7D);
            // The mote's disk distance scales the ring between 0.75 and 1.0 of the funnel width.
            double diameter = 0.75D + 0.25D * Math.sqrt(cast.motes[base] * cast.motes[base]
                    + cast.motes[base + 1] * cast.motes[base + 1]);
            double x = cosine * stormRadius * collar * diameter;
            double z = sine * stormRadius * collar * diameter;
            float size = 0.19F + cast.motes[base + 3] * 0.42F;
            MATRIX.set(view).translate((float) (cast.origin.f_82479_ + x - camera.f_82479_),
                            (float) (cast.origin.f_82480_ + y - camera.f_82480_),
                            (float) (cast.origin.f_82481_ + z - camera.f_82481_))
                    .rotateY((float) theta).rotateZ(0.50F).scale(size, size * 2.4F, size);
            MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.QUAD, 0.79F, 0.95F, 1.0F, alpha * 0.8F);
            // A quarter turn about Y gives the second quad of the cross.
            MATRIX.rotateY((float) Math.PI / 2.0F);
            MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.QUAD, 0.79F, 0.95F, 1.0F, alpha * 0.8F);
        }
    }

    private static float stormFade(Cast cast, double now) {
        // The ramp reaches zero 60 ticks before the duration ends, after falling over 20 ticks.
        // Example: duration 400 and age 330 give 10 / 20 = 0.5, times the cast fade.
        double remaining = cast.duration - 80 + 20 - cast.age(now);
        float ending = Mth.m_14036_((float) remaining / 20.0F, 0.0F, 1.0F);
        return cast.fade(now) * ending;
    }

    private static void blizzard(VertexConsumer buffer, org.joml.Matrix4f view, Vec3 camera,
            Cast cast, double now) {
        double stormAge = cast.age(now);
        double progress = MaidSpellArt.snowStrength(stormAge);
        float weight = cloudWeight(cast, now);
        if (weight <= 0.001F) {
            return;
        }
        ShaderInstance shader = MaidArtShader.get();
        // Camera position in storm-local units.
        shader.m_173356_("StormCamera").m_5889_(
                (float) ((camera.f_82479_ - cast.origin.f_82479_) / 170.0D),
                (float) ((camera.f_82480_ - cast.origin.f_82480_ - 80.0D) / 90.0D),
                (float) ((camera.f_82481_ - cast.origin.f_82481_) / 170.0D));
        // The angle grows linearly at 0.012 per tick for the first 100 ticks, then follows
        // snowAngle plus 1.20.
        shader.m_173356_("StormAngle").m_5985_((float) (stormAge < 100.0D ? stormAge * 0.012D
                : MaidSpellArt.snowAngle(stormAge) + 1.20D));
        shader.m_173356_("StormProgress").m_5985_((float) progress * stormFade(cast, now));
        // The storm box is centered 80 blocks above the origin and scaled 170 × 90 × 170, matching
        // the units of StormCamera.
        MATRIX.set(view).translate((float) (cast.origin.f_82479_ - camera.f_82479_),
                (float) (cast.origin.f_82480_ + 80.0D - camera.f_82480_),
                (float) (cast.origin.f_82481_ - camera.f_82481_));
        MATRIX.scale(170.0F, 90.0F, 170.0F);
        MaidArtMesh.stormBounds(buffer, MATRIX, weight);
    }

    private static void impact(VertexConsumer buffer, org.joml.Matrix4f view, Vec3 camera,
            Cast cast, Impact impact, double now, int material) {
        double age = now - impact.received;
        float normalized = Mth.m_14036_((float) (age / impact.duration), 0.0F, 1.0F);
        // The fade is quadratic; at normalized 0.5 it gives 0.25.
        float fade = (1.0F - normalized) * (1.0F - normalized);
        double x = impact.origin.f_82479_ - camera.f_82479_;
        double y = impact.origin.f_82480_ - camera.f_82480_;
        double z = impact.origin.f_82481_ - camera.f_82481_;
        if (impact.blink) {
            if (material != 4) {
                return;
            }
            // Afterimages along the blink path.
            for (int sample = 0; sample < 9; sample++) {
                double phase = sample / 8.0D;
                double pointX = Mth.m_14139_(phase, impact.origin.f_82479_, impact.target.f_82479_)
                        - camera.f_82479_;
                double pointY = Mth.m_14139_(phase, impact.origin.f_82480_, impact.target.f_82480_)
                        - camera.f_82480_;
                double pointZ = Mth.m_14139_(phase, impact.origin.f_82481_, impact.target.f_82481_)
                        - camera.f_82481_;
                MATRIX.set(view).translate((float) pointX, (float) (pointY + 0.9D), (float) pointZ)
                        .scale(0.25F, 0.78F, 0.25F);
                MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.SPHERE_SMALL, 0.86F, 0.92F, 1.0F,
                        fade * (float) (0.20D * (1.0D - phase)));
            }
            return;
        }
        // Art 0 draws a torus facing from origin to target that slides 35% of the way and grows.
        // At normalized 1 with radius 1, the scale is 0.30 + 1.8 = 2.1.
        if (cast.art == 0 && material == 4) {
            double dx = impact.target.f_82479_ - impact.origin.f_82479_;
            double dy = impact.target.f_82480_ - impact.origin.f_82480_;
            double dz = impact.target.f_82481_ - impact.origin.f_82481_;
            orientZ(view, x + dx * normalized * 0.35D, y + dy * normalized * 0.35D,
                    z + dz * normalized * 0.35D, dx, dy, dz);
            MATRIX.scale(0.30F + normalized * Math.max(1.8F, impact.radius));
            MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.TORUS, 1.0F, 1.0F, 1.0F, fade * 0.95F);
        } else if (cast.art != 1 && cast.art != 5 && cast.art != 4) {
            // Arts 2 and 6 scatter shards, on material 6 for art 2 and material 1 for art 6,
            // matching their projectiles.
            if (cast.art == 2 && material == 6 || cast.art == 6 && material == 1) {
                int count = cast.art == 6 ? 4 : 10;
                for (int index = 0; index < count; index++) {
                    // Successive shards step 2.39996 radians around, and the seed term rotates the
                    // pattern per impact.
                    double theta = index * 2.39996D + impact.seed * 0.0001D;
                    double distance = normalized * Math.max(1.0F, impact.radius) * 1.6D;
                    MATRIX.set(view).translate((float) (x + Math.cos(theta) * distance),
                                    (float) (y + Math.sin(normalized * Math.PI) * (1 + index % 3)),
                                    (float) (z + Math.sin(theta) * distance))
                            .rotateZ((float) theta).rotateY((float) (age * 0.1D))
                            .scale(0.10F + fade * 0.20F);
                    MaidArtMesh.draw(buffer, MATRIX, cast.art == 2
                            ? MaidArtMesh.ICICLE : MaidArtMesh.CRYSTAL, 1.0F, 1.0F, 1.0F, fade);
                }
            }
        } else if (material == 0 && normalized < 0.45F) {
            float radius = Math.max(0.3F, impact.radius) * (0.22F + normalized * 1.8F);
            MATRIX.set(view).translate((float) x, (float) y, (float) z).scale(radius);
            MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.SPHERE, 1.0F, 1.0F, 1.0F, fade);
        } else if (material == 3) {
            for (int index = 0; index < 8; index++) {
                // Eight puffs are spaced 45 degrees apart, spread outward and rise with age.
                double theta = index * Math.PI / 4.0D + impact.seed * 0.00001D;
                double distance = (0.4D + normalized * 1.4D) * impact.radius;
                float radius = Math.max(0.25F, impact.radius * (0.35F - normalized * 0.16F));
                MATRIX.set(view).translate((float) (x + Math.cos(theta) * distance),
                                (float) (y + normalized * 2.0F + index % 3 * 0.25D),
                                (float) (z + Math.sin(theta) * distance))
                        .scale(radius, radius * (1.2F + normalized * 2.0F), radius);
                MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.SPHERE_SMALL, 1.0F, 1.0F, 1.0F,
                        fade * 0.70F);
            }
        } else if (material == 4) {
            // A quarter turn about X lays the torus flat as a ground ring.
            MATRIX.set(view).translate((float) x, (float) (y + 0.15D), (float) z)
                    .rotateX((float) Math.PI / 2.0F)
                    .scale(Math.max(0.3F, impact.radius) * (0.5F + normalized * 2.0F));
            MaidArtMesh.draw(buffer, MATRIX, MaidArtMesh.TORUS, 1.0F, 0.78F, 0.34F, fade * 0.5F);
        }
    }

    /**
     * Builds MATRIX from the view matrix, then rotates the mesh's +Y axis onto the given
     * direction. A near-zero direction keeps +Y rather than normalizing a zero vector.
     */
    private static void orient(org.joml.Matrix4f view, double x, double y, double z,
            double directionX, double directionY, double directionZ) {
        AXIS.set((float) directionX, (float) directionY, (float) directionZ);
        if (AXIS.lengthSquared() < 1.0E-7D) {
            AXIS.set(0.0F, 1.0F, 0.0F);
        } else {
            AXIS.normalize();
        }
        ROTATION.identity().rotationTo(0.0F, 1.0F, 0.0F, AXIS.x, AXIS.y, AXIS.z);
        MATRIX.set(view).translate((float) x, (float) y, (float) z).rotate(ROTATION);
    }

    /**
     * Same as orient, but aims +Z, which is the axis the impact torus faces.
     */
    private static void orientZ(org.joml.Matrix4f view, double x, double y, double z,
            double directionX, double directionY, double directionZ) {
        AXIS.set((float) directionX, (float) directionY, (float) directionZ);
        if (AXIS.lengthSquared() < 1.0E-7D) {
            AXIS.set(0.0F, 0.0F, 1.0F);
        } else {
            AXIS.normalize();
        }
        ROTATION.identity().rotationTo(0.0F, 0.0F, 1.0F, AXIS.x, AXIS.y, AXIS.z);
        MATRIX.set(view).translate((float) x, (float) y, (float) z).rotate(ROTATION);
    }
}
