/*
 * Turns incoming DharmaImpactPacket messages into short-lived client visuals and sounds: flying
 * block debris, dust smoke, glowing impact rings and energy shards. accept() filters and
 * deduplicates packets, then either spawns fragments and smoke (kind 4) or queues an Impact.
 * tick() expires entries by age, and render() draws what remains in three batches. The static
 * deques, maps and counters are shared by every entry point. boundary() runs first in each of them
 * except stats(UUID), and wipes everything when mc.f_91073_ becomes a different object.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.client.renderer.NatalSwordGlow;
import com.teldavo.cultivation.network.DharmaImpactPacket;
import com.teldavo.cultivation.registry.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Holds only static state and is registered as a client-side event subscriber for tick(). render()
 * takes an explicit PoseStack and is not annotated, so it only runs when some other code calls it.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DharmaImpactEffects {
    /**
     * Caps for the three ring buffers; bounded() evicts the oldest entry once a deque reaches its
     * cap.
     */
    private static final int MAX_FRAGMENTS = 256, MAX_IMPACTS = 64, MAX_SMOKE = 64;
    /**
     * Squared distance of 192 blocks (36864). Packets, fragments, smoke and impacts are compared
     * against this without taking a square root.
     */
    private static final double RANGE_SQR = 192.0 * 192.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float[] ICE = {0.39f, 0.85f, 1f}, WHITE = {1f, 0.96f, 0.79f};
    /**
     * Vertex indices into the eight-corner array built in fragment(): bottom face (0-3), top face
     * (4-7, listed in reverse), then four sides.
     */
    private static final int[][] FACES = {{0, 1, 2, 3}, {4, 7, 6, 5}, {0, 4, 5, 1}, {3, 2, 6, 7}, {0, 3, 7, 4}, {1, 5, 6, 2}};

    /**
     * The last accepted sequence number for an entity UUID, plus when it was recorded, so tick()
     * can forget it after 180 ticks.
     */
    private record Seen(int sequence, long time) {}
    private record Impact(DharmaImpactPacket packet, int life) {}
    /**
     * One debris chunk, with all motion derived from origin, velocity and start in
     * fragmentPosition(). spin is the rotation axis, and u/v are texture offsets in [0,7).
     */
    private record Fragment(Vec3 origin, Vec3 velocity, Vec3 spin, float angle, float spinRate,
                            float size, float aspect, float shear, BlockState state, int tint,
                            int light, long start, int life, float u, float v) {}
    private record Smoke(Vec3 origin, Vec3 velocity, float size, float stretch, float angle,
                         int color, long start, int life, float density) {}
    /**
     * Tracks how many companion sounds a cast UUID has played and when, so sound() can cap the
     * count and tick() can prune it.
     */
    private record SoundBudget(int entityId, int count, long lastPlayed) {}
    public record Stats(long accepted, long fractures, long rejected, int impacts, int fragments, int smoke) {}
    public record CastStats(int accepted, int fractures, int debrisSpawned, int mainLiving,
                            int mainBlock, int companion) {}

    private static final Deque<Impact> IMPACTS = new ArrayDeque<>();
    private static final Deque<Fragment> FRAGMENTS = new ArrayDeque<>();
    private static final Deque<Smoke> SMOKE = new ArrayDeque<>();
    private static final Map<UUID, Seen> SEEN = new LinkedHashMap<>();
    private static final Map<UUID, SoundBudget> COMPANION_SOUNDS = new LinkedHashMap<>();
    private static final Map<UUID, CastStats> COUNTERS = new ConcurrentHashMap<>();
    /**
     * Compared by identity only, against mc.f_91073_, to detect a level change.
     */
    private static Object world;
    /**
     * Long.MIN_VALUE marks "no sound played yet". sound() checks for it before subtracting,
     * because now - Long.MIN_VALUE would overflow.
     */
    private static long accepted, fractures, rejected, lastSmallSound = Long.MIN_VALUE;

    private DharmaImpactEffects() {}

    /**
     * Also runs boundary(), so the answer is false immediately after a level change.
     */
    public static boolean hasVisuals() {
        boundary(Minecraft.m_91087_());
        return !IMPACTS.isEmpty() || !FRAGMENTS.isEmpty() || !SMOKE.isEmpty();
    }

    public static Stats stats() {
        boundary(Minecraft.m_91087_());
        return new Stats(accepted, fractures, rejected, IMPACTS.size(), FRAGMENTS.size(), SMOKE.size());
    }

    /**
     * Reads COUNTERS without boundary(), so it returns whatever is stored until another entry
     * point clears it. An unknown UUID yields an all-zero record that is not inserted.
     */
    public static CastStats stats(UUID cast) {
        return COUNTERS.getOrDefault(cast, new CastStats(0, 0, 0, 0, 0, 0));
    }

    public static void accept(DharmaImpactPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        boundary(mc);
        // Counted as rejected rather than silently ignored, so stats() shows packets that arrived
        // with no level or player.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !p.valid()) {
            rejected++;
            return;
        }
        long age = mc.f_91073_.m_46467_() - p.gameTime();
        boolean main = p.swordIndex() < 0;
        // The longest window in which a packet can still show something. For kind 4 it is one past
        // the maximum fragment life (31+11 → 32 → 43 for the main sword, 20+11 → 31 → 32 for a
        // companion). Otherwise it equals the Impact life of 24 or 13.
        int visibleTicks = p.kind() == 4 ?
                (main ? 43 : 32) : (main ? 24 : 13);
        Entity owner = mc.f_91073_.m_6815_(p.entityId());
        Seen previous = SEEN.get(p.entityUuid());
        // Drop stale, distant, mismatched or out-of-order packets
        if (age < -2 || age >= visibleTicks || p.point().m_82557_(mc.f_91074_.m_20182_()) > RANGE_SQR ||
                owner != null && !owner.m_20148_().equals(p.entityUuid()) || previous != null && p.sequence() <= previous.sequence) {
            rejected++;
            return;
        }
        while (SEEN.size() >= 64 && !SEEN.containsKey(p.entityUuid())) SEEN.remove(SEEN.keySet().iterator().next());
        SEEN.put(p.entityUuid(), new Seen(p.sequence(), mc.f_91073_.m_46467_()));
        // Same 64-entry cap for the per-cast counters. Without it, COUNTERS would grow with every
        // distinct cast UUID until the next level change.
        while (COUNTERS.size() >= 64 && !COUNTERS.containsKey(p.entityUuid()))
            COUNTERS.remove(COUNTERS.keySet().iterator().next());
        count(p.entityUuid(), 1, 0, 0, 0, 0, 0);
        accepted++;
        // Seeds from the packet's own seed and sequence, so every client that receives the same
        // packet produces the same debris layout. In Java precedence this is (seed << 32) ^
        // (sequence * constant).
        Random random = new Random((long) p.seed() << 32 ^ p.sequence() * -7046029254386353131L);
        if (p.kind() == 4) {
            BlockState state = Block.m_49803_(p.blockStateId());
            // In this early return the packet already counts as accepted, but no fracture or
            // debris is recorded.
            if (state.m_60795_() || !state.m_60819_().m_76178_()) return;
            fractures++;
            ejecta(mc, p, state, main, random);
            count(p.entityUuid(), 0, 1, main ? 14 : 5, 0, 0, 0);
        } else {
            // The Impact life matches visibleTicks for non-fracture kinds: 24 ticks for the main
            // sword, 13 for a companion.
            bounded(IMPACTS, new Impact(p, main ? 24 : 13), MAX_IMPACTS);
            count(p.entityUuid(), 0, 0, 0,
                    main && p.kind() == 1 ? 1 : 0,
                    main && p.kind() == 2 ? 1 : 0,
                    main ? 0 : 1);
            // Only packets at most 3 ticks old play sound, so late arrivals stay silent while
            // still drawing.
            if (age <= 3) sound(mc, p, main);
        }
    }

    private static void count(UUID cast, int accepted, int fractures, int debris, int living, int block, int companion) {
        // compute() replaces the record atomically with the field-wise sum, because CastStats is
        // immutable.
        COUNTERS.compute(cast, (id, old) -> old == null ?
                new CastStats(accepted, fractures, debris, living, block, companion) :
                new CastStats(old.accepted + accepted, old.fractures + fractures,
                        old.debrisSpawned + debris, old.mainLiving + living,
                        old.mainBlock + block, old.companion + companion));
    }

    private static void ejecta(Minecraft mc, DharmaImpactPacket p, BlockState state, boolean main, Random random) {
        // n, u and v form an orthonormal frame on the impact surface, with n pointing out of the
        // surface; debris is fanned around n using u and v.
        Vec3 n = p.normal().m_82541_(), u = tangent(n), v = n.m_82537_(u).m_82541_();
        BlockPos pos = BlockPos.m_274446_(p.point());
        // 0xFFFFFFFF is used as a "no tint" marker, and fragment() renders it as plain white.
        int tint = IClientBlockExtensions.of(state).areBreakingParticlesTinted(state, mc.f_91073_, pos) ?
                mc.m_91298_().m_92577_(state, mc.f_91073_, pos, 0) : 0xFFFFFFFF;
        int dust = state.m_284242_(mc.f_91073_, pos).f_283871_;
        // Uses the light sampled at the position above the hit when m_46805_ allows it, otherwise
        // a fixed packed fallback value.
        int light = mc.f_91073_.m_46805_(pos) ? LevelRenderer.m_109541_(mc.f_91073_, pos.m_7494_()) : 0x00c000c0;
        int count = main ? 14 : 5;
        for (int i = 0; i < count; i++) {
            // Splits the circle into count equal sectors and jitters each piece by up to 70% of a
            // sector. This keeps the spread even but irregular, e.g. main piece 3 of 14 lands
            // between 77° and 95°.
            double a = Math.PI * 2 * (i + random.nextDouble() * .7) / count;
            Vec3 radial = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
            // Main sword debris moves outward at 0.23–0.78 and upward along n at 0.48–1.10 per
            // tick. Companion debris uses 0.10–0.33 outward and 0.23–0.49 upward.
            double speed = (main ? .23 : .10) + random.nextDouble() * (main ? .55 : .23);
            Vec3 velocity = radial.m_82490_(speed).m_82549_(n.m_82490_((main ? .48 : .23) + random.nextDouble()
                    * (main ? .62 : .26)));
            // Starts 0.13 off the surface so pieces don't begin inside the block, scattered up to
            // 46% of the packet radius out.
            Vec3 origin = p.point().m_82549_(n.m_82490_(.13)).m_82549_(radial.m_82490_(random.nextDouble() * p.radius() * .46));
            // The 1.6 exponent skews sizes toward the small end, e.g. a roll of 0.5 gives 0.2 +
            // 0.33·0.70 ≈ 0.43 for a main piece.
            float size = (float) ((main ? .20 : .10) + Math.pow(random.nextDouble(), 1.6) * (main ? .70 : .24));
            Vec3 axis = new Vec3(random.nextDouble() - .5, random.nextDouble() - .5, random.nextDouble() - .5)
                    .m_82541_();
            // A normalized vector always has squared length near 1. This catches the degenerate
            // case where all three random components are zero and normalizing yields no axis.
            if (axis.m_82556_() < .5) axis = UP;
            bounded(FRAGMENTS, new Fragment(origin, velocity, axis, random.nextFloat() * 6.28f,
                    (random.nextFloat() - .5f) * .35f, size, .45f + random.nextFloat() * .70f,
                    (random.nextFloat() - .5f) * .5f, state, tint, light, p.gameTime(),
                    (main ? 31 : 20) + random.nextInt(12), random.nextFloat() * 7, random.nextFloat() * 7), MAX_FRAGMENTS);
        }
        int puffs = main ? 7 : 2;
        for (int i = 0; i < puffs; i++) {
            double a = Math.PI * 2 * (i + random.nextDouble()) / puffs;
            Vec3 radial = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
            Vec3 velocity = radial.m_82490_((main ? .12 : .07) + random.nextDouble() * .13)
                    .m_82549_(n.m_82490_(.07 + random.nextDouble() * .09));
            // Smoke begins 0.20 above the surface, drifts outward at 0.07–0.25, and takes the
            // block's dust colour, which dustColor() later mutes.
            bounded(SMOKE, new Smoke(p.point().m_82549_(n.m_82490_(.20)), velocity,
                    (main ? .65f : .30f) + random.nextFloat() * (main ? 1f : .35f),
                    .70f + random.nextFloat() * .45f, random.nextFloat() * 6.28f, dust, p.gameTime(),
                    (main ? 27 : 18) + random.nextInt(10), main ? .24f : .19f), MAX_SMOKE);
        }
    }

    private static void sound(Minecraft mc, DharmaImpactPacket p, boolean main) {
        // Only companion impacts (non-negative swordIndex) make a sound here.
        if (main) return;
        long now = mc.f_91073_.m_46467_();
        // Global cooldown plus a per-cast budget for companion sword sounds
        if (lastSmallSound != Long.MIN_VALUE && now - lastSmallSound < 4) return;
        SoundBudget old = COMPANION_SOUNDS.get(p.entityUuid());
        int played = old == null ? 0 : old.count;
        if (played >= 8) return;
        if (played == 0 && COMPANION_SOUNDS.size() >= 64) return;
        COMPANION_SOUNDS.put(p.entityUuid(), new SoundBudget(p.entityId(), played + 1, now));
        lastSmallSound = now;
        mc.f_91073_.m_7785_(p.point().f_82479_, p.point().f_82480_, p.point().f_82481_,
                ModSounds.DHARMA_SWORD_COMPANION.get(), SoundSource.PLAYERS,
                .45f, .96f + (p.seed() & 3) * .025f, false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at END only; without this check every expiry would run twice
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boundary(mc);
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        IMPACTS.removeIf(i -> expired(now, i.packet.gameTime(), i.life));
        FRAGMENTS.removeIf(f -> expired(now, f.start, f.life));
        SMOKE.removeIf(s -> expired(now, s.start, s.life));
        // A UUID's sequence history is forgotten 180 ticks after its last accepted packet, after
        // which any sequence number is accepted again.
        SEEN.values().removeIf(s -> expired(now, s.time, 180));
        // A budget survives while its owner entity is still present with the same UUID. It is
        // dropped only once the owner is gone, removed or replaced, and 180 ticks have passed
        // since its last sound.
        COMPANION_SOUNDS.entrySet().removeIf(entry -> {
            SoundBudget budget = entry.getValue();
            Entity owner = mc.f_91073_.m_6815_(budget.entityId);
            return (owner == null || owner.m_213877_() || !owner.m_20148_().equals(entry.getKey()))
                    && expired(now, budget.lastPlayed, 180);
        });
    }

    /**
     * Also expires entries more than 2 ticks in the future, mirroring the -2 tolerance in
     * accept(). Render separately hides entries once age reaches life.
     */
    private static boolean expired(long now, long start, int ttl) {
        return now - start > ttl || now - start < -2;
    }

    public static void render(RenderLevelStageEvent event, PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        boundary(mc);
        if (mc.f_91073_ == null || FRAGMENTS.isEmpty() && SMOKE.isEmpty() && IMPACTS.isEmpty()) return;
        // Partial tick makes the time fractional, so motion interpolates smoothly between ticks.
        double time = mc.f_91073_.m_46467_() + event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Draw fragments back to front, opaque ones first, then the fading ones
        List<Fragment> fragments = new ArrayList<>(FRAGMENTS);
        fragments.sort(Comparator.<Fragment>comparingDouble(f -> fragmentPosition(f,
                Math.max(0, time - f.start)).m_82557_(camera)).reversed());
        for (boolean fading : new boolean[]{false, true}) {
            RenderType type = fading ? DharmaSkyMesh.ITEM_FADE : DharmaSkyMesh.ITEM;
            VertexConsumer consumer = buffers.m_6299_(type);
            for (Fragment fragment : fragments) {
                double age = time - fragment.start;
                if (age < 0 || age >= fragment.life) continue;
                // Fully opaque until the last 9 ticks of life, then a smoothstep fade. Example:
                // life 30, age 25 → (25−30+9)/9 = 0.444 → smooth ≈ 0.417 → opaque ≈ 0.58, so it
                // goes in the fading pass.
                float opaque = (float) (1.0 - smooth((age - fragment.life + 9.0) / 9.0));
                if ((opaque < .995f) != fading) continue;
                Vec3 position = fragmentPosition(fragment, age);
                if (position.m_82557_(camera) > RANGE_SQR) continue;
                fragment(mc, consumer, pose, fragment, position.m_82546_(camera), age, opaque);
            }
            // Each render type is closed with m_109912_ before the next one is requested, so the
            // opaque pass is finished before the fading pass starts.
            buffers.m_109912_(type);
        }

        Matrix4f body = pose.m_85850_().m_252922_();
        List<Smoke> clouds = new ArrayList<>(SMOKE);
        clouds.sort(Comparator.<Smoke>comparingDouble(s -> smokePosition(s,
                Math.max(0, time - s.start)).m_82557_(camera)).reversed());
        VertexConsumer smoke = buffers.m_6299_(DharmaSkyMesh.BODY_FADE);
        for (Smoke cloud : clouds) {
            double age = time - cloud.start;
            // The center is camera-relative, so its squared length is the squared distance to the
            // camera.
            Vec3 center = smokePosition(cloud, Math.max(0, age)).m_82546_(camera);
            if (age < 0 || age >= cloud.life || center.m_82556_() > RANGE_SQR) continue;
            // Fades in over the first 3 ticks, then fades out from age 5 to the end of life.
            // Meanwhile the puff grows by 6.5% of its base size per tick.
            float density = cloud.density * (float) (smooth(age / 3.0)
                    * (1.0 - smooth((age - 5.0) / (cloud.life - 5))));
            puff(smoke, body, center, cloud.size * (1.0 + age * .065), cloud.stretch,
                    cloud.angle, dustColor(cloud.color), density, false);
        }
        // Energy shards for kind 1 go into the same BODY_FADE buffer as the smoke, so they must be
        // drawn before that type is closed.
        for (Impact impact : IMPACTS) {
            double age = time - impact.packet.gameTime();
            if (impact.packet.kind() != 1 || age < 0 ||
                    age >= impact.life || impact.packet.point().m_82557_(camera) > RANGE_SQR) continue;
            energyShards(smoke, body, impact.packet, impact.packet.point().m_82546_(camera), age, impact.life);
        }
        buffers.m_109912_(DharmaSkyMesh.BODY_FADE);

        // Every live impact, whatever its kind, draws its ring, flash and streaks in the GLOW
        // batch.
        VertexConsumer glow = buffers.m_6299_(DharmaSkyMesh.GLOW);
        for (Impact impact : IMPACTS) {
            double age = time - impact.packet.gameTime();
            if (age < 0 || age >= impact.life || impact.packet.point().m_82557_(camera) > RANGE_SQR) continue;
            impact(glow, body, impact.packet, impact.packet.point().m_82546_(camera), age, impact.life);
        }
        buffers.m_109912_(DharmaSkyMesh.GLOW);
    }

    // Drag-damped travel along the launch velocity plus a gravity drop
    private static Vec3 fragmentPosition(Fragment f, double age) {
        double distance = (1.0 - Math.pow(.975, age)) / .025;
        return f.origin.m_82549_(f.velocity.m_82490_(distance)).m_82520_(0, -.021 * age * age, 0);
    }

    /**
     * Continuous exponential drag (rate 0.035, limit about 28.6× velocity) plus a steady rise of
     * 0.025 per tick. At age 20, travel is about 14.4× velocity and rise is 0.5.
     */
    private static Vec3 smokePosition(Smoke s, double age) {
        return s.origin.m_82549_(s.velocity.m_82490_((1.0 - Math.exp(-age * .035)) / .035))
                .m_82520_(0, age * .025, 0);
    }

    private static void fragment(Minecraft mc, VertexConsumer v, PoseStack pose, Fragment f,
                                 Vec3 c, double age, float alpha) {
        // Textures the chunk with the sprite for its block state, read through m_110882_.
        TextureAtlasSprite s = mc.m_91289_().m_110907_().m_110882_(f.state);
        // Pushed here and popped at the end, so the translation and rotation stay local to this
        // fragment.
        pose.m_85836_();
        pose.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        pose.m_252781_(new Quaternionf().rotationAxis(
                f.angle + (float) age * f.spinRate, (float) f.spin.f_82479_, (float) f.spin.f_82480_, (float) f.spin.f_82481_));
        // Half extents: x from size, y scaled by aspect (0.45–1.15), z fixed at 0.43·size.
        double hx = f.size * .5, hy = f.size * f.aspect * .5, hz = f.size * .43;
        double shear = f.shear * f.size;
        // Sheared, tapered box: bottom four corners, then the top four
        Vec3[] p = {
                new Vec3(-hx, -hy, -hz), new Vec3(hx, -hy, -hz), new Vec3(hx, -hy, hz), new Vec3(-hx, -hy, hz),
                new Vec3(-hx * .72 + shear, hy, -hz * .82), new Vec3(hx * .85 + shear, hy, -hz * .82),
                new Vec3(hx * .85 + shear, hy, hz * .68), new Vec3(-hx * .72 + shear, hy, hz * .68)
        };
        // Splits the packed tint into 0–1 channels. The 0xFFFFFFFF marker maps straight to white.
        float r = f.tint == 0xFFFFFFFF ? 1 : ((f.tint >> 16) & 255) / 255f;
        float g = f.tint == 0xFFFFFFFF ? 1 : ((f.tint >> 8) & 255) / 255f;
        float b = f.tint == 0xFFFFFFFF ? 1 : (f.tint & 255) / 255f;
        for (int face = 0; face < FACES.length; face++) {
            int[] idx = FACES[face];
            // Face normal from the cross product of two edges leaving the first corner. It is
            // renormalized because the tapered top makes the side faces non-rectangular.
            Vec3 normal = p[idx[1]].m_82546_(p[idx[0]]).m_82537_(p[idx[2]].m_82546_(p[idx[0]])).m_82541_();
            // Fixed per-face shading in place of lighting direction: top 1.0, bottom 0.63, sides
            // 0.84–0.90.
            float light = face == 1 ? 1f : face == 0 ? .63f : .80f + face * .02f;
            for (int j = 0; j < 4; j++) {
                Vec3 q = p[idx[j]];
                // Maps an 8-unit window of the sprite starting at (f.u, f.v), so each piece shows
                // a different patch of the block texture.
                float u = s.m_118367_(f.u + (j == 1 || j == 2 ? 8 : 0));
                float vv = s.m_118393_(f.v + (j >= 2 ? 8 : 0));
                v.m_252986_(pose.m_85850_().m_252922_(), (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_)
                        .m_85950_(r * light, g * light, b * light, alpha)
                        .m_7421_(u, vv).m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(f.light).m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_,
                                (float) normal.f_82480_, (float) normal.f_82481_)
                        .m_5752_();
            }
        }
        pose.m_85849_();
    }

    private static void impact(VertexConsumer v, Matrix4f m, DharmaImpactPacket p, Vec3 origin,
                               double age, int life) {
        boolean main = p.swordIndex() < 0, frozen = p.kind() == 3;
        Vec3 n = p.normal().m_82541_(), u = tangent(n), w = n.m_82537_(u).m_82541_();
        // t runs 0→1 over the impact's life. The ring grows with √t, so it expands fast, then
        // slows. Example: at t = 0.25 the radius is 0.96× the packet radius.
        double time = age / life, radius = p.radius() * (.16 + 1.6 * Math.sqrt(time));
        float fade = (float) Math.pow(1.0 - time, 1.7);
        float[] color = frozen ? ICE : WHITE;
        int points = main ? 64 : 24;
        Vec3 plane = origin.m_82549_(n.m_82490_(.08 + time * .12));
        for (int i = 0; i < points; i++) {
            double a1 = Math.PI * 2 * i / points, a2 = Math.PI * 2 * (i + 1) / points;
            // A 4.5% wobble with seven lobes, phased by the seed, so rings from different packets
            // don't look identical.
            double r1 = radius * (1 + .045 * Math.sin(a1 * 7 + p.seed()));
            double r2 = radius * (1 + .045 * Math.sin(a2 * 7 + p.seed()));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(w.m_82490_(Math.sin(a1)));
            Vec3 d2 = u.m_82490_(Math.cos(a2)).m_82549_(w.m_82490_(Math.sin(a2)));
            float[] outer = {ICE[0], ICE[1], ICE[2], 0};
            float[] inner = {color[0], color[1], color[2], fade * (main ? .50f : .62f)};
            // Two bands per segment: one from 0.84r to r and one from r to 1.12r. Alpha peaks on
            // the radius and drops to zero at both edges, giving a soft bright line.
            NatalSwordGlow.quad(v, m, plane.m_82549_(d1.m_82490_(r1 * .84)), outer, plane.m_82549_(d1.m_82490_(r1)), inner,
                    plane.m_82549_(d2.m_82490_(r2)), inner, plane.m_82549_(d2.m_82490_(r2 * .84)), outer);
            NatalSwordGlow.quad(v, m, plane.m_82549_(d1.m_82490_(r1)), inner, plane.m_82549_(d1.m_82490_(r1 * 1.12)), outer,
                    plane.m_82549_(d2.m_82490_(r2 * 1.12)), outer, plane.m_82549_(d2.m_82490_(r2)), inner);
        }
        // Quadratic flash that ends after 5 ticks for the main sword or 3.5 for a companion.
        // Example: main, age 2 → (1−0.4)² = 0.36.
        float flash = (float) Math.pow(Math.max(0, 1.0 - age / (main ? 5.0 : 3.5)), 2);
        if (flash > 0) {
            puff(v, m, origin.m_82549_(n.m_82490_(.16)), p.radius() * (.28 + age * .15), 1f, 0f,
                    WHITE, flash * .80f, true);
            float[] bright = {1f, .97f, .86f, flash};
            float[] edge = {.40f, .85f, 1f, 0f};
            NatalSwordGlow.line(v, m, origin.m_82546_(u.m_82490_(p.radius() * 1.2)),
                    origin.m_82549_(u.m_82490_(p.radius() * 1.2)), (float) (p.radius() * .085), edge, bright);
            // Drawn along the packet axis, from 0.8 radius behind the hit to 0.3 ahead of it.
            NatalSwordGlow.line(v, m, origin.m_82546_(p.axis().m_82541_().m_82490_(p.radius() * .8)),
                    origin.m_82549_(p.axis().m_82541_().m_82490_(p.radius() * .3)), (float) (p.radius() * .11),
                    bright, edge);
        }
        int fans = main ? 22 : 6;
        for (int i = 0; i < fans; i++) {
            double a = Math.PI * 2 * i / fans + (p.seed() & 255) * .024;
            Vec3 d = u.m_82490_(Math.cos(a)).m_82549_(w.m_82490_(Math.sin(a)));
            // sin² of the index gives each streak a fixed length factor between 1.1 and 1.8, so
            // the fan looks ragged but steady across frames.
            double len = p.radius() * (.12 + time * (1.1 + .70 * Math.sin(i * 4.1) * Math.sin(i * 4.1)));
            Vec3 q = origin.m_82549_(d.m_82490_(len)).m_82549_(n.m_82490_(p.radius() * (.10 + .70 * time)));
            float[] c1 = {ICE[0], ICE[1], ICE[2], fade * .70f}, c2 = {.75f, .98f, 1f, 0f};
            NatalSwordGlow.line(v, m, q, q.m_82549_(d.m_82490_(p.radius() * .13)).m_82549_(n.m_82490_(p.radius() * .13)),
                    main ? .065f : .035f, c1, c2);
        }
    }

    private static void energyShards(VertexConsumer v, Matrix4f m, DharmaImpactPacket p,
                                     Vec3 origin, double age, int life) {
        boolean main = p.swordIndex() < 0;
        Vec3 n = p.normal().m_82541_(), u = tangent(n), w = n.m_82537_(u).m_82541_();
        int shards = main ? 10 : 3;
        float alpha = (float) (.85 * (1.0 - smooth(age / life)));
        for (int i = 0; i < shards; i++) {
            double azimuth = Math.PI * 2 * i / shards + (p.seed() & 255) * .017;
            Vec3 radial = u.m_82490_(Math.cos(azimuth)).m_82549_(w.m_82490_(Math.sin(azimuth)));
            // Shards leave at a tilt, mixing 0.78 of the outward direction with 0.62 of the
            // surface normal.
            Vec3 direction = radial.m_82490_(.78).m_82549_(n.m_82490_(.62)).m_82541_();
            double escape = main ? 1.0 : .40;
            double speed = (.19 + .13 * Math.sin(i * 3.7) * Math.sin(i * 3.7)) * escape;
            // They move in a straight line at 0.19–0.32 per tick (scaled by escape) and sag by
            // 0.006·age².
            Vec3 center = origin.m_82549_(direction.m_82490_(.18 + speed * age)).m_82520_(0, -age * age * .006, 0);
            Vec3 side = tangent(direction), lift = direction.m_82537_(side).m_82541_();
            double length = (.65 + .55 * Math.sin(i + 1) * Math.sin(i + 1)) * escape;
            double width = .13 * escape;
            Vec3 tip = center.m_82549_(direction.m_82490_(length * .70));
            Vec3 tail = center.m_82546_(direction.m_82490_(length * .30));
            // Four waist points, with the lift axis at 60% of the width, so the cross-section is a
            // flattened diamond.
            Vec3[] ring = {
                    center.m_82549_(side.m_82490_(width)), center.m_82549_(lift.m_82490_(width * .60)),
                    center.m_82546_(side.m_82490_(width)), center.m_82546_(lift.m_82490_(width * .60))
            };
            // Each side is a double pyramid: tip and tail quads sharing the waist edge
            for (int face = 0; face < 4; face++) {
                float shade = .68f + .10f * face;
                float[] color = {.36f * shade, .78f * shade, .93f * shade, alpha};
                vertex(v, m, tip, color); vertex(v, m, ring[face], color); vertex(v, m, ring[(face + 1) & 3], color);
                vertex(v, m, tip, color); vertex(v, m, tail, color); vertex(v, m, ring[(face + 1) & 3], color);
                vertex(v, m, ring[face], color); vertex(v, m, tail, color);
            }
        }
    }

    private static void puff(VertexConsumer v, Matrix4f m, Vec3 origin, double radius,
                             float compression, float angle, float[] color, float alpha, boolean borrowed) {
        // Camera-facing disc made of concentric rings fading toward the rim
        Vec3 n = origin.m_82556_() > 1e-8 ? origin.m_82541_() : new Vec3(0, 0, 1);
        Vec3 u = tangent(n), w = n.m_82537_(u).m_82541_();
        int sides = 16, layers = 5;
        for (int layer = 0; layer < layers; layer++) {
            double ca = (double) layer / layers, cb = (double) (layer + 1) / layers;
            // Alpha follows (1−c²)² at the ring boundaries 0, 0.2, …, 1, giving 1, 0.92, 0.71,
            // 0.41, 0.13 and 0 of the input alpha.
            float[] inner = {color[0], color[1], color[2], alpha * (float) Math.pow(1 - ca * ca, 2)};
            float[] outer = {color[0], color[1], color[2], alpha * (float) Math.pow(1 - cb * cb, 2)};
            for (int i = 0; i < sides; i++) {
                double a1 = Math.PI * 2 * i / sides + angle, a2 = Math.PI * 2 * (i + 1) / sides + angle;
                // An 8% three-lobed wobble rotated with angle, so each puff's edge looks
                // irregular.
                double r1 = radius * (1 + .08 * Math.sin(a1 * 3 + angle));
                double r2 = radius * (1 + .08 * Math.sin(a2 * 3 + angle));
                // compression scales only the w axis, stretching or squashing the disc into an
                // ellipse.
                Vec3 d1 = u.m_82490_(Math.cos(a1) * r1).m_82549_(w.m_82490_(Math.sin(a1) * r1 * compression));
                Vec3 d2 = u.m_82490_(Math.cos(a2) * r2).m_82549_(w.m_82490_(Math.sin(a2) * r2 * compression));
                Vec3 i1 = origin.m_82549_(d1.m_82490_(ca)), o1 = origin.m_82549_(d1.m_82490_(cb));
                Vec3 o2 = origin.m_82549_(d2.m_82490_(cb)), i2 = origin.m_82549_(d2.m_82490_(ca));
                // borrowed routes the same quad through NatalSwordGlow.quad for the GLOW flash,
                // while smoke writes raw position-and-colour vertices.
                if (borrowed) NatalSwordGlow.quad(v, m, i1, inner, o1, outer, o2, outer, i2, inner);
                else { vertex(v, m, i1, inner); vertex(v, m, o1, outer); vertex(v, m, o2, outer);
                    vertex(v, m, i2, inner); }
            }
        }
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 q, float[] c) {
        v.m_252986_(m, (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_).m_85950_(c[0], c[1], c[2], c[3]).m_5752_();
    }

    /**
     * Pulls each channel toward the average and clamps it into a dim band. Example: 0x808080
     * (0.502 each) becomes about 0.52, 0.48, 0.46, a grey with a slight warm shift.
     */
    private static float[] dustColor(int rgb) {
        float r = ((rgb >> 16) & 255) / 255f;
        float g = ((rgb >> 8) & 255) / 255f;
        float b = (rgb & 255) / 255f;
        float average = (r + g + b) / 3f;
        return new float[]{Mth.m_14036_(average * .60f + r * .22f + .11f, .18f, .68f),
                Mth.m_14036_(average * .60f + g * .18f + .09f, .16f, .65f),
                Mth.m_14036_(average * .60f + b * .18f + .07f, .15f, .62f)};
    }

    /**
     * Crosses with the up vector unless the normal is within about 25° of vertical, then with the
     * x axis. This keeps the cross product from shrinking toward zero before normalization.
     */
    private static Vec3 tangent(Vec3 normal) {
        return normal.m_82537_(Math.abs(normal.f_82480_) < .9 ? UP : new Vec3(1, 0, 0)).m_82541_();
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, 3x²−2x³ in between.
     */
    private static double smooth(double value) {
        double x = Mth.m_14008_(value, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Evicts from the front, so the deque acts as a ring buffer that keeps the newest entries.
     */
    private static <T> void bounded(Deque<T> deque, T value, int size) {
        while (deque.size() >= size) deque.removeFirst();
        deque.addLast(value);
    }

    // Resets all effect state whenever the client level changes
    private static void boundary(Minecraft mc) {
        // Identity comparison, so any new level object (including a change to or from null)
        // triggers a full reset.
        if (world == mc.f_91073_) return;
        IMPACTS.clear();
        FRAGMENTS.clear();
        SMOKE.clear();
        SEEN.clear();
        COUNTERS.clear();
        COMPANION_SOUNDS.clear();
        world = mc.f_91073_;
        accepted = 0;
        fractures = 0;
        rejected = 0;
        lastSmallSound = Long.MIN_VALUE;
    }
}
