/*
 * Decides whether a player's cultivation data lets them learn or cast a spell, returning the first
 * failing rule as a chat message keyed by a translation string. learnBlocker and castBlocker run
 * ordered chains of race, bloodline, form and demon-blood gates, and both share
 * corpseSpellRaceBlocker for race-locked arts. canLearn and canCast only test whether a message
 * came back. Because the first match wins, reordering the checks changes which message a player
 * sees. With null data the chains still refuse race-, bloodline- and demon-blood-locked spells,
 * and their messages use the plain display name because no realm is known.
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

public final class SpellPrerequisites {
    private SpellPrerequisites() {
    }

    public static boolean isDemonBlooded(@Nullable CultivationData data) {
        return isDemonBloodedFor(data, null);
    }

    /**
     * A half-demon physique or a demon race qualifies at any tier. Otherwise the essence unlock
     * tier must be at least zero, and when a tier is given it must reach that tier's ordinal:
     * unlocked 2 passes for ordinal 2 but fails for ordinal 3. A null tier accepts any unlocked
     * level.
     */
    public static boolean isDemonBloodedFor(@Nullable CultivationData data, @Nullable ItemTier tier) {
        if (data == null) {
            return false;
        }
        Physique p = data.getPhysique();
        if (p != null && p.isHalfDemon()) {
            return true;
        }
        if (isDemonRace(data)) {
            return true;
        }
        int unlocked = data.getEssenceUnlockTier();
        if (unlocked < 0) {
            return false;
        }
        return tier == null || unlocked >= tier.ordinal();
    }

    public static boolean isDemonRace(@Nullable CultivationData data) {
        return data != null && (data.getRace() == Race.HALF_DEMON || data.getRace() == Race.DEMON);
    }

    public static boolean humanArtsBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        if (data == null) {
            return false;
        }
        // An essence unlock covering the spell's tier lifts the restriction before the race and
        // form rules are consulted; a null spell skips this step, and the overload then returns
        // false.
        if (spell != null && BloodEssenceRules.humanArtsUnlocked(data, spell.tier())) {
            return false;
        }
        return humanArtsBlocked(data.getRace(), data.isHumanForm(), data.getBloodline(), data.getRealm(), spell);
    }

    /**
     * 妖族本相（未化形）下，不在本族兽系谱系内的法术被屏蔽。
     */
    public static boolean humanArtsBlocked(@Nullable Race race, boolean humanForm, @Nullable BeastLineage lineage,
                                           @Nullable Realm realm, @Nullable Spell spell) {
        if (spell == null || spell.isNatalSwordArt()) {
            return false; // 本命剑法在任何形态下都不受此限制
        }
        if (race != Race.DEMON || humanForm) {
            return false;
        }
        // 兽系或妖血专属法术不受屏蔽
        if (spell.isBeastOrDemonBloodExclusive()) {
            return false;
        }
        // 尸修引渠类法术不受屏蔽
        if (spell.isCorpseChannelSpell()) {
            return false;
        }
        // Only a demon in beast form casting an ordinary spell reaches this line, and it is
        // blocked unless the spell belongs to its lineage's repertoire at this realm.
        return !BeastKnowledgeRules.isBeastRepertoire(lineage, realm, spell);
    }

    /**
     * Restricts DEMON_TRANSFORMATION and TUN_SHI_BEN_YUAN to the demon race, and null data counts
     * as blocked; every other spell passes.
     */
    public static boolean demonRaceOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        if (spell != Spell.DEMON_TRANSFORMATION && spell != Spell.TUN_SHI_BEN_YUAN) {
            return false;
        }
        return data == null || data.getRace() != Race.DEMON;
    }

    /**
     * Only DUO_JI_SHU is gated, and it is refused to demons and to missing data.
     */
    public static boolean humanOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        if (spell != Spell.DUO_JI_SHU) {
            return false;
        }
        return data == null || data.getRace() == Race.DEMON;
    }

    /**
     * Only HUAN_XUE_DA_FA is gated, and it needs a race with a beast bloodline.
     */
    public static boolean demonOrHalfDemonOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
        if (spell != Spell.HUAN_XUE_DA_FA) {
            return false;
        }
        return data == null || !data.getRace().hasBeastBloodline();
    }

    /**
     * Race gates shared by learning and casting. TUN_SHI_BEN_YUAN is caught here with its own
     * devour message, so the later demonRaceOnlyBlocked checks in learnBlocker and castBlocker can
     * only fire for DEMON_TRANSFORMATION.
     */
    private static Optional<Component> corpseSpellRaceBlocker(@Nullable CultivationData data, Spell spell) {
        if (humanOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.human_race_locked",
                    data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
        }
        if (demonOrHalfDemonOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_or_half_race_locked",
                    data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
        }
        if (spell == Spell.TUN_SHI_BEN_YUAN && demonRaceOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_devour_locked",
                    data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
        }
        return Optional.empty();
    }

    public static Optional<Component> learnBlocker(@Nullable CultivationData data, @Nullable Spell spell) {
        // MengPo-exclusive spells are refused to every player, before the null check.
        if (spell != null && spell.isMengPoExclusive()) {
            return Optional.of(Component.m_237115_("message.teldavo_cultivation.mengpo.exclusive"));
        }
        if (spell == null) {
            return Optional.empty();
        }
        // WEASEL_PETITION requires a demon of the HUANGSHULANG bloodline, so null data fails here
        // too.
        if (spell == Spell.WEASEL_PETITION
                && (data == null || data.getRace() != Race.DEMON || data.getBloodline() != BeastLineage.HUANGSHULANG)) {
            return Optional.of(Component.m_237115_("weasel.teldavo_cultivation.exclusive"));
        }
        Optional<Component> corpseGate = corpseSpellRaceBlocker(data, spell);
        if (corpseGate.isPresent()) {
            return corpseGate;
        }
        if (data == null) {
            return spell.isDemonBloodSpell()
                    ? Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_blood_locked", spell.displayName()))
                    : Optional.empty();
        }
        // SOUL_HOOK needs either ghost cultivation or a soul state.
        if (spell == Spell.SOUL_HOOK && !data.isGhostCultivator() && !data.isSoulState()) {
            return Optional.of(Component.m_237115_("message.teldavo_cultivation.soul_hook_spell.requirement"));
        }
        if (demonRaceOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_race_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        // A half-demon or demon passes at any tier, while others need an essence unlock that
        // reaches the spell's tier.
        if (spell.isDemonBloodSpell() && !isDemonBloodedFor(data, spell.tier())) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_blood_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        if (humanArtsBlocked(data, spell)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.human_arts_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        return Optional.empty();
    }

    public static boolean canLearn(@Nullable CultivationData data, @Nullable Spell spell) {
        return learnBlocker(data, spell).isEmpty();
    }

    /**
     * Repeats the learning race and demon-blood gates and adds beast-exclusive form checks. A
     * spell that was learned can therefore still be refused at cast time once the player's race,
     * bloodline or form no longer fits.
     */
    public static Optional<Component> castBlocker(@Nullable CultivationData data, @Nullable Spell spell) {
        if (spell == null) {
            return Optional.empty();
        }
        if (spell == Spell.WEASEL_PETITION
                && (data == null || data.getRace() != Race.DEMON || data.getBloodline() != BeastLineage.HUANGSHULANG)) {
            return Optional.of(Component.m_237115_("weasel.teldavo_cultivation.exclusive"));
        }
        Optional<Component> corpseGate = corpseSpellRaceBlocker(data, spell);
        if (corpseGate.isPresent()) {
            return corpseGate;
        }
        if (data == null) {
            return spell.isDemonBloodSpell()
                    ? Optional.of(Component.m_237110_("message.teldavo_cultivation.cast.demon_blood_locked", spell.displayName()))
                    : Optional.empty();
        }
        // A demon with no bloodline gets this message first; the next check then covers non-demons
        // and demons in human form.
        if (spell.isBeastExclusive() && data.getRace() == Race.DEMON && data.getBloodline() == null) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.cast.bloodline_missing",
                    spell.displayNameForRealm(data.getRealm())));
        }
        if (spell.isBeastExclusive() && (data.getRace() != Race.DEMON || data.isHumanForm())) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.cast.beast_exclusive_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        if (demonRaceOnlyBlocked(data, spell)) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.learning.demon_race_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        if (spell.isDemonBloodSpell() && !isDemonBloodedFor(data, spell.tier())) {
            return Optional.of(Component.m_237110_("message.teldavo_cultivation.cast.demon_blood_locked",
                    spell.displayNameForRealm(data.getRealm())));
        }
        return Optional.empty();
    }

    public static boolean canCast(@Nullable CultivationData data, @Nullable Spell spell) {
        return castBlocker(data, spell).isEmpty();
    }
}
