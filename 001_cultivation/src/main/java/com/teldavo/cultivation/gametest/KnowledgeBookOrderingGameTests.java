/*
 * Checks, in one game test, that the ordered technique and spell book lists run from low to high
 * tier and that compact spell tooltips match a fixed table of translation keys. The test method
 * runs the tier check on both lists and then the tooltip check. The tooltip check builds an
 * expected map from spell to key list and compares its key set with the spells flagged for compact
 * tooltips. It then inspects each spell's own tooltip and its book's hover text, expecting the
 * same content lines at different offsets. Every line check searches a Component's toString output
 * for translation keys, and every assertion goes through the helper with a failure message.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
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

/**
 * Holds only static game tests; the private constructor keeps the class from being instantiated.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class KnowledgeBookOrderingGameTests {
    private KnowledgeBookOrderingGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void knowledgeBooksAreTierSorted(GameTestHelper helper) {
        // The three checks read separate data and do not depend on each other, so their order only
        // decides which failure is reported first.
        assertTierSorted(helper, "Technique books", ModItems.orderedTechniqueBookItems());
        assertTierSorted(helper, "Spell books", ModItems.orderedSpellBookItems());
        assertFix03FactoryTooltipContract(helper);
        helper.m_177412_();
    }

    private static void assertFix03FactoryTooltipContract(GameTestHelper helper) {
        Map<Spell, List<String>> expected = fix05TooltipTranslationKeys();
        // Map.ofEntries rejects duplicate keys, so a size of 28 means 28 distinct spells are
        // covered.
        helper.m_246336_(expected.size() == 28,
                "FIX-05 must cover the exact 28-spell factory union (v0.1.1270 retired Four Seas Upheaval)");
        // Scanning every Spell value and comparing sets catches both spells flagged for compact
        // tooltips but missing from the table and table entries whose spell is not flagged.
        EnumSet<Spell> productionCompact = EnumSet.noneOf(Spell.class);
        for (Spell spell : Spell.values()) {
            if (spell.usesFactoryCompactTooltip()) {
                productionCompact.add(spell);
            }
        }
        helper.m_246336_(productionCompact.equals(expected.keySet()),
                "Production compact-tooltip set must exactly match FIX-03 scope");

        // Non-spell-book items are skipped; if two books carried the same spell, the later one in
        // list order would win.
        Map<Spell, SpellBookItem> books = new EnumMap<>(Spell.class);
        for (Item item : ModItems.orderedSpellBookItems()) {
            if (item instanceof SpellBookItem book) {
                books.put(book.spell(), book);
            }
        }

        for (Map.Entry<Spell, List<String>> entry : expected.entrySet()) {
            Spell spell = entry.getKey();
            List<String> keys = entry.getValue();

            List<Component> spellLines = spell.tooltipLines(false);
            // Index 0 holds the name and index 1 the position, so content starts at 2. For
            // example, flame_dash has four keys (desc, trail, self, nums) and needs six lines. The
            // cap of 8 allows at most six keys.
            helper.m_246336_(spellLines.size() == keys.size() + 2 && spellLines.size() <= 8,
                    spell.id() + " GUI tooltip must be name plus position plus 3-6 moderate lines");
            assertFactoryPositionLine(helper, spell, spellLines.get(1));
            assertFactoryContentLines(helper, spell, keys, spellLines, 2);

            SpellBookItem book = books.get(spell);
            // Every spell in the table must have a book in the ordered spell book list, or this
            // check fails.
            helper.m_246336_(book != null, spell.id() + " must have a registered spell book for hover validation");
            List<Component> bookLines = new ArrayList<>();
            book.m_7373_(new ItemStack(book), null, bookLines, TooltipFlag.Default.f_256752_);
            // The hover text has no name line, so the position sits at index 0 and there is one
            // line fewer than in the spell tooltip.
            helper.m_246336_(bookLines.size() == keys.size() + 1 && bookLines.size() <= 7,
                    spell.id() + " book hover must contain position plus 3-6 moderate lines");
            assertFactoryPositionLine(helper, spell, bookLines.get(0));
            assertFactoryContentLines(helper, spell, keys, bookLines, 1);
        }
    }

    /**
     * toString is searched rather than getString because the checks target translation keys, while
     * getString yields the rendered text.
     */
    private static void assertFactoryPositionLine(GameTestHelper helper, Spell spell,
                                                 Component position) {
        String debug = position.toString();
        helper.m_246336_(!position.getString().startsWith(" "),
                spell.id() + " compact position must not consume width with indentation");
        String pathKey = "spell_path.teldavo_cultivation.blood_path";
        helper.m_246336_(debug.contains("spell_element.teldavo_cultivation." + spell.element().id())
                        && debug.contains("item_tier.teldavo_cultivation." + spell.tier().id())
                        && debug.contains("spell_type.teldavo_cultivation." + spell.type().id()),
                spell.id() + " position must inline localized element, tier, and type");
        // The count must be exactly 1 for a spell on the Blood Path and 0 otherwise, so a key that
        // appears twice also fails.
        int pathCount = countOccurrences(debug, pathKey);
        helper.m_246336_(pathCount == (spell.hasPath(SpellPath.BLOOD_PATH) ? 1 : 0),
                spell.id() + " position must contain Blood Path exactly when formally tagged");
    }

    /**
     * Content lines must appear in the same order as the keys: key i is looked for only in line
     * offset + i, so swapped lines fail even when every key is present.
     */
    private static void assertFactoryContentLines(GameTestHelper helper, Spell spell,
                                                 List<String> keys, List<Component> lines,
                                                 int offset) {
        for (int index = 0; index < keys.size(); index++) {
            Component line = lines.get(offset + index);
            String debug = line.toString();
            helper.m_246336_(!line.getString().startsWith(" "),
                    spell.id() + " compact line " + index + " must not consume width with indentation");
            helper.m_246336_(debug.contains(keys.get(index)),
                    spell.id() + " compact line " + index
                            + " must use translation key " + keys.get(index));
            // Any section-header key or cast-prose key anywhere in a content line fails the check,
            // independent of the expected key.
            helper.m_246336_(!debug.contains("tooltip.teldavo_cultivation.section")
                            && !debug.contains("spell.teldavo_cultivation.cast."),
                    spell.id() + " compact body must not restore legacy sections or cast prose");
        }
    }

    /**
     * Each list starts with the spell's desc key followed by its suffix keys, giving 3 to 6 keys
     * per spell, which the line-count caps above also bound.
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
                        "nine_heavens_thunder_prison", "escalation", "warning_dodge", "rulings", "nums")),
                Map.entry(Spell.FIVE_PEAKS_SEAL, factoryKeys(
                        "five_peaks_seal", "fall_contact", "absorption", "fusion", "rulings", "nums")),
                Map.entry(Spell.KUNLUN_SACRED_TREE, factoryKeys(
                        "kunlun_sacred_tree", "growth_roots", "enemy_entanglement", "contact_blight", "nums")),
                Map.entry(Spell.GLACIER_BURIAL, factoryKeys(
                        "glacier_burial", "channel", "living_freeze", "terrain_snow", "rulings", "nums")),
                Map.entry(Spell.TAISHANG_LIFE_BALANCE, factoryKeys(
                        "taishang_life_balance", "link", "hold", "nums")),
                Map.entry(Spell.BLOODTHIRST_CURSE, factoryKeys("bloodthirst_curse", "detail", "rule")),
                Map.entry(Spell.BLOOD_SPIKE, factoryKeys(
                        "blood_spike", "bleeding_lifesteal", "blood_cost", "range_damage")),
                Map.entry(Spell.BLOOD_SHADOW_DASH, factoryKeys(
                        "blood_shadow_dash", "dash_damage", "blood_mist", "blood_cost")),
                Map.entry(Spell.BLOOD_DEMON_BLADE_ART, factoryKeys(
                        "blood_demon_blade_art", "combo", "bloodthirst_link", "blood_cost")),
                Map.entry(Spell.MYRIAD_BLOOD_REVERSION, factoryKeys(
                        "myriad_blood_reversion", "radius_drain", "reversion", "upkeep", "nums")),
                Map.entry(Spell.SEA_OF_OVERWHELMING_BLOOD, factoryKeys(
                        "sea_of_overwhelming_blood", "domain_corrosion", "final_wave", "nums"))
        );
    }

    /**
     * For example, factoryKeys("flame_dash", "trail") gives
     * "spell.teldavo_cultivation.flame_dash.desc" then
     * "spell.teldavo_cultivation.flame_dash.trail". The returned list is unmodifiable.
     */
    private static List<String> factoryKeys(String id, String... suffixes) {
        List<String> result = new ArrayList<>();
        result.add("spell.teldavo_cultivation." + id + ".desc");
        for (String suffix : suffixes) {
            result.add("spell.teldavo_cultivation." + id + "." + suffix);
        }
        return List.copyOf(result);
    }

    /**
     * Counts non-overlapping matches by resuming the search just past each hit: "aaaa" with needle
     * "aa" gives 2, not 3. It is only called here with a non-empty constant needle.
     */
    private static int countOccurrences(String value, String needle) {
        int count = 0;
        for (int index = 0; (index = value.indexOf(needle, index)) >= 0; index += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Tiers must be non-decreasing by enum ordinal, so equal tiers may sit side by side. Starting
     * previousTier at -1 lets the first item pass. For example, ordinals 0, 0, 2 pass, while 1, 0
     * fails at the second item.
     */
    private static void assertTierSorted(GameTestHelper helper, String label, List<Item> items) {
        helper.m_246336_(!items.isEmpty(), label + " should not be empty");
        Set<Item> seen = new HashSet<>();
        int previousTier = -1;
        for (Item item : items) {
            // Set.add returns false for an item already seen, which turns a repeated entry into a
            // failed check.
            helper.m_246336_(seen.add(item), label + " should not contain duplicate item entries");
            ItemTier tier = tierOfBook(item);
            helper.m_246336_(tier != null, label + " should contain only spell/technique book items");
            helper.m_246336_(tier.ordinal() >= previousTier, label + " should be sorted from low tier to high tier");
            previousTier = tier.ordinal();
        }
    }

    /**
     * Returns null for any item that is neither book type, and the caller reports that as a
     * non-book entry.
     */
    private static ItemTier tierOfBook(Item item) {
        if (item instanceof TechniqueBookItem book) {
            return book.technique().tier();
        }
        if (item instanceof SpellBookItem spellBook) {
            return spellBook.spell().tier();
        }
        return null;
    }
}
