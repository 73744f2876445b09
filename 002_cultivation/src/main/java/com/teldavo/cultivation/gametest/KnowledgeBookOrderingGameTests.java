/*
 * Game tests that check the ordered technique and spell book lists in ModItems run from lowest to
 * highest tier, and that each spell using the compact factory tooltip renders the expected lines
 * both in its own tooltip and on its book's hover text. knowledgeBooksAreTierSorted runs
 * assertTierSorted on both book lists and then the tooltip contract. That contract takes its
 * expected translation keys from fix05TooltipTranslationKeys, which builds them with factoryKeys.
 * It compares that key map with the spells whose usesFactoryCompactTooltip is true, then walks
 * each spell's lines through the position-line and content-line helpers. An offset is passed
 * because the GUI tooltip starts with a name line and the book hover does not.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Verifies that knowledge books remain ordered from lowest to highest tier. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class KnowledgeBookOrderingGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private KnowledgeBookOrderingGameTests() {}

    /**
     * Reads registry items and spell data only; the named structure template supplies the test
     * area but no placed blocks are inspected.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void knowledgeBooksAreTierSorted(GameTestHelper helper) {
        assertTierSorted(helper, "Technique books", ModItems.orderedTechniqueBookItems());
        assertTierSorted(helper, "Spell books", ModItems.orderedSpellBookItems());
        assertFix03FactoryTooltipContract(helper);
        helper.m_177412_();
    }

    /**
     * Checks one spell at a time against its expected key list, first in the spell's own tooltip
     * and then in its book's hover text, so both renderings must agree on position and content
     * lines.
     */
    private static void assertFix03FactoryTooltipContract(GameTestHelper helper) {
        // Each expected list is the desc key plus the suffix keys, so its size is the number of
        // content lines a tooltip must show.
        Map<Spell, List<String>> expected = fix05TooltipTranslationKeys();
        helper.m_246336_(expected.size() == 28,
                "FIX-05 must cover the exact 28-spell factory union (v0.1.1270 retired Four Seas Upheaval)");
        // Scanning every Spell value and comparing whole sets fails in both directions: a spell
        // flagged as compact with no expected keys, or an expected spell that is not flagged.
        EnumSet<Spell> productionCompact = EnumSet.noneOf(Spell.class);
        for (Spell spell : Spell.values()) {
            if (spell.usesFactoryCompactTooltip()) productionCompact.add(spell);
        }
        helper.m_246336_(productionCompact.equals(expected.keySet()),
                "Production compact-tooltip set must exactly match FIX-03 scope");
        // Books are indexed by spell so each expected spell can find its book; if two books shared
        // a spell, the later one in the ordered list would replace the earlier.
        Map<Spell, SpellBookItem> books = new EnumMap<>(Spell.class);
        for (Item item : ModItems.orderedSpellBookItems()) {
            if (item instanceof SpellBookItem book) books.put(book.spell(), book);
        }
        for (Map.Entry<Spell, List<String>> entry : expected.entrySet()) {
            Spell spell = entry.getKey();
            List<String> keys = entry.getValue();
            // GUI layout is name at index 0, position at 1, content from 2 on.
            List<Component> spellLines = spell.tooltipLines(false);
            // For LIGHTNING_ARC the keys are desc, chain, decay and nums, so 4 plus name and
            // position gives 6 lines; 1 desc plus 2 to 5 suffixes keeps every expected spell
            // between 5 and 8.
            helper.m_246336_(spellLines.size() == keys.size() + 2 && spellLines.size() <= 8,
                    spell.id() + " GUI tooltip must be name plus position plus 3-6 moderate lines");
            assertFactoryPositionLine(helper, spell, spellLines.get(1));
            assertFactoryContentLines(helper, spell, keys, spellLines, 2);
            SpellBookItem book = books.get(spell);
            helper.m_246336_(book != null,
                    spell.id() + " must have a registered spell book for hover validation");
            // The hover list has no name line, so position sits at index 0 and content starts at
            // 1.
            List<Component> bookLines = new ArrayList<>();
            book.m_7373_(new ItemStack(book), null, bookLines, TooltipFlag.Default.f_256752_);
            // Only a spell whose tier needs a realm above MORTAL gets the extra
            // learning-requirement line.
            int realmRequirementLines =
                    RealmLearningRules.requiredRealmForSpellTier(spell.tier()) == Realm.MORTAL ? 0 : 1;
            // For LIGHTNING_ARC with a non-Mortal requirement this expects 4 content lines plus
            // position plus 1, which is 6.
            helper.m_246336_(
                    bookLines.size() == keys.size() + 1 + realmRequirementLines && bookLines.size() <= 8,
                    spell.id() + " book hover must add exactly one non-Mortal realm requirement");
            assertFactoryPositionLine(helper, spell, bookLines.get(0));
            assertFactoryContentLines(helper, spell, keys, bookLines, 1);
            if (realmRequirementLines == 1) {
                // The requirement must be the last line, after all content lines, and is found by
                // its translation key in the component's toString output.
                helper.m_246336_(bookLines.get(bookLines.size() - 1).toString()
                        .contains("tooltip.teldavo_cultivation.learning.realm_requirement"),
                        spell.id() + " final book line must be the learning-realm requirement");
            }
        }
    }

    /**
     * toString on the component is searched for translation keys, while getString gives the
     * rendered text used for the indentation check.
     */
    private static void assertFactoryPositionLine(
            GameTestHelper helper, Spell spell, Component position) {
        String debug = position.toString();
        helper.m_246336_(!position.getString().startsWith(" "),
                spell.id() + " compact position must not consume width with indentation");
        String pathKey = "spell_path.teldavo_cultivation.blood_path";
        helper.m_246336_(debug.contains("spell_element.teldavo_cultivation." + spell.element().id())
                && debug.contains("item_tier.teldavo_cultivation." + spell.tier().id())
                && debug.contains("spell_type.teldavo_cultivation." + spell.type().id()),
                spell.id() + " position must inline localized element, tier, and type");
        // Counting rather than a contains check also fails when the Blood Path key appears twice.
        int pathCount = countOccurrences(debug, pathKey);
        // Expects 1 when the spell has BLOOD_PATH and 0 otherwise.
        helper.m_246336_(pathCount == (spell.hasPath(SpellPath.BLOOD_PATH) ? 1 : 0),
                spell.id() + " position must contain Blood Path exactly when formally tagged");
    }

    /**
     * Line i of the key list is compared with the component at offset plus i, so the caller's
     * offset decides whether a name line is skipped.
     */
    private static void assertFactoryContentLines(GameTestHelper helper, Spell spell,
            List<String> keys, List<Component> lines, int offset) {
        for (int index = 0; index < keys.size(); index++) {
            Component line = lines.get(offset + index);
            String debug = line.toString();
            helper.m_246336_(!line.getString().startsWith(" "),
                    spell.id() + " compact line " + index + " must not consume width with indentation");
            helper.m_246336_(debug.contains(keys.get(index)),
                    spell.id() + " compact line " + index + " must use translation key " + keys.get(index));
            // Keys under these prefixes mark the section headers and cast text that compact
            // tooltips must leave out.
            helper.m_246336_(!debug.contains("tooltip.teldavo_cultivation.section")
                    && !debug.contains("spell.teldavo_cultivation.cast."),
                    spell.id() + " compact body must not restore legacy sections or cast prose");
        }
    }

    /**
     * Map.ofEntries rejects duplicate spells and yields an immutable map whose iteration order is
     * unspecified, so the per-spell checks may run in any order.
     */
    private static Map<Spell, List<String>> fix05TooltipTranslationKeys() {
        return Map.ofEntries(
                Map.entry(Spell.LIGHTNING_ARC, factoryKeys("lightning_arc", "chain", "decay", "nums")),
                Map.entry(Spell.FLAME_DASH, factoryKeys("flame_dash", "trail", "self", "nums")),
                Map.entry(Spell.VERDANT_BIND, factoryKeys("verdant_bind", "detail", "counter", "nums")),
                Map.entry(Spell.WATER_PRISON, factoryKeys("water_prison", "detail", "counter", "nums")),
                Map.entry(Spell.GLACIAL_WALL, factoryKeys("glacial_wall", "detail", "counter", "nums")),
                Map.entry(Spell.MAGNETIC_REVERSAL, factoryKeys(
                    "magnetic_reversal", "detail", "detail2", "counter", "nums")),
                Map.entry(Spell.THUNDER_BLINK, factoryKeys("thunder_blink", "strike", "detail", "nums")),
                Map.entry(Spell.BLOOD_FLAME_RAIMENT, factoryKeys(
                    "blood_flame_raiment", "bonuses", "blood_cost", "recast")),
                Map.entry(Spell.MIRROR_WATER_CLONE, factoryKeys(
                    "mirror_water_clone", "trigger", "swap", "barrier", "nums")),
                Map.entry(Spell.FROST_MIRROR_ARMOR, factoryKeys(
                    "frost_mirror_armor", "pool_duration", "break_reflection", "nums")),
                Map.entry(Spell.PARASITE_SPIRIT_SEED, factoryKeys(
                    "parasite_spirit_seed", "trigger", "fifth_bloom", "expiry")),
                Map.entry(Spell.SPIRIT_ALTAR, factoryKeys(
                    "spirit_altar", "owner_bonus", "contested", "nums")),
                Map.entry(Spell.SPELL_REFLECTION, factoryKeys(
                    "spell_reflection", "window_hold", "release", "recast_rule")),
                Map.entry(Spell.RUNE_THUNDER_TRAP, factoryKeys(
                    "rune_thunder_trap", "arming", "blast", "counter", "nums")),
                Map.entry(Spell.WOODEN_GUARDIAN, factoryKeys(
                    "wooden_guardian", "priorities", "attack", "nums")),
                Map.entry(Spell.PERMAFROST_DOMAIN, factoryKeys(
                    "permafrost_domain", "chill_cycle", "freeze_cycle", "upkeep", "counter")),
                Map.entry(Spell.TIDE_OF_RENEWAL, factoryKeys(
                    "tide_of_renewal", "renewal", "allies", "nums")),
                Map.entry(Spell.NINE_HEAVENS_THUNDER_PRISON, factoryKeys(
                    "nine_heavens_thunder_prison", "escalation", "warning_dodge",
                    "rulings", "nums")),
                Map.entry(Spell.FIVE_PEAKS_SEAL, factoryKeys(
                    "five_peaks_seal", "fall_contact", "absorption", "fusion",
                    "rulings", "nums")),
                Map.entry(Spell.KUNLUN_SACRED_TREE, factoryKeys(
                    "kunlun_sacred_tree", "growth_roots", "manual_targeting",
                    "target_marker", "root_strike", "nums")),
                Map.entry(Spell.GLACIER_BURIAL, factoryKeys(
                    "glacier_burial", "channel", "living_freeze", "terrain_snow",
                    "rulings", "nums")),
                Map.entry(Spell.TAISHANG_LIFE_BALANCE, factoryKeys(
                    "taishang_life_balance", "link", "hold", "nums")),
                Map.entry(Spell.BLOODTHIRST_CURSE, factoryKeys(
                    "bloodthirst_curse", "detail", "rule")),
                Map.entry(Spell.BLOOD_SPIKE, factoryKeys(
                    "blood_spike", "bleeding_lifesteal", "blood_cost", "range_damage")),
                Map.entry(Spell.BLOOD_SHADOW_DASH, factoryKeys(
                    "blood_shadow_dash", "dash_damage", "blood_mist", "blood_cost")),
                Map.entry(Spell.BLOOD_DEMON_BLADE_ART, factoryKeys(
                    "blood_demon_blade_art", "combo", "bloodthirst_link", "blood_cost")),
                Map.entry(Spell.MYRIAD_BLOOD_REVERSION, factoryKeys(
                    "myriad_blood_reversion", "radius_drain", "reversion", "upkeep", "nums")),
                Map.entry(Spell.SEA_OF_OVERWHELMING_BLOOD, factoryKeys(
                    "sea_of_overwhelming_blood", "domain_corrosion", "final_wave", "nums")));
    }

    /**
     * factoryKeys("flame_dash", "trail", "self", "nums") yields
     * spell.teldavo_cultivation.flame_dash.desc followed by the .trail, .self and .nums keys, four
     * in all; the desc key is always first, which fixes its position in the content lines.
     */
    private static List<String> factoryKeys(String id, String... suffixes) {
        List<String> result = new ArrayList<>();
        result.add("spell.teldavo_cultivation." + id + ".desc");
        for (String suffix : suffixes) result.add(
                "spell.teldavo_cultivation." + id + "." + suffix);
        // Returned unmodifiable so the expected map's lists cannot be changed by later code.
        return List.copyOf(result);
    }

    /**
     * Counts non-overlapping matches: with needle "ab" in "ababab" the search resumes after each
     * hit and returns 3.
     */
    private static int countOccurrences(String value, String needle) {
        int count = 0;
        for (int index = 0; (index = value.indexOf(needle, index)) >= 0;
                index += needle.length()) count++;
        return count;
    }


    /**
     * Fails on an empty list, a repeated item, a non-book item, or a tier ordinal lower than the
     * one before it.
     */
    private static void assertTierSorted(GameTestHelper helper, String label, List<Item> items) {
        helper.m_246336_(!items.isEmpty(), label + " should not be empty");

        Set<Item> seen = new HashSet<>();
        // Starts below every ordinal so the first book always passes the order check.
        int previousTier = -1;

        for (Item item : items) {
            helper.m_246336_(seen.add(item), label + " should not contain duplicate item entries");

            ItemTier tier = tierOfBook(item);
            helper.m_246336_(tier != null, label + " should contain only spell/technique book items");
            // Equal tiers are allowed, so books of the same tier may appear in any order among
            // themselves.
            helper.m_246336_(tier.ordinal() >= previousTier, label + " should be sorted from low tier to high tier");
            previousTier = tier.ordinal();
        }
    }

    /**
     * Returns null for anything other than a technique or spell book, which assertTierSorted
     * reports as a wrong item kind.
     */
    private static ItemTier tierOfBook(Item item) {
        if (item instanceof TechniqueBookItem book) return book.technique().tier();
        if (item instanceof SpellBookItem spellBook) return spellBook.spell().tier();
        return null;
    }
}
