/*
 * Game tests that drive the demon siege campaign code against real entities in a test level. Each
 * test builds a Scene, which spawns a human-form demon leader, makes it commander of a fresh
 * campaign aimed at a generated target, and then adds members, audiences and block edits. The
 * tests cover retreat, next-city rebinding, explosion friendliness, home-routine suppression,
 * carried allegiance and sect defender lookup. Scene records every entity it spawns and every
 * block it overwrites, so close can undo campaign, ticket, locator and alliance state, remove the
 * bodies and restore the blocks. Private controller methods are reached by reflection.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectPopulation;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBattle;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeCensus;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeController;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeLocator;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTickets;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.DemonBeastCombatGoal;
import com.teldavo.cultivation.entity.npc.ai.QingqiuRoutineGoal;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeIntegration1643GameTests {
	/**
	 * Shared batch name so all six tests run in the same batch.
	 */
	private static final String BATCH = "demonSiege1643";
	/**
	 * Tag passed to the isolation hooks for every entity a Scene tracks.
	 */
	private static final String FIXTURE = "teldavo_gametest:demon_integration_1643";

	/**
	 * Logs a marker before completing through the helper; every caller passes its own test method
	 * name in lower case as the marker.
	 */
	private static void pass(GameTestHelper h, String marker) {
		TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", marker);
		h.m_177412_();
	}

	/**
	 * Per-test fixture that owns one campaign and everything spawned or overwritten for it. Tests
	 * either use it in try-with-resources or call close themselves before passing.
	 */
	private static final class Scene implements AutoCloseable {
		final GameTestHelper h;
		final DemonSiegeData data;
		final WanderingCultivatorEntity leader;
		final DemonSiegeData.Campaign campaign;
		final DemonSiegeTarget target;
		final List<Entity> entities = new ArrayList<>();
		final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		/**
		 * Set on the first close so later calls do nothing; close can be reached both from the
		 * cleanup hook and from the test.
		 */
		boolean closed;

		/**
		 * The leader is spawned first because the campaign is keyed by its UUID. The campaign must
		 * be in data.campaigns before the leader is registered as COMMANDER. Close is handed to
		 * the leader's cleanup hook, which covers tests whose assertions fail before they reach
		 * close.
		 */
		Scene(GameTestHelper h) {
			this.h = h;
			this.data = DemonSiegeData.get(h.m_177100_().m_7654_());
			this.leader = npc(5, 7, 5, true);
			this.campaign = new DemonSiegeData.Campaign(leader.m_20148_(), true);
			this.target = target(new BlockPos(16, 3, 32));
			campaign.target = target.save();
			campaign.camp = leader.m_20183_();
			data.campaigns.put(campaign.leaderId, campaign);
			DemonSiegeLocator.observe(leader);
			member(leader, DemonSiegeData.Role.COMMANDER);
			TalismanFixtureLifecycle.onCleanup(leader, this::close);
		}

		/**
		 * Builds a sect-style target around a local position converted to absolute. Its key is
		 * "sect:" plus a random UUID, so two targets from the same scene never share a key. It
		 * uses radius 6 and a box grown 6 blocks on every side of the center block.
		 */
		DemonSiegeTarget target(BlockPos local) {
			BlockPos center = h.m_177449_(local);
			return new DemonSiegeTarget("sect:" + UUID.randomUUID(),
					"\"Integration fixture\"",
					h.m_177100_().m_46472_().m_135782_().toString(),
					center, 6, new AABB(center).m_82400_(6.0D));
		}

		/**
		 * Spawns a mortal Qingqiu demon with 100 max and current health and its qi drained. Two
		 * movement flags hold it still; the retreat test clears them itself.
		 */
		WanderingCultivatorEntity npc(int x, int y, int z, boolean humanForm) {
			WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
			h.m_246336_(npc != null, "Registered cultivator");
			npc.makeEphemeralForGameTest();
			npc.m_21557_(true);
			npc.m_20242_(true);
			npc.setRealmForGameTest(Realm.MORTAL);
			npc.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, humanForm);
			// Places the body at the center of the converted block so distance checks start from a
			// fixed point.
			npc.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(x, y, z))));
			npc.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
			npc.m_21153_(100.0F);
			npc.deductQi(Long.MAX_VALUE);
			// Tracked before world admission, so close still discards the body if the admission
			// assertion below fails.
			track(npc);
			h.m_246336_(h.m_177100_().m_7967_(npc), "Actual NPC admission");
			return npc;
		}

		/**
		 * Creates a flying fake player at local (32, 8, 32). Only when admit is true is it added
		 * to the level and confirmed by a UUID lookup. Unadmitted players serve purely as
		 * arguments, such as the player passed to begin.
		 */
		ServerPlayer audience(boolean admit) {
			ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
					UUID.randomUUID().toString(), "SiegeAudience", new BlockPos(32, 8, 32), 0.0F);
			FrostMirrorArmorGameTestFixtures.preparePlayer(h, player, 0L);
			player.m_150110_().f_35937_ = true;
			player.m_150110_().f_35934_ = true;
			player.m_20242_(true);
			track(player);
			if (admit) {
				h.m_177100_().m_8834_(player);
				h.m_246336_(h.m_177100_().m_8791_(player.m_20148_()) == player, "Audience physically admitted");
			}
			return player;
		}

		/**
		 * Records the entity for this scene's close and registers it with both fixture hooks under
		 * the FIXTURE tag.
		 */
		void track(Entity entity) {
			entities.add(entity);
			TalismanFixtureLifecycle.track(h, entity);
			GameTestEntityIsolationHooks.markFixture(h, entity, FIXTURE);
		}

		/**
		 * Registers the NPC in this scene's campaign under the given role; alliance and unit
		 * records come from that registration.
		 */
		void member(WanderingCultivatorEntity npc, DemonSiegeData.Role role) {
			DemonSiegeBattle.register(data, campaign, npc, role);
		}

		/**
		 * Only the first write to a position saves its prior state, so repeated writes still
		 * restore the block as it was before the test. Flag 2 is the level's client-update flag.
		 */
		void set(BlockPos local, BlockState state) {
			BlockPos absolute = h.m_177449_(local).m_7949_();
			blocks.putIfAbsent(absolute, h.m_177100_().m_8055_(absolute));
			h.m_177100_().m_7731_(absolute, state, 2);
		}

		/**
		 * Prepares the retreat arena: for every column with x 16..62 and z 14..52 (47 by 39 = 1833
		 * columns), it writes one state at y=2 and another at y=3..7. That is 6 writes per column,
		 * 10998 in all.
		 */
		void retreatFloor() {
			for (int x = 16; x <= 62; x++) {
				for (int z = 14; z <= 52; z++) {
					set(new BlockPos(x, 2, z), Blocks.f_50069_.m_49966_());
					for (int y = 3; y <= 7; y++) set(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
				}
			}
		}

		@Override
		public void close() {
			// Teardown runs once even if both the cleanup hook and the test call close.
			if (closed) return;
			closed = true;
			DemonSiegeCensus.forget(campaign);
			// The ticket key uses the battle ID current at close time, which after a next-city
			// begin is the rebound ID rather than the first one.
			DemonSiegeTickets.release(h.m_177100_().m_7654_(), "camp:" + campaign.battleId);
			DemonSiegeLocator.release(h.m_177100_().m_7654_(), campaign.leaderId);
			// Units and grudges are matched by leader, which removes every member registered to
			// this campaign, not just the commander.
			data.units.entrySet().removeIf(entry -> entry.getValue().leaderId.equals(campaign.leaderId));
			data.grudges.entrySet().removeIf(entry -> entry.getValue().leaderId.equals(campaign.leaderId));
			data.campaigns.remove(campaign.leaderId);
			data.leaders.remove(campaign.leaderId);
			// Players still in the level's player list are removed through the level. Every other
			// tracked entity that is not already removed is discarded. Alliance data is cleared
			// for all of them first.
			for (Entity entity : entities) {
				DemonSiegeAlliance.clear(entity);
				if (entity instanceof ServerPlayer player && h.m_177100_().m_6907_().contains(player)) {
					h.m_177100_().m_143261_(player, Entity.RemovalReason.DISCARDED);
				} else if (!entity.m_213877_()) {
					entity.m_146870_();
				}
			}
			// Restores overwritten blocks in the order they were first changed.
			for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
				h.m_177100_().m_7731_(entry.getKey(), entry.getValue(), 2);
			}
			// Marks the siege saved data changed so the removals above are kept.
			data.m_77762_();
		}
	}

	/**
	 * Uses the wide template with a 180-tick limit. Two raiders retreat after the commander dies;
	 * the hermit is then released and the beast is frozen again.
	 */
	@GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH, m_177047_ = 5L, m_177042_ = 180)
	public static void demon1643RealGoalsRetreatBeyondFortyTicksThenYieldOldHome(GameTestHelper h) {
		Scene s = new Scene(h);
		s.retreatFloor();
		s.audience(true);
		WanderingCultivatorEntity hermit = s.npc(28, 3, 29, true);
		WanderingCultivatorEntity beast = s.npc(28, 3, 36, false);
		BlockPos oldHome = h.m_177449_(new BlockPos(8, 3, 29));
		// Gives the hermit an authored home at local (8, 3, 29), about 20 blocks west of its
		// start. The box reaches 2 blocks out horizontally and from one below to three above the
		// home.
		hermit.configureRogueHermit(373_489_681L,
				new BoundingBox(oldHome.m_123341_() - 2, oldHome.m_123342_() - 1, oldHome.m_123343_() - 2,
						oldHome.m_123341_() + 2, oldHome.m_123342_() + 3, oldHome.m_123343_() + 2), oldHome);
		s.member(hermit, DemonSiegeData.Role.RAIDER);
		s.member(beast, DemonSiegeData.Role.RAIDER);
		// Commander death is what switches the registered units to retreat, which the tick-65
		// check reads from their unit records.
		DemonSiegeController.commanderDied(h.m_177100_().m_7654_(), s.leader.m_20148_());
		Vec3 hermitStart = hermit.m_20182_();
		Vec3 beastStart = beast.m_20182_();
		// Turns on gravity, ground contact and goal ticking so the real goal schedulers move the
		// bodies. The admitted audience keeps each body inside player-tracked chunks.
		for (WanderingCultivatorEntity npc : List.of(hermit, beast)) {
			npc.m_20242_(false);
			npc.m_6853_(true);
			npc.m_21557_(false);
			h.m_246336_(!DemonSiegeArmy.beyondPlayerChunks(h.m_177100_(), npc),
					"Real audience keeps retreat in tracked chunks");
		}
		h.m_246336_(!new DemonBeastCombatGoal(beast).m_8036_(), "Beast combat goal yields movement to retreat");
		// At tick 65 both bodies must have ticked at least 45 times and moved more than 6 blocks;
		// the squared distance is compared with 36.
		h.m_177127_(65L, () -> {
			h.m_246336_(hermit.f_19797_ >= 45 && beast.f_19797_ >= 45,
					"Both bodies ran actual world ticks for more than 40 ticks");
			h.m_246336_(hermit.m_20182_().m_82557_(hermitStart) > 36.0D
							&& beast.m_20182_().m_82557_(beastStart) > 36.0D,
					"Both real goal schedulers moved continuously beyond six blocks");
			h.m_246336_(s.data.units.get(hermit.m_20148_()).retreat
							&& s.data.units.get(beast.m_20148_()).retreat,
					"Tracking audience has not prematurely released fleeing bodies");
			h.m_246336_(hermit.m_5448_() == null && beast.m_5448_() == null
							&& hermit.isRogueHermit(),
					"Retreat clears combat while retaining original hermit identity");
			// Releases only the hermit, with false as the flag, and freezes the beast so the
			// second check concerns the hermit alone.
			DemonSiegeController.releaseUnit(hermit, false);
			beast.m_21557_(true);
		});
		h.m_177127_(110L, () -> {
			h.m_246336_(hermit.m_6084_() && !hermit.m_213877_() && hermit.isRogueHermit()
							&& hermit.hermitHomeCenter().equals(oldHome),
					"Released NPC retains body and authored home identity");
			// 400 is 20 squared, so the hermit must end more than 20 blocks from its old home
			// while its home routine stays suppressed.
			h.m_246336_(hermit.isSiegeHomeRoutineSuppressed() && !hermit.m_21536_()
							&& hermit.m_20182_().m_82557_(Vec3.m_82539_(oldHome)) > 400.0D,
					"Another 45 scheduler ticks wander locally without reactivating old home goals");
			// This test does not use try-with-resources, so it closes the scene before passing.
			s.close();
			pass(h, "demon1643realgoalsretreatbeyondfortyticksthenyieldoldhome");
		});
	}

	/**
	 * Conquers the first target, then begins a second through the private begin method. The same
	 * commander must be rebound to the new battle with alliance, panel values and the first
	 * capture intact.
	 */
	@GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
	public static void demon1643SecondCityBeginKeepsCommanderAndImmediateAlliance(GameTestHelper h) {
		try (Scene s = new Scene(h)) {
			UUID id = s.leader.m_20148_();
			UUID firstBattle = s.campaign.battleId;
			DemonSiegeController.conquered(h.m_177100_().m_7654_(), s.campaign);
			float hp = s.leader.m_21223_();
			long qi = s.leader.getCurrentQi();
			DemonSiegeTarget second = s.target(new BlockPos(20, 5, 20));
			// Begins the second city with an unadmitted audience; this changes campaign.battleId,
			// and the guard joins after that.
			invokeController("begin", new Class<?>[] {
					DemonSiegeData.class, DemonSiegeData.Campaign.class,
					DemonSiegeTarget.class, ServerPlayer.class}, s.data, s.campaign,
					second, s.audience(false));
			WanderingCultivatorEntity guard = s.npc(7, 7, 5, true);
			s.member(guard, DemonSiegeData.Role.GUARD);
			h.m_246336_(!s.campaign.battleId.equals(firstBattle)
							&& s.data.units.get(id).battleId.equals(s.campaign.battleId),
					"Next city rebinds the same commander's authority to its new battle");
			h.m_246336_(DemonSiegeAlliance.isFriendly(s.leader, guard),
					"No ten-tick gap in alliance after begin");
			// Runs one pass of the controller's private unit observation, which must neither
			// release the commander nor mark it as a settled wanderer.
			invokeController("observeUnits", new Class<?>[] {
					MinecraftServer.class, DemonSiegeData.class}, h.m_177100_().m_7654_(), s.data);
			h.m_246336_(DemonSiegeController.find(h.m_177100_().m_7654_(), id) == s.leader
							&& s.data.units.containsKey(id)
							&& !s.leader.getPersistentData().m_128471_("DemonSiegeSettledWanderer"),
					"Normal controller observation does not release or replace the real commander");
			h.m_246336_(s.leader.m_21223_() == hp && s.leader.getCurrentQi() == qi
							&& s.campaign.capturedTargets.contains(s.target.key()),
					"Next campaign preserves panel values and first city receipt");
		}
		pass(h, "demon1643secondcitybeginkeepscommanderandimmediatealliance");
	}

	/**
	 * The leader detonates a radius-3 explosion that does not affect blocks. It stands between a
	 * member friend 3 blocks east and a non-member outsider 3 blocks west. Both start with zero
	 * velocity, so any push shows as nonzero squared speed.
	 */
	@GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
	public static void demon1643ActualExplosionSpareFriendsButNotEnemiesOrEnvironment(GameTestHelper h) {
		try (Scene s = new Scene(h)) {
			WanderingCultivatorEntity friend = s.npc(8, 7, 5, true);
			s.member(friend, DemonSiegeData.Role.RAIDER);
			WanderingCultivatorEntity outsider = s.npc(2, 7, 5, true);
			friend.m_20256_(Vec3.f_82478_);
			outsider.m_20256_(Vec3.f_82478_);
			float hp = friend.m_21223_();
			float enemyHp = outsider.m_21223_();
			long qi = friend.getCurrentQi();
			h.m_177100_().m_254849_(s.leader, s.leader.m_20185_(),
					s.leader.m_20186_() + 0.7D, s.leader.m_20189_(), 3.0F,
					Level.ExplosionInteraction.NONE);
			h.m_246336_(friend.m_21223_() == hp && friend.getCurrentQi() == qi
							&& friend.m_20184_().m_82556_() == 0.0D,
					"Complete vanilla explosion does not hurt, drain shields or push an army friend");
			h.m_246336_(outsider.m_21223_() < enemyHp && outsider.m_20184_().m_82556_() > 0.001D,
					"Same real explosion still hurts and pushes the non-member negative control");
			friend.f_19802_ = 0;
			// A second blast with no source entity, 2 blocks west of the friend, must still hurt
			// it.
			h.m_177100_().m_254849_(null, friend.m_20185_() - 2.0D,
					friend.m_20186_() + 0.7D, friend.m_20189_(), 2.0F,
					Level.ExplosionInteraction.NONE);
			h.m_246336_(friend.m_21223_() < hp,
					"Army affiliation does not grant blanket immunity to ownerless environmental explosions");
		}
		pass(h, "demon1643actualexplosionsparefriendsbutnotenemiesorenvironment");
	}

	/**
	 * Gives a MISTRESS a settlement tag (home and core both stored as the NPC's packed position,
	 * radius 32). It checks that joining the army blocks the home routine while role and tag
	 * survive, before and after release.
	 */
	@GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
	public static void demon1643QingqiuRoutineYieldsWithoutDeletingHomeIdentity(GameTestHelper h) {
		try (Scene s = new Scene(h)) {
			WanderingCultivatorEntity npc = s.npc(9, 7, 5, true);
			npc.setQingqiuRole(QingqiuRole.MISTRESS);
			CompoundTag home = new CompoundTag();
			home.m_128356_("Home", npc.m_20183_().m_121878_());
			home.m_128356_("Core", npc.m_20183_().m_121878_());
			home.m_128405_("Radius", 32);
			npc.getPersistentData().m_128365_("QingqiuSettlement", home);
			QingqiuRoutineGoal routine = new QingqiuRoutineGoal(npc);
			h.m_246336_(routine.m_8036_(), "Same real home routine is eligible before recruitment");
			s.member(npc, DemonSiegeData.Role.GUARD);
			h.m_246336_(!routine.m_8036_()
							&& npc.getQingqiuRole() == QingqiuRole.MISTRESS,
					"Army admission yields without rewriting identity");
			// A journey requested while the NPC is an army member must not take effect.
			npc.setSectJourneyState(true, "mine");
			h.m_246336_(!npc.isOnSectJourney(),
					"Legacy journey setters cannot reacquire an army member");
			// Release with true keeps the settlement tag unchanged, and the routine still stays
			// ineligible.
			DemonSiegeController.releaseUnit(npc, true);
			h.m_246336_(!routine.m_8036_()
							&& npc.getPersistentData().m_128469_("QingqiuSettlement").equals(home)
							&& npc.getQingqiuRole() == QingqiuRole.MISTRESS,
					"Settled wanderer keeps authored home data but never resumes it");
		}
		pass(h, "demon1643qingqiuroutineyieldswithoutdeletinghomeidentity");
	}

	/**
	 * A poison and an arrow from the leader are made before the next-city begin, and the leader is
	 * then unloaded. The poison must stay harmless to the new member, and the arrow must stay
	 * friendly until its owner is changed.
	 */
	@GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
	public static void demon1643MotherOldAttacksStayAlliedAfterNextCityAndUnload(GameTestHelper h) {
		try (Scene s = new Scene(h)) {
			WanderingCultivatorEntity futureFriend = s.npc(8, 7, 5, true);
			WanderingCultivatorEntity enemy = s.npc(2, 7, 5, true);
			h.m_246336_(SpellDotOriginHandler.applyEffect(futureFriend, s.leader,
							new MobEffectInstance(MobEffects.f_19614_, 200, 0), SpellElement.WOOD),
					"Real first-city poison admitted before target joined the army");
			Arrow arrow = new Arrow(h.m_177100_(), s.leader);
			s.track(arrow);
			// Records the arrow's allegiance while its owner is still the first-city commander.
			DemonSiegeAlliance.captureCarrier(arrow);
			DemonSiegeController.conquered(h.m_177100_().m_7654_(), s.campaign);
			invokeController("begin", new Class<?>[] {
					DemonSiegeData.class, DemonSiegeData.Campaign.class,
					DemonSiegeTarget.class, ServerPlayer.class}, s.data, s.campaign,
					s.target(new BlockPos(20, 5, 20)), s.audience(false));
			s.member(futureFriend, DemonSiegeData.Role.GUARD);
			s.leader.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
			h.m_246336_(h.m_177100_().m_8791_(s.leader.m_20148_()) == null,
					"Original caster is actually unloaded");
			float hp = futureFriend.m_21223_();
			// One 12-point poison tick must be refused (false) and leave health unchanged.
			h.m_246336_(!SpellDotOriginHandler.effectTickHurt(futureFriend,
							futureFriend.m_269291_().m_269425_(), 12.0F, MobEffects.f_19614_)
							&& futureFriend.m_21223_() == hp,
					"Old finite poison does not hurt a friend after the same commander changes battle ID");
			h.m_246336_(DemonSiegeAlliance.isFriendly(arrow, futureFriend),
					"Old real projectile remains friendly with absent caster at the second city");
			// Giving the arrow a new owner, as a reflection does, must replace the captured
			// allegiance.
			arrow.m_5602_(enemy);
			h.m_246336_(!DemonSiegeAlliance.isFriendly(arrow, futureFriend),
					"Real reflection still overrides captured allegiance after cross-city rebinding");
		}
		pass(h, "demon1643motheroldattacksstayalliedafternextcityandunload");
	}

	/**
	 * Uses a 100-tick limit. The sect is centered at local (32, 3, 32) with radius 30, and the
	 * visitor stands at local x=2, exactly 30 blocks west. That inclusive edge must admit the
	 * site, yet no target is found until a human defender is loaded.
	 */
	@GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH, m_177047_ = 5L, m_177042_ = 100)
	public static void demon1643EnteringSectFindsDistantLoadedHumanWithoutInventingDefenders(GameTestHelper h) {
		Scene s = new Scene(h);
		SectSavedData sects = SectSavedData.get(h.m_177100_());
		SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(
				h.m_177100_(), 373_489_761L, h.m_177449_(new BlockPos(32, 3, 32)), false, 30);
		// The sect record is also removed by the leader's cleanup hook, which covers failures
		// before awaitDistantDefender removes it itself.
		TalismanFixtureLifecycle.onCleanup(s.leader, () -> sects.removeGeneratedSectRecordForGameTest(sect.id));
		sect.population = SectPopulation.HUMAN;
		ServerPlayer visitor = s.audience(false);
		visitor.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 3, 32))));
		List<SectSavedData.SiegeSite> sites = sects.siegeSites(h.m_177100_(), visitor.m_20183_());
		h.m_246336_(sites.stream().anyMatch(site -> site.id().equals(sect.id)),
				"Exact inclusive boundary admits the sect before defender lookup; visitor="
						+ visitor.m_20183_() + " center=" + sect.center
						+ " radius=" + sect.radius);
		h.m_246336_(DemonSiegeTarget.find(visitor) == null,
				"Empty human-policy site does not invent an attack target");
		// The defender is placed 29 blocks east of center, 59 from the visitor.
		WanderingCultivatorEntity defender = s.npc(61, 3, 32, true);
		defender.setNpcRace(Race.HUMAN, null, true);
		awaitDistantDefender(h, s, sects, sect.id, visitor, defender, 40);
	}

	/**
	 * Polls once per tick until the defender can be found both by UUID and by an area query. Each
	 * poll counts remaining down, and the deadline assertion fails when it reaches 0, so there are
	 * at most 41 polls. Every poll first checks that the same body is alive and still counts as a
	 * defender.
	 */
	private static void awaitDistantDefender(GameTestHelper h, Scene s, SectSavedData sects,
			String sectId, ServerPlayer visitor, WanderingCultivatorEntity defender, int remaining) {
		boolean uuidReady = h.m_177100_().m_8791_(defender.m_20148_()) == defender;
		boolean queryReady = h.m_177100_()
				.m_6443_(WanderingCultivatorEntity.class, defender.m_20191_().m_82400_(0.1D),
						entity -> entity == defender)
				.contains(defender);
		h.m_246336_(defender.m_6084_() && !defender.m_213877_()
						&& DemonSiegeTarget.isDefender(defender),
				"Waiting preserves the same physical human defender");
		if (uuidReady && queryReady) {
			// 59 blocks apart, so the lookup must reach farther than 48.
			h.m_246336_(visitor.m_20270_(defender) > 48.0F,
					"Real defender is farther than the old visitor radius");
			DemonSiegeTarget found = DemonSiegeTarget.find(visitor);
			h.m_246336_(found != null && found.key().equals("sect:" + sectId),
					"Inclusive sect boundary sees its distant loaded human; found="
							+ (found == null ? "null" : found.key()) + " visitor=" + visitor.m_20183_()
							+ " defender=" + defender.m_20183_());
			// found was already checked as non-null above, so this assertion can dereference it.
			h.m_246336_(found.defenderState(h.m_177100_()) == DemonSiegeTarget.DefenderState.PRESENT,
					"The same published human is an actual physical defender");
			// x=1 is 31 blocks from center, one block past the radius.
			visitor.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(1, 3, 32))));
			h.m_246336_(DemonSiegeTarget.find(visitor) == null,
					"Adjacent visitor outside the site cannot activate it");
			visitor.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 3, 32))));
			// The visitor returns to the edge while the defender moves 31 blocks east, also
			// outside.
			defender.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(63, 3, 32))));
			h.m_246336_(DemonSiegeTarget.find(visitor) == null,
					"Loaded human outside this site does not hold it");
			// A target far outside the loaded test area has no loaded defenders, which must read
			// UNKNOWN rather than as conquered.
			DemonSiegeTarget cold = s.target(new BlockPos(1_000_000, 3, 1_000_000));
			h.m_246336_(cold.defenderState(h.m_177100_()) == DemonSiegeTarget.DefenderState.UNKNOWN,
					"Absent decoded defenders in cold columns still mean unknown, not conquest");
			sects.removeGeneratedSectRecordForGameTest(sectId);
			s.close();
			pass(h, "demon1643enteringsectfindsdistantloadedhumanwithoutinventingdefenders");
			return;
		}
		h.m_246336_(remaining > 0, "Distant defender publication deadline; uuid=" + uuidReady
						+ " aabb=" + queryReady + " position=" + defender.m_20183_()
						+ " added=" + defender.isAddedToWorld());
		h.m_177306_(1L, () -> awaitDistantDefender(h, s, sects, sectId, visitor, defender, remaining - 1));
	}

	/**
	 * Looks up a static method by exact name and parameter types, including private ones, and
	 * calls it with a null receiver. Reflection errors, including exceptions thrown inside the
	 * invoked method, fail the test as an AssertionError that names the method and keeps the
	 * cause.
	 */
	private static void invokeController(String name, Class<?>[] signature, Object... arguments) {
		try {
			Method method = DemonSiegeController.class.getDeclaredMethod(name, signature);
			method.setAccessible(true);
			method.invoke(null, arguments);
		} catch (ReflectiveOperationException failure) {
			throw new AssertionError("Production controller seam " + name, failure);
		}
	}
}
