/*
 * Builds Glacier Burial test scenes and undoes them. prepare resets handler state, lays a floor
 * under an air-cleared 32 by 32 area, drains fluids and tagged blocks from a wider square and
 * stores its corners in a static list that strikeArenas later clears. The entity builders place
 * casters, NPCs and husks at block centres, set their cultivation state and tag them with
 * FIXTURE_TAG for the batch purge. castAndBeginChannel must precede driveChannel, which keeps
 * ticking the production channel while the player charges the spell.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

/** Scene builders for Glacial Burial suites. */
final class GlacierBurialGameTestFixtures {

    static final String FIXTURE_TAG = "teldavo_gametest:glacier_burial_fixture";
    /**
     * Written both to the husk's first attribute and to its current health.
     */
    static final float DURABLE_HEALTH = 1024.0F;
    /**
     * The floor sits at local y 2; entities stand at y 3, and prepare fills y 3 to 40 with air, 38
     * layers in all.
     */
    static final int FLOOR_Y = 2;
    static final int ENTITY_Y = 3;
    static final int FIXTURE_CLEAR_CEILING_Y = 40;
    /**
     * With the margin added, the drained square runs from local -2 to 33, which is 36 columns per
     * axis.
     */
    static final int STRUCTURE_SPAN = 31;
    /** Extra blocks drained around the arena on every side. */
    static final int FIXTURE_CLEAR_MARGIN = 2;

    /**
     * Flat list of low and high corners in consecutive pairs, appended by every prepare and
     * emptied only by strikeArenas.
     */
    private static final List<BlockPos> PREPARED_ARENAS = Collections.synchronizedList(new ArrayList<>());

    static final BlockPos CASTER_LOCAL = new BlockPos(16, 3, 16);

    private GlacierBurialGameTestFixtures() {
    }

    /**
     * Clears earlier fixture entities and both handlers before rewriting blocks, then drains the
     * wider square last.
     */
    static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        GlacierBurialHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        // Local x and z 1 to 32 get a floor block with air above; local 0 and 33 are left to the
        // drain.
        for (int x = 1; x <= 32; x++) {
            for (int z = 1; z <= 32; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, FLOOR_Y, z)), Blocks.f_50069_.m_49966_(), 2);
                for (int y = ENTITY_Y; y <= FIXTURE_CLEAR_CEILING_Y; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        purgeArenaColumn(helper, level);
        return level;
    }

    /** Drains fluids and tagged blocks from the arena columns and remembers the arena corners. */
    private static void purgeArenaColumn(GameTestHelper helper, ServerLevel level) {
        // drainColumns takes lo's y as its lowest layer, so this drain never reaches the floor at
        // FLOOR_Y.
        BlockPos lo = helper.m_177449_(new BlockPos(-FIXTURE_CLEAR_MARGIN, ENTITY_Y, -FIXTURE_CLEAR_MARGIN));
        BlockPos hi = helper.m_177449_(new BlockPos(STRUCTURE_SPAN + FIXTURE_CLEAR_MARGIN, ENTITY_Y,
                STRUCTURE_SPAN + FIXTURE_CLEAR_MARGIN));
        PREPARED_ARENAS.add(lo);
        PREPARED_ARENAS.add(hi);
        drainColumns(level, lo, hi, false);
    }

    /** Clears every arena drained by {@link #prepare} so far, then forgets them. */
    static void strikeArenas(ServerLevel level) {
        // Copies the list before the pair loop; an unpaired trailing corner is skipped by the i +
        // 1 check.
        List<BlockPos> corners = new ArrayList<>(PREPARED_ARENAS);
        for (int i = 0; i + 1 < corners.size(); i += 2) {
            drainColumns(level, corners.get(i), corners.get(i + 1), true);
        }
        PREPARED_ARENAS.clear();
    }

    /**
     * Walks each column from the heightmap top down to lo's y; only lo's y is used, while x and z
     * may come in either order. Without strike it removes only blocks holding a fluid or in the
     * tag; with strike it removes every non-empty block and turns the block under floorY into the
     * floor block when that one holds fluid or is tagged.
     */
    private static void drainColumns(ServerLevel level, BlockPos lo, BlockPos hi, boolean strike) {
        BlockState air = Blocks.f_50016_.m_49966_();
        int minX = Math.min(lo.m_123341_(), hi.m_123341_());
        int maxX = Math.max(lo.m_123341_(), hi.m_123341_());
        int minZ = Math.min(lo.m_123343_(), hi.m_123343_());
        int maxZ = Math.max(lo.m_123343_(), hi.m_123343_());
        int floorY = lo.m_123342_();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A column that fails this check is skipped, including its patch below floorY.
                if (!level.m_46805_(new BlockPos(x, floorY, z))) {
                    continue;
                }
                // The heightmap height is one above the top blocking block; Math.max still checks
                // floorY in low columns, e.g. top 1 with floorY 3 checks only y 3.
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                for (int y = Math.max(top, floorY); y >= floorY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    if (strike || !state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13047_)) {
                        level.m_7731_(pos, air, 2);
                    }
                }
                if (strike) {
                    BlockPos floor = new BlockPos(x, floorY - 1, z);
                    BlockState under = level.m_8055_(floor);
                    if (!under.m_60819_().m_76178_() || under.m_204336_(BlockTags.f_13047_)) {
                        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }
        }
        // The box spans every drained column from one below floorY up to one below m_151558_.
        level.m_183326_().m_193234_(new BoundingBox(
                minX, floorY - 1, minZ, maxX, level.m_151558_() - 1, maxZ));
    }

    /**
     * Sets a fixed cultivation baseline plus the given realm and qi; UUID.fromString throws on a
     * malformed string. Unlike npc and durableHusk, the player is placed and tagged but not passed
     * to the level's add call.
     */
    static ServerPlayer player(GameTestHelper helper, ServerLevel level, String uuid, String name,
            BlockPos local, Realm realm, long qi) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        move(helper, player, local);
        CultivationData data = CultivationCapability.get(player)
                .orElseThrow(() -> new IllegalStateException("glacier fixture: capability missing at creation"));
        data.setRealm(realm);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setIdentityId(Identity.FARMER.id());
        data.setSoulState(false);
        data.setCurrentQi(qi);
        data.learnSpell(Spell.GLACIER_BURIAL);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Configures the NPC fully before adding it, then asserts that the add call returned true,
     * naming label in the failure.
     */
    static WanderingCultivatorEntity npc(GameTestHelper helper, ServerLevel level, BlockPos local,
            Realm realm, long qi, String label) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        move(helper, npc, local);
        npc.setRealmForGameTest(realm);
        npc.forceLearnSpellForGameTest(Spell.GLACIER_BURIAL);
        // Current and maximum combat qi are both set to qi.
        npc.setCombatQiForGameTest(qi, qi);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Calls npc first, so the position recorded on the entity and in the sect data is already the
     * arena spot.
     */
    static WanderingCultivatorEntity sectNpc(GameTestHelper helper, ServerLevel level, SectSavedData sects,
            SectSavedData.SectRecord sect, SectRole role, BlockPos local, Realm realm, long qi, String label) {
        WanderingCultivatorEntity npc = npc(helper, level, local, realm, qi, label);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, npc.m_20183_());
        sects.registerNpcMember(npc, sect.id, role, npc.m_20183_(), null, null, null);
        return npc;
    }

    /**
     * Same create, place, tag and add sequence as npc; one attribute is raised to DURABLE_HEALTH
     * and two others are set to zero.
     */
    static Zombie durableHusk(GameTestHelper helper, ServerLevel level, BlockPos local, String label) {
        Zombie husk = EntityType.f_20458_.m_20615_(level);
        if (husk == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        move(helper, husk, local);
        husk.m_21557_(true);
        husk.m_20225_(true);
        husk.m_21530_();
        husk.m_21051_(Attributes.f_22276_).m_22100_(DURABLE_HEALTH);
        husk.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        husk.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        husk.m_21153_(DURABLE_HEALTH);
        GameTestEntityIsolationHooks.markFixture(helper, husk, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(husk), label + " must enter the level");
        return husk;
    }

    /**
     * Cast through the production storm path, mark the player as charging the spell,
     * then set the test-only owner override on the storm.
     */
    static GlacierBurialEntity castAndBeginChannel(GameTestHelper helper, ServerPlayer player) {
        // The assertion ends the test before result.glacier() is used when the cast failed or made
        // no storm.
        GlacierBurialHandler.CastResult result = GlacierBurialHandler.castPlayer(player);
        helper.m_246336_(result.success() && result.glacier() != null,
                "Glacier Burial player cast must deploy a storm controller");
        CultivationData data = CultivationCapability.get(player)
                .orElseThrow(() -> new IllegalStateException("glacier fixture: capability missing at begin"));
        // Clearing first leaves nothing from an earlier charge; driveChannel only ticks while this
        // spell id is set.
        data.clearCharging();
        data.setChargingSpellId(Spell.GLACIER_BURIAL.id());
        data.setChargedQi(0L);
        result.glacier().setGameTestOwnerOverride(player);
        return result.glacier();
    }

    /** Tick the production player channel each test tick while the player charges the spell. */
    static void driveChannel(GameTestHelper helper, ServerPlayer player) {
        helper.m_177423_(() -> {
            // Skips removed players and any tick where the player no longer charges this spell, so
            // the production channel can end the charge itself.
            CultivationData data = player.m_213877_() ? null
                    : CultivationCapability.get(player).orElse(null);
            if (data == null || !data.isCharging()
                    || !Spell.GLACIER_BURIAL.id().equals(data.getChargingSpellId())) {
                return;
            }
            GlacierBurialHandler.tickPlayerChannel(player, data);
        });
    }

    /**
     * Discards each non-null extra not yet removed, and the player only when it is a FakePlayer;
     * arena blocks wait for strikeArenas.
     */
    static void cleanup(ServerLevel level, ServerPlayer player, Entity... extras) {
        GlacierBurialHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        for (Entity extra : extras) {
            if (extra != null && !extra.m_213877_()) {
                extra.m_146870_();
            }
        }
        if (player instanceof FakePlayer fake && !fake.m_213877_()) {
            fake.m_146870_();
        }
    }

    /**
     * Example: absolute block (100, 64, 200) gives (100.5, 64.0, 200.5), centred on x and z at the
     * block's bottom.
     */
    static Vec3 center(GameTestHelper helper, BlockPos local) {
        BlockPos absolute = helper.m_177449_(local);
        return new Vec3(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D);
    }

    static void move(GameTestHelper helper, Entity entity, BlockPos local) {
        Vec3 center = center(helper, local);
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
    }

}
