/*
 * Shared helpers for talisman game tests: spawning marked test entities, creating talisman
 * projectiles and attachments, encoding glyph plans as NBT, and tearing fixtures down. Each
 * creation helper checks that the entity was created, throws if it is null, and tags it through
 * mark so the isolation hooks can recognize it. The projectile and attachment helpers only create
 * and mark; adding them to the level is left to the caller. cleanup clears per-entity reflection
 * and shield state before it removes or quarantines each entity.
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

import java.util.List;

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

    private TalismanRuntimeGameTestSupport() {
    }

    /**
     * Places the husk at the horizontal centre of the given structure-relative block. It is marked
     * before it is added to the level, so the tag is present when it joins.
     */
    static Zombie spawnHusk(GameTestHelper helper, BlockPos localPos, String label) {
        ServerLevel level = helper.m_177100_();
        Zombie zombie = EntityType.f_20458_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        // The explicit throw ensures no null entity reaches the positioning code below.
        if (zombie == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        zombie.m_21557_(true);
        mark(helper, zombie);
        helper.m_246336_(level.m_7967_(zombie), label + " must enter the level");
        return zombie;
    }

    /**
     * Same placement and marking order as spawnHusk, plus makeEphemeralForGameTest before the
     * cultivator is added.
     */
    static WanderingCultivatorEntity spawnCultivator(GameTestHelper helper, BlockPos localPos, String label) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected " + label + " to be creatable");
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        mark(helper, npc);
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    /**
     * Configures the active fireball plan heading +z with 1.0 as the last numeric argument.
     * Without an owner it starts at the centre of structure block (6, 4, 6); otherwise it starts
     * at a position taken from the owner. Callers may reconfigure it before adding it to the
     * level.
     */
    static TalismanProjectileEntity projectile(GameTestHelper helper, LivingEntity owner, int damageMultiplier) {
        TalismanProjectileEntity projectile = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(helper.m_177100_());
        helper.m_246336_(projectile != null, "Talisman projectile must be creatable");
        if (projectile == null) {
            throw new IllegalStateException("Missing talisman projectile");
        }
        projectile.configure(owner, activeFireballPlan(), 1, damageMultiplier, 1.0F, 0,
                owner == null ? Vec3.m_82512_(helper.m_177449_(new BlockPos(6, 4, 6))) : owner.m_146892_(),
                new Vec3(0.0D, 0.0D, 1.0D), 1.0D, TalismanExecutionGuard.Context.root());
        mark(helper, projectile);
        return projectile;
    }

    static TalismanAttachmentEntity attachment(GameTestHelper helper) {
        TalismanAttachmentEntity attachment = ModEntities.TALISMAN_ATTACHMENT.get().m_20615_(helper.m_177100_());
        helper.m_246336_(attachment != null, "Talisman attachment must be creatable");
        if (attachment == null) {
            throw new IllegalStateException("Missing talisman attachment");
        }
        mark(helper, attachment);
        return attachment;
    }

    /**
     * Active-use plan of one FIREBALL glyph followed by two DAMAGE_X2 glyphs. Each call encodes a
     * fresh tag.
     */
    static CompoundTag activeFireballPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphCatalog.DAMAGE_X2)));
    }

    /**
     * Attach-mode plan pairing NEARBY_LIVING with EXPLOSION, in that list order.
     */
    static CompoundTag attachExplosionPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(
                TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.EXPLOSION)));
    }

    /**
     * Attach-mode plan pairing CONTACT with FIREBALL, in that list order.
     */
    static CompoundTag contactFireballPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(
                TalismanGlyphCatalog.CONTACT, TalismanGlyphCatalog.FIREBALL)));
    }

    /**
     * Attach-mode plan pairing NEARBY_LIVING with FIREBALL, in that list order.
     */
    static CompoundTag nearbyFireballPlan() {
        return TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ATTACH, List.of(
                TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.FIREBALL)));
    }

    static void mark(GameTestHelper helper, Entity entity) {
        GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
    }

    /**
     * Null entries are skipped, so callers can pass optional fixture members. Reflection state is
     * cleared for every entity, and shield and lethal-save cooldown for living ones. FakePlayer is
     * tested before ServerPlayer because a FakePlayer would also match the ServerPlayer branch.
     * Any other entity is removed only if it is not already removed.
     */
    static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity != null) {
                ProjectileReflectionSupport.clearForGameTest(entity);
                if (entity instanceof LivingEntity livingEntity) {
                    PersonalSpiritShieldHandler.clearShieldForTest(livingEntity);
                    PersonalSpiritShieldHandler.clearLethalSaveCooldownForTest(livingEntity);
                }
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
}
