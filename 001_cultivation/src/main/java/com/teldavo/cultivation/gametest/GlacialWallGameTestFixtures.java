/*
 * Builds the real-server fixtures that the Glacial Wall GameTests share: a flat test floor, fake
 * players reset to a known cultivation state, husks, cows, non-persistent cultivator NPCs, and a
 * protection-dome formation core. Every spawned fixture is tagged with FIXTURE_TAG through
 * GameTestEntityIsolationHooks.markFixture, so the tests' purge and cleanup calls can find and
 * remove it. Positions named localPos are passed through the helper before use. Failures report
 * through the helper and then throw IllegalStateException, so a test stops at the first fixture it
 * cannot build.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Shared real-server setup helpers for Glacial Wall GameTests. */
final class GlacialWallGameTestFixtures {
    /**
     * Tag applied to every fixture entity made here and by the regression tests, so
     * GameTestEntityIsolationHooks can recognise and purge them between tests.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:glacial_wall_fixture";

    private GlacialWallGameTestFixtures() {}

    /**
     * Returns a fake player for the given UUID and name, reset and placed at the centre of the
     * block from localPos with the given yaw and pitch. The yaw is applied again through two
     * further calls after positioning.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid,
                                   String name, BlockPos localPos, float yaw, float pitch) {
        ServerPlayer player = FakePlayerFactory.get(
                level, new GameProfile(UUID.fromString(uuid), name));
        // FakePlayerFactory.get can return a player already cached for this level and profile, so
        // leftover state from an earlier test is reset here before reuse.
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        // Clears any spirit-lock and time-stasis runtime state tied to this player, which would
        // otherwise carry across tests that share the same UUID.
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        BlockPos pos = helper.m_177449_(localPos);
        // Adding 0.5 to x and z centres the player in the block column; y is used as given, so the
        // feet sit at the block's base.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Forces the player's cultivation data into a neutral baseline, with no spirit root, a mortal
     * body and all attributes at zero, except the chosen spell-power points and current qi. It
     * then learns each listed spell and returns the same data object for further tweaks.
     */
    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player,
                                         int spellPowerPoints, long currentQi, Spell... learnedSpells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // A player without the capability cannot be prepared, so the helper failure is raised and
        // the throw stops the test before any setter runs.
        if (data == null) {
            helper.m_177284_("Fake Glacial Wall player should have cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(spellPowerPoints);
        data.setSoulState(false);
        data.setCurrentQi(currentQi);
        for (Spell spell : learnedSpells) {
            // Null entries in the varargs are skipped, so a call can pass an optional spell
            // without filtering it first.
            if (spell != null) {
                data.learnSpell(spell);
            }
        }
        return data;
    }

    /**
     * Spawns a stationary husk: the shared private overload is called with movingAi false.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level,
                            BlockPos localPos, String label) {
        return spawnHusk(helper, level, localPos, label, false);
    }

    /**
     * Same as spawnHusk, but with movingAi true, so the boolean passed into the entity is false
     * instead of true.
     */
    static Zombie spawnMovingHusk(GameTestHelper helper, ServerLevel level,
                                  BlockPos localPos, String label) {
        return spawnHusk(helper, level, localPos, label, true);
    }

    /**
     * Creates a cow centred on localPos, tags it as a fixture and adds it to the level; the
     * boolean call passes true, as the stationary husk path does.
     */
    static Cow spawnCow(GameTestHelper helper, ServerLevel level,
                        BlockPos localPos, String label) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        cow.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        cow.m_21557_(true);
        cow.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, cow, FIXTURE_TAG);
        level.m_7967_(cow);
        return cow;
    }

    /**
     * Builds a Qi Refining NPC and enrols it in the given sect twice over: once on the entity
     * itself, and once in SectSavedData with the mapped position. Both records use the same sect
     * id, role and position.
     */
    static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper, ServerLevel level, SectSavedData data,
            SectSavedData.SectRecord sect, SectRole role,
            BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label,
                Realm.QI_REFINING);
        BlockPos pos = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        // The three trailing nulls leave the optional membership details unset for this fixture.
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Builds a Qi Refining NPC that knows Glacial Wall and has 5000 of 5000 combat qi, ready to
     * cast.
     */
    static WanderingCultivatorEntity createGlacialWallNpc(GameTestHelper helper, ServerLevel level,
                                                          BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label,
                Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.GLACIAL_WALL);
        npc.setCombatQiForGameTest(5000L, 5000L);
        return npc;
    }

    /**
     * Places the formation core and the protection flag, each on a supporting block, then returns
     * the core's block entity. corePos and flagPos go straight to the level without helper
     * mapping, so callers must pass absolute positions.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper, ServerLevel level,
            BlockPos corePos, BlockPos flagPos) {
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        // If the core block created no block entity of the expected type, the test fails and
        // throws instead of returning null.
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core block entity for Glacial Wall dome coverage");
        throw new IllegalStateException("Missing Glacial Wall formation core block entity");
    }

    /**
     * Flattens local x and z from 1 to 15: it sets the ground layer at local y 2, then sets y 3
     * through 6 to a second block state, giving 225 ground blocks and 900 blocks above them. All
     * writes use flag 2.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 1; x <= 15; x++) {
            for (int z = 1; z <= 15; z++) {
                BlockPos ground = helper.m_177449_(new BlockPos(x, 2, z));
                level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 6; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Writes the ground block directly below pos before writing state at pos, so the placed block
     * always has a block under it.
     */
    static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Shared husk factory: it creates the entity, centres it on localPos, tags it and adds it to
     * the level. The boolean set from !movingAi is the only difference between the moving and
     * stationary variants.
     */
    private static Zombie spawnHusk(GameTestHelper helper, ServerLevel level,
                                    BlockPos localPos, String label, boolean movingAi) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(!movingAi);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        level.m_7967_(zombie);
        return zombie;
    }

    /**
     * Creates a wandering cultivator at localPos with the given realm and 5000 of 5000 combat qi,
     * and marks it ephemeral. It checks that the NPC will not persist before it tags it and adds
     * it to the level.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
                                                       BlockPos localPos, String label,
                                                       Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(realm);
        npc.setCombatQiForGameTest(5000L, 5000L);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        // Persistence is checked twice: once through the entity's own flag, and once by saving the
        // entity into a fresh tag and confirming that the "PersistenceRequired" boolean is absent
        // or false.
        helper.m_246336_(!npc.m_21532_(),
                "Glacial Wall NPC fixtures must remain non-persistent");
        CompoundTag saveProbe = new CompoundTag();
        npc.m_7380_(saveProbe);
        helper.m_246336_(!saveProbe.m_128471_("PersistenceRequired"),
                "Glacial Wall NPC fixtures must not persist into run/world");
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        // The NPC is added only after both persistence checks pass, so a persistent NPC never
        // enters the test world.
        level.m_7967_(npc);
        return npc;
    }

}
