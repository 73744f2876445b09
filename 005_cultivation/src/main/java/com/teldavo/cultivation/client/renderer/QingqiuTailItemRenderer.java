/*
 * Draws tail items and whisk weapons through one lazily created shared renderer that caches baked
 * fox rigs and per-tail framing data. The render method works out tail count and tail slot from
 * the stack. display() then finds that tail part, measures its bounds and stores a TailDisplay
 * with the scales and offsets that fit it in the item cube. Whisks also draw a wooden handle and
 * gold collars, which are built once in the constructor. invalidate() clears the caches so they
 * are rebuilt on the next render.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuTailBounds;
import com.teldavo.cultivation.item.QingqiuTailItem;
import com.teldavo.cultivation.item.weapon.QingqiuWhiskItem;

import java.util.Arrays;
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

public final class QingqiuTailItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static QingqiuTailItemRenderer instance;
    private QingqiuRig[] rigs;
    /**
     * Cached displays indexed by [tail count - 1][tail slot], kept apart for tail items and whisks
     * because whisks use a different tail scale and framing box.
     */
    private final TailDisplay[][] materials = new TailDisplay[9][9], weapons = new TailDisplay[9][9];
    /**
     * Built once in the constructor; invalidate() leaves these two in place.
     */
    private final ModelPart handle, collars;

    /**
     * tailScale applies to the tail part alone, scale to the whole item, and x, y, z move the
     * framing box's centre to the origin in block units.
     */
    private record TailDisplay(ModelPart part, RenderType renderType, float tailScale, float scale, float x, float y, float z) {}

    private static final ResourceLocation WOOD = ResourceLocation.withDefaultNamespace("textures/block/oak_planks.png"),
            GOLD = ResourceLocation.withDefaultNamespace("textures/block/gold_block.png");

    private QingqiuTailItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        var wood = new MeshDefinition();
        // Shaft from y 0 to 12, which is the height the whisk framing in display() reserves.
        wood.m_171576_().m_171599_("handle", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.75F, 0, -0.75F, 1.5F, 12, 1.5F), PartPose.f_171404_);
        handle = LayerDefinition.m_171565_(wood, 16, 16).m_171564_();
        var metal = new MeshDefinition();
        // A wider ring at y -1..1 and a narrower one at y 10.5..12; the wide ring's half-width of
        // 1.4 is the x/z extent display() keeps in frame.
        metal.m_171576_().m_171599_("collars", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-1.4F, -1, -1.4F, 2.8F, 2, 2.8F).m_171481_(-1, 10.5F, -1, 2, 1.5F, 2), PartPose.f_171404_);
        collars = LayerDefinition.m_171565_(metal, 16, 16).m_171564_();
    }

    public static QingqiuTailItemRenderer instance() {
        return instance == null ? instance = new QingqiuTailItemRenderer() : instance;
    }

    /**
     * Drops rigs and every cached display so they are rebuilt on the next render; does nothing
     * before the first instance() call.
     */
    public static void invalidate() {
        if (instance == null) return;
        instance.rigs = null;
        for (var row : instance.materials) Arrays.fill(row, null);
        for (var row : instance.weapons) Arrays.fill(row, null);
    }

    /**
     * Expects tails 1..9; bakes the layer for that count once and poses it before any part is read
     * from it.
     */
    private QingqiuRig rig(int tails) {
        if (rigs == null) rigs = new QingqiuRig[9];
        if (rigs[tails - 1] == null) {
            rigs[tails - 1] = QingqiuLayers.bake(Minecraft.m_91087_().m_167973_(), "beast_" + tails);
            rigs[tails - 1].pose("idle", 0, 511, Float.NaN);
        }
        return rigs[tails - 1];
    }

    private TailDisplay display(int tails, int slot, boolean weapon) {
        var cache = weapon ? weapons : materials;
        var ready = cache[tails - 1][slot];
        if (ready != null) return ready;
        var rig = rig(tails);
        var tail = rig.part(String.format(Locale.ROOT, "tail_%02d_1", slot + 1));
        // Zeroes the part's three rotations and three offsets so its own geometry, measured by the
        // bounds, decides placement.
        tail.f_104203_ = tail.f_104204_ = tail.f_104205_ = tail.f_104200_ = tail.f_104201_ = tail.f_104202_ = 0;
        var bounds = QingqiuTailBounds.get(tails, slot);
        // Weapons stretch the tail so its largest extent is 20 units, e.g. an 8-unit-long tail
        // gets tailScale 2.5; the floor of 1 avoids dividing by a tiny span.
        float tailScale = weapon ? 20 / Math.max(1, Math.max(bounds[3] - bounds[0], Math.max(bounds[4] - bounds[1], bounds[5] - bounds[2]))) : 1;
        if (weapon) {
            for (int i = 0; i < bounds.length; i++) bounds[i] *= tailScale;
            // Widens the scaled box to also hold the handle up to y 12 and the collars' ±1.4 in x
            // and z.
            bounds[4] = Math.max(bounds[4], 12);
            bounds[0] = Math.min(bounds[0], -1.4F);
            bounds[3] = Math.max(bounds[3], 1.4F);
            bounds[2] = Math.min(bounds[2], -1.4F);
            bounds[5] = Math.max(bounds[5], 1.4F);
        }
        float span = Math.max(bounds[3] - bounds[0], Math.max(bounds[4] - bounds[1], bounds[5] - bounds[2]));
        // Fits the largest extent into 12 units, e.g. span 24 gives scale 0.5.
        float scale = 12 / Math.max(1, span);
        // Each offset is minus the box centre, (min+max)/2 divided by 16 units per block, so x
        // from -2 to 6 gives -0.125.
        return cache[tails - 1][slot] = new TailDisplay(tail, RenderType.m_110458_(rig.texture()), tailScale, scale,
                -(bounds[0] + bounds[3]) / 32, -(bounds[1] + bounds[4]) / 32, -(bounds[2] + bounds[5]) / 32);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        boolean weapon = stack.m_41720_() instanceof QingqiuWhiskItem;
        int tier = weapon ? ((QingqiuWhiskItem) stack.m_41720_()).tier().ordinal()
                : stack.m_41720_() instanceof QingqiuTailItem tail ? tail.tier().ordinal() : 0;
        // Tail items may carry a FoxTails tag clamped to 1..9; otherwise the count is tier*2+1,
        // e.g. tier ordinal 2 gives 5 tails.
        int tails = !weapon && stack.m_41782_() && stack.m_41783_().m_128441_("FoxTails")
                ? Math.max(1, Math.min(9, stack.m_41783_().m_128451_("FoxTails"))) : tier * 2 + 1;
        // Whisks show the middle tail, e.g. slot 2 of 5; tail items read FoxTailSlot clamped to
        // 0..tails-1.
        int slot = weapon ? (tails - 1) / 2 : stack.m_41782_()
                ? Math.max(0, Math.min(tails - 1, stack.m_41783_().m_128451_("FoxTailSlot"))) : 0;
        var display = display(tails, slot, weapon);
        pose.m_85836_();
        // Moves to the item cube's centre, scales with Y negated because model Y points down, then
        // shifts by the box-centre offset.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_85841_(display.scale(), -display.scale(), display.scale());
        pose.m_252880_(display.x(), display.y(), display.z());
        // tailScale is pushed separately so the handle and collars drawn after the pop keep the
        // plain fit scale.
        pose.m_85836_();
        pose.m_85841_(display.tailScale(), display.tailScale(), display.tailScale());
        display.part().m_104301_(pose, buffers.m_6299_(display.renderType()), light, overlay);
        pose.m_85849_();
        if (weapon) {
            handle.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(WOOD)), light, overlay);
            collars.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(GOLD)), light, overlay);
        }
        pose.m_85849_();
    }
}
