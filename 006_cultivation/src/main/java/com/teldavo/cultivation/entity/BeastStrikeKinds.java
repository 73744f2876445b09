/*
 * Decides whether a beast's physical hits count as blunt, and tags damage sources with that flag.
 * There are separate tables for ordinary melee, for landed pounces and for named heavy moves, and
 * the sex matters for some Jiaoren entries. Each table is a switch expression over an enum with no
 * default branch, so a new constant fails to compile until every table lists it. A null lineage or
 * move is never blunt.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Physical hit category (blunt or not) for each beast line. */
public final class BeastStrikeKinds {
    private BeastStrikeKinds() {}

    /**
     * Whether an ordinary melee/body contact from this line is blunt.
     */
    public static boolean meleeBlunt(@Nullable BeastLineage lineage, boolean male) {
        if (lineage == null) return false;
        // Only XUAN_TING and non-male Jiaoren are blunt here.
        return switch (lineage) {
            case SHUANG_YA, TAI_BEI, JIN_YU, JIANGSHI_ZI, BAISHE, JIANGSHI_BAI,
                 JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU,
                 MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI,
                 MOWU_SHIXUE_HUANCHONG, MOWU_YUANHAI_JUMO,
                 MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN,
                 QINGQIU_FOX, HUANGSHULANG, MAOYAO, SHIYUAN_GUYAN,
                 TAOTIE, TAOTIE_KING,
                 QINGLONG, XUAN_YUAN, QINGXIAO_YULIN -> false;
            // Only non-male Jiaoren strike blunt.
            case JIAO_REN -> !male;
            // XUAN_TING is blunt in melee but not when pouncing, while XUAN_YUAN and
            // QINGXIAO_YULIN are the reverse.
            case XUAN_TING -> true;
            case XUAN_WU -> false;
        };
    }

    /** Direct damage delivered by a landed pounce. */
    public static boolean pounceBlunt(@Nullable BeastLineage lineage, boolean male) {
        if (lineage == null) return false;
        return switch (lineage) {
            case SHUANG_YA, TAI_BEI, JIN_YU, QINGQIU_FOX, HUANGSHULANG,
                 MAOYAO, SHIYUAN_GUYAN, TAOTIE, TAOTIE_KING,
                 XUAN_TING, QINGLONG, BAISHE, JIANGSHI_ZI, JIANGSHI_BAI,
                 JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU,
                 MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI,
                 MOWU_SHIXUE_HUANCHONG, MOWU_YUANHAI_JUMO,
                 MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN,
                 XUAN_WU -> false;
            // As in melee, only non-male Jiaoren pounces are blunt.
            case JIAO_REN -> !male;
            case XUAN_YUAN, QINGXIAO_YULIN -> true;
        };
    }

    /** Blunt category for specific heavy beast moves. */
    public static boolean heavyBlunt(@Nullable BeastPlayerAttackRules.HeavyMove move, boolean male) {
        if (move == null) return false;
        return switch (move) {
            // Bite and pounce moves are never blunt.
            case WOLF_LUNGE_BITE, SUANNI_POUNCE, LINGHE_BITE -> false;
            case TORTOISE_CHARGE, TORTOISE_SLAM, PHOENIX_SPIRAL_RAM,
                 LONGGUI_HEAVY_STOMP,
                 LONGGUI_TAIL_SWEEP,
                 YULIN_REAR_STOMP, YULIN_TAIL_SWEEP -> true;
            case JIAOREN_TAIL_SWEEP -> true;
            // The heavy strike is the only heavy move whose category depends on sex.
            case JIAOREN_HEAVY_STRIKE -> !male;
            case FOX_TAIL_SWEEP -> true;
        };
    }

    /** Tags the damage source with the strike's blunt flag. */
    public static DamageSource mark(DamageSource source, boolean blunt) {
        // Delegates the tagging to the spell damage helper, which keeps both kinds of strike under
        // a single marking scheme.
        return SpellDamageSourceHelper.markStrike(source, blunt);
    }

    /** Mob attack damage source carrying the blunt flag. */
    public static DamageSource mobStrike(LivingEntity attacker, boolean blunt) {
        // Builds the attacker's ordinary mob-attack source and then tags it.
        return mark(attacker.m_269291_().m_269333_(attacker), blunt);
    }
}
