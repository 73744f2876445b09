/*
 * Builds game-test fixtures for Spell Reflection: fake players reset to a plain state, mobs and
 * non-persistent cultivator NPCs, arrows, meteors, a formation dome, flat ground, and a purge of
 * leftovers. Every spawned entity is tagged with FIXTURE_TAG through GameTestEntityIsolationHooks.
 * purgeAllLocalTestEntities later finds projectiles, or entities with a tag carrying the shared
 * prefix, in a box around the test area, clears their handler state and removes or quarantines
 * them. Player channels need a set order of calls: preparePlayer, then beginPlayerChannel, then
 * tickPlayerChannel for each simulated tick, then releasePlayerChannel.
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
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Builds authentic Spell Reflection scenarios through the production path. */
final class SpellReflectionGameTestFixtures {
    /**
     * Every fixture entity gets this tag, and the purge matches any tag with the same
     * "teldavo_gametest:" prefix, so a renamed prefix would leave fixtures behind between tests.
     */
    static final String FIXTURE_TAG =
            "teldavo_gametest:spell_reflection_fixture";

    /**
     * Resolved once when the class loads and shared by every fixture player;
     * clearSpawnInvulnerability writes 0 into this int field on each new fake player.
     */
    private static final Field SPAWN_INVULNERABLE_TIME =
            ObfuscationReflectionHelper.findField(
                    ServerPlayer.class, "f_8921_");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SpellReflectionGameTestFixtures() {
    }

    /**
     * Creates a new DamageableFakePlayer on every call. stableId must be a valid UUID string, or
     * UUID.fromString throws; the same stableId yields the same UUID on every run. The player is
     * reset, tagged and only then moved to relativeFeet.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper,
                                   ServerLevel level, String stableId,
                                   String name, BlockPos relativeFeet,
                                   float yRot, float xRot) {
        ServerPlayer fake = new DamageableFakePlayer(
                level, new GameProfile(UUID.fromString(stableId), name));
        // Resets Spell Reflection owner state for this player before the rest of the reset and
        // before it is placed.
        SpellReflectionHandler.resetOwnerForGameTest(fake);
        fake.m_150109_().m_6211_();
        fake.m_21219_();
        fake.m_20095_();
        fake.m_20331_(false);
        // All four ability flags are set to false, one after another.
        fake.m_150110_().f_35934_ = false;
        fake.m_150110_().f_35937_ = false;
        fake.m_150110_().f_35936_ = false;
        fake.m_150110_().f_35935_ = false;
        // Zeroes the spawn protection counter, so the fixture does not depend on that protection
        // running out.
        clearSpawnInvulnerability(fake);
        fake.f_19802_ = 0;
        fake.m_21153_(fake.m_21233_());
        // Clears any spirit lock and time stasis runtime held for this entity, so state from an
        // earlier test cannot carry over.
        SpiritLockHandler.clearEntityLock(fake);
        TimeStasisHandler.clearEntityRuntime(fake);
        GameTestEntityIsolationHooks.markFixture(
                helper, fake, FIXTURE_TAG);
        // Placement comes last, so position and facing are whatever relativeFeet, yRot and xRot
        // give.
        moveToLocal(helper, fake, relativeFeet, yRot, xRot);
        return fake;
    }

    /**
     * Resets the player's cultivation record to a fixed baseline and sets qi to currentQi, so
     * results depend only on the test's inputs. Spells are only added here; spells learned earlier
     * are not removed. Null entries are skipped. For example, preparePlayer(helper, p, 500,
     * SPELL_REFLECTION, null) learns one spell and leaves qi at 500.
     */
    static CultivationData preparePlayer(
            GameTestHelper helper, ServerPlayer owner,
            long currentQi, Spell... learnedSpells) {
        CultivationData data = CultivationCapability.get(owner).orElse(null);
        // The failure is reported through the helper and then thrown, so callers never receive
        // null.
        if (data == null) {
            helper.m_177284_(
                    "Spell Reflection fake player must have cultivation data");
            throw new IllegalStateException(
                    "Missing fake-player cultivation data");
        }

        data.setIdentityId(Identity.FARMER.id());
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(0);
        data.setSoulState(false);
        data.setBodyDefenseEnabled(false);
        data.setCurrentQi(currentQi);
        for (Spell spell : learnedSpells) {
            if (spell != null) {
                data.learnSpell(spell);
            }
        }
        return data;
    }

    /**
     * Opens a real Spell Reflection channel and then records its charge state. The cost is the
     * base qiCost passed through TechniqueBonusHelper. That cost is taken from current qi, but
     * chargedQi is set to the unmultiplied base cost. For example, with a base cost of 100 reduced
     * to 80 and 500 qi, current qi becomes 420 and chargedQi 100.
     */
    static SpellReflectionFieldEntity beginPlayerChannel(
            GameTestHelper helper, ServerPlayer owner) {
        CultivationData data = CultivationCapability.get(owner).orElse(null);
        if (data == null) {
            helper.m_177284_("Spell Reflection channel requires cultivation data");
            throw new IllegalStateException("Missing channel cultivation data");
        }
        long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                owner, Spell.SPELL_REFLECTION,
                Spell.SPELL_REFLECTION.qiCost());
        // Checked before casting, so a fixture that lacks the spell or qi fails with this message
        // instead of as a cast failure.
        helper.m_246336_(
                data.hasSpell(Spell.SPELL_REFLECTION)
                        && data.getCurrentQi() >= cost,
                "Spell Reflection fixture must know the spell and afford its activation");

        // The cast must succeed and return a field. Qi is taken only after this check passes.
        SpellReflectionHandler.CastResult result =
                SpellReflectionHandler.castPlayer(owner);
        helper.m_246336_(
                result.success() && result.field() != null,
                "The production Spell Reflection channel must open transactionally");
        // These three writes set up the charge state used by the tick and release helpers below
        // when they call ChargeableSpellHandler.
        data.setCurrentQi(data.getCurrentQi() - cost);
        data.setChargingSpellId(Spell.SPELL_REFLECTION.id());
        data.setChargedQi(Spell.SPELL_REFLECTION.qiCost());
        return result.field();
    }

    /**
     * Simulates one end-phase player tick by calling the handler directly, without posting the
     * event. Call it once per tick the test should advance.
     */
    static void tickPlayerChannel(ServerPlayer owner) {
        ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                TickEvent.Phase.END, owner));
    }

    /**
     * Fires the charged spell directly through the handler, ending the channel the same way the
     * production path does.
     */
    static void releasePlayerChannel(ServerPlayer owner) {
        ChargeableSpellHandler.fireChargedSpell(owner);
    }

    /**
     * name is used only in failure messages. The entity is placed, flagged, marked and only then
     * added to the level, so it carries the fixture tag from its first tick and the purge can find
     * it.
     */
    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level,
                            BlockPos relativeFeet, String name) {
        Zombie husk = EntityType.f_20458_.m_20615_(level);
        if (husk == null) {
            throw new IllegalStateException("Could not create " + name);
        }
        moveToLocal(helper, husk, relativeFeet, 0.0F, 0.0F);
        husk.m_21557_(true);
        husk.m_20095_();
        GameTestEntityIsolationHooks.markFixture(
                helper, husk, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(husk),
                name + " must enter the level");
        return husk;
    }

    /**
     * Same steps and order as spawnHusk, for a different entity type.
     */
    static Cow spawnCow(GameTestHelper helper, ServerLevel level,
                        BlockPos relativeFeet, String name) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        if (cow == null) {
            throw new IllegalStateException("Could not create " + name);
        }
        moveToLocal(helper, cow, relativeFeet, 0.0F, 0.0F);
        cow.m_21557_(true);
        cow.m_20095_();
        GameTestEntityIsolationHooks.markFixture(
                helper, cow, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(cow),
                name + " must enter the level");
        return cow;
    }

    /**
     * Builds a Qi Refining NPC that knows Spell Reflection. The second qi argument is never below
     * 5000: currentQi 200 gives (200, 5000), while 8000 gives (8000, 8000).
     */
    static WanderingCultivatorEntity createReflectionNpc(
            GameTestHelper helper, ServerLevel level,
            BlockPos relativeFeet, String name, long currentQi) {
        WanderingCultivatorEntity mage = createNpc(
                helper, level, relativeFeet, name, Realm.QI_REFINING);
        mage.forceLearnSpellForGameTest(Spell.SPELL_REFLECTION);
        mage.setCombatQiForGameTest(currentQi, Math.max(currentQi, 5000L));
        return mage;
    }

    /**
     * Builds a Body Integration NPC that knows Personal Spirit Shield, with both qi arguments at
     * 5000.
     */
    static WanderingCultivatorEntity createShieldedNpc(
            GameTestHelper helper, ServerLevel level,
            BlockPos relativeFeet, String name) {
        WanderingCultivatorEntity target = createNpc(
                helper, level, relativeFeet, name,
                Realm.BODY_INTEGRATION);
        target.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        target.setCombatQiForGameTest(5000L, 5000L);
        return target;
    }

    /**
     * The same converted position goes to the entity's own membership and to the sect saved data,
     * so both records agree. Only when knowsReflection is true does the member learn Spell
     * Reflection and get 5000/5000 qi.
     */
    static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper, ServerLevel level,
            SectSavedData sects, SectSavedData.SectRecord sect,
            SectRole role, BlockPos relativeFeet, String name,
            boolean knowsReflection) {
        WanderingCultivatorEntity member = createNpc(
                helper, level, relativeFeet, name, Realm.QI_REFINING);
        BlockPos absolute = helper.m_177449_(relativeFeet);
        // Entity-side sect membership is set before the saved-data registration below; the purge
        // later undoes the registration with removeNpcMember.
        member.assignSectMembershipForGameTest(
                sect.id, sect.name, role, absolute);
        sects.registerNpcMember(member, sect.id, role, absolute,
                null, null, null);
        if (knowsReflection) {
            member.forceLearnSpellForGameTest(Spell.SPELL_REFLECTION);
            member.setCombatQiForGameTest(5000L, 5000L);
        }
        return member;
    }

    /**
     * Creates an arrow owned by source, applies the given position, velocity and base damage, sets
     * one more flag to true, marks it and adds it. Adding it to the level is asserted.
     */
    static Arrow spawnArrow(GameTestHelper helper, ServerLevel level,
                            LivingEntity source, Vec3 relativePosition,
                            Vec3 velocity, double baseDamage) {
        Arrow arrow = new Arrow(level, source);
        arrow.m_6034_(relativePosition.f_82479_,
                relativePosition.f_82480_,
                relativePosition.f_82481_);
        arrow.m_20256_(velocity);
        arrow.m_36781_(baseDamage);
        arrow.m_20242_(true);
        GameTestEntityIsolationHooks.markFixture(
                helper, arrow, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(arrow),
                "Spell Reflection arrow fixture must enter the level");
        return arrow;
    }

    /**
     * Creates a meteor owned by source that runs from relativeStart to relativeTarget, with the
     * two fixed constructor values shown, then marks it and adds it to the level.
     */
    static MeteorEntity spawnMeteor(GameTestHelper helper,
                                    ServerLevel level,
                                    LivingEntity source,
                                    Vec3 relativeStart, Vec3 relativeTarget) {
        MeteorEntity meteor = new MeteorEntity(
                level, source, relativeStart, relativeTarget, 2, 1.0F);
        GameTestEntityIsolationHooks.markFixture(
                helper, meteor, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(meteor),
                "Spell Reflection meteor fixture must enter the level");
        return meteor;
    }

    /**
     * Places a formation core and a protection flag, each on a placed support block, then
     * configures the core's block entity as a one-flag sect array. With radius 8 the call receives
     * {flag → 8} and 8. If the core position does not hold a FormationCorePlateBlockEntity, the
     * test fails and an exception is thrown.
     */
    static FormationCorePlateBlockEntity prepareProtectionDome(
            GameTestHelper helper, ServerLevel level,
            BlockPos relativeCore, BlockPos relativeFlag, int radius) {
        BlockPos core = helper.m_177449_(relativeCore);
        BlockPos flag = helper.m_177449_(relativeFlag);
        placeSupported(level, core,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flag,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()
                        .m_49966_());

        BlockEntity block = level.m_7702_(core);
        if (block instanceof FormationCorePlateBlockEntity plate) {
            helper.m_246336_(
                    plate.configureGeneratedSectArray(
                            "spell-reflection dome regression",
                            Map.of(flag, radius), radius),
                    "The real Spell Reflection protection dome must activate");
            return plate;
        }
        helper.m_177284_(
                "Expected a formation core for Spell Reflection dome coverage");
        throw new IllegalStateException("Missing Spell Reflection formation core");
    }

    /**
     * Covers 21 by 17 columns (x 0 to 20, z 0 to 16). Each column gets a floor block at relative y
     * 2 and the same other block in the seven layers y 3 to 9. The floor block matches the one
     * placeSupported uses.
     */
    static void prepareFlatGround(GameTestHelper helper,
                                  ServerLevel level) {
        for (int x = 0; x <= 20; x++) {
            for (int z = 0; z <= 16; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 9; y++) {
                    level.m_7731_(helper.m_177449_(
                            new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Sweeps a box one block past the flat-ground area on x and z, and from relative y -4 to 12.
     * Each match has its stasis, claim and reflection-support state cleared before its type
     * decides what happens. Fields are cleared through SpellReflectionHandler, players are
     * quarantined rather than discarded, and NPCs leave sect saved data before they are discarded.
     */
    static void purgeAllLocalTestEntities(GameTestHelper helper,
                                          ServerLevel level) {
        BlockPos lowerCorner = helper.m_177449_(
                new BlockPos(-1, -4, -1));
        BlockPos upperCorner = helper.m_177449_(
                new BlockPos(21, 12, 17));
        // min and max order each axis whatever order the converted corners come in, and +1 takes
        // in the whole of the far blocks. For example, converted x values 100 and 78 give a box
        // from 78 to 101.
        AABB bounds = new AABB(
                Math.min(lowerCorner.m_123341_(),
                        upperCorner.m_123341_()),
                Math.min(lowerCorner.m_123342_(),
                        upperCorner.m_123342_()),
                Math.min(lowerCorner.m_123343_(),
                        upperCorner.m_123343_()),
                Math.max(lowerCorner.m_123341_(),
                        upperCorner.m_123341_()) + 1.0D,
                Math.max(lowerCorner.m_123342_(),
                        upperCorner.m_123342_()) + 1.0D,
                Math.max(lowerCorner.m_123343_(),
                        upperCorner.m_123343_()) + 1.0D);

        // Any projectile in the box matches, even without a fixture tag, as does any entity with
        // any tag carrying the shared prefix.
        for (Entity entity : level.m_6443_(Entity.class, bounds,
                candidate -> ProjectileCountermeasureRules
                        .isEntityProjectile(candidate)
                        || candidate.m_19880_().stream().anyMatch(
                        tag -> tag.startsWith("teldavo_gametest:")))) {
            TimeStasisHandler.clearEntityRuntime(entity);
            ProjectileCountermeasureRules.clearClaimForGameTest(entity);
            ProjectileReflectionSupport.clearForGameTest(entity);
            if (entity instanceof SpellReflectionFieldEntity field) {
                SpellReflectionHandler.clearFieldForGameTest(level, field);
            } else if (entity instanceof Player fakePlayer) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(
                        level, fakePlayer);
            } else {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Shared NPC builder. It sets the realm, sets one more flag to true and makes the NPC
     * ephemeral. It then checks persistence two ways before tagging it and adding it to the level.
     * Creation returning null throws with the given name.
     */
    private static WanderingCultivatorEntity createNpc(
            GameTestHelper helper, ServerLevel level,
            BlockPos relativeFeet, String name, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR
                .get().m_20615_(level);
        if (npc == null) {
            throw new IllegalStateException("Could not create " + name);
        }
        moveToLocal(helper, npc, relativeFeet, 0.0F, 0.0F);
        npc.setRealmForGameTest(realm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        // Writes the NPC's save data into a fresh tag, so the check below covers both the entity's
        // flag and the PersistenceRequired key that its writer produces.
        CompoundTag persistenceProbe = new CompoundTag();
        npc.m_7380_(persistenceProbe);
        helper.m_246336_(!npc.m_21532_()
                        && !persistenceProbe.m_128471_(
                        "PersistenceRequired"),
                name + " must remain non-persistent");
        GameTestEntityIsolationHooks.markFixture(
                helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc),
                name + " must enter the level");
        return npc;
    }

    /**
     * Centres the entity on its block, keeping feet height exact. A block converted to (10, 3, 7)
     * puts the entity at (10.5, 3, 7.5). yRot is then passed to two more rotation setters.
     */
    private static void moveToLocal(GameTestHelper helper,
                                    LivingEntity entity,
                                    BlockPos relativeFeet,
                                    float yRot, float xRot) {
        BlockPos feet = helper.m_177449_(relativeFeet);
        entity.m_7678_(feet.m_123341_() + 0.5D,
                feet.m_123342_(), feet.m_123343_() + 0.5D,
                yRot, xRot);
        entity.m_5616_(yRot);
        entity.m_5618_(yRot);
    }

    /**
     * Sets the block beneath first and then the requested state, both with flag value 2.
     */
    private static void placeSupported(ServerLevel level,
                                       BlockPos position,
                                       BlockState state) {
        level.m_7731_(position.m_7495_(),
                Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(position, state, 2);
    }

    /**
     * The checked reflection exception is rethrown unchecked with its cause, so a fixture builder
     * fails at once.
     */
    private static void clearSpawnInvulnerability(ServerPlayer player) {
        try {
            SPAWN_INVULNERABLE_TIME.setInt(player, 0);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(
                    "Could not clear Spell Reflection fixture spawn protection",
                    error);
        }
    }

    /** Fake player that can take damage and may be harmed by other players. */
    private static final class DamageableFakePlayer
            extends FakePlayer {
        private DamageableFakePlayer(ServerLevel level,
                                     GameProfile profile) {
            super(level, profile);
        }

        /**
         * Returns false for every damage source.
         */
        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        /**
         * Returns true for every target player.
         */
        public boolean m_7099_(Player target) {
            return true;
        }
    }
}
