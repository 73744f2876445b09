/*
 * Builds the isolated world and actors for Frost Mirror Armor game tests: fake players, mobs,
 * wandering cultivator NPCs, sect members, a formation dome and a flat test floor. Each spawned
 * actor is first reset from the Frost Mirror, Mirror Water Clone, spirit shield, spirit lock and
 * time stasis handlers. It is then tagged with FIXTURE_TAG through GameTestEntityIsolationHooks so
 * later purges find it. Positions are given relative to the test structure and converted through
 * the helper. Any creation failure both fails the test and throws, so callers never receive null.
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
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

final class FrostMirrorArmorGameTestFixtures {

    static final String FIXTURE_TAG = "teldavo_gametest:frost_mirror_armor_fixture";
    /**
     * Reflective handle resolved once when the class loads; clearSpawnInvulnerability writes zero
     * into it on each new fake player.
     */
    private static final Field SPAWN_INVULNERABLE_TIME = ObfuscationReflectionHelper.findField(
            ServerPlayer.class, "f_8921_");

    private FrostMirrorArmorGameTestFixtures() {
    }

    /**
     * Handler state is cleared before anything else so a reused UUID starts with no armor, clone,
     * shield, lock or stasis left over from an earlier test. The player is tagged before it is
     * moved into place.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                    BlockPos localPos, float yaw) {
        ServerPlayer player = new DamageableFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        FrostMirrorArmorHandler.resetOwnerForGameTest(player);
        MirrorWaterCloneHandler.resetOwnerForGameTest(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_7911_(0.0f);
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        // The attribute lookup can return null, so the 40.0 value is only applied when the
        // instance exists; the health reset on the next line still runs either way.
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        player.m_21153_(player.m_21233_());
        // Clear spawn protection and invulnerability ticks so damage applies immediately.
        clearSpawnInvulnerability(player);
        player.f_19802_ = 0;
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19789_ = 0.0f;
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        moveToLocal(helper, player, localPos, yaw);
        return player;
    }

    /**
     * An IllegalAccessException is wrapped in an unchecked IllegalStateException, so a failed
     * write aborts fixture creation instead of leaving the player with its old value.
     */
    private static void clearSpawnInvulnerability(ServerPlayer player) {
        try {
            SPAWN_INVULNERABLE_TIME.setInt(player, 0);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Could not clear Frost Mirror Armor fixture spawn protection", exception);
        }
    }

    /**
     * Fake player with two fixed overrides: m_6673_ answers false for every damage source, and
     * m_7099_ answers true for every other player.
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

    /**
     * Shortcut that uses Realm.MORTAL as the realm.
     */
    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player, long currentQi, Spell... spells) {
        return preparePlayer(helper, player, currentQi, Realm.MORTAL, spells);
    }

    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player, long currentQi,
                                          Realm realm, Spell... spells) {
        // A missing capability fails the test; the throw also stops the method so it never
        // continues with null data.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Frost Mirror Armor fake player should have cultivation data");
            throw new IllegalStateException("Missing cultivation data");
        }
        // A null realm falls back to MORTAL. Root, physique, identity, all five attributes, body
        // defense and soul state are reset so stats left on a reused player cannot skew results.
        data.setRealm(realm == null ? Realm.MORTAL : realm);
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
        // Null entries in the varargs are skipped; each remaining spell is learned and then
        // enabled, in that order.
        for (Spell spell : spells) {
            if (spell != null) {
                data.learnSpell(spell);
                data.setSpellEnabled(spell, true);
            }
        }
        return data;
    }

    /**
     * Positioning, attribute changes and tagging all happen before m_7967_, so the entity enters
     * the level already configured; the helper assertion fails the test if the level refuses it.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, zombie, localPos, 0.0f);
        zombie.m_21557_(true);
        AttributeInstance armor = zombie.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22100_(0.0D);
        }
        AttributeInstance maxHealth = zombie.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        zombie.m_21153_(zombie.m_21233_());
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    /**
     * Caster facing yaw 180 with zero qi and no spells, built from the same reset path as other
     * fake players.
     */
    static ServerPlayer externalCaster(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                        BlockPos localPos) {
        ServerPlayer player = fakePlayer(helper, level, uuid, name, localPos, 180.0f);
        preparePlayer(helper, player, 0L);
        return player;
    }

    /**
     * Same create, position, tag and add sequence as spawnHusk, without the attribute changes.
     */
    static Cow spawnCow(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, cow, localPos, 0.0f);
        cow.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, cow, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(cow), label + " must enter the level");
        return cow;
    }

    /**
     * A null realm becomes MORTAL. The second combat qi argument is never below 5000: currentQi
     * 2000 passes (2000, 5000), while 8000 passes (8000, 8000).
     */
    static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level, BlockPos localPos,
                                                String label, Realm realm, long currentQi, Spell... spells) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, npc, localPos, 0.0f);
        npc.setRealmForGameTest(realm == null ? Realm.MORTAL : realm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        for (Spell spell : spells) {
            if (spell != null) npc.forceLearnSpellForGameTest(spell);
        }
        npc.setCombatQiForGameTest(currentQi, Math.max(5_000L, currentQi));
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level,
                                                   SectSavedData sects, SectSavedData.SectRecord sect,
                                                   SectRole role, BlockPos localPos, String label) {
        // Uses QI_REFINING with 5000 qi, so both combat qi arguments are 5000.
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, Realm.QI_REFINING, 5_000L);
        BlockPos pos = helper.m_177449_(localPos);
        // The same converted position goes to the entity's own membership and to the sect registry
        // entry, keeping the two records in agreement; the registry's last three arguments are
        // passed as null.
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        sects.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper, ServerLevel level,
                                                               BlockPos localCorePos, BlockPos localFlagPos,
                                                               int radius) {
        BlockPos corePos = helper.m_177449_(localCorePos);
        BlockPos flagPos = helper.m_177449_(localFlagPos);
        // Both blocks go through placeSupported, so each gets a block written at pos.m_7495_()
        // before it is placed.
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        // Only a FormationCorePlateBlockEntity at the core position is accepted. The array is
        // configured with a single flag mapped to the given radius, and a false result fails the
        // test.
        if (blockEntity instanceof FormationCorePlateBlockEntity core) {
            helper.m_246336_(core.configureGeneratedSectArray("frost-mirror-armor dome regression",
                    Map.of(flagPos, radius), radius), "The real Frost Mirror Armor protection dome must activate");
            return core;
        }
        helper.m_177284_("Expected a formation core for Frost Mirror Armor dome coverage");
        throw new IllegalStateException("Missing formation core block entity");
    }

    /**
     * Covers x 0 to 24 and z 1 to 15, which is 375 columns. Each column gets one state at y 2 and
     * another in the six layers y 3 to 8, giving 2625 writes, all with flag 2.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 24; x++) {
            for (int z = 1; z <= 15; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 8; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Player overload, chosen for player arguments; it centers the entity on the block by adding
     * 0.5 to x and z, sets pitch 0 and applies yaw through three calls.
     */
    private static void moveToLocal(GameTestHelper helper, Player player, BlockPos localPos, float yaw) {
        BlockPos pos = helper.m_177449_(localPos);
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, 0.0f);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
    }

    /**
     * Same placement for any other living entity.
     */
    private static void moveToLocal(GameTestHelper helper, LivingEntity entity, BlockPos localPos,
                                    float yaw) {
        BlockPos pos = helper.m_177449_(localPos);
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, 0.0f);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * The support block is written first, so the target state is placed with it already present.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }
}
