/*
 * Decides whether a caster's cultivation data lets them learn or cast a given spell. learnBlocker
 * and castBlocker each run an ordered chain of gates and return the message of the first gate that
 * fails, or empty when all pass; canLearn and canCast only test that result for emptiness. Both
 * chains share the race gates in corpseSpellRaceBlocker and the demon-blood test in
 * isDemonBloodedFor. Missing data counts as blocked for race-exclusive spells and for demon-blood
 * spells, and as allowed for everything else. Only learning applies the human-arts gate, and only
 * casting applies the beast-exclusive gates.
 */
package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 施法者对<strong>特定法术</strong>的前置判定：学习 / 释放。
 */
public final class SpellPrerequisites {

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private SpellPrerequisites() {}

    /**
     * 是否"已沾过妖血"（不限法术档）。
     *
     * @param data 施法者 {@link CultivationData}（可为 {@code null} → 当"未沾"）
     * @return 已沾妖血 {@code true}
     */
    public static boolean isDemonBlooded(@Nullable CultivationData data) {
        // A null tier skips the tier comparison, so any essence unlock at all counts.
        return isDemonBloodedFor(data, null);
    }

    /**
     * 是否已沾妖血且够得上目标法术档。三层，任一即 true：
     * <ol>
     *   <li>半妖体质：{@link Physique#isHalfDemon()}；</li>
     *   <li>妖族种族：{@link #isDemonRace(CultivationData)}；</li>
     *   <li>血精解锁档：{@link CultivationData#getEssenceUnlockTier()} ≥ 目标档（{@code -1} 即从未吃过，锁）。</li>
     * </ol>
     *
     * @param data 施法者 {@link CultivationData}（可为 {@code null} → 当"未沾"）
     * @param tier 目标法术档；{@code null} 仅判是否已沾
     * @return 已沾妖血且吃过 ≥tier 档血精 {@code true}
     */
    public static boolean isDemonBloodedFor(@Nullable CultivationData data, @Nullable ItemTier tier) {
        if (data == null) return false;
        Physique p = data.getPhysique();
        // Half-demon physique and demon race both pass before the essence tier is read, so these
        // casters are never limited by tier.
        if (p != null && p.isHalfDemon()) return true;
        if (isDemonRace(data)) return true;
        int got = data.getEssenceUnlockTier();
        // A negative unlock tier means no blood essence was ever eaten, which blocks every tier.
        if (got < 0) return false;
        if (tier != null) {
            int needed = tier.ordinal();
            // The unlock tier is compared with the ordinal of the spell's tier: an unlock tier of
            // 1 passes a tier with ordinal 1 or 0, but fails one with ordinal 2.
            return got >= needed;
        }
        return true;
    }

    /**
     * 妖族种族判定。
     *
     * @param data 施法者{@link CultivationData}（可为 {@code null} → false）
     * @return 是妖族种族 {@code true}（HALF_DEMON / DEMON）
     */
    public static boolean isDemonRace(@Nullable CultivationData data) {
        // Both HALF_DEMON and DEMON count here, unlike humanArtsBlocked and demonRaceOnlyBlocked,
        // which look only at DEMON.
        return data != null && (data.getRace() == Race.HALF_DEMON || data.getRace() == Race.DEMON);
    }

    /**
     * 人类道法闸：{@link BloodEssenceRules#humanArtsUnlocked} 已放开该法术档则不拦，
     * 否则按种族 / 人形 / 血统 / 境界判定。
     */
    public static boolean humanArtsBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        // With no data nothing is blocked, which differs from the race-only gates below; those
        // block on null.
        if (data == null) return false;
        // The unlock check runs before any race test, so an unlocked tier lifts the gate even for
        // a demon in original form.
        if (spell != null && BloodEssenceRules.humanArtsUnlocked(data, spell.tier())) return false;
        return humanArtsBlocked(data.getRace(), data.isHumanForm(), data.getBloodline(), data.getRealm(), spell);
    }

    /**
     * 无状态版：仅妖族原形拦人类道法；本命剑术、妖血/兽类专属术、尸道术与所属兽类传承内的法术不拦。
     */
    public static boolean humanArtsBlocked(@Nullable Race race, boolean humanForm,
                                           @Nullable BeastLineage lineage,
                                           @Nullable Realm realm, @Nullable Spell spell) {
        // Natal sword arts pass for every race and form, even before the race is examined.
        if (spell == null || spell.isNatalSwordArt()) return false;
        // 只有妖族原形受拦，人形照常修习。
        if (race != Race.DEMON || humanForm) return false;
        if (spell.isBeastOrDemonBloodExclusive()) return false;
        if (spell.isCorpseChannelSpell()) return false;
        // Whatever is still left is blocked unless it belongs to the beast repertoire for this
        // lineage at this realm.
        return !BeastKnowledgeRules.isBeastRepertoire(lineage, realm, spell);
    }

    /**
     * 妖族入门修法（{@link Spell#DEMON_TRANSFORMATION 化身} / {@link Spell#TUN_SHI_BEN_YUAN 吞食本源}）
     * 妖族种族专属闸：非 {@link Race#DEMON} 或 data==null 即拦。非这两术返 false。
     */
    public static boolean demonRaceOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        // Only these two spells are gated; every other spell returns false right away.
        if (spell != Spell.DEMON_TRANSFORMATION && spell != Spell.TUN_SHI_BEN_YUAN) return false;
        // Null data blocks, because race cannot be proven.
        if (data == null) return true;
        return data.getRace() != Race.DEMON;
    }

    /**
     * 人族修法（{@link Spell#DUO_JI_SHU 夺机术}）拦截：与 {@link #demonRaceOnlyBlocked} 对偶，妖族不学。
     * data==null→按禁判。非该术返 false。
     */
    public static boolean humanOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        if (spell != Spell.DUO_JI_SHU) return false;
        if (data == null) return true;
        // The reverse of the demon gate: only DEMON is refused, so half-demons may still learn
        // this spell.
        return data.getRace() == Race.DEMON;
    }

    /**
     * {@link Spell#HUAN_XUE_DA_FA} 仅限带兽类血统的种族（妖 / 半妖）。data==null→按禁判。非该术返 false。
     */
    public static boolean demonOrHalfDemonOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        if (spell != Spell.HUAN_XUE_DA_FA) return false;
        if (data == null) return true;
        // The rule is read from the race itself through hasBeastBloodline, not from a fixed list
        // of races.
        return !data.getRace().hasBeastBloodline();
    }

    /** 尸道相关法术的种族闸，学习与施法共用；被拦时返回提示文案。 */
    private static Optional<Component> corpseSpellRaceBlocker(@Nullable CultivationData data, Spell spell) {
        // Checks run human-only first, then beast-bloodline, then devour; the first match wins.
        // Without data the plain display name is used, since no realm is known.
        if (humanOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.human_race_locked",
                    data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
        }
        if (demonOrHalfDemonOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.demon_or_half_race_locked",
                    data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
        }
        // Only TUN_SHI_BEN_YUAN is caught here. DEMON_TRANSFORMATION falls through to the later
        // demonRaceOnlyBlocked step, which uses a different message.
        if (spell == Spell.TUN_SHI_BEN_YUAN && demonRaceOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.demon_devour_locked",
                    data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
        }
        return Optional.empty();
    }

    public static boolean canLearn(@Nullable CultivationData data, @Nullable Spell spell) {
        // True exactly when learnBlocker finds no blocking reason.
        return learnBlocker(data, spell).isEmpty();
    }

    /**
     * 学习阶段的 spell-only 硬拦截；被拦时返回可直接展示的用户文案。
     */
    public static Optional<Component> learnBlocker(@Nullable CultivationData data, @Nullable Spell spell) {
        // The maid-only and MengPo-only checks run before the null check on spell, so they apply
        // whatever the data is.
        if (spell != null && spell.isMaidExclusive()) {
            return Optional.of(Component.m_237115_("maid.teldavo_cultivation.exclusive"));
        }
        if (spell != null && spell.isMengPoExclusive()) {
            return Optional.of(Component.m_237115_("message.teldavo_cultivation.mengpo.exclusive"));
        }
        if (spell == null) return Optional.empty();
        // WEASEL_PETITION needs a DEMON of the HUANGSHULANG bloodline; null data fails.
        if (spell == Spell.WEASEL_PETITION
                && (data == null
                || data.getRace() != Race.DEMON
                || data.getBloodline() != BeastLineage.HUANGSHULANG)) {
            return Optional.of(Component.m_237115_(
                    "weasel.teldavo_cultivation.exclusive"));
        }
        Optional<Component> corpseGate = corpseSpellRaceBlocker(data, spell);
        if (corpseGate.isPresent()) {
            return corpseGate;
        }
        // From here on, missing data blocks only demon-blood spells; every other spell passes
        // because no further check can run.
        if (data == null) {
            return spell.isDemonBloodSpell()
                    ? Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.demon_blood_locked",
                    spell.displayName()))
                    : Optional.empty();
        }
        // SOUL_HOOK needs either a ghost cultivator or a soul state; either one is enough.
        if (spell == Spell.SOUL_HOOK && !data.isGhostCultivator() && !data.isSoulState()) {
            return Optional.of(Component.m_237115_(
                    "message.teldavo_cultivation.soul_hook_spell.requirement"));
        }
        if (demonRaceOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.demon_race_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        // The required tier is the spell's own tier, so higher-tier demon-blood spells need a
        // higher essence unlock.
        if (spell.isDemonBloodSpell() && !isDemonBloodedFor(data, spell.tier())) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.demon_blood_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        // The human-arts gate runs last and only when learning; castBlocker does not apply it.
        if (humanArtsBlocked(data, spell)) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.human_arts_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        return Optional.empty();
    }

    /**
     * 施法阶段的 spell-only 硬拦截；被拦时返回可直接展示的用户文案。
     */
    public static Optional<Component> castBlocker(@Nullable CultivationData data, @Nullable Spell spell) {
        // Only the maid-only check comes before the null check when casting; castBlocker has no
        // MengPo check.
        if (spell != null && spell.isMaidExclusive()) {
            return Optional.of(Component.m_237115_("maid.teldavo_cultivation.exclusive"));
        }
        if (spell == null) return Optional.empty();
        if (spell == Spell.WEASEL_PETITION
                && (data == null
                || data.getRace() != Race.DEMON
                || data.getBloodline() != BeastLineage.HUANGSHULANG)) {
            return Optional.of(Component.m_237115_(
                    "weasel.teldavo_cultivation.exclusive"));
        }
        Optional<Component> corpseGate = corpseSpellRaceBlocker(data, spell);
        if (corpseGate.isPresent()) {
            return corpseGate;
        }
        if (data == null) {
            return spell.isDemonBloodSpell()
                    ? Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.cast.demon_blood_locked",
                    spell.displayName()))
                    : Optional.empty();
        }
        // A DEMON with no bloodline gets its own message, before the general beast-exclusive gate
        // below.
        if (spell.isBeastExclusive() && data.getRace() == Race.DEMON
                && data.getBloodline() == null) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.cast.bloodline_missing",
                    spell.displayNameForRealm(data.getRealm())));
        }
        // Beast-exclusive spells need a DEMON in original form; other races, or a demon in human
        // form, are refused.
        if (spell.isBeastExclusive()
                && (data.getRace() != Race.DEMON || data.isHumanForm())) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.cast.beast_exclusive_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        // This reuses the learning-stage message key.
        if (demonRaceOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.learning.demon_race_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        if (spell.isDemonBloodSpell() && !isDemonBloodedFor(data, spell.tier())) {
            return Optional.of(Component.m_237110_(
                    "message.teldavo_cultivation.cast.demon_blood_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        return Optional.empty();
    }

    public static boolean canCast(@Nullable CultivationData data, @Nullable Spell spell) {
        // True exactly when castBlocker finds no blocking reason.
        return castBlocker(data, spell).isEmpty();
    }
}
