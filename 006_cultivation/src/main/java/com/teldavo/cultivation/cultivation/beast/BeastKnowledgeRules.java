/*
 * Decides which spells and techniques a beast gets from its lineage and cultivation realm, using
 * static rules with no shared state. Spells come from three sources, which spellIdsFor merges and
 * isBeastRepertoire checks against: the realm's automatic spells minus those the lineage skips,
 * lineage-exclusive spells unlocked at realm thresholds, and spells common to every beast.
 * Techniques are picked by walking item tiers downward from the realm's cap and drawing from each
 * tier with a java.util.Random seeded from a caller-given long. The same seed, realm and lineage
 * therefore always give the same list. Overloads without a lineage fall back to XUAN_WU for spells
 * and skip the lineage draw for techniques.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class BeastKnowledgeRules {
    private BeastKnowledgeRules() {
    }

    /**
     * Builds a new mutable list on every call, so callers may change it freely; a null realm or
     * lineage returns it empty. Within each lineage, spells are appended in the order of their
     * checks.
     */
    public static List<Spell> beastExclusiveSpellsFor(BeastLineage lineage, Realm realm) {
        List<Spell> result = new ArrayList<>();
        if (realm == null || lineage == null) {
            return result;
        }
        // Jiangshi-family lineages are handled before the switch and return early, so they never
        // reach a switch case, and their spells depend on JiangshiRules.stage rather than on
        // realm. For example, stage 4 gives DRAIN and POUNCE, and stage 6 or higher also adds
        // GUARD.
        if (JiangshiRules.family(lineage)) {
            int s = JiangshiRules.stage(lineage);
            result.add(Spell.JIANGSHI_DRAIN);
            if (s >= 2) {
                result.add(Spell.JIANGSHI_POUNCE);
            }
            if (s >= 6) {
                result.add(Spell.JIANGSHI_GUARD);
            }
            return result;
        }
        switch (lineage) {
            case BAISHE -> {
                // Only this delegation passes the realm along; the MOWU case below asks MowuRules
                // with the lineage alone, so realm does not change MOWU arts here.
                result.addAll(BaisheArts.learnedAt(realm));
            }
            case MOWU_NIE_NANG_RUSHOU,
                    MOWU_JIE_LIEZHUA,
                    MOWU_YANYI_LIAOMO,
                    MOWU_FUE_JITAI,
                    MOWU_SHIXUE_HUANCHONG,
                    MOWU_YUANHAI_JUMO,
                    MOWU_XUGUAN_YANMU,
                    MOWU_MINGZHONG_FUHAI,
                    MOWU_LIEJI_FUYUE,
                    MOWU_CHUILU_CHAOYAN -> {
                result.addAll(MowuRules.arts(lineage));
            }
            case TAOTIE, TAOTIE_KING -> {
                // Both taotie lineages get these two spells regardless of realm; only the king
                // adds birth and command.
                result.add(Spell.TAOTIE_GLUTTONY);
                result.add(Spell.TAOTIE_DEVOUR);
                if (lineage == BeastLineage.TAOTIE_KING) {
                    result.add(Spell.TAOTIE_BIRTH);
                    result.add(Spell.TAOTIE_COMMAND);
                }
            }
            case MAOYAO -> {
                // Some cases compare powerIndex and others compare ordinal, and every threshold is
                // inclusive, so a beast exactly at the named realm already has the spell.
                if (realm.powerIndex() >= Realm.QI_REFINING.powerIndex()) {
                    result.add(Spell.MAOYAO_GHOSTFIRE);
                }
            }
            case HUANGSHULANG -> {
                result.add(Spell.WEASEL_PETITION);
            }
            case QINGQIU_FOX -> {
                if (realm.ordinal() >= Realm.QI_REFINING.ordinal()) {
                    result.add(Spell.QINGQIU_FOXFIRE);
                }
                if (realm.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()) {
                    result.add(Spell.QINGQIU_TAIL_GUARD);
                }
                if (realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()) {
                    result.add(Spell.QINGQIU_FIRE_RAIN);
                }
            }
            case SHIYUAN_GUYAN -> {
                // 地行术无境界要求，始终可用。
                result.add(Spell.SHIYUAN_BURROW);
                if (realm.powerIndex() >= Realm.QI_REFINING.powerIndex()) {
                    result.add(Spell.SHIYUAN_GRASP);
                }
                if (realm.powerIndex() >= Realm.GOLDEN_CORE.powerIndex()) {
                    result.add(Spell.SHIYUAN_WHIP);
                }
                if (realm.powerIndex() >= Realm.SOUL_FORMATION.powerIndex()) {
                    result.add(Spell.SHIYUAN_BREACH);
                }
                // This last unlock is keyed on hasImmortalForce instead of a realm comparison, so
                // it follows whatever that method reports for the given realm.
                if (realm.hasImmortalForce()) {
                    result.add(Spell.SHIYUAN_BEAM);
                }
            }
            case XUAN_WU -> {
                if (realm.ordinal() >= Realm.QI_REFINING.ordinal()) {
                    result.add(Spell.MYSTIC_SHELL_GUARD);
                }
                if (realm.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()) {
                    result.add(Spell.DEMON_BLOOD_SURGE);
                }
                if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
                    result.add(Spell.TIDAL_SHOCKWAVE);
                }
            }
            case QINGLONG -> {
                if (realm.powerIndex() >= Realm.GOLDEN_CORE.powerIndex()) {
                    result.add(Spell.QINGLONG_WATER_BREATH);
                }
                if (realm.powerIndex() >= Realm.BODY_INTEGRATION.powerIndex()) {
                    result.add(Spell.QINGLONG_WATER_DRAGONS);
                }
                if (realm.powerIndex() >= Realm.TRIBULATION_TRANSCENDENCE.powerIndex()) {
                    // QINGLONG's top unlock reuses BAISHE_TEMPEST, so that spell can belong to
                    // more than one lineage.
                    result.add(Spell.BAISHE_TEMPEST);
                }
            }
            case XUAN_TING -> {
                // Each XUAN_TING threshold unlocks a group of spells at once rather than one spell
                // at a time.
                if (realm.ordinal() >= Realm.SOUL_FORMATION.ordinal()) {
                    result.add(Spell.RIVING_PEAK);
                    result.add(Spell.THUNDER_POUNCE);
                    result.add(Spell.QUAKE_ROAR);
                }
                if (realm.ordinal() >= Realm.BODY_INTEGRATION.ordinal()) {
                    result.add(Spell.XUANYU_THUNDER_CALL);
                    result.add(Spell.XUANYU_JADE_ARMOR);
                }
            }
            case SHUANG_YA -> {
                if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
                    result.add(Spell.FROST_HOWL);
                }
            }
            case JIN_YU -> {
                if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
                    result.add(Spell.EMBER_BURST);
                }
                if (realm.ordinal() >= Realm.NASCENT_SOUL.ordinal()) {
                    result.add(Spell.FIRE_RAIN);
                }
                if (realm.ordinal() >= Realm.SOUL_FORMATION.ordinal()) {
                    result.add(Spell.NIRVANA_PLUME);
                }
            }
            case TAI_BEI -> {
                if (realm.ordinal() >= Realm.QI_REFINING.ordinal()) {
                    result.add(Spell.MOSS_SEED_ENTANGLE);
                    result.add(Spell.MOSS_JADE_GUARD);
                    result.add(Spell.AMBER_EYE_SEEK);
                }
            }
            case XUAN_YUAN -> {
                if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
                    result.add(Spell.TIDAL_BURST);
                }
                if (realm.ordinal() >= Realm.NASCENT_SOUL.ordinal()) {
                    result.add(Spell.MOUNTAIN_SEAL);
                }
                if (realm.ordinal() >= Realm.SOUL_FORMATION.ordinal()) {
                    result.add(Spell.JADE_LANCES);
                }
            }
            case JIAO_REN -> {
                if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
                    result.add(Spell.CANGLAN_TORRENT);
                }
                if (realm.ordinal() >= Realm.NASCENT_SOUL.ordinal()) {
                    result.add(Spell.MOONTIDE_VEIL);
                }
                if (realm.ordinal() >= Realm.SOUL_FORMATION.ordinal()) {
                    result.add(Spell.JIAOZHU_TEARS);
                }
            }
            case QINGXIAO_YULIN -> {
                if (realm.ordinal() >= Realm.GOLDEN_CORE.ordinal()) {
                    result.add(Spell.QINGXIAO_HOWL);
                }
                if (realm.ordinal() >= Realm.NASCENT_SOUL.ordinal()) {
                    result.add(Spell.YULIN_HALO);
                }
                if (realm.ordinal() >= Realm.SOUL_FORMATION.ordinal()) {
                    result.add(Spell.TAYUN_QUAKE);
                }
            }
            // Lineages with no case here get no exclusive spells, only the automatic and common
            // ones.
            default -> {
            }
        }
        return result;
    }

    /** 未指定系时按玄武系处理。 */
    public static List<Spell> beastExclusiveSpellsFor(Realm realm) {
        // Gives exactly the XUAN_WU result, including an empty list for a null realm.
        return beastExclusiveSpellsFor(BeastLineage.XUAN_WU, realm);
    }

    /** 神识开窍阈值：元婴期。 */
    public static final Realm SPIRIT_UNLOCK_REALM = Realm.NASCENT_SOUL;

    /**
     * 所有系别共有的常驻术：基础攻击 / 跃 / 跃击，达到神识开窍阈值后再加神识开窍。
     */
    public static List<Spell> beastCommonSpellsFor(Realm realm) {
        List<Spell> result = new ArrayList<>();
        // A null realm yields no common spells at all, not even the basic attack.
        if (realm == null) {
            return result;
        }
        result.add(Spell.BEAST_BASIC_ATTACK);
        result.add(Spell.BEAST_LEAP);
        result.add(Spell.BEAST_LEAP_ATTACK);
        // Inclusive comparison, so a beast at NASCENT_SOUL itself already has SPIRIT_UNLOCK.
        if (realm.ordinal() >= SPIRIT_UNLOCK_REALM.ordinal()) {
            result.add(Spell.SPIRIT_UNLOCK);
        }
        return result;
    }

    // 泰北系不自动获得护体真气与个人灵盾。
    public static boolean skipsAutomaticSpell(BeastLineage lineage, Spell spell) {
        // Returns true only for TAI_BEI paired with one of these two spells; any other lineage,
        // including null, never skips anything.
        if (lineage == BeastLineage.TAI_BEI
                && (spell == Spell.QI_SHIELD || spell == Spell.PERSONAL_SPIRIT_SHIELD)) {
            return true;
        }
        return false;
    }

    public static List<String> spellIdsFor(BeastLineage lineage, Realm realm) {
        // The LinkedHashSet drops an id that appears in more than one source and keeps the
        // first-seen order: automatic spells, then exclusive, then common.
        Set<String> ids = new LinkedHashSet<>();
        // 境界自动术，排除本系跳过的。
        for (Spell spell : Spell.realmAutomaticSpellsFor(realm)) {
            if (skipsAutomaticSpell(lineage, spell)) {
                continue;
            }
            ids.add(spell.id());
        }
        for (Spell spell : beastExclusiveSpellsFor(lineage, realm)) {
            ids.add(spell.id());
        }
        // 兽共有常驻术（基础攻击 / 跃 / 跃击 / 神识开窍）
        for (Spell spell : beastCommonSpellsFor(realm)) {
            ids.add(spell.id());
        }
        // List.copyOf gives an unmodifiable list, unlike the mutable lists returned by the helpers
        // above.
        return List.copyOf(ids);
    }

    /** 判断该术是否属于该兽应有的术：未被跳过的境界自动术、兽专属术或兽共有常驻术。 */
    public static boolean isBeastRepertoire(BeastLineage lineage, Realm realm, Spell spell) {
        // A null lineage is allowed here: it skips nothing and has no exclusive spells, so only
        // automatic and common spells count.
        if (spell == null || realm == null) {
            return false;
        }
        // Uses the same three sources as spellIdsFor, so a spell passes this check exactly when
        // its id would be in that list; the comparison is by Spell constant, not by id string.
        if (Spell.isRealmAutomaticSpellForRealm(spell, realm) && !skipsAutomaticSpell(lineage, spell)) {
            return true;
        }
        return beastExclusiveSpellsFor(lineage, realm).contains(spell)
                || beastCommonSpellsFor(realm).contains(spell);
    }

    public static List<String> spellIdsFor(Realm realm) {
        // Same XUAN_WU fallback as the spell-list overload without a lineage.
        return spellIdsFor(BeastLineage.XUAN_WU, realm);
    }

    /**
     * 不带血脉的重载。
     */
    public static List<Technique> techniquesFor(Realm realm, long uuidSeed) {
        return techniquesFor(realm, uuidSeed, null);
    }

    /**
     * 从境界对应的品阶上限起逐档向下，每档按种子抽一本兽道功法；
     * 给出血脉时，该档若有本血脉功法，再另抽一本。
     */
    public static List<Technique> techniquesFor(Realm realm, long uuidSeed, BeastLineage lineage) {
        List<Technique> result = new ArrayList<>();
        // Null and MORTAL realms get no techniques and never look up a tier cap.
        if (realm == null || realm == Realm.MORTAL) {
            return result;
        }
        ItemTier capTier = CultivationRandomPools.techniqueTierForRealm(realm);
        ItemTier[] tiers = ItemTier.values();
        // Walks from the cap tier down to ordinal 0 inclusive, so results run from the highest
        // tier to the lowest. For example, a cap at ordinal 2 visits tiers 2, 1 and 0 and returns
        // at most six techniques, one general and one lineage pick per tier.
        for (int i = capTier.ordinal(); i >= 0; i--) {
            List<Technique> pool = beastTechniquesOfTier(tiers[i]);
            if (!pool.isEmpty()) {
                // Each tier gets its own Random seeded with uuidSeed XOR a constant times (i + 1).
                // The +1 keeps tier 0 from multiplying by zero, which would leave the seed equal
                // to uuidSeed. A fresh Random per tier means a tier with an empty pool does not
                // shift the picks of other tiers.
                java.util.Random random = new java.util.Random(uuidSeed ^ (0x9E3779B97F4A7C15L * (i + 1)));
                result.add(pool.get(random.nextInt(pool.size())));
            }
            // 给出血脉且该档有本血脉功法时另加一本。
            if (lineage != null) {
                List<Technique> lineagePool = lineageTechniquesOfTier(tiers[i], lineage);
                if (!lineagePool.isEmpty()) {
                    java.util.Random lineageRandom = new java.util.Random(
                            uuidSeed ^ (LINEAGE_DRAW_SALT * (i + 1)));
                    result.add(lineagePool.get(lineageRandom.nextInt(lineagePool.size())));
                }
            }
        }
        return result;
    }

    /**
     * Scans every Technique in declaration order, so the order of the pool, and with it which
     * technique a given index picks, follows that declaration. Lineage arts are left out here, so
     * they only enter through lineageTechniquesOfTier.
     */
    public static List<Technique> beastTechniquesOfTier(ItemTier tier) {
        List<Technique> result = new ArrayList<>();
        for (Technique t : Technique.values()) {
            if (t.isBeastDao() && !t.isLineageArt() && t.tier() == tier) {
                result.add(t);
            }
        }
        return result;
    }

    /** 同档且 lineageTag 命中目标血脉的功法。 */
    public static List<Technique> lineageTechniquesOfTier(ItemTier tier, BeastLineage lineage) {
        List<Technique> result = new ArrayList<>();
        // The early return matters: without it, techniques whose lineageTag is null would match a
        // null lineage. Unlike the general pool, this filter does not check isBeastDao.
        if (lineage == null) {
            return result;
        }
        for (Technique t : Technique.values()) {
            if (t.lineageTag() == lineage && t.tier() == tier) {
                result.add(t);
            }
        }
        return result;
    }

    // 血脉功法抽取用的种子盐，与普通兽道功法抽取的盐不同。
    private static final long LINEAGE_DRAW_SALT = 0xC2B2AE3D27D4EB4FL;
}
