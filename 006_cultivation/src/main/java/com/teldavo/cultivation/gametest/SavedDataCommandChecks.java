/*
 * Game-test checks that drive real server commands and lifecycle hooks against SavedDataProbe
 * instances owned by SavedDataAsyncFixture, then reread the files to see what was on disk when
 * each call returned. Most checks hold a probe's writer on a CountDownLatch and start an observer
 * thread. That thread inspects files while the server thread is still inside the command, and it
 * always releases the latch in a finally block. Command output is captured by Feedback, a
 * CommandSource that records every translation key it receives. Each check runs inside
 * try-with-resources so fixture cleanup finishes before the closing helper.m_177412_ call.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.AsyncSavedData;
import com.teldavo.cultivation.util.ExplicitSavedDataSave;
import com.teldavo.cultivation.util.NbtPayloadEquality;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Real command-system and delivery-completion probes for the async save gate. */
final class SavedDataCommandChecks {
    /**
     * The class holds only static checks, so this private constructor just prevents instances.
     */
    private SavedDataCommandChecks() {
    }

    /**
     * Gives three probes a verified value-1 image, queues a blocked older write for each, and then
     * raises them to value 2. It runs commandText and checks that the command returned only after
     * every file held value 2. It also checks the explicit-save state around the tick END. When
     * commandText starts with "/execute", the late-END check runs as well.
     */
    static void latestGenerations(GameTestHelper helper, String commandText) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        List<SavedDataProbe> datasets = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // One latch is shared by all three probes, so a single countDown releases every blocked
        // writer.
        CountDownLatch blocker = fixture.blocker();
        // Its count is one, so the observer goes ahead as soon as any probe first counts it down
        // through capturedSignal.
        CountDownLatch allCaptured = new CountDownLatch(1);
        for (int index = 0; index < 3; index++) {
            SavedDataProbe data = fixture.own(new SavedDataProbe());
            File file = fixture.install(data);
            datasets.add(data);
            files.add(file);
            data.value = 1;
            data.m_77762_();
            // Each file gets a durable value-1 baseline, which the observer later requires to be
            // unchanged while writers are blocked.
            helper.m_246336_(data.flushSavedData(file), "Initial image must exist");
        }
        for (int index = 0; index < datasets.size(); index++) {
            SavedDataProbe data = datasets.get(index);
            // block is set before m_77757_, so the write queued on the next lines stalls on
            // blocker, leaving an older image pending while value moves to 2.
            data.block = blocker;
            data.m_77762_();
            data.m_77757_(files.get(index));
            data.value = 2;
            data.m_77762_();
            // This is attached only after the blocked write was queued, so it can only be tripped
            // by captures made during the command.
            data.capturedSignal = allCaptured;
        }
        AtomicBoolean commandDelivered = new AtomicBoolean();
        AtomicReference<Throwable> observerFailure = new AtomicReference<>();
        // The observer waits up to 5 s for a capture, fails if the command has already returned,
        // and checks that no file has left value 1. Its finally releases blocker even after an
        // assertion, so the server thread cannot stay stuck.
        fixture.observe(new Thread(() -> {
            try {
                if (!allCaptured.await(5L, TimeUnit.SECONDS)) {
                    throw new AssertionError("Explicit save skipped capture while an older image was pending");
                }
                if (commandDelivered.get()) {
                    throw new AssertionError("Command returned while writer remained blocked");
                }
                for (File file : files) {
                    if (readData(file).m_128451_("value") != 1) {
                        throw new AssertionError("Blocked writer changed the fixture's old durable image");
                    }
                }
            } catch (Throwable error) {
                observerFailure.set(error);
            } finally {
                blocker.countDown();
            }
        }, "saved-data-command-observer"));

        Feedback feedback = new Feedback();
        int result;
        try {
            // commandDelivered is set in finally so the observer sees the command as returned even
            // when it throws.
            result = command(helper, commandText, feedback);
        } finally {
            commandDelivered.set(true);
        }
        // An assertion thrown on the observer thread would not reach the game test, so it is
        // stored and reported here instead.
        helper.m_246336_(observerFailure.get() == null,
                "Blocked observer: " + observerFailure.get());
        helper.m_246336_(result == 1 && feedback.has("commands.save.success"),
                "Real save-all must succeed only after all images verify");
        for (int index = 0; index < datasets.size(); index++) {
            helper.m_246336_(readData(files.get(index)).m_128451_("value") == 2
                            && !datasets.get(index).m_77764_(),
                    "Every latest generation must be durable when command success is delivered");
        }
        // The explicit state must outlive the command itself. A synthetic END ServerTickEvent for
        // this server is passed straight to endCommandTick, and after that isActive must be false.
        helper.m_246336_(ExplicitSavedDataSave.isActive(helper.m_177100_().m_7654_()),
                "The explicit boundary must remain active through this command tick");
        ExplicitSavedDataSave.endCommandTick(new TickEvent.ServerTickEvent(
                TickEvent.Phase.END, () -> true, helper.m_177100_().m_7654_()));
        helper.m_246336_(!ExplicitSavedDataSave.isActive(helper.m_177100_().m_7654_()),
                "The same tick END must clear explicit saving for subsequent autosaves");
        if (commandText.startsWith("/execute")) {
            lateEndCommandCannotSynchronizeNextTick(helper, fixture, datasets.get(0),
                    files.get(0));
        }
        // Closing explicitly lets hasInstalledCacheEntries be checked. The try-with-resources then
        // closes the fixture a second time on this path.
        fixture.close();
        helper.m_246336_(!fixture.hasInstalledCacheEntries(),
                "Command fixture cleanup must remove every cache key, including null entries");
        }
        helper.m_177412_();
    }

    /** A delayed command END must never later make an autosave safe. */
    private static void lateEndCommandCannotSynchronizeNextTick(GameTestHelper helper,
            SavedDataAsyncFixture fixture, SavedDataProbe data, File file) {
        // It runs its own save-all first, so explicit mode is active at the tick read below. The
        // rest of the method moves the server to the next tick and checks that this older state no
        // longer counts.
        MinecraftServer server = helper.m_177100_().m_7654_();
        helper.m_246336_(command(helper, "/save-all", new Feedback()) == 1
                        && ExplicitSavedDataSave.isActive(server),
                "A late END command must still establish its own durability boundary");
        // Kept so the finally block can write it back into f_129766_.
        int delayedTick = server.m_129921_();
        CountDownLatch blocker = fixture.blocker();
        CountDownLatch explicitSaveDone = new CountDownLatch(1);
        // Rescue thread: it waits up to 5 s for explicitSaveDone and then releases blocker. If
        // m_77757_ below did wait on the blocked writer, the server thread is freed instead of
        // hanging.
        fixture.observe(new Thread(() -> {
            try {
                explicitSaveDone.await(5L, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } finally {
                blocker.countDown();
            }
        }, "saved-data-late-end-rescue"));
        try {
            // Writes one past the value read from m_129921_ into private field f_129766_ by
            // reflection, and then expects isActive to report false.
            ObfuscationReflectionHelper.setPrivateValue(MinecraftServer.class, server,
                    delayedTick + 1, "f_129766_");
            helper.m_246336_(!ExplicitSavedDataSave.isActive(server),
                    "A stale explicit generation must be inactive on the next server tick");
            data.block = blocker;
            data.m_77762_();
            // Passing requires m_77757_ to return in under 250 ms with a save still pending, so
            // the call only queued the write while the writer stayed blocked.
            long enqueueStart = System.nanoTime();
            data.m_77757_(file);
            helper.m_246336_(System.nanoTime() - enqueueStart < TimeUnit.MILLISECONDS.toNanos(250L)
                            && data.hasPendingSaveForGameTest(),
                    "Next-tick autosave must queue without waiting for a blocked writer");
        } finally {
            // Both latches are counted down and f_129766_ is restored even when an assertion
            // fails, so later ticks see the real value.
            explicitSaveDone.countDown();
            blocker.countDown();
            ObfuscationReflectionHelper.setPrivateValue(MinecraftServer.class, server, delayedTick,
                    "f_129766_");
        }
    }

    /**
     * First checks that Feedback finds the failure key inside a message sent through m_81352_. It
     * then makes a save-all flush fail, checks result 0 with the old image intact, removes the
     * obstacle and expects an immediate successful retry.
     */
    static void failureAndRetry(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        Feedback styledFailure = new Feedback();
        helper.m_177100_().m_7654_().m_129893_().m_165484_(styledFailure)
                .m_81352_(Component.m_237115_("commands.save.failed"));
        helper.m_246336_(styledFailure.has("commands.save.failed")
                        && !styledFailure.has("commands.save.success"),
                "The observer must retain vanilla's styled failure child component");

        SavedDataProbe data = fixture.own(new SavedDataProbe());
        File file = fixture.install(data);
        data.value = 1;
        data.m_77762_();
        helper.m_246336_(data.flushSavedData(file), "Initial image must verify");

        // A non-empty directory is placed at the sibling path file name + ".tmp". The test expects
        // the atomic write to fail while it exists.
        Path writeObstacle = file.toPath().resolveSibling(file.getName() + ".tmp");
        // Cleanup is registered before the directory is created, so a half-built obstacle is still
        // removed on close.
        fixture.onClose(() -> removeObstacle(writeObstacle));
        try {
            Files.createDirectory(writeObstacle);
            // The retain file keeps the directory non-empty, which is why removeObstacle deletes
            // it first.
            Files.writeString(writeObstacle.resolve("retain"), "writer-failure-fixture");
        } catch (IOException error) {
            throw new IllegalStateException("Cannot inject writer failure", error);
        }
        data.value = 2;
        data.m_77762_();
        Feedback failed = new Feedback();
        int failedResult = command(helper, "/save-all flush", failed);
        helper.m_246336_(failedResult == 0,
                "Failed atomic writes must return command failure; actual=" + failedResult);
        helper.m_246336_(failed.has("commands.save.failed")
                        && !failed.has("commands.save.success"),
                "Failed atomic writes must report failure without success; keys=" + failed.keys);
        // m_77764_ is what these checks treat as the dirty state, and after a failed write it must
        // still be true.
        helper.m_246336_(data.m_77764_(), "A failed generation must remain dirty for retry");
        helper.m_246336_(readData(file).m_128451_("value") == 1,
                "A failed atomic write must preserve the previous verified image");

        // The obstacle is removed by hand before the retry, and the close hook later finds nothing
        // left to delete.
        removeObstacle(writeObstacle);
        Feedback retried = new Feedback();
        int retriedResult = command(helper, "/save-all", retried);
        helper.m_246336_(retriedResult == 1
                        && retried.has("commands.save.success")
                        && !retried.has("commands.save.failed"),
                "The next explicit command must retry immediately; result=" + retriedResult
                        + ", keys=" + retried.keys);
        helper.m_246336_(readData(file).m_128451_("value") == 2 && !data.m_77764_(),
                "Successful retry must verify generation 2 and clear its dirty state");
        }
        helper.m_177412_();
    }

    /**
     * Puts one diamond in a generated sect's warehouse, adds a fake player to PlayerList's private
     * list f_11196_, and withdraws the diamond into the player. It then runs save-all flush while
     * a probe write is blocked. The observer checks the player file while the command is blocked,
     * and afterwards the sect file must show zero diamonds, so no backup holds the diamond twice.
     */
    static void withdrawnDiamond(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level,
                UUID.randomUUID().getMostSignificantBits(),
                helper.m_177449_(new BlockPos(12, 3, 12)), false, 32);
        fixture.onClose(() -> sects.removeGeneratedSectRecordForGameTest(sect.id));

        ServerPlayer fakePlayer = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "AsyncDiamond"));
        @SuppressWarnings("unchecked") List<ServerPlayer> saveList =
                (List<ServerPlayer>) ObfuscationReflectionHelper.getPrivateValue(
                        PlayerList.class, server.m_6846_(), "f_11196_");
        helper.m_246336_(saveList != null && fakePlayer.f_8906_ != null,
                "The fixture must enter vanilla's actual player-save list with a non-null connection");
        // Undoes the list entry, clears the fake player's inventory, and sets f_36096_ back to
        // f_36095_.
        fixture.onClose(() -> {
            saveList.remove(fakePlayer);
            fakePlayer.m_150109_().m_6211_();
            fakePlayer.f_36096_ = fakePlayer.f_36095_;
        });
        saveList.add(fakePlayer);
        Path playerFile = server.m_129843_(LevelResource.f_78176_)
                .resolve(fakePlayer.m_20149_() + ".dat");
        // Both the player .dat and its .dat_old sibling are deleted on close.
        fixture.deleteOnClose(playerFile);
        fixture.deleteOnClose(playerFile.resolveSibling(fakePlayer.m_20149_() + ".dat_old"));

        sects.joinPlayer(fakePlayer, sect.id, SectRole.MASTER);
        // Clearing the inventory first means diamondCount sees only the withdrawn diamond.
        fakePlayer.m_150109_().m_6211_();
        sects.addWarehouseStackForGameTest(sect.id, new ItemStack(Items.f_42415_));
        helper.m_246336_(sects.flushForGameTest(server), "The old sect image must contain one diamond");

        File sectFile = server.m_129843_(LevelResource.f_78182_).resolve("data")
                .resolve("teldavo_cultivation_sects.dat").toFile();
        // A separate probe's write is queued with the fixture blocker, and only the observer
        // counts that latch down after checking the player file.
        SavedDataProbe blocker = fixture.own(new SavedDataProbe());
        blocker.block = fixture.blocker();
        blocker.m_77762_();
        blocker.m_77757_(fixture.file("withdraw-blocker"));
        sects.m_77762_();

        // The sect image is queued while the warehouse still holds the diamond. The withdrawal
        // follows, so the command must save the newer sect state.
        sects.m_77757_(sectFile);
        helper.m_246336_(sects.withdrawWarehouseStack(fakePlayer, sect.id, 0)
                        == SectSavedData.WarehouseActionResult.SUCCESS,
                "The real warehouse path must transfer its one diamond before saving");
        AtomicBoolean commandDelivered = new AtomicBoolean();
        AtomicReference<Throwable> observerFailure = new AtomicReference<>();
        fixture.observe(new Thread(() -> {
            try {
                // Polls every 5 ms for up to 5 s until the player file appears or the command
                // returns.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5L);
                while (!Files.exists(playerFile) && !commandDelivered.get()
                        && System.nanoTime() < deadline) {
                    Thread.sleep(5L);
                }
                // Fails if the command returned first or the player file never appeared within the
                // deadline.
                if (!Files.exists(playerFile) || commandDelivered.get()) {
                    throw new AssertionError(
                            "Command completed or failed before the blocked save barrier");
                }
                if (diamondCount(readRoot(playerFile.toFile())) != 1) {
                    throw new AssertionError("Vanilla player save must contain the withdrawn diamond");
                }
            } catch (Throwable failure) {
                observerFailure.set(failure);
            } finally {
                // The latch is reached through the probe's block field, which holds
                // fixture.blocker().
                blocker.block.countDown();
            }
        }, "saved-data-withdraw-observer"));
        Feedback feedback = new Feedback();
        int result;
        try {
            result = command(helper, "/save-all flush", feedback);
        } finally {
            commandDelivered.set(true);
        }
        helper.m_246336_(observerFailure.get() == null,
                "Withdrawal observer: " + observerFailure.get());

        // The sect file is reread after the command and parsed with SectSavedData.load, so the
        // count comes from disk rather than the live object.
        CompoundTag recoveredSect = readData(sectFile);
        SectSavedData recovered = SectSavedData.load(recoveredSect);
        helper.m_246336_(result == 1 && feedback.has("commands.save.success")
                        && diamondCount(readRoot(playerFile.toFile())) == 1
                        && recovered.warehouseItemCountForGameTest(sect.id, Items.f_42415_) == 0,
                "Cold backup after success must contain player 1 + sect 0, never 1 + 1 diamonds");
        }
        helper.m_177412_();
    }

    /**
     * Queues a value-1 image and then dirties value 2. When stopping is true, it starts the final
     * save and calls m_77757_ again. Otherwise it calls flushBeforeLevelClose with a Level Unload
     * event. Either way, the file must hold 2 and m_77764_ must be false when the call returns.
     */
    static void lifecycle(GameTestHelper helper, boolean stopping) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        SavedDataProbe data = fixture.own(new SavedDataProbe());
        File file = fixture.file("lifecycle");
        data.value = 1;
        data.m_77762_();
        data.m_77757_(file);
        data.value = 2;
        data.m_77762_();
        if (stopping) {
            // Registered before beginFinalSave, so a new server session is begun at cleanup.
            fixture.onClose(() -> AsyncSavedData.beginServerSession(
                    new ServerAboutToStartEvent(helper.m_177100_().m_7654_())));
            AsyncSavedData.beginFinalSave(new ServerStoppingEvent(helper.m_177100_().m_7654_()));
            data.m_77757_(file);
        } else {
            AsyncSavedData.flushBeforeLevelClose(new LevelEvent.Unload(helper.m_177100_()));
        }
        helper.m_246336_(readData(file).m_128451_("value") == 2 && !data.m_77764_(),
                "The registered pre-close boundary must finish the latest image before returning");
        }
        helper.m_177412_();
    }

    /**
     * Float.NaN == Float.NaN is false in Java, so a comparison by value alone could never match
     * these payloads. The check writes NaN floats, NaN doubles, a nested NaN and -0.0, verifies
     * the round trip, and then makes sure NbtPayloadEquality still tells apart changed finite
     * values, scalar types, list lengths and missing keys.
     */
    static void nanPayload(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        SavedDataProbe data = fixture.own(new SavedDataProbe());
        File file = fixture.file("nan");
        data.extras.m_128350_("floatNaN", Float.NaN);
        data.extras.m_128347_("doubleNaN", Double.NaN);
        data.extras.m_128347_("negativeZero", -0.0D);
        data.extras.m_128350_("finiteFloat", 1.25F);
        data.extras.m_128347_("finiteDouble", 1.25D);
        ListTag nestedNaN = new ListTag();
        nestedNaN.add(DoubleTag.m_128500_(Double.NaN));
        data.extras.m_128365_("nested", nestedNaN);
        data.m_77762_();
        helper.m_246336_(data.flushSavedData(file),
                "NaN payload must receive verified write completion");
        CompoundTag restored = readData(file).m_128469_("extras");
        helper.m_246336_(NbtPayloadEquality.matches(data.extras, restored),
                "Typed NaN payloads must retain valid round-trip durability proof");
        // Although -0.0D was stored, raw bits 0L (positive zero) are expected both in data.extras
        // and in the reloaded compound.
        helper.m_246336_(Double.doubleToRawLongBits(data.extras.m_128459_("negativeZero"))
                        == 0L
                        && Double.doubleToRawLongBits(restored.m_128459_("negativeZero")) == 0L,
                "The signed-zero fixture must reflect vanilla NBT's zero canonicalization");
        // Each case starts again from data.extras.m_6426_(), so changes do not pile up and each
        // case differs in only one way.
        CompoundTag changed = data.extras.m_6426_();
        changed.m_128350_("finiteFloat", 1.5F);
        helper.m_246336_(!NbtPayloadEquality.matches(data.extras, changed),
                "NaN support must reject a changed finite float");
        changed = data.extras.m_6426_();
        changed.m_128347_("finiteDouble", 1.5D);
        helper.m_246336_(!NbtPayloadEquality.matches(data.extras, changed),
                "NaN support must reject a changed finite double");
        changed = data.extras.m_6426_();
        // A float NaN replaces the double NaN under the same key, so only the NBT scalar type
        // differs.
        changed.m_128350_("doubleNaN", Float.NaN);
        helper.m_246336_(!NbtPayloadEquality.matches(data.extras, changed),
                "Equal NaN values with different NBT scalar types must remain distinct");
        changed = data.extras.m_6426_();
        // m_128437_ is called with type id 6 and one NaN is appended, so the list grows from one
        // element to two.
        changed.m_128437_("nested", 6).add(DoubleTag.m_128500_(Double.NaN));
        helper.m_246336_(!NbtPayloadEquality.matches(data.extras, changed),
                "NaN support must reject a changed nested-list length");
        changed = data.extras.m_6426_();
        changed.m_128473_("doubleNaN");
        helper.m_246336_(!NbtPayloadEquality.matches(data.extras, changed),
                "NaN support must reject a missing compound key");
        }
        helper.m_177412_();
    }

    /**
     * Calls m_77757_ from a thread that is not the server thread. It expects an
     * IllegalStateException, zero captures and no file written.
     */
    static void offThreadRejected(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        SavedDataProbe data = fixture.own(new SavedDataProbe());
        File file = fixture.file("thread-guard");
        data.m_77762_();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        fixture.observe(new Thread(() -> {
            try {
                data.m_77757_(file);
            } catch (Throwable throwable) {
                failure.set(throwable);
            } finally {
                done.countDown();
            }
        }, "saved-data-illegal-snapshot"));
        // Waits at most 5 s. On interrupt, the flag is restored before rethrowing, so the
        // interrupt is not lost.
        try {
            helper.m_246336_(done.await(5L, TimeUnit.SECONDS), "Thread guard probe must finish");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted thread guard fixture", interrupted);
        }
        helper.m_246336_(failure.get() instanceof IllegalStateException && data.captures == 0
                        && !file.exists(),
                "An off-thread caller must be rejected before live snapshot capture");
        }
        helper.m_177412_();
    }

    /**
     * A HIGHEST-priority Forge listener cancels the CommandEvent for one source. It then checks
     * that save-all flush neither turned on explicit mode nor sent the success key.
     */
    static void canceledCommand(GameTestHelper helper) {
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        Feedback feedback = new Feedback();
        CommandSourceStack source = server.m_129893_().m_165484_(feedback).m_81325_(4);
        Consumer<CommandEvent> canceller = event -> {
            // The source is compared with ==, so only commands from this exact instance are
            // cancelled and other commands on the server run normally.
            if (event.getParseResults().getContext().getSource() == source) {
                event.setCanceled(true);
            }
        };
        // Unregistration is set up before the listener is added, so cleanup runs even if a later
        // step fails.
        fixture.onClose(() -> MinecraftForge.EVENT_BUS.unregister(canceller));
        // The false argument means the listener does not receive events that are already
        // cancelled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                CommandEvent.class, canceller);

        // The return value is ignored, and only state and feedback are checked.
        server.m_129892_().m_230957_(source, "/save-all flush");
        helper.m_246336_(!ExplicitSavedDataSave.isActive(server)
                        && !feedback.has("commands.save.success"),
                "A canceled command must neither enter explicit save mode nor report vanilla save success");
        }
        helper.m_177412_();
    }

    /**
     * Runs commandText through m_230957_ with a source that sends output to feedback and has
     * m_81325_(4) applied. Callers compare the result with 1 for success and 0 for failure.
     */
    private static int command(GameTestHelper helper, String commandText, Feedback feedback) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        return server.m_129892_().m_230957_(
                server.m_129893_().m_165484_(feedback).m_81325_(4), commandText);
    }

    /**
     * Adds up the m_41613_ counts of every diamond stack in the player root's Inventory list. A
     * missing list gives 0.
     */
    private static int diamondCount(CompoundTag player) {
        int count = 0;
        // 10 is the NBT compound tag type
        for (Tag entry : player.m_128437_("Inventory", 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) entry);
            if (stack.m_150930_(Items.f_42415_)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Returns the "data" compound under the file's root tag, where the probe's value and extras
     * are read from.
     */
    private static CompoundTag readData(File file) {
        return readRoot(file).m_128469_("data");
    }

    /**
     * Wraps IOException in an unchecked exception, so lambdas and assertions can call it directly.
     */
    private static CompoundTag readRoot(File file) {
        try {
            return NbtIo.m_128937_(file);
        } catch (IOException error) {
            throw new IllegalStateException("Fixture image did not reload", error);
        }
    }

    /**
     * The retain file must be deleted before its directory, because deleting a non-empty directory
     * fails. deleteIfExists lets the close hook run again after a manual removal.
     */
    private static void removeObstacle(Path path) {
        try {
            Files.deleteIfExists(path.resolve("retain"));
            Files.deleteIfExists(path);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot remove fixture writer obstacle", error);
        }
    }

    /**
     * A CommandSource that records translation keys. It walks every message recursively through
     * translatable arguments and siblings, so a key is found even when it is nested inside a
     * styled parent.
     */
    private static final class Feedback implements CommandSource {
        private final List<String> keys = new ArrayList<>();

        @Override
        public void m_213846_(Component message) {
            collectKeys(message);
        }

        private void collectKeys(Component component) {
            // Only translatable contents add keys, but siblings are still walked for every
            // component, including literal ones.
            if (component.m_214077_() instanceof TranslatableContents contents) {
                keys.add(contents.m_237508_());
                // Arguments that are themselves components are walked too, which is how the styled
                // commands.save.failed child in failureAndRetry gets recorded.
                for (Object argument : contents.m_237523_()) {
                    if (argument instanceof Component child) {
                        collectKeys(child);
                    }
                }
            }
            for (Component sibling : component.m_7360_()) {
                collectKeys(sibling);
            }
        }

        /**
         * Membership only, so one key appearing several times still returns true.
         */
        boolean has(String key) {
            return keys.contains(key);
        }

        @Override
        public boolean m_6999_() {
            return true;
        }

        @Override
        public boolean m_7028_() {
            return true;
        }

        @Override
        public boolean m_6102_() {
            return false;
        }
    }
}
