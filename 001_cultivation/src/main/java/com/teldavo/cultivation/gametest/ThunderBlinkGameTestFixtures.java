/*
 * Builds the players, husks, cultivator NPCs, formation blocks and terrain that the Thunder Blink
 * GameTests act on. Test-local positions go through the GameTestHelper before entities or ground
 * blocks are placed. Every entity built here is tagged with FIXTURE_TAG through
 * GameTestEntityIsolationHooks.markFixture, and husks and NPCs are asserted non-persistent before
 * they are added to the level. Player setup takes two calls on the same player: fakePlayer resets
 * runtime state and placement, then preparePlayer rewrites the cultivation data. When creation
 * fails, the helper reports it and an exception is thrown, so callers never receive null.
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
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Fixture builders for the Thunder Blink GameTests. */
final class ThunderBlinkGameTestFixtures {
    /**
     * Tag handed to markFixture for every player, husk and NPC this class creates.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:thunder_blink_fixture";

    private ThunderBlinkGameTestFixtures() {}

    /**
     * Fetches the fake player for the given profile and resets it on every call, because
     * FakePlayerFactory.get can return a player already used by an earlier test for the same
     * profile. rawUuid must be a valid UUID string, or UUID.fromString throws before anything is
     * touched. The player is placed last, after inventory, motion, the f_19789_ field and handler
     * state are reset.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String rawUuid, String name, BlockPos localPos, float yaw, float pitch) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(rawUuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        player.m_20334_(0.0, 0.0, 0.0);
        player.f_19789_ = 0.0f;
        // These three resets drop per-entity state that the spirit lock, time stasis and personal
        // shield handlers hold for this player, so a reused player starts without any of it.
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        BlockPos position = helper.m_177449_(localPos);
        // Adding 0.5 to x and z centres the player on the block. For example, a level position of
        // (10, 3, -4) puts the player at (10.5, 3.0, -3.5).
        player.m_7678_((double)position.m_123341_() + 0.5, (double)position.m_123342_(), (double)position.m_123343_() + 0.5, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Overwrites the cultivation data with a neutral baseline: no spirit root, mortal physique,
     * and every attribute at zero except spell power, which is set to spellPowerPoints. Soul state
     * is turned off and current qi is set to qi. Realm is left as it was, and no previously
     * learned spell is removed here.
     */
    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player, long qi, int spellPowerPoints, Spell... spells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // orElse(null) turns a missing capability into a reported test failure followed by an
        // exception.
        if (data == null) { helper.m_177284_("Fake Thunder Blink player should have cultivation data"); throw new IllegalStateException("Missing fake-player cultivation data"); }
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(spellPowerPoints);
        data.setSoulState(false);
        data.setCurrentQi(qi);
        // Null entries in spells are skipped. An empty spells argument leaves the known spells
        // unchanged.
        for (Spell spell : spells) if (spell != null) data.learnSpell(spell);
        return data;
    }

    /**
     * Creates the entity from EntityType.f_20458_ and centres it on localPos with zero rotation.
     * It is tagged and checked to be non-persistent before it is added to the level.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie husk = EntityType.f_20458_.m_20615_(level);
        if (husk == null) { helper.m_177284_("Expected " + label + " to be creatable"); throw new IllegalStateException("Could not create " + label); }
        BlockPos position = helper.m_177449_(localPos);
        husk.m_7678_((double)position.m_123341_() + 0.5, (double)position.m_123342_(), (double)position.m_123343_() + 0.5, 0.0f, 0.0f);
        husk.m_21557_(true);
        husk.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, husk, FIXTURE_TAG);
        helper.m_246336_(!husk.m_21532_(), label + " must remain a non-persistent biological fixture");
        // The level add sits inside the assertion call, so it always runs, and its boolean result
        // is what gets checked.
        helper.m_246336_(level.m_7967_(husk), label + " must enter the server level");
        return husk;
    }

    /**
     * Builds a Qi Refining NPC that knows Thunder Blink. The second combat-qi argument is
     * max(5000, qi): qi 1200 gives (1200, 5000), and qi 8000 gives (8000, 8000).
     */
    static WanderingCultivatorEntity createThunderNpc(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label, long qi) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.THUNDER_BLINK);
        npc.setCombatQiForGameTest(qi, Math.max(5000L, qi));
        return npc;
    }

    /**
     * Sect membership is written twice, once on the NPC and once into the sect data, both using
     * the level position derived from localPos. Thunder Blink and combat qi of 5000/5000 are added
     * only when thunder is true.
     */
    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, SectRole role, BlockPos localPos, String label, boolean thunder) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, Realm.QI_REFINING);
        BlockPos world = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, world);
        data.registerNpcMember(npc, sect.id, role, world, null, null, null);
        if (thunder) { npc.forceLearnSpellForGameTest(Spell.THUNDER_BLINK); npc.setCombatQiForGameTest(5000L, 5000L); }
        return npc;
    }

    /**
     * Uses the Body Integration realm instead of Qi Refining. The assertion confirms that the
     * forced spell actually shows up in the NPC's spell ids.
     */
    static WanderingCultivatorEntity createShieldedNpc(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, Realm.BODY_INTEGRATION);
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5000L, 5000L);
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()), "The Thunder Blink shield fixture must know Personal Spirit Shield");
        return npc;
    }

    /**
     * Places the core plate and the protection flag, each on a supporting block, then returns the
     * block entity at localCore or fails. localCore and localFlag go to the level exactly as
     * given, without conversion through the helper.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper, ServerLevel level, BlockPos localCore, BlockPos localFlag) {
        placeSupported(level, localCore, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, localFlag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity entity = level.m_7702_(localCore);
        if (entity instanceof FormationCorePlateBlockEntity core) return core;
        helper.m_177284_("Expected a formation core block entity for Thunder Blink dome coverage");
        throw new IllegalStateException("Missing Thunder Blink formation core block entity");
    }

    /**
     * Covers x 0..20 and z 1..15, which is 21 × 15 = 315 columns relative to the test. In each
     * column, y=2 gets one block state and y 3..9 get another, all written with flag 2.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 20; x++) for (int z = 1; z <= 15; z++) {
            level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 2);
            for (int y = 3; y <= 9; y++) level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * Writes the block below pos before the state at pos, so the placed block always has a support
     * under it. pos is used as given.
     */
    static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) { level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2); level.m_7731_(pos, state, 2); }

    /**
     * The order matters here. The entity is positioned, given its realm, flagged via
     * m_21557_(true), made ephemeral and tagged, all before the level add. The non-persistence
     * check therefore sees the result of makeEphemeralForGameTest.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) { helper.m_177284_("Expected " + label + " to be creatable"); throw new IllegalStateException("Could not create " + label); }
        BlockPos position = helper.m_177449_(localPos);
        npc.m_7678_((double)position.m_123341_() + 0.5, (double)position.m_123342_(), (double)position.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.setRealmForGameTest(realm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(!npc.m_21532_(), label + " must remain non-persistent");
        helper.m_246336_(level.m_7967_(npc), label + " must enter the server level");
        return npc;
    }
}
