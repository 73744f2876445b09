/*
 * Builds the fake players, cultivator NPCs, wooden guardians, husks and flat terrain used by the
 * Tide of Renewal GameTests. setHealthFixture gives every living fixture the same health baseline,
 * 80 maximum and 24 current, and each fixture is tagged with FIXTURE_TAG. Positions are test-local
 * and go through moveToLocal, which converts them with the helper and centres the entity with zero
 * rotation. Players need fakePlayer and then preparePlayer on the same instance. createSectNpc
 * adds sect membership, technique saturation and registration on top of createNpc, then restores
 * the health baseline.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;

/** Fixtures shared by the Tide of Renewal GameTests. */
final class TideOfRenewalGameTestFixtures {
    /**
     * Tag handed to markFixture for every player, NPC, guardian and husk built here.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:tide_of_renewal_fixture";
    /**
     * Maximum health given to every fixture. With the current value of 24 passed alongside, each
     * fixture starts at 24 of 80, below full.
     */
    static final double FIXTURE_MAX_HEALTH = 80.0D;
    /**
     * These nine techniques are handed to saturateTechniquesForGameTest for every sect NPC built
     * by createSectNpc.
     */
    static final List<Technique> SATURATED_TECHNIQUES = List.of(
            Technique.METAL_SWORD, Technique.WATER_STREAM, Technique.FIRE_YANG,
            Technique.EARTH_MOUNTAIN, Technique.ICE_FROST, Technique.WIND_STEP,
            Technique.SHADOW_CLOAK, Technique.FIRE_IMMORTAL, Technique.IRON_SKIN);

    private TideOfRenewalGameTestFixtures() {}

    /**
     * Clears handler state first, including this player's wooden guardian owner state, then resets
     * inventory, motion and several player fields to fixed values. The reset runs on every call
     * because FakePlayerFactory.get can return a player that an earlier test already used for the
     * same profile.
     */
    static ServerPlayer fakePlayer(
            GameTestHelper helper,
            ServerLevel level,
            String rawUuid,
            String name,
            BlockPos localPos) {
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(rawUuid), name));
        SpiritLockHandler.clearEntityLock(player);
        TimeStasisHandler.clearEntityRuntime(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        WoodenGuardianHandler.resetOwnerForGameTest(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_150110_().f_35937_ = false;
        player.m_36324_().m_38705_(10);
        player.m_36324_().m_38717_(0.0F);
        player.m_36324_().m_150378_(0.0F);
        player.m_20334_(0.0D, 0.0D, 0.0D);
        // The health baseline is applied after the other resets and before tagging and placement.
        setHealthFixture(helper, player, FIXTURE_MAX_HEALTH, 24.0F, "Tide fake player");
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        moveToLocal(helper, player, localPos);
        return player;
    }

    /**
     * Rewrites the cultivation data to a baseline: Mortal realm, no spirit root, mortal physique,
     * zero attributes except spell power, the SPELL_DAMAGE bonus category turned off, soul state
     * off and current qi set to qi. Spells from earlier calls are not removed.
     */
    static CultivationData preparePlayer(
            GameTestHelper helper,
            ServerPlayer player,
            long qi,
            int spellPowerPoints,
            Spell... spells) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("Tide fake player should have cultivation data");
            throw new IllegalStateException("Missing Tide fake-player cultivation data");
        }
        data.setRealm(Realm.MORTAL);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(spellPowerPoints);
        data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
        data.setSoulState(false);
        data.setCurrentQi(qi);
        for (Spell spell : spells) {
            if (spell != null) {
                data.learnSpell(spell);
                // Each passed spell is both learned and enabled. A spell that was learned earlier
                // but disabled is therefore switched back on when it is passed again.
                data.setSpellEnabled(spell, true);
            }
        }
        return data;
    }

    /**
     * Builds a Qi Refining NPC and fully configures it before it enters the level. The second
     * combat-qi argument is fixed at 5000 whatever currentQi is: 200 gives (200, 5000), and 9000
     * gives (9000, 5000). Null spells are skipped.
     */
    static WanderingCultivatorEntity createNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String name,
            long currentQi,
            Spell... spells) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + name + " to be creatable");
            throw new IllegalStateException("Could not create " + name);
        }
        moveToLocal(helper, npc, localPos);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        for (Spell spell : spells) {
            if (spell != null) npc.forceLearnSpellForGameTest(spell);
        }
        npc.setCombatQiForGameTest(currentQi, 5000L);
        setHealthFixture(helper, npc, FIXTURE_MAX_HEALTH, 24.0F, name);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(!npc.m_21532_(), name + " must remain non-persistent");
        // The level add runs inside the assertion, so it always executes, and its result is what
        // gets checked.
        helper.m_246336_(level.m_7967_(npc), name + " must enter the level");
        return npc;
    }

    /**
     * Builds on createNpc, so the NPC is already in the level when the sect steps run. The
     * generated-floor exemption is applied by sect id before membership is assigned. Health is set
     * again at the end, so 80/24 is the final state after membership, saturation and registration.
     */
    static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData sects,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos localPos,
            String name,
            long currentQi,
            Spell... spells) {
        WanderingCultivatorEntity npc = createNpc(helper, level, localPos, name, currentQi, spells);
        BlockPos world = helper.m_177449_(localPos);
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, world);
        npc.saturateTechniquesForGameTest(SATURATED_TECHNIQUES);
        // The three trailing nulls are passed to registerNpcMember as given.
        sects.registerNpcMember(npc, sect.id, role, world, null, null, null);
        setHealthFixture(helper, npc, FIXTURE_MAX_HEALTH, 24.0F, name);
        return npc;
    }

    /**
     * configure runs first, with the owner, generation and visual seed, and the guardian is
     * positioned, given health and tagged before the level add. Only the level add is asserted
     * here.
     */
    static WoodenGuardianEntity directGuardian(
            GameTestHelper helper,
            ServerLevel level,
            LivingEntity owner,
            BlockPos localPos,
            long generation,
            int visualSeed,
            String name) {
        WoodenGuardianEntity guardian =
                ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (guardian == null) {
            helper.m_177284_("Expected " + name + " to be creatable");
            throw new IllegalStateException("Could not create " + name);
        }
        guardian.configure(owner, generation, visualSeed);
        guardian.m_21557_(true);
        moveToLocal(helper, guardian, localPos);
        setHealthFixture(helper, guardian, FIXTURE_MAX_HEALTH, 24.0F, name);
        GameTestEntityIsolationHooks.markFixture(helper, guardian, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(guardian), name + " must enter the level");
        return guardian;
    }

    /**
     * Creates the entity from EntityType.f_20458_, places it, flags it via m_21557_(true), tags it
     * and adds it. The add result is the only thing asserted.
     */
    static Zombie spawnHusk(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String name) {
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Expected " + name + " to be creatable");
            throw new IllegalStateException("Could not create " + name);
        }
        moveToLocal(helper, zombie, localPos);
        zombie.m_21557_(true);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), name + " must enter the level");
        return zombie;
    }

    /**
     * If the health attribute is missing, the assertion records the failure and the method
     * returns, leaving health untouched. Otherwise the base value is set to maximum and health is
     * set to the smaller of current and m_21233_(). With 80 and 24 this gives 24.
     */
    static void setHealthFixture(
            GameTestHelper helper,
            LivingEntity entity,
            double maximum,
            float current,
            String name) {
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        helper.m_246336_(attribute != null, name + " must expose the vanilla maximum-health attribute");
        if (attribute == null) return;
        attribute.m_22100_(maximum);
        entity.m_21153_(Math.min(current, entity.m_21233_()));
    }

    /**
     * Covers x 0..30 and z 0..20, which is 31 × 21 = 651 columns relative to the test. In each
     * column, y=2 gets one block state and y 3..9 get another, all written with flag 2.
     */
    static void prepareFlatGround(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 30; x++) {
            for (int z = 0; z <= 20; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 2);
                for (int y = 3; y <= 9; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Converts localPos through the helper and centres the entity on that block by adding 0.5 to x
     * and z. Rotation is zero, and m_5616_ and m_5618_ are also set to zero.
     */
    static void moveToLocal(GameTestHelper helper, LivingEntity entity, BlockPos localPos) {
        BlockPos world = helper.m_177449_(localPos);
        entity.m_7678_((double)world.m_123341_() + 0.5D,
                (double)world.m_123342_(),
                (double)world.m_123343_() + 0.5D,
                0.0F,
                0.0F);
        entity.m_5616_(0.0F);
        entity.m_5618_(0.0F);
    }
}
