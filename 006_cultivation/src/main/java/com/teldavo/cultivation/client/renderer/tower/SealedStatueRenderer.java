/*
 * Draws statue and pillar block entities. A pillar gets a fixed tower mesh. A statue rebuilds its
 * entity from display(), captures it as a PetrifiedMesh and caches it per block entity by
 * visualRevision, using a per-floor tower mesh when that fails. The static cache is bounded by
 * entry count and total vertices, evicts the least recently used entries, and is cleared on a
 * level change or by clear. Chains then join the statue to pillars found beneath it.
 */
package com.teldavo.cultivation.client.renderer.tower;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.tower.SealedStatueBlockEntity;
import com.teldavo.cultivation.registry.TowerContent;

import io.netty.buffer.Unpooled;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SealedStatueRenderer implements BlockEntityRenderer<SealedStatueBlockEntity> {
    /**
     * Cache limits: 32 statues and 1,048,576 vertices in total, which is four times
     * PetrifiedMesh.MAX_VERTICES.
     */
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_CACHED_VERTICES = 1_048_576;

    /**
     * A null mesh records a failed or empty capture and counts as zero vertices. Because it is
     * still cached, the fallback is reused rather than retried each frame, until the revision
     * changes or the entry is dropped.
     */
    private record Cached(int revision, PetrifiedMesh mesh) {
        int vertices() {
            return mesh == null ? 0 : mesh.vertices;
        }
    }

    /**
     * Access-ordered, so each get or put moves the entry to the end and iteration starts at the
     * least recently used statue.
     */
    private static final Map<SealedStatueBlockEntity, Cached> CACHE =
            new LinkedHashMap<>(MAX_ENTRIES, 0.75F, true);
    private static int cachedVertices;
    private static Object world;

    public SealedStatueRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Also empties TowerMeshAssets, so fallback meshes are reread from resources on the next draw.
     */
    public static void clear() {
        CACHE.clear();
        cachedVertices = 0;
        world = null;
        TowerMeshAssets.clear();
    }

    public int m_142163_() {
        return 64;
    }

    @Override
    public boolean m_5932_(SealedStatueBlockEntity block) {
        return true;
    }

    @Override
    public void m_6922_(SealedStatueBlockEntity block, float partial, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        // Pillar block entities draw only the binding_pillar mesh with its own textures and never
        // touch the statue cache.
        if (block.pillar()) {
            TowerMeshAssets.draw("binding_pillar", false, pose, buffers, light);
            return;
        }
        if (world != block.m_58904_()) {
            clear();
            world = block.m_58904_();
        }

        Cached cached = CACHE.get(block);
        // The stale entry's vertices are subtracted before rebuilding, so cachedVertices stays
        // equal to the sum over all entries.
        if (cached == null || cached.revision != block.visualRevision()) {
            if (cached != null) {
                CACHE.remove(block);
                cachedVertices -= cached.vertices();
            }
            PetrifiedMesh mesh = null;
            try {
                CompoundTag tag = block.display();
                Entity entity = tag.m_128456_() ? null
                        : EntityType.m_20645_(tag, block.m_58904_(), loaded -> loaded);
                if (entity != null) {
                    byte[] data = tag.m_128463_("Mirror274");
                    // Extra entity data of 1 to 131,072 bytes is decoded by
                    // ClientboundSetEntityDataPacket and handed to the entity. The buffer is
                    // released even if decoding throws.
                    if (data.length > 0 && data.length <= 131_072) {
                        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
                        try {
                            entity.m_20088_().m_135356_(new ClientboundSetEntityDataPacket(buf).f_133144_());
                        } finally {
                            buf.release();
                        }
                    }
                    entity.f_19797_ = 0;
                    entity.m_20340_(false);
                    entity.m_20225_(true);
                    if (entity instanceof Mob mob) {
                        mob.m_21557_(true);
                        mob.m_6710_(null);
                    }
                    mesh = PetrifiedMesh.capture(entity);
                }
            } catch (Exception | LinkageError | StackOverflowError exception) {
                TeldavoCultivationMod.LOGGER.debug("Sealed statue uses fallback at {}: {}",
                        block.m_58899_(), exception.toString());
                mesh = null;
            }
            cached = new Cached(block.visualRevision(), mesh);
            CACHE.put(block, cached);
            cachedVertices += cached.vertices();
            Iterator<Map.Entry<SealedStatueBlockEntity, Cached>> iterator =
                    CACHE.entrySet().iterator();
            // Evicts from the least recently used end until both limits hold, skipping the entry
            // just added. For example, adding a 33rd statue removes the oldest one.
            while ((CACHE.size() > MAX_ENTRIES || cachedVertices > MAX_CACHED_VERTICES)
                    && iterator.hasNext()) {
                Map.Entry<SealedStatueBlockEntity, Cached> oldest = iterator.next();
                if (oldest.getValue() == cached) continue;
                cachedVertices -= oldest.getValue().vertices();
                iterator.remove();
            }
        }

        float height = 2.0F;
        if (cached.mesh != null) {
            cached.mesh.render(pose, buffers, light);
            height = cached.mesh.height;
        } else {
            // Floor is clamped to 1..9, so floor 0 draws floor_1_statue and floor 12 draws
            // floor_9_statue; true draws it in stone.
            TowerMeshAssets.draw("floor_" + Math.max(1, Math.min(9, block.floor()))
                    + "_statue", true, pose, buffers, light);
        }

        // Pillars are looked for one block down at x = ±3 and z = ±depth, where depth is 1 from
        // floor 8 upward and 2 below that. Each pillar found gets a chain from 2.6 above its
        // column centre to 55% of the statue's height.
        int depth = block.floor() >= 8 ? 1 : 2;
        for (int x : new int[]{-3, 3}) {
            for (int z : new int[]{-depth, depth}) {
                if (block.m_58904_() != null && block.m_58904_()
                        .m_8055_(block.m_58899_().m_7918_(x, -1, z)).m_60713_(TowerContent.PILLAR.get())) {
                    chain(new Vec3(x + 0.5, 2.6D, z + 0.5),
                            new Vec3(0.5D, height * 0.55D, 0.5D), pose, buffers, light);
                }
            }
        }
    }

    /**
     * Draws links evenly spaced from from to to, alternating side and other as each link's second
     * direction. The count is length / 0.22 clamped to 2..48, so a length of 3.3 gives 15 links.
     */
    private static void chain(Vec3 from, Vec3 to, PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 axis = to.m_82546_(from);
        double length = axis.m_82553_();
        if (length < 0.01D) return;
        axis = axis.m_82541_();
        Vec3 side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        Vec3 other = axis.m_82537_(side).m_82541_();
        int links = Math.min(48, Math.max(2, (int) (length / 0.22D)));
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(
                new ResourceLocation("minecraft", "textures/block/iron_block.png")));
        PoseStack.Pose matrix = pose.m_85850_();
        for (int i = 0; i < links; i++) {
            Vec3 center = from.m_165921_(to, (i + 0.5D) / links);
            Vec3 radial = i % 2 == 0 ? side : other;
            Vec3 normal = axis.m_82537_(radial).m_82541_();
            // Each link is 8 quads of 45 degrees each. Corners k walk outer a, outer b, inner b,
            // inner a, where the outer ring reaches 0.15 along axis and 0.09 along radial and the
            // inner ring is 0.62 of that.
            for (int j = 0; j < 8; j++) {
                double a = j * Math.PI / 4.0D;
                double b = (j + 1) * Math.PI / 4.0D;
                for (int k = 0; k < 4; k++) {
                    double angle = k == 0 || k == 3 ? a : b;
                    double radius = k < 2 ? 1.0D : 0.62D;
                    Vec3 point = center.m_82549_(axis.m_82490_(Math.cos(angle) * 0.15D * radius))
                            .m_82549_(radial.m_82490_(Math.sin(angle) * 0.09D * radius));
                    out.m_252986_(matrix.m_252922_(), (float) point.f_82479_, (float) point.f_82480_,
                                    (float) point.f_82481_)
                            .m_6122_(150, 150, 150, 255)
                            .m_7421_(k == 0 || k == 3 ? 0.0F : 1.0F, k < 2 ? 0.0F : 1.0F)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(light)
                            .m_252939_(matrix.m_252943_(), (float) normal.f_82479_,
                                    (float) normal.f_82480_, (float) normal.f_82481_)
                            .m_5752_();
                }
            }
        }
    }
}
