/*
 * Builds the entities, player and blocks that Flame Dash game tests act on, placing each one at a
 * test-local position centred on its block. Callers first get a fake caster from fakePlayer, then
 * reset its cultivation profile with preparePlayer, and spawn targets with the husk and NPC
 * builders; prepareProtectionDome lays out a dome core and flag. Every creator that can fail
 * reports the failure to the GameTestHelper and then throws, so callers never receive null. The
 * NPC creators apply realm, qi and spells before the entity is handed to the level, and
 * createSectNpc also records the entity in SectSavedData afterwards.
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
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Helpers that build Flame Dash test fixtures. Every entity they create is tagged through
 * GameTestEntityIsolationHooks.markFixture with the same "teldavo_gametest:flame_dash_fixture"
 * tag.
 */
final class FlameDashGameTestFixtures {
    private FlameDashGameTestFixtures() {
    }

    /**
     * uuid must be a well-formed UUID string or UUID.fromString throws IllegalArgumentException.
     * FakePlayerFactory can hand back a cached player for the same profile, so the calls that
     * follow act on a possibly reused player before it is tagged and placed. Unlike the other
     * creators, this one never adds the player to the level.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                   BlockPos localPos, float yaw, float pitch) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, player, "teldavo_gametest:flame_dash_fixture");
        BlockPos pos = helper.m_177449_(localPos);
        // Adding 0.5 to x and z centres the player on the block, so local (1,2,3) becomes the
        // middle of that block column rather than its corner.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player, int spellPowerPoints,
                                         long currentQi) {
        // The exception after the helper failure guarantees the method never returns null, so
        // callers can use the returned data without a check.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Fake Flame Dash caster should have cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
        // Reset the profile attributes so assertions start from a known baseline.
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        // Spell power is the only attribute taken from the caller; with the other four at zero,
        // any change in a Flame Dash result comes from spellPowerPoints and currentQi alone.
        data.setAttrSpellPower(spellPowerPoints);
        data.setCurrentQi(currentQi);
        return data;
    }

    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        // The entity is positioned and tagged first and handed to the level only at the end, so it
        // is already at its final spot when it joins the world.
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, "teldavo_gametest:flame_dash_fixture");
        zombie.m_20095_();
        level.m_7967_(zombie);
        return zombie;
    }

    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level,
                                                   SectSavedData data, SectSavedData.SectRecord sect,
                                                   SectRole role, BlockPos localPos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected same-sect Flame Dash NPC to be creatable");
            throw new IllegalStateException("Could not create same-sect NPC");
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // The same absolute pos is given to the entity's membership and to the SectSavedData
        // record below, so both hold one location.
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:flame_dash_fixture");
        level.m_7967_(npc);
        // Registration runs after the entity is in the level. The three trailing arguments are
        // passed as null.
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    static WanderingCultivatorEntity createShieldedNpc(GameTestHelper helper, ServerLevel level,
                                                       BlockPos localPos) {
        // The shield target uses BODY_INTEGRATION, whereas createFlameDashNpc uses QI_REFINING.
        WanderingCultivatorEntity npc = createTestNpc(helper, level, localPos, "shielded Flame Dash target",
                Realm.BODY_INTEGRATION);
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        // The spell list is checked straight after the forced learn, so a test using this target
        // fails here if the spell id is missing rather than later.
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "The Flame Dash shield fixture must know Personal Spirit Shield");
        return npc;
    }

    static WanderingCultivatorEntity createFlameDashNpc(GameTestHelper helper, ServerLevel level,
                                                        BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = createTestNpc(helper, level, localPos, label, Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.FLAME_DASH);
        // The combat qi is set again after createTestNpc to the same 5000 / 5000 pair.
        npc.setCombatQiForGameTest(5000L, 5000L);
        return npc;
    }

    static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper, ServerLevel level,
                                                               BlockPos corePos, BlockPos flagPos) {
        // Place the formation core plate and the protection flag, each on a stone support.
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        // The block entity is read back only after both placements. Anything other than a
        // FormationCorePlateBlockEntity, including none at all, ends in the failure branch.
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            return core;
        }
        helper.m_177284_("Expected a formation core block entity for Flame Dash dome coverage");
        throw new IllegalStateException("Missing Flame Dash formation core block entity");
    }

    /**
     * The support goes one block below pos and is set before the block itself, both with flag 2. A
     * caller passing a pos on existing terrain overwrites whatever was beneath it.
     */
    static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * This is the shared base for the shielded and Flame Dash NPCs. The realm and the 5000 / 5000
     * combat qi are applied before the entity is handed to the level; label only feeds the failure
     * messages.
     */
    private static WanderingCultivatorEntity createTestNpc(GameTestHelper helper, ServerLevel level,
                                                           BlockPos localPos, String label, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(realm);
        npc.setCombatQiForGameTest(5000L, 5000L);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:flame_dash_fixture");
        level.m_7967_(npc);
        return npc;
    }
}
