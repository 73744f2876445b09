package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.item.equipment.ActiveTreasureItem;
import com.teldavo.cultivation.item.equipment.SetTreasureShieldItem;
import com.teldavo.cultivation.item.weapon.DualAbilitySwordItem;
import com.teldavo.cultivation.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * In-world checks of the trade UI: the activation-cost rows of treasure tooltips and the
 * pending-upgrade hint of the refining menu.
 *
 * <p>Everything is driven from the real item registry and the loaded refining recipes
 * rather than from a hand-kept list.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TradeUiP11P18GameTests {

	private static final String TEMPLATE = "sect_cleanup_empty";
	private static final String BATCH = "tradeUiP11P18Batch";

	/** Cost row for an ability with a cooldown. */
	private static final String CAST_COST = "tooltip.teldavo_cultivation.weapon.cast_cost";
	private static final String CAST_COST_NO_COOLDOWN =
			"tooltip.teldavo_cultivation.weapon.cast_cost_no_cooldown";
	private static final String LEFT_CLICK = "tooltip.teldavo_cultivation.weapon.left_click_ability";
	private static final String RIGHT_CLICK = "tooltip.teldavo_cultivation.weapon.right_click_ability";
	private static final String SHIELD_EQUIPMENT =
			"tooltip.teldavo_cultivation.treasure.stats.shield_equipment";

	/**
	 * Every locale listed must have a lang file under the mod's assets, or readLocale throws.
	 */
	private static final List<String> LOCALES = List.of("zh_tw", "zh_cn", "en_us");

	private TradeUiP11P18GameTests() {
	}

	/**
	 * Every active treasure and every set shield must print exactly one activation-cost row
	 * carrying the runtime Qi cost of its ability; the shield is checked against its
	 * {@link TreasureAbility#UNBREAKABLE_SHIELD_BASTION}. Walks the whole artifact-family
	 * surface instead of a hand-kept list.
	 */
	@GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
			m_177042_ = 200)
	public static void everyActiveTreasureStatesItsRuntimeActivationCost(final GameTestHelper helper) {
		int activeItems = 0;
		int shieldItems = 0;

		// Every family must supply an item for every tier, since each one is fetched without a
		// check.
		for (final var family : ModItems.ARTIFACT_ITEM_FAMILIES.values()) {
			for (final var tier : ItemTier.values()) {
				final var item = family.get(tier).get();
				final var tooltip = tooltipOf(helper, item);

				if (item instanceof final ActiveTreasureItem active) {
					assertCastCostRow(helper, tooltip, active.ability(), "ActiveTreasureItem " + tier.id());
					activeItems++;
				} else if (item instanceof SetTreasureShieldItem) {
					assertCastCostRow(helper, tooltip, TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
							"SetTreasureShieldItem " + tier.id());
					shieldItems++;
				}
			}
		}

		// A quiet change to the registry must not turn this into a pass-by-emptiness.
		helper.m_246336_(activeItems == 25,
				"Expected 25 ActiveTreasureItem entries to audit, saw " + activeItems);
		helper.m_246336_(shieldItems == 5,
				"Expected 5 SetTreasureShieldItem entries to audit, saw " + shieldItems);
		helper.m_177412_();
	}

	/**
	 * Both abilities of the dual-input blade must be labelled with their click and wrap their
	 * own cost row. Asserted against the rendered tooltip on every tier of the family.
	 */
	@GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
			m_177042_ = 200)
	public static void dualInputBladeLabelsBothActivationCosts(final GameTestHelper helper) {
		int blades = 0;
		for (final var family : ModItems.ARTIFACT_ITEM_FAMILIES.values()) {
			for (final var tier : ItemTier.values()) {
				// Items that are not dual-input blades are skipped, so other families in the same
				// map do not affect the count.
				if (!(family.get(tier).get() instanceof final DualAbilitySwordItem sword)) {
					continue;
				}

				final var tooltip = tooltipOf(helper, sword);
				assertClickLabelledCost(helper, tooltip, RIGHT_CLICK, sword.activeAbility(), tier);
				assertClickLabelledCost(helper, tooltip, LEFT_CLICK, sword.leftClickAbility(), tier);
				blades++;
			}
		}

		// Guards against an empty loop passing, as the counts do in the first test.
		helper.m_246336_(blades == 5,
				"Expected the five-tier dual-input blade family, saw " + blades);
		helper.m_177412_();
	}

	/**
	 * The held-passive multiplier on the {@code SHIELD_EQUIPMENT} row must be worded as a
	 * spell Qi cost rather than a bare Qi cost, in every locale. The two activation-cost rows
	 * must both exist, take exactly one argument each and not read identically.
	 */
	@GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
	public static void spellDiscountWordingIsDistinctFromActivationCost(final GameTestHelper helper) {
		// Wording the shield row must contain.
		final var requiredPhrase = Map.of(
				"zh_tw", "法術靈氣消耗 ×",
				"zh_cn", "法术灵气消耗 ×",
				"en_us", "Spell Qi Cost ×"
		);

		// The bare Qi-cost wording the shield row must no longer carry, recognized by its
		// leading separator.
		final var forbiddenPhrase = Map.of(
				"zh_tw", "｜靈氣消耗 ×",
				"zh_cn", "｜灵气消耗 ×",
				"en_us", "| Qi Cost ×"
		);

		for (final var locale : LOCALES) {
			final var lang = readLocale(locale);

			helper.m_246336_(lang.has(SHIELD_EQUIPMENT),
					locale + " lost " + SHIELD_EQUIPMENT);

			final var shieldText = lang.get(SHIELD_EQUIPMENT).getAsString();

			// The required and forbidden phrases are looked up by locale, so every entry in
			// LOCALES needs a matching map key.
			helper.m_246336_(shieldText.contains(requiredPhrase.get(locale)),
					locale + " must label the held-passive multiplier as a spell Qi cost: "
							+ shieldText);
			helper.m_246336_(!shieldText.contains(forbiddenPhrase.get(locale)),
					locale + " still carries the ambiguous bare Qi-cost wording: " + shieldText);

			// Both activation-cost rows must exist.
			helper.m_246336_(lang.has(CAST_COST) && lang.has(CAST_COST_NO_COOLDOWN),
					locale + " must carry both activation-cost rows");

			// Both rows take the cost and nothing else; their phrasings must not collapse into
			// each other.
			helper.m_246336_(countOf(lang.get(CAST_COST).getAsString(), "%s") == 1
							&& countOf(lang.get(CAST_COST_NO_COOLDOWN).getAsString(), "%s") == 1,
							locale + " activation-cost rows must each take exactly one argument");
			// Identical text would make the cooldown-free row indistinguishable from the plain
			// one.
			helper.m_246336_(!lang.get(CAST_COST).getAsString().equals(lang.get(CAST_COST_NO_COOLDOWN).getAsString()),
							locale + " must not spell the cooldown-free row identically to the plain one");
		}
		helper.m_177412_();
	}

	/**
	 * A lone artifact in the grid must hint at its own upgrade recipe, with the stone and the
	 * payment the upgrade registry names. Checked for every loaded upgrade recipe.
	 */
	@GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 400)
	public static void bareArtifactHintMatchesTheUpgradeRegistry(final GameTestHelper helper) {
		final var recipes = RefiningRecipes.all(helper.m_177100_());

		// Counts recipes per source item. Any count above one breaks the single-recipe rule
		// checked below.
		final var upgradeRecipes = new HashMap<Item, Integer>();
		int upgradeCount = 0;
		for (final var recipe : recipes) {
			if (recipe.isUpgradeRecipe()) {
				upgradeCount++;
				upgradeRecipes.merge(recipe.upgradeSourceItem(), 1, Integer::sum);
			}
		}
		helper.m_246336_(upgradeCount > 0, "No upgrade recipes were loaded");

		// A lone artifact can only point at one recipe, so no two upgrade recipes may share
		// a source.
		for (final var source : upgradeRecipes.entrySet()) {
			helper.m_246336_(source.getValue() == 1,
					"One artifact must feed exactly one upgrade recipe, " + source.getKey()
							+ " feeds " + source.getValue());
		}

		// Audited against the loaded recipes, not a copy of them.
		int audited = 0;
		for (final var recipe : recipes) {
			if (!recipe.isUpgradeRecipe()) {
				continue;
			}

			final var target = recipe.upgradeTargetTier();
			final var sourceStack = new ItemStack(recipe.upgradeSourceItem());

			final var hint = RefiningMenu.detectPendingUpgrade(recipes, grid(sourceStack));
			helper.m_246336_(hint != null,
					"A lone " + recipe.upgradeSourceItem() + " must produce a hint");
			helper.m_246336_(hint.recipe().id().equals(recipe.id()),
					"Hint matched the wrong recipe for " + recipe.id());

			// The stone and the payment the hint shows must be the ones the registry names.
			helper.m_246336_(hint.stone() == ArtifactUpgradeRegistry.stoneForTarget(target),
					"Hint stone drifted from the registry for " + recipe.id());
			// The grid holds only the artifact, so nothing is present and the deficit must equal
			// the full registry cost.
			helper.m_246336_(hint.required() == ArtifactUpgradeRegistry.stoneCostForTarget(target)
							&& hint.present() == 0
							&& hint.deficit() == ArtifactUpgradeRegistry.stoneCostForTarget(target),
					"Hint deficit drifted from the registry for " + recipe.id());
			audited++;
		}
		// Guards the skip path of the loop: every upgrade recipe counted above must reach the
		// assertions.
		helper.m_246336_(audited == upgradeCount,
				"Every upgrade recipe must be audited, " + audited + " of " + upgradeCount);
		helper.m_177412_();
	}

	/**
	 * The pending-upgrade hint counts the deficit down as stones arrive, and stays silent for
	 * any grid that is not a single upgradable artifact plus its stones.
	 */
	@GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 200)
	public static void pendingUpgradeHintCountsDownAndOtherwiseFailsClosed(final GameTestHelper helper) {
		final var recipes = RefiningRecipes.all(helper.m_177100_());

		// Uses the first recipe in load order that targets MID. Any family will do, because later
		// checks only use its source item and the registry.
		RefiningRecipe lowToMid = null;
		for (final var recipe : recipes) {
			if (recipe.isUpgradeRecipe() && recipe.upgradeTargetTier() == ItemTier.MID) {
				lowToMid = recipe;
				break;
			}
		}
		helper.m_246336_(lowToMid != null, "No Low→Mid upgrade recipe was loaded");

		final Item source = lowToMid.upgradeSourceItem();
		final Item stone = ArtifactUpgradeRegistry.stoneForTarget(ItemTier.MID);
		final int required = ArtifactUpgradeRegistry.stoneCostForTarget(ItemTier.MID);
		// The stone counts below assume this cost. With 64 required, 40 stones leave 24 owed, and
		// 32 + 8 must also leave 24. A cost under 40 would make those expectations negative.
		helper.m_246336_(required == 64, "The Low→Mid payment ladder moved; this fixture assumed 64,"
				+ " got " + required);

		// Deficit, then shrinking as stones arrive, in one stack or split across two.
		helper.m_246336_(deficitOf(recipes, new ItemStack(source)) == required,
				"A lone artifact must ask for the full payment");
		helper.m_246336_(deficitOf(recipes, new ItemStack(source), new ItemStack(stone, 40)) == required - 40,
				"A partial payment must count down");
		// Two stacks in separate slots must be summed, not read one at a time.
		helper.m_246336_(deficitOf(recipes, new ItemStack(source), new ItemStack(stone, 32),
						new ItemStack(stone, 8)) == required - 40,
				"Split stone stacks must be summed");

		// A full payment leaves nothing owed.
		helper.m_246336_(deficitOf(recipes, new ItemStack(source), new ItemStack(stone, required)) == 0,
				"A full payment must clear the hint's deficit");

		// Nothing to point at in an empty grid.
		helper.m_246336_(RefiningMenu.detectPendingUpgrade(recipes, grid()) == null,
				"An empty grid must not hint");

		// Two artifacts are not a single pending upgrade.
		helper.m_246336_(RefiningMenu.detectPendingUpgrade(recipes,
						grid(new ItemStack(source), new ItemStack(source))) == null,
				"Two artifacts must not hint");

		// Anything else in the grid means we do not know what is being crafted.
		helper.m_246336_(RefiningMenu.detectPendingUpgrade(recipes,
						grid(new ItemStack(source), new ItemStack(Items.f_41905_, 4))) == null,
				"An unrelated ingredient must not hint");

		// Stones alone give no source artifact, so no upgrade can be pending.
		helper.m_246336_(RefiningMenu.detectPendingUpgrade(recipes,
						grid(new ItemStack(stone, 64))) == null,
				"Spirit stones with no artifact must not hint");

		// The terminal tier has nothing left to become, so it must stay silent.
		final Item immortal = ArtifactUpgradeRegistry.targetItem(source, ItemTier.IMMORTAL).orElse(null);
		helper.m_246336_(immortal != null, "The fixture family must expose an Immortal identity");
		helper.m_246336_(RefiningMenu.detectPendingUpgrade(recipes, grid(new ItemStack(immortal))) == null,
				"An Immortal artifact has nothing left to upgrade into and must not hint");
		helper.m_177412_();
	}

	/** Six input slots, filled from the front with the given stacks; the rest stay empty. */
	private static List<ItemStack> grid(final ItemStack... contents) {
		// A mutable copy of six empty stacks, so slots can be replaced. Stacks beyond the sixth
		// are silently dropped.
		final var stacks = new ArrayList<>(Collections.nCopies(6, ItemStack.f_41583_));
		for (int slot = 0; slot < contents.length && slot < stacks.size(); slot++) {
			stacks.set(slot, contents[slot]);
		}
		return stacks;
	}

	private static int deficitOf(final List<RefiningRecipe> recipes, final ItemStack... contents) {
		final var hint = RefiningMenu.detectPendingUpgrade(recipes, grid(contents));
		// -1 marks "no hint", keeping it apart from a real deficit of 0. If the hint disappears,
		// the full-payment check fails instead of passing.
		return hint == null ? -1 : hint.deficit();
	}

	private static List<Component> tooltipOf(final GameTestHelper helper, final Item item) {
		final List<Component> lines = new ArrayList<>();
		// The tooltip is built from a new stack of one with no extra data, so only the item's own
		// ability drives the rows.
		item.m_7373_(new ItemStack(item), helper.m_177100_(), lines, TooltipFlag.Default.f_256752_);
		return lines;
	}

	/** The cooldown selects which cost row text applies. */
	private static String expectedCostKey(final TreasureAbility ability) {
		// A cooldown of zero or less selects the cooldown-free wording.
		return ability.cooldownTicks() > 0 ? CAST_COST : CAST_COST_NO_COOLDOWN;
	}

	private static void assertCastCostRow(final GameTestHelper helper,
	                                      final List<Component> tooltip,
	                                      final TreasureAbility ability,
	                                      final String subject) {
		final var expectedKey = expectedCostKey(ability);
		final var rows = collect(tooltip, expectedKey);

		helper.m_246336_(rows.size() == 1,
				subject + " must print exactly one " + expectedKey + ", found " + rows.size());
		// The argument array must be exactly one element equal to the boxed cost. A preformatted
		// string or an extra argument does not match.
		helper.m_246336_(Arrays.deepEquals(rows.get(0).m_237523_(), new Object[]{ability.qiCost()}),
				subject + " quoted " + Arrays.toString(rows.get(0).m_237523_())
						+ " instead of the runtime cost " + ability.qiCost());

		// Exactly one phrasing, never both.
		final var otherKey = expectedKey.equals(CAST_COST) ? CAST_COST_NO_COOLDOWN : CAST_COST;
		helper.m_246336_(collect(tooltip, otherKey).isEmpty(),
				subject + " must not also print the " + otherKey + " phrasing");
	}

	private static void assertClickLabelledCost(final GameTestHelper helper,
	                                            final List<Component> tooltip,
	                                            final String clickKey,
	                                            final TreasureAbility ability,
	                                            final ItemTier tier) {
		helper.m_246336_(ability != null, "Dual-input blade " + tier.id() + " lost an ability");

		final var rows = collect(tooltip, clickKey);
		helper.m_246336_(rows.size() == 1,
				"Dual-input blade " + tier.id() + " must carry exactly one " + clickKey);

		final var argument = rows.get(0).m_237523_();
		// The click row must take a single argument, and that argument must be the cost row
		// itself. Its key is chosen by the same cooldown rule as a standalone row, and it must
		// carry only the runtime Qi cost.
		final boolean labelsItsOwnCost = argument.length == 1
				&& argument[0] instanceof final Component nested
				&& nested.m_214077_() instanceof final TranslatableContents cost
				&& cost.m_237508_().equals(expectedCostKey(ability))
				&& Arrays.deepEquals(cost.m_237523_(), new Object[]{ability.qiCost()});

		helper.m_246336_(labelsItsOwnCost,
				clickKey + " on the " + tier.id() + " blade must wrap its own runtime cost row, saw "
						+ Arrays.toString(argument));
	}

	private static List<TranslatableContents> collect(final List<Component> tooltip, final String key) {
		final List<TranslatableContents> found = new ArrayList<>();
		for (final var root : tooltip) {
			collect(root, key, found);
		}
		return found;
	}

	/**
	 * Reaches inside the arguments of wrapped translations as well as along the siblings.
	 */
	private static void collect(final Component component, final String key,
	                            final List<TranslatableContents> found) {
		if (component == null) {
			return;
		}

		// Matches are also searched inside the arguments of any translation, so a cost row wrapped
		// inside a click label is still found. Arguments that are plain values rather than
		// components are skipped.
		if (component.m_214077_() instanceof final TranslatableContents contents) {
			if (key.equals(contents.m_237508_())) {
				found.add(contents);
			}

			for (final var argument : contents.m_237523_()) {
				if (argument instanceof final Component nested) {
					collect(nested, key, found);
				}
			}
		}

		// Siblings are walked whether or not this node is a translation, so rows appended to a
		// literal root are reached too.
		for (final var sibling : component.m_7360_()) {
			collect(sibling, key, found);
		}
	}

	private static int countOf(final String text, final String needle) {
		int count = 0;
		// Counts non-overlapping matches by jumping past each hit. The needle must be non-empty,
		// or the index never advances. Only the literal "%s" is counted, so a row written with a
		// positional "%1$s" fails the one-argument check.
		for (int index = text.indexOf(needle); index >= 0; index = text.indexOf(needle, index + needle.length())) {
			count++;
		}
		return count;
	}

	private static JsonObject readLocale(final String locale) {
		final var location = "/assets/teldavo_cultivation/lang/" + locale + ".json";
		// The leading slash resolves from the classpath root, so the bundled file is read rather
		// than the client's active language. An absent file and a read error both become
		// IllegalStateException.
		try (InputStream stream = TradeUiP11P18GameTests.class.getResourceAsStream(location)) {
			if (stream == null) {
				throw new IllegalStateException("Missing locale: " + location);
			}
			// Read as UTF-8 so the Chinese phrases compare correctly on any platform default.
			return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException exception) {
			throw new IllegalStateException("Could not read locale: " + location, exception);
		}
	}
}
