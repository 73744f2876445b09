/*
 * Finds the frame blocks around an active gate's region and draws RealmGateRuneModel's lit quads
 * on their exposed faces. border turns every cell next to the region into a world position. render
 * keeps the loaded frame blocks among those positions and records each exposed face with a mask of
 * its frame neighbours. It caches that list per core for 10 ticks and draws every face translated
 * from the core's position.
 */
package com.teldavo.cultivation.client.realmgate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateRegion;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Lit rune overlay on the frame blocks bordering an active realm gate. **/
public final class RealmGateGlow {
    private record Face(BlockPos offset, Direction direction, int mask) {
    }

    private record Mesh(RealmGateRegion region, long refresh, List<Face> faces) {
    }

    /**
     * Weak keys, so entries disappear with their cores; clearCache empties it on a model rebake.
     */
    private static final Map<RealmGateCore, Mesh> CACHE = new WeakHashMap<>();

    public static void clearCache() {
        CACHE.clear();
    }

    public static Set<BlockPos> border(RealmGateCore core) {
        java.util.HashSet<BlockPos> result = new java.util.HashSet<>();
        RealmGateRegion r = core.region;
        if (r == null) return result;
        Set<RealmGateRegion.Cell> interior = new java.util.HashSet<>(r.cells());
        for (RealmGateRegion.Cell c : r.cells()) {
            // Covers the full 3 × 3 neighbourhood, diagonals included, so the ring's corners are
            // collected too. A single-cell region yields its 8 surrounding positions, and the set
            // keeps each one once.
            for (int u = -1; u <= 1; u++) for (int v = -1; v <= 1; v++) {
                RealmGateRegion.Cell other = new RealmGateRegion.Cell(c.u() + u, c.v() + v);
                if (!interior.contains(other)) {
                    result.add(r.at(core.m_58899_(), other.u(), other.v()));
                }
            }
        }
        return result;
    }

    public static void render(RealmGateCore c, PoseStack pose, MultiBufferSource buffers,
                              boolean shaderPack) {
        Level level = c.m_58904_();
        if (!c.active || c.region == null || level == null) return;
        Mesh mesh = CACHE.get(c);
        long now = level.m_46467_();
        // Rebuilt when missing, when the region object changed, or 10 ticks after the last build,
        // so edits to the frame appear within half a second.
        if (mesh == null || mesh.region() != c.region || now >= mesh.refresh()) {
            java.util.ArrayList<Face> faces = new java.util.ArrayList<>();
            for (BlockPos p : border(c)) {
                // Unloaded positions are skipped rather than read, and only frame blocks get
                // runes.
                if (!level.m_46805_(p) || !RealmGateRegion.frame(level.m_8055_(p))) continue;
                int mask = 0;
                for (Direction d : Direction.values()) {
                    if (level.m_46805_(p.m_121945_(d)) && RealmGateRegion.frame(level.m_8055_(p.m_121945_(d)))) {
                        // Sets one bit per direction ordinal, giving 0..63, which indexes
                        // RealmGateRuneModel's cache; frame neighbours below and above give 0b11 =
                        // 3.
                        mask |= 1 << d.ordinal();
                    }
                }
                for (Direction d : Direction.values()) {
                    // A face is recorded only where the loaded neighbour does not occlude, so
                    // buried faces get no overlay.
                    if (level.m_46805_(p.m_121945_(d)) && !level.m_8055_(p.m_121945_(d)).m_60815_()) {
                        // The offset is relative to the core because the pose already sits at the
                        // core's block.
                        faces.add(new Face(p.m_121996_(c.m_58899_()), d, mask));
                    }
                }
            }
            // The face list is frozen, and the next rebuild falls due 10 ticks from now.
            mesh = new Mesh(c.region, now + 10L, List.copyOf(faces));
            CACHE.put(c, mesh);
        }
        VertexConsumer out = buffers.m_6299_(shaderPack ? RealmGateSurface.PACK_RUNES : RealmGateSurface.RUNES);
        for (Face face : mesh.faces()) {
            pose.m_85836_();
            BlockPos p = face.offset();
            pose.m_252880_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            for (BakedQuad quad : RealmGateRuneModel.runes(face.direction(), face.mask(), true)) {
                int[] d = quad.m_111303_();
                // This is the number of ints per vertex, whose first three hold the position
                // floats; quads built by RealmGateRuneModel.rect use 8.
                int n = d.length / 4;
                for (int i = 0; i < 4; i++) {
                    int at = i * n;
                    var vertex = out.m_252986_(pose.m_85850_().m_252922_(),
                            Float.intBitsToFloat(d[at]), Float.intBitsToFloat(d[at + 1]), Float.intBitsToFloat(d[at + 2]))
                            .m_6122_(0x84, 0xF0, 0xE1, 0xFF);
                    if (shaderPack) {
                        Direction normal = face.direction();
                        // Only the shader-pack type is given texture, overlay, full-bright light
                        // and the face normal; the other path ends each vertex after position and
                        // colour.
                        vertex.m_7421_(0.5F, 0.5F)
                                .m_86008_(OverlayTexture.f_118083_)
                                .m_85969_(0xF000F0)
                                .m_252939_(pose.m_85850_().m_252943_(), normal.m_122429_(), normal.m_122430_(), normal.m_122431_());
                    }
                    vertex.m_5752_();
                }
            }
            pose.m_85849_();
        }
    }
}
