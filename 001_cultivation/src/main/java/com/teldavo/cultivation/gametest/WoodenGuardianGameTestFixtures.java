/*
 * Builds the entities, blocks and cultivation state that Wooden Guardian game tests act on,
 * placing everything by structure-local positions that the GameTestHelper turns into absolute
 * ones. Every entity created here is tagged with FIXTURE_TAG through GameTestEntityIsolationHooks,
 * so a later purge can find it. fakePlayer yields a damageable fake player with its handler state
 * cleared and its maximum health set to 40. preparePlayer then resets that player's cultivation
 * data to a mortal baseline with the chosen spells. The zombie, arrow, wandering cultivator
 * (optionally a sect member), guardian and formation-dome builders each create, check and add
 * their object, giving the helper a message and throwing when a step does not succeed.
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
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

final class WoodenGuardianGameTestFixtures {
    /**
     * The same tag is used by WoodenGuardianGameTestSupport.mark, so fixtures from both classes
     * fall under one label for the isolation hooks.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:wooden_guardian_fixture";
    // ServerPlayer's spawn invulnerability countdown, reset so fixtures can take damage immediately
    private static final Field SPAWN_INVULNERABLE_TIME =
            ObfuscationReflectionHelper.findField(ServerPlayer.class, "f_8921_");

    private WoodenGuardianGameTestFixtures() {}

    /**
     * The uuid string must be a valid UUID, or UUID.fromString throws before anything is created.
     */
    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                   BlockPos localPos, float yaw) {
        ServerPlayer player = new DamageableFakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        // The four handler resets run before any other setup, so any state those handlers hold for
        // this player's identity starts empty.
        WoodenGuardianHandler.resetOwnerForGameTest(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        // Maximum health is changed only when the attribute instance exists; the next line then
        // fills current health to whatever the maximum is, 40 in the usual case.
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        player.m_21153_(player.m_21233_());
        // Throws IllegalStateException if the reflective write is refused, so a player that keeps
        // spawn protection is never returned.
        clearSpawnInvulnerability(player);
        player.f_19802_ = 0;
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19789_ = 0.0F;
        // Tagging happens before positioning; moveToLocal puts the player at the horizontal centre
        // of localPos.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        moveToLocal(helper, player, localPos, yaw, 0.0F);
        return player;
    }

    /**
     * Returns the live CultivationData held by the player, so later edits by the caller act on the
     * player directly. If the capability is absent, the helper gets a message and an
     * IllegalStateException stops the caller, so null is never returned.
     */
    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player, int spellPowerPoints,
                                         long currentQi, Spell... learnedSpells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Wooden Guardian fake player should have cultivation data");
            throw new IllegalStateException("Missing Wooden Guardian cultivation data");
        }
        // Every stat is reset to a mortal or zero value except spell power, so between tests only
        // spellPowerPoints, currentQi and the learned spells vary.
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
        // Null varargs entries are skipped; each other spell is both learned and enabled, and a
        // duplicate simply repeats the two calls.
        for (Spell spell : learnedSpells) {
            if (spell == null) {
                continue;
            }
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
        }
        return data;
    }

    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level, BlockPos localPos,
                            String label, double maxHealth) {
        return spawnHuskWithUuid(helper, level, localPos, label, maxHealth, null);
    }

    /**
     * A non-null forcedUuid is applied before the entity joins the level, so its identity is fixed
     * for the whole test; null keeps the generated UUID.
     */
    static Zombie spawnHuskWithUuid(GameTestHelper helper, ServerLevel level, BlockPos localPos,
                                    String label, double maxHealth, UUID forcedUuid) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        // A null result means the type could not be created; the helper gets a message naming
        // label and the method throws instead of returning.
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        if (forcedUuid != null) {
            zombie.m_20084_(forcedUuid);
        }
        moveToLocal(helper, zombie, localPos, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_20095_();
        // The attribute is set before current health is filled, so maxHealth 60 gives a mob that
        // starts at 60 health.
        AttributeInstance health = zombie.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22100_(maxHealth);
        }
        zombie.m_21153_(zombie.m_21233_());
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        // The boolean from adding the entity to the level is checked through the helper, with
        // label in the message.
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static Arrow spawnArrow(GameTestHelper helper, ServerLevel level, LivingEntity shooter, BlockPos localPos,
                            double velocityX, double velocityY, double velocityZ, String label) {
        Arrow arrow = new Arrow(level, shooter);
        BlockPos pos = helper.m_177449_(localPos);
        // Placed at the block centre and 1.1 above its base: absolute block (10, 64, 20) gives
        // (10.5, 65.1, 20.5).
        arrow.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.1D, pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        arrow.m_20242_(true);
        arrow.m_36781_(2.0D);
        // The caller's velocity is applied after position and the other settings.
        arrow.m_20334_(velocityX, velocityY, velocityZ);
        GameTestEntityIsolationHooks.markFixture(helper, arrow, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(arrow), label + " must enter the level");
        return arrow;
    }

    static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level, BlockPos localPos,
                                               String label, long currentQi, Spell... spells) {
        return createNpcWithUuid(helper, level, localPos, label, currentQi, null, spells);
    }

    static WanderingCultivatorEntity createNpcWithUuid(GameTestHelper helper, ServerLevel level, BlockPos localPos,
                                                       String label, long currentQi, UUID forcedUuid, Spell... spells) {
        // Realm is forced to QI_REFINING, spells rolled at creation are dropped, and only the
        // requested spells are taught, so the NPC's spell set is exactly the non-null varargs.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        if (forcedUuid != null) {
            npc.m_20084_(forcedUuid);
        }
        moveToLocal(helper, npc, localPos, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        // drop the randomly rolled spells so only the requested ones remain
        for (String rolledId : new ArrayList<>(npc.getSpellIds())) {
            Spell rolled = Spell.byId(rolledId);
            if (rolled != null) npc.forgetSpellForGameTest(rolled);
        }
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        for (Spell spell : spells) if (spell != null) npc.forceLearnSpellForGameTest(spell);
        npc.setCombatQiForGameTest(currentQi, 5000L);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level, SectSavedData sects,
                                                   SectSavedData.SectRecord sect, SectRole role,
                                                   BlockPos localPos, String label, long currentQi, Spell... spells) {
        // Built on createNpc, so the NPC is already in the level before it gets sect membership;
        // its recorded position is the absolute form of localPos.
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, label, currentQi, spells);
        BlockPos pos = helper.m_177449_(localPos);
        // The exemption for this sect id is applied before membership is assigned and registered.
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, pos);
        sects.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        // sect registration may roll new spells; reset them to the requested set again
        for (String rolledId : new ArrayList<>(npc.getSpellIds())) {
            Spell rolled = Spell.byId(rolledId);
            if (rolled != null) npc.forgetSpellForGameTest(rolled);
        }
        for (Spell spell : spells) if (spell != null) npc.forceLearnSpellForGameTest(spell);
        return npc;
    }

    static FormationCorePlateBlockEntity prepareProtectionDome(GameTestHelper helper, ServerLevel level,
                                                               BlockPos localCorePos, BlockPos localFlagPos,
                                                               int radius, String sectName) {
        // Each block gets a support block set directly beneath it by placeSupported.
        BlockPos corePos = helper.m_177449_(localCorePos);
        BlockPos flagPos = helper.m_177449_(localFlagPos);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        // The block entity is read after placement; a missing one or one of another type ends
        // fixture setup with an exception.
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (!(blockEntity instanceof FormationCorePlateBlockEntity core)) {
            helper.m_177284_("Expected a formation core for Wooden Guardian dome coverage");
            throw new IllegalStateException("Missing Wooden Guardian formation core");
        }
        // The flag is the only map entry, and the same radius is used for that flag and for the
        // array as a whole; the returned boolean is checked through the helper.
        helper.m_246336_(core.configureGeneratedSectArray(sectName, Map.of(flagPos, radius), radius),
                "The real Wooden Guardian protection dome must activate");
        return core;
    }

    /**
     * Creates a guardian straight from the entity type and configures owner, generation and visual
     * seed before positioning, without going through CastSpellPacket as requirePlayerCast does.
     */
    static WoodenGuardianEntity directGuardian(GameTestHelper helper, ServerLevel level, LivingEntity owner,
                                               BlockPos localPos, long generation, int visualSeed) {
        WoodenGuardianEntity guardian = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (guardian == null) {
            helper.m_177284_("Expected a Wooden Guardian fixture to be creatable");
            throw new IllegalStateException("Could not create Wooden Guardian fixture");
        }
        guardian.configure(owner, generation, visualSeed);
        moveToLocal(helper, guardian, localPos, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, guardian, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(guardian), "The Wooden Guardian fixture must enter the level");
        return guardian;
    }

    /**
     * Covers local x 0 to 26 and z 0 to 18, 27 by 19 = 513 columns; each column gets one block
     * state at y 2 and another at y 3 to 9, seven layers, leaving a level floor with room above
     * it.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 26; x++) {
            for (int z = 0; z <= 18; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 9; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * X and Z are centred on the block (+0.5), but Y stays at the block's base; absolute block
     * (10, 64, 20) gives (10.5, 64, 20.5).
     */
    static void moveToLocal(GameTestHelper helper, LivingEntity entity, BlockPos localPos, float yaw, float pitch) {
        BlockPos pos = helper.m_177449_(localPos);
        moveToWorld(entity, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
    }

    /**
     * Pitch goes only to the first call, while yaw is passed to all three.
     */
    static void moveToWorld(LivingEntity entity, double x, double y, double z, float yaw, float pitch) {
        entity.m_7678_(x, y, z, yaw, pitch);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * The block below is set first, so the target block is placed with its support already
     * present; both placements pass the same value 2 used in prepareFlatGround.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    private static void clearSpawnInvulnerability(ServerPlayer player) {
        try {
            SPAWN_INVULNERABLE_TIME.setInt(player, 0);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not clear Wooden Guardian fixture spawn protection", exception);
        }
    }

    // Fake player that can be hurt and can harm other players, unlike the default FakePlayer
    private static final class DamageableFakePlayer extends FakePlayer {
        private DamageableFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }
    }
}
