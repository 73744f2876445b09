/*
 * Drives a live game test showing that the BARRIER_DAMAGE_X2 glyph doubles the debit a fireball
 * talisman carrier deals to a personal spirit shield. A fixture builds a real owner player and a
 * wandering cultivator, forces a real shield deployment by letting a husk strike the cultivator,
 * then records shield value and body health. run launches a plain fireball and an evolved one from
 * real talisman stacks, compares their computed debits, keeps the evolved carrier and hands the
 * fixture to awaitContact. awaitContact polls each tick until the carrier is removed, then checks
 * that the shield lost exactly that debit with no health lost.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class TalismanEvolutionBarrierRuntimeGameTestSupport {

    /**
     * Tolerance for the float comparisons of debit, shield loss and body health.
     */
    private static final float EPSILON = 0.001F;
    /**
     * Owner and target share x and y and lie 14 blocks apart on z.
     */
    private static final BlockPos OWNER_POS = new BlockPos(16, 3, 4);
    private static final BlockPos SHIELDED_POS = new BlockPos(16, 3, 18);

    private TalismanEvolutionBarrierRuntimeGameTestSupport() {
    }

    static void run(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
        BarrierFixture fixture = createFixture(helper);
        try {
            TalismanProjectileEntity base = launch(
                    helper,
                    fixture,
                    List.of(TalismanGlyphCatalog.FIREBALL)
            );
            // The base carrier only measures the unevolved debit. It is removed before the second
            // launch so that the filter in launch finds one live owned fireball, not two.
            float baseDebit = TalismanExecutor.fireballBarrierDamage(base);
            base.m_146870_();

            TalismanProjectileEntity evolved = launch(
                    helper,
                    fixture,
                    List.of(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.BARRIER_DAMAGE_X2)
            );
            float evolvedDebit = TalismanExecutor.fireballBarrierDamage(evolved);
            // For example, a base debit of 3.0 requires the evolved debit to fall within 0.001 of
            // 6.0.
            helper.m_246336_(
                    Math.abs(evolvedDebit - baseDebit * 2.0F) < EPSILON,
                    "Barrier Damage x2 must double the runtime debit on real carriers"
            );
            // The record cannot be changed, so the evolved carrier and its debit go into a new
            // copy; the earlier fixture held a null carrier and a zero debit.
            fixture = fixture.withProjectile(evolved, evolvedDebit);
            // The carrier gets 30 ticks to reach the shield. Cleanup on this path happens inside
            // awaitContact, because it finishes on later ticks after run has returned.
            awaitContact(helper, fixture, 30);
        } catch (RuntimeException | Error failure) {
            // Only failures thrown while run itself executes reach here. The fixture is cleaned
            // with whatever carrier it holds at that point, and the failure is rethrown.
            cleanup(fixture);
            throw failure;
        }
    }

    private static BarrierFixture createFixture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(
                        helper, "barrier-damage-owner", OWNER_POS
                );

        WanderingCultivatorEntity shielded = TalismanRuntimeGameTestSupport.spawnCultivator(
                helper, SHIELDED_POS, "barrier-damage shield target"
        );
        // The cultivator is given the shield spell and a full 5000 Qi pool, so the husk's hit can
        // trigger a real deployment.
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        shielded.setCombatQiForGameTest(5000L, 5000L);
        Zombie trigger = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, SHIELDED_POS.m_7918_(1, 0, 0), "barrier deployment trigger"
        );
        try {
            // The 4.0 hit must be refused and barrier blocks must be present; together these are
            // taken as proof that the shield deployed.
            helper.m_246336_(
                    !shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F)
                            && !PersonalSpiritShieldHandler
                                    .activeBarrierBlocksForTest(shielded)
                                    .isEmpty(),
                    "Barrier evolution fixture must deploy a real Personal Spirit Shield"
            );
        } catch (RuntimeException | Error failure) {
            // If the shield never appears, the husk, the shield state and both actors are removed
            // here, since no fixture exists yet for the later cleanup.
            trigger.m_146870_();
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, shielded, owner);
            throw failure;
        }
        trigger.m_146870_();
        // Qi is set to zero and motion cleared before the shield value and health are read for the
        // fixture, so the later differences cover only what happens after this point.
        shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
        shielded.m_20256_(Vec3.f_82478_);
        TalismanAdvancedManifestationRuntimeGameTestSupport.aim(owner, shielded);

        // The carrier slot starts null and the expected debit at 0; withProjectile fills both once
        // the evolved carrier exists.
        return new BarrierFixture(
                level,
                owner,
                shielded,
                null,
                PersonalSpiritShieldHandler.shieldValueForTest(shielded),
                shielded.m_21223_(),
                0.0F
        );
    }

    private static TalismanProjectileEntity launch(
            GameTestHelper helper,
            BarrierFixture fixture,
            List<ResourceLocation> glyphs
    ) {
        // Stacks are built through the plan and item path and fired by TalismanExecutor, so the
        // carrier comes from the same launch code players use rather than being spawned directly.
        ItemStack stack = InscribedTalismanItem.create(
                TalismanPlan.current(TalismanUseMode.ACTIVE, glyphs)
        );
        helper.m_246336_(
                TalismanExecutor.executeActive(fixture.owner(), stack),
                "Production barrier fixture failed to launch " + glyphs
        );
        // Searches the fixture bounds for live fireball carriers owned by this player. The check
        // below needs exactly one, which holds because run removes the base carrier before the
        // second launch.
        List<TalismanProjectileEntity> projectiles = fixture.level().m_6443_(
                TalismanProjectileEntity.class,
                TalismanAdvancedManifestationRuntimeGameTestSupport
                        .fixtureBounds(helper),
                projectile -> !projectile.m_213877_()
                        && projectile.manifestationType() == TalismanManifestationType.FIREBALL
                        && projectile.ownerLiving() == fixture.owner()
        );
        helper.m_246336_(
                projectiles.size() == 1,
                "Each ACTIVE fireball plan must expose exactly one owned carrier"
        );
        return projectiles.get(0);
    }

    private static void awaitContact(
            GameTestHelper helper,
            BarrierFixture fixture,
            int ticksLeft
    ) {
        // While the carrier is live and ticks remain, the same check is deferred one tick with one
        // fewer tick left. The early return keeps the finally below from cleaning up too soon.
        if (fixture.projectile() != null
                && !fixture.projectile().m_213877_()
                && ticksLeft > 0) {
            helper.m_177306_(1L, () -> awaitContact(helper, fixture, ticksLeft - 1));
            return;
        }
        try {
            // Reached when the carrier is gone or the ticks run out; a carrier still alive at zero
            // ticks fails this check.
            helper.m_246336_(
                    fixture.projectile() != null && fixture.projectile().m_213877_(),
                    "The evolved carrier must settle on the personal-shield surface"
            );
            // Shield loss is the recorded value minus the current one. With a shieldBefore of 20.0
            // and a 6.0 debit, the shield must read 14.0 within EPSILON while body health stays
            // unchanged.
            double consumed = fixture.shieldBefore()
                    - PersonalSpiritShieldHandler.shieldValueForTest(fixture.shielded());
            helper.m_246336_(
                    Math.abs(consumed - fixture.expectedDebit()) < EPSILON
                            && Math.abs(fixture.shielded().m_21223_() - fixture.bodyHealthBefore())
                                    < EPSILON,
                    "Real shield contact must spend the doubled debit without body damage"
            );
            helper.m_177412_();
        } finally {
            cleanup(fixture);
        }
    }

    private static void cleanup(BarrierFixture fixture) {
        if (fixture == null) {
            return;
        }
        // A carrier already removed on contact is left alone; a live one is removed so it cannot
        // strike anything after the test.
        if (fixture.projectile() != null && !fixture.projectile().m_213877_()) {
            fixture.projectile().m_146870_();
        }
        PersonalSpiritShieldHandler.clearShieldForTest(fixture.shielded());
        TalismanExpandedRuntimeGameTestSupport.cleanup(
                fixture.level(), fixture.shielded(), fixture.owner()
        );
    }

    /**
     * Holds the actors plus the shield and health readings taken before contact; projectile and
     * expectedDebit are filled in later through withProjectile.
     */
    private record BarrierFixture(
            ServerLevel level,
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner,
            WanderingCultivatorEntity shielded,
            TalismanProjectileEntity projectile,
            double shieldBefore,
            float bodyHealthBefore,
            float expectedDebit
    ) {

        private BarrierFixture withProjectile(TalismanProjectileEntity value, float debit) {
            return new BarrierFixture(
                    level, owner, shielded, value, shieldBefore, bodyHealthBefore, debit
            );
        }
    }
}
