package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Entity fixtures for the Permafrost integration tests. Casters are isolated
 * FakePlayers, targets have AI disabled, and every fixture is marked with the
 * GameTest entity-isolation hooks.
 */
final class PermafrostDomainGameTestFixtures {
    /**
     * Tag handed to the isolation hooks to mark every fixture these tests create.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:permafrost_domain_fixture";

    private PermafrostDomainGameTestFixtures() {
    }

    /**
     * Builds a caster at a fixed baseline: Qi Refining, no spirit root, mortal body, farmer
     * identity, the given current Qi, and the domain spell learned and enabled. A malformed uuid
     * string makes UUID.fromString throw.
     */
    static ServerPlayer player(final GameTestHelper helper, final ServerLevel level,
                               final String uuid, final String name, final BlockPos local,
                               final long qi) {
        // The FakePlayer is only positioned and marked here. Unlike the zombie and the NPC, it is
        // not added to the level.
        final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        move(helper, player, local);
        final CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.QI_REFINING);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setIdentityId(Identity.FARMER.id());
        data.setSoulState(false);
        data.setCurrentQi(qi);
        data.learnSpell(Spell.PERMAFROST_DOMAIN);
        data.setSpellEnabled(Spell.PERMAFROST_DOMAIN, true);
        // Domain ownership and stasis runtime for this player are cleared before use, so state
        // left under the same fixed UUID does not leak into a new test.
        PermafrostDomainHandler.clearOwnerForGameTest(player);
        TimeStasisHandler.clearEntityRuntime(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    static Zombie zombie(final GameTestHelper helper, final ServerLevel level,
                         final BlockPos local, final String label) {
        // Creation may return null; the label says which fixture failed.
        final Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        move(helper, zombie, local);
        zombie.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        // The fixture is marked before it enters the level, so an entity whose add fails still
        // carries the tag.
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static WanderingCultivatorEntity npc(final GameTestHelper helper, final ServerLevel level,
                                         final BlockPos local, final String label) {
        final WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        move(helper, npc, local);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.forceLearnSpellForGameTest(Spell.PERMAFROST_DOMAIN);
        // Gives the NPC 500 combat Qi for both arguments.
        npc.setCombatQiForGameTest(500L, 500L);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Converts a structure-local position to absolute and stands the entity at the block centre.
     * For example, absolute (10, 64, 20) becomes (10.5, 64, 20.5). Both rotation values are 0.
     */
    static void move(final GameTestHelper helper, final Entity entity, final BlockPos local) {
        final BlockPos absolute = helper.m_177449_(local);
        entity.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(),
                absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
    }
}
