/*
 * Renders the client-side visuals of a frost breath cast. Packets from accept create, replace or
 * remove Visual entries keyed by cast token, the client tick ages and expires them, and the
 * AFTER_PARTICLES render stage draws the nearest ones into one QUADS buffer. Charging visuals
 * follow the caster's socket every frame. Released visuals fix their origin and probe the ground
 * once when their packet arrives. Every quad passes through reserveQuad, whose static counters
 * render resets, so the drawing helpers belong inside render's emit step. The world field ties the
 * map to one ClientLevel, and a level change clears both the map and the socket registry.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.network.FrostHowlVisualPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Quantity contract: at most 20 visible casts, 64 tracked casts, and
 * 21,600 rendered quads and 86,400 vertices per frame, plus a ground mesh of
 * at most 12x4 tiles per release.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class FrostHowlClientEffects {
    public static final int MAX_PARTICLES_PER_CAST = 256;
    public static final int CHARGE_PARTICLES = 32;
    /**
     * In a released cast the first CORE_PARTICLES indices are core particles, and the remaining
     * 144 mist indices form three layers of 48 each, matching MIST_LAYERS.
     */
    public static final int MIST_PARTICLES = 168;
    public static final int CORE_PARTICLES = 24;
    public static final int MIST_LAYERS = 3;
    /**
     * Snow indices come after the mist, so in a released cast they run from 168 to 223.
     */
    public static final int SNOW_PARTICLES = 56;
    public static final int MAX_VISIBLE_CASTS = 20;
    public static final int MAX_TRACKED_CASTS = 64;
    /**
     * A released visual lives and fades out over this many ticks, while a charging visual lives
     * for up to 70 ticks.
     */
    public static final int RELEASE_TICKS = 18;
    /**
     * Each ring is a tube of 40 segments by 6 cross sections, which is 240 quads, and two rings
     * make 480 quads.
     */
    public static final int WAVE_SEGMENTS = 40;
    public static final int WAVE_CROSS_SECTIONS = 6;
    public static final int WAVE_RINGS = 2;
    /**
     * The ground grid has 12 rows by 4 columns, which is at most 48 tiles, and it adds at most one
     * crystal per row.
     */
    public static final int GROUND_SLICES = 12;
    public static final int GROUND_COLUMNS = 4;
    public static final int GROUND_CRYSTALS = 12;
    /**
     * Worst case for a released cast: 168 billboards, 140 snowflake arms (28 flakes with 2 arms
     * and 28 with 3), 48 tiles, 216 crystal branches and 480 ring quads, which is 1052 quads,
     * under this cap.
     */
    public static final int MAX_QUADS_PER_CAST = 1080;
    public static final int MAX_VERTICES_PER_CAST = MAX_QUADS_PER_CAST * 4;
    public static final int MAX_QUADS_PER_FRAME = MAX_QUADS_PER_CAST * MAX_VISIBLE_CASTS;
    public static final int MAX_VERTICES_PER_FRAME = MAX_VERTICES_PER_CAST * MAX_VISIBLE_CASTS;
    /**
     * Unit-circle tables are computed once so that ring does not call cos and sin for every
     * vertex.
     */
    private static final double[] WAVE_COS = circleValues(WAVE_SEGMENTS, true);
    private static final double[] WAVE_SIN = circleValues(WAVE_SEGMENTS, false);
    private static final double[] CROSS_COS = circleValues(WAVE_CROSS_SECTIONS, true);
    private static final double[] CROSS_SIN = circleValues(WAVE_CROSS_SECTIONS, false);
    // Quad and vertex budgets, counted per frame and per cast.
    private static int frameQuads;
    private static int frameVertices;
    /**
     * The cast counters are reset before each visual is drawn, and the frame counters once per
     * frame.
     */
    private static int castQuads;
    private static int castVertices;

    /**
     * Billboards map this whole texture, and every other quad samples only its centre.
     */
    private static final ResourceLocation MIST_TEXTURE = new ResourceLocation(
            "teldavo_cultivation",
            "textures/entity/spell/frost_howl/mist.png");
    /**
     * The map is insertion-ordered and keyed by packet token, so the first key is the oldest
     * insertion. Re-putting an existing key replaces the visual but keeps its original position.
     */
    private static final Map<Long, Visual> VISUALS = new LinkedHashMap<>();
    /**
     * The level that the tracked visuals belong to.
     */
    private static ClientLevel world;

    private FrostHowlClientEffects() {
    }

    public static void accept(FrostHowlVisualPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // A new or null level means every tracked visual refers to stale entities.
        if (world != level) {
            VISUALS.clear();
            BeastCastSocketRegistry.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        // Phase 2 ends a cast; phase 0 charges and phase 1 releases.
        if (packet.phase() == 2) {
            // Removing a token that is not present does nothing.
            VISUALS.remove(packet.token());
            return;
        }
        if (packet.phase() != 0
            && packet.phase() != 1) {
            return;
        }
        // NaN fails every comparison and would slip past the bounds checks, so isFinite must come
        // first. Any range outside 1 to 14 is dropped.
        if (!Double.isFinite(packet.range()) || packet.range() < 1.0F || packet.range() > 14.0F) {
            return;
        }
        // A repeated packet for the same token builds a new Visual, which restarts its age.
        Visual visual = new Visual(packet, level.getGameTime());
        if (packet.phase() == 1) {
            // A release fixes its origin at the socket position and traces the terrain once, and
            // both results are reused for the visual's whole life.
            visual.origin = mouth(visual);
            visual.ground = groundTraces(level, visual);
        }
        // Evicts the oldest entries until there is room. A token already present skips eviction
        // because put replaces it in place. For example, 64 entries and a new token leave 63 after
        // one removal, then 64 after the put.
        while (VISUALS.size() >= MAX_TRACKED_CASTS && !VISUALS.containsKey(packet.token())) {
            VISUALS.remove(VISUALS.keySet().iterator().next());
        }
        VISUALS.put(packet.token(), visual);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Leaving a world, where level becomes null, also clears everything.
        if (world != level || level == null) {
            VISUALS.clear();
            BeastCastSocketRegistry.clear();
            world = level;
            return;
        }
        Iterator<Visual> iterator = VISUALS.values().iterator();
        while (iterator.hasNext()) {
            Visual visual = iterator.next();
            Entity caster = level.getEntity(visual.entityId);
            // Visuals of a frozen caster do not age.
            if (caster != null && TimeStasisClientEffects.isEntityVisuallyFrozen(caster)) {
                // Shifting the start forward as game time advances keeps the age constant.
                visual.startedAt++;
            }
            // The age can be negative. A visual accepted at tick t whose caster is frozen gets
            // startedAt t+1 in that same tick, giving -1, which is clamped to 0.
            long age = Math.max(0L, level.getGameTime() - visual.startedAt);
            int maxAge = visual.released ? RELEASE_TICKS : 70;
            // A charging visual also ends when its caster is removed. A released visual plays out
            // even without its caster, and an unloaded caster (null) ends neither.
            if (age > maxAge || !visual.released && caster != null && caster.isRemoved()) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The early exits run before any render state is touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || VISUALS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Draws only for the level the map was built against, so visuals from the previous world
        // never appear.
        if (mc.level == null || mc.level != world || mc.player == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // Keeps up to MAX_VISIBLE_CASTS visuals within 64 blocks, nearest first. For charging
        // visuals this distance uses the packet origin, not the socket position.
        List<Visual> visible = VISUALS.values().stream()
            .filter(visual -> visual.origin.distanceToSqr(camera) <= 64.0D * 64.0D)
            .sorted(Comparator.comparingDouble(visual -> visual.origin.distanceToSqr(camera)))
            .limit(MAX_VISIBLE_CASTS)
            .toList();
        if (visible.isEmpty()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.getBuilder();
        // These are the camera's right and up axes in world space, used to make billboards face
        // the viewer.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().rotation());
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().rotation());
        pose.pushPose();
        // The lifecycle runs setup, begin, emit and end, then always restores state and pops the
        // pose, so a throw while emitting cannot leave blending or depth writes changed.
        FrostHowlRenderLifecycle.draw(
            () -> {
                // Vertices are given in world coordinates, so the pose is shifted to be
                // camera-relative.
                pose.translate(-camera.x, -camera.y, -camera.z);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
                RenderSystem.enableDepthTest();
                // With depth writes off, overlapping translucent quads do not hide one another,
                // but they are still hidden by solid terrain.
                RenderSystem.depthMask(false);
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                RenderSystem.setShaderTexture(0, MIST_TEXTURE);
            },
            () -> buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR),
            () -> {
                // Resets the frame budget that reserveQuad checks.
                frameQuads = 0;
                frameVertices = 0;
                for (Visual visual : visible) {
                    castQuads = 0;
                    castVertices = 0;
                    Entity caster = world.getEntity(visual.entityId);
                    // A frozen caster's visuals do not advance between ticks.
                    float partial = caster != null && TimeStasisClientEffects.isEntityVisuallyFrozen(caster)
                        ? 0.0F
                        : event.getPartialTick();
                    // Adds the partial tick for smooth motion and clamps the result to the 0 to 70
                    // tick lifetime.
                    float age = Mth.clamp((float) (world.getGameTime() - visual.startedAt) + partial, 0.0F, 70.0F);
                    // The caster in first person sees a thinned effect near the camera, so the
                    // breath does not cover the view.
                    boolean local = caster == mc.player && mc.options.getCameraType().isFirstPerson();
                    // Copies the camera axes into Vec3 because the drawing helpers work in
                    // doubles.
                    drawVisual(buffer, pose.last().pose(), visual, age, new Vec3(right), new Vec3(up), local);
                }
            },
            tesselator::end,
            () -> {
                // Nested finally blocks make each restore run even if an earlier one throws.
                try {
                    RenderSystem.depthMask(true);
                } finally {
                    try {
                        RenderSystem.enableCull();
                    } finally {
                        RenderSystem.disableBlend();
                    }
                }
            },
            pose::popPose);
    }

    private static void drawVisual(
        BufferBuilder buffer,
        Matrix4f matrix,
        Visual visual,
        float age,
        Vec3 right,
        Vec3 up,
        boolean local
    ) {
        // A charging breath follows the caster's socket every frame, while a released one stays
        // where it was released.
        Vec3 origin = visual.released ? visual.origin : mouth(visual);
        // The side axis is the direction crossed with world up. A nearly vertical direction gives
        // a near-zero result, so the x axis is used instead.
        Vec3 side = visual.direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        if (side.lengthSqr() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Together with side and direction, this completes a perpendicular frame around the breath
        // axis.
        Vec3 vertical = side.cross(visual.direction).normalize();
        // A release fades out linearly, to 0.5 at tick 9 and 0 at tick 18. A charge fades in over
        // 15 ticks.
        float fade = visual.released
            ? Math.max(0.0F, 1.0F - age / RELEASE_TICKS)
            : Math.min(1.0F, age / 15.0F);
        // Released mist reaches out over the first 6.5 ticks. At age 0 it covers 0.35 of the
        // range.
        double growth = visual.released ? Math.min(1.0D, (age + 3.5D) / 10.0D) : 1.0D;
        int count = visual.released
            ? MIST_PARTICLES + SNOW_PARTICLES
            : CHARGE_PARTICLES;
        for (int i = 0; i < count; i++) {
            boolean snow = visual.released && i >= MIST_PARTICLES;
            boolean core = !visual.released || i < CORE_PARTICLES;
            // Three hashes of the index, seeded by the token, keep each particle's place the same
            // from frame to frame. Taking the square root of the radius spreads the points evenly
            // over the disc area.
            double t = fraction(i * 37 + 7, visual.seed);
            double angle = fraction(i * 19 + 13, visual.seed) * Math.PI * 2.0D + age * 0.025D;
            double radial = Math.sqrt(fraction(i * 13 + 5, visual.seed));
            int layer = core || snow ? 0 : (i - CORE_PARTICLES) / 48;
            if (!core && !snow) {
                int perLayer = 48;
                // Stratifies mist along its layer. For index 30, t becomes (6 + t) / 48, so each
                // of the 48 slots covers its own share of the length.
                t = ((i - CORE_PARTICLES) % perLayer + t) / perLayer;
            }
            // Squaring t packs mist near the mouth. With range 10, growth 1 and t 0.5, distance is
            // 0.24 + 10 × 0.26875, which is about 2.93.
            double distance = core
                ? 0.10D + t * (visual.released ? 0.85D : 0.65D)
                : 0.24D + visual.range * (0.025D + 0.975D * t * t) * growth;
            // Mist widens with distance like a cone. Layer 1 is 0.72 as wide and layer 2 is 0.40
            // as wide, so the outer layers are narrower and more opaque.
            double spread = core ? 0.14D + distance * 0.12D : (0.20D + distance * 0.42D)
                * (snow ? 1.0D : layer == 0 ? 1.0D : layer == 1 ? 0.72D : 0.40D);
            Vec3 point = origin.add(visual.direction.scale(distance))
                .add(side.scale(Math.cos(angle) * radial * spread))
                .add(vertical.scale(Math.sin(angle) * radial * spread));
            // Hides particles within 1.3 blocks of the mouth when the caster views in first
            // person.
            if (local && distance < 1.3D) {
                continue;
            }
            double size = snow
                ? 0.065D + t * 0.05D
                : core ? 0.18D + t * 0.15D : 0.38D + distance * 0.16D;
            float alpha = fade * (snow
                ? 0.94F
                : core ? 0.28F : (layer == 0 ? 0.32F : layer == 1 ? 0.42F : 0.54F) * (1.0F - (float) t * 0.72F));
            if (local && !snow) {
                alpha *= 0.24F;
            }
            if (snow) {
                // Flakes alternate between two and three arms by index parity.
                snowflake(buffer, matrix, point, right, up, size, (i & 1) == 0 ? 2 : 3, alpha);
            } else {
                billboard(
                    buffer,
                    matrix,
                    point,
                    right,
                    up,
                    size,
                    size,
                    core ? 0x00b9ebf2 : layer == 0 ? 0x0075c5dd : layer == 1 ? 0x0099d9e9 : 0x00b2e5ef,
                    alpha
                );
            }
        }
        if (visual.released) {
            for (FrostTile tile : visual.ground.tiles) {
                // Tile alpha falls along the length using the row's edges. For the first row,
                // progress is 1/24, so near is 0.42 × fade and far is about 0.402 × fade.
                float near = fade * (0.42F - (tile.progress - 0.5F / GROUND_SLICES) * 0.22F);
                float far = fade * (0.42F - (tile.progress + 0.5F / GROUND_SLICES) * 0.22F);
                // A sine across the five column edges is 0 at both outer edges, clamped to 0.08,
                // and 1 at the middle edge, so the frost fades out sideways.
                float left = Math.max(0.08F, (float) Math.sin(Math.PI * tile.column / GROUND_COLUMNS));
                float rightEdge = Math.max(
                    0.08F,
                    (float) Math.sin(Math.PI * (tile.column + 1) / GROUND_COLUMNS)
                );
                gradientQuad(
                    buffer,
                    matrix,
                    tile.first,
                    tile.second,
                    tile.third,
                    tile.fourth,
                    0x00a9e7eb,
                    near * left,
                    far * left,
                    far * rightEdge,
                    near * rightEdge
                );
            }
            for (Vec3 ground : visual.ground.crystals) {
                crystal(buffer, matrix, ground, fade * 0.48F);
            }
            // Both rings travel outward and widen, reaching full size at age 10.
            double progress = Math.min(1.0D, (age + 1.0F) / 11.0D);
            Vec3 outer = origin.add(visual.direction.scale(0.25D + visual.range * progress * 0.5D));
            Vec3 inner = origin.add(visual.direction.scale(0.12D + visual.range * progress * 0.37D));
            ring(buffer, matrix, outer, side, vertical, 0.36D + progress * 1.36D, 0.19D, fade * 0.38F);
            ring(buffer, matrix, inner, side, vertical, 0.26D + progress * 0.95D, 0.13D, fade * 0.46F);
        }
    }

    private static void snowflake(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 center,
        Vec3 right,
        Vec3 up,
        double size,
        int arms,
        float alpha
    ) {
        for (int arm = 0; arm < arms; arm++) {
            double angle = arm * Math.PI / arms;
            Vec3 axis = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle))).scale(size);
            Vec3 width = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle))).scale(size * 0.23D);
            solidQuad(
                buffer,
                matrix,
                center.subtract(axis).subtract(width),
                center.add(axis).subtract(width),
                center.add(axis).add(width),
                center.subtract(axis).add(width),
                0x00e9fcff,
                alpha
            );
        }
    }

    /** Looks up the caster's registered cast socket for the visual's origin. */
    private static Vec3 mouth(Visual visual) {
        return BeastCastSocketRegistry.socket(visual.entityId, visual.origin);
    }

    /**
     * Terrain probing happens once per release. Each block hit is both mesh
     * vertex and crystal sample, preventing a second set of ray traces.
     */
    private static GroundMesh groundTraces(ClientLevel level, Visual visual) {
        // The ground grid follows the horizontal part of the direction. A vertical breath falls
        // back to +z.
        Vec3 flat = new Vec3(visual.direction.x, 0.0D, visual.direction.z).normalize();
        if (flat.lengthSqr() < 0.01D) {
            flat = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 side = new Vec3(-flat.z, 0.0D, flat.x);
        // The grid holds 13 by 5 corner points, and an entry stays null where the ray hit no
        // block.
        Vec3[][] grid = new Vec3[GROUND_SLICES + 1][GROUND_COLUMNS + 1];
        Entity caster = level.getEntity(visual.entityId);
        for (int row = 0; row <= GROUND_SLICES; row++) {
            // Rows run from 0.30 to 0.30 + 0.88 × range, and their width grows with distance. At
            // range 10 the last row sits 9.1 blocks out and spans ±4.518.
            double distance = 0.30D + visual.range * 0.88D * row / GROUND_SLICES;
            double width = 0.15D + distance * 0.48D;
            for (int column = 0; column <= GROUND_COLUMNS; column++) {
                Vec3 point = visual.origin.add(flat.scale(distance))
                    .add(side.scale(width * (2.0D * column / GROUND_COLUMNS - 1.0D)));
                // Casts down from 2 blocks above to 4 below, ignoring fluids and the caster.
                BlockHitResult hit = level.clip(new ClipContext(
                    point.add(0.0D, 2.0D, 0.0D),
                    point.add(0.0D, -4.0D, 0.0D),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    caster
                ));
                if (hit.getType() == HitResult.Type.BLOCK) {
                    // A slight lift keeps the frost from z-fighting with the block surface.
                    grid[row][column] = hit.getLocation().add(0.0D, 0.022D, 0.0D);
                }
            }
        }
        List<FrostTile> tiles = new ArrayList<>();
        List<Vec3> crystals = new ArrayList<>();
        for (int row = 0; row < GROUND_SLICES; row++) {
            for (int column = 0; column < GROUND_COLUMNS; column++) {
                Vec3 first = grid[row][column];
                Vec3 second = grid[row + 1][column];
                Vec3 third = grid[row + 1][column + 1];
                Vec3 fourth = grid[row][column + 1];
                // A tile needs all four corners to have hit ground.
                if (first == null || second == null || third == null || fourth == null) {
                    continue;
                }
                double low = Math.min(Math.min(first.y, second.y), Math.min(third.y, fourth.y));
                double high = Math.max(Math.max(first.y, second.y), Math.max(third.y, fourth.y));
                // Tiles spanning more than 0.75 blocks vertically are skipped, so the frost does
                // not stretch up walls.
                if (high - low > 0.75D) {
                    continue;
                }
                tiles.add(new FrostTile(first, second, third, fourth, (row + 0.5F) / GROUND_SLICES, column));
            }
            // Crystals take one interior column per row, cycling through 1, 2 and 3, so there are
            // at most 12.
            Vec3 center = grid[row + 1][1 + row % 3];
            if (center != null && crystals.size() < GROUND_CRYSTALS) {
                crystals.add(center.add(0.0D, 0.01D, 0.0D));
            }
        }
        return new GroundMesh(tiles, crystals);
    }

    /**
     * A deterministic SplitMix64-style hash of index and seed, mapped to [0, 1).
     */
    private static double fraction(int index, long seed) {
        long hash = index * -7046029254386353131L ^ seed;
        hash = (hash ^ (hash >>> 30)) * -4658895280553007687L;
        hash = (hash ^ (hash >>> 27)) * -7723592293110705685L;
        // The top 53 bits are scaled by 2^-53, which gives exactly representable values in [0, 1).
        return ((hash ^ (hash >>> 31)) >>> 11) * 0x1.0p-53;
    }

    private static double[] circleValues(int count, boolean cosine) {
        // Evenly spaced angles starting at 0 are stored, so index i of count is i × 2pi / count.
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = cosine
                ? Math.cos(i * Math.PI * 2.0D / count)
                : Math.sin(i * Math.PI * 2.0D / count);
        }
        return values;
    }

    private static void ring(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 center,
        Vec3 axisX,
        Vec3 axisY,
        double radius,
        double thickness,
        float alpha
    ) {
        // Builds a torus in the axisX and axisY plane, with the normal giving the tube's depth.
        Vec3 normal = axisX.cross(axisY).normalize();
        Vec3[] points = new Vec3[WAVE_SEGMENTS * WAVE_CROSS_SECTIONS];
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            for (int cross = 0; cross < WAVE_CROSS_SECTIONS; cross++) {
                // Each cross section is a small circle in the plane of the ring radius and the
                // normal.
                double radial = radius + thickness * CROSS_COS[cross];
                double offsetX = WAVE_COS[i] * radial;
                double offsetY = WAVE_SIN[i] * radial;
                double depth = thickness * CROSS_SIN[cross];
                points[i * WAVE_CROSS_SECTIONS + cross] = new Vec3(
                    center.x + axisX.x * offsetX + axisY.x * offsetY + normal.x * depth,
                    center.y + axisX.y * offsetX + axisY.y * offsetY + normal.y * depth,
                    center.z + axisX.z * offsetX + axisY.z * offsetY + normal.z * depth
                );
            }
        }
        for (int i = 0; i < WAVE_SEGMENTS; i++) {
            // The modulo closes both the ring and the tube.
            int next = (i + 1) % WAVE_SEGMENTS;
            for (int cross = 0; cross < WAVE_CROSS_SECTIONS; cross++) {
                int nextCross = (cross + 1) % WAVE_CROSS_SECTIONS;
                // Alpha follows the absolute sine of the cross angle. Cross sections 0 and 3 sit
                // at sine 0 and get only 0.10 of alpha, so the ring reads as a glowing tube.
                float near = alpha * (0.10F + 0.90F * (float) Math.abs(CROSS_SIN[cross]));
                float far = alpha * (0.10F + 0.90F * (float) Math.abs(CROSS_SIN[nextCross]));
                gradientQuad(
                    buffer,
                    matrix,
                    points[i * WAVE_CROSS_SECTIONS + cross],
                    points[next * WAVE_CROSS_SECTIONS + cross],
                    points[next * WAVE_CROSS_SECTIONS + nextCross],
                    points[i * WAVE_CROSS_SECTIONS + nextCross],
                    0x00b6edf4,
                    near,
                    near,
                    far,
                    far
                );
            }
        }
    }

    private static void crystal(BufferBuilder buffer, Matrix4f matrix, Vec3 origin, float alpha) {
        // Six arms 60 degrees apart, each 0.48 long, with two twigs slanting back from 0.27. That
        // is 18 quads per crystal.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0D;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 side = new Vec3(-dir.z, 0.0D, dir.x);
            branch(buffer, matrix, origin, origin.add(dir.scale(0.48D)), side, alpha);
            Vec3 mid = origin.add(dir.scale(0.27D));
            branch(buffer, matrix, mid, mid.add(dir.scale(-0.11D)).add(side.scale(0.13D)), dir, alpha * 0.8F);
            branch(buffer, matrix, mid, mid.add(dir.scale(-0.11D)).add(side.scale(-0.13D)), dir, alpha * 0.8F);
        }
    }

    private static void branch(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 start,
        Vec3 end,
        Vec3 side,
        float alpha
    ) {
        // Width is a half-extent, so every branch is 0.07 wide.
        Vec3 width = side.scale(0.035D);
        solidQuad(buffer, matrix, start.add(width), end.add(width), end.subtract(width), start.subtract(width), 0x00b8edf8, alpha);
    }

    private static void billboard(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 center,
        Vec3 right,
        Vec3 up,
        double width,
        double height,
        int color,
        float alpha
    ) {
        // Width and height are half-extents measured from the centre.
        Vec3 x = right.scale(width);
        Vec3 y = up.scale(height);
        quad(buffer, matrix, center.subtract(x).subtract(y), center.add(x).subtract(y), center.add(x).add(y), center.subtract(x).add(y), color, alpha);
    }

    private static void quad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 first,
        Vec3 second,
        Vec3 third,
        Vec3 fourth,
        int color,
        float alpha
    ) {
        // A refused reservation skips the whole quad, so the buffer never holds a partial quad of
        // fewer than four vertices.
        if (!reserveQuad()) {
            return;
        }
        vertex(buffer, matrix, first, 0.0F, 0.0F, color, alpha);
        vertex(buffer, matrix, second, 1.0F, 0.0F, color, alpha);
        vertex(buffer, matrix, third, 1.0F, 1.0F, color, alpha);
        vertex(buffer, matrix, fourth, 0.0F, 1.0F, color, alpha);
    }

    /** Samples the texture's center for all four corners. */
    private static void solidQuad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 first,
        Vec3 second,
        Vec3 third,
        Vec3 fourth,
        int color,
        float alpha
    ) {
        if (!reserveQuad()) {
            return;
        }
        vertex(buffer, matrix, first, 0.5F, 0.5F, color, alpha);
        vertex(buffer, matrix, second, 0.5F, 0.5F, color, alpha);
        vertex(buffer, matrix, third, 0.5F, 0.5F, color, alpha);
        vertex(buffer, matrix, fourth, 0.5F, 0.5F, color, alpha);
    }

    /** Gradient quads also sample the texture's center and vary alpha per vertex. */
    private static void gradientQuad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 first,
        Vec3 second,
        Vec3 third,
        Vec3 fourth,
        int color,
        float alphaA,
        float alphaB,
        float alphaC,
        float alphaD
    ) {
        if (!reserveQuad()) {
            return;
        }
        vertex(buffer, matrix, first, 0.5F, 0.5F, color, alphaA);
        vertex(buffer, matrix, second, 0.5F, 0.5F, color, alphaB);
        vertex(buffer, matrix, third, 0.5F, 0.5F, color, alphaC);
        vertex(buffer, matrix, fourth, 0.5F, 0.5F, color, alphaD);
    }

    private static boolean reserveQuad() {
        // Both quad and vertex caps are checked, for the current cast and for the whole frame.
        // Once a cap is reached, later quads in that frame are silently dropped.
        if (castQuads >= MAX_QUADS_PER_CAST
            || frameQuads >= MAX_QUADS_PER_FRAME
            || castVertices + 4 > MAX_VERTICES_PER_CAST
            || frameVertices + 4 > MAX_VERTICES_PER_FRAME) {
            return false;
        }
        castQuads++;
        frameQuads++;
        castVertices += 4;
        frameVertices += 4;
        return true;
    }

    private static void vertex(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 point,
        float u,
        float v,
        int color,
        float alpha
    ) {
        // The colour is unpacked as 0xRRGGBB, its top byte is ignored, and alpha is passed
        // separately.
        buffer.vertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .uv(u, v)
            .color((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, alpha)
            .endVertex();
    }

    /**
     * Corners run through rows row, row+1, row+1 and row. Progress is the row centre as a fraction
     * of the length, and column selects the sideways fade.
     */
    private record FrostTile(Vec3 first, Vec3 second, Vec3 third, Vec3 fourth,
        float progress, int column) {
    }

    private record GroundMesh(List<FrostTile> tiles, List<Vec3> crystals) {
    }

    /**
     * State for one cast token. Only origin and startedAt change after construction.
     */
    private static final class Visual {
        final int entityId;
        final boolean released;
        final long seed;
        final Vec3 direction;
        final double range;
        /**
         * Replaced by the socket position when the cast is released.
         */
        Vec3 origin;
        /**
         * Advanced while the caster is frozen, so the age stops.
         */
        long startedAt;
        /**
         * Charging visuals keep this empty mesh, and drawVisual reads it only for released
         * visuals.
         */
        GroundMesh ground = new GroundMesh(List.of(), List.of());

        Visual(FrostHowlVisualPacket packet, long tick) {
            entityId = packet.entityId();
            released = packet.phase() == 1;
            // The token doubles as the particle hash seed, which keeps each cast's pattern stable.
            seed = packet.token();
            direction = packet.direction().normalize();
            range = packet.range();
            origin = packet.origin();
            startedAt = tick;
        }
    }
}
