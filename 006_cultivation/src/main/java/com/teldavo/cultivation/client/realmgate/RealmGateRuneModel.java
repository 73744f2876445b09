/*
 * Wraps the gate's frame and core block models so every sided face also carries dim rune quads,
 * and builds the lit variant that RealmGateGlow draws. getModelData records which of the six
 * neighbours are frame blocks as a 6-bit mask, and getQuads reads the mask back and appends the
 * matching runes. runes draws a square ring in the middle of a face plus a bar toward each
 * connected in-plane neighbour. Each result is cached by lit flag, face and mask.
 */
package com.teldavo.cultivation.client.realmgate;

import com.teldavo.cultivation.realmgate.RealmGateRegion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

public final class RealmGateRuneModel extends BakedModelWrapper<BakedModel> {
    private static final ModelProperty<Integer> CONNECTIONS = new ModelProperty<>();
    /**
     * Indexed [lit][face ordinal][mask], so the mask must stay within 0..63; clearCache nulls
     * every slot.
     */
    @SuppressWarnings("unchecked")
    private static final List<BakedQuad>[][][] CACHE = new List[2][6][64];

    public static void clearCache() {
        for (List<BakedQuad>[][] state : CACHE) {
            for (List<BakedQuad>[] face : state) java.util.Arrays.fill(face, null);
        }
    }

    public RealmGateRuneModel(BakedModel base) {
        super(base);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos p, BlockState state, ModelData data) {
        int mask = 0;
        // Unlike RealmGateGlow, this reads the neighbours without a loaded check.
        for (var d : Direction.values()) {
            mask |= RealmGateRegion.frame(level.m_8055_(p.m_121945_(d))) ? 1 << d.ordinal() : 0;
        }
        return data.derive().with(CONNECTIONS, mask).build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState s, Direction side, RandomSource r, ModelData d, RenderType t) {
        var base = originalModel.getQuads(s, side, r, d, t);
        // Unsided quads pass through without runes, and a missing mask counts as no connections.
        if (side == null) return base;
        int mask = d.has(CONNECTIONS) ? d.get(CONNECTIONS) : 0;
        java.util.ArrayList<BakedQuad> result = new java.util.ArrayList<>(base);
        result.addAll(runes(side, mask, false));
        return result;
    }

    public static List<BakedQuad> runes(Direction face, int mask, boolean lit) {
        List<BakedQuad> extra = CACHE[lit ? 1 : 0][face.ordinal()][mask];
        if (extra != null) return extra;
        extra = new java.util.ArrayList<>();
        // Picks the in-plane directions per face: X faces use SOUTH and UP, Y faces EAST and
        // SOUTH, Z faces EAST and UP.
        Direction u = face.m_122434_() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        Direction v = face.m_122434_() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
        // Four one-pixel strips form a ring spanning pixels 6..10 on both axes.
        rect(extra, face, u, v, 6, 6, 10, 7, lit);
        rect(extra, face, u, v, 6, 9, 10, 10, lit);
        rect(extra, face, u, v, 6, 7, 7, 9, lit);
        rect(extra, face, u, v, 9, 7, 10, 9, lit);
        // Adds a one-pixel bar from the ring to the edge for each in-plane neighbour that is a
        // frame block. On a NORTH face u is EAST, so mask bit 1 << 5 = 32 adds the bar from 9 to
        // 16.
        if ((mask & (1 << u.ordinal())) != 0) rect(extra, face, u, v, 9, 7.5F, 16, 8.5F, lit);
        if ((mask & (1 << u.m_122424_().ordinal())) != 0) rect(extra, face, u, v, 0, 7.5F, 7, 8.5F, lit);
        if ((mask & (1 << v.ordinal())) != 0) rect(extra, face, u, v, 7.5F, 9, 8.5F, 16, lit);
        if ((mask & (1 << v.m_122424_().ordinal())) != 0) rect(extra, face, u, v, 7.5F, 0, 8.5F, 7, lit);
        // The list is made immutable because the same instance is handed to every caller and
        // shared by every block.
        extra = List.copyOf(extra);
        CACHE[lit ? 1 : 0][face.ordinal()][mask] = extra;
        return extra;
    }

    private static void rect(List<BakedQuad> out, Direction face, Direction u, Direction v,
                             float x, float y, float xx, float yy, boolean lit) {
        // The sprite is looked up from the block atlas on each call, using the lit or the dim rune
        // texture.
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("teldavo_cultivation",
                        "block/formation_rune_" + (lit ? "lit" : "dim")));
        int[] data = new int[32];
        float[][] c = {{x, y}, {xx, y}, {xx, yy}, {x, yy}};
        for (int i = 0; i < 4; i++) {
            // Reverses the corner order for NORTH, EAST and UP. Every face then winds
            // counter-clockwise seen from outside, as SOUTH does with the plain order.
            int corner = (face.m_122434_() == Direction.Axis.Z)
                    == (face.m_122421_() == Direction.AxisDirection.POSITIVE) ? i : 3 - i;
            float cu = c[corner][0] / 16.0F, cv = c[corner][1] / 16.0F;
            float[] p = {0.5F, 0.5F, 0.5F};
            // Lifts the quad just off the block face, with the lit layer further out than the dim
            // one so the two do not clash with each other or with the block surface.
            float off = lit ? 0.002F : 0.0005F;
            p[face.m_122434_().ordinal()] = face.m_122421_() == Direction.AxisDirection.POSITIVE
                    ? 1 + off : -off;
            p[u.m_122434_().ordinal()] = cu;
            p[v.m_122434_().ordinal()] = cv;
            int n = i * 8;
            data[n] = Float.floatToRawIntBits(p[0]);
            data[n + 1] = Float.floatToRawIntBits(p[1]);
            data[n + 2] = Float.floatToRawIntBits(p[2]);
            data[n + 3] = 0xFFFFFFFF;
            // All four corners sample the same sprite point, 7.5 by 2.5 pixels, so the whole quad
            // shows a single texel's colour.
            data[n + 4] = Float.floatToRawIntBits(sprite.m_118367_(7.5));
            data[n + 5] = Float.floatToRawIntBits(sprite.m_118393_(2.5));
            // Lit quads get full-bright packed light, and dim ones get 0.
            data[n + 6] = lit ? 0x00F000F0 : 0;
            // The normal is packed as signed bytes x, y, z. DOWN (0, -127, 0) gives 0x00008100.
            data[n + 7] = ((face.m_122429_() * 127) & 0xFF) | (((face.m_122430_() * 127) & 0xFF) << 8)
                    | (((face.m_122431_() * 127) & 0xFF) << 16);
        }
        // Tint index -1 means no tint, and false turns off directional shading.
        out.add(new BakedQuad(data, -1, face, sprite, false));
    }
}
