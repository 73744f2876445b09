/*
 * Builds, tags and tears down the entities and encoded talisman plans that talisman game tests run
 * against. The two spawn helpers create a mob, give it an id from uniqueUuid, place it, pass it
 * through mark, and then add it to the test level. The projectile and attachment helpers only
 * create and mark their entity, so they are returned without being added to the level here. The
 * plan builders encode fixed glyph lists to NBT for tests to feed into entities. cleanup clears
 * per-entity shield and reflection state and then removes the entity or hands players to the
 * isolation hooks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

final class TalismanRuntimeGameTestSupport {
    static final String TEMPLATE = "sect_cleanup_empty";
    static final String FIXTURE_TAG = "teldavo_gametest:talisman_runtime_fixture";
    static final int TIMEOUT_TICKS = 160;
    /**
     * Random once per class load, so ids from one server run cannot collide with those from
     * another even when sequence, game time and label repeat.
     */
    private static final UUID PROCESS_NONCE = UUID.randomUUID();
    /**
     * Shared counter, so two fixtures spawned in the same tick with the same label still get
     * different ids.
     */
    private static final AtomicLong SPAWN_SEQUENCE = new AtomicLong();

    private TalismanRuntimeGameTestSupport() {
    }

    static Zombie spawnHusk(GameTestHelper helper, BlockPos localPos, String label) {
        ServerLevel level = helper.m_177100_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        // The check records the failure message, and the throw below stops a null zombie from
        // reaching the setup calls if the check does not throw.
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        if (zombie == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        // The id is set before the entity is added to the level, so the level registers it under
        // this id.
        zombie.m_20084_(uniqueUuid(helper, label));
        BlockPos pos = helper.m_177449_(localPos);
        // Adding 0.5 to X and Z puts the entity in the middle of the block rather than on its
        // corner.
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        zombie.m_21557_(true);
        // Marking comes before the add, so the fixture is tracked and tagged even if the add below
        // returns false.
        mark(helper, zombie);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    static WanderingCultivatorEntity spawnCultivator(GameTestHelper helper, BlockPos localPos, String label) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected " + label + " to be creatable");
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        npc.m_20084_(uniqueUuid(helper, label));
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        mark(helper, npc);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * damageMultiplier is passed straight into configure; the plan, direction and execution
     * context are fixed for every projectile made here.
     */
    static TalismanProjectileEntity projectile(GameTestHelper helper, LivingEntity owner, int damageMultiplier) {
        TalismanProjectileEntity projectile = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(helper.m_177100_());
        helper.m_246336_(projectile != null, "Talisman projectile must be creatable");
        if (projectile == null) {
            throw new IllegalStateException("Missing talisman projectile");
        }
        // With no owner, the start point is taken from the block at local (6, 4, 6); the direction
        // is the unit vector along +Z.
        projectile.configure(owner, activeFireballPlan(), 1, damageMultiplier, 1.0F, 0,
                owner == null ? Vec3.m_82512_(helper.m_177449_(new BlockPos(6, 4, 6))) : owner.m_146892_(),
                new Vec3(0.0D, 0.0D, 1.0D), 1.0D, TalismanExecutionGuard.Context.root());
        mark(helper, projectile);
        return projectile;
    }

    static TalismanAttachmentEntity attachment(GameTestHelper helper) {
        TalismanAttachmentEntity attachment =
                ModEntities.TALISMAN_ATTACHMENT.get().m_20615_(helper.m_177100_());
        helper.m_246336_(attachment != null, "Talisman attachment must be creatable");
        if (attachment == null) {
            throw new IllegalStateException("Missing talisman attachment");
        }
        mark(helper, attachment);
        return attachment;
    }

    static CompoundTag activeFireballPlan() {
        // Each call encodes a new tag from a fireball glyph followed by two DAMAGE_X2 glyphs in
        // ACTIVE mode.
        return TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                java.util.List.of(
                        TalismanGlyphCatalog.FIREBALL,
                        TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.DAMAGE_X2)));
    }

    /**
     * Same ATTACH encoding as the two builders below, but pairing NEARBY_LIVING with EXPLOSION
     * instead of a fireball.
     */
    static CompoundTag attachExplosionPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                java.util.List.of(
                        TalismanGlyphCatalog.NEARBY_LIVING,
                        TalismanGlyphCatalog.EXPLOSION)));
    }

    static CompoundTag contactFireballPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                java.util.List.of(
                        TalismanGlyphCatalog.CONTACT,
                        TalismanGlyphCatalog.FIREBALL)));
    }

    static CompoundTag nearbyFireballPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                java.util.List.of(
                        TalismanGlyphCatalog.NEARBY_LIVING,
                        TalismanGlyphCatalog.FIREBALL)));
    }

    /**
     * Every spawned or created fixture goes through here, so both the lifecycle tracker and the
     * isolation hooks see the same set of entities.
     */
    static void mark(GameTestHelper helper, Entity entity) {
        TalismanFixtureLifecycle.track(helper, entity);
        GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
    }

    static UUID uniqueUuid(GameTestHelper helper, String label) {
        // Name-based UUID from a string such as "talisman-fixture:<nonce>:1:<game time>:<origin
        // pos>:husk"; the same string always gives the same UUID, so the nonce and counter are
        // what keep ids distinct.
        return UUID.nameUUIDFromBytes(("talisman-fixture:" + PROCESS_NONCE + ":"
                + SPAWN_SEQUENCE.incrementAndGet() + ":"
                + helper.m_177100_().m_46467_() + ":"
                + helper.m_177449_(BlockPos.f_121853_) + ":"
                + label).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null entries are skipped, so callers can pass fields that were never set.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity == null) {
                continue;
            }
            // Reflection state is cleared for every entity, while the shield and lethal-save
            // cooldown are cleared only for living ones.
            ProjectileReflectionSupport.clearForGameTest(entity);
            if (entity instanceof LivingEntity livingEntity) {
                PersonalSpiritShieldHandler.clearShieldForTest(livingEntity);
                PersonalSpiritShieldHandler.clearLethalSaveCooldownForTest(livingEntity);
            }
            // FakePlayer extends ServerPlayer, so this check must come first or fake players would
            // take the quarantine branch below.
            if (entity instanceof FakePlayer fakePlayer) {
                GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            } else if (entity instanceof ServerPlayer player) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            } else if (!entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }
}
