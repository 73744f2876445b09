/*
 * Client-side store and renderer for short-lived block debris. accept checks each incoming packet,
 * then queues four spinning block fragments and one dust puff into capped deques and may play
 * sounds. tick prunes expired entries, and render, called by MengPoPowerEffects rather than
 * subscribed itself, draws fragments as shaded, textured eight-corner chunks in an opaque pass and
 * then a translucent pass, followed by the dust. Every entry point first calls boundary, which
 * wipes all queues and counters whenever the client level object changes. Positions are never
 * stepped: each frame recomputes them in closed form from the spawn tick and the current age.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.renderer.DharmaSkyMesh;
import com.teldavo.cultivation.client.renderer.MengPoPowerMesh;
import com.teldavo.cultivation.network.MengPoDebrisPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MengPoDebrisClient {
    /**
     * Each accepted packet adds four fragments, so 512 fragments hold about 128 packets' worth;
     * dust gets one entry per packet, so DUST_LIMIT covers the same 128 packets.
     */
    private static final int LIMIT = 512;
    private static final int DUST_LIMIT = 128;
    /**
     * Holds spawn parameters only, so nothing changes per tick; u and v are the start of the
     * 8-unit texture window that fragment samples, drawn from 0 to 7.
     */
    private record Fragment(Vec3 origin, Vec3 velocity, Vec3 spin, float size, float aspect, float rotation,
                            float angularSpeed, BlockState state, int tint, int light, long start, int life,
                            float u, float v) {}
    private record Dust(Vec3 point, Vec3 velocity, float size, int color, long start, int life) {}
    /**
     * Snapshot returned by stats(); boundary resets both counters when the level changes.
     */
    public record Stats(long accepted, long rejected, int fragments, int dust) {}
    private static final Deque<Fragment> FRAGMENTS = new ArrayDeque<>();
    private static final Deque<Dust> DUST = new ArrayDeque<>();
    /**
     * Level the queues belong to, compared only by reference in boundary.
     */
    private static Object world;
    /**
     * Long.MIN_VALUE means none yet; lastSound limits sounds to one per 4 ticks, and lastAccept is
     * the tick that tickAccepted is counting.
     */
    private static long lastSound = Long.MIN_VALUE;
    private static long lastAccept = Long.MIN_VALUE;
    private static long accepted, rejected;
    private static int tickAccepted;

    private MengPoDebrisClient() {}
    public static Stats stats() { boundary(Minecraft.m_91087_()); return new Stats(accepted, rejected, FRAGMENTS.size(), DUST.size()); }
    /**
     * A change to or from null also counts as a new level, so leaving a world empties the queues
     * on the next call.
     */
    private static void boundary(Minecraft mc) {
        if (world == mc.f_91073_) return;
        world = mc.f_91073_; FRAGMENTS.clear(); DUST.clear(); lastSound = Long.MIN_VALUE; lastAccept = Long.MIN_VALUE;
        accepted = rejected = 0; tickAccepted = 0;
    }

    public static void accept(MengPoDebrisPacket packet) {
        Minecraft mc = Minecraft.m_91087_(); boundary(mc);
        // Rejects when there is no level or player, when the packet's own valid() fails, or when
        // its dimension differs from the current level's.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !packet.valid()
                || !mc.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) { rejected++; return; }
        long now = mc.f_91073_.m_46467_(); long latency = now - packet.gameTime();
        // Accepts packets stamped from 2 ticks ahead to 40 ticks behind the local clock, and only
        // within 192 blocks of the player, compared squared (36864).
        if (latency < -2 || latency > 40 || packet.point().m_82557_(mc.f_91074_.m_20182_()) > 192.0 * 192.0) { rejected++; return; }
        // The budget restarts on each new tick; the post-increment lets counts 0 to 95 pass, so
        // the 97th packet within one tick is the first one rejected.
        if (lastAccept != now) { lastAccept = now; tickAccepted = 0; }
        if (tickAccepted++ >= 96) { rejected++; return; }
        BlockState state = Block.m_49803_(packet.blockState());
        if (state.m_60795_() || !state.m_60819_().m_76178_()) { rejected++; return; }
        accepted++;
        BlockPos pos = BlockPos.m_274446_(packet.point()); boolean loaded = mc.f_91073_.m_46805_(pos);
        // -1 means no tint, which fragment renders as white; the tint is looked up only when the
        // block position is loaded.
        int tint = loaded && IClientBlockExtensions.of(state).areBreakingParticlesTinted(state, mc.f_91073_, pos)
                ? mc.m_91298_().m_92577_(state, mc.f_91073_, pos, 0) : -1;
        // Unloaded positions fall back to a fixed packed light value.
        int light = loaded ? LevelRenderer.m_109541_(mc.f_91073_, pos.m_7494_()) : 0x00c000c0;
        int color = state.m_284242_(mc.f_91073_, pos).f_283871_;
        // Seeded from the packet seed, its time and the position, so every client receiving the
        // same packet builds identical fragments.
        Random random = new Random(((long) packet.seed() << 32) ^ packet.gameTime() ^ pos.m_121878_());
        double s = packet.strength(); Vec3 forward = packet.direction().m_82541_();
        for (int i = 0; i < 4; i++) {
            Vec3 side = new Vec3(random.nextDouble() - 0.5, random.nextDouble() * 0.8 + 0.1, random.nextDouble() - 0.5);
            // Each fragment moves along the normalized direction at 0.12 to 0.36, plus jitter
            // scaled by 0.38 + 0.24·strength (0.62 at strength 1); side.y lies between 0.1 and
            // 0.9, so the jitter always pushes upward.
            Vec3 velocity = forward.m_82490_(0.12 + random.nextDouble() * 0.24).m_82549_(side.m_82490_(0.38 + s * 0.24));
            Vec3 spin = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).m_82541_();
            // A degenerate axis, with squared length below 0.5 after the preceding call, is
            // replaced by straight up so the rotation has a usable axis.
            if (spin.m_82556_() < .5) spin = new Vec3(0, 1, 0);
            // Spawn offset is ±0.25 horizontally and 0.1 up, size 0.20 to 0.71, aspect 0.48 to
            // 1.28, life 30 to 44 ticks; start is the packet's time, so a late packet begins
            // partway through its life.
            Fragment fragment = new Fragment(packet.point().m_82520_((random.nextDouble() - .5) * .5, .1, (random.nextDouble() - .5) * .5),
                    velocity, spin, .20f + random.nextFloat() * .51f, .48f + random.nextFloat() * .80f,
                    random.nextFloat() * 6.28f, (random.nextFloat() - .5f) * .30f, state, tint, light, packet.gameTime(),
                    30 + random.nextInt(15), random.nextFloat() * 7f, random.nextFloat() * 7f);
            bounded(FRAGMENTS, fragment, LIMIT);
        }
        // One dust puff per packet, drifting 0.08 along the direction and 0.07 up; its size grows
        // with strength and it lives 30 to 39 ticks.
        bounded(DUST, new Dust(packet.point().m_82520_(0, .15, 0), forward.m_82490_(.08).m_82520_(0, .07, 0),
                .70f + packet.strength() * .22f, color, packet.gameTime(), 30 + random.nextInt(10)), DUST_LIMIT);
        // Sound plays only for fresh packets, at most 3 ticks late, and at most once every 4
        // ticks; late or bursty packets still show debris, but silently.
        if (latency <= 3 && (lastSound == Long.MIN_VALUE || now - lastSound >= 4)) {
            lastSound = now;
            mc.f_91073_.m_7785_(packet.point().f_82479_, packet.point().f_82480_, packet.point().f_82481_, SoundEvents.f_11913_,
                    SoundSource.NEUTRAL, 1.0F, 0.58F + random.nextFloat() * 0.18F, false);
            mc.f_91073_.m_7785_(packet.point().f_82479_, packet.point().f_82480_, packet.point().f_82481_, state.m_60827_().m_56775_(),
                    SoundSource.BLOCKS, 1.4F, 0.70F, false);
        }
    }
    /**
     * Evicts from the head, so the oldest entries go first and the deque never exceeds limit.
     */
    private static <T> void bounded(Deque<T> queue, T value, int limit) { while (queue.size() >= limit) queue.removeFirst(); queue.addLast(value); }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_(); boundary(mc); if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        // Drops entries past their life, or stamped more than 2 ticks in the future, which matches
        // the -2 latency bound in accept.
        FRAGMENTS.removeIf(f -> now - f.start > f.life || now - f.start < -2);
        DUST.removeIf(d -> now - d.start > d.life || now - d.start < -2);
    }

    /**
     * Closed form of a per-tick 0.975 drag: the distance travelled is velocity·(1 −
     * 0.975^age)/0.025 and tends toward 40·velocity; gravity adds −0.021·age². At age 10 this
     * gives about 8.95·velocity and a drop of 2.1.
     */
    private static Vec3 position(Fragment f, double age) {
        double drag = 0.975; Vec3 p = f.origin.m_82549_(f.velocity.m_82490_((1 - Math.pow(drag, age)) / 0.025));
        return p.m_82520_(0, -0.021 * age * age, 0);
    }
    /**
     * ticks includes the partial tick, so motion stays smooth between game ticks.
     */
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_(); boundary(mc); if (mc.f_91073_ == null) return;
        double ticks = mc.f_91073_.m_46467_() + event.getPartialTick(); Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_(); PoseStack pose = event.getPoseStack();

        ArrayList<Fragment> fragments = new ArrayList<>(FRAGMENTS);
        // Sorted farthest first at the current age, so translucent fragments blend over the ones
        // behind them.
        fragments.sort(Comparator.comparingDouble((Fragment f) -> position(f, Math.max(0, ticks - f.start))
                .m_82557_(camera)).reversed());
        // Each fragment goes into exactly one of the two passes, chosen by its alpha.
        for (boolean translucent : new boolean[] { false, true }) {
            RenderType type = translucent ? DharmaSkyMesh.ITEM_FADE : DharmaSkyMesh.ITEM;
            VertexConsumer buf = buffers.m_6299_(type);
            for (Fragment f : fragments) {
                double age = ticks - f.start; if (age < 0 || age >= f.life) continue;
                // Fades over the last 9 ticks of life: the argument to smooth is 0 at age life−9
                // and 1 at age life.
                float alpha = (float) (1.0 - MengPoPowerMesh.smooth((age - f.life + 9.0) / 9.0));
                // Alpha of 0.995 or more goes to the opaque type, anything lower to the fade type.
                if ((alpha < 0.995f) != translucent) continue;
                Vec3 world = position(f, age); Vec3 at = world.m_82546_(camera);
                if (at.m_82556_() > 192.0 * 192.0) continue;
                BlockPos lightPos = BlockPos.m_274446_(world);
                // Relit each frame from the fragment's current block when it is loaded; otherwise
                // the light captured at spawn is used.
                int light = mc.f_91073_.m_46805_(lightPos) ? LevelRenderer.m_109541_(mc.f_91073_, lightPos) : f.light;
                fragment(mc, buf, pose, f, at, age, alpha, light);
            }
            // Ends this type's batch, so the opaque batch is drawn before the translucent one.
            buffers.m_109912_(type);
        }

        ArrayList<Dust> dust = new ArrayList<>(DUST);
        dust.sort(Comparator.comparingDouble((Dust d) -> d.point.m_82557_(camera)).reversed());
        VertexConsumer buf = buffers.m_6299_(DharmaSkyMesh.BODY_FADE);
        for (Dust d : dust) {
            double age = ticks - d.start; if (age < 0 || age >= d.life) continue;
            // Exponential drag with no gravity: the distance travelled tends toward 25·velocity.
            Vec3 at = d.point.m_82549_(d.velocity.m_82490_((1 - Math.exp(-age * 0.04)) / 0.04)).m_82546_(camera);
            if (at.m_82556_() > 192.0 * 192.0) continue;
            // Peak alpha is 0.22; it fades in as age goes from 0 to 2 and fades out from age 4
            // until the end of life.
            float alpha = (float) (0.22 * MengPoPowerMesh.smooth(age / 2.0) * (1 - MengPoPowerMesh.smooth((age - 4.0) / (d.life - 4))));
            // Each channel is squeezed into 0.12 to 0.60, which mutes the block colour.
            float[] color = new float[] { .12f + ((d.color >> 16) & 255) / 255f * .48f,
                    .12f + ((d.color >> 8) & 255) / 255f * .48f, .12f + (d.color & 255) / 255f * .48f };
            MengPoPowerMesh.puff(buf, pose.m_85850_().m_252922_(), at, d.size * (1 + age * .065), .85, age * .015, color, alpha);
        }
        buffers.m_109912_(DharmaSkyMesh.BODY_FADE);
    }

    /**
     * Corner indices into p, with 0 to 3 at the bottom and 4 to 7 at the top; the winding makes
     * the edge cross product point outward. For face 0 it is (0, −4wd, 0), straight down.
     */
    private static final int[][] FACES = { {0,1,2,3},{4,7,6,5},{0,4,5,1},{3,2,6,7},{0,3,7,4},{1,5,6,2} };
    private static void fragment(Minecraft mc, VertexConsumer buf, PoseStack pose, Fragment f, Vec3 at, double age,
                                 float alpha, int light) {
        TextureAtlasSprite sprite = mc.m_91289_().m_110907_().m_110882_(f.state);
        pose.m_85836_(); pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(new Quaternionf().rotationAxis(f.rotation + (float) age * f.angularSpeed, (float) f.spin.f_82479_, (float) f.spin.f_82480_, (float) f.spin.f_82481_));
        // The top corners are pulled in (0.72 and 0.85 of the width, 0.82 and 0.68 of the depth),
        // so the fragment is a tapered chunk rather than a box.
        double w = f.size * .5, h = f.size * f.aspect * .5, d = f.size * .43;
        Vec3[] p = { new Vec3(-w,-h,-d), new Vec3(w,-h,-d), new Vec3(w,-h,d), new Vec3(-w,-h,d),
                new Vec3(-w*.72,h,-d*.82), new Vec3(w*.85,h,-d*.82), new Vec3(w*.85,h,d*.68), new Vec3(-w*.72,h,d*.68) };
        // Unpacks the RGB tint, with -1 giving white.
        float r = f.tint == -1 ? 1 : ((f.tint >> 16) & 255) / 255f;
        float g = f.tint == -1 ? 1 : ((f.tint >> 8) & 255) / 255f;
        float b = f.tint == -1 ? 1 : (f.tint & 255) / 255f;
        for (int face = 0; face < FACES.length; face++) {
            int[] ids = FACES[face]; Vec3 normal = p[ids[1]].m_82546_(p[ids[0]]).m_82537_(p[ids[2]].m_82546_(p[ids[0]])).m_82541_();
            // Face 1, the top, gets full brightness, face 0, the bottom, gets 0.63, and the sides
            // get 0.84 to 0.90.
            float shade = face == 1 ? 1f : face == 0 ? .63f : .80f + face * .02f;
            for (int i = 0; i < 4; i++) {
                Vec3 q = p[ids[i]];
                // Corners 0 to 3 map to the window offsets (0,0), (8,0), (8,8) and (0,8).
                float u = f.u + ((i == 1 || i == 2) ? 8f : 0f), v = f.v + ((i == 2 || i == 3) ? 8f : 0f);
                buf.m_252986_(pose.m_85850_().m_252922_(), (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_).m_85950_(r * shade, g * shade, b * shade, alpha)
                        .m_7421_(sprite.m_118367_(u), sprite.m_118393_(v)).m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
            }
        }
        // Pops the entry pushed for this fragment, so the translation and rotation don't leak into
        // the next one.
        pose.m_85849_();
    }
}
