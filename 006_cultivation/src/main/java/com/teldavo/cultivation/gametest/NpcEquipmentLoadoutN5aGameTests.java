/*
 * Statistical game tests for how wandering cultivator NPCs get and lose equipment. They cover the
 * per-realm natural roll tables, the nine formal slots (one weapon, four armor, four accessories),
 * reconciliation and gifts from the backpack, and per-tier death drops. Frozen probability tables
 * are compared exactly against the rule profiles. Large seeded samples of the rules are then
 * checked against those tables within a six-sigma band. Live entity fixtures are built from tier
 * item pools and compared either slot by slot or as sorted stack images that ignore position.
 * Every entity a test creates gets the same cleanup call in a finally block, even when a check
 * fails.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.weapon.SoulHookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Natural-equipment rates, formal-slot reconciliation, and 1+4+4 death drops. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcEquipmentLoadoutN5aGameTests {
	/**
	 * All three tests share this batch and template, and each gets a 100 tick limit in its
	 * annotation.
	 */
	private static final String BATCH = "npcGrandBatchN5aBatch";
	private static final String TEMPLATE = "sect_cleanup_empty";
	/**
	 * Sample count per statistical check; this is the trial count that sets sigma in assertRate.
	 */
	private static final int SAMPLES = 100000;
	/**
	 * Fixed slack added to every statistical tolerance, so a zero expected rate still allows up to
	 * 50 hits in 100000.
	 */
	private static final double RATE_MARGIN = 0.0005D;
	/**
	 * Rows are indexed by realm ordinal, and every extended immortal realm reuses the
	 * TRUE_IMMORTAL row. Each realm that is not extended must therefore have an ordinal below 12.
	 */
	private static final double[] WEAPON_CHANCES = {
			0.12D, 0.30D, 0.40D, 0.50D, 0.58D, 0.66D, 0.72D, 0.78D, 0.83D, 0.87D, 0.90D, 0.92D
	};
	private static final double[] ARMOR_CHANCES = {
			0.03D, 0.10D, 0.18D, 0.27D, 0.35D, 0.43D, 0.50D, 0.57D, 0.64D, 0.70D, 0.75D, 0.78D
	};
	private static final double[] ACCESSORY_CHANCES = {
			0.00D, 0.05D, 0.08D, 0.12D, 0.16D, 0.20D, 0.24D, 0.28D, 0.32D, 0.36D, 0.40D, 0.44D
	};
	/**
	 * Expected share of rolled pieces that land exactly on the realm's tier cap, with every rolled
	 * piece counted as one trial.
	 */
	private static final double[] MAXIMUM_TIER_CHANCES = {
			1.00D, 1.00D, 1.00D, 0.55D, 0.72D, 0.55D, 0.72D, 0.50D, 0.65D, 0.80D, 0.60D, 0.75D
	};
	/**
	 * Per-realm tier cap; assertFrozenProfilesAndMonotonicity also requires these ordinals never
	 * to fall from one ordinary realm to the next.
	 */
	private static final ItemTier[] MAXIMUM_TIERS = {
			ItemTier.LOW, ItemTier.LOW, ItemTier.LOW, ItemTier.MID, ItemTier.MID, ItemTier.HIGH,
			ItemTier.HIGH, ItemTier.SUPREME, ItemTier.SUPREME, ItemTier.SUPREME,
			ItemTier.IMMORTAL, ItemTier.IMMORTAL
	};
	/**
	 * Indexed by ItemTier ordinal for every ItemTier value, so the enum must have no more than
	 * these five constants.
	 */
	private static final double[] DROP_CHANCES = {
			0.080D, 0.065D, 0.050D, 0.040D, 0.030D
	};

	/**
	 * Holds only static test methods and is never instantiated.
	 */
	private NpcEquipmentLoadoutN5aGameTests() {
	}

	/**
	 * Checks the frozen tables first, then samples every realm, then runs a real natural spawn
	 * through an NBT round trip.
	 */
	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 100)
	public static void naturalEquipmentRatesAreBoundedAndSpawnLoadoutRoundTrips(GameTestHelper helper) {
		assertFrozenProfilesAndMonotonicity(helper);
		for (Realm realm : Realm.values()) {
			assertRealmRolls(helper, realm);
		}
		assertNaturalSpawnRoundTrip(helper);
		helper.m_177412_();
	}

	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 100)
	public static void inventoryReconciliationStrictlyImprovesWithoutLosingOwnership(GameTestHelper helper) {
		// Collects every NPC spawned into the level, so the finally block can clean up each one
		// even if a later step throws.
		List<WanderingCultivatorEntity> fixtures = new ArrayList<>();
		try {
			assertNineEmptySlotsAndTierUpgrades(helper, fixtures);
			assertSameTierUpgradeAndStableRejections(helper, fixtures);
			assertSwordCultivatorRejectsNonSword(helper, fixtures);
			assertFullInventoryDirectGiftBoundaries(helper, fixtures);
			helper.m_177412_();
		} finally {
			fixtures.forEach(Entity::m_146870_);
		}
	}

	@GameTest(
			templateNamespace = "teldavo_cultivation",
			m_177046_ = TEMPLATE,
			m_177043_ = BATCH,
			m_177042_ = 100)
	public static void equipmentDropsUseTierRatesIndependentRollsAndOneSnapshot(GameTestHelper helper) {
		// Covers pure rule rates first, then multi-piece independence, then entity-level snapshot
		// reuse and delivery of ordinary slot items.
		assertPerTierDropRates(helper);
		assertIndependentMultiplePieceDrops(helper);
		assertEntityDropSnapshotRoundTrip(helper);
		assertOrdinaryEquipmentSlotPayloadUsesGuaranteedDelivery(helper);
		helper.m_177412_();
	}

	private static void assertFrozenProfilesAndMonotonicity(GameTestHelper helper) {
		// Holds the last realm that is not extended, so extended immortal realms are neither
		// checked for monotonicity nor used as the baseline for later realms.
		NpcEquipmentRules.NaturalProfile previous = null;
		for (Realm realm : Realm.values()) {
			int index = realm.isExtendedImmortal() ? Realm.TRUE_IMMORTAL.ordinal() : realm.ordinal();
			NpcEquipmentRules.NaturalProfile profile = NpcEquipmentRules.naturalProfile(realm);
			// Exact matching within 1e-12 means any change to a rule constant must also be made in
			// these tables.
			helper.m_246336_(close(profile.weaponChance(), WEAPON_CHANCES[index])
							&& close(profile.armorPieceChance(), ARMOR_CHANCES[index])
							&& close(profile.accessorySlotChance(), ACCESSORY_CHANCES[index]),
					realm.id() + " natural-equipment probability profile drifted");
			helper.m_246336_(profile.maximumTier() == MAXIMUM_TIERS[index]
							&& close(profile.maximumTierChance(), MAXIMUM_TIER_CHANCES[index]),
					realm.id() + " natural-equipment quality profile drifted");
			if (previous != null && !realm.isExtendedImmortal()) {
				helper.m_246336_(profile.weaponChance() >= previous.weaponChance()
								&& profile.armorPieceChance() >= previous.armorPieceChance()
								&& profile.accessorySlotChance() >= previous.accessorySlotChance()
								&& profile.maximumTier().ordinal() >= previous.maximumTier().ordinal(),
						realm.id() + " natural-equipment progression must be monotone");
			}
			if (!realm.isExtendedImmortal()) {
				previous = profile;
			}
		}
	}

	private static void assertRealmRolls(GameTestHelper helper, Realm realm) {
		long weaponHits = 0L;
		long[] armorHits = new long[4];
		long[] accessoryHits = new long[4];
		long qualityRolls = 0L;
		long maximumTierHits = 0L;
		boolean tierCapHeld = true;
		// A fixed seed XORed with the realm ordinal gives each realm its own repeatable stream, so
		// a failure reproduces on rerun.
		RandomSource random = RandomSource.m_216335_(0x4E35_414E_4154_5552L ^ realm.ordinal());
		ItemTier maximumTier = MAXIMUM_TIERS[realm.isExtendedImmortal() ? Realm.TRUE_IMMORTAL.ordinal() : realm.ordinal()];
		for (int sample = 0; sample < SAMPLES; sample++) {
			NpcEquipmentRules.NaturalRoll roll = NpcEquipmentRules.rollNaturalEquipment(realm, random);
			ItemTier weapon = roll.weaponTier();
			if (weapon != null) {
				weaponHits++;
				// qualityRolls counts every rolled piece across all nine slots, up to 900000 per
				// realm, and serves as the trial count for the cap-tier rate.
				qualityRolls++;
				if (weapon == maximumTier) {
					maximumTierHits++;
				}
				// The AND-assign keeps a single breach of the cap false for the rest of the loop.
				tierCapHeld &= weapon.ordinal() <= maximumTier.ordinal();
			}
			// Each armor and accessory slot is tallied on its own, so one slot with a skewed rate
			// cannot hide behind the others.
			for (int slot = 0; slot < 4; slot++) {
				ItemTier armor = roll.armorTier(slot);
				ItemTier accessory = roll.accessoryTier(slot);
				if (armor != null) {
					armorHits[slot]++;
					qualityRolls++;
					if (armor == maximumTier) {
						maximumTierHits++;
					}
					tierCapHeld &= armor.ordinal() <= maximumTier.ordinal();
				}
				if (accessory != null) {
					accessoryHits[slot]++;
					qualityRolls++;
					if (accessory == maximumTier) {
						maximumTierHits++;
					}
					tierCapHeld &= accessory.ordinal() <= maximumTier.ordinal();
				}
			}
		}
		assertRealmRates(helper, realm, weaponHits, armorHits, accessoryHits);
		// For example, a realm with a 0.55 cap chance that rolled 150000 pieces should have about
		// 82500 of them at its cap tier.
		assertRate(helper, realm.id() + " maximum-tier quality", maximumTierHits, qualityRolls,
				MAXIMUM_TIER_CHANCES[realm.isExtendedImmortal() ? Realm.TRUE_IMMORTAL.ordinal() : realm.ordinal()]);
		helper.m_246336_(tierCapHeld, realm.id() + " rolled equipment above its realm tier cap");
	}

	private static void assertRealmRates(
			GameTestHelper helper, Realm realm, long weaponHits, long[] armorHits, long[] accessoryHits) {
		// Each slot is its own Bernoulli series of SAMPLES trials; for index 1 an armor slot
		// expects about 10000 hits at 0.10.
		int index = realm.isExtendedImmortal() ? Realm.TRUE_IMMORTAL.ordinal() : realm.ordinal();
		assertRate(helper, realm.id() + " weapon", weaponHits, SAMPLES, WEAPON_CHANCES[index]);
		for (int slot = 0; slot < 4; slot++) {
			assertRate(helper, realm.id() + " armor " + slot, armorHits[slot], SAMPLES, ARMOR_CHANCES[index]);
			assertRate(helper, realm.id() + " accessory " + slot, accessoryHits[slot], SAMPLES,
					ACCESSORY_CHANCES[index]);
		}
	}

	private static void assertNaturalSpawnRoundTrip(GameTestHelper helper) {
		// Only NATURAL, CHUNK_GENERATION and STRUCTURE should qualify, and COMMAND must not.
		helper.m_246336_(NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.NATURAL)
						&& NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.CHUNK_GENERATION)
						&& NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.STRUCTURE)
						&& !NpcEquipmentRules.isNaturalEquipmentSpawnReason(MobSpawnType.COMMAND),
				"Natural equipment spawn reasons must include world-generation NPCs only");
		ServerLevel level = helper.m_177100_();
		Realm realm = Realm.TRUE_IMMORTAL;
		// The UUID is chosen using TRUE_IMMORTAL rolls, as the realm the spawn data asks for.
		UUID npcId = findNaturalEquipmentUuid(realm);
		WanderingCultivatorEntity source = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
		WanderingCultivatorEntity restored = null;
		helper.m_246336_(source != null, "Expected a production natural-spawn fixture");
		try {
			// The natural roll is derived from the UUID, so the UUID must be set before the spawn
			// call for the expected roll below to match.
			source.m_20084_(npcId);
			CompoundTag forcedRealm = new CompoundTag();
			// The realm request is passed as the spawn data tag; the next check expects a natural
			// spawn to clamp it down.
			forcedRealm.m_128359_("forcedRealmId", realm.id());
			source.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
					MobSpawnType.NATURAL, null, forcedRealm);
			helper.m_246336_(source.getRealm() == Realm.SOUL_FORMATION
							&& source.getSubStage() == SubStage.EARLY,
					"OW natural births clamp forced higher realm to Soul Formation Early");
			// Rebinds realm to the clamped one, because the entity rolled with that realm and the
			// expected roll must use the same realm and seed.
			realm = source.getRealm();
			List<ItemStack> before = formalEquipmentSnapshot(source);
			NpcEquipmentRules.NaturalRoll expected = NpcEquipmentRules.rollNaturalEquipment(
					realm, NpcEquipmentRules.naturalSpawnRandom(npcId, realm));
			// Only the number of filled slots is compared with the number of pieces rolled; tiers
			// are checked separately against the HIGH cap.
			helper.m_246336_(nonEmptyCount(before) == procCount(expected),
					"NATURAL finalizeSpawn must realize its exact UUID-derived 1+4+4 roll");
			// The clamped Soul Formation realm caps natural equipment at HIGH tier.
			assertFormalTiersAtMost(helper, before, ItemTier.HIGH);

			// The tag taken from source is read into a fresh entity. Identical formal slots show
			// the equipment was stored, not rolled again on load.
			CompoundTag image = source.m_20240_(new CompoundTag());
			restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
			helper.m_246336_(restored != null, "Expected a natural-equipment NBT target");
			restored.m_20258_(image);
			helper.m_246336_(sameSlots(before, formalEquipmentSnapshot(restored)),
					"Entity NBT reload must preserve natural equipment without rerolling");
		} finally {
			source.m_146870_();
			if (restored != null) {
				restored.m_146870_();
			}
		}
	}

	private static void assertNineEmptySlotsAndTierUpgrades(
			GameTestHelper helper, List<WanderingCultivatorEntity> fixtures) {
		// Offset 1 keeps this NPC on a different block from the other reconciliation fixtures.
		WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 1);
		// The loadout order matches formalEquipmentSnapshot (weapon, armorOrder pieces, four
		// accessories), so sameSlots can compare the two position by position.
		List<ItemStack> low = exactNinePieceLoadout(helper, ItemTier.LOW);
		stageInventory(npc.m_35311_(), low);
		// ownershipImage covers formal slots plus the backpack as a sorted multiset, so moving a
		// stack between them keeps the image equal.
		List<String> beforeEmptyFill = ownershipImage(npc);
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 9,
				"All nine empty formal slots must equip from ordinary inventory");
		helper.m_246336_(sameSlots(low, formalEquipmentSnapshot(npc)),
				"Formal weapon, armor and accessory slots must show actual equipped stacks");
		helper.m_246336_(beforeEmptyFill.equals(ownershipImage(npc)),
				"Empty-slot auto-equipping must conserve exact stack ownership");

		// Each MID piece goes into the same backpack index as the LOW piece it should replace, so
		// the replaced LOW piece is expected back in exactly that index.
		List<ItemStack> mid = exactNinePieceLoadout(helper, ItemTier.MID);
		stageInventory(npc.m_35311_(), mid);
		List<String> beforeUpgrade = ownershipImage(npc);
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 9,
				"Higher-tier candidates must replace all nine lower-tier pieces");
		helper.m_246336_(sameSlots(mid, formalEquipmentSnapshot(npc)),
				"Every higher-tier candidate must reach its compatible formal slot");
		for (int slot = 0; slot < low.size(); slot++) {
			helper.m_246336_(sameExact(low.get(slot), npc.m_35311_().m_8020_(slot)),
					"Replaced gear must return to its exact source inventory slot " + slot);
		}
		helper.m_246336_(beforeUpgrade.equals(ownershipImage(npc)),
				"Nine simultaneous replacements must conserve exact stack ownership");
	}

	private static void assertSameTierUpgradeAndStableRejections(
			GameTestHelper helper, List<WanderingCultivatorEntity> fixtures) {
		WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 2);
		// Two LOW weapons whose compare ranks one strictly above the other, so tier cannot decide
		// the swap and only the numeric comparison can.
		UpgradePair pair = strictSameTierWeaponPair(helper);
		npc.m_8061_(EquipmentSlot.MAINHAND, pair.weaker().m_41777_());
		npc.m_35311_().m_6836_(0, pair.stronger().m_41777_());
		List<String> beforeNumericUpgrade = ownershipImage(npc);
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 1
						&& sameExact(pair.stronger(), npc.m_21205_())
						&& sameExact(pair.weaker(), npc.m_35311_().m_8020_(0)),
				"A same-tier numerical upgrade must equip and return the old item to source");
		helper.m_246336_(beforeNumericUpgrade.equals(ownershipImage(npc)),
				"Same-tier replacement must conserve exact ownership");

		ItemStack mid = swordWeapon(helper, ItemTier.MID);
		npc.m_35311_().m_6836_(1, mid.m_41777_());
		// The MID sword outranks the stronger LOW weapon now equipped, so exactly one more
		// replacement is expected.
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 1,
				"Tier rank must take priority over lower-tier numerical values");

		ItemStack current = npc.m_21205_().m_41777_();
		// Slot 2 holds a lower-tier candidate and slot 3 a copy of the equipped MID weapon, an
		// exact tie; neither may cause a swap, and the image must not change.
		npc.m_35311_().m_6836_(2, pair.stronger().m_41777_());
		npc.m_35311_().m_6836_(3, current.m_41777_());
		List<String> beforeRejections = ownershipImage(npc);
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 0,
				"Lower-tier and exact-tie candidates must not churn equipment");
		helper.m_246336_(beforeRejections.equals(ownershipImage(npc)),
				"Rejected lower-tier and tie candidates must remain byte-stable");
	}

	private static void assertSwordCultivatorRejectsNonSword(
			GameTestHelper helper, List<WanderingCultivatorEntity> fixtures) {
		WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 3);
		// After this spell is learned, the checks expect only sword weapons to be taken into the
		// main hand.
		npc.forceLearnSpellForGameTest(Spell.ICE_LANCE);
		ItemStack nonSword = nonSwordWeapon(helper, ItemTier.LOW);
		ItemStack sword = swordWeapon(helper, ItemTier.LOW);
		// A non-sword in the backpack with an empty main hand must stay where it is and report
		// zero changes.
		npc.m_35311_().m_6836_(0, nonSword.m_41777_());
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 0
						&& npc.m_21205_().m_41619_()
						&& sameExact(nonSword, npc.m_35311_().m_8020_(0)),
				"A sword-spell NPC must reject a non-sword weapon without consuming it");
		npc.m_35311_().m_6836_(1, sword.m_41777_());
		helper.m_246336_(npc.reconcileEquipmentFromInventory() == 1
						&& sameExact(sword, npc.m_21205_())
						&& sameExact(nonSword, npc.m_35311_().m_8020_(0)),
				"The same sword-spell NPC must still equip a compatible sword");
	}

	private static void assertFullInventoryDirectGiftBoundaries(
			GameTestHelper helper, List<WanderingCultivatorEntity> fixtures) {
		WanderingCultivatorEntity npc = spawnLiveNpc(helper, fixtures, 4);
		// Every backpack slot is filled, so no slot is left to receive a displaced item.
		int filled = npc.m_35311_().m_6643_();
		for (int slot = 0; slot < filled; slot++) {
			npc.m_35311_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
		}
		ItemStack low = swordWeapon(helper, ItemTier.LOW);
		List<ItemStack> expectedOwnership = ownershipStacks(npc);
		// The expected ownership is everything already held plus the gifted stack, since the gift
		// is a new stack entering the NPC.
		expectedOwnership.add(low.m_41777_());
		List<String> expectedImage = stackImage(expectedOwnership);
		List<ItemStack> fullInventory = containerSnapshot(npc.m_35311_());
		helper.m_246336_(npc.canAcceptEquipmentGift(low) && npc.acceptEquipmentGift(low),
				"A full backpack must accept a direct gift into an empty formal slot");
		helper.m_246336_(sameSlots(fullInventory, containerSnapshot(npc.m_35311_()))
						&& expectedImage.equals(ownershipImage(npc)),
				"Direct empty-slot gifting must not disturb a full backpack or lose ownership");

		// With LOW now equipped, a MID gift would have to move LOW into the full backpack, so both
		// the check and the gift must refuse.
		ItemStack mid = swordWeapon(helper, ItemTier.MID);
		List<String> beforeRejectedGift = ownershipImage(npc);
		helper.m_246336_(!npc.canAcceptEquipmentGift(mid) && !npc.acceptEquipmentGift(mid),
				"A full backpack must reject replacement when the old item has no destination");
		helper.m_246336_(beforeRejectedGift.equals(ownershipImage(npc))
						&& sameExact(low, npc.m_21205_()),
				"Rejected direct replacement must leave formal and inventory ownership unchanged");
	}

	private static void assertPerTierDropRates(GameTestHelper helper) {
		for (ItemTier tier : ItemTier.values()) {
			ItemStack source = swordWeapon(helper, tier);
			double expected = DROP_CHANCES[tier.ordinal()];
			helper.m_246336_(close(NpcEquipmentRules.equipmentDropChance(source), expected),
					tier.id() + " equipment drop authority drifted");
			// Seed plus tier ordinal gives each tier its own repeatable stream.
			RandomSource random = RandomSource.m_216335_(0x4E35_4144_524F_5000L + tier.ordinal());
			long rolls = 0L;
			long drops = 0L;
			for (int sample = 0; sample < SAMPLES; sample++) {
				// A one-element array lets the lambda count drops, because a local captured by a
				// lambda must be effectively final.
				final int[] selected = {0};
				// The return value counts rolls consumed and the consumer counts stacks dropped,
				// so a single piece must give exactly one roll per sample.
				rolls += NpcEquipmentRules.collectEquipmentDrops(source, random, stack -> selected[0]++);
				drops += selected[0];
			}
			helper.m_246336_(rolls == SAMPLES, tier.id() + " must consume one roll per physical equipment piece");
			// For LOW at 0.080 the tolerance is 6 times about 0.000858 plus 0.0005, about 0.00565,
			// so 7435 to 8565 drops of 100000 pass.
			assertRate(helper, tier.id() + " equipment death drop", drops, rolls, expected);
		}
		ItemStack soulHook = new ItemStack(ModItems.SOUL_HOOK.get());
		// The Soul Hook must be excluded, must not count as rolled equipment, and must use no
		// rolls at all.
		helper.m_246336_(NpcEquipmentRules.isDeathLootExcluded(soulHook)
						&& !NpcEquipmentRules.isDeathRolledEquipment(soulHook)
						&& NpcEquipmentRules.collectEquipmentDrops(soulHook, RandomSource.m_216335_(1L),
								ignored -> {
										}) == 0,
				"Soul Hook must never enter natural equipment death delivery");
		WanderingCultivatorEntity excludedFixture = ModEntities.WANDERING_CULTIVATOR.get()
				.m_20615_(helper.m_177100_());
		helper.m_246336_(excludedFixture != null, "Expected a vanilla equipment-drop suppression fixture");
		try {
			excludedFixture.m_8061_(EquipmentSlot.MAINHAND, soulHook.m_41777_());
			// A slot chance above 1 is set first, so a reported 0 can only come from the
			// suppression call after it.
			excludedFixture.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
			excludedFixture.suppressVanillaEquipmentDropsForGameTest();
			helper.m_246336_(excludedFixture.equipmentDropChanceForGameTest(EquipmentSlot.MAINHAND) == 0.0F,
					"Soul Hook must not escape through vanilla main-hand drop chance");
		} finally {
			excludedFixture.m_146870_();
		}
	}

	private static void assertIndependentMultiplePieceDrops(GameTestHelper helper) {
		ItemStack low = swordWeapon(helper, ItemTier.LOW);
		// Two identical LOW pieces in one death; independent rolls should drop both at 0.08
		// squared, 0.0064.
		List<ItemStack> twoPieces = List.of(low.m_41777_(), low.m_41777_());
		RandomSource random = RandomSource.m_216335_(0x4E35_414D_554C_5449L);
		long rolls = 0L;
		long bothDropped = 0L;
		boolean atMostTwo = true;
		for (int death = 0; death < SAMPLES; death++) {
			final int[] selected = {0};
			rolls += WanderingCultivatorEntity.appendEquipmentDrops(twoPieces, random, stack -> selected[0]++);
			if (selected[0] == 2) {
				bothDropped++;
			}
			atMostTwo &= selected[0] <= 2;
		}
		// Each death must use exactly one roll per piece, 200000 rolls in all, and never drop more
		// than the two pieces present.
		helper.m_246336_(rolls == SAMPLES * 2L && atMostTwo,
				"Two physical pieces must consume exactly two bounded independent rolls");
		// The tolerance is 6 times about 0.000252 plus 0.0005, about 0.00201, so 439 to 841 double
		// drops of 100000 pass.
		assertRate(helper, "two independent low-tier pieces both dropping", bothDropped, SAMPLES,
				DROP_CHANCES[ItemTier.LOW.ordinal()] * DROP_CHANCES[ItemTier.LOW.ordinal()]);
	}

	private static void assertEntityDropSnapshotRoundTrip(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		WanderingCultivatorEntity source = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
		WanderingCultivatorEntity restored = null;
		helper.m_246336_(source != null, "Expected an entity equipment-drop fixture");
		try {
			installFormalLoadout(helper, source, exactNinePieceLoadout(helper, ItemTier.LOW));
			List<ItemStack> sources = formalEquipmentSnapshot(source);
			// The seed comes from findSeedWithEquipmentDrop and is handed to the entity's random
			// source. This assumes the entity samples its death loot through appendEquipmentDrops
			// in the same draw order, so that first is not empty.
			source.m_217043_().m_188584_(findSeedWithEquipmentDrop(sources));
			List<ItemStack> first = source.currentDeathEquipmentLootSnapshot();
			// A second call must return the same stacks with the pass counter still at 1, showing
			// the first sample is reused rather than drawn again.
			List<ItemStack> retry = source.currentDeathEquipmentLootSnapshot();
			helper.m_246336_(!first.isEmpty()
							&& source.deathEquipmentLootSamplingPassesForGameTest() == 1
							&& NpcDeathReceiptSavedData.sameOrderedStacks(first, retry),
					"One real entity death must reuse one sampled equipment payload");

			CompoundTag image = source.m_20240_(new CompoundTag());
			restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
			helper.m_246336_(restored != null, "Expected an equipment snapshot NBT target");
			restored.m_20258_(image);
			// The counter is checked before and after reading the snapshot on the reloaded entity,
			// so even a lazy read may not trigger a fresh sample.
			helper.m_246336_(restored.deathEquipmentLootSamplingPassesForGameTest() == 1
							&& NpcDeathReceiptSavedData.sameOrderedStacks(
									first, restored.currentDeathEquipmentLootSnapshot())
							&& restored.deathEquipmentLootSamplingPassesForGameTest() == 1,
					"NBT reload must preserve the sampled equipment payload without rerolling");
		} finally {
			source.m_146870_();
			if (restored != null) {
				restored.m_146870_();
			}
		}
	}

	private static void assertOrdinaryEquipmentSlotPayloadUsesGuaranteedDelivery(GameTestHelper helper) {
		WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
		helper.m_246336_(npc != null, "Expected an ordinary equipment-slot delivery fixture");
		try {
			// Two of an ordinary vanilla item go in the main hand and the Soul Hook in the off
			// hand.
			ItemStack ordinary = new ItemStack(Items.f_42415_, 2);
			npc.m_8061_(EquipmentSlot.MAINHAND, ordinary.m_41777_());
			npc.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(ModItems.SOUL_HOOK.get()));
			// Death loot must be only the two ordinary items, while ownership counts 3 items: the
			// two ordinary ones plus the excluded hook.
			helper.m_246336_(NpcDeathReceiptSavedData.sameOrderedStacks(
					List.of(ordinary), npc.currentDeathLootSnapshot())
							&& countStacks(npc.currentDeathOwnershipSnapshot()) == 3,
					"Ordinary equipment-slot payloads must reach corpse delivery exactly once "
							+ "while excluded gear remains ownership-only");
		} finally {
			npc.m_146870_();
		}
	}

	/**
	 * Spawns a TRUE_IMMORTAL NPC in the level, shifted along x by offset and centred on the block,
	 * and records it for cleanup.
	 */
	private static WanderingCultivatorEntity spawnLiveNpc(
			GameTestHelper helper, List<WanderingCultivatorEntity> fixtures, int offset) {
		ServerLevel level = helper.m_177100_();
		WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
		helper.m_246336_(npc != null, "Expected a live equipment reconciliation fixture");
		npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
		BlockPos position = helper.m_177449_(new BlockPos(2 + offset, 2, 2));
		npc.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D,
				0.0F, 0.0F);
		helper.m_246336_(level.m_7967_(npc), "Equipment reconciliation fixture must enter the server level");
		// The NPC is added to the list only after the level accepted it, so cleanup covers exactly
		// the spawned fixtures.
		fixtures.add(npc);
		return npc;
	}

	private static List<ItemStack> exactNinePieceLoadout(GameTestHelper helper, ItemTier tier) {
		List<ItemStack> result = new ArrayList<>(9);
		result.add(swordWeapon(helper, tier));
		for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
			result.add(armorPiece(helper, tier, slot));
		}
		// The first four accessories of the pool are used, so the pool must hold at least four
		// entries to fill every accessory slot.
		List<Item> accessories = CultivationRandomPools.accessoryItemsForTier(tier);
		helper.m_246336_(accessories.size() >= 4, tier.id() + " must provide four distinct accessory fixtures");
		for (int slot = 0; slot < 4; slot++) {
			result.add(new ItemStack(accessories.get(slot)));
		}
		return result;
	}

	private static void installFormalLoadout(
			GameTestHelper helper, WanderingCultivatorEntity npc, List<ItemStack> loadout) {
		// Loadout index 0 is the weapon, 1 to 4 are armor, and 5 to 8 are accessories. The formal
		// accessory slot numbers start at 4, so loadout index 5 plus slot goes to formal slot 4
		// plus slot.
		npc.m_8061_(EquipmentSlot.MAINHAND, loadout.get(0).m_41777_());
		for (int slot = 0; slot < 4; slot++) {
			npc.m_8061_(NpcEquipmentRules.armorOrder().get(slot), loadout.get(1 + slot).m_41777_());
			helper.m_246336_(npc.trySetCultivationEquipmentSlot(4 + slot, loadout.get(5 + slot).m_41777_()),
					"Expected a valid formal accessory fixture at slot " + slot);
		}
	}

	private static void stageInventory(SimpleContainer inventory, List<ItemStack> stacks) {
		inventory.m_6211_();
		// Entry i goes into backpack slot i, which the upgrade check relies on when it expects
		// replaced gear back at the same index.
		for (int slot = 0; slot < stacks.size(); slot++) {
			inventory.m_6836_(slot, stacks.get(slot).m_41777_());
		}
		inventory.m_6596_();
	}

	private static ItemStack swordWeapon(GameTestHelper helper, ItemTier tier) {
		// Soul Hook items are filtered out, and the first remaining entry is taken so the pick is
		// repeatable between runs.
		List<Item> candidates = CultivationRandomPools.swordWeaponsForTier(tier).stream()
				.filter(item -> !(item instanceof SoulHookItem))
				.toList();
		helper.m_246336_(!candidates.isEmpty(), tier.id() + " must provide a sword fixture");
		return new ItemStack(candidates.get(0));
	}

	private static ItemStack nonSwordWeapon(GameTestHelper helper, ItemTier tier) {
		List<Item> candidates = CultivationRandomPools.nonSwordWeaponsForTier(tier).stream()
				.filter(item -> !(item instanceof SoulHookItem))
				.toList();
		helper.m_246336_(!candidates.isEmpty(), tier.id() + " must provide a non-sword fixture");
		return new ItemStack(candidates.get(0));
	}

	private static ItemStack armorPiece(GameTestHelper helper, ItemTier tier, EquipmentSlot equipmentSlot) {
		// Keeps only pool items whose armor slot, as the rules report it, is the requested one.
		List<Item> candidates = CultivationRandomPools.armorItemsForTier(tier).stream()
				.filter(item -> NpcEquipmentRules.armorSlot(new ItemStack(item)) == equipmentSlot)
				.toList();
		helper.m_246336_(!candidates.isEmpty(), tier.id() + " must provide armor for " + equipmentSlot.m_20751_());
		return new ItemStack(candidates.get(0));
	}

	private static UpgradePair strictSameTierWeaponPair(GameTestHelper helper) {
		// Only LOW weapons that are TieredWeapon and not Soul Hooks are candidates for the
		// same-tier pair.
		List<ItemStack> candidates = CultivationRandomPools.weaponsForTier(ItemTier.LOW).stream()
				.filter(item -> item instanceof TieredWeapon && !(item instanceof SoulHookItem))
				.map(ItemStack::new)
				.toList();
		for (ItemStack first : candidates) {
			for (ItemStack second : candidates) {
				// The first ordered pair where compare reports the first stack as greater is
				// returned, with that greater stack as the stronger one.
				int comparison = NpcEquipmentRules.compare(first, second);
				if (comparison > 0) {
					return new UpgradePair(second.m_41777_(), first.m_41777_());
				}
			}
		}
		helper.m_246336_(false, "LOW weapon pool must expose a same-tier numerical upgrade pair");
		return new UpgradePair(ItemStack.f_41583_, ItemStack.f_41583_);
	}

	/**
	 * Returns the nine formal slots in a fixed order (main hand, armorOrder, accessories 0 to 3),
	 * empties included.
	 */
	private static List<ItemStack> formalEquipmentSnapshot(WanderingCultivatorEntity npc) {
		List<ItemStack> result = new ArrayList<>(9);
		result.add(npc.m_21205_().m_41777_());
		for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
			result.add(npc.m_6844_(slot).m_41777_());
		}
		for (int slot = 0; slot < 4; slot++) {
			result.add(npc.getCultivationAccessorySlot(slot).m_41777_());
		}
		return result;
	}

	private static List<ItemStack> ownershipStacks(WanderingCultivatorEntity npc) {
		// Formal slots come first, then every backpack slot including empties; stackImage drops
		// the empties afterwards.
		List<ItemStack> result = formalEquipmentSnapshot(npc);
		for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
			result.add(npc.m_35311_().m_8020_(slot).m_41777_());
		}
		return result;
	}

	private static List<String> ownershipImage(WanderingCultivatorEntity npc) {
		return stackImage(ownershipStacks(npc));
	}

	private static List<String> stackImage(List<ItemStack> stacks) {
		// Each non-empty stack is written into a fresh CompoundTag and kept as its string. Sorting
		// makes two images equal exactly when the same stacks are held, whatever their slots.
		return stacks.stream()
				.filter(stack -> stack != null && !stack.m_41619_())
				.map(stack -> stack.m_41739_(new CompoundTag()).toString())
				.sorted(Comparator.naturalOrder())
				.toList();
	}

	private static List<ItemStack> containerSnapshot(SimpleContainer inventory) {
		List<ItemStack> result = new ArrayList<>(inventory.m_6643_());
		for (int slot = 0; slot < inventory.m_6643_(); slot++) {
			result.add(inventory.m_8020_(slot).m_41777_());
		}
		return result;
	}

	private static boolean sameSlots(List<ItemStack> expected, List<ItemStack> actual) {
		// A size mismatch fails at once; otherwise every position must match exactly.
		if (expected.size() != actual.size()) {
			return false;
		}
		for (int slot = 0; slot < expected.size(); slot++) {
			if (!sameExact(expected.get(slot), actual.get(slot))) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameExact(ItemStack expected, ItemStack actual) {
		// Empty and null count as equal; a non-empty stack must match the count, and the final
		// library comparison must also hold.
		if (expected == null || expected.m_41619_()) {
			return actual == null || actual.m_41619_();
		}
		return actual != null
				&& !actual.m_41619_()
				&& expected.m_41613_() == actual.m_41613_()
				&& ItemStack.m_150942_(expected, actual);
	}

	private static void assertFormalTiersAtMost(
			GameTestHelper helper, List<ItemStack> stacks, ItemTier maximum) {
		for (ItemStack stack : stacks) {
			// Empty slots are skipped, but a filled slot with no tier the rules recognise fails
			// the cap check.
			if (stack.m_41619_()) {
				continue;
			}
			ItemTier actual = NpcEquipmentRules.equipmentTier(stack);
			helper.m_246336_(actual != null && actual.ordinal() <= maximum.ordinal(),
					"Natural formal equipment exceeded the realm tier cap");
		}
	}

	private static UUID findNaturalEquipmentUuid(Realm realm) {
		// Scans fixed UUIDs, with only the low half varying from 1 to 10000. It wants a roll of at
		// least five pieces that does not also make a four-symbols wanderer, and throws if none
		// qualifies.
		for (long suffix = 1L; suffix <= 10000L; suffix++) {
			UUID candidate = new UUID(0x4E35_414E_4154_5552L, suffix);
			NpcEquipmentRules.NaturalRoll roll = NpcEquipmentRules.rollNaturalEquipment(
					realm, NpcEquipmentRules.naturalSpawnRandom(candidate, realm));
			boolean fourSymbols = NpcSectLoadoutRules.rollsFourSymbolsWanderer(
					realm, MobSpawnType.NATURAL,
					NpcSectLoadoutRules.fourSymbolsRandom(candidate, realm));
			if (procCount(roll) >= 5 && !fourSymbols) {
				return candidate;
			}
		}
		throw new IllegalStateException("Unable to find a deterministic natural equipment UUID");
	}

	private static int procCount(NpcEquipmentRules.NaturalRoll roll) {
		// Counts rolled pieces from 0 to 9, one for the weapon and one for each armor or accessory
		// slot that rolled a tier.
		int count = roll.weaponTier() == null ? 0 : 1;
		for (int slot = 0; slot < 4; slot++) {
			if (roll.armorTier(slot) != null) {
				count++;
			}
			if (roll.accessoryTier(slot) != null) {
				count++;
			}
		}
		return count;
	}

	private static int nonEmptyCount(List<ItemStack> stacks) {
		int count = 0;
		for (ItemStack stack : stacks) {
			if (!stack.m_41619_()) {
				count++;
			}
		}
		return count;
	}

	private static long findSeedWithEquipmentDrop(List<ItemStack> sources) {
		// Returns the first seed from 1 upward that drops anything. If all nine pieces used the
		// LOW rate, a seed would drop nothing with probability 0.92 to the ninth, about 0.47, so
		// the scan ends quickly.
		for (long seed = 1L; seed <= 10000L; seed++) {
			List<ItemStack> selected = new ArrayList<>();
			WanderingCultivatorEntity.appendEquipmentDrops(sources, RandomSource.m_216335_(seed), selected::add);
			if (!selected.isEmpty()) {
				return seed;
			}
		}
		throw new IllegalStateException("Unable to find a deterministic equipment-drop seed");
	}

	private static int countStacks(List<ItemStack> stacks) {
		// Sums stack counts rather than stacks, so two items in one stack count as 2.
		return stacks.stream().mapToInt(ItemStack::m_41613_).sum();
	}

	private static void assertRate(
			GameTestHelper helper, String label, long hits, long trials, double expected) {
		helper.m_246336_(trials > 0L, label + " requires at least one statistical trial");
		// Sigma is the binomial standard deviation of the observed rate. For example, expected
		// 0.12 over 100000 trials gives sigma about 0.00103 and a tolerance of about 0.00667, so
		// 0.1133 to 0.1267 passes.
		double observed = (double) hits / trials;
		double sigma = Math.sqrt(expected * (1.0D - expected) / trials);
		double tolerance = 6.0D * sigma + RATE_MARGIN;
		helper.m_246336_(Math.abs(observed - expected) <= tolerance,
				label + " exceeded 6 sigma plus 0.0005: expected=" + expected
						+ ", observed=" + observed + ", tolerance=" + tolerance);
	}

	private static boolean close(double first, double second) {
		// A fixed absolute bound of 1e-12, meant for comparing stored constants rather than
		// sampled rates.
		return Math.abs(first - second) <= 1.0E-12D;
	}

	private record UpgradePair(ItemStack weaker, ItemStack stronger) {
	}
}
