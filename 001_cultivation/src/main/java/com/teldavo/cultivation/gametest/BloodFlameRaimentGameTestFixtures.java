/*
 * Sets up fake players, zombies and wandering cultivator NPCs for the Blood Flame Raiment
 * GameTests. fakePlayer obtains a player for a fixed profile and resets its handler and body state
 * before placing it. preparePlayer then brings the player's cultivation data to a neutral baseline
 * and applies the given qi and spells. spawnHusk and createNpc spawn opponents at test-local
 * positions. Each entity created here is marked with FIXTURE_TAG through
 * GameTestEntityIsolationHooks.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Shared isolated fixtures for Blood Flame Raiment GameTests.
 */
final class BloodFlameRaimentGameTestFixtures {

    static final String FIXTURE_TAG = "teldavo_gametest:blood_flame_raiment_fixture";

    private BloodFlameRaimentGameTestFixtures() {}

    static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level,
                                   String uuid, String name,
                                   BlockPos localPos) {
        // FakePlayerFactory hands back the same fake player for the same profile, so the player
        // can carry state from an earlier test. The calls that follow reset raiment, shield, lock
        // and stasis runtime together with its body state.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        BloodFlameRaimentHandler.resetOwnerForGameTest(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        var maxHealth = player.m_21051_(Attributes.f_22276_);
        // Max health is set to 40 only when the attribute exists. Health is then raised to
        // whatever the maximum turned out to be.
        if (maxHealth != null) maxHealth.m_22100_(40.0);
        player.m_21153_(player.m_21233_());
        player.m_20334_(0.0, 0.0, 0.0);
        player.f_19789_ = 0.0F;
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        BlockPos pos = helper.m_177449_(localPos);
        // Position is set last, after tagging, at the block centre on x and z.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    static CultivationData preparePlayer(GameTestHelper helper, ServerPlayer player,
                                         long currentQi, Spell... spells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // A missing capability is reported to the helper and then thrown, so callers never receive
        // null.
        if (data == null) {
            helper.m_177284_("Blood Flame Raiment fake player should have cultivation data");
            throw new IllegalStateException("Missing cultivation data");
        }
        // Spirit root, physique, the five attributes and soul state are reset, so results depend
        // only on the qi and spells passed in.
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(0);
        data.setSoulState(false);
        data.setCurrentQi(currentQi);
        for (Spell spell : spells) {
            // Null spells are skipped, so callers can pass optional spells straight through.
            if (spell != null) data.learnSpell(spell);
        }
        return data;
    }

    static Zombie spawnHusk(GameTestHelper helper, ServerLevel level,
                            BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(true);
        // Only armor is zeroed, and only when that attribute exists; health stays at the default,
        // unlike the durable zombie in the blood03 fixtures.
        var armor = zombie.m_21051_(Attributes.f_22284_);
        if (armor != null) armor.m_22100_(0.0);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the server level");
        return zombie;
    }

    static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
                                               BlockPos localPos,
                                               String label, float healthFraction,
                                               long qi, Spell... spells) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.BODY_INTEGRATION);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        for (Spell spell : spells) {
            if (spell != null) npc.forceLearnSpellForGameTest(spell);
        }
        // The qi cap is at least 5,000: qi 1,200 gives a cap of 5,000, while qi 8,000 gives 8,000.
        npc.setCombatQiForGameTest(qi, Math.max(5_000L, qi));
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the server level");
        // Health is set after the NPC joins the level, as a fraction of its maximum with a floor
        // of 1. A fraction of 0.5 with a maximum of 20 gives 10, and a fraction of 0 gives 1, so
        // the NPC never starts at zero health.
        npc.m_21153_(Math.max(1.0F, npc.m_21233_() * healthFraction));
        return npc;
    }
}
