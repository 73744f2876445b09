/*
 * Builds the world and entities that the blood domain GameTests run against, and tears them down
 * again. prepare resets handler state and old fixture entities, then lays a flat test floor.
 * player, npc, durableZombie, myriad and sea each create a participant, placed through test-local
 * positions that the helper converts to absolute ones. Every created entity gets FIXTURE_TAG,
 * which Blood03GameTestIsolationHooks looks for when purging between batches. cleanup undoes the
 * same per-entity state for whatever entities a test passes in directly.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

final class Blood03GameTestSupport {

    /**
     * Entities carrying this tag are cleared by the batch hooks in Blood03GameTestIsolationHooks.
     */
    static final String FIXTURE_TAG = "teldavo_gametest:blood03_fixture";
    static final float EPSILON = 0.05F;
    static final int FLOOR_Y = 2;
    /**
     * ENTITY_Y sits one block above FLOOR_Y and is the lowest layer prepare clears, so an entity
     * placed at this height stands on the floor with open space above it.
     */
    static final int ENTITY_Y = 3;

    private Blood03GameTestSupport() {}

    static ServerLevel prepare(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Handler state and old fixtures are removed before the area is rebuilt, so no domain or
        // shield from an earlier test acts on the fresh floor.
        Blood03DomainHandler.clearForGameTest(level);
        GameTestEntityIsolationHooks.purgeFixture(helper);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        // Local x and z each run from 1 to 32, giving 1024 columns. Each column gets one floor
        // block at FLOOR_Y and eight writes for y 3 through 10, or 9216 block writes in all.
        for (int x = 1; x <= 32; x++) {
            for (int z = 1; z <= 32; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, FLOOR_Y, z)), Blocks.f_50069_.m_49966_(), 2);
                for (int y = ENTITY_Y; y <= 10; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        return level;
    }

    /**
     * Creation and the qi and spell setup are delegated to MirrorWaterCloneGameTestFixtures. This
     * method adds the pitch, passes the yaw to two further rotation setters, and tags the player
     * so the batch hooks purge it.
     */
    static ServerPlayer player(GameTestHelper helper, ServerLevel level, String uuid, String name, BlockPos local, float yaw, float pitch, long qi, Spell... spells) {
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level, uuid, name, local, yaw);
        player.m_146926_(pitch);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, player, qi, spells);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    static WanderingCultivatorEntity npc(GameTestHelper helper, ServerLevel level, BlockPos local, long qi, String label, Spell... spells) {
        WanderingCultivatorEntity npc = MirrorWaterCloneGameTestFixtures.createNpc(helper, level, local, label, qi, spells);
        // The realm is overwritten to QI_REFINING after the shared creation step, so NPCs built
        // here use that realm whatever createNpc set.
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        return npc;
    }

    static Zombie durableZombie(GameTestHelper helper, ServerLevel level,
        BlockPos local,
            String label) {
        var zombie = EntityType.f_20458_.m_20615_(level);
        if (zombie == null) throw new IllegalStateException("Could not create " + label);
        move(helper, zombie, local);
        zombie.m_21557_(true);
        zombie.m_20225_(true);
        // Max health and current health both become 1024, while armor and one further attribute
        // are zeroed, so the zombie takes damage unreduced yet survives many hits.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1024.0);
        zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0);
        zombie.m_21051_(Attributes.f_22285_).m_22100_(0.0);
        zombie.m_21153_(1024.0F);
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        // Adding the entity returns a boolean, so a refused spawn fails the test with the label in
        // the message.
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static MyriadBloodReversionEntity myriad(GameTestHelper helper, ServerLevel level, LivingEntity owner,
        Vec3 center,
            String sectId, long generation, float damage) {
        MyriadBloodReversionEntity domain = ModEntities.MYRIAD_BLOOD_REVERSION.get().m_20615_(level);
        // The assertion records a readable failure, and the throw after it still stops the method
        // when the entity is null.
        helper.m_246336_(domain != null, "A Myriad Blood Reversion fixture must be creatable");
        if (domain == null) {
            throw new IllegalStateException("Missing Myriad domain entity");
        }
        // generation is passed both as a long and cast to int. The cast keeps only the low 32
        // bits, so 4_294_967_297L becomes 1.
        domain.configure(owner, center, generation, (int) generation, 0.0F, sectId);
        domain.lockDamageSnapshots(damage, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, domain, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(domain), "The Myriad Blood Reversion fixture must enter the level");
        // The handler is told about the controller only after the domain has been configured,
        // tagged and added to the level.
        Blood03DomainHandler.onMyriadControllerSeen(level, domain);
        return domain;
    }

    static SeaOfOverwhelmingBloodEntity sea(GameTestHelper helper, ServerLevel level, LivingEntity owner,
        Vec3 center,
            String sectId, long generation, float corrosion, float finale) {
        SeaOfOverwhelmingBloodEntity domain =
                ModEntities.SEA_OF_OVERWHELMING_BLOOD.get().m_20615_(level);
        helper.m_246336_(domain != null, "A Heaven-Refining Blood Formation fixture must be creatable");
        if (domain == null) {
            throw new IllegalStateException("Missing Sea domain entity");
        }
        domain.configure(owner, center, generation, (int) generation, 0.0F, sectId);
        // Unlike myriad, where the second snapshot is fixed at zero, both snapshot values come
        // from the caller: corrosion first, finale second.
        domain.lockDamageSnapshots(corrosion, finale);
        GameTestEntityIsolationHooks.markFixture(helper, domain, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(domain), "The Heaven-Refining Blood Formation fixture must enter the level");
        Blood03DomainHandler.onSeaControllerSeen(level, domain);
        return domain;
    }

    static CultivationData data(ServerPlayer player) {
        // orElseThrow throws NoSuchElementException when the player lacks the capability, failing
        // the test instead of returning null.
        return CultivationCapability.get(player).orElseThrow();
    }

    static Vec3 center(GameTestHelper helper, BlockPos local) {
        BlockPos absolute = helper.m_177449_(local);
        // Adds 0.5 to x and z to centre on the block while keeping y at the block's bottom face;
        // absolute (10, 3, -4) gives (10.5, 3.0, -3.5).
        return new Vec3(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5);
    }

    static void move(GameTestHelper helper, Entity entity, BlockPos local) {
        Vec3 center = center(helper, local);
        // Rotation is set to zero and velocity cleared, so the entity starts stationary at the
        // block centre.
        entity.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        entity.m_20256_(Vec3.f_82478_);
    }

    /**
     * Unlike the batch purge, cleanup acts on every given entity without checking the fixture tag.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        // A null level makes this a no-op and null entries are skipped, so callers can pass
        // references that were never assigned.
        if (level == null) return;
        Blood03DomainHandler.clearForGameTest(level);
        for (Entity entity : entities) {
            if (entity == null) continue;
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                DharmaBodyManifestationHandler.clearForGameTest(living);
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                living.m_21219_();
            }
            if (entity instanceof WanderingCultivatorEntity npc) SectSavedData.get(level).removeNpcMember(npc);
            if (entity instanceof FakePlayer fakePlayer) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player) && !entity.m_213877_()) {
                if (entity instanceof AbstractBloodDomainEntity domain) domain.discardImmediately();
                else entity.m_146870_();
            }
        }
    }
}
