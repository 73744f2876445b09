/*
 * Builds entities and terrain for Magnetic Reversal game tests. Each builder places its entity
 * relative to the test structure, tags it with FIXTURE_TAG through the isolation hooks and, except
 * for fake players, adds it to the level. Cultivator NPCs all go through one private creation path
 * that sets a realm, makes them ephemeral and confirms through a save probe that they will not
 * persist. When an entity or its cultivation data cannot be created, the builder reports through
 * the helper and then throws IllegalStateException, so callers never receive null.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Stateless static helper shared by the game tests in this package; its only field is the tag
 * constant.
 */
final class MagneticReversalGameTestFixtures {
    /**
     * Passed to markFixture for every entity built here, so the isolation hooks can recognise
     * these fixtures.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:magnetic_reversal_fixture";

    private MagneticReversalGameTestFixtures() {
    }

    /**
     * FakePlayerFactory can return a player already used under the same profile, so this method
     * resets inventory, effects, fire and health and clears spell-lock and time-stasis state
     * before marking and placing the player. The uuid string must be a valid UUID, or
     * UUID.fromString throws. The player is not added to the level here.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                   BlockPos localPos, float yaw, float pitch) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        BlockPos pos = helper.m_177449_(localPos);
        // Adding 0.5 on x and z centres the player in the block, while y stays at the block's
        // base.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        return player;
    }

    /**
     * Resets the player's cultivation data to a neutral baseline: no spirit root, mortal body, all
     * five attributes at 0 and soul state off. It then sets the given qi and learns each non-null
     * spell. Call it after fakePlayer so it acts on the reset player.
     */
    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player, long currentQi,
                                         Spell... learnedSpells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Fake Magnetic Reversal player should have cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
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
            }
        }
        return data;
    }

    /**
     * Creates a Zombie-typed mob from the entity type used here, positions it, sets two flags on
     * it, tags it and adds it to the level only after tagging.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, zombie, localPos);
        zombie.m_21557_(true);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        level.m_7967_(zombie);
        return zombie;
    }

    /**
     * Same steps as spawnHusk, but with a Cow.
     */
    static Cow spawnCow(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, cow, localPos);
        cow.m_21557_(true);
        cow.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, cow, FIXTURE_TAG);
        level.m_7967_(cow);
        return cow;
    }

    /**
     * Maximum qi is kept at or above 5000: currentQi 200 gives (200, 5000), and 8000 gives (8000,
     * 8000).
     */
    static WanderingCultivatorEntity createMagneticNpc(GameTestHelper helper, ServerLevel level,
                                                       BlockPos localPos, String label, long currentQi) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label);
        npc.forceLearnSpellForGameTest(Spell.MAGNETIC_REVERSAL);
        npc.setCombatQiForGameTest(currentQi, Math.max(currentQi, 5000L));
        return npc;
    }

    /**
     * Records the sect membership both on the NPC and in the sect saved data, using the same
     * absolute position. Only when learnSpell is true does the NPC get Magnetic Reversal and a
     * full 5000 of 5000 qi.
     */
    static WanderingCultivatorEntity createSectMagneticNpc(GameTestHelper helper, ServerLevel level,
                                                           SectSavedData data,
                                                           SectSavedData.SectRecord sect,
                                                           SectRole role, BlockPos localPos,
                                                           String label, boolean learnSpell) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label);
        BlockPos pos = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        if (learnSpell) {
            npc.forceLearnSpellForGameTest(Spell.MAGNETIC_REVERSAL);
            npc.setCombatQiForGameTest(5000L, 5000L);
        }
        return npc;
    }

    /**
     * Places the arrow at the given world position, not a template-relative one, and sets its
     * motion and base damage. Whether it entered the level is asserted rather than ignored.
     */
    static Arrow spawnArrow(GameTestHelper helper, ServerLevel level, LivingEntity owner, Vec3 position,
                            Vec3 movement, double baseDamage) {
        Arrow arrow = new Arrow(level, owner);
        arrow.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        arrow.m_20256_(movement);
        arrow.m_36781_(baseDamage);
        arrow.m_20242_(true);
        GameTestEntityIsolationHooks.markFixture(helper, arrow, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(arrow), "The Magnetic Reversal arrow fixture must enter the server level");
        return arrow;
    }

    /**
     * Same steps as spawnArrow, without a damage value.
     */
    static Snowball spawnSnowball(GameTestHelper helper, ServerLevel level, LivingEntity owner,
                                  Vec3 position, Vec3 movement) {
        Snowball snowball = new Snowball(level, owner);
        snowball.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        snowball.m_20256_(movement);
        snowball.m_20242_(true);
        GameTestEntityIsolationHooks.markFixture(helper, snowball, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(snowball), "The Magnetic Reversal snowball fixture must enter the server level");
        return snowball;
    }

    static MeteorEntity spawnSlowMeteor(GameTestHelper helper, ServerLevel level, LivingEntity owner,
                                        Vec3 position, Vec3 target) {
        MeteorEntity meteor = new MeteorEntity(level, owner, position, target, 2, 1.0F);
        GameTestEntityIsolationHooks.markFixture(helper, meteor, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(meteor), "The Magnetic Reversal Meteor fixture must enter the server level");
        return meteor;
    }

    /**
     * Over local x and z from 1 to 15, writes one block state at local y 2 and another through y 3
     * to 7, which is 225 columns and 1350 block writes.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 1; x <= 15; x++) {
            for (int z = 1; z <= 15; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 7; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * The NPC is made ephemeral before two separate checks: the entity's persistence getter must
     * be false, and its written save data must not set PersistenceRequired. Only after both checks
     * is it tagged and added.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
                                                      BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, npc, localPos);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        helper.m_246336_(!npc.m_21532_(),
                "Magnetic Reversal NPC fixtures must remain non-persistent");
        CompoundTag saveProbe = new CompoundTag();
        npc.m_7380_(saveProbe);
        helper.m_246336_(!saveProbe.m_128471_("PersistenceRequired"),
                "Magnetic Reversal NPC fixtures must not persist into run/world");
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        level.m_7967_(npc);
        return npc;
    }

    /**
     * Centres the entity on x and z within the block and resets its rotation to zero.
     */
    private static void moveToLocal(GameTestHelper helper, LivingEntity entity, BlockPos localPos) {
        BlockPos pos = helper.m_177449_(localPos);
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
    }
}
