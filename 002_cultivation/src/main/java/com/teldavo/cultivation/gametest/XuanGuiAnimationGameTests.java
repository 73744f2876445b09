/*
 * Checks the Xuan Gui entity's contract in a single game test on the empty sect cleanup template.
 * It compares the thirteen animation tracks against a fixed list of names, durations, looping and
 * overlay flags, and confirms that each track has its own AnimationState that stays inactive on
 * the server. It also checks the Spirit Shell start-tick arithmetic, a REST transition driven by
 * manual ticks, water movement, the absence of client references in the entity's bytecode, the
 * sound overrides and the non-breeding rules. The REST helper runs the client controller bytecode
 * check as its last step.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.XuanGuiEntity;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuanGuiAnimationGameTests {
    /**
     * Template and batch names used by the annotation on the single test method.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "xuanGuiBatch";

    private XuanGuiAnimationGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 40)
    public static void animationSoundMobilityAndDedicatedServerContractsAreComplete(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        XuanGuiEntity xuanGui = XuanGuiGameTestSupport.requireXuanGui(level);

        // Arrays.equals compares by position, so reordering the enum constants fails this check
        // even when every name is still present.
        String[] expectedNames = {"IDLE", "WALK", "SPRINT", "CHARGE_IMPACT", "BITE", "SLAM", "SWIM",
                "REST", "RETRACT", "EMERGE", "HURT", "DEATH", "SPIRIT_SHELL"};
        helper.m_246336_(Arrays.equals(
                        Arrays.stream(XuanGuiEntity.AnimationTrack.values()).map(Enum::name).toArray(String[]::new),
                        expectedNames)
                        && XuanGuiEntity.AnimationTrack.values().length == 13
                        && XuanGuiEntity.AnimationTrack.RETRACT.durationTicks() == 9
                        && !XuanGuiEntity.AnimationTrack.RETRACT.looping()
                        && XuanGuiEntity.AnimationTrack.SPIRIT_SHELL.durationTicks() == 60
                        && XuanGuiEntity.AnimationTrack.SPIRIT_SHELL.looping()
                        && XuanGuiEntity.AnimationTrack.SPIRIT_SHELL.overlay()
                        && !XuanGuiEntity.AnimationTrack.DEATH.overlay(),
                "The model-facing thirteen-track names, timings and overlay facts must not drift");

        // The map compares keys by reference, so two tracks that return the same AnimationState
        // object collapse into one entry and the size check below drops under 13.
        Map<AnimationState, Boolean> identities = new IdentityHashMap<>();
        for (XuanGuiEntity.AnimationTrack track : XuanGuiEntity.AnimationTrack.values()) {
            identities.put(xuanGui.animationState(track), Boolean.TRUE);
            helper.m_246336_(!xuanGui.animationState(track).m_216984_(),
                    "Dedicated-server animation holders must remain inert: " + track);
        }
        helper.m_246336_(identities.size() == 13,
                "Every animation track must own one distinct AnimationState");

        // The three cases fit start equals current tick minus (60 minus remaining): 200 minus 0 is
        // 200, 200 minus 21 is 179, and 200 minus 60 is 140, where 60 is SPIRIT_SHELL's duration.
        helper.m_246336_(XuanGuiEntity.shellAnimationStartTickForRemaining(200, 60) == 200
                        && XuanGuiEntity.shellAnimationStartTickForRemaining(200, 39) == 179
                        && XuanGuiEntity.shellAnimationStartTickForRemaining(200, 0) == 140,
                "Late-tracked Spirit Shell must backfill its phase from synchronized remaining time");
        assertServerAuthoritativeRest(helper, level, xuanGui);
        XuanGuiGameTestSupport.assertActualWaterTravelMotion(helper);

        // Latin-1 maps each byte to exactly one char, so a plain substring search finds internal
        // class names such as net/minecraft/client in the class file's constant pool.
        String bytecode = XuanGuiGameTestSupport.classBytesAsLatin1(XuanGuiEntity.class);
        helper.m_246336_(!bytecode.contains("net/minecraft/client") && !level.f_46443_,
                "Common XuanGuiEntity bytecode must load without any client-only linkage");
        assertVanillaSoundSurface();
        helper.m_246336_(xuanGui.m_6040_() && !xuanGui.m_6063_() && xuanGui.m_6094_()
                        && !xuanGui.m_6898_(new ItemStack(Items.f_41867_))
                        && !xuanGui.m_5957_() && !xuanGui.m_7848_(xuanGui)
                        && xuanGui.m_142606_(level, xuanGui) == null,
                "Xuan Gui must be amphibious, collidable and permanently non-breeding");

        xuanGui.m_146870_();
        helper.m_177412_();
    }

    private static void assertServerAuthoritativeRest(
            GameTestHelper helper, ServerLevel level, XuanGuiEntity xuanGui) {
        // The entity is placed at relative position (2, 2, 2), and the fixture is checked before
        // any manual ticking starts.
        XuanGuiGameTestSupport.placeAndMark(helper, xuanGui, new BlockPos(2, 2, 2));
        XuanGuiGameTestSupport.assertSafeManualTickFixture(helper, level, xuanGui, "REST fixture");
        xuanGui.m_21557_(true);
        xuanGui.m_20242_(true);
        xuanGui.m_20256_(Vec3.f_82478_);

        // The sequence is captured before ticking so that entering REST can be checked as an
        // increase of exactly one.
        int sequenceBefore = xuanGui.primaryAnimationSequence();
        // 199 ticks leaves the idle counter one short of the 200-tick threshold, so the single
        // tick that follows is the one that must switch to REST.
        XuanGuiGameTestSupport.tickManually(xuanGui, 199);
        helper.m_246336_(xuanGui.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.IDLE
                        && xuanGui.stationaryIdleTicks() == 199,
                "Stationary server idle must not enter REST before the exact threshold");

        // The 200th idle tick must set REST, raise the sequence by one and record the level's
        // current game time as the track's start.
        xuanGui.m_8119_();
        int restSequence = xuanGui.primaryAnimationSequence();
        helper.m_246336_(xuanGui.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.REST
                        && xuanGui.stationaryIdleTicks() == 200
                        && restSequence == sequenceBefore + 1
                        && xuanGui.primaryAnimationStartGameTime() == level.m_46467_(),
                "REST must publish one server-authored primary-track sequence and epoch");

        // A null result is turned into an AssertionError, so fixture setup fails with a clear
        // message rather than a NullPointerException.
        Zombie target = EntityType.f_20501_.m_20615_(level);
        if (target == null) {
            throw new AssertionError("Could not create REST activity target");
        }
        // The finally block removes the zombie and clears the target even when the check fails, so
        // no stray mob or target outlives the test.
        try {
            xuanGui.m_6710_(target);
            // One tick with a target set must reset the idle counter to 0 and publish IDLE as a
            // further sequence step, restSequence plus one.
            xuanGui.m_8119_();
            helper.m_246336_(xuanGui.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.IDLE
                            && xuanGui.stationaryIdleTicks() == 0
                            && xuanGui.primaryAnimationSequence() == restSequence + 1,
                    "Target activity must reset synchronized REST to IDLE immediately");
        } finally {
            target.m_146870_();
            xuanGui.m_6710_(null);
        }

        assertClientRestHasNoUnsyncedIdleDependency(helper);
    }

    private static void assertClientRestHasNoUnsyncedIdleDependency(GameTestHelper helper) {
        try {
            // The controller is looked up by its string name, and a ClassNotFoundException is
            // rethrown as an AssertionError that names the missing controller.
            Class<?> animationController = Class.forName(
                    "com.teldavo.cultivation.entity.XuanGuiAnimationController");
            String bytecode = XuanGuiGameTestSupport.classBytesAsLatin1(animationController);
            // Mob.noActionTime is not synchronized to clients, so any
            // reference to getNoActionTime() in client animation selection
            // would let client and server REST diverge.
            helper.m_246336_(!bytecode.contains("getNoActionTime"),
                    "Client REST selection must never depend on unsynchronized Mob.noActionTime");
        } catch (ClassNotFoundException exception) {
            throw new AssertionError("Missing Xuan Gui animation controller", exception);
        }
    }

    /**
     * getDeclaredMethod only finds methods declared on XuanGuiEntity itself with exactly these
     * parameter types, so an inherited implementation or a different signature does not satisfy
     * the check.
     */
    private static void assertVanillaSoundSurface() {
        try {
            // Ambient, hurt, death, swim and step sounds must each be
            // overridden; missing any one of them fails the test.
            XuanGuiEntity.class.getDeclaredMethod("getAmbientSound");
            XuanGuiEntity.class.getDeclaredMethod("getHurtSound", DamageSource.class);
            XuanGuiEntity.class.getDeclaredMethod("getDeathSound");
            XuanGuiEntity.class.getDeclaredMethod("getSwimSound");
            XuanGuiEntity.class.getDeclaredMethod("playStepSound", BlockPos.class, BlockState.class);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(
                    "Xuan Gui must override its complete vanilla sound surface", exception);
        }
    }
}
