/*
 * Binds fixed atlas rows to the cubes of a baked ModelPart tree by passing each named part,
 * reached through chains of m_171324_ calls from "root", to BaisheAtlasUv.part. Each call passes
 * width 512, height 288 and one four-number row per cube. Rows are matched to cubes in list order.
 * The row count must equal the part's cube count, or part throws.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.geom.ModelPart;

public final class BaisheAtlasBindings {
    /**
     * Static holder only; the private constructor blocks instantiation.
     */
    private BaisheAtlasBindings() {}

    /**
     * part replaces vertex objects inside the arrays held by each cube's polygons, so this changes
     * the baked tree itself. Parts not listed here keep their UVs. Every call uses the same 512 by
     * 288 size, so uv[0] values are divided by 512 and uv[1] values by 288.
     */
    public static void lamia(ModelPart baked) {
// The three rows here must match three cubes on spine_01. With a scale of 2, part maps each vertex
// U to 4 * U - 226 / 512, so a U of 0.2 becomes 0.8 - 0.441 = 0.359. V maps to 4 * V - 71 / 288.
// Any result more than 1e-4 outside 0 to 1 throws.
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_01"), 512,288, new float[][]{{226f,71f,2f,2f},{144f,170f,2f,2f},{388f,238f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_02"), 512,288, new float[][]{{280f,71f,2f,2f},{100f,152f,2f,2f},{434f,238f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_03"), 512,288, new float[][]{{348f,48f,2f,2f},{148f,152f,2f,2f},{0f,239f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_04"), 512,288, new float[][]{{404f,48f,2f,2f},{196f,152f,2f,2f},{200f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_05"), 512,288, new float[][]{{58f,71f,2f,2f},{426f,169f,2f,2f},{248f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_06"), 512,288, new float[][]{{58f,48f,2f,2f},{426f,151f,2f,2f},{296f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_07"), 512,288, new float[][]{{116f,48f,2f,2f},{398f,132f,2f,2f},{344f,221f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_08"), 512,288, new float[][]{{0f,48f,2f,2f},{448f,132f,2f,2f},{366f,170f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_09"), 512,288, new float[][]{{372f,0f,2f,2f},{0f,133f,2f,2f},{366f,187f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_10"), 512,288, new float[][]{{432f,0f,2f,2f},{104f,133f,2f,2f},{416f,187f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_11"), 512,288, new float[][]{{0f,24f,2f,2f},{86f,94f,2f,2f},{0f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_12"), 512,288, new float[][]{{60f,24f,2f,2f},{86f,113f,2f,2f},{50f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_13"), 512,288, new float[][]{{120f,24f,2f,2f},{318f,113f,2f,2f},{100f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_14"), 512,288, new float[][]{{0f,0f,2f,2f},{370f,113f,2f,2f},{150f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_15"), 512,288, new float[][]{{62f,0f,2f,2f},{422f,113f,2f,2f},{200f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_16"), 512,288, new float[][]{{124f,0f,2f,2f},{0f,114f,2f,2f},{250f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_17"), 512,288, new float[][]{{186f,0f,2f,2f},{138f,114f,2f,2f},{300f,188f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_18"), 512,288, new float[][]{{248f,0f,2f,2f},{190f,114f,2f,2f},{350f,204f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_19"), 512,288, new float[][]{{310f,0f,2f,2f},{242f,114f,2f,2f},{400f,204f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_20"), 512,288, new float[][]{{180f,24f,2f,2f},{52f,132f,2f,2f},{450f,204f,2f,2f}});
// Like every part from spine_01 to spine_40, this one carries three rows with a scale of 2 in both
// columns; only the offsets in the first two columns differ.
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_21"), 512,288, new float[][]{{240f,24f,2f,2f},{294f,132f,2f,2f},{0f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_22"), 512,288, new float[][]{{300f,24f,2f,2f},{346f,132f,2f,2f},{50f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_23"), 512,288, new float[][]{{360f,24f,2f,2f},{154f,133f,2f,2f},{100f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_24"), 512,288, new float[][]{{420f,24f,2f,2f},{204f,133f,2f,2f},{150f,205f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_25"), 512,288, new float[][]{{174f,48f,2f,2f},{50f,151f,2f,2f},{392f,221f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_26"), 512,288, new float[][]{{232f,48f,2f,2f},{0f,152f,2f,2f},{440f,221f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_27"), 512,288, new float[][]{{290f,48f,2f,2f},{0f,170f,2f,2f},{0f,222f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_28"), 512,288, new float[][]{{114f,71f,2f,2f},{48f,170f,2f,2f},{48f,222f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_29"), 512,288, new float[][]{{170f,71f,2f,2f},{96f,170f,2f,2f},{46f,239f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_30"), 512,288, new float[][]{{334f,71f,2f,2f},{190f,170f,2f,2f},{92f,239f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_31"), 512,288, new float[][]{{388f,71f,2f,2f},{236f,170f,2f,2f},{138f,239f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_32"), 512,288, new float[][]{{442f,71f,2f,2f},{282f,170f,2f,2f},{184f,239f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_33"), 512,288, new float[][]{{170f,93f,2f,2f},{96f,222f,2f,2f},{228f,239f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_34"), 512,288, new float[][]{{222f,93f,2f,2f},{140f,222f,2f,2f},{388f,254f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_35"), 512,288, new float[][]{{318f,93f,2f,2f},{184f,222f,2f,2f},{430f,254f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_36"), 512,288, new float[][]{{366f,93f,2f,2f},{228f,222f,2f,2f},{146f,255f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_37"), 512,288, new float[][]{{414f,93f,2f,2f},{270f,222f,2f,2f},{186f,255f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_38"), 512,288, new float[][]{{254f,151f,2f,2f},{312f,238f,2f,2f},{226f,255f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_39"), 512,288, new float[][]{{300f,151f,2f,2f},{272f,239f,2f,2f},{264f,255f,2f,2f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_40"), 512,288, new float[][]{{344f,151f,2f,2f},{472f,254f,2f,2f},{302f,255f,2f,2f}});
// From spine_41 to spine_47 each part has two rows and a scale of 4, which multiplies a source U
// by 16 and subtracts 3 * uv[0] / 512. For this first row that is 16 * U - 1380 / 512, so only
// source U from about 0.168 to 0.231 stays inside the allowed range.
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_41"), 512,288, new float[][]{{460f,48f,4f,4f},{0f,72f,4f,4f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_42"), 512,288, new float[][]{{272f,93f,4f,4f},{460f,93f,4f,4f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_43"), 512,288, new float[][]{{0f,94f,4f,4f},{44f,94f,4f,4f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_44"), 512,288, new float[][]{{386f,151f,4f,4f},{474f,169f,4f,4f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_45"), 512,288, new float[][]{{328f,170f,4f,4f},{352f,238f,4f,4f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_46"), 512,288, new float[][]{{0f,255f,4f,4f},{338f,255f,4f,4f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_47"), 512,288, new float[][]{{146f,270f,4f,4f},{176f,270f,4f,4f}});
// spine_48 is the only part given four rows, so its cube list must hold exactly four cubes or part
// throws "cube count changed".
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("spine_48"), 512,288, new float[][]{{302f,270f,4f,4f},{322f,270f,4f,4f},{340f,270f,4f,4f},{356f,270f,4f,4f}});
// With a scale of 1 the formula reduces to U * 1 * 1 - 0 * uv[0] / 512, so the torso and limb rows
// below leave every UV as it was and their offsets have no effect. Each cube is still marked done
// and its vertices rebuilt. The range check still runs on the original values, and the row count
// of two must still match.
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("upper_root").m_171324_("torso"), 512,288, new float[][]{{98f,255f,1f,1f},{122f,255f,1f,1f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("upper_root").m_171324_("torso").m_171324_("human_head"), 512,288, new float[][]{{34f,255f,1f,1f},{66f,255f,1f,1f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("upper_root").m_171324_("torso").m_171324_("arm_r"), 512,288, new float[][]{{206f,270f,1f,1f},{222f,270f,1f,1f}});
// Nested children such as forearm_r are reached by extending the parent's m_171324_ chain by one
// more name, so each line resolves its own full path from baked.
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("upper_root").m_171324_("torso").m_171324_("arm_r").m_171324_("forearm_r"), 512,288, new float[][]{{270f,270f,1f,1f},{286f,270f,1f,1f}});
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("upper_root").m_171324_("torso").m_171324_("arm_l"), 512,288, new float[][]{{370f,255f,1f,1f},{370f,265f,1f,1f}});
// A second lamia call on the same tree finds every cube already in DONE and rewrites nothing,
// though the cube-count checks still run first.
BaisheAtlasUv.part(baked.m_171324_("root").m_171324_("upper_root").m_171324_("torso").m_171324_("arm_l").m_171324_("forearm_l"), 512,288, new float[][]{{238f,270f,1f,1f},{254f,270f,1f,1f}});
    }
}
