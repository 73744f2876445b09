/*
 * Runs five server-side game tests in one batch on a shared empty template. Four cover the ice
 * shell restraint: how long it holds, how the pendant proc and Frost Mirror Armor react to it, and
 * a cure racing the restraint tick; the fifth covers the Clear Mind cleanse on an NPC. Each test
 * builds its own zombie, fake player or NPC, checks conditions through the helper with a failure
 * message, and ends in pass. Tests with delayed checks share one cleanup runnable, which the
 * synchronous catch and every delayed callback both run, because a callback executes after the
 * method has returned and its failures cannot reach the outer catch.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSourceView;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DeferredServerTickQueue;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 游戏测试：寒冰剑冰壳四秒后自行解除、出尘坠的触发花在减益上、冰霜镜甲拒绝冰壳、
 * 驱散与束缚 tick 竞争后不留冻结图标、清心咒同时清除原版冰冻。
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class Batch1624GameTests {

    /**
     * Shared by all five test annotations, alongside TEMPLATE, so every test uses the same batch
     * and structure name.
     */
    private static final String BATCH = "batch1624";

    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Private constructor, since the class only holds static test methods and pass.
     */
    private Batch1624GameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 140)
    public static void iceLanceShellHoldsFourSecondsThenReleasesOnItsOwn(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie target = PermafrostDomainGameTestFixtures.zombie(
                helper, level, new BlockPos(4, 3, 4), "ice lance duration target");
        // The shell is built around the target but not yet admitted; adding it to the level below
        // is what puts the target under restraint.
        IceShellEntity shell = new IceShellEntity(level, target);
        // One cleanup for every exit path: it drops the restraint runtime and removes the target.
        // It removes the shell only while its own state check does not yet report it gone, because
        // a natural release already takes the shell away.
        Runnable cleanup = () -> {
            IceShellRestraintHandler.clearTargetRuntime(level, target);
            target.m_146870_();
            if (!shell.m_213877_()) {
                shell.m_146870_();
            }
        };
        try {
            helper.m_246336_(level.m_7967_(shell), "The ice shell must enter the level");
            // Admission alone must restrain the target, before any delayed tick has run.
            helper.m_246336_(IceShellRestraintHandler.isRestrained(target),
                    "An admitted Ice Lance shell must restrain its target");
            helper.m_246336_(shell.durationTicks() == 80,
                    "\u5bd2\u51b0\u528d freezes for 80 ticks (4 s); duration=" + shell.durationTicks());

            // With 20 ticks to a second, 80 ticks is the 4 s in the message above; the checks at
            // 70 and 90 sit ten ticks either side of that duration.
            helper.m_177306_(70L, () -> {
                try {
                    // 3.5 秒时身体仍被冰壳封存。
                    helper.m_246336_(IceShellRestraintHandler.isRestrained(target)
                            && !shell.m_213877_(), "At 3.5 s the body is still encased");
                } catch (RuntimeException failure) {
                    // Cleanup runs, and then the failure is rethrown, so the test still fails and
                    // the zombie and shell do not stay in the level.
                    cleanup.run();
                    throw failure;
                }
            });
            // At 90 the restraint, the shell and the FROZEN effect must all be gone, while the two
            // vanilla effects that the message calls slow and blind must still be present.
            helper.m_177306_(90L, () -> {
                try {
                    // 4.5 秒时冰壳已自行解除，冻结图标也随之消失。
                    helper.m_246336_(!IceShellRestraintHandler.isRestrained(target)
                            && shell.m_213877_()
                            && !target.m_21023_(ModEffects.FROZEN.get()),
                            "At 4.5 s the shell has released on its own (1623 held for 5 s);"
                                    + " restrained=" + IceShellRestraintHandler.isRestrained(target));
                    // 自然解除后仍留有缓慢与失明。
                    helper.m_246336_(target.m_21023_(MobEffects.f_19597_)
                            && target.m_21023_(MobEffects.f_19610_),
                            "A natural release still leaves the 5 s slow/blind linger");
                    pass(helper, "icelanceshellholdsfoursecondsthenreleasesonitsown");
                } finally {
                    // Uses finally, not catch, because this is the test's last callback and
                    // cleanup must run whether its checks passed or failed.
                    cleanup.run();
                }
            });
        } catch (RuntimeException failure) {
            // Catches failures in the synchronous checks; the delayed callbacks carry their own
            // cleanup.
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Wearing the pendant must not block the shell. The pendant's proc must be spent removing the
     * shell's Slowness, and the FROZEN effect must stay.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void clearHeartPendantSpendsItsProcOnTheDebuffNotOnTheFrozenMirror(GameTestHelper helper) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(helper);
        ServerPlayer wearer = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000162401", "Pendant1624",
                new BlockPos(4, 3, 7), 0.0F);
        // A one-element array, because the shell is created inside try but the finally block must
        // still reach it; null means no shell was built.
        IceShellEntity[] shellRef = {null};
        try {
            CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(helper, wearer, 100L);
            // Puts a fresh pendant into equipment slot 4; the accessory lookup below shows that
            // this slot is read as a worn accessory.
            data.setEquipmentSlotCopy(4, new ItemStack(ModItems.CLEAR_HEART_PENDANT.get()));
            // Clearing the wearer's proc cooldowns first lets the readiness precondition hold
            // whatever earlier tests did; the finally block clears them again.
            EquipmentProcCooldowns.clearOwnerForGameTest(wearer);
            ItemStack worn = EquipmentSourceView.findAccessory(wearer, AccessoryEffect.CLEAR_HEART);
            // Both parts must hold, a found stack and a ready proc, or the later check that the
            // proc was spent would prove nothing.
            helper.m_246336_(!worn.m_41619_() && EquipmentProcCooldowns.isReady(
                            wearer, worn, AccessoryEffect.CLEAR_HEART),
                    "precondition: the pendant is worn in an accessory slot and its proc is ready");

            IceShellEntity shell = new IceShellEntity(level, wearer);
            shellRef[0] = shell;
            // Adding the shell must succeed and restrain the wearer even with the pendant worn.
            helper.m_246336_(level.m_7967_(shell) && IceShellRestraintHandler.isRestrained(wearer),
                    "precondition: the pendant does not stop the encasing itself");
            helper.m_246336_(wearer.m_21023_(ModEffects.FROZEN.get()),
                    "The FROZEN icon must show at once on a pendant wearer (1623 denied it)");
            // Slowness absent and the proc no longer ready together show the proc went to the
            // debuff, while the FROZEN effect checked just above stayed.
            helper.m_246336_(!wearer.m_21023_(MobEffects.f_19597_)
                            && !EquipmentProcCooldowns.isReady(wearer, worn, AccessoryEffect.CLEAR_HEART),
                    "The proc went to the shell's Slowness, not to the mirror;"
                            + " slow=" + wearer.m_21023_(MobEffects.f_19597_));
            pass(helper, "clearheartpendantspendsitsproconthedebuffnotonthefrozenmirror");
        } finally {
            // Teardown order: restraint runtime, then the shell if still present, then the proc
            // cooldowns, then the fake player.
            IceShellRestraintHandler.clearTargetRuntime(level, wearer);
            if (shellRef[0] != null && !shellRef[0].m_213877_()) {
                shellRef[0].m_146870_();
            }
            EquipmentProcCooldowns.clearOwnerForGameTest(wearer);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(level, wearer);
        }
    }

    /**
     * With Frost Mirror Armor active, the shell must be refused outright: shell gone, no
     * restraint, no FROZEN effect, and the armor still up.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void frostMirrorArmorRefusesTheIceLanceShell(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000162402", "FrostGate1624",
                new BlockPos(5, 3, 7), 0.0F);
        // Both refs start null, so the finally block can tell whether the cast and the shell were
        // reached before a failure.
        FrostMirrorArmorEntity[] armorRef = {null};
        IceShellEntity[] shellRef = {null};
        try {
            FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, owner, 200L, Spell.FROST_MIRROR_ARMOR);
            // requireCast returns the armor entity, which is kept for removal in finally if it is
            // still present.
            armorRef[0] = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
            helper.m_246336_(FrostMirrorArmorHandler.isActive(owner),
                    "precondition: the armor is up");

            IceShellEntity shell = new IceShellEntity(level, owner);
            shellRef[0] = shell;
            // The result of adding the shell is not checked on its own; the refusal is judged from
            // the shell's and the owner's state right after.
            level.m_7967_(shell);
            // 镜甲生效时冰壳被拒绝，身上也不得出现冻结图标。
            helper.m_246336_(shell.m_213877_()
                            && !IceShellRestraintHandler.isRestrained(owner)
                            && !owner.m_21023_(ModEffects.FROZEN.get()),
                    "An active Frost Mirror Armor refuses the Ice Lance shell"
                            + " (1623 encased the wearer with no status effect);"
                            + " restrained=" + IceShellRestraintHandler.isRestrained(owner));
            helper.m_246336_(FrostMirrorArmorHandler.isActive(owner),
                    "The refusal leaves the armor untouched");
            pass(helper, "frostmirrorarmorrefusestheicelanceshell");
        } finally {
            IceShellRestraintHandler.clearTargetRuntime(level, owner);
            if (shellRef[0] != null && !shellRef[0].m_213877_()) {
                shellRef[0].m_146870_();
            }
            // Player cleanup runs first; the armor entity is removed after it, and only if it is
            // still present.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (armorRef[0] != null && !armorRef[0].m_213877_()) {
                armorRef[0].m_146870_();
            }
        }
    }

    /**
     * A queued cure removes the FROZEN effect and the restraint tick puts it back on the
     * still-held body; by tick 2 the shell must be released with no FROZEN effect left.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 60)
    public static void aCureThatRacesTheRestraintTickLeavesNoStaleFrozenIcon(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie target = PermafrostDomainGameTestFixtures.zombie(
                helper, level, new BlockPos(4, 3, 9), "stale icon target");
        IceShellEntity shell = new IceShellEntity(level, target);
        // A one-element array, because the queued lambda writes the cure result and a lambda may
        // only capture effectively final locals.
        boolean[] cured = {false};
        Runnable cleanup = () -> {
            IceShellRestraintHandler.clearTargetRuntime(level, target);
            target.m_146870_();
            if (!shell.m_213877_()) {
                shell.m_146870_();
            }
        };
        try {
            helper.m_246336_(level.m_7967_(shell)
                            && IceShellRestraintHandler.isRestrained(target)
                            && target.m_21023_(ModEffects.FROZEN.get()),
                    "precondition: encased and mirrored");

            // 在延迟队列中驱散冻结图标，与束缚 tick 形成竞争。
            DeferredServerTickQueue.schedule(() ->
                    cured[0] = target.m_21195_(ModEffects.FROZEN.get()));

            // Tick 1 checks the middle of the race; the tick 2 callback checks the end state.
            helper.m_177306_(1L, () -> {
                try {
                    // 队列中的驱散已执行，但束缚 tick 又给仍被封存的身体挂回了冻结图标。
                    helper.m_246336_(cured[0], "harness: the queued cure must have removed the mirror");
                    // This proves the race happened: the effect was removed and then restored
                    // while the restraint still held.
                    helper.m_246336_(IceShellRestraintHandler.isRestrained(target)
                                    && target.m_21023_(ModEffects.FROZEN.get()),
                            "precondition: the restraint tick re-mirrored the still-held body"
                            + " ahead of the dispel");
                } catch (RuntimeException failure) {
                    cleanup.run();
                    throw failure;
                }
            });
            helper.m_177306_(2L, () -> {
                try {
                    // The cure must still end the restraint within the same tick, even though the
                    // effect was put back.
                    helper.m_246336_(!IceShellRestraintHandler.isRestrained(target) && shell.m_213877_(),
                            "The cure still releases the shell at tick end");
                    helper.m_246336_(!target.m_21023_(ModEffects.FROZEN.get()),
                            "A freed body carries no stale FROZEN icon"
                                    + " (1623 left the re-added mirror for 30 ticks)");
                    pass(helper, "acurethatracestherestrainttickleavesnostalefrozenicon");
                } finally {
                    // Final callback, so cleanup runs in finally whether these checks pass or
                    // fail.
                    cleanup.run();
                }
            });
        } catch (RuntimeException failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Clear Mind on an NPC must remove the poison and the fire and also reset the vanilla frozen
     * counter.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void clearMindAlsoShakesOffVanillaFrost(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        // The NPC is created with the Clear Mind spell and a Golden Core realm, through the armor
        // test fixtures.
        WanderingCultivatorEntity npc = FrostMirrorArmorGameTestFixtures.createNpc(
                helper, level, new BlockPos(4, 3, 4), "frosted npc",
                Realm.GOLDEN_CORE, 5000L, Spell.CLEAR_MIND);
        try {
            // The three setup calls produce the frosted, burning and poisoned states that the
            // precondition names; the 300 is read back exactly.
            npc.m_146917_(300);
            npc.m_7311_(80);
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100));
            helper.m_246336_(npc.m_146888_() == 300
                            && npc.m_20094_() > 0
                            && npc.m_21023_(MobEffects.f_19614_),
                    "precondition: frosted, burning and poisoned");

            // Returns how many effects were removed; the check only needs at least one, so the
            // exact count is not fixed.
            int removed = NpcSpellCaster.clearHarmfulEffects(npc);
            helper.m_246336_(removed >= 1
                            && !npc.m_21023_(MobEffects.f_19614_)
                            && npc.m_20094_() <= 0,
                    "Clear Mind still removes the debuff and the fire; removed=" + removed);
            // The frozen counter must drop from the 300 set above to exactly 0, not merely lower.
            helper.m_246336_(npc.m_146888_() == 0,
                    "Clear Mind also shakes off vanilla frost"
                            + " (1623 left ticksFrozen=300); ticksFrozen=" + npc.m_146888_());
            pass(helper, "clearmindalsoshakesoffvanillafrost");
        } finally {
            // Only the NPC needs removing, since this test creates no shell or player.
            npc.m_146870_();
        }
    }

    /**
     * Every test reaches pass only after all of its checks hold.
     */
    private static void pass(GameTestHelper helper, String name) {
        // Logs a VERIFIED_TEST_PASS line with the lowercase test name, then calls the helper.
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        helper.m_177412_();
    }
}
