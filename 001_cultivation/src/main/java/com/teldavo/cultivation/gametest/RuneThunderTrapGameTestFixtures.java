/*
 * Builds the terrain, players, mobs, NPCs, protection dome and trap entities that Rune Thunder
 * Trap game tests act on. Most spawners follow one path: create the entity from its type, fail and
 * throw if creation returned null, place it at a structure-local block centre through moveToLocal,
 * apply setup for that kind, tag it with FIXTURE_TAG, and assert that the level accepted it. The
 * shared tag marks every entity built here in the same way, so isolation hooks can treat them as
 * one group. RuneThunderTrapGameTestSupport.prepare calls prepareFlatGround before a test spawns
 * anything, so all of these fixtures stand on the same rewritten ground.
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
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Shared fixtures for Rune Thunder Trap behavioral assertions. */
final class RuneThunderTrapGameTestFixtures {
    /**
     * Single marker handed to GameTestEntityIsolationHooks.markFixture for each entity this class
     * creates or marks; fakePlayer, the spawners, createNpc and mark all pass this same value.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:rune_thunder_trap_fixture";

    private RuneThunderTrapGameTestFixtures() {
    }

    /**
     * FakePlayerFactory can return the same player object for a given profile, so the mod's lock,
     * stasis and shield state and the player's own inventory, effects, flags, health and motion
     * are reset here on each call. The player is moved and marked but never added through the
     * level's add call the other spawners use. uuid must be a valid UUID string or UUID.fromString
     * throws before any reset runs.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level,
                                   String uuid, String name, BlockPos localPos,
                                   float yaw, float pitch) {
        ServerPlayer player = FakePlayerFactory.get(
                level, new GameProfile(UUID.fromString(uuid), name));
        // The mod-side runtime state is cleared first, so a player reused from an earlier test
        // starts without leftover spell effects from it.
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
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
     * Resets the player's capability data to a baseline mortal whose attributes are all zero
     * except spell power, so spell results in assertions depend only on spellPowerPoints,
     * currentQi and the spells given. For example, preparePlayer(helper, player, 10, 500L, spell)
     * yields spell power 10, 500 qi and that one spell learned and enabled. A player without the
     * capability fails the test and throws instead of returning null.
     */
    static CultivationData preparePlayer(GameTestHelper helper,
                                         ServerPlayer player,
                                         int spellPowerPoints,
                                         long currentQi,
                                         Spell... learnedSpells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Rune Thunder Trap fake player should have cultivation data");
            throw new IllegalStateException("Missing Rune Thunder Trap cultivation data");
        }
        data.setRealm(Realm.MORTAL);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(spellPowerPoints);
        data.setSoulState(false);
        data.setCurrentQi(currentQi);
        // Null entries in learnedSpells are skipped; each other spell is learned and then
        // explicitly enabled.
        for (Spell spell : learnedSpells) {
            if (spell != null) {
                data.learnSpell(spell);
                data.setSpellEnabled(spell, true);
            }
        }
        return data;
    }

    /**
     * Creates the vanilla type f_20458_ and returns it typed as Zombie; it gets the shared create,
     * move, mark and add sequence with no health override.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level,
                            BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, zombie, localPos, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        // The add result is asserted rather than ignored, so a rejected spawn fails the test with
        // the label in the message instead of handing back an entity that is not in the level.
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    /** A Wooden Guardian summoned by the owner (generation 1, seed 0), marked as a fixture. */
    static com.teldavo.cultivation.entity.WoodenGuardianEntity spawnOwnedSummon(GameTestHelper helper,
            ServerLevel level, LivingEntity owner, BlockPos localPos, String label) {
        com.teldavo.cultivation.entity.WoodenGuardianEntity summon = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (summon == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        // Ownership is configured before the summon is moved, marked and added, so it is already
        // owned when it enters the level.
        summon.configure(owner, 1L, 0);
        moveToLocal(helper, summon, localPos, 0.0F, 0.0F);
        summon.m_21557_(true);
        summon.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, summon, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(summon), label + " must enter the level");
        return summon;
    }

    static Cow spawnCow(GameTestHelper helper, ServerLevel level,
                        BlockPos localPos, String label) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, cow, localPos, 0.0F, 0.0F);
        // The cow alone gets a raised health pool of 100, set before it enters the level; the
        // other mob spawners keep their type's default health.
        setFixtureHealth(helper, cow, 100.0D);
        cow.m_21557_(true);
        cow.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, cow, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(cow), label + " must enter the level");
        return cow;
    }

    static Silverfish spawnSilverfish(GameTestHelper helper, ServerLevel level,
                                      BlockPos localPos, String label) {
        Silverfish silverfish = EntityType.f_20523_.m_20615_(level);
        if (silverfish == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, silverfish, localPos, 0.0F, 0.0F);
        silverfish.m_21557_(true);
        silverfish.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, silverfish, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(silverfish), label + " must enter the level");
        return silverfish;
    }

    /**
     * Sets the max-health attribute base first and then fills health to that value; the order
     * matters because health set above the old maximum would be clamped to it. With 100.0 the base
     * becomes 100 and health 100f. If the entity has no such attribute the assertion records the
     * failure and the method returns without changing anything.
     */
    static void setFixtureHealth(GameTestHelper helper, LivingEntity entity,
                                 double maxHealth) {
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        helper.m_246336_(attribute != null,
                "The Rune Thunder Trap damage fixture must expose max health");
        if (attribute == null) {
            return;
        }
        attribute.m_22100_(maxHealth);
        entity.m_21153_((float) maxHealth);
    }

    /**
     * Realm, spells and combat qi are all applied before the NPC enters the level. Null entries in
     * spells are skipped; each other one is force-learned.
     */
    static WanderingCultivatorEntity createNpc(GameTestHelper helper,
                                               ServerLevel level,
                                               BlockPos localPos,
                                               String label,
                                               Realm realm,
                                               long currentQi,
                                               Spell... spells) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, npc, localPos, 0.0F, 0.0F);
        npc.setRealmForGameTest(realm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        for (Spell spell : spells) {
            if (spell != null) {
                npc.forceLearnSpellForGameTest(spell);
            }
        }
        // The second argument is fixed at 5_000L for every NPC made here, whatever currentQi is.
        npc.setCombatQiForGameTest(currentQi, 5_000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Builds a QI_REFINING NPC through createNpc and then records sect membership in two places:
     * on the entity itself and in the SectSavedData register.
     * RuneThunderTrapGameTestSupport.cleanup calls removeNpcMember for every cultivator NPC, which
     * undoes the register entry made here.
     */
    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper,
                                                   ServerLevel level,
                                                   SectSavedData sects,
                                                   SectSavedData.SectRecord sect,
                                                   SectRole role,
                                                   BlockPos localPos,
                                                   String label,
                                                   long currentQi,
                                                   Spell... spells) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos,
                label, Realm.QI_REFINING, currentQi, spells);
        // Both membership calls receive this absolute position converted by the helper, not
        // localPos.
        BlockPos position = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, position);
        sects.registerNpcMember(npc, sect.id, role, position, null, null, null);
        return npc;
    }

    /**
     * Unlike createNpc, runs the entity's spawn finalisation with a CompoundTag whose
     * forcedRealmId is BODY_INTEGRATION's id, so the realm is applied through the spawn path
     * rather than setRealmForGameTest. The NPC then learns only PERSONAL_SPIRIT_SHIELD and gets
     * 5_000 for both combat qi values.
     */
    static WanderingCultivatorEntity createShieldedNpc(GameTestHelper helper,
                                                       ServerLevel level,
                                                       BlockPos localPos,
                                                       String label) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos position = helper.m_177449_(localPos);
        CompoundTag spawnData = new CompoundTag();
        spawnData.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        // Finalisation runs before the NPC is moved or added, using the difficulty of the block at
        // the absolute target position.
        npc.m_6518_(level, level.m_6436_(position), MobSpawnType.SPAWN_EGG,
                null, spawnData);
        moveToLocal(helper, npc, localPos, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Places the formation core plate and the protection flag, each on a freshly set floor block,
     * then configures the core with the flag as its only entry and the same radius overall; with
     * radius 6 the call receives Map.of(flagPos, 6) and 6. The activation result is asserted. If
     * the core position holds no FormationCorePlateBlockEntity the test fails and the method
     * throws.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper,
                                                               ServerLevel level,
                                                               BlockPos localCorePos,
                                                               BlockPos localFlagPos,
                                                               int radius) {
        BlockPos corePos = helper.m_177449_(localCorePos);
        BlockPos flagPos = helper.m_177449_(localFlagPos);
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            helper.m_246336_(
                    core.configureGeneratedSectArray("rune-thunder-trap enemy dome",
                            Map.of(flagPos, radius), radius),
                    "The real Rune Thunder Trap protection dome must activate");
            return core;
        }
        helper.m_177284_("Expected a formation core for Rune Thunder Trap dome coverage");
        throw new IllegalStateException("Missing Rune Thunder Trap formation core");
    }

    /**
     * Creates a trap anchored at the absolute block of localAnchor; the fourth configure argument
     * is a fixed constant XORed with the low 32 bits of generation, so generation 0 passes the
     * constant unchanged and generation 1 flips its lowest bit.
     */
    static RuneThunderTrapEntity directTrap(GameTestHelper helper,
                                            ServerLevel level,
                                            LivingEntity owner,
                                            BlockPos localAnchor,
                                            long generation,
                                            float damage) {
        RuneThunderTrapEntity trap = ModEntities.RUNE_THUNDER_TRAP.get().m_20615_(level);
        if (trap == null) {
            helper.m_177284_("Expected a Rune Thunder Trap fixture to be creatable");
            throw new IllegalStateException("Could not create Rune Thunder Trap fixture");
        }
        BlockPos anchor = helper.m_177449_(localAnchor);
        trap.configure(owner, anchor, generation,
                0x52545450 ^ (int) generation, damage);
        // Marked before it is added, so the trap carries the fixture tag from the moment it enters
        // the level.
        mark(helper, trap);
        helper.m_246336_(level.m_7967_(trap),
                "The Rune Thunder Trap fixture must enter the level");
        // One controller pass is driven directly here, so the trap has already been processed once
        // by RuneThunderTrapHandler when the caller receives it.
        RuneThunderTrapHandler.onControllerTick(level, trap);
        return trap;
    }

    /**
     * Rewrites a 25 by 31 block area, local x 0 to 24 and z 0 to 30: layer y 2 gets one block
     * state and layers y 3 to 8 another, all with update flag 2. Each test therefore starts on
     * identical terrain there; blocks outside that box are left as they were.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 24; ++x) {
            for (int z = 0; z <= 30; ++z) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 8; ++y) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Tags a trap with FIXTURE_TAG; directTrap calls it, and tests can apply it to traps created
     * by other paths.
     */
    static void mark(GameTestHelper helper, RuneThunderTrapEntity trap) {
        GameTestEntityIsolationHooks.markFixture(helper, trap, FIXTURE_TAG);
    }

    /**
     * Converts the local position to absolute and adds 0.5 to x and z but not y, centring the
     * entity on the block while keeping it at the block's base height. For example, local (3, 3,
     * 5) with an absolute result of (103, 63, 205) places the entity at (103.5, 63.0, 205.5).
     */
    static void moveToLocal(GameTestHelper helper, LivingEntity entity,
                            BlockPos localPos, float yaw, float pitch) {
        BlockPos position = helper.m_177449_(localPos);
        moveToWorld(entity, position.m_123341_() + 0.5D, position.m_123342_(),
                position.m_123343_() + 0.5D, yaw, pitch);
    }

    /**
     * Sets position and rotation, then passes yaw to two further rotation setters so every facing
     * value the entity keeps agrees with the given yaw.
     */
    static void moveToWorld(LivingEntity entity, double x, double y, double z,
                            float yaw, float pitch) {
        entity.m_7678_(x, y, z, yaw, pitch);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * A floor block is set directly below pos before the state itself, so the placed block has
     * support even where prepareFlatGround left open space.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos,
                                       BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }
}
