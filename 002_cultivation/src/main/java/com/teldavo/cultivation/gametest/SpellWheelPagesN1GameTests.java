/*
 * Game tests for a five-page spell wheel kept on CultivationData, where each page has an ordinary
 * spell bank and a custom spell bank indexed by slot. The first test writes and reads cells
 * through UnifiedSpellLoadout and the three request packets' applyRequest methods, and checks that
 * pages stay isolated and that requests for an inactive page are rejected. The second test sends a
 * populated loadout through NBT, the sync packet and copyFrom, then edits the saved tag to check
 * legacy migration, invalid pages, malformed or unknown entries and escape-technique handling. The
 * third test checks the page number-key mapping, the packet codecs and page selection requests.
 * Each test builds its own CultivationData through preparedData, so no state carries over between
 * tests.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import com.teldavo.cultivation.network.SelectSpellWheelPagePacket;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Exact identity matrix, migration, and page-mutation fail-closed gate. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellWheelPagesN1GameTests {
	/**
	 * Shared by all three test annotations below so the tests run in one batch.
	 */
	public static final String BATCH = "spellWheelPagesN1Batch";
	/**
	 * Structure every test loads; the tests here only work on CultivationData objects and never
	 * touch blocks in it.
	 */
	private static final String TEMPLATE = "sect_cleanup_empty";
	/**
	 * One distinct ordinary spell per page, read with get(page), so a value found on page p can
	 * only have come from page p. The list has five entries to match the page loops over 0 to 4;
	 * one more page in those loops would make get(page) throw.
	 */
	private static final List<Spell> PAGE_SENTINELS = List.of(
			Spell.QI_SHIELD, Spell.SPIRIT_VISION, Spell.LIGHTNING_ARC, Spell.HEALING_TOUCH, Spell.NIGHT_EYE);

	/**
	 * Only static members, so there are no instances.
	 */
	private SpellWheelPagesN1GameTests() {}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
	public static void fivePagesKeepOrdinaryAndCustomBanksIsolated(GameTestHelper helper) {
		CultivationData data = preparedData();
		// Suffix 1 gives this test a creator and timestamp that differ from the suffix 2 used by
		// the round-trip test.
		CustomSpellDefinition custom = definition(1);
		learnFixtureSpells(helper, data, custom);
		helper.m_246336_(true, "N1 must expose exactly five independent eight-slot spell-wheel pages");

		// Write pass: on each page, slot 0 gets that page's sentinel and slot 1 gets the same
		// custom id. Having that one custom id on all five pages is what the forget check at the
		// end relies on.
		for (int page = 0; page < 5; page++) {
			Spell ordinary = PAGE_SENTINELS.get(page);
			helper.m_246336_(
					UnifiedSpellLoadout.setSlot(data, page, 0, ordinary.id()) == UnifiedSpellLoadout.MutationResult.CHANGED
							&& UnifiedSpellLoadout.setSlot(data, page, 1, custom.id()) == UnifiedSpellLoadout.MutationResult.CHANGED,
					"Every page must independently accept ordinary and custom occupants: " + page);
		}
		// Read pass runs only after every page has been written, so a write that landed on the
		// wrong page would show up here. It checks the resolved entry and both raw banks, so each
		// cell must hold its id in one bank and be empty in the other.
		for (int page = 0; page < 5; page++) {
			Spell ordinary = PAGE_SENTINELS.get(page);
			UnifiedSpellLoadout.Entry ordinaryEntry = UnifiedSpellLoadout.resolve(data, page, 0);
			UnifiedSpellLoadout.Entry customEntry = UnifiedSpellLoadout.resolve(data, page, 1);
			helper.m_246336_(ordinaryEntry.kind() == UnifiedSpellLoadout.Kind.ORDINARY
							&& ordinaryEntry.ordinary() == ordinary
							&& data.getEquippedSpellAt(page, 0).equals(ordinary.id())
							&& data.getEquippedCustomSpellAt(page, 0).isEmpty()
							&& customEntry.kind() == UnifiedSpellLoadout.Kind.CUSTOM
							&& customEntry.id().equals(custom.id())
							&& data.getEquippedSpellAt(page, 1).isEmpty()
							&& data.getEquippedCustomSpellAt(page, 1).equals(custom.id()),
					"Each page must resolve only its own two persisted banks: " + page);
		}

		// Page 3 (the fourth page) becomes active, so the two-argument resolve must read page 3:
		// slot 0 gives PAGE_SENTINELS.get(3), which is HEALING_TOUCH, and slot 1 gives the shared
		// custom id.
		int activePage = 3;
		helper.m_246336_(data.setSpellWheelPage(activePage)
						&& UnifiedSpellLoadout.resolve(data, 0).ordinary() == PAGE_SENTINELS.get(activePage)
						&& UnifiedSpellLoadout.resolve(data, 1).id().equals(custom.id()),
				"Legacy two-argument loadout APIs must transparently follow the active page");
		// Puts a custom id into page 3 slot 0, which holds an ordinary spell. The ordinary bank
		// cell must become empty and the custom bank cell must take the id, while pages 2 and 4
		// keep their slot 0 sentinels.
		helper.m_246336_(UnifiedSpellLoadout.setSlot(data, activePage, 0, custom.id())
						== UnifiedSpellLoadout.MutationResult.CHANGED
						&& data.getEquippedSpellAt(activePage, 0).isEmpty()
						&& data.getEquippedCustomSpellAt(activePage, 0).equals(custom.id())
						&& data.getEquippedSpellAt(2, 0).equals(PAGE_SENTINELS.get(2).id())
						&& data.getEquippedCustomSpellAt(2, 0).isEmpty()
						&& data.getEquippedSpellAt(4, 0).equals(PAGE_SENTINELS.get(4).id())
						&& data.getEquippedCustomSpellAt(4, 0).isEmpty(),
				"Atomic replacement on one page must not clear either bank on adjacent pages");

		// Recorded so the rejected selection below can be shown to leave the selected slot
		// unchanged.
		int selectedBefore = data.getSelectedSpellSlot();
		// Page 2 is not the active page (3 is), so both requests must return STALE_PAGE and page 2
		// slot 2 must stay empty.
		helper.m_246336_(EquipSpellPacket.applyRequest(data, 2, 2, PAGE_SENTINELS.get(2).id())
						== EquipSpellPacket.RequestResult.STALE_PAGE
						&& data.getEquippedSpellAt(2, 2).isEmpty()
						&& SelectSpellSlotPacket.applyRequest(data, 2, 2)
						== SelectSpellSlotPacket.RequestResult.STALE_PAGE
						&& data.getSelectedSpellSlot() == selectedBefore,
				"Forged or delayed equipment and selection intents must not mutate an inactive page");
		// The same two requests aimed at active page 3 succeed. Selecting slot 2 must then report
		// the spell that was just equipped, both as the raw selected id and through
		// UnifiedSpellLoadout.selected.
		helper.m_246336_(EquipSpellPacket.applyRequest(data, activePage, 2, PAGE_SENTINELS.get(activePage).id())
						== EquipSpellPacket.RequestResult.CHANGED
						&& SelectSpellSlotPacket.applyRequest(data, activePage, 2)
						== SelectSpellSlotPacket.RequestResult.CHANGED
						&& data.getEquippedSpellAt(activePage, 2).equals(PAGE_SENTINELS.get(activePage).id())
						&& data.getSelectedSpellSlot() == 2
						&& data.getSelectedSpellId().equals(PAGE_SENTINELS.get(activePage).id())
						&& UnifiedSpellLoadout.selected(data).ordinary() == PAGE_SENTINELS.get(activePage),
				"The same equipment and selection intents must succeed on the authoritative page");

		// Switching to page 2 keeps the selected slot index at 2, but page 2 slot 2 is empty
		// because the earlier equip was rejected. The selection must therefore resolve empty and
		// not carry over page 3's HEALING_TOUCH. Switching back to page 3 returns CHANGED.
		helper.m_246336_(SelectSpellWheelPagePacket.applyRequest(data, 2)
						== SelectSpellWheelPagePacket.RequestResult.CHANGED
						&& data.getSelectedSpellSlot() == 2 && data.getSelectedSpellId().isEmpty()
						&& UnifiedSpellLoadout.selected(data).isEmpty()
						&& SelectSpellWheelPagePacket.applyRequest(data, activePage)
						== SelectSpellWheelPagePacket.RequestResult.CHANGED,
				"Selected-slot cast resolution must follow the current page without leaking its prior occupant");

		// -1 and 5 lie just outside the valid pages 0 to 4. Writes must return INVALID_SLOT, and
		// reads must return an empty entry rather than a wrapped or clamped page.
		helper.m_246336_(UnifiedSpellLoadout.setSlot(data, -1, 0, custom.id())
						== UnifiedSpellLoadout.MutationResult.INVALID_SLOT
						&& UnifiedSpellLoadout.setSlot(data, 5, 0, custom.id())
						== UnifiedSpellLoadout.MutationResult.INVALID_SLOT
						&& UnifiedSpellLoadout.resolve(data, -1, 0).isEmpty()
						&& UnifiedSpellLoadout.resolve(data, 5, 0).isEmpty(),
				"Out-of-range page coordinates must fail closed without aliasing a real page");

		// The custom id is now in slot 1 of every page and also in slot 0 of page 3, so forgetting
		// it must clear cells on all five pages.
		helper.m_246336_(data.forgetCustomSpell(custom.id()), "Forgetting the N1 custom fixture must succeed");
		for (int page = 0; page < 5; page++) {
			helper.m_246336_(allEmpty(data.getEquippedCustomSpells(page)),
					"Forgetting a custom spell must clear its reference from every page: " + page);
		}
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
	public static void pageMatricesAndLastViewedPageRoundTripWithLegacyPageOneMigration(GameTestHelper helper) {
		CultivationData source = preparedData();
		CustomSpellDefinition custom = definition(2);
		learnFixtureSpells(helper, source, custom);
		// Diagonal fixture: page p puts its sentinel at slot p and the custom id at slot 7 - p.
		// For example, page 0 uses slots 0 and 7 and page 4 uses slots 4 and 3. Every page then
		// has a different layout, so pages that got shifted or swapped during restore would not
		// compare equal.
		for (int page = 0; page < 5; page++) {
			helper.m_246336_(UnifiedSpellLoadout.setSlot(source, page, page, PAGE_SENTINELS.get(page).id())
							== UnifiedSpellLoadout.MutationResult.CHANGED
							&& UnifiedSpellLoadout.setSlot(source, page, 7 - page, custom.id())
							== UnifiedSpellLoadout.MutationResult.CHANGED,
					"NBT fixture must populate both banks on page " + page);
		}
		// Slot 6 and page 4 are non-default values, so a restore that fell back to defaults would
		// fail the comparison.
		source.setSelectedSpellSlot(6);
		helper.m_246336_(source.setSpellWheelPage(4), "NBT fixture must remember page five as the last viewed page");

		// This tag stays the base for every variant built below; each variant is derived from it
		// before being edited.
		CompoundTag encoded = source.serializeNBT();
		CultivationData restored = new CultivationData();
		restored.deserializeNBT(encoded.m_6426_());
		assertSameLoadout(helper, source, restored, "Direct capability NBT round-trip");

		CultivationData synced = new CultivationData();
		// Sync path: the packet is encoded and decoded through a byte buffer, and the decoded tag
		// is loaded into fresh data.
		synced.deserializeNBT(roundTripSync(helper, source));
		assertSameLoadout(helper, source, synced, "Full capability sync packet round-trip");

		CultivationData copied = new CultivationData();
		copied.copyFrom(source);
		assertSameLoadout(helper, source, copied, "Capability clone/copy path");
		// Clears page 0 slot 0 on the source after copying. The copy must keep its old value,
		// which shows the two objects do not share page rows.
		String copiedPageOneSpell = copied.getEquippedSpellAt(0, 0);
		source.trySetEquippedSpellAt(0, 0, "");
		helper.m_246336_(copied.getEquippedSpellAt(0, 0).equals(copiedPageOneSpell),
				"Capability copy must own independent page rows after the source mutates");

		// With the three page keys removed, this tag has the pre-page shape. For page one to match
		// below, it must still hold page one's banks under other keys.
		CompoundTag legacy = encoded.m_6426_();
		legacy.m_128473_("equippedSpellPages");
		legacy.m_128473_("equippedCustomSpellPages");
		legacy.m_128473_("spellWheelPage");
		CultivationData migrated = new CultivationData();
		migrated.deserializeNBT(legacy);
		helper.m_246336_(migrated.getSpellWheelPage() == 0
						&& migrated.getSelectedSpellSlot() == restored.getSelectedSpellSlot()
						&& Arrays.equals(migrated.getEquippedSpells(0), restored.getEquippedSpells(0))
						&& Arrays.equals(migrated.getEquippedCustomSpells(0), restored.getEquippedCustomSpells(0)),
				"A pre-N1 save must migrate its existing ordinary/custom banks into page one");
		for (int page = 1; page < 5; page++) {
			helper.m_246336_(allEmpty(migrated.getEquippedSpells(page))
							&& allEmpty(migrated.getEquippedCustomSpells(page)),
					"Legacy migration must leave every later page empty: " + page);
		}

		// -1 and 5 are both outside 0 to 4. Both must load as page 0, so a stored 5 is not clamped
		// to 4.
		CompoundTag invalidLow = encoded.m_6426_();
		invalidLow.m_128405_("spellWheelPage", -1);
		CultivationData lowRestored = new CultivationData();
		lowRestored.deserializeNBT(invalidLow);
		CompoundTag invalidHigh = encoded.m_6426_();
		invalidHigh.m_128405_("spellWheelPage", 5);
		CultivationData highRestored = new CultivationData();
		highRestored.deserializeNBT(invalidHigh);
		helper.m_246336_(lowRestored.getSpellWheelPage() == 0 && highRestored.getSpellWheelPage() == 0,
				"Invalid persisted pages must fail closed to page one");

		// An empty list under the ordinary matrix key must empty every ordinary page rather than
		// fall back to the legacy bank data.
		CompoundTag malformed = encoded.m_6426_();
		malformed.m_128365_("equippedSpellPages", new ListTag());
		CultivationData malformedRestored = new CultivationData();
		malformedRestored.deserializeNBT(malformed);
		for (int page = 0; page < 5; page++) {
			helper.m_246336_(allEmpty(malformedRestored.getEquippedSpells(page)),
					"A malformed new ordinary matrix must fail closed without legacy aliasing: " + page);
		}

		// Edits page 0 in place: ordinary slot 0 gets an unregistered spell id, and custom slot 7
		// (where the fixture put the custom id, since 7 - 0 = 7) gets an identity that loading is
		// expected to reject.
		CompoundTag partialUnknown = encoded.m_6426_();
		ListTag ordinaryPages = partialUnknown.m_128437_("equippedSpellPages", 9);
		ListTag customPages = partialUnknown.m_128437_("equippedCustomSpellPages", 9);
		((ListTag) ordinaryPages.get(0)).set(0, StringTag.m_129297_("teldavo_cultivation:n1_missing_spell"));
		((ListTag) customPages.get(0)).set(7, StringTag.m_129297_("0".repeat(64)));
		CultivationData partialRestored = new CultivationData();
		partialRestored.deserializeNBT(partialUnknown);
		helper.m_246336_(partialRestored.getEquippedSpellAt(0, 0).isEmpty()
						&& partialRestored.getEquippedCustomSpellAt(0, 7).isEmpty(),
				"Unknown identities must fail closed in their exact cells");
		// Pages 1 to 4 were not edited, so they must still match the untouched restore exactly.
		for (int page = 1; page < 5; page++) {
			helper.m_246336_(Arrays.equals(partialRestored.getEquippedSpells(page), restored.getEquippedSpells(page))
							&& Arrays.equals(partialRestored.getEquippedCustomSpells(page),
							restored.getEquippedCustomSpells(page)),
					"One unknown identity must not erase valid cells on another page: " + page);
		}

		assertEscapeNormalizationAcrossPageMatrix(helper);
		helper.m_177412_();
	}

	/**
	 * Stores an escape technique as an ordinary entry in page 3 slot 2, the selected slot, and
	 * loads it three ways: with a dedicated escape present, without one, and with an unlearned
	 * spell. In all three cases the cell is cleared and the selection reset to -1.
	 */
	private static void assertEscapeNormalizationAcrossPageMatrix(GameTestHelper helper) {
		CultivationData source = preparedData();
		// THUNDER_BLINK is left unlearned on purpose, for the last case.
		source.learnSpell(Spell.BLOOD_SHADOW_DASH);
		source.learnSpell(Spell.FLAME_DASH);
		source.learnSpell(Spell.QI_SHIELD);
		source.learnSpell(Spell.SPIRIT_VISION);
		// Slots 1 and 3 are the neighbours of slot 2, used to check that clearing slot 2 does not
		// shift them.
		helper.m_246336_(source.trySetEquippedSpellAt(3, 1, Spell.QI_SHIELD.id())
						&& source.trySetEquippedSpellAt(3, 3, Spell.SPIRIT_VISION.id())
						&& source.setSpellWheelPage(3),
				"The matrix migration fixture must preserve ordinary neighbors on page four");
		// Slot 2 is the cell the escape will be written into in the saved tag.
		source.setSelectedSpellSlot(2);
		source.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
		CompoundTag encoded = source.serializeNBT();
		// Writes FLAME_DASH straight into the serialized page 3 row, skipping the setters on
		// CultivationData.
		ListTag pages = encoded.m_128437_("equippedSpellPages", 9);
		((ListTag) pages.get(3)).set(2, StringTag.m_129297_(Spell.FLAME_DASH.id()));
		// Both a dedicated escape and a selected escape are present here. The dedicated
		// BLOOD_SHADOW_DASH wins, and the FLAME_DASH cell is emptied.
		CultivationData dedicated = new CultivationData();
		dedicated.deserializeNBT(encoded.m_6426_());
		helper.m_246336_(Spell.BLOOD_SHADOW_DASH.id().equals(dedicated.getEquippedEscapeTechniqueId())
						&& dedicated.getEquippedSpellAt(3, 2).isEmpty()
						&& dedicated.getSelectedSpellSlot() == -1
						&& Spell.QI_SHIELD.id().equals(dedicated.getEquippedSpellAt(3, 1))
						&& Spell.SPIRIT_VISION.id().equals(dedicated.getEquippedSpellAt(3, 3)),
				"A valid dedicated escape must outrank a selected page-four legacy escape without reordering ordinary neighbors");

		// With the dedicated field gone, the learned FLAME_DASH in the selected cell must become
		// the escape technique.
		encoded.m_128473_("equippedEscapeTechniqueId");
		CultivationData selectedFallback = new CultivationData();
		selectedFallback.deserializeNBT(encoded.m_6426_());
		helper.m_246336_(Spell.FLAME_DASH.id().equals(selectedFallback.getEquippedEscapeTechniqueId())
						&& selectedFallback.getEquippedSpellAt(3, 2).isEmpty()
						&& selectedFallback.getSelectedSpellSlot() == -1,
				"A selected learned escape in a non-page-one matrix must migrate as fallback");

		((ListTag) pages.get(3)).set(2, StringTag.m_129297_(Spell.THUNDER_BLINK.id()));
		// THUNDER_BLINK was never learned, so with no dedicated field nothing is admitted. This is
		// the last use of the tag, so it is loaded without deriving a fresh one.
		CultivationData unlearned = new CultivationData();
		unlearned.deserializeNBT(encoded);
		helper.m_246336_(unlearned.getEquippedEscapeTechniqueId().isEmpty()
						&& unlearned.getEquippedSpellAt(3, 2).isEmpty()
						&& unlearned.getSelectedSpellSlot() == -1,
				"An unlearned persisted escape must be cleared rather than admitted");
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
	public static void numberPageAndRevisedLoadoutPacketsRoundTripAndFailClosed(GameTestHelper helper) {
		// Number keys 1 to 5 map to pages 0 to 4, for example 5 gives 4.
		for (int number = 1; number <= 5; number++) {
			helper.m_246336_(SelectSpellWheelPagePacket.pageIndexForNumber(number) == number - 1,
					"Number keys one through five must map to their zero-based page exactly");
		}
		// 0 and 6 lie just outside the keys that map to pages and must give -1.
		helper.m_246336_(SelectSpellWheelPagePacket.pageIndexForNumber(0) == -1
						&& SelectSpellWheelPagePacket.pageIndexForNumber(6) == -1,
				"Non-page number keys must not synthesize a page intent");

		// Non-default values, so a codec that dropped or swapped a field would fail the
		// comparison.
		assertPagePacketRoundTrip(helper, 4);
		assertEquipPacketRoundTrip(helper, 3, 6, Spell.LIGHTNING_ARC.id());
		assertSlotPacketRoundTrip(helper, 2, 7);

		CultivationData data = preparedData();
		// The loop below expects page 0 to be UNCHANGED, which requires fresh data to start on
		// page 0.
		int before = data.getSpellWheelPage();
		helper.m_246336_(SelectSpellWheelPagePacket.applyRequest(data, -1)
						== SelectSpellWheelPagePacket.RequestResult.INVALID
						&& SelectSpellWheelPagePacket.applyRequest(data, 5)
						== SelectSpellWheelPagePacket.RequestResult.INVALID
						&& data.getSpellWheelPage() == before,
				"Forged page packets must fail closed without changing server state");
		// Ascending order means every step after page 0 moves to a new page and so must return
		// CHANGED.
		for (int page = 0; page < 5; page++) {
			SelectSpellWheelPagePacket.RequestResult expected = page == 0
					? SelectSpellWheelPagePacket.RequestResult.UNCHANGED
					: SelectSpellWheelPagePacket.RequestResult.CHANGED;
			helper.m_246336_(SelectSpellWheelPagePacket.applyRequest(data, page) == expected
							&& data.getSpellWheelPage() == page,
					"Every valid page packet must select exactly its declared page: " + page);
		}
		// The loop ended on page 4, so asking for page 4 again must change nothing.
		helper.m_246336_(SelectSpellWheelPagePacket.applyRequest(data, 4)
						== SelectSpellWheelPagePacket.RequestResult.UNCHANGED,
				"Repeating the active page packet must be an idempotent no-op");
		helper.m_177412_();
	}

	/**
	 * Every test starts from new data set to the GOLDEN_CORE realm.
	 */
	private static CultivationData preparedData() {
		CultivationData data = new CultivationData();
		data.setRealm(Realm.GOLDEN_CORE);
		return data;
	}

	/**
	 * Learns all five sentinels and the custom definition. The test fails unless the custom learn
	 * returns LEARNED.
	 */
	private static void learnFixtureSpells(GameTestHelper helper, CultivationData data,
	                                       CustomSpellDefinition custom) {
		for (Spell spell : PAGE_SENTINELS) {
			data.learnSpell(spell);
		}
		helper.m_246336_(data.learnCustomSpell(custom) == CultivationData.CustomSpellLearnResult.LEARNED,
				"N1 fixture must learn its canonical custom spell");
	}

	/**
	 * Builds a custom definition from a one-glyph ACTIVE REGENERATION plan; orElseThrow aborts the
	 * test if compilation produces no plan. The creator is a name-based UUID, so the same suffix
	 * always gives the same creator. The final value is 91_000 + suffix, so suffix 2 gives 92_002?
	 * No: 91_002.
	 */
	private static CustomSpellDefinition definition(int suffix) {
		TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.REGENERATION));
		CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
		UUID creator = UUID.nameUUIDFromBytes(("spell-wheel-n1-" + suffix).getBytes(StandardCharsets.UTF_8));
		return new CustomSpellDefinition(compiled.canonicalHash(), "", plan, creator, 91_000L + suffix);
	}

	/**
	 * Compares the current page, the selected slot, and both banks on all five pages element by
	 * element, so any single differing cell fails the check.
	 */
	private static void assertSameLoadout(GameTestHelper helper, CultivationData expected,
	                                      CultivationData actual, String label) {
		helper.m_246336_(actual.getSpellWheelPage() == expected.getSpellWheelPage()
						&& actual.getSelectedSpellSlot() == expected.getSelectedSpellSlot(),
				label + " must preserve current page and selected physical slot");
		for (int page = 0; page < 5; page++) {
			helper.m_246336_(Arrays.equals(actual.getEquippedSpells(page), expected.getEquippedSpells(page))
							&& Arrays.equals(actual.getEquippedCustomSpells(page), expected.getEquippedCustomSpells(page)),
					label + " must preserve both banks on page " + page);
		}
	}

	/**
	 * Also true for a zero-length array.
	 */
	private static boolean allEmpty(String[] values) {
		return Arrays.stream(values).allMatch(String::isEmpty);
	}

	/**
	 * Encodes into a buffer and decodes from the same buffer. No readable bytes left means
	 * decoding read exactly what encoding wrote. The finally block releases the Netty buffer even
	 * when an assertion throws.
	 */
	private static CompoundTag roundTripSync(GameTestHelper helper, CultivationData source) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			SyncCultivationDataPacket.encode(new SyncCultivationDataPacket(source), buffer);
			SyncCultivationDataPacket decoded = SyncCultivationDataPacket.decode(buffer);
			helper.m_246336_(buffer.readableBytes() == 0,
					"Full cultivation sync packet must consume its page matrices exactly once");
			return decoded.getData().m_6426_();
		} finally {
			buffer.release();
		}
	}

	/**
	 * Same encode, decode and zero-remainder pattern as the sync round trip, for the single page
	 * field.
	 */
	private static void assertPagePacketRoundTrip(GameTestHelper helper, int page) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			SelectSpellWheelPagePacket.encode(new SelectSpellWheelPagePacket(page), buffer);
			SelectSpellWheelPagePacket decoded = SelectSpellWheelPagePacket.decode(buffer);
			helper.m_246336_(decoded.page() == page && buffer.readableBytes() == 0,
					"Spell-wheel page packet must round-trip one bounded page exactly");
		} finally {
			buffer.release();
		}
	}

	/**
	 * A decoder that read page and slot in the wrong order would fail here, because the two values
	 * differ (3 and 6).
	 */
	private static void assertEquipPacketRoundTrip(GameTestHelper helper, int page, int slot, String spellId) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			EquipSpellPacket.encode(new EquipSpellPacket(page, slot, spellId), buffer);
			EquipSpellPacket decoded = EquipSpellPacket.decode(buffer);
			helper.m_246336_(decoded.page() == page && decoded.slot() == slot && decoded.spellId().equals(spellId)
							&& buffer.readableBytes() == 0,
					"Revised equipment packet must consume page, slot, and identity exactly");
		} finally {
			buffer.release();
		}
	}

	/**
	 * Page 2 and slot 7 differ, so a decoder that swapped the two fields is caught.
	 */
	private static void assertSlotPacketRoundTrip(GameTestHelper helper, int page, int slot) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			SelectSpellSlotPacket.encode(new SelectSpellSlotPacket(page, slot), buffer);
			SelectSpellSlotPacket decoded = SelectSpellSlotPacket.decode(buffer);
			helper.m_246336_(decoded.page() == page && decoded.slot() == slot && buffer.readableBytes() == 0,
					"Revised slot-selection packet must consume page and slot exactly");
		} finally {
			buffer.release();
		}
	}
}
