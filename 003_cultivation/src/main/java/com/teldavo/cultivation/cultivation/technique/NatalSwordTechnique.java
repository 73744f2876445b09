/*
 * Turns accumulated natal sword insight, stored in half-points, into a tier through a threshold
 * ladder. It maps the tier to attack, crit and Metal spell bonuses, and grants one companion spell
 * per tier reached plus extra sword spells. refresh does nothing unless the technique is learned,
 * and reports only the spells newly granted by that call. The tooltip shows the bonuses, the
 * progress toward the next threshold and that tier's spell. GROWING exposes these static methods
 * to the shared registry.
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
 * 本命飞剑术 — 成长型功法。品阶来自养剑积累的见性半点数
 * （{@code getNatalSwordInsightHalf()}）阶梯；各阶伴生一门飞剑神通。
 */
public final class NatalSwordTechnique {

    private NatalSwordTechnique() {}

    /** 各阶半点数阈值。 */
    public static final long[] THRESHOLDS_HALF = {0, 100, 600, 2400, 8000};

    /** 各阶伴生飞剑神通，升阶自动解禁。 */
    private static final Spell[] TIER_SPELLS = {
            Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_RESONANCE, Spell.NATAL_SWORD_SPLIT,
            Spell.NATAL_SWORD_CAGE, Spell.NATAL_SWORD_DHARMA
    };

    /** 半点数 → 品阶：取最高达到的一档。 */
    public static ItemTier tierForInsightHalf(long insightHalf) {
        // Scans from the top threshold down to index 1, and the first one met wins. For example,
        // 700 fails 8000 and 2400, then passes 600, giving index 2. Anything below 100, negatives
        // included, stays at index 0.
        ItemTier[] tiers = ItemTier.values();
        int index = 0;
        for (int i = THRESHOLDS_HALF.length - 1; i >= 1; i--) {
            if (insightHalf >= THRESHOLDS_HALF[i]) {
                index = i;
                break;
            }
        }
        return tiers[index];
    }

    public static ItemTier tier(CultivationData data) {
        // Null data counts as LOW.
        return data == null ? ItemTier.LOW : tierForInsightHalf(data.getNatalSwordInsightHalf());
    }

    /**
     * NPC 品阶：NPC 不积累见性，按境界赋予。
     */
    public static ItemTier npcTier(Realm realm) {
        if (realm == null) return ItemTier.LOW;
        // Any realm not listed here maps to IMMORTAL.
        return switch (realm) {
            case MORTAL, QI_REFINING, FOUNDATION_BUILDING -> ItemTier.LOW;
            case GOLDEN_CORE -> ItemTier.MID;
            case NASCENT_SOUL, SOUL_FORMATION -> ItemTier.HIGH;
            case VOID_REFINING, BODY_INTEGRATION, MAHAYANA -> ItemTier.SUPREME;
            default -> ItemTier.IMMORTAL;
        };
    }

    /** 各阶剑身加成：攻击/暴击随阶成长，金系法术威力梯度加码。 */
    public static Technique.Bonus bonus(ItemTier tier) {
        // A null tier counts as index 0. For example, ordinal 2 gives attack 5, crit 20 and a
        // Metal spell multiplier of 1.20.
        int i = tier == null ? 0 : tier.ordinal();
        int[] attack = {2, 3, 5, 7, 10};
        int[] crit = {5, 10, 20, 25, 30};
        double[] metalMult = {1.05, 1.10, 1.20, 1.30, 1.45};
        return Technique.Bonus.builder()
                .attack(attack[i])
                .critRate(crit[i])
                .elementSpellMult(QiElement.METAL, metalMult[i])
                .build();
    }

    public static Spell spellForGrade(int grade) {
        // Clamps the grade into 0..4, so 7 gives the last spell and -1 gives the first.
        return TIER_SPELLS[Math.max(0, Math.min(TIER_SPELLS.length - 1, grade))];
    }

    public static Spell[] tierSpells() {
        // Returns a copy, so callers cannot change the internal table.
        return TIER_SPELLS.clone();
    }

    /** 下一阶门槛（半点数），已满阶 -1。 */
    public static long nextThresholdHalf(ItemTier tier) {
        int i = tier == null ? 0 : tier.ordinal();
        // For example, ordinal 2 gives 2400. The last tier has no next threshold and returns -1,
        // which the tooltip treats as maxed.
        return i + 1 < THRESHOLDS_HALF.length ? THRESHOLDS_HALF[i + 1] : -1L;
    }

    public static boolean learned(CultivationData data) {
        return data != null && data.getLearnedTechniques().contains(Technique.NATAL_SWORD_ART.id());
    }

    /**
     * 刷新：补齐已达各阶的伴生神通与御剑神通，至尊阶及以上授万剑神通。
     * 返回本次新学会的神通。
     */
    public static List<Spell> refresh(CultivationData data) {
        List<Spell> newlyLearned = new ArrayList<>();
        // Unlearned data gets an empty list and no cache invalidation.
        if (!learned(data)) return newlyLearned;
        int grade = tier(data).ordinal();
        // Goes through every tier spell from 0 up to the current grade. A spell is placed on the
        // wheel and reported only when learnSpellReporting returns true.
        for (int i = 0; i <= grade && i < TIER_SPELLS.length; i++) {
            if (data.learnSpellReporting(TIER_SPELLS[i])) {
                data.autoPlaceOnSpellWheel(TIER_SPELLS[i]);
                newlyLearned.add(TIER_SPELLS[i]);
            }
        }
        // The command spell is offered at every tier, including LOW.
        if (data.learnSpellReporting(Spell.NATAL_SWORD_COMMAND)) {
            data.autoPlaceOnSpellWheel(Spell.NATAL_SWORD_COMMAND);
            newlyLearned.add(Spell.NATAL_SWORD_COMMAND);
        }
        // Short-circuit: the myriad-sword spell is not even attempted below SUPREME.
        if (grade >= ItemTier.SUPREME.ordinal()
                && data.learnSpellReporting(Spell.NATAL_SWORD_MYRIAD)) {
            data.autoPlaceOnSpellWheel(Spell.NATAL_SWORD_MYRIAD);
            newlyLearned.add(Spell.NATAL_SWORD_MYRIAD);
        }
        data.invalidateTechniqueBonusCache();
        return newlyLearned;
    }

    /** tooltip：当前加成 + 进度与下一阶门槛 + 里程碑。 */
    public static void appendTooltip(List<Component> lines, CultivationData data) {
        // Null data adds no lines.
        if (data == null) return;
        ItemTier tier = tier(data);
        Technique.Bonus b = bonus(tier);
        // Locale.ROOT keeps a dot as the decimal separator, for example "1.20".
        lines.add(Component.m_237110_(key("bonuses"),
                b.attack, b.critRate,
                String.format(Locale.ROOT, "%.2f",
                        b.elementSpellMult[QiElement.METAL.ordinal()]))
                .m_130940_(ChatFormatting.GOLD));
        // 半点数 → 展示（偶数=整数点）。
        long half = data.getNatalSwordInsightHalf();
        long next = nextThresholdHalf(tier);
        // A -1 from nextThresholdHalf marks the top tier, so the progress line shows no target.
        if (next < 0) {
            lines.add(Component.m_237110_(key("progress_max"), formatPoints(half))
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Shows the next threshold and the spell that tier unlocks. For example, at 150
            // half-points (ordinal 1) this reads 75 of 300 points, with the index-2 spell.
            lines.add(Component.m_237110_(key("progress"),
                    formatPoints(half), formatPoints(next),
                    spellForGrade(tier.ordinal() + 1).displayName())
                    .m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_237115_(key("milestones")).m_130940_(ChatFormatting.AQUA));
    }

    /** 半点数 → 点数文本（奇数带 ".5"）。 */
    public static String formatPoints(long half) {
        // An odd value adds ".5": 301 gives "150.5" and 300 gives "150".
        return (half & 1L) == 0L ? Long.toString(half / 2) : (half / 2) + ".5";
    }

    /** 本类 lang 节点的完整键。 */
    public static String key(String suffix) {
        return "progression.teldavo_cultivation.natal_sword." + suffix;
    }

    /** 本功法的成长策略。 */
    public static final GrowingTechnique GROWING = new GrowingTechnique() {
        // NPCs get a tier from their realm only; qiLayer and tribulations are ignored.
        @Override
        public ItemTier tier(CultivationData data) {
            return NatalSwordTechnique.tier(data);
        }

        @Override
        public ItemTier npcTier(Realm realm, long qiLayer, int tribulations) {
            return NatalSwordTechnique.npcTier(realm);
        }

        @Override
        public Technique.Bonus bonus(ItemTier tier) {
            return NatalSwordTechnique.bonus(tier);
        }
    };
}
