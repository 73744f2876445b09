/*
 * Builds the entities and blocks that Verdant Bind game tests need: fake players with reset state
 * and a chosen spell-power attribute, zombie-type mobs placed at block centres, wandering
 * cultivator NPCs in several roles, and a formation core with a protection flag. Each entity
 * spawned by the spawn and NPC builders, and each fake player, is tagged with FIXTURE_TAG so the
 * isolation hooks can find it later. Local positions are turned into absolute ones through the
 * helper before use, except in the dome builder. Each NPC must pass two non-persistence checks
 * before it joins the level.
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayerFactory;

final class VerdantBindGameTestFixtures {
    /**
     * Label passed to markFixture for every entity tagged here.
     */
    static final String FIXTURE_TAG =
            "teldavo_gametest:verdant_bind_fixture";

    private VerdantBindGameTestFixtures() {
    }

    /**
     * Gets the fake player for the given profile and resets it before use. The reset calls run,
     * health is set to its maximum, and spell lock and stasis runtime are cleared. The uuid string
     * must be in standard UUID form, or UUID.fromString throws.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper,
                                   ServerLevel level,
                                   String uuid,
                                   String name,
                                   BlockPos localPos,
                                   float yaw,
                                   float pitch) {
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        // The player stands at the block's centre, with x and z plus 0.5. yaw also goes to two
        // further rotation setters so all its rotations match.
        BlockPos pos = helper.m_177449_(localPos);
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Resets the cultivation profile to a baseline: no spirit root, mortal body, other attributes
     * zero and soul state off. Only spell power and current qi come from the caller, so tests can
     * vary those two alone. Missing data fails the test and throws rather than returning null.
     */
    static CultivationData preparePlayer(GameTestHelper helper,
                                         ServerPlayer player,
                                         int spellPowerPoints,
                                         long currentQi) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Fake Verdant Bind player should have cultivation data");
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
        return data;
    }

    /**
     * Stationary variant: the shared builder gets movingAi false, so the mob spawns with AI
     * switched off.
     */
    static Zombie spawnHusk(GameTestHelper helper,
                            ServerLevel level,
                            BlockPos localPos,
                            String label) {
        return spawnHusk(helper, level, localPos, label, false);
    }

    /**
     * Same placement, but AI stays on so the mob can move.
     */
    static Zombie spawnMovingHusk(GameTestHelper helper,
                                  ServerLevel level,
                                  BlockPos localPos,
                                  String label) {
        return spawnHusk(helper, level, localPos, label, true);
    }

    /**
     * Makes a Qi Refining NPC, writes the sect membership and role onto the entity using its
     * absolute position, and registers the same values in the saved sect data so entity and roster
     * agree.
     */
    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper,
                                                   ServerLevel level,
                                                   SectSavedData data,
                                                   SectSavedData.SectRecord sect,
                                                   SectRole role,
                                                   BlockPos localPos) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos,
                "same-sect Verdant Bind NPC", Realm.QI_REFINING);
        BlockPos pos = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Body Integration NPC forced to learn Personal Spirit Shield. The assertion checks the spell
     * id is in its list before any test relies on it.
     */
    static WanderingCultivatorEntity createShieldedNpc(GameTestHelper helper,
                                                       ServerLevel level,
                                                       BlockPos localPos) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos,
                "shielded Verdant Bind target", Realm.BODY_INTEGRATION);
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "The Verdant Bind shield fixture must know Personal Spirit Shield");
        return npc;
    }

    /**
     * The combat qi call repeats the 5000 and 5000 that createNpc already set.
     */
    static WanderingCultivatorEntity createVerdantBindNpc(GameTestHelper helper,
                                                          ServerLevel level,
                                                          BlockPos localPos,
                                                          String label) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label,
                Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.VERDANT_BIND);
        npc.setCombatQiForGameTest(5000L, 5000L);
        return npc;
    }

    /**
     * Places the core plate and the flag, each on a support block, then reads the block entity at
     * the core position. Anything other than a core plate entity fails the test and throws. Both
     * positions are used as given, with no conversion through the helper, so callers pass absolute
     * positions.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper,
                                                               ServerLevel level,
                                                               BlockPos corePos,
                                                               BlockPos flagPos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core block entity for Verdant Bind dome coverage");
        throw new IllegalStateException("Missing Verdant Bind formation core block entity");
    }

    /**
     * Puts a fixed block directly below pos first so the target has support, then places the
     * state; both writes use flag 2.
     */
    static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Creates the mob, centres it on the block, sets no-AI to the negation of movingAi, tags it
     * and adds it to the level. A failed create or add fails the test, and the label names which
     * fixture it was.
     */
    private static Zombie spawnHusk(GameTestHelper helper,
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
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(!movingAi);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie),
                "Verdant Bind fixture spawn transaction must commit for " + label);
        return zombie;
    }

    /**
     * Shared NPC builder: it centres the NPC, sets realm and combat qi, disables AI and makes it
     * ephemeral. Two checks then prove it will not persist: the entity's own persistence getter,
     * and a save written into an empty tag that must not hold a true PersistenceRequired flag. A
     * missing key reads as false. Both run before the NPC joins the level, so a failing fixture
     * never enters the world.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper,
                                                       ServerLevel level,
                                                       BlockPos localPos,
                                                       String label,
                                                       Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                0.0F, 0.0F);
        npc.setRealmForGameTest(realm);
        npc.setCombatQiForGameTest(5000L, 5000L);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        helper.m_246336_(!npc.m_21532_(),
                "Verdant Bind NPC fixtures must remain non-persistent");
        CompoundTag saveProbe = new CompoundTag();
        npc.m_7380_(saveProbe);
        helper.m_246336_(!saveProbe.m_128471_("PersistenceRequired"),
                "Verdant Bind NPC fixtures must not write persistence into run/world");
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc),
                "Verdant Bind NPC spawn transaction must commit for " + label);
        return npc;
    }
}
