/*
 * Game tests that drive the Myriad Blood Reversion domain controller tick by tick. They check its
 * Qi upkeep, spherical boundary, per-target Bleeding escalation, ownership and restoration of
 * external Bleeding, sect immunity, Time Stasis pauses, damage rewards and overlap authority.
 * Every test follows the same order: Blood03GameTestSupport prepares the level and spawns an
 * owner, targets and a MyriadBloodReversionEntity, then the body calls
 * Blood03DomainHandler.onMyriadActiveTick with explicit effective ages so timing is deterministic,
 * and a finally block hands every spawned entity and the domain to cleanup even when a check
 * fails. No state is shared between tests; each builds its own owner, targets and domain with its
 * own long value. The private helpers at the end bundle repeated ticking, overlap call order,
 * Bleeding level reading and exact repositioning.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods and helpers; the holder annotation registers them under the
 * teldavo_cultivation namespace, and PrefixGameTestTemplate(false) keeps template names exactly as
 * written in each GameTest annotation.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MyriadBloodDomainGameTests {
	/**
	 * Bleeding levels in these checks are 1-based: level 1 is amplifier 0, matching the conversion
	 * in assertBleedingLevel.
	 */
	private static final int FIRST_LEVEL = 1;
	/**
	 * The level the cap test expects after one more interval on a level-254 target, that is
	 * amplifier 254.
	 */
	private static final int MAX_LEVEL = 255;
	/**
	 * Tolerance compared directly against the squared center-to-owner distance, so it allows a
	 * linear gap of 1e-4.
	 */
	private static final double POSITION_EPSILON_SQR = 1e-08;

	/**
	 * Not instantiable; the class only groups annotated static tests.
	 */
	private MyriadBloodDomainGameTests() {
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainToggleBatch", m_177047_ = 2L) public static void playerToggleCostsNothingAndSecondPressStopsImmediately(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
				"00000000-0000-0000-0000-000000020001", "MyriadToggle",
				new BlockPos(14, 3, 16), 0.0F, 0.0F, 0L, Spell.MYRIAD_BLOOD_REVERSION);
		Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(18, 3, 16), "Myriad toggle target");
		MyriadBloodReversionEntity domain = null;
		try {
			// The owner is a FakePlayer that the level's UUID lookup returns null for, which is
			// why the later check requires the domain to hold a direct reference to that same
			// owner object.
			helper.m_246336_(owner instanceof FakePlayer && level.m_8791_(owner.m_20148_()) == null,
					"The freshly configured FakePlayer owner must begin outside the level UUID index");
			// These constant checks pin the definitions the rest of the test relies on: zero
			// activation cost, 100 raw Qi per effective second, and a radius equal to the
			// formation radius divided by three within 1e-9.
			helper.m_246336_(Spell.MYRIAD_BLOOD_REVERSION.qiCost() == 0,
					"Blood Domain must have no up-front Qi cost in the spell definition");
			helper.m_246336_(Blood03DomainHandler.MYRIAD_UPKEEP_QI_PER_SECOND == 100L,
					"Blood Domain upkeep must be exactly 100 raw Qi per effective second");
			helper.m_246336_(
					Math.abs(MyriadBloodReversionEntity.RADIUS - SeaOfOverwhelmingBloodEntity.RADIUS / 3.0) < 1.0e-9,
					"Blood Domain radius must remain exactly one third of the formation radius");

			// highQi sets realm TRUE_IMMORTAL and 250 Qi; BLOOD_FIEND_BODY is added so the
			// cost-multiplier path runs with a blood physique present.
			CultivationData data = highQi(owner, 250L);
			data.setPhysique(Physique.BLOOD_FIEND_BODY);
			// The multiplier is applied to the spell's base cost of 0; whatever factor the
			// modifiers produce, the result must still be 0.
			helper.m_246336_(TechniqueBonusHelper.applySpellQiCostMultiplier(owner,
					Spell.MYRIAD_BLOOD_REVERSION, Spell.MYRIAD_BLOOD_REVERSION.qiCost(), true) == 0L,
					"Every prospective modifier path must preserve a zero activation cost");
			// Qi snapshot taken before the press so the post-activation comparison proves nothing
			// was deducted.
			long before = data.getCurrentQi();
			helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner,
					Spell.MYRIAD_BLOOD_REVERSION), "The first press must activate Myriad Blood Reversion");
			// activeMyriad looks the controller up by owner; non-null plus isActivePhase shows the
			// press both spawned and registered it.
			domain = Blood03DomainHandler.activeMyriad(owner);
			helper.m_246336_(domain != null && domain.isActivePhase(),
					"The first press must register exactly one active Blood Domain");
			helper.m_246336_(level.m_8791_(owner.m_20148_()) == null
					&& domain.directOwnerReference() == owner,
					"A freshly configured controller must retain its direct FakePlayer owner bridge");
			helper.m_246336_(data.getCurrentQi() == before,
					"Activation must have zero up-front Qi cost");

			// Each probe is offset along a single axis from the center, so it lies at exactly the
			// hard-coded radius; outside adds 0.001. The vertical probes show the region is
			// bounded above and below, not an unbounded column.
			Vec3 center = domain.center();
			double radius = 21.333333333333332;
			double outside = radius + 1.0e-3;
			helper.m_246336_(Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(radius, 0, 0))
					&& Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0, radius, 0))
					&& Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0, 0, radius)),
					"The exact spherical R boundary must remain inclusive on every axis");
			helper.m_246336_(!Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(outside, 0, 0))
					&& !Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0, outside, 0))
					&& !Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0, 0, outside)),
					"R plus epsilon must be outside horizontally and vertically");

			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The first active tick must commit");
			assertBleedingLevel(helper, target, 1,
					"A target already inside at activation must immediately receive Bleeding I");

			// Qi is zeroed before the second press to show that deactivation is not gated by Qi.
			data.setCurrentQi(0L);
			helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner,
					Spell.MYRIAD_BLOOD_REVERSION),
					"The second press must remain an unconditional exit even at zero Qi");
			helper.m_246336_(Blood03DomainHandler.activeMyriad(owner) == null && !domain.isActivePhase(),
					"The second press must unregister the domain immediately");
			// The target had no prior external Bleeding, so after manual exit the effect must be
			// absent, not merely unowned.
			helper.m_246336_(!target.m_21023_(ModEffects.BLEEDING.get())
					&& !BleedingHelper.isOwnedByDomain(target, domain.m_20148_()),
					"Manual deactivation must release its owned Bleeding immediately");
			helper.m_177412_();
		} finally {
			// Runs in finally so a failed check still removes the owner, target and domain; domain
			// is still null if setup failed before activation.
			Blood03GameTestSupport.cleanup(level, owner, target, domain);
		}
	}

	/**
	 * Checks upkeep timing and atomic failure: ages 1 to 19 are free, age 20 charges exactly 100
	 * raw Qi even though the owner carries a blood Qi-cost reduction, and at age 40 an owner with
	 * 99 Qi loses the domain with no deduction.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainUpkeepBatch", m_177047_ = 2L) public static void rawUpkeepChargesAtTwentyAndInsufficientQiStopsAtomically(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
				"00000000-0000-0000-0000-000000020002", "MyriadUpkeep",
				new BlockPos(14, 3, 16), 0.0F, 0.0F, 0L);
		MyriadBloodReversionEntity domain = null;
		try {
			CultivationData data = highQi(owner, 250L);
			// Learning and equipping BLOODTHIRST_DEMON_ART gives a blood-spell cost multiplier
			// below 1, which the next check confirms, so an exact 100 charge proves upkeep ignores
			// that reduction.
			data.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
			data.setEquippedTechniqueId(Technique.BLOODTHIRST_DEMON_ART.id());
			helper.m_246336_(BloodPathModifierHelper.qiCostMultiplier(owner,
					Spell.MYRIAD_BLOOD_REVERSION) < 1.0,
					"The fixture must carry a real blood-spell Qi reduction modifier");
			// The controller is built directly by the support helper at the owner's position
			// rather than through CastSpellPacket.
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20002L, 0.0F);

			// Qi must still be 250 after ages 1 to 19; the charge falls on age 20 and, per the
			// failing check below, again on age 40.
			tickRange(helper, level, domain, 1, 19);
			helper.m_246336_(data.getCurrentQi() == 250L,
					"Effective ticks 1..19 must not charge upkeep");
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 20),
					"The first upkeep boundary must commit with sufficient Qi");
			// 250 minus 100 leaves 150.
			helper.m_246336_(data.getCurrentQi() == 150L,
					"Tick 20 must deduct exactly 100 raw Qi despite cost reduction");
			tickRange(helper, level, domain, 21, 39);

			// 99 is one below the 100 charge; the same call must return false, leave 99 intact,
			// end the active phase and unregister the owner's domain.
			data.setCurrentQi(99L);
			helper.m_246336_(!Blood03DomainHandler.onMyriadActiveTick(level, domain, 40),
					"A 99-Qi owner must fail the next exact-100 upkeep boundary");
			helper.m_246336_(data.getCurrentQi() == 99L,
					"Failed upkeep must not partially deduct Qi");
			helper.m_246336_(!domain.isActivePhase()
					&& Blood03DomainHandler.activeMyriad(owner) == null,
					"Failed upkeep must atomically deactivate and unregister the domain");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, owner, domain);
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 120, m_177043_ = "bloodDomainCadenceBatch", m_177047_ = 2L) public static void entryStartsAtOneAndEachTargetOwnsItsTwentyTickCadence(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(10, 3, 16), 1000L, "Myriad cadence owner");
		Zombie early = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad early target");
		Zombie late = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(16, 3, 16), "Myriad late target");
		MyriadBloodReversionEntity domain = null;
		try {
			// late starts 65 blocks east of the owner, beyond the roughly 21.3-block radius, so
			// entry gives it neither Bleeding nor a residence count.
			moveAbsolute(late, owner.m_20182_().m_82520_(65, 0, 0));
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20003L, 0.0F);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The first effective tick must commit");
			assertBleedingLevel(helper, early, 1,
					"Entry must immediately install Bleeding I");
			// The message requires the controller-owned effect to carry vanilla's
			// infinite-duration marker rather than a long finite duration.
			helper.m_246336_(early.m_21124_(ModEffects.BLEEDING.get())
							.m_267577_(),
					"Controller-owned Bleeding must use vanilla's true infinite "
							+ "duration (-1)");
			helper.m_246336_(!late.m_21023_(ModEffects.BLEEDING.get()),
					"A target outside the compact Blood Domain must not start a "
							+ "residence clock");

			tickRange(helper, level, domain, 2, 5);
			// late moves to 7 blocks from the owner just before age 6, so age 6 is its first
			// residence tick and age 25 its twentieth.
			moveAbsolute(late, owner.m_20182_().m_82520_(7, 0, 0));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 6),
					"The late target's entry tick must commit");
			assertBleedingLevel(helper, late, 1,
					"A late entrant must immediately receive its own Bleeding I");

			tickRange(helper, level, domain, 7, 19);
			// early entered at age 1, so after age 19 it has 19 residence ticks and is still level
			// I; age 20 is its twentieth.
			assertBleedingLevel(helper, early, 1,
					"Nineteen continuous ticks must still be Bleeding I");
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 20),
					"The early target's twentieth tick must commit");
			assertBleedingLevel(helper, early, 2,
					"The twentieth continuous effective tick must raise Bleeding I to II");
			// late has only 15 residence ticks at age 20 (ages 6 to 20), so it stays at level I.
			assertBleedingLevel(helper, late, 1,
					"A late entrant must not inherit the domain's global second boundary");

			// early's Bleeding is overwritten with an infinite amplifier-0 instance; the next tick
			// must restore level II from the domain's own stored level instead of trusting the
			// visible amplifier, and must not treat the overwritten effect as an external backup.
			early.m_147215_(new MobEffectInstance(ModEffects.BLEEDING.get(), -1, 0),
					null);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 21),
					"The signed-byte reload repair tick must commit");
			assertBleedingLevel(helper, early, 2,
					"Persistent domain level must repair a truncated vanilla amplifier");
			helper.m_246336_(!BleedingHelper.hasDomainExternalBackup(early),
					"Reload repair must not manufacture an external Bleeding backup");

			// Ages 22 to 25 bring late to 20 residence ticks, so only now may it reach level II.
			tickRange(helper, level, domain, 22, 25);
			assertBleedingLevel(helper, late, 2,
					"The late entrant must rise only after its own twentieth continuous tick");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, owner, early, late, domain);
		}
	}

	/**
	 * Checks that the domain follows a moving owner: a target that updates before the controller
	 * must be judged against the owner's current position, and the controller's next tick must
	 * release a target left behind.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainFollowBatch", m_177047_ = 2L) public static void movingOwnerMovesDomainAndImmediatelyReleasesOldPosition(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(10, 3, 16), 500L, "Myriad moving owner");
		Zombie oldTarget = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad old-position target");
		MyriadBloodReversionEntity domain = null;
		try {
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20004L, 0.0F);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The initial caster position must be processed");
			assertBleedingLevel(helper, oldTarget, 1,
					"The old-position target must initially be inside");
			// Residence is set to 19 so that any reset from the target's own update shows as a
			// change.
			domain.setDomainResidenceTicks(oldTarget.m_20148_(), 19);

			// Owner and target both jump 70 blocks east, the target 5 past the owner, so it is
			// inside relative to the new owner position but far from the old center.
			Vec3 destination = owner.m_20182_().m_82520_(70, 0, 0);
			moveAbsolute(owner, destination);
			moveAbsolute(oldTarget, destination.m_82520_(5, 0, 0));
			// Fires the living-tick hook for the target before any controller tick, the order in
			// which a stale center would wrongly release it.
			Blood03DomainHandler.onLivingTickForSeaBoundary(
					new LivingEvent.LivingTickEvent(oldTarget));
			// Appended to each message below so a failure reports center gap, registry membership,
			// UUID lookup, liveness, ownership and residence together.
			String followDiagnostics = "; centerDeltaSqr="
					+ domain.center().m_82557_(owner.m_20182_())
					+ ", registered="
					+ Blood03DomainHandler.activeMyriadDomains(level).contains(domain)
					+ ", lookup="
					+ (level.m_8791_(owner.m_20148_()) == owner)
					+ ", ownerAlive=" + owner.m_6084_()
					+ ", domainAlive=" + domain.m_6084_()
					+ ", owned=" + BleedingHelper.isOwnedByDomain(
					oldTarget, domain.m_20148_())
					+ ", residence=" + domain.domainResidenceTicks(
					oldTarget.m_20148_());
			helper.m_246336_(domain.center().m_82557_(owner.m_20182_())
					<= POSITION_EPSILON_SQR,
					"A target ticking before its controller must use the owner's "
							+ "current center" + followDiagnostics);
			helper.m_246336_(BleedingHelper.isOwnedByDomain(oldTarget,
							domain.m_20148_()),
					"A target ticking before its controller must not be "
							+ "falsely released" + followDiagnostics);
			helper.m_246336_(domain.domainResidenceTicks(oldTarget.m_20148_()) == 19,
					"A target ticking before its controller must not have its "
							+ "residence reset" + followDiagnostics);

			// destination minus 70 is the owner's original spot, 70 blocks from the moved owner
			// and therefore outside; the next controller tick must drop the effect entirely.
			moveAbsolute(oldTarget, destination.m_82520_(-70, 0, 0));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2),
					"The first effective tick after owner movement must commit");
			helper.m_246336_(domain.center().m_82557_(owner.m_20182_())
					<= POSITION_EPSILON_SQR,
					"The authoritative domain center must follow the owner exactly");
			helper.m_246336_(!oldTarget.m_21023_(ModEffects.BLEEDING.get())
					&& !BleedingHelper.isOwnedByDomain(oldTarget, domain.m_20148_()),
					"Leaving the moving Blood Domain must release owned Bleeding "
							+ "on that same tick");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, owner, oldTarget, domain);
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainSectBatch", m_177047_ = 2L) public static void sameSectImmunityToggleControlsBleedingAdmission(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		SectSavedData sects = SectSavedData.get(level);
		SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 20005L,
				helper.m_177449_(new BlockPos(10, 3, 16)), false, 32);
		ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
				"00000000-0000-0000-0000-000000020005", "MyriadSect",
				new BlockPos(10, 3, 16), 0.0F, 0.0F, 0L);
		WanderingCultivatorEntity ally = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(15, 3, 16), 0L, "Myriad same-sect ally");
		MyriadBloodReversionEntity domain = null;
		try {
			highQi(owner, 500L);
			// Both sides of membership are set: the player joins through SectSavedData, and the
			// NPC gets its own membership fields plus a registry entry, so sameSect can see them
			// as allies.
			sects.joinPlayer(owner, sect.id, SectRole.INNER_DISCIPLE);
			ally.assignSectMembershipForGameTest(sect.id, sect.name,
					SectRole.ELDER, ally.m_20183_());
			sects.registerNpcMember(ally, sect.id, SectRole.ELDER,
					ally.m_20183_(), null, null, null);
			helper.m_246336_(sects.sameSect(owner, ally)
							&& !sects.canStartSameSectDamage(owner),
					"The fixture must begin with same-sect immunity enabled");
			// Only this test passes a real sect id to the controller.
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), sect.id, 20005L, 0.0F);

			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The immune-domain tick must commit");
			helper.m_246336_(!ally.m_21023_(ModEffects.BLEEDING.get()),
					"Enabled same-sect immunity must exclude the allied member");

			// setSameSectImmunity returns whether the change was accepted; both toggles must
			// succeed for this owner.
			helper.m_246336_(sects.setSameSectImmunity(owner, false),
					"Production state must allow the owner to disable same-sect immunity");
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2),
					"The newly vulnerable-domain tick must commit");
			assertBleedingLevel(helper, ally, 1,
					"Disabling same-sect immunity must admit the ally at Bleeding I");

			helper.m_246336_(sects.setSameSectImmunity(owner, true),
					"Production state must allow immunity to be re-enabled");
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 3),
					"The re-enabled immunity tick must commit");
			helper.m_246336_(!ally.m_21023_(ModEffects.BLEEDING.get())
					&& !BleedingHelper.isOwnedByDomain(ally, domain.m_20148_()),
					"Re-enabling immunity must immediately release the domain-owned effect");
			helper.m_177412_();
		} finally {
			// Nested finally: the player leaves the sect first, and entity cleanup still runs if
			// leaving throws.
			try {
				sects.leavePlayer(owner, sect.id);
			} finally {
				Blood03GameTestSupport.cleanup(level, owner, ally, domain);
			}
		}
	}

	/**
	 * Checks exit and re-entry with pre-existing external Bleeding. Stronger external levels stay
	 * visible while the domain owns the effect, and exit restores the latest external owner, spell
	 * and duration. A target that gained Clear Mind inside gets nothing restored, re-entry
	 * restarts at level I, and a level-254 target climbs to 255.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 120, m_177043_ = "bloodDomainExitBatch", m_177047_ = 2L) public static void exitRestoresExternalBleedingReentryRestartsAndLevelCapsAt255(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(10, 3, 16), 1000L, "Myriad restore owner");
		WanderingCultivatorEntity externalSource = Blood03GameTestSupport.npc(
				helper, level, new BlockPos(9, 3, 16), 0L, "External bleed source");
		Zombie fresh = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad reentry target");
		Zombie external = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(16, 3, 16), "Myriad external-bleed target");
		Zombie capped = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(17, 3, 16), "Myriad capped target");
		Zombie immuneOnExit = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(18, 3, 16), "Myriad immune-on-exit target");
		MyriadBloodReversionEntity domain = null;
		try {
			// external starts at external Bleeding III from a separate NPC for 400 ticks;
			// immuneOnExit later gets II for 300.
			helper.m_246336_(BleedingHelper.apply(external, externalSource,
							Spell.BLOOD_SPIKE, 3, 400),
					"The external Bleeding III fixture must be applicable");
			// Expected restored duration; it is replaced below once an in-domain refresh replaces
			// the stored backup.
			int externalDuration = external.m_21124_(
					ModEffects.BLEEDING.get()).m_19557_();
			// capped is seeded with a raw instance at amplifier 253, level 254, without going
			// through BleedingHelper.
			helper.m_246336_(capped.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(),
							400, 253, false, true, true)),
					"The external Bleeding 254 fixture must be seedable");
			helper.m_246336_(BleedingHelper.apply(immuneOnExit, externalSource,
							Spell.BLOOD_SPIKE, 2, 300),
					"The later-immunity fixture must begin with external Bleeding II");
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20006L, 0.0F);

			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"Initial domain entry must commit");
			assertBleedingLevel(helper, fresh, 1,
					"A fresh target must enter at Bleeding I");
			assertBleedingLevel(helper, external, 3,
					"Domain entry must not downgrade stronger external Bleeding III");
			assertBleedingLevel(helper, capped, 254,
					"Domain ownership must preserve the stronger Bleeding 254 entry state");
			helper.m_246336_(BleedingHelper.isOwnedByDomain(external, domain.m_20148_()),
					"The domain must own the temporary visible effect while preserving its backup");
			// A level IV refresh lasting 300 during ownership must raise the visible level and
			// update the stored backup, while ownership and resolveOwner stay with the domain.
			helper.m_246336_(BleedingHelper.apply(external, externalSource,
					Spell.BLOOD_SPIKE, 4, 300),
					"An external Bleeding refresh during domain ownership must merge safely");
			// The exit check now expects the refresh's 300 rather than the original duration.
			externalDuration = 300;
			assertBleedingLevel(helper, external, 4,
					"A stronger external refresh may raise the visible level "
							+ "without stealing ownership");
			helper.m_246336_(BleedingHelper.isOwnedByDomain(external, domain.m_20148_())
							&& BleedingHelper.resolveOwner(external) == owner,
					"An in-domain external refresh must retain domain owner "
							+ "attribution");
			// Clear Mind is gained while inside; on exit the ordinary external backup must not be
			// restored onto this now-immune target.
			helper.m_246336_(immuneOnExit.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(),
							200, 0)),
					"The fixture must gain ordinary Bleeding immunity while inside");

			// Three targets move 65 blocks out along different axes; capped stays inside for the
			// cap check.
			moveAbsolute(fresh, owner.m_20182_().m_82520_(65, 0, 0));
			moveAbsolute(external, owner.m_20182_().m_82520_(-65, 0, 0));
			moveAbsolute(immuneOnExit, owner.m_20182_().m_82520_(0, 0, 65));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2),
					"The exit tick must commit");
			helper.m_246336_(!fresh.m_21023_(ModEffects.BLEEDING.get()),
					"A fresh target must lose domain Bleeding immediately on exit");
			assertBleedingLevel(helper, external, 4,
					"Exit must restore the latest external Bleeding level");
			// Restoration must match the last external application exactly: source NPC,
			// BLOOD_SPIKE origin and the 300 duration.
			helper.m_246336_(BleedingHelper.resolveOwner(external) == externalSource
							&& BleedingHelper.resolveOriginSpell(external) == Spell.BLOOD_SPIKE
							&& external.m_21124_(ModEffects.BLEEDING.get())
							.m_19557_() == externalDuration,
					"Exit must exactly restore external owner, origin, and duration");
			helper.m_246336_(!immuneOnExit.m_21023_(ModEffects.BLEEDING.get()),
					"A newly immune target must not restore its ordinary external "
							+ "backup on exit");

			moveAbsolute(fresh, owner.m_20182_().m_82520_(6, 0, 0));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 3),
					"The re-entry tick must commit");
			assertBleedingLevel(helper, fresh, 1,
					"Re-entry must restart at Bleeding I rather than retaining old residence");
			helper.m_246336_(domain.domainResidenceTicks(fresh.m_20148_()) == 1,
					"Re-entry must begin a fresh per-target continuous-tick counter");

			helper.m_246336_(BleedingHelper.isOwnedByDomain(capped, domain.m_20148_()),
					"The level-254 cap fixture must remain domain-owned before incrementing");
			// Residence 19 makes the next tick capped's twentieth, lifting amplifier 253 to 254,
			// which assertBleedingLevel reports as 255.
			domain.setDomainResidenceTicks(capped.m_20148_(), 19);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 4),
					"The cap-boundary tick must commit");
			assertBleedingLevel(helper, capped, MAX_LEVEL,
					"A domain-owned Bleeding " + (MAX_LEVEL - 1)
							+ " target must reach " + MAX_LEVEL + " on its next interval");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, owner, externalSource, fresh,
					external, capped, immuneOnExit, domain);
		}
	}

	/**
	 * Checks that domain Bleeding ignores ordinary immunities (Clear Mind, IMMORTAL_BLOOD_BODY,
	 * all-potion blocking) while those still block ordinary Bleeding. It also checks that a
	 * cleanse cannot strip the effect, that Time Stasis on either target or owner pauses its
	 * damage, and that a backup added during a gap in immunity is not restored through broad
	 * immunity on exit.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainImmunityBatch", m_177047_ = 2L) public static void ordinaryImmunityAndTimeStasisCannotCorruptDomainBleeding(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(10, 3, 16), 1000L, "Myriad immunity owner");
		ServerPlayer target = Blood03GameTestSupport.player(helper, level,
				"00000000-0000-0000-0000-000000020009", "MyriadImmuneTarget",
				new BlockPos(15, 3, 16), 0.0F, 0.0F, 0L);
		MyriadBloodReversionEntity domain = null;
		try {
			Blood03GameTestSupport.data(target).setPhysique(
					Physique.IMMORTAL_BLOOD_BODY);
			helper.m_246336_(target.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(),
							200, 0)),
					"The ordinary harmful-effect immunity fixture must be active");
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20009L, 0.0F);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The immunity-domain tick must commit");
			// applyDomainLevel is called directly after the tick, so the installation call itself
			// must accept an immune player.
			helper.m_246336_(BleedingHelper.applyDomainLevel(target, owner,
							Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_(), FIRST_LEVEL),
					"The controller installation seam must accept an immune "
							+ "player target");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Clear Mind and Immortal Blood Body must not deny domain Bleeding I");
			// Both BleedingHelper.apply at level 12 and a raw add at amplifier 11 must fail, and
			// the visible level must stay 1.
			helper.m_246336_(!BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE,
							12, 200)
							&& !target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
							200, 11), owner),
					"Ordinary helper and raw-add Bleeding must remain denied by immunity");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Ordinary immunity must not leak into an unavoidable domain level increase");
			CultivationData targetData = Blood03GameTestSupport.data(target);
			// IMMORTAL_BODY with IMMORTAL_INCANTATION equipped must make blockAllPotions true, and
			// the same check removes Clear Mind so only the broad immunity remains.
			targetData.setPhysique(Physique.IMMORTAL_BODY);
			targetData.setEquippedTechniqueId(Technique.IMMORTAL_INCANTATION.id());
			helper.m_246336_(target.m_21195_(ModEffects.CLEAR_MIND.get())
							&& TechniqueBonusHelper.blockAllPotions(target),
					"The broad all-potion immunity fixture must replace the narrow immunity");
			helper.m_246336_(!BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE,
							13, 200),
					"Ordinary helper Bleeding must pass the full Forge "
							+ "applicability chain");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Broad potion immunity must not leak into a domain level increase");
			// Removing Bleeding must report false and ownership must remain, so a cleanse leaves
			// the live controller effect alone.
			helper.m_246336_(!target.m_21195_(ModEffects.BLEEDING.get())
							&& BleedingHelper.isOwnedByDomain(target, domain.m_20148_()),
					"A repeating cleanse must not remove live controller-owned Bleeding");

			// Health baseline; the Bleeding effect's m_6742_ is then called directly so damage is
			// measured without waiting for natural ticks, with 0.05 tolerance.
			float before = target.m_21223_();
			helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 20),
					"The target must enter deterministic Time Stasis");
			ModEffects.BLEEDING.get().m_6742_(target, 0);
			helper.m_246336_(Math.abs(target.m_21223_() - before) <= 0.05F,
					"Time Stasis must pause domain Bleeding damage as well as stack cadence");
			TimeStasisHandler.clearEntityRuntime(target);

			// After the target's stasis is cleared, the same direct call must lower health.
			ModEffects.BLEEDING.get().m_6742_(target, 0);
			helper.m_246336_(target.m_21223_() < before,
					"After thaw, domain Bleeding must bypass ordinary immunity and deal damage");

			float beforeOwnerPause = target.m_21223_();
			// Freezing the owner instead of the target must also suspend damage, so the pause
			// follows the domain owner as well.
			helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(owner, 20),
					"The domain owner must enter deterministic Time Stasis");
			ModEffects.BLEEDING.get().m_6742_(target, 0);
			helper.m_246336_(Math.abs(target.m_21223_() - beforeOwnerPause) <= 0.05F,
					"Owner Time Stasis must pause all domain-owned Bleeding damage");
			TimeStasisHandler.clearEntityRuntime(owner);
			ModEffects.BLEEDING.get().m_6742_(target, 0);
			helper.m_246336_(target.m_21223_() < beforeOwnerPause,
					"Domain Bleeding must resume after its owner leaves Time Stasis");

			// MORTAL_BODY drops both immunities, so an ordinary level IV can land and become the
			// stored backup under domain ownership.
			targetData.setPhysique(Physique.MORTAL_BODY);
			helper.m_246336_(!target.m_21023_(ModEffects.CLEAR_MIND.get())
							&& !TechniqueBonusHelper.blockAllPotions(target),
					"The backup fixture must temporarily release every ordinary "
							+ "Bleeding immunity");
			helper.m_246336_(BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE,
					4, 200), "A permitted external Bleeding IV must become the "
					+ "displaced exit backup");
			assertBleedingLevel(helper, target, 4,
					"A permitted external source may raise the visible domain level");
			helper.m_246336_(BleedingHelper.isOwnedByDomain(target, domain.m_20148_()),
					"External backup creation must not steal live domain ownership");
			// Broad immunity is restored before exit; after clearDomain and finishMyriad there
			// must be no Bleeding and no owned domain id, because restoring the backup would have
			// to pass that immunity.
			targetData.setPhysique(Physique.IMMORTAL_BODY);
			helper.m_246336_(TechniqueBonusHelper.blockAllPotions(target),
					"Broad all-potion immunity must be restored before domain exit");
			BleedingHelper.clearDomain(target, domain.m_20148_());
			Blood03DomainHandler.finishMyriad(domain,
					AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
			helper.m_246336_(!target.m_21023_(ModEffects.BLEEDING.get())
							&& BleedingHelper.ownedDomainId(target) == null,
					"Domain exit must not restore an external backup through "
							+ "broad Forge immunity");
			helper.m_177412_();
		} finally {
			TimeStasisHandler.clearEntityRuntime(owner);
			TimeStasisHandler.clearEntityRuntime(target);
			Blood03GameTestSupport.cleanup(level, owner, target, domain);
		}
	}

	/**
	 * Checks that raw additions merge with domain Bleeding without taking ownership, that a
	 * displaced backup expires on the entity's own time and is not revived at exit, and that an
	 * infinite external backup is restored exactly.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainExternalBatch", m_177047_ = 2L) public static void rawExternalBleedingMergesButExpiredBackupNeverResurrects(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(10, 3, 16), 1000L, "Myriad raw-merge owner");
		WanderingCultivatorEntity externalSource = Blood03GameTestSupport.npc(
				helper, level, new BlockPos(11, 3, 16), 0L, "Myriad raw-merge source");
		Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad raw-merge target");
		MyriadBloodReversionEntity domain = null;
		try {
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20011L, 0.0F);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The raw-merge target must enter the domain");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"The raw-merge target must begin at Bleeding I");

			// A raw amplifier-3 (level IV) addition lasting 5 ticks is accepted; the visible level
			// rises to 4 while resolveOwner stays the domain owner.
			helper.m_246336_(target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
							5, 3), externalSource),
					"A permitted raw external Bleeding IV must reach the Added repair seam");
			assertBleedingLevel(helper, target, 4,
					"Raw external Bleeding must merge visibly without stealing domain ownership");
			helper.m_246336_(BleedingHelper.isOwnedByDomain(target, domain.m_20148_())
					&& BleedingHelper.resolveOwner(target) == owner,
							"Added repair must preserve the domain owner and controller tag");
			// A weaker amplifier-1 addition lasting 1 tick is rejected; the checkpoints below show
			// it did not shorten the stored 5-tick backup.
			helper.m_246336_(!target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
							1, 1), externalSource),
					"Vanilla must reject a weaker, shorter raw Bleeding II addition");
			// f_19797_ is advanced by 2 and the backup survives the checkpoint; after 4 more, 6 in
			// total and past 5, the checkpoint must drop it.
			target.f_19797_ += 2;
			BleedingHelper.checkpointDomainBackup(target);
			helper.m_246336_(BleedingHelper.hasDomainExternalBackup(target),
					"A rejected raw addition must not shorten the accepted "
							+ "five-tick backup");
			target.f_19797_ += 4;
			BleedingHelper.checkpointDomainBackup(target);
			helper.m_246336_(!BleedingHelper.hasDomainExternalBackup(target),
					"The displaced five-tick external effect must expire on "
							+ "effective entity time");

			// Exit after expiry must leave no Bleeding, since nothing valid remains to restore.
			moveAbsolute(target, owner.m_20182_().m_82520_(65, 0, 0));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2),
					"The post-expiry exit tick must commit");
			helper.m_246336_(!target.m_21023_(ModEffects.BLEEDING.get()),
					"Leaving after backup expiry must not resurrect historical Bleeding IV");

			// An infinite amplifier-1 Bleeding is added while outside, then the target re-enters
			// so it becomes the stored backup.
			helper.m_246336_(target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
							-1, 1), externalSource),
					"The fixture must accept an ordinary infinite Bleeding II");
			moveAbsolute(target, owner.m_20182_().m_82520_(6, 0, 0));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 3),
					"The infinite-backup entry tick must commit");
			helper.m_246336_(BleedingHelper.isOwnedByDomain(target, domain.m_20148_())
					&& BleedingHelper.hasDomainExternalBackup(target)
					&& target.m_21124_(ModEffects.BLEEDING.get()).m_267577_(),
					"Entry must install a true-infinite controller effect and retain the backup");
			moveAbsolute(target, owner.m_20182_().m_82520_(65, 0, 0));
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 4),
					"The infinite-backup exit tick must commit");
			// On the next exit the restored effect must be amplifier 1 and still infinite.
			helper.m_246336_(target.m_21124_(ModEffects.BLEEDING.get()) != null
							&& target.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 1
							&& target.m_21124_(ModEffects.BLEEDING.get()).m_267577_(),
					"Leaving must exactly restore a pre-existing infinite Bleeding II");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, owner, externalSource, target, domain);
		}
	}

	/**
	 * Checks Time Stasis against the timeline: a frozen target gains no residence while the owner
	 * keeps ageing and paying upkeep, and a frozen owner freezes age, upkeep and residence
	 * together. In both cases thawing advances exactly one tick with no catch-up.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 120, m_177043_ = "bloodDomainStasisBatch", m_177047_ = 2L) public static void targetAndOwnerStasisPauseResidenceAndUpkeepWithoutCatchup(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper,
				level, new BlockPos(10, 3, 16), 250L, "Myriad stasis owner");
		Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad stasis target");
		MyriadBloodReversionEntity domain = null;
		try {
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20010L, 0.0F);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1),
					"The target must enter on its first effective tick");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"The stasis target must begin at Bleeding I");

			// Residence 19 makes the next counted tick the twentieth, so any advance would show as
			// level 2.
			domain.setDomainResidenceTicks(target.m_20148_(), 19);
			helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 40),
					"The target must enter deterministic Time Stasis");
			// Age 20 is an upkeep boundary: the owner drops from 250 to 150 while the frozen
			// target stays at 19.
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 20),
					"Target stasis must not stop the otherwise active owner timeline");
			helper.m_246336_(owner.getCurrentQi() == 150L
							&& domain.domainResidenceTicks(target.m_20148_()) == 19,
					"A frozen target must not advance residence while owner upkeep remains exact");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Target stasis must not add a Bleeding level at the global upkeep boundary");

			// Ages 21 to 25 pass while the target is frozen; residence must still read 19
			// afterwards.
			for (int age = 21; age <= 25; age++) {
				helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, age),
						"The active owner timeline must continue while its target is frozen");
			}
			helper.m_246336_(domain.domainResidenceTicks(target.m_20148_()) == 19,
					"Multiple frozen wall ticks must not accumulate residence catch-up");

			// Age 26 is the target's first thawed tick, reaching residence 20 and level II, one
			// step only.
			TimeStasisHandler.clearEntityRuntime(target);
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 26),
					"The first thawed target tick must commit once");
			assertBleedingLevel(helper, target, 2,
					"Thaw must resolve exactly the one pending residence tick, "
							+ "with no catch-up burst");

			// Age and residence are both rewound to 19 so the next unfrozen tick hits both the
			// upkeep boundary and the target's twentieth tick.
			domain.setActiveAgeForGameTest(19);
			domain.setDomainResidenceTicks(target.m_20148_(), 19);
			helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(owner, 40),
					"The owner must enter deterministic Time Stasis");
			// These five calls run the controller's own m_8119_ instead of passing an age to the
			// handler, so age must stay 19 and Qi 150 while the owner is frozen.
			for (int tick = 0; tick < 5; tick++) {
				domain.m_8119_();
			}
			helper.m_246336_(domain.activeAge() == 19
							&& owner.getCurrentQi() == 150L
							&& domain.domainResidenceTicks(target.m_20148_()) == 19,
					"Owner stasis must freeze active age, upkeep, and target residence together");
			assertBleedingLevel(helper, target, 2,
					"Owner stasis must not advance Bleeding while wall ticks pass");

			TimeStasisHandler.clearEntityRuntime(owner);
			// One thawed m_8119_ must move age to 20, charge 100 (150 to 50) and lift the target
			// to level III.
			domain.m_8119_();
			helper.m_246336_(domain.activeAge() == 20
					&& owner.getCurrentQi() == 50L,
					"The first thawed owner tick must settle exactly one 100-Qi upkeep");
			assertBleedingLevel(helper, target, 3,
					"Owner thaw must advance residence exactly once without catching up wall ticks");
			helper.m_177412_();
		} finally {
			TimeStasisHandler.clearEntityRuntime(owner);
			TimeStasisHandler.clearEntityRuntime(target);
			Blood03GameTestSupport.cleanup(level, owner, target, domain);
		}
	}

	/**
	 * Checks rewards and the spell bonus: health actually lost by a target heals the owner by the
	 * same amount and grants the floor of the loss as Qi, and overkill rewards only the health
	 * removed. The owner's blood spells get exactly +10% only while the domain is active.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100, m_177043_ = "bloodDomainRewardBatch", m_177047_ = 2L) public static void actualDamageRewardsOneToOneAndOwnBloodSpellsGainTenPercent(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
				"00000000-0000-0000-0000-000000020007", "MyriadReward",
				new BlockPos(10, 3, 16), 0.0F, 0.0F, 0L);
		Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad reward target");
		MyriadBloodReversionEntity domain = null;
		try {
			CultivationData data = highQi(owner, 200L);
			// The SPELL_DAMAGE bonus category is disabled so scaledDamageFloat adds nothing but
			// the domain factor, making 110 and 100 exact.
			data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
			// Owner health starts at 10 so healing is measurable.
			owner.m_21153_(10.0F);
			domain = Blood03GameTestSupport.myriad(helper, level, owner,
					owner.m_20182_(), "", 20007L, 0.0F);

			helper.m_246336_(Math.abs(BloodPathModifierHelper
							.activeDomainDamageMultiplier(owner, Spell.BLOOD_SPIKE)
							- 1.1)
							< 1.0e-9,
					"The domain owner must gain exactly +10% on their own blood spell");
			helper.m_246336_(Math.abs(SpellScalingHelper.scaledDamageFloat(owner,
							Spell.BLOOD_SPIKE, 100.0F) - 110.0F) <= 0.05F
							&& Math.abs(SpellScalingHelper.scaledDamageFloat(owner,
							Spell.LIGHTNING_ARC, 100.0F) - 100.0F) <= 0.05F,
					"The production scaler must apply exactly +10% only to blood spells");

			// recordActualDamage is called with null as its first argument; a 4.5 loss gives
			// health 10 + 4.5 = 14.5 and Qi 200 + floor(4.5) = 204.
			Blood03DomainHandler.recordActualDamage(null, target, 4.5F);
			helper.m_246336_(Math.abs(owner.m_21223_() - 14.5F) <= 0.05F,
					"Actual health loss 4.5 must heal the covering owner by exactly 4.5");
			helper.m_246336_(data.getCurrentQi() == 204L,
					"Existing reward semantics must grant floor(actual loss) Qi");

			// Reset to 10 health and 200 Qi, the target to 5 health, and f_19802_ zeroed before
			// the hit; the 100-point hit goes through m_6469_, so only 5 is lost, giving 15 health
			// and 205 Qi.
			owner.m_21153_(10.0F);
			data.setCurrentQi(200L);
			target.m_21153_(5.0F);
			target.f_19802_ = 0;
			helper.m_246336_(target.m_6469_(target.m_269291_().m_269264_(), 100.0F),
					"The overkill fixture must pass through the real final-damage event chain");
			helper.m_246336_(Math.abs(owner.m_21223_() - 15.0F) <= 0.05F
							&& data.getCurrentQi() == 205L,
					"Attempted 100 damage against 5 Health must reward only the actual 5 lost");

			// After finishMyriad the multiplier must be back to 1.0 and Blood Spike scaling back
			// to 100.
			Blood03DomainHandler.finishMyriad(domain,
					AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
			helper.m_246336_(Math.abs(BloodPathModifierHelper
							.activeDomainDamageMultiplier(owner, Spell.BLOOD_SPIKE) - 1.0)
							< 1.0e-9,
					"The +10% blood-spell bonus must disappear immediately after deactivation");
			helper.m_246336_(Math.abs(SpellScalingHelper.scaledDamageFloat(owner,
							Spell.BLOOD_SPIKE, 100.0F) - 100.0F) <= 0.05F,
					"The production scaler must return to baseline after deactivation");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, owner, target, domain);
		}
	}

	/**
	 * Checks two overlapping domains on one target: only the controller with the lower long value
	 * (100 versus 200) counts residence, whichever is ticked first. When it finishes, ownership
	 * and its partial count pass to the other, and finishing the last restores the original
	 * external Bleeding I.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 120, m_177043_ = "bloodDomainOverlapBatch", m_177047_ = 2L) public static void overlapUsesOneSortedAuthorityAndOneResidenceIncrementPerTick(GameTestHelper helper) {
		ServerLevel level = Blood03GameTestSupport.prepare(helper);
		WanderingCultivatorEntity firstOwner = Blood03GameTestSupport.npc(
				helper, level, new BlockPos(10, 3, 15), 1000L, "Myriad first owner");
		WanderingCultivatorEntity secondOwner = Blood03GameTestSupport.npc(
				helper, level, new BlockPos(10, 3, 17), 1000L, "Myriad second owner");
		WanderingCultivatorEntity externalSource = Blood03GameTestSupport.npc(
				helper, level, new BlockPos(9, 3, 16), 0L, "Myriad overlap external source");
		Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
				new BlockPos(15, 3, 16), "Myriad overlap target");
		MyriadBloodReversionEntity first = null;
		MyriadBloodReversionEntity second = null;
		try {
			helper.m_246336_(BleedingHelper.apply(target, externalSource,
					Spell.BLOOD_SPIKE, FIRST_LEVEL, 321),
					"The overlap fixture must begin with restorable external Bleeding I");
			first = Blood03GameTestSupport.myriad(helper, level, firstOwner,
					firstOwner.m_20182_(), "", 100L, 0.0F);
			second = Blood03GameTestSupport.myriad(helper, level, secondOwner,
					secondOwner.m_20182_(), "", 200L, 0.0F);

			// tickOverlappingPair ticks the later controller before the earlier one, so authority
			// cannot come from call order; after age 1 first holds residence 1 and second 0.
			tickOverlappingPair(helper, level, second, first, 1);
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"The first overlapping effective tick must apply only Bleeding I");
			helper.m_246336_(BleedingHelper.isOwnedByDomain(target, first.m_20148_())
					&& first.domainResidenceTicks(target.m_20148_()) == 1
					&& second.domainResidenceTicks(target.m_20148_()) == 0,
					"The lowest generation must be the sole residence authority "
							+ "regardless of call order");
			// Ages 2 to 19 give first 19 residence ticks while the level stays I.
			for (int age = 2; age <= 19; age++) {
				tickOverlappingPair(helper, level, second, first, age);
			}
			helper.m_246336_(first.domainResidenceTicks(target.m_20148_()) == 19,
					"The sorted authority must own exactly nineteen partial residence ticks");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Overlapping domains must not double-stack before the twentieth target tick");

			// Finishing first must hand ownership to second with residence 19 carried over.
			Blood03DomainHandler.finishMyriad(first,
					AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
			helper.m_246336_(BleedingHelper.isOwnedByDomain(target, second.m_20148_())
					&& second.domainResidenceTicks(target.m_20148_()) == 19,
					"Stopping the sorted authority must transfer ownership and its partial clock");
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Authority transfer must preserve the current visible level");

			// second's age 20 is the target's twentieth tick overall, so the level rises to II
			// exactly once.
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, second, 20),
					"The replacement authority must continue on the next effective tick");
			assertBleedingLevel(helper, target, 2,
					"The replacement's first tick must complete the transferred "
							+ "twentieth tick once");

			Blood03DomainHandler.finishMyriad(second,
					AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
			assertBleedingLevel(helper, target, FIRST_LEVEL,
					"Final overlap exit must restore the displaced external Bleeding I");
			helper.m_246336_(BleedingHelper.ownedDomainId(target) == null
					&& BleedingHelper.resolveOwner(target) == externalSource
					&& BleedingHelper.resolveOriginSpell(target) == Spell.BLOOD_SPIKE
					&& target.m_21124_(ModEffects.BLEEDING.get()).m_19557_() == 321,
					"Authority handoff must preserve the exact external backup until final exit");
			helper.m_177412_();
		} finally {
			Blood03GameTestSupport.cleanup(level, firstOwner, secondOwner,
					externalSource, target, first, second);
		}
	}

	/**
	 * Sets realm TRUE_IMMORTAL and the given Qi, returning the same CultivationData so callers can
	 * adjust or read Qi later.
	 */
	private static CultivationData highQi(ServerPlayer player, long qi) {
		CultivationData data = Blood03GameTestSupport.data(player);
		data.setRealm(Realm.TRUE_IMMORTAL);
		data.setCurrentQi(qi);
		return data;
	}

	/**
	 * Runs onMyriadActiveTick for each age from firstAge to lastAge inclusive and requires each to
	 * commit; if firstAge exceeds lastAge it does nothing.
	 */
	private static void tickRange(GameTestHelper helper, ServerLevel level,
			MyriadBloodReversionEntity domain, int firstAge, int lastAge) {
		for (int age = firstAge; age <= lastAge; age++) {
			helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, age),
					"Myriad active tick " + age + " must commit");
		}
	}

	/**
	 * Ticks later before earlier at the same age; call order is the reverse of creation order.
	 */
	private static void tickOverlappingPair(GameTestHelper helper, ServerLevel level,
			MyriadBloodReversionEntity later, MyriadBloodReversionEntity earlier,
			int age) {
		helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, later, age),
				"The later overlapping controller must remain active at tick " + age);
		helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, earlier, age),
				"The earlier overlapping controller must remain active at tick " + age);
	}

	/**
	 * Reads Bleeding as a 1-based level: absent gives 0, amplifier n gives n + 1; the actual value
	 * is appended to the failure message.
	 */
	private static void assertBleedingLevel(GameTestHelper helper,
			LivingEntity target, int expectedLevel, String message) {
		MobEffectInstance effect = target.m_21124_(ModEffects.BLEEDING.get());
		int actualLevel = effect == null ? 0 : effect.m_19564_() + 1;
		helper.m_246336_(actualLevel == expectedLevel,
				message + "; actual level=" + actualLevel);
	}

	/**
	 * Places the entity at the destination's exact coordinates, passing its own m_146908_ and
	 * m_146909_ back unchanged, then sets m_20256_ to Vec3.f_82478_; tests call it right before a
	 * tick so membership is judged at the chosen spot.
	 */
	private static void moveAbsolute(Entity entity, Vec3 destination) {
		entity.m_7678_(destination.f_82479_, destination.f_82480_,
				destination.f_82481_, entity.m_146908_(), entity.m_146909_());
		entity.m_20256_(Vec3.f_82478_);
	}
}
