/*
 * Builds isolated actors and terrain for the Parasite Spirit Seed game tests: fake players,
 * zombies and wandering-cultivator NPCs. Every creator first runs resetLiving, which clears state
 * held for the entity by five effect handlers and resets a few of its own fields. Each creator
 * then sets a fixed max health, tags the entity with FIXTURE_TAG and places it at a block-centred
 * position relative to the test structure. preparePlayer overwrites a player's cultivation data
 * with a mortal baseline, and createSectNpc adds sect membership on top of createNpc.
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
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.lang.reflect.Field;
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Common isolated fixtures for the Parasite Spirit Seed game tests. */
final class ParasiteSpiritSeedGameTestFixtures {
    /**
     * Marker passed to markFixture by all three entity creators, so every fixture entity carries
     * this one tag.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:parasite_spirit_seed_fixture";

    /**
     * Looked up once when the class loads and reused by clearSpawnInvulnerability for every
     * fixture player.
     */
    private static final Field SPAWN_INVULNERABLE_TIME =
            ObfuscationReflectionHelper.findField(ServerPlayer.class, "f_8921_");

    private ParasiteSpiritSeedGameTestFixtures() {
    }

    /**
     * The uuid string must be accepted by UUID.fromString, or an IllegalArgumentException is
     * thrown before any setup runs. Positioning comes last, after reset, health and tagging.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid,
                                   String name, BlockPos localPos, float yaw, float pitch) {
        ServerPlayer player = new DamageableFakePlayer(level, new GameProfile(
                UUID.fromString(uuid), name));
        resetLiving(player);
        player.m_150109_().m_6211_();
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        // If the attribute is absent, the default maximum is kept and health is still filled to
        // it.
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        // Runs after the max-health change, so current health is taken from the new maximum (40
        // when the attribute exists).
        player.m_21153_(player.m_21233_());
        // Goes through reflection, and a failed access becomes an IllegalStateException.
        clearSpawnInvulnerability(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        moveToLocal(helper, player, localPos, yaw, pitch);
        return player;
    }

    /**
     * Resets realm, root, physique, identity, all five attributes, body defence and soul state so
     * that earlier tests cannot leak into this one, then sets qi to currentQi. Spells already
     * learnt are not removed; an empty spells argument leaves them as they were.
     */
    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player,
                                         long currentQi, Spell... spells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            // Fails the test and then throws, so callers never receive null.
            helper.m_177284_("Parasite Spirit Seed fake player should have cultivation data");
            throw new IllegalStateException("Missing cultivation data");
        }
        data.setRealm(Realm.MORTAL);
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
        // Null entries are skipped. Each other spell is both learnt and enabled, so it is usable
        // at once.
        for (Spell spell : spells) {
            if (spell == null) {
                continue;
            }
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
        }
        return data;
    }

    /**
     * The result is checked for null before use. The attribute read into armor is set to 0 and max
     * health to 200, which gives hits a large unarmoured pool to land on. The entity is added to
     * the level last, and the add result is checked.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos,
                            String label) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, zombie, localPos, 0.0F, 0.0F);
        zombie.m_21557_(true);
        resetLiving(zombie);
        AttributeInstance maxHealth = zombie.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(200.0D);
        }
        zombie.m_21153_(zombie.m_21233_());
        AttributeInstance armor = zombie.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22100_(0.0D);
        }
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
                                               BlockPos localPos, String label,
                                               long currentQi, Spell... spells) {
        // Creation returns null on failure, and the check below turns that into a failed test.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        moveToLocal(helper, npc, localPos, 0.0F, 0.0F);
        // Realm and the two flags are set before resetLiving runs, and spells are learnt after it.
        npc.setRealmForGameTest(Realm.MORTAL);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        resetLiving(npc);
        AttributeInstance maxHealth = npc.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        npc.m_21153_(npc.m_21233_());
        for (Spell spell : spells) {
            if (spell != null) {
                npc.forceLearnSpellForGameTest(spell);
            }
        }
        // The second value is at least 5000: currentQi 200 gives (200, 5000), while 8000 gives
        // (8000, 8000).
        npc.setCombatQiForGameTest(currentQi, Math.max(5000L, currentQi));
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Every sect NPC gets currentQi 5000, so createNpc passes (5000, 5000).
     */
    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level,
                                                   SectSavedData sects,
                                                   SectSavedData.SectRecord sect,
                                                   SectRole role, BlockPos localPos,
                                                   String label, Spell... spells) {
        WanderingCultivatorEntity npc = createNpc(
                helper, level, localPos, label, 5_000L, spells);
        // One world position is computed and used for both the entity's own membership and the
        // saved sect record, so the two stay consistent.
        BlockPos pos = helper.m_177449_(localPos);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        sects.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Covers x 0..24 and z 1..15, which is 25 × 15 = 375 columns. Each column gets one block at y
     * = 2 and a different block on the six layers y = 3..8, giving 2625 writes, all with flag 2.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 24; x++) {
            for (int z = 1; z <= 15; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 8; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Applies position and rotation, then passes the same yaw to two further setters so all three
     * carry one value.
     */
    static void moveToWorld(LivingEntity entity, double x, double y, double z,
                            float yaw, float pitch) {
        entity.m_7678_(x, y, z, yaw, pitch);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * Adds 0.5 to x and z to centre the entity in its block, while y stays on the block base:
     * world (10, 64, 20) becomes (10.5, 64.0, 20.5).
     */
    private static void moveToLocal(GameTestHelper helper, LivingEntity entity, BlockPos localPos,
                                    float yaw, float pitch) {
        BlockPos pos = helper.m_177449_(localPos);
        moveToWorld(entity, pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, yaw, pitch);
    }

    /**
     * Clears handler-owned state first, then the entity's own fields. f_19802_ is zeroed here and
     * again before every hit in the support helpers.
     */
    private static void resetLiving(LivingEntity living) {
        FrostMirrorArmorHandler.resetOwnerForGameTest(living);
        MirrorWaterCloneHandler.resetOwnerForGameTest(living);
        PersonalSpiritShieldHandler.clearShieldForTest(living);
        SpiritLockHandler.clearEntityLock(living);
        TimeStasisHandler.clearEntityRuntime(living);
        living.m_21219_();
        living.m_20095_();
        living.m_7911_(0.0F);
        living.m_20331_(false);
        living.f_19802_ = 0;
        living.m_20256_(Vec3.f_82478_);
        living.f_19789_ = 0.0F;
    }

    private static void clearSpawnInvulnerability(ServerPlayer player) {
        try {
            // The cause is kept when wrapping, so the original access failure stays visible.
            SPAWN_INVULNERABLE_TIME.setInt(player, 0);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                    "Could not clear Parasite Spirit Seed fixture spawn protection", exception);
        }
    }

    /**
     * Used by fakePlayer for every fixture player. Both overrides return constants whatever the
     * argument.
     */
    private static final class DamageableFakePlayer extends FakePlayer {
        private DamageableFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            // Unlike a plain fake player, fixture players can take damage.
            return false;
        }

        public boolean m_7099_(Player target) {
            // Fixture players may always hurt other players.
            return true;
        }
    }
}
