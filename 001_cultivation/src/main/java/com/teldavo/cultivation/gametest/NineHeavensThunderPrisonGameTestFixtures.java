/*
 * Builds the entities used by the Nine Heavens Thunder Prison game tests: a fake player caster
 * with fixed cultivation data, a wandering cultivator NPC, an owned Wooden Guardian, a durable
 * zombie target, the prison domain controller and single thunder strikes. Every builder places its
 * entity through center, so it stands at the horizontal middle of a structure-relative block.
 * Every builder also tags its entity with FIXTURE_TAG through GameTestEntityIsolationHooks, so
 * later purges can find it. All builders except player spawn the entity into the level and fail
 * the test if the spawn is refused; the player is tagged here but never added to the level.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

final class NineHeavensThunderPrisonGameTestFixtures {
    /**
     * Tag shared by every fixture. NineHeavensThunderPrisonGameTestSupport.castPlayer also uses it
     * for domains made by the production cast path, so one purge covers both.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:nine_heavens_thunder_prison_fixture";
    /**
     * Large figure used by durableZombie both as an attribute value and as its starting health,
     * which leaves room for several damage readings on one target.
     */
    static final float DURABLE_TARGET_HEALTH = 1_024.0F;

    private NineHeavensThunderPrisonGameTestFixtures() {
    }

    static ServerPlayer player(
            GameTestHelper helper,
            ServerLevel level,
            String uuid,
            String name,
            BlockPos local,
            long qi) {
        // UUID.fromString throws IllegalArgumentException on a malformed string, so each test must
        // pass a well-formed UUID text.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        // Pitch 80 faces the player steeply downward; the yaw stays 0.
        move(helper, player, local, 0.0F, 80.0F);
        // The cultivation capability must already be attached to the fake player, or orElseThrow
        // fails the fixture before any data is set.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.QI_REFINING);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setIdentityId(Identity.FARMER.id());
        data.setSoulState(false);
        // Qi is the only cultivation value the caller controls; realm, root, physique, identity
        // and soul state are fixed so results depend only on qi and positions.
        data.setCurrentQi(qi);
        data.learnSpell(Spell.NINE_HEAVENS_THUNDER_PRISON);
        data.setSpellEnabled(Spell.NINE_HEAVENS_THUNDER_PRISON, true);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    static WanderingCultivatorEntity npc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos local,
            Realm realm,
            String label) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // The entity factory can return null. Each builder turns that into an
        // IllegalStateException naming the label, instead of carrying on with a null entity.
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        move(helper, npc, local, 0.0F, 0.0F);
        npc.setRealmForGameTest(realm);
        npc.forceLearnSpellForGameTest(Spell.NINE_HEAVENS_THUNDER_PRISON);
        // Gives the NPC a full qi pool of 500 out of 500.
        npc.setCombatQiForGameTest(500L, 500L);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        // The entity is tagged before it is spawned. If the level refuses it, the helper assertion
        // fails the test with the label in the message.
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /** A Wooden Guardian summoned by the owner (generation 1, seed 0), marked as a fixture. */
    static com.teldavo.cultivation.entity.WoodenGuardianEntity ownedSummon(
            GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            BlockPos local,
            String label) {
        com.teldavo.cultivation.entity.WoodenGuardianEntity summon = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (summon == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        summon.configure(owner, 1L, 0);
        move(helper, summon, local, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, summon, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(summon), label + " must enter the level");
        return summon;
    }

    static Zombie durableZombie(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos local,
            String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        move(helper, zombie, local, 0.0F, 0.0F);
        zombie.m_21557_(true);
        // The first attribute takes DURABLE_TARGET_HEALTH and the next two are zeroed; only after
        // that is health set to the same figure.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(DURABLE_TARGET_HEALTH);
        zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        zombie.m_21051_(Attributes.f_22285_).m_22100_(0.0D);
        zombie.m_21153_(DURABLE_TARGET_HEALTH);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static NineHeavensThunderPrisonEntity domain(
            GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            BlockPos local,
            float damage,
            @Nullable String ownerSectId) {
        // Same as the full overload, but without the weather-authority tag.
        return domain(helper, level, owner, local, damage, ownerSectId, false);
    }

    static NineHeavensThunderPrisonEntity domain(
            GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            BlockPos local,
            float damage,
            @Nullable String ownerSectId,
            boolean weatherAuthority) {
        NineHeavensThunderPrisonEntity domain =
                ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(level);
        if (domain == null) {
            throw new IllegalStateException("Could not create thunder prison");
        }
        Vec3 center = center(helper, local);
        // The start time is the level's game time, clamped to at least 1, so a level at time 0
        // still passes 1. The other numeric argument is the same constant on every call.
        domain.configure(
                owner,
                center,
                Math.max(1L, level.m_46467_()),
                25_825_742,
                damage,
                ownerSectId);
        GameTestEntityIsolationHooks.markFixture(helper, domain, FIXTURE_TAG);
        // The weather-authority tag is added before spawning, so the domain already carries it on
        // entering the level and on its first controller tick.
        if (weatherAuthority) {
            domain.m_20049_("teldavo_gametest:nine_heavens_weather_authority");
        }
        helper.m_246336_(level.m_7967_(domain), "Thunder-prison controller must enter the level");
        // One controller tick runs right away, so callers get a domain that has already been
        // processed once rather than one waiting for the level's next tick.
        NineHeavensThunderPrisonHandler.onControllerTick(level, domain);
        return domain;
    }

    static NineHeavensThunderStrikeEntity strike(
            GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            NineHeavensThunderPrisonEntity domain,
            LivingEntity target,
            Vec3 lockedPosition,
            int tier,
            int sequence,
            float damage) {
        NineHeavensThunderStrikeEntity strike =
                ModEntities.NINE_HEAVENS_THUNDER_STRIKE.get().m_20615_(level);
        if (strike == null) {
            throw new IllegalStateException("Could not create thunder strike");
        }
        // The target is identified by UUID, not by reference. The last argument is offset by
        // sequence, so sequences 0 and 1 give 1,617,946 and 1,617,947.
        strike.configure(
                owner,
                domain,
                target.m_20148_(),
                lockedPosition,
                damage,
                tier,
                sequence,
                1_617_946 + sequence);
        GameTestEntityIsolationHooks.markFixture(helper, strike, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(strike), "Thunder-strike carrier must enter the level");
        return strike;
    }

    /**
     * Converts a structure-relative block to absolute coordinates and centres x and z, keeping y
     * at the block floor. For example, absolute block (10, 64, -3) gives (10.5, 64.0, -2.5).
     */
    static Vec3 center(GameTestHelper helper, BlockPos local) {
        BlockPos absolute = helper.m_177449_(local);
        return new Vec3(
                absolute.m_123341_() + 0.5D,
                absolute.m_123342_(),
                absolute.m_123343_() + 0.5D);
    }

    /**
     * Overload for tests that resets facing to yaw 0 and pitch 0.
     */
    static void move(GameTestHelper helper, Entity entity, BlockPos local) {
        move(helper, entity, local, 0.0F, 0.0F);
    }

    private static void move(
            GameTestHelper helper,
            Entity entity,
            BlockPos local,
            float yaw,
            float pitch) {
        Vec3 center = center(helper, local);
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, pitch);
    }
}
