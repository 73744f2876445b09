/*
 * Defines and animates a beam-like effect model. createBodyLayer lays twelve box segments end to
 * end along negative Z under one root, gives each a child box turned 45 degrees about Z, and hangs
 * three fins on segments 2, 5 and 8. The constructor looks every part up by the same names the
 * layer used and keeps them in lists indexed like the segments. Each frame, setupAnim turns
 * elapsed seconds into a reach that grows over the release time and shrinks over the last quarter
 * of the clip. Only segments below that reach are shown, spun and scaled, and rendering then draws
 * the whole tree from the root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.JiaorenDivineArts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * 沧澜 torrent effect: a chain of spinning segments extending straight ahead, with a few fins along it.
 */
public final class CanglanTorrentEffectModel extends HierarchicalModel<Entity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "canglan_torrent_effect"), "main");
    public static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("teldavo_cultivation", "textures/entity/canglan_torrent_effect.png");

    /**
     * Segment i is placed at z = -16*i, so the full chain spans 192 units ahead of the origin.
     */
    public static final int SEGMENT_LENGTH_UNITS = 16;
    public static final int SEGMENTS = 12;
    public static final float SHAFT_HALF_WIDTH = 4.0F;
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 32;

    /**
     * Both timings are read once at class load from the cast tick counts, at 20 ticks per second.
     */
    public static final float CLIP_SECONDS = JiaorenDivineArts.castDurationTicks(true) / 20.0F;
    public static final float EXTEND_SECONDS = JiaorenDivineArts.torrentReleaseTick(true) / 20.0F;

    private final ModelPart root;
    private final List<ModelPart> segments = new ArrayList<>();
    private final List<ModelPart> diagonals = new ArrayList<>();
    private final List<ModelPart> fins = new ArrayList<>();
    /**
     * Fin i belongs to segment FIN_SEGMENTS[i] and uses that index as its visibility threshold.
     */
    private static final int[] FIN_SEGMENTS = {2, 5, 8};

    public CanglanTorrentEffectModel(ModelPart root) {
        this.root = root.m_171324_("root");
        // Names must match createBodyLayer exactly, or the child lookup fails; diagonals.get(i) is
        // always the rotated child of segments.get(i).
        for (int i = 0; i < SEGMENTS; i++) {
            ModelPart segment = this.root.m_171324_(segmentName(i));
            this.segments.add(segment);
            this.diagonals.add(segment.m_171324_(segmentName(i) + "_diag"));
        }
        for (int i = 0; i < FIN_SEGMENTS.length; i++) {
            this.fins.add(this.segments.get(FIN_SEGMENTS[i]).m_171324_("fin" + i));
        }
    }

    private static String segmentName(int i) {
        return "segment" + i;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_().m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        for (int i = 0; i < SEGMENTS; i++) {
            // Each box spans z from -16 to 0 in its own frame and the part is offset by -16*i, so
            // segment i covers z from -16*(i+1) to -16*i with no gaps between segments.
            PartDefinition segment = root.m_171599_(segmentName(i),
                    CubeListBuilder.m_171558_()
                            .m_171514_(0, 0)
                            .m_171481_(-SHAFT_HALF_WIDTH, -SHAFT_HALF_WIDTH, -SEGMENT_LENGTH_UNITS, SHAFT_HALF_WIDTH * 2.0F, SHAFT_HALF_WIDTH * 2.0F, SEGMENT_LENGTH_UNITS),
                    PartPose.m_171419_(0.0F, 0.0F, -(i * SEGMENT_LENGTH_UNITS)));
            // The same 8x8 cross-section turned a quarter pi about Z overlaps the plain box into
            // an eight-pointed outline, textured from u=48.
            segment.m_171599_(segmentName(i) + "_diag",
                    CubeListBuilder.m_171558_()
                            .m_171514_(48, 0)
                            .m_171481_(-SHAFT_HALF_WIDTH, -SHAFT_HALF_WIDTH, -SEGMENT_LENGTH_UNITS, SHAFT_HALF_WIDTH * 2.0F, SHAFT_HALF_WIDTH * 2.0F, SEGMENT_LENGTH_UNITS),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, (float) Math.PI * 0.25F));
        }

        // Fins sit on the top face of their segment (y = SHAFT_HALF_WIDTH) and are spread by 2π/3
        // about Z, so the three fins start at 0, 120 and 240 degrees.
        for (int i = 0; i < FIN_SEGMENTS.length; i++) {
            root.m_171597_(segmentName(FIN_SEGMENTS[i])).m_171599_("fin" + i,
                    CubeListBuilder.m_171558_()
                            .m_171514_(96, 0)
                            .m_171481_(-0.5F, 0.0F, -12.0F, 1.0F, 6.0F, 12.0F),
                    PartPose.m_171423_(0.0F, SHAFT_HALF_WIDTH, -2.0F, 0.0F, 0.0F, i * ((float) Math.PI * 2.0F / FIN_SEGMENTS.length)));
        }
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(@NotNull Entity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // Only ageInTicks drives the pose, converted to seconds; limb and head values are ignored.
        setupAnim(ageInTicks / 20.0F);
    }

    public void setupAnim(float seconds) {
        // Time outside 0 to CLIP_SECONDS is clamped, so negative input gives reach 0 and shows
        // nothing, and time past the clip holds the fully retracted state.
        float clamped = Mth.m_14036_(seconds, 0.0F, CLIP_SECONDS);
        // reach counts visible segments and rises linearly from 0 to 12 by EXTEND_SECONDS; halfway
        // there it is 6, showing segments 0 to 5. The max guards against a zero release time.
        float reach = 12.0F * Mth.m_14036_(clamped / Math.max(0.0001F, EXTEND_SECONDS), 0.0F, 1.0F);
        // The last quarter of the clip retracts the jet.
        float tail = CLIP_SECONDS * 0.75F;
        if (clamped > tail) {
            // Example: at 87.5% of the clip, fade is 0.5 and reach is capped at 6; at the clip end
            // it drops to 0 and every segment hides. min keeps retraction from lengthening a jet
            // that is still extending.
            float fade = (clamped - tail) / Math.max(0.0001F, CLIP_SECONDS - tail);
            reach = Math.min(reach, 12.0F * (1.0F - fade));
        }
        float spin = clamped * 1.6F;
        for (int i = 0; i < segments.size(); i++) {
            ModelPart segment = segments.get(i);
            // A fractional reach shows a segment as soon as it exceeds the index, so reach 0.1
            // already shows segment 0.
            boolean visible = reach > i;
            segment.f_104207_ = visible;
            if (visible) {
                // Width narrows toward the tip: segment 0 keeps full size and segment 11 gets 1 -
                // 0.45*11/12 ≈ 0.59, times a ±6% pulse whose phase shifts by 0.5 rad per segment.
                float taper = 1.0F - 0.45F * (i / (float) SEGMENTS);
                float breathe = 1.0F + 0.06F * Mth.m_14031_(clamped * 9.0F + i * 0.5F);
                segment.f_233553_ = taper * breathe;
                segment.f_233554_ = taper * breathe;
                segment.f_233555_ = 1.0F;
                // Each segment spins about the beam axis with a 0.12 rad lead per index, twisting
                // the chain, while its diagonal child counter-rotates relative to it at half the
                // rate.
                segment.f_104205_ = spin + i * 0.12F;
                diagonals.get(i).f_104205_ = (float) Math.PI * 0.25F - spin * 0.5F;
            }
        }
        for (int i = 0; i < fins.size(); i++) {
            ModelPart fin = fins.get(i);
            // A fin appears only once reach passes its segment's index (the fin on segment 5 needs
            // reach above 5) and spins 2.2 times as fast as the segments around its base angle.
            fin.f_104207_ = reach > FIN_SEGMENTS[i];
            fin.f_104205_ = i * ((float) Math.PI * 2.0F / FIN_SEGMENTS.length) + spin * 2.2F;
        }
    }

    @Override
    public void m_7695_(@NotNull PoseStack pose, @NotNull VertexConsumer vertex,
                        int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        root.m_104306_(pose, vertex, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
