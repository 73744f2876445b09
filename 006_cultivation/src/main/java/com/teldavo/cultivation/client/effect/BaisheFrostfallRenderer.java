/*
 * Draws frost-effect primitives as flat-shaded triangles in two passes: first non-glow items into
 * the ICE render type, then kind 4 items into GLOW. Within each pass, items are drawn farthest
 * from the camera first. The return value is the number of vertices written, or 0 when the
 * material's shaders are not loaded.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Each item's points are read in triples as triangles, so the point count must be a multiple of 3
 * and at least one point must exist for the distance sort. The normal comes from (b−a)×(c−a).
 * Positions are scaled down by 16. Colour carries kind, alpha×255, seed×255 and 255. Age in
 * milliseconds is split across two overlay ints, so age 40 gives 40000 → 7232 and 1. The vertex
 * count runs across both passes, and exceeding 24000 throws.
 */
public final class BaisheFrostfallRenderer { public static int render(PoseStack pose, MultiBufferSource buffers, List<BaisheFrostfallEffect.Primitive> items, BaisheFrostfallEffect.V camera) { if (!BaisheFrostfallMaterial.ready()) return 0; int vertices = 0; Matrix4f matrix = pose.m_85850_().m_252922_(); for (boolean glow : new boolean[]{false, true}) { ArrayList<BaisheFrostfallEffect.Primitive> pass = new ArrayList<>(); for (var p : items) if ((p.kind() == 4) == glow) pass.add(p); pass.sort(Comparator.comparingDouble((BaisheFrostfallEffect.Primitive p) -> distance(p.points().get(0).p(), camera)).reversed()); VertexConsumer out = buffers.m_6299_(glow ? BaisheFrostfallMaterial.GLOW : BaisheFrostfallMaterial.ICE); for (var p : pass) { int ms = (int) Math.round(p.age() * 1000.0); for (int i = 0; i < p.points().size(); i += 3) { BaisheFrostfallEffect.V a = p.points().get(i).p(), b = p.points().get(i + 1).p(), c = p.points().get(i + 2).p(); BaisheFrostfallEffect.V n = b.sub(a).cross(c.sub(a)).norm(); for (int j = 0; j < 3; j++) { if (++vertices > 24000) throw new IllegalArgumentException("Frost vertex budget"); var point = p.points().get(i + j); var v = point.p(); out.m_252986_(matrix, (float) v.x() / 16f, (float) v.y() / 16f, (float) v.z() / 16f).m_6122_(p.kind(), (int) Math.round(p.alpha() * 255.0), (int) Math.round(p.seed() * 255.0), 255).m_7421_((float) point.u(), (float) point.v()).m_7122_(ms % 32768, ms / 32768).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), (float) n.x(), (float) n.y(), (float) n.z()).m_5752_(); } } } } return vertices; } private static double distance(BaisheFrostfallEffect.V a, BaisheFrostfallEffect.V b) { var d = a.sub(b); return d.x()*d.x()+d.y()*d.y()+d.z()*d.z(); } }
