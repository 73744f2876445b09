/*
 * Encodes a demon NPC's beast-form look as a colon-separated string and decodes it back into a
 * record. Three layouts exist, told apart by the leading digit and the part count: 1 holds
 * lineage, sex and scale; 2 adds a tail count and a tail mask; 3 adds a growth stage. decode
 * returns null for anything it cannot read, including the empty string given for non-demons and
 * the three-part moyuan marker.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.beast.ShiyuanGrowth;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.Race;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public record BeastCorpseAppearance(
        BeastLineage lineage,
        boolean male,
        float scale,
        int tails,
        int tailMask,
        int growthStage) {

    /**
     * A growth stage of -1 marks an appearance without one.
     */
    public BeastCorpseAppearance(
            BeastLineage lineage,
            boolean male,
            float scale,
            int tails,
            int tailMask) {
        this(lineage, male, scale, tails,
                tailMask, -1);
    }

    public BeastCorpseAppearance(BeastLineage lineage, boolean male, float scale) {
        // Defaults to one tail with mask 1.
        this(lineage, male, scale, 1, 1);
    }

    public static String fromNpc(WanderingCultivatorEntity npc) {
        if (npc instanceof MoyuanEntity) return "npc:moyuan:1";
        // Non-demons, and demons without a bloodline, encode as the empty string.
        if (npc.race() != Race.DEMON || npc.bloodline() == null) return "";
        if (npc.bloodline() == BeastLineage.QINGQIU_FOX) {
            return fromFox(npc);
        }
        if (npc.bloodline() == BeastLineage.MAOYAO) {
            return fromCat(npc);
        }
        if (npc.bloodline() == BeastLineage.SHIYUAN_GUYAN) {
            return "3:shiyuan_guyan:"
                    + (npc.isGenderMale() ? "m:" : "f:")
                    + BeastFormRenderRules.renderScale(npc.bloodline())
                    + ":" + ShiyuanGrowth.stage(npc);
        }
        return encode(npc.bloodline(), npc.isGenderMale(),
                BeastFormRenderRules.renderScale(npc.bloodline()));
    }

    /**
     * Always the same string, which decode reads through the tailed layout as maoyao, male, scale
     * 1.0, one tail and mask 1.
     */
    public static String fromCat(LivingEntity owner) {
        return "2:maoyao:m:1.0:1:1";
    }

    public static String fromFox(LivingEntity owner) {
        return "2:qingqiu_fox:m:1.0:"
                + QingqiuFoxRules.tails(owner) + ":"
                + QingqiuTailState.mask(owner);
    }

    public static String encode(BeastLineage lineage, boolean male, float scale) {
        // Example: a female with scale 1.5 gives 1, the lineage id, f and 1.5 joined by colons.
        return "1:" + lineage.id() + ":" + (male ? "m" : "f") + ":" + scale;
    }

    @Nullable
    public static BeastCorpseAppearance decode(String value) {
        // A limit of -1 keeps trailing empty parts, so the part-count checks below see them.
        String[] parts = value.split(":", -1);
        boolean fox = parts.length == 6 && parts[0].equals("2");
        boolean shiyuan = parts.length == 5 && parts[0].equals("3");
        if (!fox && !shiyuan
                && (parts.length != 4 || !parts[0].equals("1"))) return null;
        BeastLineage lineage = BeastLineage.byId(parts[1]);
        if (lineage == null
                || shiyuan && lineage != BeastLineage.SHIYUAN_GUYAN) return null;
        try {
            float scale = Float.parseFloat(parts[3]);
            // Scale must be finite and in (0, 8]. Sex is male unless the part is exactly f. Tails
            // clamp to 1..9 and the mask keeps its low nine bits, so 2:qingqiu_fox:m:1.0:12:1023
            // decodes to 9 tails and mask 511.
            return Float.isFinite(scale) && scale > 0.0F && scale <= 8.0F
                    ? new BeastCorpseAppearance(
                            lineage, !parts[2].equals("f"), scale,
                            fox ? Math.max(1, Math.min(9,
                                    Integer.parseInt(parts[4]))) : 1,
                            fox ? Integer.parseInt(parts[5]) & 0x1FF : 1,
                            shiyuan
                                    ? ShiyuanGrowth.safeStage(Integer.parseInt(parts[4]))
                                    : -1)
                    : null;
        } catch (NumberFormatException malformedSavedAppearance) {
            // A non-numeric scale, tail, mask or stage part makes the whole value unreadable.
            return null;
        }
    }
}
