/*
 * Integration game tests for Spirit Unlock: dispelling bindings, the ward it grants, and how NPCs
 * cast it. Each test starts with prepare, builds fake players, zombies or NPCs and their binding
 * carriers through the private helpers, and stages restraints with the handlers' game-test
 * setters. It then drives the production entry points (CastSpellPacket, SpiritLockHandler,
 * NpcSpellCaster, SpiritUnbindingHandler) and checks Qi balances, lock and freeze state, carriers
 * and wards. Every test undoes its staging in a finally block through resetBody or cleanup.
 * Handler state is keyed by entity, so a body that is not reset would carry its lock, ward or
 * freeze into later tests.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BuddhaFireLotusExplosionHandler;
import com.teldavo.cultivation.event.GlacierBurialTargetRules;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods, each taking the GameTestHelper for its run. Every test uses the
 * "sect_cleanup_empty" template and one of the three batch constants below.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritUnlockGameTests {
    /**
     * Batch for tests that clear existing bindings from a body, whether by casting or by calling
     * dispelAllBindings directly.
     */
    private static final String DISPEL_BATCH = "spiritUnlockDispelBatch";
    /**
     * Batch for tests of what a granted ward blocks, what it lets through, and when it expires.
     */
    private static final String WARD_BATCH = "spiritUnlockWardBatch";
    /**
     * Batch for tests that drive WanderingCultivatorEntity casting through NpcSpellCaster.
     */
    private static final String NPC_BATCH = "spiritUnlockNpcBatch";
    /**
     * Every fake player, zombie, NPC and carrier is passed to markFixture with this tag, and
     * prepare calls purgeFixture before each test builds anything.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:spirit_unlock_fixture";

    /**
     * Never instantiated; every member is static.
     */
    private SpiritUnlockGameTests() {
    }

    /**
     * Freezes and seals the caster, checks that a Fireball request is refused for free, then
     * checks that one Spirit Unlock request through handleCastRequest clears everything and
     * charges once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = DISPEL_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void frozenCasterUnbindsItselfThroughTheRealCastEntryAndNothingElsePasses(GameTestHelper helper) {
        // prepare runs first so that fixtures left over from an earlier test are purged before new
        // ones are made.
        ServerLevel level = prepare(helper);
        // Each test uses its own UUID and name, so fake players from different tests never share a
        // profile.
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000013021", "SpiritUnlockSelf",
                new BlockPos(3, 3, 8));
        // 5000 Qi lets the caster afford the cast. The Fireball refusal below must therefore come
        // from the restraint, not from a shortage.
        CultivationData data = prepareCaster(helper, caster, 5000L);
        // Fireball is learned on purpose, so its refusal can only come from the freeze and seal,
        // not from the spell being unknown.
        data.learnSpell(Spell.FIREBALL);
        try {
            // The final argument is the freeze clock. Another test stages 40 this way and reads
            // freezeRemainingTicks back as exactly 40.
            PermafrostDomainHandler.setTargetStateForGameTest(caster, 0, 0, 40);
            // This stages the value that the m_146888_() == 0 check expects to be cleared by the
            // single cast.
            caster.m_146917_(200);
            caster.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            // The expected charge goes through the same cost multiplier as the cast path, not the
            // raw qiCost. That keeps the exact-equality checks valid if technique bonuses change
            // the price.
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    caster, Spell.SPIRIT_UNLOCK, Spell.SPIRIT_UNLOCK.qiCost());
            // This is the baseline for both the "refused cast costs nothing" check and the
            // "exactly one cost" check.
            long qiBefore = data.getCurrentQi();

            // The precondition check proves the fixture really is restrained, sealed and counted
            // by hasAnyBinding. Without it, the later "cleared" checks could pass trivially.
            helper.m_246336_(IceShellRestraintHandler.isRestrained(caster)
                            && caster.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                            && SpiritUnbindingHandler.hasAnyBinding(caster),
                    "The fixture caster must actually start frozen and meridian-sealed");

            // handleCastRequest takes no spell argument, so the spell to be cast is chosen by
            // equipping it in slot 0 and selecting that slot.
            select(data, Spell.FIREBALL);
            CastSpellPacket.handleCastRequest(caster);
            // Qi is compared against the unchanged baseline, and the restraint and seal are
            // rechecked, so a refusal that charged or partly dispelled would fail here.
            helper.m_246336_(data.getCurrentQi() == qiBefore
                            && IceShellRestraintHandler.isRestrained(caster)
                            && caster.m_21023_(ModEffects.MERIDIAN_FROZEN.get()),
                    "A frozen, meridian-sealed caster must be refused every other spell, "
                            + "and a refused cast must cost nothing");

            select(data, Spell.SPIRIT_UNLOCK);
            CastSpellPacket.handleCastRequest(caster);
            // With 5000 Qi before the cast and a modified cost C, the balance must read exactly
            // 5000 − C: no double charge and no free cast.
            helper.m_246336_(data.getCurrentQi() == qiBefore - cost,
                    "A self-unbinding cast must spend exactly the modified Spirit Unlock cost");
            helper.m_246336_(!IceShellRestraintHandler.isRestrained(caster)
                            && PermafrostDomainHandler.freezeRemainingTicks(caster) == 0
                            && caster.m_146888_() == 0
                            && !caster.m_21023_(ModEffects.MERIDIAN_FROZEN.get()),
                    "One cast through the production entry must clear the Permafrost clock, "
                            + "the vanilla freeze and the meridian seal together");
            // 1200 ticks at 20 ticks per second is the 60-second ward. Checking the exact count
            // right after the cast shows the ward is granted at full length, not partly used.
            helper.m_246336_(SpiritUnbindingHandler.isWarded(caster)
                            && SpiritUnbindingHandler.wardRemainingTicks(caster) == 1200,
                    "A successful self-unbinding must grant the full 60-second ward");
            helper.m_177412_();
        } finally {
            // The fake player is cleaned in finally whether the checks pass or throw, so ward,
            // lock, freeze and seal state cannot leak into a later test that reuses this body.
            resetBody(level, caster);
        }
    }

    /**
     * Shows that a spirit-locked caster pressing cast with Fireball selected is routed to
     * self-unlock. Without enough Qi nothing changes; once funded, exactly one Spirit Unlock cost
     * is charged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = DISPEL_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void spiritLockedCasterTakesTheSelfUnlockFastPathAndNeverPaysWithoutQi(
            GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000013024", "SpiritUnlockFast",
                new BlockPos(3, 3, 8));
        CultivationData data = prepareCaster(helper, caster, 5000L);
        data.learnSpell(Spell.FIREBALL);
        try {
            // This cost sets both the one-short poverty balance and the exact-charge expectation
            // later.
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    caster, Spell.SPIRIT_UNLOCK, Spell.SPIRIT_UNLOCK.qiCost());
            // One Qi below the cost, clamped at zero. For example, a cost of 300 gives 299. If the
            // cost were 0, the balance would be 0 and the check below would fail, because 0 < 0 is
            // false.
            data.setCurrentQi(Math.max(0L, cost - 1L));
            long poorQi = data.getCurrentQi();
            helper.m_246336_(poorQi < cost,
                    "The poverty fixture must really be short of the cost; qi=" + poorQi + ", cost=" + cost);
            // lockEntity's boolean result is checked, so a lock that silently failed to apply
            // cannot make the fast path look like it worked.
            helper.m_246336_(SpiritLockHandler.lockEntity(caster),
                    "The fast-path fixture must genuinely start spirit-locked");

            // 第一次按键：囊中羞涩。锁、灵力、护身符都不能被动。
            select(data, Spell.FIREBALL);
            // Fireball stays selected for both presses. The second press charges one Spirit Unlock
            // cost, not a Fireball cost, which shows the locked caster is diverted to self-unlock.
            CastSpellPacket.handleCastRequest(caster);
            helper.m_246336_(data.getCurrentQi() == poorQi
                            && SpiritLockHandler.isEntityLocked(caster)
                            && !SpiritUnbindingHandler.isWarded(caster),
                    "Too little Qi must leave the lock, the balance and the ward untouched");

            // 第二次按键：解法调通，锁自己开，护身符自己挂。
            data.setCurrentQi(5000L);
            long fundedQi = data.getCurrentQi();
            // The message prints qi, cost and maxQi, so a failure can show whether the balance was
            // capped below the cost.
            helper.m_246336_(fundedQi >= cost,
                    "The funded fixture must be able to afford the release; qi=" + fundedQi
                            + ", cost=" + cost + ", maxQi=" + data.getMaxQi());
            // This is staged after the lock and before the funded press, so the m_146888_() == 0
            // check shows the fast path dispels more than just the spirit lock.
            caster.m_146917_(200);
            CastSpellPacket.handleCastRequest(caster);

            // The balance must drop by exactly one cost from the funded baseline, which rules out
            // a double charge on the fast path.
            helper.m_246336_(data.getCurrentQi() == fundedQi - cost,
                    "The self-unlock fast path must spend exactly one Spirit Unlock cost");
            helper.m_246336_(!SpiritLockHandler.isEntityLocked(caster)
                            && caster.m_146888_() == 0,
                    "The fast path must dispel the same broad spectrum as a deliberate cast");
            helper.m_246336_(SpiritUnbindingHandler.isWarded(caster),
                    "The fast path must grant the same ward as a deliberate cast");
            helper.m_177412_();
        } finally {
            resetBody(level, caster);
        }
    }

    /**
     * Stages every binding family on one zombie and calls dispelAllBindings directly. It checks
     * the reported set, the body's state and the fate of each carrier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = DISPEL_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void dispelClearsEverySupportedBindingFamilyFromOneBody(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie bound = spawnZombie(helper, level, new BlockPos(8, 3, 8), "fully bound body");
        // A second zombie owns the Glacier Burial and Verdant Bind carriers, so those bindings
        // have a source distinct from the bound body.
        Zombie binder = spawnZombie(helper, level, new BlockPos(4, 3, 8), "binding owner");
        IceShellEntity lance = new IceShellEntity(level, bound);
        IceShellEntity frost = IceShellEntity.createPermafrost(level, bound, 40);
        // 80 and the binder's UUID are passed as given. The test relies only on this carrier being
        // discarded by the dispel.
        IceShellEntity glacier = IceShellEntity.createGlacierBurial(level, bound, 80, binder.m_20148_());
        VerdantBindEntity vine = new VerdantBindEntity(level, binder, bound, 4207);
        try {
            SpiritLockHandler.lockEntity(bound);
            PermafrostDomainHandler.setTargetStateForGameTest(bound, 0, 0, 40);
            bound.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            // Each carrier is tagged before it is added, and its class name is in the message, so
            // a failed add points to the specific carrier.
            for (Entity carrier : new Entity[]{lance, frost, glacier, vine}) {
                GameTestEntityIsolationHooks.markFixture(helper, carrier, FIXTURE_TAG);
                helper.m_246336_(level.m_7967_(carrier),
                        "Every binding carrier must enter the level: " + carrier.getClass().getSimpleName());
            }
            bound.m_146917_(200);

            // The vine binding must be live before the dispel, or the later empty check on
            // activeBindingsForTarget would prove nothing.
            helper.m_246336_(!vine.m_213877_()
                            && !VerdantBindHandler.activeBindingsForTarget(
                                    level, bound.m_20148_()).isEmpty(),
                    "The Verdant Bind fixture must be an active binding before the dispel");

            // The returned set must equal every Binding constant. Any new family added to the enum
            // therefore has to be staged in this fixture too, or this check fails.
            Set<SpiritUnbindingHandler.Binding> cleared = SpiritUnbindingHandler.dispelAllBindings(level, bound);
            helper.m_246336_(cleared.equals(EnumSet.allOf(SpiritUnbindingHandler.Binding.class)),
                    "One dispel must report every supported family, got " + cleared);
            // One combined check covers lock, restraint, the freeze clock, the vanilla freeze, the
            // seal and the vines. All must hold after a single dispel call.
            helper.m_246336_(!SpiritLockHandler.isEntityLocked(bound)
                            && !IceShellRestraintHandler.isRestrained(bound)
                            && !bound.m_21525_()
                            && PermafrostDomainHandler.freezeRemainingTicks(bound) == 0
                            && bound.m_146888_() == 0
                            && !bound.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                            && VerdantBindHandler.activeBindingsForTarget(
                                    level, bound.m_20148_()).isEmpty(),
                    "The dispelled body must regain its lock state, AI, freeze clock and vines");
            // m_213877_ is the check these tests use for a carrier that has been retired. All
            // three ice carriers targeted the bound body.
            helper.m_246336_(lance.m_213877_()
                            && frost.m_213877_()
                            && glacier.m_213877_(),
                    "Every ice carrier owned by the target must be discarded by the dispel");
            helper.m_246336_(!SpiritUnbindingHandler.hasAnyBinding(bound),
                    "A fully dispelled body must no longer be a Spirit Unlock target");
            helper.m_177412_();
        } finally {
            // Carriers are included in cleanup, so any that survived a failed check are still
            // retired.
            cleanup(level, bound, binder, lance, frost, glacier, vine);
        }
    }

    /**
     * Tests aiming Spirit Unlock at another body. The caster stands at (3,3,8) with yaw −90, which
     * faces +X, so the ally five blocks along +X at (8,3,8) is under the crosshair.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = DISPEL_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void crosshairCastFreesTheTargetAndWardsOnlyTheCaster(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000013022", "SpiritUnlockAim",
                new BlockPos(3, 3, 8));
        // The returned data is unused; the call only guarantees that the caster knows Spirit
        // Unlock and has 5000 Qi.
        prepareCaster(helper, caster, 5000L);
        Zombie ally = spawnZombie(helper, level, new BlockPos(8, 3, 8), "crosshair ally");
        try {
            SpiritLockHandler.lockEntity(ally);
            PermafrostDomainHandler.setTargetStateForGameTest(ally, 0, 0, 40);
            ally.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));

            // This confirms the crosshair scan picks up the bound ally before castUnlock runs, so
            // a miss cannot be mistaken for a failed dispel.
            helper.m_246336_(SpiritLockHandler.hasUnlockTarget(caster),
                    "The bound ally must be selectable under the caster's crosshair");
            // castUnlock is called directly rather than through the packet, so this test checks
            // targeting and ward placement, not Qi.
            SpiritLockHandler.castUnlock(caster);

            helper.m_246336_(!SpiritLockHandler.isEntityLocked(ally)
                            && PermafrostDomainHandler.freezeRemainingTicks(ally) == 0
                            && !ally.m_21023_(ModEffects.MERIDIAN_FROZEN.get()),
                    "A crosshair cast must free the target from every covered family");
            // The caster gets the ward and the freed ally does not, even though only the ally had
            // bindings.
            helper.m_246336_(SpiritUnbindingHandler.isWarded(caster)
                            && !SpiritUnbindingHandler.isWarded(ally),
                    "The ward belongs to the caster; freeing an ally must not ward the ally");
            helper.m_177412_();
        } finally {
            cleanup(level, ally);
            // The caster goes through resetBody only. It is not passed to cleanup, so it is not
            // handed to cleanup's m_146870_ call.
            resetBody(level, caster);
        }
    }

    /**
     * A caster with nothing to unbind still pays the full cost and receives the full ward.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = DISPEL_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void emptyCastStillSpendsQiAndBuysThePreemptiveWard(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000013023", "SpiritUnlockEmpty",
                new BlockPos(3, 3, 8));
        CultivationData data = prepareCaster(helper, caster, 5000L);
        try {
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    caster, Spell.SPIRIT_UNLOCK, Spell.SPIRIT_UNLOCK.qiCost());
            long qiBefore = data.getCurrentQi();
            // The fixture must have no binding on itself and no unlock target under the crosshair.
            // Otherwise the cast would not be truly empty.
            helper.m_246336_(!SpiritUnbindingHandler.hasAnyBinding(caster)
                            && !SpiritLockHandler.hasUnlockTarget(caster),
                    "The empty-cast fixture must genuinely have nothing to unbind");

            // tryExecuteActiveSpell takes the spell directly, so no slot selection is needed, and
            // its boolean shows whether the cast was admitted.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.SPIRIT_UNLOCK),
                    "An empty Spirit Unlock cast must be admitted rather than rejected");
            helper.m_246336_(data.getCurrentQi() == qiBefore - cost,
                    "An empty cast must still spend the full Spirit Unlock cost");
            helper.m_246336_(SpiritUnbindingHandler.isWarded(caster)
                            && SpiritUnbindingHandler.wardRemainingTicks(caster) == 1200,
                    "An empty cast must buy the complete pre-emptive ward");
            helper.m_177412_();
        } finally {
            resetBody(level, caster);
        }
    }

    /**
     * Runs each restraint's gate against an unwarded control and a warded body. Both start with
     * the same Permafrost clock and carrier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void wardBlocksSpiritLockGlacierVerdantAndPermafrostShell(GameTestHelper helper) {
        // The three zombies sit three blocks apart on the same row: attacker at x=4, control at
        // x=7, warded at x=10.
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(4, 3, 8), "ward-gate attacker");
        Zombie control = spawnZombie(helper, level, new BlockPos(7, 3, 8), "unwarded control");
        Zombie warded = spawnZombie(helper, level, new BlockPos(10, 3, 8), "warded body");
        IceShellEntity controlShell = IceShellEntity.createPermafrost(level, control, 40);
        IceShellEntity wardedShell = IceShellEntity.createPermafrost(level, warded, 40);
        try {
            PermafrostDomainHandler.setTargetStateForGameTest(control, 0, 0, 40);
            PermafrostDomainHandler.setTargetStateForGameTest(warded, 0, 0, 40);

            // 对照半边：未受护的自然体必须全部放行，否则后面的拒绝毫无意义。
            helper.m_246336_(SpiritLockHandler.lockEntity(control)
                            && GlacierBurialTargetRules.canTarget(level, attacker, control)
                            && GlacierBurialTargetRules.canApply(level, attacker, control)
                            && VerdantBindHandler.canCastAtTarget(attacker, control)
                            && PermafrostDomainHandler.shouldMaintainPermafrostShell(control),
                    "The unwarded control body must accept every covered restraint");
            // The control carrier is added and checked first. This proves that a carrier which
            // retires immediately on the warded body below is retiring because of the ward.
            GameTestEntityIsolationHooks.markFixture(helper, controlShell, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(controlShell) && !controlShell.m_213877_(),
                    "An unwarded Permafrost carrier must survive its own admission");

            // The ward is granted only after the control half, so the control body stays unwarded
            // throughout.
            SpiritUnbindingHandler.grantWard(warded);
            // lockEntity must return false here, where it returned true for the control.
            helper.m_246336_(!SpiritLockHandler.lockEntity(warded),
                    "A warded body must not be spirit-lockable");
            helper.m_246336_(!GlacierBurialTargetRules.canTarget(level, attacker, warded)
                            && !GlacierBurialTargetRules.canApply(level, attacker, warded),
                    "A warded body must be invisible to both Glacier Burial gates");
            helper.m_246336_(!VerdantBindHandler.canCastAtTarget(attacker, warded),
                    "A warded body must not be vine-bound");
            helper.m_246336_(!PermafrostDomainHandler.shouldMaintainPermafrostShell(warded),
                    "A warded body must not keep a Permafrost carrier alive");
            GameTestEntityIsolationHooks.markFixture(helper, wardedShell, FIXTURE_TAG);
            // The add result is not checked. The test only requires that the carrier is already
            // retired once the add call returns.
            level.m_7967_(wardedShell);
            helper.m_246336_(wardedShell.m_213877_(),
                    "A Permafrost carrier admitted onto a warded body must retire immediately");
            helper.m_177412_();
        } finally {
            cleanup(level, attacker, control, warded, controlShell, wardedShell);
        }
    }

    /**
     * Fires a real Ice Lance projectile at a warded victim. Both zombies float in place so the
     * shot lines up.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void wardBlocksTheIceLanceShellButNotItsDamage(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie owner = spawnFloatingZombie(helper, level, new BlockPos(4, 3, 8), "ice lance owner");
        Zombie warded = spawnFloatingZombie(helper, level, new BlockPos(9, 3, 8), "ice lance victim");
        // The ward is granted before the projectile exists, so any shell the hit tries to add
        // meets an already-warded body.
        SpiritUnbindingHandler.grantWard(warded);
        IceSwordProjectileEntity sword = new IceSwordProjectileEntity(level, owner);
        sword.setDamage(6.0f);
        // +X points from the owner at x=4 toward the victim at x=9.
        Vec3 direction = new Vec3(1.0, 0.0, 0.0);
        Vec3 spawnPos = IceSwordProjectileEntity.launchPosition(owner, direction);
        sword.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        // The sword is placed at launchPosition before launch, so it starts where a real cast
        // would start it.
        sword.launch(direction);
        GameTestEntityIsolationHooks.markFixture(helper, sword, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(sword), "The Ice Lance projectile must enter the level");
        // Health is read before any ticks pass, so any drop seen in the later runnable comes from
        // the projectile.
        float healthBefore = warded.m_21223_();
        // The checks and cleanup run inside the runnable given to m_177306_ with 6L, not in an
        // outer finally, so the fixtures stay alive until the checks have run.
        helper.m_177306_(6L, () -> {
            try {
                helper.m_246336_(warded.m_21223_() < healthBefore,
                        "The Ice Lance must still land its damage on a warded body");
                // hasIceLanceShell looks for a live Ice-Lance-type shell aimed at this victim, so
                // a shell spawned and then retired does not count.
                helper.m_246336_(!hasIceLanceShell(level, warded)
                                && !IceShellRestraintHandler.isRestrained(warded),
                        "The ward must suppress only the encasing Ice Lance shell");
                helper.m_177412_();
            } finally {
                cleanup(level, owner, warded, sword);
            }
        });
    }

    /**
     * Stages a ward sitting exactly on its expiry boundary. It checks which query removes the row,
     * and that every blocked application works again afterwards.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void expiredWardIsLazilyDroppedAndEveryApplicationReturns(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(4, 3, 8), "expiry attacker");
        Zombie body = spawnZombie(helper, level, new BlockPos(8, 3, 8), "expiring ward body");
        try {
            SpiritUnbindingHandler.grantWard(body);
            helper.m_246336_(!SpiritLockHandler.lockEntity(body),
                    "The ward must be active before the expiry is staged");
            // This moves the ward's end to the current time while keeping its row, so the boundary
            // "until <= now" can be tested.
            SpiritUnbindingHandler.expireWardForGameTest(body);
            helper.m_246336_(SpiritUnbindingHandler.hasWardEntryForGameTest(body),
                    "Staging an expiry must leave the row in place for the lazy sweep to find");
            // wardRemainingTicks must report 0 at the boundary and must not remove the row. Only
            // isWarded below is expected to drop it.
            int remainingAtBoundary = SpiritUnbindingHandler.wardRemainingTicks(body);
            helper.m_246336_(remainingAtBoundary == 0
                            && SpiritUnbindingHandler.hasWardEntryForGameTest(body),
                    "A live row sitting exactly on 'until <= now' must read as 0 remaining ticks, "
                            + "and the read itself must not be what removes it, got " + remainingAtBoundary);
            // isWarded treats "until <= now" as expired and removes the row in the same call, as
            // the next check confirms.
            helper.m_246336_(!SpiritUnbindingHandler.isWarded(body),
                    "An expiry boundary of 'until <= now' must read as expired");
            helper.m_246336_(!SpiritUnbindingHandler.hasWardEntryForGameTest(body),
                    "The expired row must be dropped lazily by the same query");
            // Glacier Burial and Verdant Bind are checked before Spirit Lock. A successful
            // lockEntity leaves the body locked, and cleanup clears that.
            helper.m_246336_(GlacierBurialTargetRules.canApply(level, attacker, body)
                            && VerdantBindHandler.canCastAtTarget(attacker, body),
                    "Freeze and vine applications must return once the ward expires");
            helper.m_246336_(SpiritLockHandler.lockEntity(body),
                    "Spirit Lock must apply normally once the ward expires");
            helper.m_177412_();
        } finally {
            cleanup(level, attacker, body);
        }
    }

    /**
     * Water Prison sits outside the ward and outside the Binding families. The ward is also tied
     * to the living body.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void wardNeverCoversWaterPrisonAndDiesWithTheBody(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie attacker = spawnZombie(helper, level, new BlockPos(4, 3, 8), "water prison caster");
        Zombie warded = spawnZombie(helper, level, new BlockPos(8, 3, 8), "warded prison target");
        try {
            SpiritUnbindingHandler.grantWard(warded);
            // Water Prison's own gate must still admit a warded target.
            helper.m_246336_(WaterPrisonHandler.canCastAtTarget(attacker, warded),
                    "The unbinding ward must not protect against Water Prison");
            helper.m_246336_(!SpiritUnbindingHandler.hasAnyBinding(warded),
                    "Water Prison must not register as a Spirit Unlock binding");

            // 解法是跟着人走的：身子一没，护身符随之作废。
            warded.m_6074_();
            // isWarded must be false for the killed body, not just expired by time.
            helper.m_246336_(!SpiritUnbindingHandler.isWarded(warded),
                    "The ward is body-bound and must die with the body");
            helper.m_177412_();
        } finally {
            cleanup(level, attacker, warded);
        }
    }

    /**
     * Two frozen NPCs; only one has learned Spirit Unlock. trySelfRescue must free that one and
     * leave the other frozen.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = NPC_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void frozenNpcSelfRescuesAndSpiritUnlockPassesTheNpcRestraintGate(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        WanderingCultivatorEntity rescuer = createNpc(helper, level, new BlockPos(4, 3, 8),
                "self-rescuing NPC");
        WanderingCultivatorEntity stranded = createNpc(helper, level, new BlockPos(8, 3, 8),
                "NPC without Spirit Unlock");
        IceShellEntity rescuerShell = IceShellEntity.createPermafrost(level, rescuer, 40);
        IceShellEntity strandedShell = IceShellEntity.createPermafrost(level, stranded, 40);
        try {
            // Only the rescuer is taught Spirit Unlock; the stranded NPC never learns it.
            rescuer.forceLearnSpellForGameTest(Spell.SPIRIT_UNLOCK);
            PermafrostDomainHandler.setTargetStateForGameTest(rescuer, 0, 0, 40);
            PermafrostDomainHandler.setTargetStateForGameTest(stranded, 0, 0, 40);
            // Both carriers are tagged and added before the restraint check, so both NPCs start
            // with a live Permafrost shell.
            for (IceShellEntity carrier : new IceShellEntity[]{rescuerShell, strandedShell}) {
                GameTestEntityIsolationHooks.markFixture(helper, carrier, FIXTURE_TAG);
                helper.m_246336_(level.m_7967_(carrier),
                        "Both NPC Permafrost carriers must enter the level");
            }
            helper.m_246336_(IceShellRestraintHandler.isRestrained(rescuer)
                            && IceShellRestraintHandler.isRestrained(stranded),
                    "Both NPC fixtures must start frozen");

            // 没学过解法的 NPC 必须保持冻结，学过的必须能自救。
            helper.m_246336_(!NpcSpellCaster.trySelfRescue(stranded)
                            && IceShellRestraintHandler.isRestrained(stranded),
                    "An NPC that never learned Spirit Unlock must stay frozen");
            // Qi is read just before the rescue, so the drop checked afterwards can only come from
            // trySelfRescue.
            long qiBefore = rescuer.getCurrentQi();
            helper.m_246336_(NpcSpellCaster.trySelfRescue(rescuer),
                    "A frozen NPC that knows Spirit Unlock must free itself");
            // The rescuer's own carrier must be retired, not just the restraint flag cleared.
            helper.m_246336_(!IceShellRestraintHandler.isRestrained(rescuer)
                            && PermafrostDomainHandler.freezeRemainingTicks(rescuer) == 0
                            && rescuerShell.m_213877_(),
                    "NPC self-rescue must clear the freeze clock and retire its carrier");
            // Only a decrease is checked here, not an exact amount, because the NPC's charge is
            // not computed through the player cost helper.
            helper.m_246336_(SpiritUnbindingHandler.isWarded(rescuer)
                            && rescuer.getCurrentQi() < qiBefore,
                    "NPC self-rescue must spend Qi and grant the same 60-second ward");
            helper.m_177412_();
        } finally {
            SpiritUnbindingHandler.clearWard(rescuer);
            SpiritUnbindingHandler.clearWard(stranded);
            cleanup(level, rescuer, stranded, rescuerShell, strandedShell);
        }
    }

    /**
     * A frozen NPC that knows both Iron Body and Spirit Unlock. castWithOutcome must refuse Iron
     * Body for free and admit Spirit Unlock.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = NPC_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void restrainedNpcDispatchStillAdmitsSpiritUnlockOnly(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        WanderingCultivatorEntity npc = createNpc(helper, level, new BlockPos(6, 3, 8),
                "restrained dispatch NPC");
        IceShellEntity shell = IceShellEntity.createPermafrost(level, npc, 40);
        try {
            npc.forceLearnSpellForGameTest(Spell.SPIRIT_UNLOCK);
            // Iron Body is learned on purpose, so its refusal can only come from the restraint
            // gate, not from the spell being unknown.
            npc.forceLearnSpellForGameTest(Spell.IRON_BODY);
            PermafrostDomainHandler.setTargetStateForGameTest(npc, 0, 0, 40);
            GameTestEntityIsolationHooks.markFixture(helper, shell, FIXTURE_TAG);
            helper.m_246336_(level.m_7967_(shell) && IceShellRestraintHandler.isRestrained(npc),
                    "The dispatch fixture must start frozen");

            // 通行证不是总闸：除它以外，被冻结的 NPC 一律拒施，不付灵力。
            long qiBeforeControl = npc.getCurrentQi();
            // The control cast must fail, leave Qi unchanged and leave the restraint in place. All
            // three together show the gate rejects the cast before charging or acting.
            helper.m_246336_(!NpcSpellCaster.castWithOutcome(npc, Spell.IRON_BODY, null).success()
                            && npc.getCurrentQi() == qiBeforeControl
                            && IceShellRestraintHandler.isRestrained(npc),
                    "A restrained NPC must be refused every spell but Spirit Unlock, free of charge");
            // 此处不给目标：解法作用于自身，必须照样施展成功。
            helper.m_246336_(NpcSpellCaster.castWithOutcome(npc, Spell.SPIRIT_UNLOCK, null).success(),
                    "The NPC cast gate must make its single exception for Spirit Unlock");
            // The single admitted cast must leave the NPC unrestrained, with the freeze clock at
            // zero, the carrier retired and the ward granted.
            helper.m_246336_(!IceShellRestraintHandler.isRestrained(npc)
                            && PermafrostDomainHandler.freezeRemainingTicks(npc) == 0
                            && shell.m_213877_()
                            && SpiritUnbindingHandler.isWarded(npc),
                    "The NPC dispatch branch must dispel its own bindings and take the ward");
            helper.m_177412_();
        } finally {
            SpiritUnbindingHandler.clearWard(npc);
            cleanup(level, npc, shell);
        }
    }

    /**
     * A player's Spirit Lock at a warded zombie under the crosshair. A baseline cast on the
     * unwarded zombie is charged once; the cast on the warded zombie is rejected before any Qi is
     * spent.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void wardedCrosshairBodyRejectsSpiritLockBeforeAnyQiIsSpent(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        ServerPlayer caster = fakePlayer(helper, level, "00000000-0000-0000-0000-000000013025", "SpiritLockWarded",
                new BlockPos(3, 3, 8));
        // This uses the Foundation Building realm and 1200 Qi, not the Mortal default. The check
        // below confirms that 1200 covers the modified lock cost.
        CultivationData data = prepareCaster(helper, caster, Realm.FOUNDATION_BUILDING, 1200L);
        data.learnSpell(Spell.SPIRIT_LOCK);
        Zombie victim = spawnZombie(helper, level, new BlockPos(8, 3, 8), "warded lock victim");
        try {
            long lockCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    caster, Spell.SPIRIT_LOCK, Spell.SPIRIT_LOCK.qiCost());
            helper.m_246336_(data.getCurrentQi() >= lockCost,
                    "The fixture must actually be able to afford Spirit Lock; qi="
                            + data.getCurrentQi() + ", cost=" + lockCost
                            + ", maxQi=" + data.getMaxQi());
            // The victim sits five blocks along +X from the caster, who faces yaw −90, so an
            // unwarded victim must be offered as a lock target.
            helper.m_246336_(SpiritLockHandler.hasLockTarget(caster),
                    "The unwarded victim must be a selectable Spirit Lock target");

            long qiBefore = data.getCurrentQi();
            // The baseline must lock the victim and charge exactly one lock cost. Otherwise the
            // later zero-charge rejection would not be comparable.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.SPIRIT_LOCK)
                            && SpiritLockHandler.isEntityLocked(victim)
                            && data.getCurrentQi() == qiBefore - lockCost,
                    "The unwarded baseline cast must land and be charged exactly once");
            // The lock from the baseline is removed before the ward is granted, so the rejection
            // half starts with an unlocked, warded victim.
            SpiritLockHandler.clearEntityLockEverywhere(victim);

            SpiritUnbindingHandler.grantWard(victim);
            // Qi is refilled because the baseline spent some, so the rejection half starts at the
            // same 1200.
            data.setCurrentQi(1200L);
            long qiBeforeRejection = data.getCurrentQi();
            helper.m_246336_(qiBeforeRejection >= lockCost,
                    "The rejection half must also start able to afford the cast");
            // The target scan must skip the warded body before any cast attempt.
            helper.m_246336_(!SpiritLockHandler.hasLockTarget(caster),
                    "The crosshair scan must not offer a warded body as a lock target");
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.SPIRIT_LOCK),
                    "Spirit Lock on a warded body must fail rather than fizzle after paying");
            // Comparing against the refilled balance shows that nothing was charged and then
            // refunded as a side effect of the cast attempt.
            helper.m_246336_(data.getCurrentQi() == qiBeforeRejection
                            && !SpiritLockHandler.isEntityLocked(victim),
                    "A rejected Spirit Lock must not spend a single point of Qi");
            helper.m_177412_();
        } finally {
            SpiritUnbindingHandler.clearWard(victim);
            cleanup(level, victim);
            resetBody(level, caster);
        }
    }

    /**
     * An NPC's Spirit Lock. The unwarded control must succeed and be charged; the warded target
     * must be refused with the Qi still at exactly 5000.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = NPC_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void npcSpiritLockOnAWardedBodyFailsWithoutSpendingQi(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        // The caster is at x=4, the control at x=8 and the warded target at x=11, so both targets
        // lie along the same row.
        WanderingCultivatorEntity caster = createNpc(helper, level, new BlockPos(4, 3, 8),
                "spirit-locking NPC");
        Zombie control = spawnZombie(helper, level, new BlockPos(8, 3, 8), "unwarded lock control");
        Zombie warded = spawnZombie(helper, level, new BlockPos(11, 3, 8), "warded lock victim");
        try {
            caster.forceLearnSpellForGameTest(Spell.SPIRIT_LOCK);
            long qiBefore = caster.getCurrentQi();
            // Only a decrease in Qi is checked for the control; the exact cost does not matter
            // here.
            helper.m_246336_(NpcSpellCaster.castWithOutcome(caster, Spell.SPIRIT_LOCK, control).success()
                            && SpiritLockHandler.isEntityLocked(control)
                            && caster.getCurrentQi() < qiBefore,
                    "The unwarded control must prove the NPC cast itself is viable and charged");
            // Qi is reset to 5000 out of 5000, so any charge on the refused cast would show up in
            // the exact 5000 check below.
            caster.setCombatQiForGameTest(5000L, 5000L);

            SpiritUnbindingHandler.grantWard(warded);
            // The warded zombie is passed as an explicit target, so the refusal comes from the
            // ward, not from target selection.
            helper.m_246336_(!NpcSpellCaster.castWithOutcome(caster, Spell.SPIRIT_LOCK, warded).success(),
                    "An NPC Spirit Lock aimed at a warded body must be refused");
            helper.m_246336_(caster.getCurrentQi() == 5000L
                            && !SpiritLockHandler.isEntityLocked(warded),
                    "The refusal must happen before the 500-Qi charge, not after it");
            helper.m_177412_();
        } finally {
            SpiritUnbindingHandler.clearWard(warded);
            cleanup(level, caster, control, warded);
        }
    }

    /**
     * An ice-element sword aura hits a warded zombie. Its damage must land, but the Ice Lance
     * shell it would attach must be retired as soon as it is added.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void wardStopsIceSwordAuraAtTheSharedCarrierSeamButNotItsDamage(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie owner = spawnFloatingZombie(helper, level, new BlockPos(4, 3, 8), "ice aura owner");
        Zombie warded = spawnFloatingZombie(helper, level, new BlockPos(9, 3, 8), "ice aura victim");
        // As with the Ice Lance test, the ward is in place before the aura is created.
        SpiritUnbindingHandler.grantWard(warded);
        // 冰属性剑气命中后伤害照常，但它附带的冰壳必须在入场时被回收。
        Vec3 direction = new Vec3(1.0, 0.0, 0.0);
        // The aura starts 0.8 blocks along +X from the point m_146892_ gives for the owner,
        // heading toward the victim five blocks away.
        SwordAuraEntity aura = new SwordAuraEntity(
                level, owner, owner.m_146892_().m_82549_(direction.m_82490_(0.8)), direction, QiElement.ICE);
        GameTestEntityIsolationHooks.markFixture(helper, aura, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(aura), "The sword aura must enter the level");
        float healthBefore = warded.m_21223_();

        // The runnable given to m_177306_ with 10L holds both the checks and the cleanup. This is
        // a larger value than the 6L used in the Ice Lance test.
        helper.m_177306_(10L, () -> {
            try {
                helper.m_246336_(warded.m_21223_() < healthBefore,
                        "The ice sword aura must still land its damage on a warded body");
                // This reuses the same Ice-Lance shell scan, so an aura shell counts only while it
                // is active and aimed at this victim.
                helper.m_246336_(!hasIceLanceShell(level, warded)
                                && !IceShellRestraintHandler.isRestrained(warded),
                        "The admission seam must retire the encasing shell the aura tried to add");
                helper.m_177412_();
            } finally {
                SpiritUnbindingHandler.clearWard(warded);
                cleanup(level, owner, warded, aura);
            }
        });
    }

    /**
     * Tests two ward paths. The water-root meridian seal must be refused on a warded body, and the
     * Permafrost settlement pass must thaw a warded body instead of keeping it frozen.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = WARD_BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void wardBlocksTheMeridianSealAndReleasesThePermafrostSettlement(GameTestHelper helper) {
        ServerLevel level = prepare(helper);
        Zombie control = spawnZombie(helper, level, new BlockPos(8, 3, 8), "unwarded seal control");
        Zombie warded = spawnZombie(helper, level, new BlockPos(11, 3, 8), "warded seal victim");
        try {
            SpiritUnbindingHandler.grantWard(warded);
            // The control is sealed first. Its boolean result and the MERIDIAN_FROZEN check prove
            // the seal works on an unwarded body.
            helper.m_246336_(BuddhaFireLotusExplosionHandler.applyWaterRootMeridianSeal(control)
                            && control.m_21023_(ModEffects.MERIDIAN_FROZEN.get()),
                    "The unwarded control must actually receive the water-root meridian seal");
            helper.m_246336_(!BuddhaFireLotusExplosionHandler.applyWaterRootMeridianSeal(warded)
                            && !warded.m_21023_(ModEffects.MERIDIAN_FROZEN.get()),
                    "A warded body must be refused the meridian seal");

            PermafrostDomainHandler.setTargetStateForGameTest(warded, 0, 0, 40);
            // Reading back exactly 40 confirms the last argument of setTargetStateForGameTest is
            // the freeze clock. It also proves the clock was in place before the settlement ran.
            helper.m_246336_(PermafrostDomainHandler.freezeRemainingTicks(warded) == 40,
                    "The freeze clock fixture must be staged before the settlement runs");
            // One settlement pass over the whole level; a warded body with a running clock must
            // come out at 0 and unrestrained.
            PermafrostDomainHandler.processTargetStates(level);
            helper.m_246336_(PermafrostDomainHandler.freezeRemainingTicks(warded) == 0
                            && !IceShellRestraintHandler.isRestrained(warded),
                    "The settlement pass must thaw a warded body instead of re-sealing it");
            helper.m_177412_();
        } finally {
            SpiritUnbindingHandler.clearWard(warded);
            cleanup(level, control, warded);
        }
    }

    /**
     * Overwrites slot 0 and selects it. Every test uses only this slot, so whatever was equipped
     * there before is discarded.
     */
    private static void select(CultivationData data, Spell spell) {
        data.setEquippedSpellAt(0, spell.id());
        data.setSelectedSpellSlot(0);
    }

    /**
     * Each test calls this first. Purging tagged fixtures before returning the level keeps
     * leftovers from a failed or timed-out test out of the new run.
     */
    private static ServerLevel prepare(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        return helper.m_177100_();
    }

    /**
     * Builds a clean fake player at a local test position, facing +X. Because FakePlayerFactory
     * can return the same player for a profile, the player is scrubbed of inventory, effects,
     * freeze, lock, ward and Permafrost state before use.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level,
                                           String uuid, String name, BlockPos localPos) {
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(uuid), name));
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_146917_(0);
        // Health is set to the value from m_21233_, so earlier damage does not carry over.
        player.m_21153_(player.m_21233_());
        SpiritLockHandler.clearEntityLockEverywhere(player);
        SpiritUnbindingHandler.clearWard(player);
        PermafrostDomainHandler.clearTargetForGameTest(player);
        // The player is tagged before it is positioned, so purgeFixture can find it even if a
        // later step throws.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);

        BlockPos pos = helper.m_177449_(localPos);
        // Adding 0.5 to x and z centers the player on the block. A yaw of −90 faces +X, where
        // every target in these tests sits.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, -90.0f, 0.0f);
        player.m_5616_(-90.0f);
        player.m_5618_(-90.0f);
        return player;
    }

    /**
     * Defaults to the Mortal realm; only the warded Spirit Lock test asks for a different realm.
     */
    private static CultivationData prepareCaster(GameTestHelper helper, ServerPlayer player, long currentQi) {
        return prepareCaster(helper, player, Realm.MORTAL, currentQi);
    }

    /**
     * Resets the caster's cultivation profile so the cost multiplier and spell checks start from
     * the same baseline each run, then teaches Spirit Unlock. Missing cultivation data is reported
     * to the helper and then thrown, so the test cannot continue with null.
     */
    private static CultivationData prepareCaster(GameTestHelper helper, ServerPlayer player,
                                                 Realm realm, long currentQi) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("The Spirit Unlock fake caster must own cultivation data");
            throw new IllegalStateException("Missing fake-player cultivation data");
        }
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setAttrSpellPower(0);
        data.setSoulState(false);
        data.setRealm(realm);
        data.setCurrentQi(currentQi);
        // learnSpell is followed by a hasSpell check, so a cast that fails later because the spell
        // was never learned is caught here.
        data.learnSpell(Spell.SPIRIT_UNLOCK);
        helper.m_246336_(data.hasSpell(Spell.SPIRIT_UNLOCK),
                "The Spirit Unlock fake caster must know the spell it is about to cast");
        return data;
    }

    /**
     * Creates a zombie at the block-center position for the local coordinates, tags it and adds it
     * to the level. A failed add is reported through the label.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level,
                                      BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        BlockPos absolute = helper.m_177449_(localPos);
        Vec3 spawn = Vec3.m_82539_(absolute);
        zombie.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0f, 0.0f);
        // Regular zombies are created with false here; spawnFloatingZombie then switches to true.
        zombie.m_21557_(false);
        zombie.m_20095_();
        GameTestEntityIsolationHooks.markFixture(helper, zombie, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(zombie), label + " spawn must commit");
        return zombie;
    }

    private static Zombie spawnFloatingZombie(GameTestHelper helper, ServerLevel level,
                                              BlockPos localPos, String label) {
        Zombie zombie = spawnZombie(helper, level, localPos, label);
        // 停用 AI 并取消重力，让目标悬在原地挨打。
        zombie.m_21557_(true);
        zombie.m_20242_(true);
        return zombie;
    }

    /**
     * Builds a Qi Refining NPC with 5000 out of 5000 combat Qi, marked ephemeral for game tests
     * and tagged, at a block-centered position. Creation failure is reported and thrown, as in
     * prepareCaster.
     */
    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
                                                       BlockPos localPos, String label) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Expected " + label + " to be creatable");
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.setCombatQiForGameTest(5000L, 5000L);
        // This matches the value spawnFloatingZombie uses, so these NPCs stay in place while their
        // casts are driven directly.
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), label + " spawn must commit");
        return npc;
    }

    /**
     * Scans every entity m_8583_ returns for an active Ice-Lance shell whose target UUID matches
     * the given body. It returns on the first match and returns false for an empty level or no
     * match.
     */
    private static boolean hasIceLanceShell(ServerLevel level, LivingEntity target) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof IceShellEntity shell
                    && shell.isActiveShell()
                    && shell.isIceLanceShell()
                    && target.m_20148_().equals(shell.targetUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes every kind of staging these tests apply: ward, spirit lock, Permafrost clock,
     * ice-shell restraint, meridian seal effect and the m_146917_ value. Each call clears one of
     * these independently of the others.
     */
    private static void resetBody(ServerLevel level, LivingEntity body) {
        SpiritUnbindingHandler.clearWard(body);
        SpiritLockHandler.clearEntityLockEverywhere(body);
        PermafrostDomainHandler.clearTargetForGameTest(body);
        IceShellRestraintHandler.clearTargetForGameTest(level, body);
        body.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
        body.m_146917_(0);
    }

    /**
     * For each living entity, resets its body state and discards Verdant Bind and Water Prison
     * bindings targeting its UUID. Then every non-null entity not already retired is passed to
     * m_146870_. Null entries and already-retired carriers are skipped, so cleanup can be called
     * safely on a partly failed fixture.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                resetBody(level, living);
                VerdantBindHandler.discardBindingsForTarget(level, living.m_20148_());
                WaterPrisonHandler.discardPrisonsForTarget(level, living.m_20148_());
            }
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }
}
