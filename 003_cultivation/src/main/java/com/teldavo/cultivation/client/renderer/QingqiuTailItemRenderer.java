/*
 * Draws Qingqiu tail items and whisk items as one tail segment, taken from a beast rig with the
 * matching number of tails and fitted into the item's unit cube. The renderer is a lazily made
 * singleton. Rigs for one to nine tails are baked on first use and cached until invalidate clears
 * them. For a whisk, the tail is first scaled to a fixed size and drawn along with a wooden handle
 * and gold collars, which the constructor builds once.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuTailBounds;
import com.teldavo.cultivation.item.QingqiuTailItem;
import com.teldavo.cultivation.item.weapon.QingqiuWhiskItem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Item renderer for Qingqiu tails and whisks in every display context. */
public final class QingqiuTailItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static QingqiuTailItemRenderer instance;
    /**
     * Indexed by tail count minus one; set to null by invalidate so the next draw rebakes each rig
     * from the current model set.
     */
    private QingqiuRig[] rigs;
    private final ModelPart handle;
    private final ModelPart collars;
    private static final ResourceLocation WOOD =
            ResourceLocation.withDefaultNamespace("textures/block/oak_planks.png");
    private static final ResourceLocation GOLD =
            ResourceLocation.withDefaultNamespace("textures/block/gold_block.png");

    private QingqiuTailItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        MeshDefinition mesh = new MeshDefinition();
        var parts = mesh.m_171576_();
        parts.m_171599_("handle", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.75F, 0F, -0.75F, 1.5F, 12F, 1.5F),
                PartPose.f_171404_);
        handle = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
        MeshDefinition bands = new MeshDefinition();
        bands.m_171576_().m_171599_("collars", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.4F, -1.0F, -1.4F, 2.8F, 2.0F, 2.8F)
                .m_171481_(-1.0F, 10.5F, -1.0F, 2.0F, 1.5F, 2.0F), PartPose.f_171404_);
        collars = LayerDefinition.m_171565_(bands, 16, 16).m_171564_();
    }

    public static QingqiuTailItemRenderer instance() {
        // Created on first call, which needs the Minecraft instance to exist because the
        // constructor reads its model sets.
        if (instance == null) instance = new QingqiuTailItemRenderer();
        return instance;
    }

    public static void invalidate() {
        if (instance != null) instance.rigs = null;
    }

    private QingqiuRig rig(int tails) {
        if (rigs == null) rigs = new QingqiuRig[9];
        if (rigs[tails - 1] == null) {
            rigs[tails - 1] = QingqiuLayers.bake(Minecraft.m_91087_().m_167973_(), "beast_" + tails);
        }
        return rigs[tails - 1];
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight, int packedOverlay) {
        boolean whisk = stack.m_41720_() instanceof QingqiuWhiskItem;
        int tier = whisk ? ((QingqiuWhiskItem) stack.m_41720_()).tier().ordinal()
                : stack.m_41720_() instanceof QingqiuTailItem tailItem ? tailItem.tier().ordinal() : 0;
        // Tail count comes from the FoxTails tag clamped to 1..9, so a stored 12 gives 9;
        // otherwise it is tier ordinal * 2 + 1, so ordinal 2 gives 5. Whisks always use the tier
        // formula.
        int tails = !whisk && stack.m_41782_() && stack.m_41783_().m_128441_("FoxTails")
                ? Math.max(1, Math.min(9, stack.m_41783_().m_128451_("FoxTails"))) : tier * 2 + 1;
        // A whisk shows its middle tail, (5 - 1) / 2 = 2 for five tails. A tail item uses
        // FoxTailSlot clamped into 0..tails-1, so 7 with five tails gives 4; an untagged stack
        // uses slot 0.
        int slot = whisk ? (tails - 1) / 2 : stack.m_41782_()
                ? Math.max(0, Math.min(tails - 1, stack.m_41783_().m_128451_("FoxTailSlot"))) : 0;
        QingqiuRig rig = rig(tails);
        rig.pose("idle", 0F, 0x1FF, Float.NaN);
        // Slot 2 formats to tail_03_1.
        ModelPart tail = rig.part(String.format(Locale.ROOT, "tail_%02d_1", slot + 1));
        // Zeroed after the pose call, so the drawn segment does not depend on whatever these six
        // fields held.
        tail.f_104205_ = 0F; tail.f_104204_ = 0F; tail.f_104203_ = 0F;
        tail.f_104202_ = 0F; tail.f_104201_ = 0F; tail.f_104200_ = 0F;
        float[] profile = QingqiuTailBounds.get(tails, slot);
        // profile holds min x, y, z in indices 0..2 and max x, y, z in 3..5. A whisk tail is
        // scaled so its largest extent becomes 20, so a 40-unit tail gets 0.5, and extents under 1
        // count as 1.
        float scale = whisk ? 20F / Math.max(1F, Math.max(profile[3] - profile[0],
                Math.max(profile[4] - profile[1], profile[5] - profile[2]))) : 1F;
        if (whisk) {
            for (int i = 0; i < profile.length; i++) profile[i] *= scale;
            // After scaling, the box is widened to cover the handle's 12-unit height and the
            // collars' 1.4 half-width, so the fit below sizes the whole whisk.
            profile[4] = Math.max(profile[4], 12F);
            profile[0] = Math.min(profile[0], -1.4F);
            profile[3] = Math.max(profile[3], 1.4F);
            profile[2] = Math.min(profile[2], -1.4F);
            profile[5] = Math.max(profile[5], 1.4F);
        }
        float size = Math.max(profile[3] - profile[0], Math.max(profile[4] - profile[1], profile[5] - profile[2]));
        // Fits the largest extent into 12: a 20-unit box gives 0.6.
        float item = 12F / Math.max(1F, size);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 0.5D, 0.5D);
        poseStack.m_85841_(item, -item, item);
        // Centres the box on each axis by (min + max) / 2 divided by 16; for example, y from 0 to
        // 12 shifts by -0.375.
        poseStack.m_252880_(-(profile[0] + profile[3]) / 32F, -(profile[1] + profile[4]) / 32F, -(profile[2] + profile[5]) / 32F);
        poseStack.m_85836_();
        // Only the tail takes the whisk scale; the handle and collars draw after this inner pair
        // closes, at their built size.
        poseStack.m_85841_(scale, scale, scale);
        tail.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(rig.texture())), packedLight, packedOverlay);
        poseStack.m_85849_();
        if (whisk) {
            handle.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(WOOD)), packedLight, packedOverlay);
            collars.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(GOLD)), packedLight, packedOverlay);
        }
        poseStack.m_85849_();
    }
}
