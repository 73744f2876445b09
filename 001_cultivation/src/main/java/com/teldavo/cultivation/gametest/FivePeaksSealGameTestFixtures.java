/*
 * Builds the entities and blocks that the Five Peaks Seal game tests act on: fake players with
 * fixed cultivation data, wandering-cultivator NPCs, durable zombies, seal controllers and a
 * protection-dome formation. Builders place entities either at the centre of a test-relative block
 * or at an absolute position, set their cultivation data or attributes to known values, and tag
 * them with FIXTURE_TAG through GameTestEntityIsolationHooks. The NPC, zombie and
 * damageable-player builders first assert that the target chunk is loaded and entity-ticking, then
 * add the entity to the level and assert that the add succeeded. The damageable sect player joins
 * the sect data before level registration, and both steps are undone if anything after the join
 * throws.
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
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Builds players, NPCs, zombies and Five Peaks controllers for the Five Peaks Seal game tests.
 */
final class FivePeaksSealGameTestFixtures {
    /**
     * Tag handed to markFixture for every entity built here, so the isolation hooks can tell these
     * fixtures apart from other entities.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:five_peaks_seal_fixture";
    /**
     * Used as both the max-health base and the current health, so every durable fixture starts
     * each test at exactly 1024 health.
     */
    static final float DURABLE_HEALTH = 1024.0F;
    // ServerPlayer's private spawn invulnerability timer, cleared reflectively for damageable fixtures.
    private static final Field SPAWN_INVULNERABLE_TIME = ObfuscationReflectionHelper.findField(
        ServerPlayer.class, "f_8921_");

    /**
     * Holds static builders only and is never instantiated.
     */
    private FivePeaksSealGameTestFixtures() {
    }

    /**
     * Purges earlier fixtures through the isolation hooks before handing back the helper's level,
     * so a test should call this before building anything.
     */
    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    /**
     * The uuid string must be in standard UUID form, or UUID.fromString throws
     * IllegalArgumentException. The player is placed facing yaw 0 and pitch 90 but is not added to
     * the level here. Its cultivation data gets a fixed Qi Refining baseline, the caller's qi, and
     * the Five Peaks Seal learned and enabled.
     */
    static ServerPlayer player(GameTestHelper helper, ServerLevel level, String uuid, String name,
            BlockPos local, long qi) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        move(helper, player, local, 0.0F, 90.0F);
        // orElseThrow makes the builder fail immediately if the cultivation capability is not
        // attached to the fake player.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.QI_REFINING);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setIdentityId(Identity.FARMER.id());
        data.setSoulState(false);
        data.setCurrentQi(qi);
        data.learnSpell(Spell.FIVE_PEAKS_SEAL);
        data.setSpellEnabled(Spell.FIVE_PEAKS_SEAL, true);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Converts the local block to its absolute block centre and delegates, so the NPC stands
     * mid-block on the block's floor.
     */
    static WanderingCultivatorEntity npc(GameTestHelper helper, ServerLevel level, BlockPos local,
            Realm realm, String label) {
        return npcAbsolute(helper, level, center(helper, local), realm, label);
    }

    static WanderingCultivatorEntity npcAbsolute(GameTestHelper helper, ServerLevel level,
            Vec3 position, Realm realm, String label) {
        // Chunk coordinates come from shifting block coordinates right by 4, so x = 37 gives chunk
        // 2 and x = -1 gives chunk -1, because the arithmetic shift floors.
        BlockPos fixturePos = BlockPos.m_274446_(position);
        // The NPC must be created inside a loaded, entity-ticking chunk.
        helper.m_246336_(level.m_7726_().m_7131_(fixturePos.m_123341_() >> 4, fixturePos.m_123343_() >> 4)
            != null && level.m_143340_(fixturePos),
            label + " must be created inside one loaded, entity-ticking fixture chunk: "
                + fixturePos.m_123344_());
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // Entity creation can return null, which is turned into an exception that names the
        // fixture label.
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        moveAbsolute(npc, position);
        npc.setRealmForGameTest(realm);
        npc.forceLearnSpellForGameTest(Spell.FIVE_PEAKS_SEAL);
        // Both qi values are set to 500, which gives the NPC a known combat qi pool for the seal.
        npc.setCombatQiForGameTest(500L, 500L);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        // Tagging happens before the add, so the NPC already carries the fixture tag when it
        // enters the level.
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    static WanderingCultivatorEntity sectNpc(GameTestHelper helper, ServerLevel level,
            SectSavedData sects, SectSavedData.SectRecord sect, SectRole role, BlockPos local,
            String label) {
        // The relative variant always uses the Tribulation Transcendence realm.
        return sectNpcAbsolute(helper, level, sects, sect, role, center(helper, local),
            Realm.TRIBULATION_TRANSCENDENCE, label);
    }

    static WanderingCultivatorEntity sectNpcAbsolute(GameTestHelper helper, ServerLevel level,
            SectSavedData sects, SectSavedData.SectRecord sect, SectRole role, Vec3 position,
            Realm realm, String label) {
        // The NPC is fully built and already in the level before any sect data is touched.
        WanderingCultivatorEntity npc = npcAbsolute(helper, level, position, realm, label);
        // Assign the NPC's sect membership before registering it with the sect data.
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, npc.m_20183_());
        // Registers the NPC with the sect under the same block position given to its membership
        // above. The three trailing arguments are passed as null.
        sects.registerNpcMember(npc, sect.id, role, npc.m_20183_(), null, null, null);
        return npc;
    }

    /**
     * Builds a fake player that takes damage in full, belongs to the given sect, and is registered
     * in the level's entity index. Like the other absolute builders, it asserts on the chunk
     * first, so a bad position fails before the player exists.
     */
    static ServerPlayer damageableSectPlayerAbsolute(GameTestHelper helper, ServerLevel level,
            SectSavedData sects, SectSavedData.SectRecord sect, SectRole role, Vec3 position,
            String uuid, String name, String label) {
        BlockPos fixturePos = BlockPos.m_274446_(position);
        // The player must be created inside a loaded, entity-ticking chunk.
        helper.m_246336_(level.m_7726_().m_7131_(fixturePos.m_123341_() >> 4, fixturePos.m_123343_() >> 4)
            != null && level.m_143340_(fixturePos),
            label + " must be created inside one loaded, entity-ticking fixture chunk: "
                + fixturePos.m_123344_());
        // Uses the damageable subclass, so this player can be hurt and can harm other players,
        // unlike the plain fake player built by player().
        DamageableFakePlayer player = new DamageableFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        moveAbsolute(player, position);
        // Reset inventory, effects, fire, absorption, invulnerability and abilities.
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_7911_(0.0F);
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        // Make the player durable with no armour reduction.
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        AttributeInstance toughness = player.m_21051_(Attributes.f_22285_);
        // Each attribute is changed only if the player has it. An absent attribute is skipped
        // rather than failing the fixture.
        if (maxHealth != null) {
            maxHealth.m_22100_(DURABLE_HEALTH);
        }
        if (armor != null) {
            armor.m_22100_(0.0D);
        }
        if (toughness != null) {
            toughness.m_22100_(0.0D);
        }
        // Current health is set only after the max-health base is raised, because health is
        // bounded by the maximum.
        player.m_21153_(DURABLE_HEALTH);
        // Clear vanilla's spawn grace period and hurt cooldown so the first hit lands.
        clearSpawnInvulnerability(player);
        player.f_19802_ = 0;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Zero defense, body defense turned off, zero qi and a cleared spirit shield leave the
        // player with a mortal baseline and none of these cultivation protections.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.MORTAL);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setIdentityId(Identity.FARMER.id());
        data.setDefense(0);
        data.setBodyDefenseEnabled(false);
        data.setSoulState(false);
        data.setCurrentQi(0L);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        // Tagging comes before the sect join and level registration, so a quarantined or removed
        // player is still recognisable as a fixture.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        try {
            sects.joinPlayer(player, sect.id, role);
            // Register the player in the level's entity index.
            level.m_8834_(player);
            // Checks both the level's player list and a lookup by entity id. The lookup must
            // return this exact instance, not merely an entity with the same id.
            helper.m_246336_(level.m_6907_().contains(player)
                && level.m_6815_(player.m_19879_()) == player,
                label + " must be registered in the authoritative level entity index");
            return player;
        } catch (RuntimeException | Error failure) {
            // Undo the sect join and the level registration, then rethrow the original failure.
            try {
                // The finally block runs the level cleanup even if leaving the sect throws. In
                // that case the exception from the cleanup path replaces the original failure.
                sects.leavePlayer(player, sect.id);
            } finally {
                GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
            }
            throw failure;
        }
    }

    /**
     * FakePlayer that can take damage and is allowed to harm other players.
     */
    private static final class DamageableFakePlayer extends FakePlayer {
        private DamageableFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            // Never invulnerable to any damage source.
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }
    }

    static Zombie durableZombie(GameTestHelper helper, ServerLevel level, BlockPos local, String label) {
        // The relative variant always leaves gravity on.
        return durableZombieAbsolute(helper, level, center(helper, local), label, false);
    }

    static Zombie durableZombieAbsolute(GameTestHelper helper, ServerLevel level, Vec3 position,
            String label, boolean noGravity) {
        BlockPos fixturePos = BlockPos.m_274446_(position);
        // The zombie must begin inside a loaded, entity-ticking chunk.
        helper.m_246336_(level.m_7726_().m_7131_(fixturePos.m_123341_() >> 4, fixturePos.m_123343_() >> 4)
            != null && level.m_143340_(fixturePos),
            label + " must begin in one loaded, entity-ticking fixture chunk: " + fixturePos.m_123344_());
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        // A null from entity creation is reported with the fixture label instead of failing later
        // with an unrelated error.
        if (zombie == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        // Placed at the exact position given, with yaw and pitch reset to zero.
        zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20225_(true);
        // Applies the caller's flag; durableZombie always passes false.
        zombie.m_20242_(noGravity);
        // Gives the same durable profile as the damageable player: 1024 health with zero armour
        // and zero toughness.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(DURABLE_HEALTH);
        zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        zombie.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        zombie.m_21153_(DURABLE_HEALTH);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static FivePeaksSealEntity controller(GameTestHelper helper, ServerLevel level, LivingEntity owner,
            Vec3 anchor, int seed, float contactDamage, float fusionDamage) {
        // Defaults the peak index to 0.
        return controller(helper, level, owner, anchor, seed, contactDamage, fusionDamage, 0);
    }

    static FivePeaksSealEntity controller(GameTestHelper helper, ServerLevel level, LivingEntity owner,
            Vec3 anchor, int seed, float contactDamage, float fusionDamage, int peakIndex) {
        // The controller is created and tagged but not added to the level. liveController adds it.
        FivePeaksSealEntity seal = FivePeaksSealHandler.createControllerForGameTest(level, owner, anchor, seed,
            contactDamage, fusionDamage, peakIndex);
        // Start the fall at tick zero.
        seal.setFallStartTickForGameTest(0);
        // Marked after the fall start is fixed, so the fixture is tagged in its final test state.
        GameTestEntityIsolationHooks.markFixture(helper, seal, FIXTURE_TAG);
        return seal;
    }

    static FivePeaksSealEntity staggeredController(GameTestHelper helper, ServerLevel level,
            LivingEntity owner, Vec3 anchor, int seed, float contactDamage, float fusionDamage,
            int peakIndex) {
        // Identical to controller() except that the fall start tick is left as
        // createControllerForGameTest set it.
        FivePeaksSealEntity seal = FivePeaksSealHandler.createControllerForGameTest(level, owner, anchor, seed,
            contactDamage, fusionDamage, peakIndex);
        // Leaves the fall start tick as created; callers advance level time themselves.
        GameTestEntityIsolationHooks.markFixture(helper, seal, FIXTURE_TAG);
        return seal;
    }

    /**
     * Builds through controller(), so the fall start is tick zero and peak index 0, then adds the
     * controller to the level, asserts the add, and runs one tick.
     */
    static FivePeaksSealEntity liveController(GameTestHelper helper, ServerLevel level,
            LivingEntity owner, Vec3 anchor, int seed, float contactDamage, float fusionDamage) {
        FivePeaksSealEntity seal = controller(helper, level, owner, anchor, seed, contactDamage, fusionDamage);
        helper.m_246336_(level.m_7967_(seal), "Five Peaks controller must enter the level");
        // Run one controller tick immediately.
        FivePeaksSealHandler.onControllerTick(level, seal);
        return seal;
    }

    static Vec3 highAnchor(GameTestHelper helper, ServerLevel level) {
        // Anchors horizontally at the centre of local block (16, 0, 16).
        BlockPos horizontal = helper.m_177449_(new BlockPos(16, 0, 16));
        // Keep the anchor below the build limit with room for the peaks, but at least 48 blocks above
        // the minimum build height.
        int y = level.m_151558_() - 52 - 24 - 8;
        y = Math.max(level.m_141937_() + 48, y);
        // Only x and z are centred with +0.5. The y value is the whole-block height computed
        // above.
        return new Vec3(horizontal.m_123341_() + 0.5, y, horizontal.m_123343_() + 0.5);
    }

    /**
     * Example: local block resolving to absolute (10, 64, -3) gives (10.5, 64, -2.5), which is
     * mid-block horizontally and on the block's floor.
     */
    static Vec3 center(GameTestHelper helper, BlockPos local) {
        BlockPos absolute = helper.m_177449_(local);
        return new Vec3(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5);
    }

    static void move(GameTestHelper helper, Entity entity, BlockPos local) {
        // Defaults to yaw 0 and pitch 0.
        move(helper, entity, local, 0.0F, 0.0F);
    }

    static void move(GameTestHelper helper, Entity entity, BlockPos local, float yaw, float pitch) {
        Vec3 center = center(helper, local);
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, pitch);
    }

    /**
     * Keeps the entity's current yaw and pitch and changes only its position.
     */
    static void moveAbsolute(Entity entity, Vec3 position) {
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
            entity.m_146908_(), entity.m_146909_());
    }

    /**
     * Writes the core plate and the flag through the terrain snapshot, then reads back the block
     * entity at the core. It configures one flag mapped to the given radius, asserts that
     * activation succeeded, and throws if the core position holds anything other than a formation
     * core plate.
     */
    static FormationCorePlateBlockEntity protectionDome(
            GameTestHelper helper, ServerLevel level, BlockPos coreLocal, BlockPos flagLocal, int radius,
            FivePeaksSealGameTestSupport.TerrainSnapshot terrain) {
        BlockPos corePos = helper.m_177449_(coreLocal);
        BlockPos flagPos = helper.m_177449_(flagLocal);
        // Core plate and flag each sit on a stone support block.
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), terrain);
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), terrain);
        BlockEntity blockEntity = level.m_7702_(corePos);
        // The pattern match also rejects a null block entity, which falls through to the exception
        // below.
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            // Activate the generated sect array directly on the core.
            helper.m_246336_(core.configureGeneratedSectArray("five-peaks-loaded-only-dome",
                Map.of(flagPos, radius), radius), "Five Peaks enemy-dome fixture must activate");
            return core;
        }
        throw new IllegalStateException("Expected Five Peaks protection-dome core");
    }

    private static void placeSupported(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            FivePeaksSealGameTestSupport.TerrainSnapshot terrain) {
        // The support block is written before the block itself, so the block is set with its
        // support already in place.
        terrain.set(pos.m_7495_(), Blocks.f_50069_.m_49966_());
        terrain.set(pos, state);
    }

    /**
     * A reflection access failure is wrapped in an unchecked exception, so fixture builders need
     * no throws clause.
     */
    private static void clearSpawnInvulnerability(ServerPlayer player) {
        try {
            SPAWN_INVULNERABLE_TIME.setInt(player, 0);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not clear Five Peaks fixture spawn protection", exception);
        }
    }
}
