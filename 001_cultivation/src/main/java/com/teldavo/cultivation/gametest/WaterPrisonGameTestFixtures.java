/*
 * Builds the shared fixtures for Water Prison game tests: fake players reset to a known state,
 * test mobs and cultivator NPCs placed at the centre of helper-relative block positions, and a
 * formation core plate with a protection flag. Every player and mob fixture is tagged with
 * FIXTURE_TAG through GameTestEntityIsolationHooks. Each entity created through the level is
 * tagged before it is added to the level. When a fixture cannot be built, the helper fails the
 * test and an IllegalStateException is then thrown, so callers never receive null.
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
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Static-only holder; the private constructor stops instances.
 */
final class WaterPrisonGameTestFixtures {
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for every player and mob these
     * factories produce, so one value marks them all as this suite's fixtures.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:water_prison_fixture";

    private WaterPrisonGameTestFixtures() { }

    /**
     * The uuid string must parse with UUID.fromString, or the call throws before any reset runs. A
     * fixed uuid gives the same fake player on each call, which is why all leftover state is
     * cleared here first.
     */
    static ServerPlayer fakePlayer(
            GameTestHelper helper,
            ServerLevel level,
            String uuid,
            String name,
            BlockPos localPos,
            float yaw,
            float pitch) {
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_(); // vanilla effects
        player.m_20095_(); // fire
        player.m_21153_(player.m_21233_());
        // Clears spirit-lock, time-stasis and Water Prison state tied to this player, since a
        // reused fake player can still carry it from an earlier test.
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        WaterPrisonHandler.discardPrisonsForTarget(level, player.m_20148_());
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        // localPos is relative to the test structure; the absolute position gets 0.5 added on x
        // and z so the entity stands at the block centre. For example, absolute (10, 64, 20)
        // places it at (10.5, 64, 20.5).
        BlockPos pos = helper.m_177449_(localPos);
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
        // The yaw is applied here as well as in the positioning call above.
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Requires a player whose cultivation capability is present; otherwise the test fails and the
     * method throws. It zeroes spirit root, physique and every attribute except spell power, so
     * spell results depend only on spellPowerPoints and currentQi.
     */
    static CultivationData preparePlayer(
            GameTestHelper helper,
            ServerPlayer player,
            int spellPowerPoints,
            long currentQi,
            Spell... learnedSpells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Fake Water Prison player should have cultivation data");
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
        // Null entries in learnedSpells are skipped rather than rejected, and spells already known
        // are not removed first.
        for (Spell spell : learnedSpells) {
            if (spell != null) data.learnSpell(spell);
        }
        return data;
    }

    /** Spawn a husk with raised health and its AI disabled. */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        return spawnHusk(helper, level, localPos, label, false);
    }

    /** Spawn a husk with raised health, but with its AI left active. */
    static Zombie spawnMovingHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        return spawnHusk(helper, level, localPos, label, true);
    }

    /**
     * The cow gets the same raised health and disabled AI as a husk. Unlike the husk and NPC
     * factories, the result of adding it to the level is not asserted.
     */
    static Cow spawnCow(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        cow.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Raises the max-health attribute to 100 before setting current health to 100, so the
        // health value is not limited by the old maximum.
        cow.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
        cow.m_21153_(100.0F);
        cow.m_21557_(true);
        cow.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, cow, FIXTURE_TAG);
        level.m_7967_(cow);
        return cow;
    }

    /** Spawn a creeper with its AI left active. */
    static Creeper spawnActiveCreeper(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Creeper creeper = EntityType.f_20558_.m_20615_(level);
        if (creeper == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        creeper.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Passing false leaves the creeper's AI running.
        creeper.m_21557_(false);
        creeper.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, creeper, FIXTURE_TAG);
        level.m_7967_(creeper);
        return creeper;
    }

    /** Create a sect-bound NPC and register it as a member in SectSavedData. */
    static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos localPos) {
        // The NPC is already spawned by createNpc before its sect membership is set. The same
        // absolute position is given to the entity and to SectSavedData, so both records agree.
        WanderingCultivatorEntity npc = createNpc(
                helper,
                level,
                localPos,
                "same-sect Water Prison NPC",
                Realm.QI_REFINING);
        BlockPos pos = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        // The three trailing nulls are passed as given.
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /** NPC fixture that is verified to know Personal Spirit Shield. */
    static WanderingCultivatorEntity createShieldedNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos) {
        WanderingCultivatorEntity npc = createNpc(
                helper,
                level,
                localPos,
                "shielded Water Prison target",
                Realm.BODY_INTEGRATION);
        // The assertion checks the spell id list, so a failed force-learn stops the test here
        // rather than in a later shield check.
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "The Water Prison shield fixture must know Personal Spirit Shield");
        return npc;
    }

    /**
     * Qi is set again after learning Water Prison, using the same 5,000 values createNpc already
     * applied.
     */
    static WanderingCultivatorEntity createWaterPrisonNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.WATER_PRISON);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        return npc;
    }

    /**
     * corePos and flagPos are used as they are, without the helper's local-to-absolute conversion
     * that the entity factories use. Only the core position is checked for a
     * FormationCorePlateBlockEntity; if none is there, the test fails and the method throws.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos corePos,
            BlockPos flagPos) {
        // Place the core plate and the protection flag, each on a supporting stone block.
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) return core;
        helper.m_177284_("Expected a formation core block entity for Water Prison dome coverage");
        throw new IllegalStateException("Missing Water Prison formation core block entity");
    }

    /**
     * Puts a stone block directly below pos, then the given state at pos, always with flag 2.
     */
    static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * movingAi is inverted into the AI-disabled flag: false gives a still husk, true a husk that
     * moves.
     */
    private static Zombie spawnHusk(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label,
            boolean movingAi) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
        zombie.m_21153_(100.0F);
        zombie.m_21557_(!movingAi);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        // The boolean from adding the entity is asserted, so a refused spawn fails the test with
        // the label instead of returning a zombie that was never added.
        helper.m_246336_(level.m_7967_(zombie),
                "Water Prison fixture spawn transaction must commit for " + label);
        return zombie;
    }

    /**
     * Shared NPC builder. Every step, including the persistence checks, runs before the entity is
     * added, and the final assertion makes sure it was actually added.
     */
    private static WanderingCultivatorEntity createNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label,
            Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Set realm first, then qi, before the entity is added to the level.
        npc.setRealmForGameTest(realm);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        // Disables the NPC's AI.
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        // Asserts after makeEphemeralForGameTest that the entity reports itself as non-persistent.
        helper.m_246336_(!npc.m_21532_(),
                "Water Prison NPC fixtures must remain non-persistent");
        // Saves the NPC into a fresh tag and reads PersistenceRequired. CompoundTag.getBoolean
        // yields false when the key is absent, so both a missing key and a false value pass.
        CompoundTag saveProbe = new CompoundTag();
        npc.m_7380_(saveProbe);
        helper.m_246336_(!saveProbe.m_128471_("PersistenceRequired"),
                "Water Prison NPC fixtures must not persist into run/world");
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc),
                "Water Prison NPC spawn transaction must commit for " + label);
        return npc;
    }
}
