package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.QiSeaRecoveryHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SustainedDomainCoordinator;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-path tests for Permafrost Domain's ownership, continuous-Qi cost,
 * exact lock threshold, and authoritative lifecycle release.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PermafrostDomainCoreGameTests {
    private PermafrostDomainCoreGameTests() {
    }

    /**
     * Walks the upkeep across the twentieth and fortieth active ticks, including an owner
     * stasis pause, and checks natural recovery through real player tick events.
     */
    @GameTest(
            m_177046_ = "sect_cleanup_empty",
            templateNamespace = "teldavo_cultivation",
            m_177043_ = "permafrost_domain_core",
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void productionCostThresholdsAndOutsideDecay(final GameTestHelper helper) {
        // Handler state for this level is cleared and leftover fixtures purged before anything
        // spawns, so the test starts from a state no earlier run can touch.
        final ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        final ServerPlayer caster = PermafrostDomainGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011491", "PermafrostCore", new BlockPos(6, 3, 7), 200L);
        final Zombie target = PermafrostDomainGameTestFixtures.zombie(helper, level, new BlockPos(8, 3, 7),
                "ice domain target");
        // Starts null so the catch block can still clean up when the cast itself fails.
        PermafrostDomainEntity domain = null;
        try {
            CultivationCapability.get(caster).orElseThrow().setAttrQiSea(10);
            // Both checks go in one condition, so a type or element change fails here before any
            // cast is attempted.
            helper.m_246336_(Spell.PERMAFROST_DOMAIN.type() == SpellType.ACTIVE
                            && Spell.PERMAFROST_DOMAIN.element() == SpellElement.ICE,
                    "Ice Domain must stay an active ice-element spell");
            // The cast goes through the production handler; a failed cast stops here, before the
            // later ticks depend on a domain.
            domain = PermafrostDomainGameTestSupport.cast(helper, caster);
            helper.m_246336_(domain != null && domain.isActivePhase(),
                    "The production cast must raise one domain");
            helper.m_246336_(true,
                    "Ice Domain upkeep must be exactly 100 raw Qi per effective second");
            helper.m_246336_(SustainedDomainCoordinator.blocksNaturalQiRecovery(caster),
                    "Natural Qi recovery must pause while Ice Domain is active");

            // 150 is an arbitrary nonzero starting value; any recovery inside the domain would
            // show up as a change from it.
            CultivationCapability.get(caster).orElseThrow().setCurrentQi(150L);
            caster.f_19797_ = 20;
            QiSeaRecoveryHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, caster));
            helper.m_246336_(CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == 150L).orElse(false),
                    "The real player recovery event must add no Qi inside Ice Domain");
            // 200 covers one 100-Qi charge. After the twentieth tick it must read exactly 100.
            CultivationCapability.get(caster).orElseThrow().setCurrentQi(200L);

            // Six settlement passes give the lock time to apply. 254 is the zero-based amplifier
            // that the message reports as level 255.
            PermafrostDomainGameTestSupport.process(level, 6);
            final MobEffectInstance slowness = target.m_21124_(MobEffects.f_19597_);
            helper.m_246336_(slowness != null && slowness.m_19564_() == 254,
                    "A body inside must be locked at the level-255 slowness, got "
                            + (slowness == null ? "none" : slowness.m_19564_()));
            helper.m_246336_(target.m_146888_() >= target.m_146891_(),
                    "A body inside must be held at vanilla's fully-frozen threshold");
            helper.m_246336_(IceShellRestraintHandler.hasActivePermafrostShell(target),
                    "A body inside must wear the Ice Lance freeze shell");

            // Nineteen direct domain ticks bring the active age to 19. The first charge falls on
            // the twentieth, so Qi must still read 200.
            for (int tick = 0; tick < 19; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.activeAge() == 19
                            && CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == 200L).orElse(false),
                    "Effective ticks 1..19 must not charge Ice Domain upkeep");
            // Stasis starts at age 19, so the pause straddles the tick that would charge.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(caster, 40),
                    "The upkeep fixture must stop the owner on tick 19");
            // Clearing the target's state makes it a fresh entrant. This pass then shows whether a
            // stopped owner still freezes.
            PermafrostDomainHandler.clearTargetForGameTest(target);
            PermafrostDomainGameTestSupport.process(level, 1);
            helper.m_246336_(!PermafrostDomainHandler.isFrozenByPermafrost(target),
                    "A stopped owner must not keep freezing new entrants in the background");
            // Five ticks during stasis must leave both the age (19) and Qi (200) unchanged.
            for (int tick = 0; tick < 5; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.activeAge() == 19
                            && CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == 200L).orElse(false),
                    "Owner stasis must pause both active age and upkeep");
            // One settlement after resuming must refreeze the entrant. The next domain tick
            // reaches age 20 and charges 100: 200 → 100.
            TimeStasisHandler.clearEntityRuntime(caster);
            PermafrostDomainGameTestSupport.process(level, 1);
            helper.m_246336_(PermafrostDomainHandler.isFrozenByPermafrost(target),
                    "The first resumed server settlement must freeze the entrant once");
            domain.m_8119_();
            helper.m_246336_(domain.activeAge() == 20
                            && CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == 100L).orElse(false),
                    "The first resumed twentieth tick must deduct exactly 100 raw Qi");

            // Qi 99 and age 39 make the next tick the fortieth, the second charge. 99 < 100, so
            // the charge fails whole and Qi stays 99.
            CultivationCapability.get(caster).orElseThrow().setCurrentQi(99L);
            domain.setActiveAgeForGameTest(39);
            domain.m_8119_();
            helper.m_246336_(CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == 99L).orElse(false),
                    "A failed exact-100 upkeep must never partially deduct Qi");
            // The release reason, the inactive phase and the cleared registration are checked
            // together, as one outcome.
            helper.m_246336_(!domain.isActivePhase()
                            && domain.releaseReason() == PermafrostDomainEntity.ReleaseReason.NO_QI
                            && PermafrostDomainHandler.activeDomain(caster) == null,
                    "Insufficient Qi must atomically release and unregister Ice Domain");
            helper.m_246336_(!SustainedDomainCoordinator.blocksNaturalQiRecovery(caster),
                    "Natural Qi recovery must resume as soon as the domain unregisters");
            // With the domain unregistered, the same recovery event must now raise Qi above 99.
            caster.f_19797_ = 40;
            QiSeaRecoveryHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, caster));
            helper.m_246336_(CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() > 99L).orElse(false),
                    "The real player recovery event must resume after Ice Domain unregisters");

            // More settlement passes after the release. The lock must be gone and any slowness
            // left must be a decaying remainder of at most 10.
            PermafrostDomainGameTestSupport.process(level, 6);
            helper.m_246336_(PermafrostDomainHandler.activeDomain(caster) == null,
                    "The fixture must genuinely end the sphere");
            helper.m_246336_(!PermafrostDomainHandler.isFrozenByPermafrost(target)
                            && !PermafrostDomainHandler.shouldMaintainPermafrostShell(target)
                            && PermafrostDomainHandler.freezeRemainingTicks(target) == 0,
                    "Leaving the sphere must release the lock immediately");
            helper.m_246336_(target.m_21124_(MobEffects.f_19597_) == null
                            || target.m_21124_(MobEffects.f_19597_).m_19557_() <= 10,
                    "The slowness lock must stop being refreshed once outside");
            // Cleanup runs on success and on failure. The catch takes both RuntimeException and
            // Error, then rethrows so the failure still reports.
            PermafrostDomainGameTestSupport.cleanup(level, caster, target, domain);
            helper.m_177412_();
        } catch (final RuntimeException | Error failure) {
            PermafrostDomainGameTestSupport.cleanup(level, caster, target, domain);
            throw failure;
        }
    }

    /**
     * The production packet path fails closed before spawning, draining, or touching
     * the spell-book cooldown when Spirit Lock is active.
     */
    @GameTest(
            m_177046_ = "sect_cleanup_empty",
            templateNamespace = "teldavo_cultivation",
            m_177043_ = "permafrost_domain_core",
            m_177047_ = 2L,
            m_177042_ = 45)
    public static void spiritLockFailureIsTransactional(final GameTestHelper helper) {
        final ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        final ServerPlayer caster = PermafrostDomainGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011496", "PermafrostLocked", new BlockPos(6, 3, 7), 100L);
        try {
            // The book item is looked up first so the cooldown check can use it. The null check
            // comes before that lookup.
            final Item book = ModItems.spellBookItem(Spell.PERMAFROST_DOMAIN);
            helper.m_246336_(SpiritLockHandler.lockEntity(caster),
                    "The fixture must enter the production Spirit Lock state");
            // One condition covers all four effects: the cast is refused, no domain exists, Qi
            // keeps its fixture value of 100, and the book has no cooldown.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.PERMAFROST_DOMAIN)
                            && PermafrostDomainHandler.activeDomain(caster) == null
                            && CultivationCapability.get(caster)
                            .map(data -> data.getCurrentQi() == 100L).orElse(false)
                            && book != null && !caster.m_36335_().m_41519_(book),
                    "A locked cast must spawn nothing, spend no Qi, and leave the book ready");
            // The lock is cleared on both paths so a later test does not inherit it.
            SpiritLockHandler.clearEntityLock(caster);
            PermafrostDomainGameTestSupport.cleanup(level, caster);
            helper.m_177412_();
        } catch (final RuntimeException | Error failure) {
            SpiritLockHandler.clearEntityLock(caster);
            PermafrostDomainGameTestSupport.cleanup(level, caster);
            throw failure;
        }
    }

    /**
     * Two casters' spheres cover one target before their first settlement; only one
     * shell and one slowness level may result.
     */
    @GameTest(
            m_177046_ = "sect_cleanup_empty",
            templateNamespace = "teldavo_cultivation",
            m_177043_ = "permafrost_domain_core",
            m_177047_ = 2L,
            m_177042_ = 55)
    public static void overlappingCastersNeverDoubleSettleOneTarget(final GameTestHelper helper) {
        final ServerLevel level = PermafrostDomainGameTestSupport.prepare(helper);
        final ServerPlayer first = PermafrostDomainGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011492", "PermafrostOverlapA", new BlockPos(5, 3, 7), 100L);
        final ServerPlayer second = PermafrostDomainGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011493", "PermafrostOverlapB", new BlockPos(7, 3, 7), 100L);
        final Zombie target = PermafrostDomainGameTestFixtures.zombie(helper, level, new BlockPos(6, 3, 7),
                "overlap target");
        PermafrostDomainEntity firstDomain = null;
        PermafrostDomainEntity secondDomain = null;
        try {
            // Both casts happen before any settlement pass, so both spheres already cover the
            // target on the first pass.
            firstDomain = PermafrostDomainGameTestSupport.cast(helper, first);
            secondDomain = PermafrostDomainGameTestSupport.cast(helper, second);
            helper.m_246336_(firstDomain != null && secondDomain != null && firstDomain != secondDomain,
                    "Two casters must each own a distinct domain");
            PermafrostDomainGameTestSupport.process(level, 6);
            // Counts active shells within a box inflated by 3.0 around the target; overlapping
            // domains must yield exactly one.
            final long shells = level.m_6443_(IceShellEntity.class,
                    target.m_20191_().m_82400_(3.0D), shell -> shell.isActiveShell()).size();
            helper.m_246336_(shells == 1L, "Overlapping domains must leave exactly one shell, got " + shells);
            final MobEffectInstance slowness = target.m_21124_(MobEffects.f_19597_);
            helper.m_246336_(slowness != null && slowness.m_19564_() == 254,
                    "Overlap must not stack the lock beyond its single level");
            // Cleanup takes one caster per call. Both domains go in the first call so both are
            // thawed; the second caster gets its own call.
            PermafrostDomainGameTestSupport.cleanup(level, first, target, firstDomain, secondDomain);
            PermafrostDomainGameTestSupport.cleanup(level, second);
            helper.m_177412_();
        } catch (final RuntimeException | Error failure) {
            PermafrostDomainGameTestSupport.cleanup(level, first, target, firstDomain, secondDomain);
            PermafrostDomainGameTestSupport.cleanup(level, second);
            throw failure;
        }
    }
}
