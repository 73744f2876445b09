/*
 * Server game tests for the Tide of Renewal healing spell. Each test builds NPC, player or
 * guardian fixtures, gets a route of recipients from TideOfRenewalHandler.selectRecipients or
 * writes one by hand, and spawns a Tide controller with a LifecycleProbe attached that records
 * arrivals, age steps and the release reason. The test then polls through
 * TideOfRenewalGameTestSupport.runUntil. The predicate returns false until a milestone is reached,
 * usually the probe reporting COMPLETED, and then checks heal amounts, arrival order, active ages
 * and queue cursors. Every entity made is handed to a cleanup Runnable, which the catch block runs
 * itself when a failure escapes before the finished flag is set.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefix templates disabled, each test names its structure template directly in its own
 * annotation rather than through a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TideOfRenewalGameTests {
	/**
	 * The class holds only static tests and helpers, so no instance is ever made.
	 */
	private TideOfRenewalGameTests() {
	}

	/**
	 * Shares tideOfRenewalCoreBatch with the cleanse, self-only and player-transaction tests, all
	 * on the sect_cleanup_empty template.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalCoreBatch",
			m_177047_ = 2L,
			m_177042_ = 100)
	public static void distanceOrderCapsAtEightAndArrivesEveryEightActiveTicks(GameTestHelper helper) {
		// prepare returns the server level that every fixture and handler query below runs
		// against.
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		// Seed 1150001 gives this test its own generated sect. Each test in the file uses a
		// different seed (1150001 to 1150009), so sect records from different tests do not
		// collide.
		SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
				level, 1150001L, helper.m_177449_(new BlockPos(3, 3, 3)), false, 32);
		// Collects every entity this test creates so the cleanup lambda can remove them. The Tide
		// is appended later, after it is spawned.
		List<Entity> fixtures = new ArrayList<>();
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.MASTER, new BlockPos(4, 3, 10),
				"distance-order caster", 500L);
		fixtures.add(caster);
		// Indexed by block distance from the caster, so slot 0 stays null. Allies stand on the
		// caster's row at x = 4 + distance, giving distances 1 through 7.
		WanderingCultivatorEntity[] atDistance = new WanderingCultivatorEntity[8];
		// Allies are created from farthest to nearest, so entity ids rise as distance falls. The
		// tie check below depends on the distance-3 ally being created before the tied one.
		for (int distance = 7; distance >= 1; distance--) {
			atDistance[distance] = TideOfRenewalGameTestFixtures.createSectNpc(
					helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(4 + distance, 3, 10),
					"distance-order ally " + distance, 100L);
			fixtures.add(atDistance[distance]);
		}
		// Standing at (4,3,13), three blocks from the caster along z, this ally ties with
		// atDistance[3]. It must come after it through the lower-entity-id tiebreak.
		WanderingCultivatorEntity tiedAtDistanceThree = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(4, 3, 13),
				"distance-order tied ally", 100L);
		fixtures.add(tiedAtDistanceThree);
		// Guards the premise of the tie. If the ids were in the other order, the expected route
		// would be wrong for reasons that have nothing to do with the handler.
		helper.m_246336_(atDistance[3].m_19879_() < tiedAtDistanceThree.m_19879_(),
				"The earlier equidistant fixture must have the lower entity id");

		java.util.List<net.minecraft.world.entity.LivingEntity> route =
				TideOfRenewalHandler.selectRecipients(caster);
		// Eight entries: the caster, then distances 1, 2, 3, the tied 3, 4, 5 and 6. atDistance[7]
		// would be the ninth candidate and falls past the cap.
		java.util.List<net.minecraft.world.entity.LivingEntity> expected = java.util.List.of(
				caster, atDistance[1], atDistance[2], atDistance[3], tiedAtDistanceThree,
				atDistance[4], atDistance[5], atDistance[6]);
		helper.m_246336_(route.equals(expected) && route.size() == 8,
				"The immutable route must be caster-first, nearest-first, and capped at eight");

		// Spawns the controller directly from the computed route. The 25.0F value is the heal that
		// every arrival is later checked against.
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, route, 25.0F);
		fixtures.add(tide);
		// The probe records each arrival event, the release reason and whether active age ever
		// skipped a value. The checks below read only those records.
		TideOfRenewalGameTestSupport.LifecycleProbe probe = new TideOfRenewalGameTestSupport.LifecycleProbe(caster);
		tide.addLifecycleListenerForGameTest(probe);
		// finished is a one-element array so it can be handed to runUntil and read again in the
		// catch block.
		boolean[] finished = {false};
		// The list is converted at cleanup time, so entities appended after this line, such as the
		// Tide, are still removed.
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, fixtures.toArray(Entity[]::new));
		try {
			// Polls for up to 80 ticks. Returning false means "not done yet, poll again next
			// tick".
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 80, () -> {
				// Arrivals are checked only once the probe reports COMPLETED, so the list is final
				// and no arrival can still be pending.
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				helper.m_246336_(probe.arrivals().size() == expected.size(),
						"All eight immutable recipients must emit one lifecycle arrival");
				for (int index = 0; index < expected.size(); index++) {
					TideOfRenewalGameTestSupport.ArrivalEvent event = probe.arrivals().get(index);
					// Each arrival must land on its scheduled age. Combined with the step check
					// below, index 7 lands 7 × 8 = 56 active ticks after index 0.
					int expectedAge = TideOfRenewalEntity.scheduledArrivalAge(index);
					helper.m_246336_(event.index() == index
									&& expected.get(index).m_20148_().equals(event.targetId())
									&& event.activeAge() == expectedAge
									&& event.outcome() == TideOfRenewalEntity.ArrivalOutcome.ARRIVED,
							"Arrival " + index + " must retain distance order at active age "
									+ expectedAge + "; event=" + event);
					// Fixtures start at 24 health, as the untouched distance-7 ally confirms, so a
					// 25-point heal must read 49. The 0.001 tolerance absorbs float rounding.
					helper.m_246336_(Math.abs(event.actualHeal() - 25.0F) < 0.001F
									&& Math.abs(expected.get(index).m_21223_() - 49.0F) < 0.001F,
							"Every selected recipient must gain exactly twenty-five health; event=" + event
									+ ", health=" + expected.get(index).m_21223_());
					if (index > 0) {
						// Compares each arrival with the one before it, so the spacing must be
						// exactly 8 active ticks, never more or less.
						helper.m_246336_(event.activeAge() - probe.arrivals().get(index - 1).activeAge() == 8,
								"Successive lifecycle arrivals must be exactly eight active ticks apart");
						// The pitch for each index must be higher than the one before it, across
						// all eight arrivals.
						helper.m_246336_(TideOfRenewalHandler.arrivalPitch(index)
										> TideOfRenewalHandler.arrivalPitch(index - 1),
								"The eight arrival indices must map to a strictly ascending scale");
					}
				}
				// The ninth candidate stays at its starting 24 health. This shows the cap excluded
				// it rather than healing it late.
				helper.m_246336_(Math.abs(atDistance[7].m_21223_() - 24.0F) < 0.001F,
						"Allies beyond the eight-recipient cap must remain untouched");
				// nonContiguous is set by the probe when active age jumps by more than one between
				// observed steps.
				helper.m_246336_(!probe.nonContiguous(),
						"Unfrozen Tide active age must advance contiguously");
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalCoreBatch",
			m_177047_ = 2L,
			m_177042_ = 45)
	public static void purifiesExactlyOneHarmfulEffectWithDotPriority(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		// An NPC with no sect is used because the Tide is given a self-only route below, so sect
		// membership plays no part.
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createNpc(
				helper, level, new BlockPos(7, 3, 8), "cleanse witness", 100L);
		// Each effect lasts 400 ticks at amplifier 0 with the ambient and visible flags off. The
		// check requires that the effect was actually applied, so the starting set is known
		// exactly.
		helper.m_246336_(caster.m_7292_(new MobEffectInstance(
						MobEffects.f_19615_, 400, 0, false, false)),
				"The cleanse witness must accept Wither");
		helper.m_246336_(caster.m_7292_(new MobEffectInstance(
						MobEffects.f_19614_, 400, 0, false, false)),
				"The cleanse witness must accept Poison");
		helper.m_246336_(caster.m_7292_(new MobEffectInstance(
						MobEffects.f_19597_, 400, 0, false, false)),
				"The cleanse witness must accept Slowness");
		helper.m_246336_(caster.m_7292_(new MobEffectInstance(
						MobEffects.f_19611_, 400, 0, false, false)),
				"The cleanse witness must retain an unrelated beneficial effect");
		// Wither, Poison and Slowness are harmful. The fourth effect is the beneficial one and is
		// not counted.
		helper.m_246336_(countHarmful(caster) == 3L,
				"The fixture must begin with exactly three harmful effects");
		// The route is the caster alone, so the run yields exactly one arrival to inspect.
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, java.util.List.of(caster), 25.0F);
		TideOfRenewalGameTestSupport.LifecycleProbe probe = new TideOfRenewalGameTestSupport.LifecycleProbe(caster);
		tide.addLifecycleListenerForGameTest(probe);
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(helper, level, tide, caster);
		try {
			// A 30-tick budget is enough for a single arrival to complete.
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 30, () -> {
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				helper.m_246336_(probe.arrivals().size() == 1,
						"The self-only cleanse must emit exactly one arrival");
				TideOfRenewalGameTestSupport.ArrivalEvent event = probe.arrivals().get(0);
				// Both Wither and Poison deal damage over time. The check pins Wither as the one
				// the handler picks first.
				helper.m_246336_(event.removedEffect() == MobEffects.f_19615_,
						"DoT priority must remove Wither before Poison and ordinary debuffs");
				// After the arrival, Poison, Slowness and the beneficial effect must all still be
				// present, leaving exactly two harmful effects.
				helper.m_246336_(!caster.m_21023_(MobEffects.f_19615_)
								&& caster.m_21023_(MobEffects.f_19614_)
								&& caster.m_21023_(MobEffects.f_19597_)
								&& caster.m_21023_(MobEffects.f_19611_)
								&& countHarmful(caster) == 2L,
						"One arrival must remove exactly one harmful effect and preserve all others");
				// The heal is read from the same event that carried the removal, tying cleanse and
				// heal to one arrival.
				helper.m_246336_(Math.abs(event.actualHeal() - 25.0F) < 0.001F,
						"Cleanse and healing must resolve in the same arrival event");
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalCoreBatch",
			m_177047_ = 2L,
			m_177042_ = 45)
	public static void enemyAndSoulAreExcludedWhileNoAllyHealsOnlyCaster(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		// Two sects are created with separate seeds and centres. The enemy witness below is master
		// of sectB, so it is not the caster's faction.
		SectSavedData.SectRecord sectA = sects.getOrCreateGeneratedSect(
				level, 1150002L, helper.m_177449_(new BlockPos(3, 3, 3)), false, 32);
		SectSavedData.SectRecord sectB = sects.getOrCreateGeneratedSect(
				level, 1150003L, helper.m_177449_(new BlockPos(20, 3, 17)), false, 32);
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sectA, SectRole.MASTER, new BlockPos(7, 3, 9),
				"self-only caster", 100L);
		// This same-sect NPC stands two blocks away and would be a candidate, except that it is
		// put into soul state below.
		WanderingCultivatorEntity soul = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sectA, SectRole.OUTER_DISCIPLE, new BlockPos(9, 3, 9),
				"same-sect soul", 100L);
		WanderingCultivatorEntity enemy = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sectB, SectRole.MASTER, new BlockPos(11, 3, 9),
				"enemy witness", 100L);
		// The soul state is entered and m_21557_(true) is set before the route is selected, so
		// selectRecipients sees the soul as it will be during the run.
		soul.enterNpcSoulState();
		soul.m_21557_(true);
		// Health is captured before the Tide exists, so any heal or other change to the soul or
		// enemy shows up as a difference.
		float soulHealth = soul.m_21223_();
		float enemyHealth = enemy.m_21223_();
		// Both other NPCs are within range (2 and 4 blocks), so a caster-only route proves they
		// were excluded rather than out of reach.
		java.util.List<net.minecraft.world.entity.LivingEntity> route =
				TideOfRenewalHandler.selectRecipients(caster);
		helper.m_246336_(route.equals(java.util.List.of(caster)),
				"Enemy and same-sect soul candidates must leave a self-only route");
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, route, 25.0F);
		TideOfRenewalGameTestSupport.LifecycleProbe probe = new TideOfRenewalGameTestSupport.LifecycleProbe(caster);
		tide.addLifecycleListenerForGameTest(probe);
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, tide, enemy, soul, caster);
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 30, () -> {
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				// The only arrival must target the caster, and it takes the caster from 24 to 49.
				helper.m_246336_(probe.arrivals().size() == 1
								&& caster.m_20148_().equals(probe.arrivals().get(0).targetId())
								&& Math.abs(caster.m_21223_() - 49.0F) < 0.001F,
						"No eligible ally must produce one caster-only twenty-five-health arrival");
				// The soul and the enemy are compared against their pre-cast snapshots, not
				// against fixed numbers.
				helper.m_246336_(Math.abs(soul.m_21223_() - soulHealth) < 0.001F
								&& Math.abs(enemy.m_21223_() - enemyHealth) < 0.001F,
						"Enemy and soul witnesses must receive neither healing nor cleanse");
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalRulingBatch",
			m_177047_ = 2L,
			m_177042_ = 55)
	public static void alliedGuardianShieldAndOwnDomeRemainBeneficial(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		// localCore serves as the sect centre, the dome's core position and the position linked
		// into the caster's sect token.
		BlockPos localCore = new BlockPos(10, 3, 10);
		SectSavedData.SectRecord sectA = sects.getOrCreateGeneratedSect(
				level, 1150004L, helper.m_177449_(localCore), false, 32);
		SectSavedData.SectRecord sectB = sects.getOrCreateGeneratedSect(
				level, 1150005L, helper.m_177449_(new BlockPos(2, 3, 19)), false, 32);
		// Builds a dome core for sectA at localCore. The dome queries below confirm that it is
		// registered and that it blocks a non-member.
		FormationCorePlateBlockEntity core =
				WoodenGuardianGameTestFixtures.prepareProtectionDome(
						helper, level, localCore, new BlockPos(10, 3, 7), 4, sectA.name);
		// The caster is given PERSONAL_SPIRIT_SHIELD so a shield value can exist before the Tide
		// and be compared after it.
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sectA, SectRole.MASTER, new BlockPos(12, 3, 10),
				"guardian-faction caster", 100L, Spell.PERSONAL_SPIRIT_SHIELD);
		// Places a sect token in slot 0 of the caster's container, linked to the local core and
		// sectA's name, and carrying the caster's name.
		caster.m_35311_().m_6836_(0, SectTokenItem.createLinked(
				level, helper.m_177449_(localCore), sectA.name,
				caster.getCultivatorName().getString(), false, 1));
		WanderingCultivatorEntity friendlyOwner = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sectA, SectRole.OUTER_DISCIPLE, new BlockPos(18, 3, 10),
				"friendly guardian owner", 100L);
		WanderingCultivatorEntity enemyOwner = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sectB, SectRole.MASTER, new BlockPos(18, 3, 12),
				"enemy guardian owner", 100L);
		// Each guardian is given the seed of its owner's sect. The friendly guardian stands at
		// x=17 and the enemy guardian at x=16, both within the caster's range.
		WoodenGuardianEntity friendlyGuardian = TideOfRenewalGameTestFixtures.directGuardian(
				helper, level, friendlyOwner, new BlockPos(17, 3, 10),
				1150004L, 290455617, "friendly owned guardian");
		WoodenGuardianEntity enemyGuardian = TideOfRenewalGameTestFixtures.directGuardian(
				helper, level, enemyOwner, new BlockPos(16, 3, 10),
				1150005L, 290455633, "enemy owned guardian");
		// The spawned mob exists only to deliver the setup hit that activates the caster's shield.
		Zombie shieldTrigger = TideOfRenewalGameTestFixtures.spawnHusk(
				helper, level, new BlockPos(11, 3, 10), "shield activation trigger");
		// A hit of 4.0 from the trigger must report no damage taken, meaning the shield absorbed
		// it. After this, the shield value is known to be positive.
		helper.m_246336_(!caster.m_6469_(level.m_269111_().m_269333_(shieldTrigger), 4.0F),
				"The setup hit must activate and be absorbed by Personal Spirit Shield");
		double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(caster);
		helper.m_246336_(shieldBefore > 0.0D,
				"The allied caster must begin Tide with an authoritative personal shield");
		// The trigger is removed straight away so it cannot strike again and change the shield
		// during the Tide.
		shieldTrigger.m_146870_();

		// The two dome queries trace the segment from the caster's centre to the friendly
		// guardian's centre, the path a Tide arrival would take.
		Vec3 routeStart = TideOfRenewalEntity.centerOf(caster);
		Vec3 routeEnd = TideOfRenewalEntity.centerOf(friendlyGuardian);
		// The same segment is queried once as the caster and once as the enemy owner. Only the
		// enemy must hit the dome, and the hit must come from this core.
		SectProtectionDomeHandler.BarrierHit ownDomeQuery =
				SectProtectionDomeHandler.findLivingMovementBarrier(
						level, caster, routeStart, routeEnd, 0.0D);
		SectProtectionDomeHandler.BarrierHit enemyDomeQuery =
				SectProtectionDomeHandler.findLivingMovementBarrier(
						level, enemyOwner, routeStart, routeEnd, 0.0D);
		helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core)
						&& ownDomeQuery == null
						&& enemyDomeQuery != null && enemyDomeQuery.dome() == core,
				"The route must cross a real dome shell that admits its own sect and blocks enemies");
		// The real selection is run before the Tide is built, to prove that summons are judged by
		// their owner's faction. The long message dumps the route and owner-resolution state for
		// diagnosis.
		java.util.List<net.minecraft.world.entity.LivingEntity> route =
				TideOfRenewalHandler.selectRecipients(caster);
		// sameFaction is checked directly as well, so a failure shows whether the faction rule or
		// the route selection is at fault.
		boolean friendlyFaction = SummonOwnerRules.sameFaction(level, caster, friendlyGuardian);
		boolean enemyFaction = SummonOwnerRules.sameFaction(level, caster, enemyGuardian);
		helper.m_246336_(!route.isEmpty() && route.get(0) == caster
						&& route.contains(friendlyGuardian)
						&& !route.contains(enemyGuardian)
						&& friendlyFaction
						&& !enemyFaction,
				"Owned summons must inherit ultimate-owner faction before distance ordering; route="
						+ route.stream().map(entity ->
								entity.getClass().getSimpleName() + "#" + entity.m_19879_()
										+ "@d2=" + caster.m_20280_(entity)).toList()
						+ ", friendlyFaction=" + friendlyFaction
						+ ", enemyFaction=" + enemyFaction
						+ ", friendlyOwnerResolved="
						+ (friendlyGuardian.owner(level) == friendlyOwner)
						+ ", guardianOwnerUuid=" + friendlyGuardian.ownerUuid()
						+ ", expectedOwnerUuid=" + friendlyOwner.m_20148_()
						+ ", ownerAlive=" + friendlyOwner.m_6084_()
						+ ", ownerRemoved=" + friendlyOwner.m_213877_()
						+ ", levelLookup=" + (level.m_8791_(friendlyOwner.m_20148_()) == friendlyOwner));

		// The Tide is built from an explicit two-entry list rather than the selected route, so
		// arrival index 1 is always the friendly guardian.
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, java.util.List.of(caster, friendlyGuardian), 25.0F);
		TideOfRenewalGameTestSupport.LifecycleProbe probe = new TideOfRenewalGameTestSupport.LifecycleProbe(caster);
		tide.addLifecycleListenerForGameTest(probe);
		boolean[] finished = {false};
		// The dome is deactivated and the active-dome registry cleared before the entities are
		// removed, so no dome stays registered for the tests that follow.
		Runnable cleanup = () -> {
			core.deactivate();
			SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
			TideOfRenewalGameTestSupport.cleanup(helper, level, tide, shieldTrigger,
					enemyGuardian, friendlyGuardian, enemyOwner, friendlyOwner, caster);
		};
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 40, () -> {
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				// Exactly two arrivals: the caster and then the guardian, each going from 24 to
				// 49.
				helper.m_246336_(probe.arrivals().size() == 2
								&& Math.abs(caster.m_21223_() - 49.0F) < 0.001F
								&& friendlyGuardian.m_20148_().equals(probe.arrivals().get(1).targetId())
								&& Math.abs(friendlyGuardian.m_21223_() - 49.0F) < 0.001F,
						"The own-dome caster and same-sect guardian must gain exactly twenty-five health");
				// The enemy guardian keeps its starting 24 health, even though it stood on the
				// same row between the caster and the friendly guardian.
				helper.m_246336_(Math.abs(enemyGuardian.m_21223_() - 24.0F) < 0.001F,
						"An enemy owner's guardian must remain excluded and unhealed");
				// Compared with the value read before the Tide, so any drain from the arrivals
				// would show as a difference.
				helper.m_246336_(Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(caster) - shieldBefore)
								< 0.001F,
						"Heal-only Tide arrivals must not consume Personal Spirit Shield");
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalLifecycleBatch",
			m_177047_ = 2L,
			m_177042_ = 100)
	public static void stasisFreezesPendingArrivalThenResumesContiguousActiveAge(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
				level, 1150006L, helper.m_177449_(new BlockPos(3, 3, 3)), false, 32);
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.MASTER, new BlockPos(5, 3, 9), "stasis caster",
				100L);
		WanderingCultivatorEntity firstAlly = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(7, 3, 9),
				"stasis first ally", 100L);
		WanderingCultivatorEntity secondAlly = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(9, 3, 9),
				"stasis second ally", 100L);
		// Three recipients leave two arrivals pending when time stops, so the test can see that
		// they do not fire while stopped.
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, java.util.List.of(caster, firstAlly, secondAlly), 25.0F);
		// Ensures the owner is stopped only once, the first time age 2 is reported.
		boolean[] stasisStarted = {false};
		// The leading argument is 0 here and the saved age in the NBT test. The age callback runs
		// on each observed age step; no arrival callback is needed here.
		TideOfRenewalGameTestSupport.LifecycleProbe probe =
				new TideOfRenewalGameTestSupport.LifecycleProbe(0, caster,
						(observed, effect, previousAge, currentAge) -> {
							if (currentAge == 2 && !stasisStarted[0]) {
								stasisStarted[0] = true;
								// Stops the caster for 12 through the handler. The check requires
								// the stop to be accepted, or the frozen interval would never
								// happen.
								helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(caster, 12),
										"The production Time Stasis seam must stop the Tide owner at age two");
							}
						}, null);
		tide.addLifecycleListenerForGameTest(probe);
		int[] frozenObservations = {0};
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, tide, secondAlly, firstAlly, caster);
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 80, () -> {
				// While the caster is stopped, each poll checks the frozen state. Age stays 2, the
				// caster's own arrival has already happened, and the cursor waits at the first
				// ally.
				if (TimeStasisHandler.isEntityStopped(caster)) {
					// Counts polls made while stopped, so the test can prove that the frozen
					// interval lasted more than one observation.
					frozenObservations[0]++;
					helper.m_246336_(tide.activeAge() == 2 && probe.arrivals().size() == 1
									&& tide.nextTargetIndex() == 1,
							"Stopped time must freeze active age, pending route cursor, and arrivals");
					return false;
				}
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				// At least two frozen observations means the stop lasted across ticks instead of
				// ending at once.
				helper.m_246336_(stasisStarted[0] && frozenObservations[0] >= 2,
						"The test must observe a non-trivial frozen interval");
				// advancedWhileStopped is set by the probe if an age step fires while the owner is
				// stopped.
				helper.m_246336_(!probe.advancedWhileStopped() && !probe.nonContiguous(),
						"No active-age event may fire while stopped, and thaw must resume contiguously");
				helper.m_246336_(probe.arrivals().size() == 3,
						"All pending recipients must resume after thaw");
				// Every arrival still lands on its scheduled age. Ticks spent frozen are therefore
				// not counted toward the schedule.
				for (int index = 0; index < probe.arrivals().size(); index++) {
					helper.m_246336_(probe.arrivals().get(index).activeAge() == TideOfRenewalEntity.scheduledArrivalAge(index),
							"Arrival cadence must remain an active-age fact across stasis");
				}
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalCoreBatch",
			m_177047_ = 2L,
			m_177042_ = 55)
	public static void playerTransactionEnforcesSingleTideAllowsRecastAndLockRejects(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		// A fake server player with a fixed UUID and name stands in as a real caster, so the
		// production cast path can run.
		ServerPlayer caster = TideOfRenewalGameTestFixtures.fakePlayer(
				helper, level, "00000000-0000-0000-0000-000000115006", "TideTransactionCaster",
				new BlockPos(8, 3, 8));
		// The player starts with 100 Qi, a bonus argument of 0 (the "zero-bonus" player checked
		// later) and Tide of Renewal prepared.
		CultivationData data = TideOfRenewalGameTestFixtures.preparePlayer(
				helper, caster, 100L, 0, Spell.TIDE_OF_RENEWAL);
		// Pins the cost the following Qi arithmetic depends on: 100 − 40 = 60 after one cast, 60 −
		// 40 = 20 after the recast.
		helper.m_246336_(Spell.TIDE_OF_RENEWAL.qiCost() == 40,
				"The Tide definition must retain its exact forty-Qi cost");
		// Casts through the player path and returns the Tide that the cast produced.
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.requirePlayerCast(helper, level, caster);
		TideOfRenewalGameTestSupport.LifecycleProbe probe = new TideOfRenewalGameTestSupport.LifecycleProbe(caster);
		tide.addLifecycleListenerForGameTest(probe);
		// The player's health is not set to 24, so the heal is checked against this snapshot
		// rather than against 49.
		float healthBeforeArrival = caster.m_21223_();
		Item book = ModItems.spellBookItem(Spell.TIDE_OF_RENEWAL);
		helper.m_246336_(data.getCurrentQi() == 60L,
				"The successful player transaction must deduct exactly forty Qi");
		// The book must not be reported as on cooldown after a successful cast.
		helper.m_246336_(book != null && !caster.m_36335_().m_41519_(book),
				"The successful transaction must leave the Tide book immediately ready");
		// A second cast while the first Tide is live must fail with Qi still at 60, and the same
		// Tide must remain registered as the owner's active effect.
		helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.TIDE_OF_RENEWAL)
						&& data.getCurrentQi() == 60L
						&& TideOfRenewalHandler.activeEffect(caster) == tide
						&& !caster.m_36335_().m_41519_(book),
				"One live Tide per owner must reject a second Tide without spending Qi");

		// Holds the recast Tide so cleanup can remove it. It stays null until the recast, and
		// cleanup reads it only when it runs.
		TideOfRenewalEntity[] recastRef = {null};
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, recastRef[0], tide, caster);
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 35, () -> {
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				helper.m_246336_(probe.arrivals().size() == 1
								&& Math.abs(probe.arrivals().get(0).actualHeal() - 25.0F) < 0.001F
								&& Math.abs(caster.m_21223_() - (healthBeforeArrival + 25.0F)) < 0.001F,
						"The zero-bonus production player must receive exactly twenty-five healing; arrival="
								+ (probe.arrivals().isEmpty() ? "missing" : probe.arrivals().get(0).actualHeal())
								+ ", before=" + healthBeforeArrival + ", after=" + caster.m_21223_()
								+ ", max=" + caster.m_21233_());
				// Once the Tide completes, the owner index must be empty and the book ready, and a
				// fresh cast through the same packet path must succeed.
				helper.m_246336_(TideOfRenewalHandler.activeEffect(caster) == null
								&& !caster.m_36335_().m_41519_(book)
								&& CastSpellPacket.tryExecuteActiveSpell(caster, Spell.TIDE_OF_RENEWAL),
						"A completed Tide must permit an immediate production recast");
				recastRef[0] = TideOfRenewalHandler.activeEffect(caster);
				// The recast must produce a new controller, and Qi must fall from 60 to 20.
				helper.m_246336_(recastRef[0] != null && recastRef[0] != tide
								&& data.getCurrentQi() == 20L
								&& !caster.m_36335_().m_41519_(book),
						"The immediate recast must create one Tide and spend exactly forty Qi");
				// Clears the recast Tide and restores 60 Qi, so the Spirit Lock rejection is
				// measured from a known state with no live Tide.
				TideOfRenewalHandler.clearOwnerForGameTest(caster);
				data.setCurrentQi(60L);
				helper.m_246336_(SpiritLockHandler.lockEntity(caster),
						"The fixture must enter authoritative Spirit Lock");
				// Under Spirit Lock the cast must fail with no Qi deducted and no Tide registered
				// for the owner.
				helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.TIDE_OF_RENEWAL)
								&& data.getCurrentQi() == 60L
								&& TideOfRenewalHandler.activeEffect(caster) == null
								&& !caster.m_36335_().m_41519_(book),
						"Spirit Lock must reject Tide transactionally without Qi loss or entity spawn");
				// The lock is cleared before returning, so the fake player is not left locked.
				SpiritLockHandler.clearEntityLock(caster);
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalNpcBatch",
			m_177047_ = 2L,
			m_177042_ = 110)
	public static void npcLowHealthGroupUsesProductionDecisionPath(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
				level, 1150007L, helper.m_177449_(new BlockPos(3, 3, 3)), false, 32);
		// The caster is given Tide of Renewal so that its own decision logic can choose to cast
		// it.
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.MASTER, new BlockPos(7, 3, 8),
				"NPC production caster", 100L, Spell.TIDE_OF_RENEWAL);
		WanderingCultivatorEntity ally = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(10, 3, 8),
				"NPC low-health ally", 100L);
		// Long.MIN_VALUE marks "not yet recorded" for the Qi and game-time snapshots, which are
		// filled in as the phases progress.
		long[] qiBefore = {Long.MIN_VALUE};
		// The list is mutable because the Tide found later is appended, so cleanup removes it too.
		List<Entity> fixtures = new ArrayList<>(List.of(ally, caster));
		TideOfRenewalEntity[] tideRef = {null};
		long[] qiAfterDeployment = {Long.MIN_VALUE};
		long[] deploymentGameTime = {Long.MIN_VALUE};
		boolean[] decisionReady = {false};
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, fixtures.toArray(Entity[]::new));
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 90, () -> {
				// First phase: wait until both NPCs can be found in the level by UUID and the ally
				// appears among the selected recipients. Only then are the decision checks
				// meaningful.
				if (!decisionReady[0]) {
					if (level.m_8791_(caster.m_20148_()) != caster
							|| level.m_8791_(ally.m_20148_()) != ally) {
						return false;
					}
					helper.m_246336_(SummonOwnerRules.sameFaction(level, caster, ally),
							"The query-ready Tide fixtures must retain one live generated sect"
									+ " [casterSect=" + caster.getSectId()
									+ ", allySect=" + ally.getSectId()
									+ ", record=" + sects.byId(caster.getSectId()).isPresent() + "]");
					java.util.List<net.minecraft.world.entity.LivingEntity> decisionRecipients =
							TideOfRenewalHandler.selectRecipients(caster);
					if (!decisionRecipients.contains(ally)) {
						return false;
					}
					// The NPC cast rule must already hold before the caster is released. The
					// message dumps health, faction, stasis, lock and recipient state for
					// diagnosis.
					helper.m_246336_(TideOfRenewalHandler.canNpcCast(caster),
							"Two same-sect recipients below half health must satisfy the NPC production rule"
									+ " [casterHealth=" + caster.m_21223_() + "/" + caster.m_21233_()
									+ ", allyHealth=" + ally.m_21223_() + "/" + ally.m_21233_()
									+ ", sameFaction=" + SummonOwnerRules.sameFaction(level, caster, ally)
									+ ", casterStopped=" + TimeStasisHandler.isEntityStopped(caster)
									+ ", casterLocked=" + SpiritLockHandler.isEntityLocked(caster)
									+ ", active=" + TideOfRenewalHandler.activeEffect(caster)
									+ ", recipients=" + decisionRecipients.stream()
									.map(recipient -> recipient.m_19879_()
											+ ":" + recipient.m_21223_() + "/" + recipient.m_21233_())
									.toList() + "]");
					// Qi is recorded before m_21557_(false) is applied and the phase flag is set,
					// so any Qi spent by the decision that follows counts against this value.
					qiBefore[0] = caster.getCurrentQi();
					caster.m_21557_(false);
					decisionReady[0] = true;
					return false;
				}
				// Second phase: wait until the caster's own tick registers a Tide for it.
				TideOfRenewalEntity active = TideOfRenewalHandler.activeEffect(caster);
				if (tideRef[0] == null) {
					if (active == null) {
						return false;
					}
					tideRef[0] = active;
					// The found Tide is marked through the support helper and added to the
					// fixtures list so cleanup removes it.
					TideOfRenewalGameTestSupport.mark(helper, active);
					fixtures.add(active);
					qiAfterDeployment[0] = caster.getCurrentQi();
					deploymentGameTime[0] = level.m_46467_();
					// The route must hold at least two targets, start with the caster and include
					// the ally.
					helper.m_246336_(active.targetCount() >= 2
									&& caster.m_20148_().equals(active.targetUuid(0))
									&& containsTarget(active, ally.m_20148_()),
							"The real NPC decision must create a caster-first low-health group route");
					// Qi must be lower than the pre-release snapshot, showing the decision paid
					// for the cast.
					helper.m_246336_(qiAfterDeployment[0] < qiBefore[0],
							"The production NPC decision must pay Qi when it creates the Tide");
					return false;
				}
				// Third phase: wait for a game tick strictly later than the one on which the Tide
				// was first seen.
				if (level.m_46467_() <= deploymentGameTime[0]) {
					return false;
				}
				// On that later tick the owner must still hold the same Tide, Qi must be unchanged
				// and only one Tide owned by the caster may exist in the level.
				helper.m_246336_(TideOfRenewalHandler.activeEffect(caster) == tideRef[0]
								&& caster.getCurrentQi() == qiAfterDeployment[0]
								&& TideOfRenewalGameTestSupport.ownedTides(level, caster.m_20148_()).size() == 1,
						"The next production tick must neither retry nor charge a second Tide");
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalLifecycleBatch",
			m_177047_ = 2L,
			m_177042_ = 100)
	public static void queueNbtRoundTripResumesWithoutReplay(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
				level, 1150008L, helper.m_177449_(new BlockPos(3, 3, 3)), false, 32);
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.MASTER, new BlockPos(5, 3, 8),
				"NBT caster", 100L);
		WanderingCultivatorEntity firstAlly = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(7, 3, 8),
				"NBT first ally", 100L);
		WanderingCultivatorEntity secondAlly = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(9, 3, 8),
				"NBT second ally", 100L);
		// A three-target route means that after the first arrival two entries remain, which are
		// resumed across the save.
		TideOfRenewalEntity original = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, java.util.List.of(caster, firstAlly, secondAlly), 25.0F);
		TideOfRenewalGameTestSupport.LifecycleProbe originalProbe =
				new TideOfRenewalGameTestSupport.LifecycleProbe(caster);
		original.addLifecycleListenerForGameTest(originalProbe);
		// The original controller is included so cleanup removes it. The replacement and stale
		// controllers are appended when they are made.
		List<Entity> fixtures = new ArrayList<>(List.of(original, secondAlly, firstAlly, caster));
		// Tracks whichever controller is current, so the final cursor checks read the replacement,
		// not the discarded original.
		TideOfRenewalEntity[] activeRef = {original};
		TideOfRenewalGameTestSupport.LifecycleProbe[] restoredProbe = {null};
		// −1 and 0 are sentinels for "not captured yet". The token check below requires a non-zero
		// token.
		int[] savedAge = {-1};
		long[] savedToken = {0L};
		CompoundTag[] savedTag = {null};
		boolean[] restored = {false};
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, fixtures.toArray(Entity[]::new));
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 80, () -> {
				// Saving starts once the caster's arrival has been recorded and before any
				// restore, so the saved queue has exactly one entry consumed.
				if (!restored[0] && originalProbe.arrivals().size() == 1) {
					CompoundTag saved = new CompoundTag();
					original.m_20240_(saved);
					// savedTag keeps the result of m_6426_ on the written tag, so the stale
					// controller later loads the same snapshot.
					savedTag[0] = saved.m_6426_();
					savedAge[0] = original.activeAge();
					savedToken[0] = original.castToken();
					// After the caster's entry, both the cursor and the arrival sequence must be
					// 1.
					helper.m_246336_(original.nextTargetIndex() == 1 && original.arrivalSequence() == 1
									&& savedToken[0] != 0L,
							"The saved queue must have consumed its caster entry and carry a cast token");
					// The original is discarded before the replacement joins, so only one
					// controller for this owner is live.
					original.discardImmediately();
					TideOfRenewalEntity replacement = ModEntities.TIDE_OF_RENEWAL.get().m_20615_(level);
					helper.m_246336_(replacement != null,
							"The NBT replacement controller must be creatable");
					// Throws so that no later line runs with a null replacement.
					if (replacement == null) {
						throw new IllegalStateException("Missing Tide NBT replacement");
					}
					replacement.m_20258_(saved);
					// The replacement's UUID is derived from the cast token by XOR with fixed
					// constants and a 19-bit rotation. The stale controller below uses different
					// constants and a 31-bit rotation.
					replacement.m_20084_(new java.util.UUID(
							savedToken[0] ^ 0x5245_5355_4D45_444CL,
							Long.rotateLeft(savedToken[0], 19)
									^ 0x5449_4445_4E42_544CL));
					TideOfRenewalGameTestSupport.mark(helper, replacement);
					helper.m_246336_(level.m_7967_(replacement),
							"The NBT replacement must re-enter the server level");
					// One controller tick is run by hand, and active age must still equal savedAge
					// afterwards, alongside the cursor, sequence, target count and token.
					TideOfRenewalHandler.onControllerTick(level, replacement);
					helper.m_246336_(replacement.activeAge() == savedAge[0]
									&& replacement.nextTargetIndex() == 1
									&& replacement.arrivalSequence() == 1
									&& replacement.targetCount() == 3
									&& replacement.castToken() == savedToken[0],
							"NBT must restore active age, queue cursor, sequence, targets, and cast token");
					// The new probe starts tracking at savedAge, so the contiguity check covers
					// only ages after the restore.
					TideOfRenewalGameTestSupport.LifecycleProbe probe =
							new TideOfRenewalGameTestSupport.LifecycleProbe(savedAge[0], caster, null, null);
					replacement.addLifecycleListenerForGameTest(probe);
					restoredProbe[0] = probe;
					activeRef[0] = replacement;
					fixtures.add(replacement);
					restored[0] = true;
					return false;
				}
				// The restored controller's completion is the trigger for the final checks.
				if (restored[0] && restoredProbe[0] != null
						&& restoredProbe[0].releaseReason() == TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					List<TideOfRenewalGameTestSupport.ArrivalEvent> resumed =
							restoredProbe[0].arrivals();
					// Only indices 1 and 2 may appear, each on its scheduled age. An index-0 event
					// would mean the caster's arrival was replayed.
					helper.m_246336_(resumed.size() == 2
									&& resumed.get(0).index() == 1
									&& resumed.get(0).activeAge()
									== TideOfRenewalEntity.scheduledArrivalAge(1)
									&& resumed.get(1).index() == 2
									&& resumed.get(1).activeAge()
									== TideOfRenewalEntity.scheduledArrivalAge(2),
							"Restored lifecycle events must resume at the saved cursor without replay");
					// Each target reads 49, one 25-point heal from 24, across both controllers.
					helper.m_246336_(Math.abs(caster.m_21223_() - 49.0F) < 0.001F
									&& Math.abs(firstAlly.m_21223_() - 49.0F) < 0.001F
									&& Math.abs(secondAlly.m_21223_() - 49.0F) < 0.001F,
							"Every queued target must heal exactly once across the NBT boundary");
					// Both the sequence and the cursor reach 3, the route length, with no age gap.
					helper.m_246336_(activeRef[0].arrivalSequence() == 3
									&& activeRef[0].nextTargetIndex() == 3
									&& !restoredProbe[0].nonContiguous(),
							"The restored queue must finish once with contiguous active ages");
					helper.m_246336_(savedTag[0] != null,
							"The stale-controller ruling requires the captured NBT snapshot");
					// The owner is superseded before the old snapshot is loaded again, so the
					// stale controller joins against a newer owner state.
					TideOfRenewalHandler.supersedeOwnerForGameTest(caster);
					TideOfRenewalEntity stale = ModEntities.TIDE_OF_RENEWAL.get().m_20615_(level);
					helper.m_246336_(stale != null,
							"The stale NBT controller must be creatable for the generation ruling");
					if (stale != null && savedTag[0] != null) {
						stale.m_20258_(savedTag[0]);
						stale.m_20084_(new java.util.UUID(
								savedToken[0] ^ 0x5354_414C_4554_4944L,
								Long.rotateLeft(savedToken[0], 31)
										^ 0x5245_5449_5245_444CL));
						TideOfRenewalGameTestSupport.mark(helper, stale);
						helper.m_246336_(level.m_7967_(stale),
								"The stale NBT controller must reach the join-generation ruling");
						fixtures.add(stale);
						// The stale controller must be released as SUPERSEDED, must not become the
						// owner's active effect, and must leave every target at 49.
						helper.m_246336_(stale.releaseReason() == TideOfRenewalEntity.ReleaseReason.SUPERSEDED
										&& TideOfRenewalHandler.activeEffect(caster) != stale
										&& Math.abs(caster.m_21223_() - 49.0F) < 0.001F
										&& Math.abs(firstAlly.m_21223_() - 49.0F) < 0.001F
										&& Math.abs(secondAlly.m_21223_() - 49.0F) < 0.001F,
								"A stale chunk snapshot must retire without replay or owner-index takeover");
						return true;
					}
					// Reached only if the stale controller or the snapshot is missing, so the test
					// fails instead of passing silently.
					throw new IllegalStateException("Missing stale Tide NBT fixture");
				}
				return false;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation",
			m_177046_ = "sect_cleanup_empty",
			m_177043_ = "tideOfRenewalLifecycleBatch",
			m_177047_ = 2L,
			m_177042_ = 80)
	public static void invalidQueuedRecipientSkipsAndFollowingArrivalStillResolves(GameTestHelper helper) {
		ServerLevel level = TideOfRenewalGameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
				level, 1150009L, helper.m_177449_(new BlockPos(3, 3, 3)), false, 32);
		WanderingCultivatorEntity caster = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.MASTER, new BlockPos(5, 3, 8),
				"invalid-skip caster", 100L);
		WanderingCultivatorEntity invalid = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(7, 3, 8),
				"invalid queued ally", 100L);
		WanderingCultivatorEntity survivor = TideOfRenewalGameTestFixtures.createSectNpc(
				helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(9, 3, 8),
				"following valid ally", 100L);
		TideOfRenewalEntity tide = TideOfRenewalGameTestSupport.directTide(
				helper, level, caster, java.util.List.of(caster, invalid, survivor), 25.0F);
		// The arrival callback removes the middle recipient right after arrival 0, so by its
		// scheduled age the queued entry no longer refers to a live entity.
		TideOfRenewalGameTestSupport.LifecycleProbe probe =
				new TideOfRenewalGameTestSupport.LifecycleProbe(0, caster, null,
						(observed, effect, event) -> {
							if (event.index() == 0) {
								invalid.m_146870_();
							}
						});
		tide.addLifecycleListenerForGameTest(probe);
		boolean[] finished = {false};
		Runnable cleanup = () -> TideOfRenewalGameTestSupport.cleanup(
				helper, level, tide, survivor, invalid, caster);
		try {
			TideOfRenewalGameTestSupport.runUntil(helper, finished, cleanup, 60, () -> {
				if (probe.releaseReason() != TideOfRenewalEntity.ReleaseReason.COMPLETED) {
					return false;
				}
				// Three events are expected even though only two heals happen, because the skip is
				// recorded as an event.
				helper.m_246336_(probe.arrivals().size() == 3,
						"Invalid queue entries must still emit one authoritative skip event");
				TideOfRenewalGameTestSupport.ArrivalEvent skipped = probe.arrivals().get(1);
				TideOfRenewalGameTestSupport.ArrivalEvent following = probe.arrivals().get(2);
				// The skip occupies index 1 at its own scheduled age and heals nothing.
				helper.m_246336_(skipped.index() == 1
								&& skipped.activeAge() == TideOfRenewalEntity.scheduledArrivalAge(1)
								&& skipped.outcome() == TideOfRenewalEntity.ArrivalOutcome.SKIPPED_INVALID
								&& Math.abs(skipped.actualHeal()) < 0.001F,
						"A removed queued recipient must skip at its scheduled active age");
				// The survivor still arrives at index 2 on schedule and goes from 24 to 49.
				helper.m_246336_(following.index() == 2
								&& survivor.m_20148_().equals(following.targetId())
								&& following.activeAge() == TideOfRenewalEntity.scheduledArrivalAge(2)
								&& following.outcome() == TideOfRenewalEntity.ArrivalOutcome.ARRIVED
								&& Math.abs(survivor.m_21223_() - 49.0F) < 0.001F,
						"The next valid queue entry must still arrive on schedule after a skip");
				// Both counters reach 3, so the skip advanced the queue exactly once.
				helper.m_246336_(tide.nextTargetIndex() == 3 && tide.arrivalSequence() == 3,
						"A skip must advance the immutable queue exactly once without stalling");
				return true;
			});
		} catch (RuntimeException | Error failure) {
			if (!finished[0]) {
				cleanup.run();
			}
			throw failure;
		}
	}

	/**
	 * Counts the entity's active effects whose category is HARMFUL. In the cleanse test this gives
	 * 3 before the arrival and 2 after it.
	 */
	private static long countHarmful(LivingEntity entity) {
		return entity.m_21220_().stream()
				.filter(instance -> instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
				.count();
	}

	/**
	 * Scans the Tide's target list by index from 0 to targetCount − 1. Because equals is called on
	 * targetId, a null entry in the list simply fails to match.
	 */
	private static boolean containsTarget(TideOfRenewalEntity tide, UUID targetId) {
		for (int index = 0; index < tide.targetCount(); index++) {
			if (targetId.equals(tide.targetUuid(index))) {
				return true;
			}
		}
		return false;
	}

}
