/*
 * Derives the natal sword technique's tier from a persisted insight counter kept in half points,
 * then uses that tier to pick stat bonuses, the spells to grant and the tooltip lines.
 * tierForInsightHalf scans THRESHOLDS_HALF from the top. refresh reads the tier through tier() and
 * learns every tier spell up to it, plus the always-available command spell and, from SUPREME on,
 * the myriad spell. It then invalidates the technique bonus cache. GROWING exposes these static
 * methods to the growing-technique system, and NPCs skip insight entirely, mapping their realm to
 * a tier.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * 本命飞剑之术——成长型功法。
 *
 * <p>品阶由剑意进度（{@link CultivationData#getNatalSwordInsightHalf()}，<b>半点为单位</b>持久化）
 * 按 {@link #THRESHOLDS_HALF} 派生，不单独存储。每达一档由 {@link #refresh} 学入该档招式，
 * 另恒定学入本命剑仪，极品起学入飞剑禁术；增益为攻击、暴击与金系法术倍率。</p>
 */
public final class NatalSwordTechnique {

    /** 各档剑意进度阈值（半点，索引=ItemTier.ordinal()）。凡 0 / 下 50点 / 中 300点 / 上 1200点 / 极 4000点。 */
    public static final long[] THRESHOLDS_HALF = {0, 100, 600, 2400, 8000};

    /**
     * Indexed by tier ordinal, parallel to THRESHOLDS_HALF; refresh grants entries cumulatively,
     * so a tier-2 player receives indices 0, 1 and 2.
     */
    private static final Spell[] TIER_SPELLS = {
        Spell.NATAL_SWORD_JINGHONG,   // 凡：惊鸿
        Spell.NATAL_SWORD_RESONANCE,  // 下：剑鸣
        Spell.NATAL_SWORD_SPLIT,      // 中：分剑
        Spell.NATAL_SWORD_CAGE,       // 上：剑狱
        Spell.NATAL_SWORD_DHARMA      // 极：剑意·法身
    };

    /** 供成长型功法体系读取品阶与增益；NPC 品阶只看境界。 */
    public static final GrowingTechnique GROWING = new GrowingTechnique() {
        @Override
        public ItemTier tier(CultivationData data) {
            return NatalSwordTechnique.tier(data);
        }

        @Override
        public ItemTier npcTier(Realm realm, long qiLayer, int tribulations) {
            // qiLayer and tribulations are ignored; only the realm decides the NPC tier.
            return NatalSwordTechnique.npcTier(realm);
        }

        @Override
        public Technique.Bonus bonus(ItemTier tier) {
            return NatalSwordTechnique.bonus(tier);
        }
    };

    private NatalSwordTechnique() {}

    /** 由剑意进度（半点）→ 当前品阶（降序取最高档）。 */
    public static ItemTier tierForInsightHalf(long insightHalf) {
        ItemTier[] tiers = ItemTier.values();
        // The loop stops at index 1 because index 0 is the fallback. For example, 650 fails 8000
        // and 2400 but passes 600, giving tiers[2]; negative values fall through to tiers[0].
        for (int i = THRESHOLDS_HALF.length - 1; i >= 1; i--) {
            if (insightHalf >= THRESHOLDS_HALF[i]) return tiers[i];
        }
        return tiers[0]; // 凡品
    }
    /** 编辑器用：把剑意进度设为该档起点，并立即刷出入品招式。 */
    static void setRankForEditor(CultivationData data, int rank) {
        // rank must be 0 to 4 or the array read throws. Lowering insight here does not unlearn
        // spells, because refresh only adds.
        data.setNatalSwordInsightHalf(THRESHOLDS_HALF[rank]);
        refresh(data);
    }

    /** 由玩家数据取当前品阶。 */
    public static ItemTier tier(CultivationData data) {
        // Null data yields LOW directly instead of reading any insight value.
        return data == null ? ItemTier.LOW : tierForInsightHalf(data.getNatalSwordInsightHalf());
    }

    /** NPC 品阶按境界判定。 */
    public static ItemTier npcTier(Realm realm) {
        if (realm == null) return ItemTier.LOW;
        return switch (realm) {
            case MORTAL, QI_REFINING, FOUNDATION_BUILDING -> ItemTier.LOW;
            case GOLDEN_CORE -> ItemTier.MID;
            case NASCENT_SOUL, SOUL_FORMATION -> ItemTier.HIGH;
            case VOID_REFINING, BODY_INTEGRATION, MAHAYANA -> ItemTier.SUPREME;
            // Any realm not listed above, including those past MAHAYANA, maps to IMMORTAL.
            default -> ItemTier.IMMORTAL;
        };
    }

    /** 按品阶取功法增益（供 {@link GrowingTechnique} 读取）。 */
    public static Technique.Bonus bonus(ItemTier tier) {
        // A null tier uses index 0. Each array has five entries, so the ordinal must be below 5.
        // For example, ordinal 2 gives attack 5, crit 20 and a metal multiplier of 1.2.
        int idx = tier == null ? 0 : tier.ordinal();
        int[] atk = {2, 3, 5, 7, 10};
        int[] crit = {5, 10, 20, 25, 30};
        double[] metal = {1.05, 1.1, 1.2, 1.3, 1.45};
        return Technique.Bonus.builder().attack(atk[idx]).critRate(crit[idx])
            .elementSpellMult(QiElement.METAL, metal[idx]).build();
    }

    /** 品阶 → 阶位招式（越界时夹到首档/末档）。 */
    public static Spell spellForGrade(int grade) {
        // Clamping lets the tooltip ask for ordinal + 1 safely; grade 7 yields index 4 and grade
        // -3 yields index 0.
        return TIER_SPELLS[Math.max(0, Math.min(TIER_SPELLS.length - 1, grade))];
    }

    /** 各阶招式数组的副本。 */
    public static Spell[] tierSpells() {
        // Callers get their own array, so reordering it cannot change which spell each tier
        // grants.
        return TIER_SPELLS.clone();
    }

    /** 当前品阶的下一阈值（半点）；-1 表示已达上顶。 */
    public static long nextThresholdHalf(ItemTier tier) {
        int idx = tier == null ? 0 : tier.ordinal();
        // Ordinal 1 returns 600 (300 points); ordinal 4 has no index 5 and returns -1.
        return idx + 1 < THRESHOLDS_HALF.length ? THRESHOLDS_HALF[idx + 1] : -1L;
    }

    /** 玩家是否已领悟本命飞剑之术。 */
    public static boolean learned(CultivationData data) {
        return data != null && data.getLearnedTechniques().contains(Technique.NATAL_SWORD_ART.id());
    }

    /**
     * 按当前品阶把应获得的招式学入法术列表，新学会的招式自动放上轮盘；返回本次新学会的招式。
     */
    public static List<Spell> refresh(CultivationData data) {
        List<Spell> newlyLearned = new ArrayList<>();
        // Unlearned players get an empty list, and the bonus cache is left untouched.
        if (!learned(data)) return newlyLearned;
        int grade = tier(data).ordinal();
        // Only spells that learnSpellReporting reports as new are placed and returned, so repeated
        // refreshes add nothing already known.
        for (int i = 0; i <= Math.min(grade, TIER_SPELLS.length - 1); i++) {
            if (data.learnSpellReporting(TIER_SPELLS[i])) {
                data.autoPlaceOnSpellWheel(TIER_SPELLS[i]);
                newlyLearned.add(TIER_SPELLS[i]);
            }
        }
        // 本命剑仪：恒定可学。
        if (data.learnSpellReporting(Spell.NATAL_SWORD_COMMAND)) {
            data.autoPlaceOnSpellWheel(Spell.NATAL_SWORD_COMMAND);
            newlyLearned.add(Spell.NATAL_SWORD_COMMAND);
        }
        // 飞剑禁术：极品起可学。
        if (grade >= ItemTier.SUPREME.ordinal() && data.learnSpellReporting(Spell.NATAL_SWORD_MYRIAD)) {
            data.autoPlaceOnSpellWheel(Spell.NATAL_SWORD_MYRIAD);
            newlyLearned.add(Spell.NATAL_SWORD_MYRIAD);
        }
        // Invalidated on every refresh of a learned player, even with no new spell, since the tier
        // and therefore the bonus may have changed.
        data.invalidateTechniqueBonusCache();
        return newlyLearned;
    }

    /**
     * 功法详情面板行：当前增益 + 剑意进度（及下一档招式预告）+ 里程碑提示。
     */
    public static void appendTooltip(List<Component> lines, CultivationData data) {
        if (data == null) return;
        ItemTier tier = tier(data);
        Technique.Bonus b = bonus(tier);
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale; 1.2 renders
        // as "1.20".
        lines.add(Component.m_237110_(key("bonuses"), b.attack, b.critRate,
            String.format(Locale.ROOT, "%.2f",
                b.elementSpellMult[QiElement.METAL.ordinal()])).m_130940_(ChatFormatting.GOLD));
        // 二行：剑意进度（半点制，带一位小数）+ 下阈值 + 下一档招式预告（到上顶只显进度）。
        long half = data.getNatalSwordInsightHalf();
        long next = nextThresholdHalf(tier);
        if (next < 0) {
            lines.add(Component.m_237110_(key("progress_max"), formatPoints(half))
                .m_130940_(ChatFormatting.GRAY));
        } else {
            // Reached only when next is non-negative, so ordinal + 1 is at most 4 and names a real
            // next-tier spell.
            lines.add(Component.m_237110_(key("progress"), formatPoints(half), formatPoints(next),
                spellForGrade(tier.ordinal() + 1).displayName()).m_130940_(ChatFormatting.GRAY));
        }
        // 三行：里程碑提示。
        lines.add(Component.m_237115_(key("milestones")).m_130940_(ChatFormatting.AQUA));
    }

    /** 半点制进度 → 点数文本（偶数=n / 奇数=n.5）。 */
    public static String formatPoints(long half) {
        // 600 gives "300" and 7 gives "3.5"; the low bit marks a trailing half point.
        return (half & 1L) == 0L ? Long.toString(half / 2L) : (half / 2L) + ".5";
    }

    public static String key(String suffix) {
        // Builds translation keys under this technique's prefix, e.g. "progress" or "milestones".
        return "progression.teldavo_cultivation.natal_sword." + suffix;
    }
}
