/*
 * Turns siege events into short-lived billboard puffs of smoke, fire and sparks, and draws them
 * after the level each frame. The public entry points machine, launch, trail and impact create
 * puffs through add, which throttles them by camera distance and caps the queue. tick expires
 * puffs, impacts and trails, samples a trail for each live shot, and re-emits ground fires around
 * recent arcing impacts. render makes eight passes over the queue, one per glow and texture pair,
 * and builds quads into a shared buffer. All state sits in static collections that now() clears
 * whenever the client level object changes; every entry point calls now() before it touches them.
 */
package com.teldavo.cultivation.client.siege;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.network.SiegeImpactPacket;
import com.teldavo.cultivation.siege.SiegeAnimation;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeEffectTiming;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeShotEntity;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Client-side smoke, fire and spark puffs for siege machines, shots and impacts. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SiegeEffects {
    /**
     * born is the level tick of creation and life is a span in ticks. size grows by growth per
     * tick, stretch scales the quad height, and gravity lowers y by gravity times age squared.
     * color is 0xRRGGBB and texture is 0–3. follow is an entity id, or -1; when it is an id, pos
     * is an offset from that entity.
     */
    private record Puff(Vec3 pos, Vec3 velocity, long born, int life, float size, float growth, float stretch,
                        float opacity, float gravity, int color, int texture, boolean glow, boolean flat, int follow) {
    }

    /**
     * The last sampled position of a shot and its tick, used to fill the gap to the next sample.
     */
    private record Trail(Vec3 position, long tick) {
    }

    /**
     * Keeps an impact packet alive after its burst so tick can emit delayed ground fire.
     */
    private record Impact(SiegeImpactPacket event, long born) {
    }

    /** Emission stride by camera distance: every puff within 48 blocks, one in three beyond, one in eight beyond 96. */
    private static int density(Vec3 position) {
        Minecraft client = Minecraft.m_91087_();
        double d2 = client.f_91063_.m_109153_().m_90583_().m_82557_(position);
        // Squared distance is compared with squared thresholds. For example, at 60 blocks d2 is
        // 3600, which is greater than 2304, so the stride is 3.
        return d2 > 96.0 * 96.0 ? 8 : d2 > 48.0 * 48.0 ? 3 : 1;
    }

    /**
     * Oldest first, so removeFirst drops the oldest puff when the cap is reached.
     */
    private static final ArrayDeque<Puff> PUFFS = new ArrayDeque<>();
    private static final ArrayDeque<Impact> IMPACTS = new ArrayDeque<>();
    /**
     * These maps serve as once-only sets keyed by UUID. Insertion order lets trim evict the oldest
     * keys first.
     */
    private static final Map<UUID, Long> MUZZLES = new LinkedHashMap<>();
    private static final Map<UUID, Long> MACHINES = new LinkedHashMap<>();
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    private static final Map<UUID, Trail> TRAILS = new LinkedHashMap<>();
    /**
     * A single 256 KiB builder shared by every render call and flushed once per frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(256 * 1024));
    /**
     * Held only for an identity comparison against the current client level.
     */
    private static Object world;
    /**
     * A running counter shared by all add calls for the density stride. floorMod keeps the stride
     * check valid if the counter wraps negative.
     */
    private static int emission;

    private static long now() {
        Minecraft client = Minecraft.m_91087_();
        // A changed or null level drops all state, so tick stamps from one world never mix with
        // another's time.
        if (world != client.f_91073_) { world = client.f_91073_; PUFFS.clear(); IMPACTS.clear(); MUZZLES.clear(); MACHINES.clear(); TRAILS.clear(); SEEN.clear(); }
        return client.f_91073_ == null ? 0L : client.f_91073_.m_46467_();
    }

    /**
     * Removes keys in iteration order until the map holds at most max entries. Re-putting an
     * existing key keeps its old position.
     */
    private static <T> void trim(Map<UUID, T> map, int max) {
        while (map.size() > max) map.remove(map.keySet().iterator().next());
    }

    private static void add(Vec3 position, Vec3 velocity, int life, float size, float growth, float stretch,
                            float opacity, float gravity, int color, int texture, boolean glow, boolean flat) {
        long t = now();
        // The distance test runs first, so puffs beyond 512 blocks never advance the emission
        // counter. Of the rest, only every density-th call is kept.
        if (Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(position)
                > 512 * 512 || Math.floorMod(emission++, density(position)) != 0) return;
        // Caps the queue at 1536 puffs by discarding the oldest one.
        if (PUFFS.size() >= 384 * 4) PUFFS.removeFirst();
        // floorMod maps loop indices such as 53 onto the four textures (53 becomes 1).
        PUFFS.add(new Puff(position, velocity, t, life, size, growth, stretch, opacity, gravity, color,
                Math.floorMod(texture, 4), glow, flat, -1));
    }

    private static void smoke(Vec3 p, Vec3 v, int life, float size, float growth, int color, int texture) {
        // Smoke preset: nearly square, 0.58 opacity, no gravity, not glowing.
        add(p, v, life, size, growth, 0.95F, 0.58F, 0, color, texture, false, false);
    }

    private static void glow(Vec3 p, Vec3 v, int life, float size, float stretch, int color, int texture) {
        // Glow preset: fixed slow growth and 0.85 opacity.
        add(p, v, life, size, 0.003F, stretch, 0.85F, 0, color, texture, true, false);
    }

    private static Random random(UUID id, long t) {
        // Multiplication binds before XOR. The same id and tick always give the same sequence, so
        // a repeated call reproduces the same pattern.
        return new Random(id.getLeastSignificantBits() ^ t * 7919L);
    }

    private static Vec3 spread(Random r, double amount) {
        // Each axis is uniform in [-amount/2, amount/2).
        return new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).m_82490_(amount);
    }

    private static void fire(Vec3 origin, Vec3 velocity, Random r, boolean boss) {
        for (int j = 0; j < (boss ? 3 : 2); j++) {
            // Flames drift against the motion at 5.5 percent of velocity and rise 0.035–0.07 per
            // tick.
            glow(origin.m_82549_(spread(r, 0.38)), velocity.m_82490_(-0.055).m_82520_(0, 0.035 + r.nextDouble() * 0.035, 0),
                    14 + r.nextInt(9), 0.24F + r.nextFloat() * 0.13F, 1.55F,
                    new int[]{0xFFC252, 0xFF6D16, 0xFFD887}[j % 3], r.nextInt(4));
        }
        smoke(origin.m_82520_(0, 0.25, 0), velocity.m_82490_(-0.015).m_82549_(spread(r, 0.012)).m_82520_(0, 0.035, 0),
                50, 0.15F, 0.014F, 0x696965, r.nextInt(4));
        // A small spark is added on about half of the calls.
        if (r.nextBoolean()) glow(origin, spread(r, 0.07).m_82520_(0, 0.07, 0), 22, 0.025F, 1.7F, 0xFFB63A, 0);
    }

    public static void machine(SiegeBlockEntity machine, SiegeAnimation.Frame frame, Vec3 payload) {
        boolean fire = machine.kind() == SiegeKind.TREBUCHET && payload != null && SiegeEffectTiming.burning(frame);
        boolean charge = machine.kind().spirit && machine.qi > 0 && frame.clip().equals("charge") && frame.ticks() > 0;
        if (!fire && !charge) return;
        long t = now();
        // Runs at most once per machine per tick, however many times this is called within a tick.
        if (MACHINES.getOrDefault(machine.identity, -1L) == t) return;
        MACHINES.put(machine.identity, t); trim(MACHINES, 128);
        Random r = random(machine.identity, t);
        if (machine.kind() == SiegeKind.TREBUCHET && payload != null && SiegeEffectTiming.burning(frame)) fire(payload, Vec3.f_82478_, r, false);
        if (machine.kind().spirit && machine.qi > 0 && frame.clip().equals("charge") && frame.ticks() > 0) {
            // age ramps from 0 to 1 over 24 charge ticks, shrinking the ring. At 12 ticks, radius
            // = (2.4 + 0.5 × 3) / 16 ≈ 0.244.
            double age = Math.min(1, frame.ticks() / 24.0);
            // u and v span the plane around front, so the ring sits across the barrel.
            Vec3 front = machine.direction(), u = front.m_82537_(new Vec3(0, 1, 0)).m_82541_(), v = u.m_82537_(front).m_82541_();
            for (int i = 0; i < 4; i++) {
                // Four points are spaced 2.399 rad apart, and the whole ring turns 0.23 rad per
                // tick.
                double a = i * 2.399 + t * 0.23, radius = (2.4 + (1 - age) * 3.0) / 16.0;
                Vec3 o = u.m_82490_(Math.cos(a) * radius).m_82549_(v.m_82490_(Math.sin(a) * radius)).m_82549_(front.m_82490_(r.nextDouble() * 0.3));
                // A velocity of -0.12 times the offset pulls each spark inward toward the muzzle
                // axis.
                glow(machine.muzzle().m_82549_(o), o.m_82490_(-0.12), 10, 0.025F, 1, 0x74E8FF, i);
            }
        }
    }

    public static void launch(SiegeImpactPacket packet) {
        // Each packet id plays once; the most recent 128 ids are remembered.
        long t = now(); if (MUZZLES.containsKey(packet.id())) return; MUZZLES.put(packet.id(), t); trim(MUZZLES, 128);
        // The kind byte indexes SiegeKind.values(), so the enum order must match the sender's.
        SiegeKind kind = SiegeKind.values()[packet.kind()]; if (kind == SiegeKind.BALLISTA || kind == SiegeKind.TREBUCHET) return; // No muzzle effect for these kinds.
        Vec3 p = packet.point(), fwd = packet.normal(); Random r = random(packet.id(), 0);
        // Spirit kinds get 24 cyan sparks plus a short white core, then return before the powder
        // effects.
        if (kind.spirit) { for (int i = 0; i < 24; i++) glow(p, spread(r, 0.12).m_82549_(fwd.m_82490_(0.08)), 12, 0.035F, 1, 0x74E8FF, i); glow(p, Vec3.f_82478_, 5, 0.3F, 1, 0xD9FFFF, 0); return; }
        // Muzzle flash, jet and smoke plume.
        glow(p, fwd.m_82490_(0.08), 6, 0.65F, 1, 0xFFE0A0, 1);
        // Ten flame glows form a jet placed up to 0.4 blocks ahead, moving forward at 0.04–0.14
        // per tick.
        for (int i = 0; i < 10; i++) glow(p.m_82549_(fwd.m_82490_(r.nextDouble() * 0.4)), fwd.m_82490_(0.04 + r.nextDouble() * 0.1).m_82549_(spread(r, 0.03)), 13, 0.25F, 1.1F, 0xFFA649, i);
        for (int i = 0; i < 28; i++) smoke(p, fwd.m_82490_(0.025 + r.nextDouble() * 0.05).m_82549_(spread(r, 0.03)).m_82520_(0, 0.015, 0), 56, 0.12F + r.nextFloat() * 0.16F, 0.016F, 0x85817C, i);
    }

    public static void trail(SiegeShotEntity shot, float partial) {
        // Samples at most once per shot per tick. The call from tick and any other caller share
        // this guard.
        long t = now(); Trail last = TRAILS.get(shot.m_20148_()); if (last != null && last.tick == t) return;
        Vec3 p = new Vec3(shot.f_19790_, shot.f_19791_, shot.f_19792_), v = shot.m_20184_();
        // The trail is recorded before the ballista return, so ballista shots are tracked but emit
        // nothing.
        TRAILS.put(shot.m_20148_(), new Trail(p, t)); trim(TRAILS, 256); if (shot.kind() == SiegeKind.BALLISTA) return;
        Random r = random(shot.m_20148_(), t);
        // Interpolation starts from the last sample only if it is at most 2 ticks old and within 8
        // blocks; otherwise only the current point is used.
        Vec3 previous = last != null && t - last.tick <= 2 && last.position.m_82557_(p) < 64 ? last.position : p;
        // One sample per 0.4 blocks travelled, capped at 4 for trebuchet and 8 otherwise. For
        // example, 2.0 blocks gives 5 for a cannon and 4 for a trebuchet.
        int samples = Math.min(shot.kind() == SiegeKind.TREBUCHET ? 4 : 8,
                Math.max(1, (int) Math.ceil(previous.m_82554_(p) / 0.4)));
        // Starting at 1 skips the previous point, which was emitted the tick before.
        for (int i = 1; i <= samples; i++) {
            Vec3 point = previous.m_165921_(p, (double) i / samples);
            if (shot.kind() == SiegeKind.TREBUCHET) {
                smoke(point, spread(r, 0.018).m_82520_(0, 0.04, 0), 84, 0.48F, 0.021F, 0x625952, i);
                add(point, v.m_82490_(-0.035).m_82520_(0, 0.02, 0), 16, 0.42F, 0.012F, 1.5F, 0.72F, 0, 0xFF7416, i, false, false);
            }
            else if (shot.kind() == SiegeKind.CANNON) smoke(point, new Vec3(0, 0.012, 0), 24, 0.085F, 0.008F, 0x77746E, i);
            else if (shot.kind() == SiegeKind.SPIRIT_CANNON) glow(point, Vec3.f_82478_, 8, 0.11F, 1, 0x74E8FF, i);
            else if (i % 2 == 0) glow(point.m_82549_(spread(r, 0.12)), Vec3.f_82478_, 10, 0.025F, 1, 0x74E8FF, i);
        }
        if (shot.kind() == SiegeKind.TREBUCHET) {
            // Flame puffs that follow the shell, offset behind it.
            Vec3 behind = v.m_82541_().m_82490_(-0.2);
            // Uses the same 512-block cutoff as add but bypasses its stride and counter. 3/density
            // gives 3, 1 or 0 puffs, raised to at least 1.
            if (Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(p) < 512 * 512)
            for (int i = 0; i < Math.max(1, 3 / density(p)); i++) {
                if (PUFFS.size() >= 384 * 4) PUFFS.removeFirst();
                // pos is an offset from the shot, and life is 2 ticks. render draws these only on
                // their creation tick, and the next call to trail replaces them.
                PUFFS.add(new Puff(behind.m_82549_(spread(r, 0.32)), Vec3.f_82478_, t, 2, 0.42F, 0,
                        1.35F, 0.82F, 0, new int[]{0xFF5310, 0xFFAE24, 0xFF7C12}[i], i, false, false, shot.m_19879_()));
            }
        }
    }

    public static void impact(SiegeImpactPacket packet) {
        // Uses a separate set from MUZZLES, so a launch and an impact sharing an id each play
        // once.
        long t = now(); if (SEEN.containsKey(packet.id())) return; SEEN.put(packet.id(), t); trim(SEEN, 256);
        // Only the latest 24 impacts are kept for tick's ground fires.
        if (IMPACTS.size() >= 24) IMPACTS.removeFirst(); IMPACTS.add(new Impact(packet, t));
        // Lifting the point 0.08 along the normal keeps puffs off the hit surface.
        SiegeKind kind = SiegeKind.values()[packet.kind()]; Vec3 p = packet.point().m_82549_(packet.normal().m_82490_(0.08));
        Random r = random(packet.id(), 0); boolean area = packet.radius() > 0;
        // Scale is radius/3 clamped to 0.5–1.5. For example, radius 6 gives 1.5 and radius 1.5
        // gives 0.5.
        float scale = Math.max(0.5F, Math.min(1.5F, packet.radius() / 3.0F));
        if (area) {
            glow(p, Vec3.f_82478_, 7, 1.1F * scale, 1, kind.spirit ? 0xD9FFFF : 0xFFE0A0, 0);
            for (int i = 0; i < 22; i++) glow(p.m_82549_(spread(r, 0.5)), spread(r, 0.16).m_82520_(0, 0.035, 0), 23, 0.5F * scale, 1.05F, kind.spirit ? 0x74E8FF : new int[]{0xFFB238, 0xFF7018, 0xFFE0A0}[i % 3], i);
            for (int i = 0; i < 54; i++) smoke(p, spread(r, 0.12).m_82520_(0, 0.02 + r.nextDouble() * 0.04, 0), 66 + r.nextInt(28), 0.16F, 0.023F, kind.spirit ? 0x8DBAC0 : new int[]{0xA99B83, 0x8F877B, 0xB5AA94, 0x797671}[i % 4], i);
        }
        // Sparks fall with gravity 0.002: 45 for area hits and 8 otherwise.
        for (int i = 0; i < (area ? 45 : 8); i++) add(p, spread(r, area ? 0.35 : 0.08).m_82520_(0, 0.03 + r.nextDouble() * 0.08, 0), 12 + r.nextInt(30), 0.025F, 0, 1.8F, 1, 0.002F, kind.spirit ? 0xB8F5FF : 0xFFD569, i, true, false);
        ClientLevel level = Minecraft.m_91087_().f_91073_; BlockState block = Block.m_49803_(packet.material());
        // Block debris: 24 or 6 particles, with horizontal speed up to ±0.175 and upward speed up
        // to 0.3.
        if (level != null && !block.m_60795_()) for (int i = 0; i < (area ? 24 : 6); i++) level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, block), p.f_82479_, p.f_82480_, p.f_82481_, (r.nextDouble() - 0.5) * 0.35, r.nextDouble() * 0.3, (r.nextDouble() - 0.5) * 0.35);
    }

    /**
     * Scans down up to 10 cells, starting one block above base. It returns the first cell whose
     * shape is not empty per m_83281_ and whose upper neighbour passes m_60795_. The result keeps
     * base's x and z, with y at the shape's top plus 0.035.
     */
    private static Vec3 support(Vec3 base) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) return null;
        BlockPos start = BlockPos.m_274446_(base.m_82520_(0, 1, 0));
        for (int drop = 0; drop < 10; drop++) {
            BlockPos cavity = start.m_6625_(drop);
            // Gives up as soon as a cell or the cell above fails m_46805_.
            if (!world.m_46805_(cavity) || !world.m_46805_(cavity.m_7494_())) return null;
            VoxelShape shape = world.m_8055_(cavity).m_60812_(world, cavity);
            if (!shape.m_83281_() && world.m_8055_(cavity.m_7494_()).m_60795_())
                return new Vec3(base.f_82479_, cavity.m_123342_() + shape.m_83297_(Direction.Axis.Y) + 0.035, base.f_82481_);
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent tickEvent) {
        // Without this filter, work would run in both the START and END phases of each tick.
        if (tickEvent.phase != TickEvent.Phase.END) return;
        // now() runs before the pause check, so a level change still clears state while the game
        // is paused.
        long t = now(); if (Minecraft.m_91087_().m_91104_()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        int restored = 256;
        // Sample trails for at most 256 shots per tick.
        if (level != null) for (Entity entity : level.m_104735_()) if (entity instanceof SiegeShotEntity shot && restored-- > 0) trail(shot, 0);
        // Entries whose born lies ahead of the current time are also dropped. Impacts live for 224
        // ticks, although fires stop at age 200.
        PUFFS.removeIf(p -> t - p.born >= p.life || t < p.born); IMPACTS.removeIf(i -> t - i.born >= 160 + 64 || t < i.born);
        TRAILS.entrySet().removeIf(e -> t - e.getValue().tick > 80);
        for (Impact impact : IMPACTS) {
            long age = t - impact.born; SiegeImpactPacket event = impact.event;
            // Only arcing kinds burn, from age 5 through 199.
            if (!SiegeKind.values()[event.kind()].arcing() || age < 5 || age >= 200) continue;
            // The fire scale fades over the last 60 ticks. Age 140 gives 1, age 170 gives 0.5, and
            // age 199 gives about 0.017.
            Random r = random(event.id(), age); float scale = Math.min(1, (200 - age) / 60f);
            if (age % 4 != 0) continue;
            for (int i = 0; i < 8; i++) {
                // The seed depends on the impact id and i but not on age, so each fire keeps its
                // spot. Distance falls in 0.55–2.05, and the square root spreads fires evenly over
                // the area.
                double angle = i * 2.399, distance = 0.55 + Math.sqrt(new Random(event.id().getLeastSignificantBits() + i).nextDouble()) * 1.5;
                Vec3 candidate = event.point().m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
                Vec3 p = support(candidate);
                if (p == null) continue;
                for (int flame = 0; flame < 2; flame++) glow(p.m_82549_(spread(r, 0.08)), new Vec3(0, 0.035 + r.nextDouble() * 0.02, 0), 20, 0.24F * scale, 1.8F,
                        new int[]{0xFFAC27, 0xFF5C12, 0xFFD569}[(i + flame) % 3], i + flame);
                // Smoke is added every 8th tick, above every burning spot.
                if (age % 8 == 0) smoke(p.m_82520_(0, 0.2, 0), new Vec3(0.009, 0.045, 0), 80, 0.2F, 0.014F, 0x49443E, i);
                // At age 8 each spot gets one flat scorch mark lasting 220 ticks. Age 8 is a
                // multiple of 4, so it passes the skip above.
                if (age == 8) add(p, Vec3.f_82478_, 220, 0.6F, 0.001F, 1, 0.4F, 0, 0x211B17, i, false, true);
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        long t = now(); if (PUFFS.isEmpty()) return;
        Camera camera = event.getCamera(); PoseStack pose = new PoseStack(); float partial = event.getPartialTick();
        // The pose holds only the camera rotation; positions are translated relative to the camera
        // below.
        pose.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180));
        // The projection and sorting are saved so the finally block can restore them.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSort = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Pushes and resets the global model-view, so pose alone positions the quads.
        modelView.m_85836_(); modelView.m_166856_(); RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.f_276450_);
        try (LateEffectRenderState ignored = new LateEffectRenderState()) {
            Minecraft client = Minecraft.m_91087_(); LateEffectRenderState.prepareTarget();
            if (Minecraft.m_91085_() && client.f_91060_.m_109828_() != null)
                client.m_91385_().m_83945_(client.f_91060_.m_109828_());
            client.m_91385_().m_83947_(false);
            // Eight passes group puffs by glow and texture so each render type gets consecutive
            // vertices. Non-glowing puffs are drawn first.
            for (int glow = 0; glow < 2; glow++) for (int texture = 0; texture < 4; texture++) for (Puff p : PUFFS) {
            if (p.glow != (glow == 1) || p.texture != texture) continue;
            // specialT is the fraction of life used, including the partial tick.
            float age = t - p.born + partial, specialT = age / p.life; if (specialT < 0 || specialT >= 1) continue;
            // For example, smoke with velocity (0, 0.012, 0) has risen 0.12 blocks at age 10.
            Vec3 position = p.pos.m_82549_(p.velocity.m_82490_(age)).m_82520_(0, -p.gravity * age * age, 0);
            if (p.follow >= 0) {
                if (p.born != t || client.f_91073_ == null) continue; // Following puffs are drawn only on the tick they were made.
                Entity owner = client.f_91073_.m_6815_(p.follow);
                if (!(owner instanceof SiegeShotEntity) || owner.m_213877_()) continue;
                // The owner's position is interpolated by partial tick between its two coordinate
                // sets, then the stored offset is added.
                position = new Vec3(Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_()), Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_()),
                        Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_())).m_82549_(p.pos);
            }
            if (p.flat) {
                Vec3 floor = support(p.pos);
                // A flat mark is hidden once the ground under it is gone or lies more than 0.1
                // blocks from where it was placed.
                if (floor == null || Math.abs(floor.f_82480_ - p.pos.f_82480_) > 0.1) continue;
            }
            Vec3 rel = position.m_82546_(camera.m_90583_()); if (rel.m_82556_() > 512 * 512) continue;
            // Following puffs keep a fixed opacity. Other puffs fade linearly, and smoke also
            // fades in over 2 ticks. For example, smoke with opacity 0.58 and life 50 at age 1
            // gives 0.58 × 0.98 × 0.5 ≈ 0.28.
            float size = Math.max(0.001F, p.size + p.growth * age), alpha = p.follow >= 0 ? p.opacity
                    : p.opacity * (1 - specialT) * (p.glow ? 1 : Math.min(1, age / 2));
            pose.m_85836_(); pose.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
            // Flat puffs lie on the ground; all others face the camera.
            if (p.flat) pose.m_252781_(Axis.f_252529_.m_252977_(-90)); else pose.m_252781_(camera.m_253121_());
            // A per-texture roll varies the puffs, and non-flat puffs also spin 0.009 rad per
            // tick.
            pose.m_252781_(Axis.f_252403_.m_252961_(p.texture * 0.71F + (p.flat ? 0 : age * 0.009F)));
            VertexConsumer buffer = BUFFERS.m_6299_(SiegeFxMaterial.type(p.glow, p.texture));
            Matrix4f matrix = pose.m_85850_().m_252922_(); Matrix3f normal = pose.m_85850_().m_252943_();
            // Unpacks 0xRRGGBB into 0–1 channels.
            float r = (p.color >> 16 & 255) / 255F, g = (p.color >> 8 & 255) / 255F, b = (p.color & 255) / 255F;
            // The quad spans ±size horizontally and ±size×stretch vertically, with matching UV
            // corners.
            for (float[] v : new float[][]{{-size, -size * p.stretch, 0, 1}, {size, -size * p.stretch, 1, 1},
                    {size, size * p.stretch, 1, 0}, {-size, size * p.stretch, 0, 0}}) buffer.m_252986_(matrix, v[0], v[1], 0)
                    .m_85950_(r, g, b, alpha).m_7421_(v[2], v[3]).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(normal, 0, 0, 1).m_5752_();
            pose.m_85849_();
            }
            // A single flush after all eight passes.
            BUFFERS.m_109911_();
        } finally {
            // Restores the projection and model-view even if drawing throws.
            RenderSystem.setProjectionMatrix(previousProjection, previousSort);
            modelView.m_85849_(); RenderSystem.applyModelViewMatrix();
        }
    }
}
