/*
 * Sets up the world and the entities for Spirit Altar game tests: players, NPCs, a protection dome
 * and terrain, all placed through the test helper from local positions. Every entity made here is
 * tagged with FIXTURE_TAG through GameTestEntityIsolationHooks, so fixture purging can find it
 * later. The player factories clear handler state before use, and preparePlayer then sets the
 * cultivation data to a fixed baseline. The NPC factory configures the entity before adding it to
 * the level and asserts that the add succeeded. Every spawner places entities through moveToLocal
 * and moveToWorld.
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
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

final class SpiritAltarGameTestFixtures {
    /**
     * The same tag is used by SpiritAltarGameTestSupport.mark, so fixtures from both classes are
     * found by one purge.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:spirit_altar_fixture";

    private SpiritAltarGameTestFixtures() {
    }

    /**
     * FakePlayerFactory can hand back the same instance for a given profile across tests, so the
     * calls that follow clear altar ownership, spirit lock and time-stasis runtime and run the
     * remaining resets before the player is reused. The fixture tag is applied before the final
     * move.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuidText,
            String name, BlockPos localPos, float yaw, float pitch) {
        GameProfile profile = new GameProfile(UUID.fromString(uuidText), name);
        ServerPlayer player = FakePlayerFactory.get(level, profile);
        SpiritAltarHandler.clearOwnerForGameTest(player);
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_21153_(player.m_21233_());
        player.m_20334_(0.0D, 0.0D, 0.0D);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        moveToLocal(helper, player, localPos, yaw, pitch);
        return player;
    }

    /**
     * Builds a new FakePlayer on each call instead of using the factory, and is meant to be paired
     * with removeDisposablePlayer. It runs a shorter reset list that leaves altar ownership alone,
     * and it always faces yaw 0 and pitch 0.
     */
    static ServerPlayer disposablePlayer(
            GameTestHelper helper,
            ServerLevel level,
            String uuidText,
            String name,
            BlockPos localPos
    ) {
        GameProfile profile = new GameProfile(UUID.fromString(uuidText), name);
        ServerPlayer player = new FakePlayer(level, profile);
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_21153_(player.m_21233_());
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        moveToLocal(helper, player, localPos, 0.0F, 0.0F);
        return player;
    }

    /**
     * A null level or player makes this a no-op. A player still in the level's player list is
     * removed through the level with DISCARDED. Otherwise it is handled on the entity itself, and
     * only when m_213877_ is false.
     */
    static void removeDisposablePlayer(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null) {
            return;
        }

        if (level.m_6907_().contains(player)) {
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        } else if (!player.m_213877_()) {
            player.m_146870_();
        }
    }

    /**
     * A player without cultivation data fails the test through the helper and then throws, so
     * callers never get null. Otherwise the player is set to a mortal baseline: all five
     * attributes at 0, soul state off and qi at currentQi. Each non-null spell is then learned and
     * enabled. Example: preparePlayer(helper, p, 200, Spell.SPIRIT_ALTAR) gives a mortal with 200
     * qi and that spell enabled.
     */
    static CultivationData preparePlayer(
            GameTestHelper helper,
            ServerPlayer player,
            long currentQi,
            Spell... learnedSpells
    ) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Spirit Altar fake player should have cultivation data");
            throw new IllegalStateException("Missing Spirit Altar fake-player cultivation data");
        }
        data.setRealm(Realm.MORTAL);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(0);
        data.setSoulState(false);
        data.setCurrentQi(currentQi);
        for (Spell spell : learnedSpells) {
            if (spell != null) {
                data.learnSpell(spell);
                data.setSpellEnabled(spell, true);
            }
        }
        return data;
    }

    /**
     * The NPC is fully configured before it is added to the level: position, realm, spells, combat
     * qi and fixture tag. Null spells are skipped. If the entity type returns null, the test fails
     * and the method throws. The add itself is asserted.
     */
    static WanderingCultivatorEntity createNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label,
            long currentQi,
            Spell... spells
    ) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, npc, localPos, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        for (Spell spell : spells) {
            if (spell != null) {
                npc.forceLearnSpellForGameTest(spell);
            }
        }
        npc.setCombatQiForGameTest(currentQi, 5_000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Builds a plain NPC through createNpc, then records sect membership in two places: on the
     * entity and in the sect saved data. Both records use the absolute position derived from
     * localPos. The support class's cleanup removes the saved-data entry again.
     */
    static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData sects,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos localPos,
            String label,
            long currentQi,
            Spell... spells
    ) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, currentQi, spells);
        BlockPos pos = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        sects.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Places the core plate and the flag, each on a block set beneath it. It then fetches the
     * core's block entity and configures an array whose only member is the flag. Example: radius 8
     * gives the map {flagPos -> 8} and an array radius of 8. A false result from configuration
     * fails the test.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localCorePos,
            BlockPos localFlagPos,
            int radius
    ) {
        BlockPos corePos = helper.m_177449_(localCorePos);
        BlockPos flagPos = helper.m_177449_(localFlagPos);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        BlockEntity blockEntity = level.m_7702_(corePos);
        if (!(blockEntity instanceof FormationCorePlateBlockEntity core)) {
            helper.m_177284_("Expected a formation core for Spirit Altar dome coverage");
            throw new IllegalStateException("Missing Spirit Altar formation core block entity");
        }
        helper.m_246336_(core.configureGeneratedSectArray(
                "spirit-altar enemy dome",
                Map.of(flagPos, Integer.valueOf(radius)),
                radius
        ), "The real Spirit Altar protection dome must activate");
        return core;
    }

    /**
     * Overwrites a 25 by 17 local area (x 0..24, z 0..16). Layer y 2 gets one block state and
     * every layer from y 3 to y 8 gets another, so each column comes out the same.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 24; x++) {
            for (int z = 0; z <= 16; z++) {
                level.m_7731_(
                        helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(),
                        2
                );
                for (int y = 3; y <= 8; y++) {
                    level.m_7731_(
                            helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(),
                            2
                    );
                }
            }
        }
    }

    /**
     * Fills the local box x 3..19, z 3..13, y 179..186 (17 by 11 by 8). Cells on any face of the
     * box get the first state and interior cells get the second. Example: (3, 182, 8) lies on the
     * x face, while (10, 182, 8) is interior.
     */
    static void prepareHighLifecyclePlatform(GameTestHelper helper, ServerLevel level) {
        for (int x = 3; x <= 19; x++) {
            for (int z = 3; z <= 13; z++) {
                for (int y = 179; y <= 186; y++) {
                    boolean shell = x == 3 || x == 19 || z == 3 || z == 13
                            || y == 179 || y == 186;
                    level.m_7731_(
                            helper.m_177449_(new BlockPos(x, y, z)),
                            shell ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(),
                            2
                    );
                }
            }
        }
    }

    /**
     * Scans the 11 by 11 by 4 box around an absolute center (dx and dz from -5 to 5, dy from -1 to
     * 2). Only blocks matching the checked block are replaced. This uses update flag 3, where the
     * other writes in this class use 2.
     */
    static void clearFocusedLavaFixture(ServerLevel level, BlockPos center) {
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (level.m_8055_(pos).m_60713_(Blocks.f_49991_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }

    /**
     * Adding 0.5 to x and z puts the entity at the middle of the block column, with y at the
     * block's base.
     */
    static void moveToLocal(GameTestHelper helper, LivingEntity entity, BlockPos localPos, float yaw, float pitch) {
        BlockPos pos = helper.m_177449_(localPos);
        moveToWorld(entity, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
    }

    /**
     * After position and rotation are set, the same yaw goes to two further setters.
     */
    static void moveToWorld(LivingEntity entity, double x, double y, double z, float yaw, float pitch) {
        entity.m_7678_(x, y, z, yaw, pitch);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * The supporting block is written first, so the target never ends up over whatever was there
     * before.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }
}
