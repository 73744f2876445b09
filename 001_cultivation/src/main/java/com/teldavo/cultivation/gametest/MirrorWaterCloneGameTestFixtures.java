/*
 * Builds the players, mobs, cultivator NPCs, formation blocks and flat ground that the
 * mirror-water-clone game tests run against. fakePlayer makes a player, clears state the clone,
 * shield, spirit lock and time stasis handlers may hold for it, tags it and places it in the test
 * structure. preparePlayer then overwrites its cultivation data with a fixed baseline and teaches
 * the given spells. Every entity built here is tagged with FIXTURE_TAG through
 * GameTestEntityIsolationHooks, so the hooks can find it later.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

final class MirrorWaterCloneGameTestFixtures {
	/**
	 * Tag given to every fixture entity built here, and to clones tagged by the support class, so
	 * the isolation hooks can tell fixtures apart from other entities.
	 */
	static final String FIXTURE_TAG = "teldavo_gametest:mirror_water_clone_fixture";

	// Spawn invulnerability ticks on ServerPlayer, cleared so fixtures take damage at once.
	private static final Field SPAWN_INVULNERABLE_TIME =
			ObfuscationReflectionHelper.findField(ServerPlayer.class, "f_8921_");

	/**
	 * Only static helpers; never instantiated.
	 */
	private MirrorWaterCloneGameTestFixtures() {
	}

	/**
	 * The caller picks the UUID and name, so the same player identity can be rebuilt across runs;
	 * uuid must be a valid UUID string, or UUID.fromString throws IllegalArgumentException before
	 * anything else happens.
	 */
	static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid,
			String name, BlockPos localPos, float yaw) {
		ServerPlayer player = new DamageableFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
		// Clears what the four handlers may hold for this player before the rest of the setup, so
		// each test starts with no clone, shield, lock or stasis left over.
		MirrorWaterCloneHandler.resetOwnerForGameTest(player);
		PersonalSpiritShieldHandler.clearShieldForTest(player);
		SpiritLockHandler.clearEntityLock(player);
		TimeStasisHandler.clearEntityRuntime(player);
		player.m_150109_().m_6211_();
		player.m_21219_();
		player.m_20095_();
		player.m_20331_(false);
		player.m_150110_().f_35934_ = false;
		player.m_150110_().f_35937_ = false;
		player.m_150110_().f_35936_ = false;
		player.m_150110_().f_35935_ = false;
		// The attribute base is set to 40 only when the instance exists; on null the default
		// stays.
		AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
		if (maxHealth != null) {
			maxHealth.m_22100_(40.0D);
		}
		player.m_21153_(player.m_21233_());
		// Fails setup with IllegalStateException if the reflective write is refused, rather than
		// leaving the player protected.
		clearSpawnInvulnerability(player);
		player.f_19802_ = 0;
		player.m_20334_(0.0D, 0.0D, 0.0D);
		player.f_19789_ = 0.0F;
		// Tagged before it is placed, so the fixture is traceable even if a later step throws.
		GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
		// localPos is turned into a level position by the helper; x and z gain 0.5 to centre the
		// player on the block, y stays at the block's bottom, so a level position (105, 63, 207)
		// gives (105.5, 63, 207.5).
		BlockPos pos = helper.m_177449_(localPos);
		player.m_7678_(pos.m_123341_() + 0.5D,
				pos.m_123342_(),
				pos.m_123343_() + 0.5D,
				yaw,
				0.0F);
		player.m_5616_(yaw);
		player.m_5618_(yaw);
		return player;
	}

	/**
	 * The static field handle is shared by all fixtures; only the value on this player is changed.
	 */
	private static void clearSpawnInvulnerability(ServerPlayer player) {
		try {
			SPAWN_INVULNERABLE_TIME.setInt(player, 0);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(
					"Could not clear Mirror Water Clone fixture spawn protection", exception);
		}
	}

	/**
	 * Fails the test and then throws when the player has no cultivation data, so callers never
	 * receive null. Otherwise it resets root, physique, identity, all five attributes, body
	 * defence and soul state, sets currentQi, and learns and enables each non-null spell.
	 */
	static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player,
			long currentQi, Spell... spells) {
		CultivationData data = CultivationCapability.get(player).orElse(null);
		if (data == null) {
			helper.m_177284_("Mirror Water Clone fake player should have cultivation data");
			throw new IllegalStateException("Missing cultivation data");
		}
		data.setSpiritRoot(SpiritRoot.NONE);
		data.setPhysique(Physique.MORTAL_BODY);
		data.setIdentityId(Identity.FARMER.id());
		data.setAttrConstitution(0);
		data.setAttrPhysique(0);
		data.setAttrAgility(0);
		data.setAttrQiSea(0);
		data.setAttrSpellPower(0);
		data.setBodyDefenseEnabled(false);
		data.setSoulState(false);
		data.setCurrentQi(currentQi);
		for (Spell spell : spells) {
			if (spell != null) {
				data.learnSpell(spell);
				data.setSpellEnabled(spell, true);
			}
		}
		return data;
	}

	/** Same as preparePlayer, for a Foundation-Building (early) cultivator: Qi maximum 150. */
	static CultivationData preparePlayerFoundation(GameTestHelper helper, ServerPlayer player,
			long currentQi, Spell... spells) {
		// The baseline call gets 0 qi, and currentQi is applied last, after the realm and
		// sub-stage are in place.
		CultivationData data = preparePlayer(helper, player, 0L, spells);
		data.setRealm(Realm.FOUNDATION_BUILDING);
		data.setSubStage(com.teldavo.cultivation.cultivation.realm.SubStage.EARLY);
		data.setCurrentQi(currentQi);
		return data;
	}

	/**
	 * Creates a Zombie through the entity type; a null result fails the test and throws. It is
	 * centred on localPos the same way as fakePlayer, its armour base is set to 0 when that
	 * attribute exists, and it is tagged.
	 */
	static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos,
			String label) {
		Zombie zombie = EntityType.f_20458_.m_20615_(level);
		if (zombie == null) {
			helper.m_177284_("Expected " + label + " to be creatable");
			throw new IllegalStateException("Could not create " + label);
		}
		BlockPos pos = helper.m_177449_(localPos);
		zombie.m_7678_(pos.m_123341_() + 0.5D,
				pos.m_123342_(),
				pos.m_123343_() + 0.5D,
				0.0F,
				0.0F);
		zombie.m_21557_(true);
		AttributeInstance armor = zombie.m_21051_(Attributes.f_22284_);
		if (armor != null) {
			armor.m_22100_(0.0D);
		}
		GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
		// The result of adding to the level is checked, so a refused spawn fails the test with the
		// given label.
		helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
		return zombie;
	}

	/**
	 * A player facing yaw 180 with baseline data, 0 qi and no spells.
	 */
	static ServerPlayer externalCaster(GameTestHelper helper, ServerLevel level,
			String uuid, String name, BlockPos localPos) {
		ServerPlayer player = fakePlayer(helper, level, uuid, name, localPos, 180.0F);
		preparePlayer(helper, player, 0L);
		return player;
	}

	/**
	 * Creates a wandering cultivator at Qi Refining, made ephemeral for the test, learning each
	 * non-null spell; a null creation fails and throws.
	 */
	static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
			BlockPos localPos, String label, long currentQi, Spell... spells) {
		WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
		if (npc == null) {
			helper.m_177284_("Expected " + label + " to be creatable");
			throw new IllegalStateException("Could not create " + label);
		}
		BlockPos pos = helper.m_177449_(localPos);
		npc.m_7678_(pos.m_123341_() + 0.5D,
				pos.m_123342_(),
				pos.m_123343_() + 0.5D,
				0.0F,
				0.0F);
		npc.setRealmForGameTest(Realm.QI_REFINING);
		npc.m_21557_(true);
		npc.makeEphemeralForGameTest();
		for (Spell spell : spells) {
			if (spell != null) {
				npc.forceLearnSpellForGameTest(spell);
			}
		}
		// The second value is never below 5000: currentQi 200 gives (200, 5000), currentQi 8000
		// gives (8000, 8000).
		npc.setCombatQiForGameTest(currentQi, Math.max(5_000L, currentQi));
		GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
		helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
		return npc;
	}

	/**
	 * corePos and flagPos are used as level positions directly, not converted through the helper
	 * like the entity methods do. The flag is mapped to radius and the configure call must return
	 * true; a missing or other block entity at corePos fails the test and throws.
	 */
	static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper,
			ServerLevel level, BlockPos corePos, BlockPos flagPos, int radius) {
		placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
		placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
		BlockEntity blockEntity = level.m_7702_(corePos);
		if (blockEntity instanceof FormationCorePlateBlockEntity core) {
			helper.m_246336_(core.configureGeneratedSectArray(
							"mirror-water-clone dome regression", Map.of(flagPos, radius), radius),
					"The real enemy protection dome must activate");
			return core;
		}
		helper.m_177284_("Expected a formation core for Mirror Water Clone dome coverage");
		throw new IllegalStateException("Missing formation core block entity");
	}

	/**
	 * Covers local x 0 to 24 and z 1 to 15, 375 columns: one block state at y 2 and another at y 3
	 * to 8, 2625 block writes in all, with flag 2 on each write.
	 */
	static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
		for (int x = 0; x <= 24; x++) {
			for (int z = 1; z <= 15; z++) {
				level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
						Blocks.f_50069_.m_49966_(), 2);
				for (int y = 3; y <= 8; y++) {
					level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
							Blocks.f_50016_.m_49966_(), 2);
				}
			}
		}
	}

	/**
	 * The block under pos is written first, then pos itself; pos is a level position.
	 */
	private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
		level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
		level.m_7731_(pos, state, 2);
	}

	/**
	 * Both overrides return fixed answers: false for every damage source and true for every other
	 * player.
	 */
	private static final class DamageableFakePlayer extends FakePlayer {
		private DamageableFakePlayer(ServerLevel level, GameProfile profile) {
			super(level, profile);
		}

		@Override
		public boolean m_6673_(DamageSource source) {
			return false;
		}

		public boolean m_7099_(Player other) {
			return true;
		}
	}
}
