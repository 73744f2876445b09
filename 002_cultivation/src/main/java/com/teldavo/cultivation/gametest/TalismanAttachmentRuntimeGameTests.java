/*
 * Game tests that check how talisman attachment entities survive save/load and spawn sync,
 * register with the runtime scheduler, stay dormant or resolve on proximity scans, and get placed
 * by the executor on blocks and living hosts. Most tests build a fixture from the support class
 * (owners, hosts, a placed anchor block, configured attachments) and mark the entities for the
 * template. They then assert either right away or in delayed callbacks, and release everything in
 * finally blocks so a failure does not leak entities, scheduler entries or event listeners into
 * later tests. The proximity tests share one batch and an event-bus probe that counts talisman
 * projectiles spawned near the attachment.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static tests and helpers. The private constructor blocks instantiation, and every
 * test takes the template's GameTestHelper.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanAttachmentRuntimeGameTests {
    /**
     * Batch name shared by the three proximity-cadence tests so they are grouped into one batch.
     * It is package-visible so other test classes can refer to it.
     */
    static final String PROXIMITY_CADENCE_BATCH = "talismanAttachmentProximityCadenceBatch";

    private TalismanAttachmentRuntimeGameTests() {}

    /**
     * Each test names the same empty template and a 160 value in the same attribute. The delayed
     * checks below, at most at tick 60, stay under that value.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void blockFaceAndPermanentLifetimeSurviveReload(GameTestHelper helper) {
        // Clears leftover fixture entities first so entity queries and scheduler lookups here see
        // only what this test creates.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper,
                new BlockPos(4, 3, 4),
                "attachment reload owner"
        );
        TalismanAttachmentEntity source = TalismanRuntimeGameTestSupport.attachment(helper);
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);

        source.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.attachExplosionPlan(),
                anchor,
                Direction.WEST,
                TalismanExecutionGuard.Context.root()
        );
        // Moves the source to its surface position before saving, so the saved position is the
        // legacy surface point and not the anchor. The reload below must then relocate it.
        Vec3 legacySurfacePosition = source.surfacePosition();
        source.m_6034_(legacySurfacePosition.f_82479_, legacySurfacePosition.f_82480_, legacySurfacePosition.f_82481_);
        // The saved tag is edited into a legacy-style image: the scan deadline is removed, and an
        // expiry at the current game time plus the largest int Lifetime are added. Reload must
        // ignore both.
        CompoundTag saved = source.m_20240_(new CompoundTag());
        saved.m_128473_("NextTriggerScanAt");
        saved.m_128356_("ExpiresAtGameTime", level.m_46467_());
        saved.m_128405_("Lifetime", Integer.MAX_VALUE);

        // A fresh attachment loads the edited tag, so any restored anchor state comes only from
        // the saved data and not from configureBlock.
        TalismanAttachmentEntity restored = TalismanRuntimeGameTestSupport.attachment(helper);
        restored.m_20258_(saved);
        TalismanRuntimeGameTestSupport.mark(helper, restored);
        try {
            helper.m_246336_(source.anchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK
                    && source.anchorFace() == Direction.WEST,
                    "Block attachment must publish its configured face through synced data");
            // The squared-distance bound of 1.0E-8 requires the restored position to match the
            // anchor block's centre exactly. It is not just near the surface point saved above.
            helper.m_246336_(restored.anchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK
                            && restored.anchorFace() == Direction.WEST
                            && restored.m_20182_().m_82557_(Vec3.m_82512_(anchor)) < 1.0E-8,
                    "Reload must restore the exact BLOCK face and migrate legacy surface Pos into the support-block chunk authority");
            helper.m_246336_(level.m_7967_(restored),
                    "The permanent reload image must re-enter the authoritative level");
            // One direct update before the round-trip save lets the restored entity establish its
            // own scan deadline, which the next save must then carry.
            restored.m_8119_();
            CompoundTag roundTrip = restored.m_20240_(new CompoundTag());
            long now = level.m_7654_().m_129783_().m_46467_();
            // The round-trip tag must drop both legacy expiry keys and hold a deadline within 10
            // ticks ahead. For example, at game time 1000 it must lie in 1001..1010. The entity
            // must also report that it takes no ordinary per-tick updates.
            helper.m_246336_(!restored.m_213877_()
                            && !restored.canUpdate()
                            && !roundTrip.m_128441_("ExpiresAtGameTime")
                            && !roundTrip.m_128441_("Lifetime")
                            && roundTrip.m_128454_("NextTriggerScanAt") > now
                            && roundTrip.m_128454_("NextTriggerScanAt") <= now + 10L,
                    "Legacy expiry must be ignored and replaced by a bounded scan deadline");
            helper.m_177412_();
        } finally {
            // Cleanup runs even when an assertion throws, so the restored, source and owner
            // entities never outlive the test.
            TalismanRuntimeGameTestSupport.cleanup(level, restored, source, owner);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void terminalLegacyImageDiscardsInsteadOfReschedulingForever(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper,
                new BlockPos(4, 3, 4),
                "terminal attachment owner"
        );
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        TalismanAttachmentEntity source = TalismanRuntimeGameTestSupport.attachment(helper);
        source.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.attachExplosionPlan(),
                anchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root()
        );
        CompoundTag saved = source.m_20240_(new CompoundTag());
        // Only the Resolved flag differs from a normal save. Any discard on admission is therefore
        // caused by that flag alone.
        saved.m_128379_("Resolved", true);
        TalismanAttachmentEntity restored = TalismanRuntimeGameTestSupport.attachment(helper);
        restored.m_20258_(saved);
        TalismanRuntimeGameTestSupport.mark(helper, restored);
        try {
            level.m_7967_(restored);
            helper.m_246336_(restored.m_213877_(),
                    "A terminal legacy image must discard on admission instead of requeueing");
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(level, restored, source, owner);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void schedulerRemovalLifecycleDistinguishesDiscardFromChunkUnload(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper,
                new BlockPos(4, 3, 4),
                "scheduler lifecycle owner"
        );
        BlockPos terminalAnchor = helper.m_177449_(new BlockPos(6, 3, 6));
        // The two anchors are two blocks apart so the papers have distinct anchors and UUIDs, and
        // each has its own scheduler entry.
        BlockPos unloadedAnchor = helper.m_177449_(new BlockPos(8, 3, 6));
        level.m_7731_(terminalAnchor, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(unloadedAnchor, Blocks.f_50069_.m_49966_(), 3);
        TalismanAttachmentEntity terminal = TalismanRuntimeGameTestSupport.attachment(helper);
        terminal.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.attachExplosionPlan(),
                terminalAnchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root()
        );
        TalismanAttachmentEntity unloaded = TalismanRuntimeGameTestSupport.attachment(helper);
        unloaded.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.attachExplosionPlan(),
                unloadedAnchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root()
        );
        TalismanRuntimeGameTestSupport.mark(helper, terminal);
        TalismanRuntimeGameTestSupport.mark(helper, unloaded);
        // Both entities must be admitted and registered before removal. Otherwise the later
        // absence or presence checks would prove nothing about removal.
        helper.m_246336_(level.m_7967_(terminal) && level.m_7967_(unloaded)
                        && TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, terminal.m_20148_())
                        && TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, unloaded.m_20148_()),
                "Both loaded papers must own exact scheduler entries before removal");
        try {
            terminal.m_146870_();
            helper.m_246336_(terminal.m_213877_()
                            && !TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, terminal.m_20148_()),
                    "An explicit discard must synchronously release its scheduler entry");
            // Removal with UNLOADED_TO_CHUNK stands in for the level unloading the chunk. The
            // entity counts as removed, but its deadline entry must remain so it can resume when
            // reloaded.
            unloaded.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.m_246336_(unloaded.m_213877_()
                            && unloaded.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                            && TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, unloaded.m_20148_()),
                    "Ordinary chunk unload must retain the UUID deadline without a chunk ref");
            helper.m_177412_();
        } finally {
            // The unload path leaves a scheduler entry behind by design, so both UUIDs are
            // unregistered explicitly before entity cleanup. This keeps the entry out of later
            // tests.
            TalismanAttachmentRuntimeScheduler.unregister(level, unloaded.m_20148_());
            TalismanAttachmentRuntimeScheduler.unregister(level, terminal.m_20148_());
            TalismanRuntimeGameTestSupport.cleanup(level, unloaded, terminal, owner);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void offlineOwnerLeavesBlockAttachmentDormantNotDestroyed(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer offlineOwner = new FakePlayer(
                level,
                new GameProfile(stableUuid("offline-owner"), "OfflineOwner")
        );
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        // The plan is an ATTACH plan of DIVINE_SENSE then SWIFTNESS, encoded straight through the
        // codec instead of a support preset.
        attachment.configureBlock(
                offlineOwner,
                TalismanPlanCodec.encode(TalismanPlan.current(
                        TalismanUseMode.ATTACH,
                        List.of(TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphCatalog.SWIFTNESS)
                )),
                anchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root()
        );
        TalismanRuntimeGameTestSupport.mark(helper, attachment);
        helper.m_246336_(level.m_7967_(attachment),
                "An offline owner's configured attachment must enter the level");

        // The check runs once, 60 ticks later, which covers several 10-tick scans. Cleanup sits in
        // the inner finally because the test body has already returned by then.
        helper.m_177306_(60L, () -> {
            try {
                helper.m_246336_(!attachment.m_213877_()
                                && attachment.ownerUuid() != null
                                && attachment.ownerUuid().equals(offlineOwner.m_20148_()),
                        "A loaded block attachment must remain dormant while its owner is offline");
                helper.m_177412_();
            } finally {
                TalismanRuntimeGameTestSupport.cleanup(level, attachment, offlineOwner);
            }
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void spawnDataCanonicalizesAttachPlanAndRejectsWrongMode(GameTestHelper helper) {
        // No fixture purge is done here because the assertions only read the three attachments
        // created below, not level-wide queries.
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper,
                new BlockPos(4, 3, 4),
                "attachment spawn owner"
        );
        TalismanAttachmentEntity source = TalismanRuntimeGameTestSupport.attachment(helper);
        CompoundTag attachPlan = TalismanRuntimeGameTestSupport.attachExplosionPlan();
        // Adds an extra key to the plan tag. The test expects it to be gone after the write/read
        // trip, because the plan that crosses is re-encoded canonically.
        attachPlan.m_128359_("UntrustedClientDecoration", "must-not-cross-the-wire");
        source.configureBlock(
                owner,
                attachPlan,
                helper.m_177449_(new BlockPos(6, 3, 6)),
                Direction.NORTH,
                TalismanExecutionGuard.Context.root()
        );

        TalismanAttachmentEntity lateTracker = TalismanRuntimeGameTestSupport.attachment(helper);
        TalismanAttachmentEntity wrongModeTracker = TalismanRuntimeGameTestSupport.attachment(helper);
        // Both buffers are unpooled heap buffers. They are still released in finally so each
        // buffer's reference count ends at zero.
        FriendlyByteBuf canonicalWire = new FriendlyByteBuf(Unpooled.buffer());
        FriendlyByteBuf wrongModeWire = new FriendlyByteBuf(Unpooled.buffer());
        try {
            source.writeSpawnData(canonicalWire);
            lateTracker.readSpawnData(canonicalWire);
            // The late tracker's received plan is read back through its own save tag, not its
            // getter. This shows what the tracker would persist.
            CompoundTag lateTrackerSave = lateTracker.m_20240_(new CompoundTag());
            CompoundTag receivedPlan = lateTrackerSave.m_128469_("TalismanPlan");
            TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.decode(receivedPlan);
            // The decoded glyph list must be exactly NEARBY_LIVING then EXPLOSION, which is what
            // the support's explosion preset is expected to produce.
            helper.m_246336_(decoded.isSuccess()
                            && decoded.plan().orElseThrow().useMode() == TalismanUseMode.ATTACH
                            && decoded.plan().orElseThrow().glyphs().equals(List.of(
                                    TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.EXPLOSION))
                            && owner.m_20148_().equals(lateTracker.ownerUuid())
                            && !receivedPlan.m_128441_("UntrustedClientDecoration"),
                    "Late trackers must receive canonical ATTACH plan and recovery ownership");

            // Builds spawn data by hand as a plan tag, a position, a true flag, the owner UUID and
            // a false flag. The plan is a single-glyph ACTIVE plan, so only the use mode makes it
            // wrong.
            wrongModeWire.m_130079_(TalismanPlanCodec.encode(TalismanPlan.current(
                    TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION))));
            wrongModeWire.m_130064_(BlockPos.f_121853_);
            wrongModeWire.writeBoolean(true);
            wrongModeWire.m_130077_(owner.m_20148_());
            wrongModeWire.writeBoolean(false);
            wrongModeTracker.readSpawnData(wrongModeWire);
            // The Divine Sense offer is made twice. Both must return false, so a rejected plan
            // does not start accepting waves once it has been offered one.
            helper.m_246336_(!wrongModeTracker.m_20240_(new CompoundTag()).m_128441_("TalismanPlan")
                            && !wrongModeTracker.offerDivineSenseWave(owner.m_20148_())
                            && !wrongModeTracker.offerDivineSenseWave(owner.m_20148_()),
                    "Wrong-mode spawn data must stay fail-closed across repeated Divine Sense offers without entering the runtime queue");
            helper.m_177412_();
        } finally {
            canonicalWire.release();
            wrongModeWire.release();
            // Cleanup goes in reverse order of creation. The owner is removed last, after every
            // attachment that refers to it.
            TalismanRuntimeGameTestSupport.cleanup(level, wrongModeTracker, lateTracker, source, owner);
        }
    }

    @GameTest(
            m_177043_ = PROXIMITY_CADENCE_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void contactBlockAnchorHonorsBodyRangeCadenceAndResolvesOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(3, 3, 3), "contact owner");
        Zombie target = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(9, 3, 6), "contact target");
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.contactFireballPlan(),
                anchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root()
        );
        TalismanRuntimeGameTestSupport.mark(helper, attachment);
        helper.m_246336_(level.m_7967_(attachment), "The contact attachment must enter the authoritative level");
        Vec3 marker = attachment.m_20182_();
        // Turns off gravity for the target so the offsets set below hold between scans and are not
        // changed by falling.
        target.m_20242_(true);
        // An offset of 1.31 blocks east, 0.8 below the marker puts the body 0.01 beyond contact,
        // as the first assertion message states. The later 1.29 offset puts it 0.01 inside, so the
        // two positions straddle the edge by 0.02.
        target.m_7678_(marker.f_82479_ + 1.31D, marker.f_82480_ - 0.8D, marker.f_82481_, 0.0F, 0.0F);
        // The probe is registered before any scan so that every projectile spawned near the marker
        // is counted from the start.
        AttachmentProjectileProbe probe = new AttachmentProjectileProbe(marker);
        MinecraftForge.EVENT_BUS.register(probe);
        // At tick 12 at least one scan has run with the target outside: the attachment must remain
        // and no projectile may have joined. Only then is the target moved inside.
        helper.m_177306_(12L, () -> guardedAttachmentCleanup(level, marker, attachment, target, owner, probe, () -> {
            helper.m_246336_(!attachment.m_213877_() && probe.joins == 0,
                    "A body 0.01 blocks beyond contact must remain outside after a scan");
            target.m_7678_(marker.f_82479_ + 1.29D, marker.f_82480_ - 0.8D, marker.f_82481_, 0.0F, 0.0F);
        }));
        // By tick 24 a later scan has seen the target inside. Exactly one projectile join and a
        // removed attachment show the contact resolved.
        helper.m_177306_(24L, () -> guardedAttachmentCleanup(level, marker, attachment, target, owner, probe,
                () -> helper.m_246336_(attachment.m_213877_() && probe.joins == 1,
                        "A body 0.01 blocks inside contact must resolve on the next 10-tick scan")));
        // Tick 36 allows another scan to pass. The join count still at 1 shows that a resolved
        // attachment does not fire again.
        helper.m_177306_(36L, () -> {
            try {
                helper.m_246336_(probe.joins == 1, "A resolved contact attachment must never execute a second time");
                helper.m_177412_();
            } finally {
                cleanupAttachmentFixture(level, marker, attachment, target, owner, probe);
            }
        });
    }

    @GameTest(
            m_177043_ = PROXIMITY_CADENCE_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void nearbyLivingKeepsSixBlockCadenceAndResolvesOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(3, 3, 3), "nearby owner");
        Zombie target = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(9, 3, 6), "nearby target");
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.nearbyFireballPlan(),
                anchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root()
        );
        TalismanRuntimeGameTestSupport.mark(helper, attachment);
        helper.m_246336_(level.m_7967_(attachment), "The nearby attachment must enter the authoritative level");
        Vec3 marker = attachment.m_20182_();
        target.m_20242_(true);
        target.m_7678_(marker.f_82479_ + 3.0D, marker.f_82480_ - 0.8D, marker.f_82481_, 0.0F, 0.0F);
        // The check first shows the setup is right: the target's box must miss the marker inflated
        // by 1 and meet the attachment's box inflated by 6. Otherwise the later resolve would not
        // prove the nearby range.
        AABB contactBounds = new AABB(marker, marker).m_82400_(1.0D);
        helper.m_246336_(!contactBounds.m_82381_(target.m_20191_())
                        && attachment.m_20191_().m_82400_(6.0D).m_82381_(target.m_20191_()),
                "The regression target must be outside contact but inside nearby range");
        AttachmentProjectileProbe probe = new AttachmentProjectileProbe(marker);
        MinecraftForge.EVENT_BUS.register(probe);
        // At tick 12 the first 10-tick scan has passed. One projectile join and a removed
        // attachment are expected.
        helper.m_177306_(12L, () -> guardedAttachmentCleanup(level, marker, attachment, target, owner, probe,
                () -> helper.m_246336_(attachment.m_213877_() && probe.joins == 1,
                        "Nearby living must still resolve within the next 10-tick scan")));
        helper.m_177306_(24L, () -> {
            try {
                helper.m_246336_(probe.joins == 1, "A resolved nearby attachment must never execute a second time");
                helper.m_177412_();
            } finally {
                cleanupAttachmentFixture(level, marker, attachment, target, owner, probe);
            }
        });
    }

    @GameTest(
            m_177043_ = PROXIMITY_CADENCE_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 160
    )
    public static void contactLivingAnchorTreatsItsHostAsImmediateContact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(3, 3, 3), "living-contact owner");
        Zombie host = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(7, 3, 7), "living-contact host");
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.configureLiving(
                owner,
                TalismanRuntimeGameTestSupport.contactFireballPlan(),
                host,
                TalismanExecutionGuard.Context.root()
        );
        TalismanRuntimeGameTestSupport.mark(helper, attachment);
        helper.m_246336_(level.m_7967_(attachment),
                "The living contact attachment must enter the authoritative level");
        Vec3 marker = attachment.m_20182_();

        helper.m_177306_(12L, () -> {
            try {
                helper.m_246336_(attachment.m_213877_(),
                        "A living anchor must satisfy contact on the next 10-tick scan");
                helper.m_177412_();
            } finally {
                // No probe is registered here, so projectiles are cleared by area around the
                // marker before the entities are removed.
                cleanupProjectiles(level, marker);
                TalismanRuntimeGameTestSupport.cleanup(level, attachment, host, owner);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void contactPlanSurvivesEntitySaveAndCanonicalSpawnSync(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(3, 3, 3), "contact reload owner");
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        TalismanAttachmentEntity source = TalismanRuntimeGameTestSupport.attachment(helper);
        source.configureBlock(
                owner,
                TalismanRuntimeGameTestSupport.contactFireballPlan(),
                anchor,
                Direction.NORTH,
                TalismanExecutionGuard.Context.root()
        );
        CompoundTag saved = source.m_20240_(new CompoundTag());
        TalismanAttachmentEntity restored = TalismanRuntimeGameTestSupport.attachment(helper);
        restored.m_20258_(saved);
        TalismanAttachmentEntity tracker = TalismanRuntimeGameTestSupport.attachment(helper);
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        try {
            source.writeSpawnData(wire);
            tracker.readSpawnData(wire);
            // Plans are read through encodedPlan on both copies and decoded, so the check compares
            // decoded plans, not raw tags.
            TalismanPlanCodec.DecodeResult restoredPlan = TalismanPlanCodec.decode(restored.encodedPlan());
            TalismanPlanCodec.DecodeResult trackedPlan = TalismanPlanCodec.decode(tracker.encodedPlan());
            helper.m_246336_(restoredPlan.isSuccess() && trackedPlan.isSuccess()
                            && restoredPlan.plan().orElseThrow().glyphs().get(0).equals(TalismanGlyphCatalog.CONTACT)
                            && trackedPlan.plan().orElseThrow().equals(restoredPlan.plan().orElseThrow()),
                    "Save/load and late tracking must preserve the canonical contact glyph");
            helper.m_177412_();
        } finally {
            wire.release();
            TalismanRuntimeGameTestSupport.cleanup(level, tracker, restored, source, owner);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void executorAdmitsContactForBothBlockAndLivingAnchors(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = new FakePlayer(
                level,
                new GameProfile(stableUuid("contact-executor-owner"), "ContactExecutor")
        );
        BlockPos ownerPos = helper.m_177449_(new BlockPos(3, 3, 3));
        // The fake owner is placed at the centre of its block and added to the level, so the
        // 12-block search box around its bounding box covers both attachments.
        owner.m_7678_(ownerPos.m_123341_() + 0.5D, ownerPos.m_123342_(), ownerPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        TalismanRuntimeGameTestSupport.mark(helper, owner);
        level.m_8834_(owner);
        Zombie host = TalismanRuntimeGameTestSupport.spawnHusk(
                helper,
                new BlockPos(8, 3, 8),
                "executor contact host"
        );
        BlockPos blockAnchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(blockAnchor, Blocks.f_50069_.m_49966_(), 3);
        ItemStack contact = InscribedTalismanItem.create(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.CONTACT, TalismanGlyphCatalog.FIREBALL)
        ));
        try {
            boolean onBlock = TalismanExecutor.attachToBlock(
                    owner, contact.m_41777_(), blockAnchor, Direction.UP);
            boolean onLiving = TalismanExecutor.attachToLiving(owner, contact.m_41777_(), host);
            List<TalismanAttachmentEntity> attachments = level.m_45976_(
                    TalismanAttachmentEntity.class, owner.m_20191_().m_82400_(12.0D));
            helper.m_246336_(onBlock && onLiving && attachments.size() == 2
                            && attachments.stream().anyMatch(attachment ->
                            attachment.anchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK)
                            && attachments.stream().anyMatch(attachment ->
                            attachment.matchesLivingAnchor(host.m_20148_())),
                    "Canonical contact plans must attach to both blocks and living entities");
            helper.m_177412_();
        } finally {
            // Cleanup finds attachments with the same 12-block query, removing anything created
            // even if an assertion failed before the list was used.
            level.m_45976_(TalismanAttachmentEntity.class, owner.m_20191_().m_82400_(12.0D))
                    .forEach(entity -> TalismanRuntimeGameTestSupport.cleanup(level, entity));
            TalismanRuntimeGameTestSupport.cleanup(level, host, owner);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void oneOwnerCanPlaceBeyondRetiredOwnerAndChunkCaps(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = new FakePlayer(
                level,
                new GameProfile(stableUuid("open-placement-owner"), "OpenPlacement")
        );
        BlockPos ownerPos = helper.m_177449_(new BlockPos(3, 3, 3));
        owner.m_7678_(ownerPos.m_123341_() + 0.5D, ownerPos.m_123342_(), ownerPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        TalismanRuntimeGameTestSupport.mark(helper, owner);
        level.m_8834_(owner);
        BlockPos anchor = helper.m_177449_(new BlockPos(6, 3, 6));
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        ItemStack source = InscribedTalismanItem.create(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphCatalog.SWIFTNESS)
        ));
        List<TalismanAttachmentEntity> attachments = new ArrayList<>();
        try {
            // The same stack instance is passed to every placement, so the test also expects
            // placement to keep working with it after 23 earlier uses.
            for (int index = 0; index < 24; index++) {
                helper.m_246336_(TalismanExecutor.attachToBlock(
                                owner, source, anchor, Direction.UP),
                        "Placement " + (index + 1)
                                + " must not be rejected by a retired artificial cap");
            }

            // The attachments are collected from a 2-block box around the anchor centre. All 24
            // sit on the same face, so this box finds them all.
            attachments.addAll(level.m_45976_(TalismanAttachmentEntity.class,
                    new AABB(Vec3.m_82512_(anchor), Vec3.m_82512_(anchor)).m_82400_(2.0D)));
            attachments.forEach(attachment -> TalismanRuntimeGameTestSupport.mark(helper, attachment));
            helper.m_246336_(attachments.size() == 24
                            && attachments.stream().noneMatch(Entity::canUpdate),
                    "All 24 same-owner, same-chunk attachments must coexist; found "
                            + attachments.size());
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(level, attachments.toArray(Entity[]::new));
            // The anchor block is reset after the attachments are removed, leaving the template
            // area as the next test expects.
            level.m_7731_(anchor, Blocks.f_50016_.m_49966_(), 3);
            TalismanRuntimeGameTestSupport.cleanup(level, owner);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 160)
    public static void adjacentChunkAnchorsRemainIndependent(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        FakePlayer owner = new FakePlayer(
                level,
                new GameProfile(stableUuid("chunk-boundary-owner"), "ChunkBoundary")
        );
        BlockPos ownerPos = helper.m_177449_(new BlockPos(3, 3, 3));
        owner.m_7678_(ownerPos.m_123341_() + 0.5D, ownerPos.m_123342_(), ownerPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        TalismanRuntimeGameTestSupport.mark(helper, owner);
        level.m_8834_(owner);
        // Finds the first block x of the next chunk. For example, an owner at x=19 gives (19>>4)+1
        // = 2 and 2<<4 = 32, so left is x=31 in chunk 1 and right is x=32 in chunk 2.
        int boundaryX = ((ownerPos.m_123341_() >> 4) + 1) << 4;
        BlockPos left = new BlockPos(boundaryX - 1, ownerPos.m_123342_(), ownerPos.m_123343_());
        BlockPos right = new BlockPos(boundaryX, ownerPos.m_123342_(), ownerPos.m_123343_());
        // Both positions are touched through the level before the blocks are set, so both chunks
        // are loaded when they straddle the template edge.
        level.m_46745_(left);
        level.m_46745_(right);
        level.m_7731_(left, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(right, Blocks.f_50069_.m_49966_(), 3);
        ItemStack source = InscribedTalismanItem.create(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.DIVINE_SENSE, TalismanGlyphCatalog.SWIFTNESS)
        ));
        List<TalismanAttachmentEntity> attachments = new ArrayList<>();
        try {
            // The chunk arithmetic is asserted together with the placements, so a boundary mistake
            // in setup fails here rather than passing by accident.
            helper.m_246336_((left.m_123341_() >> 4) + 1 == (right.m_123341_() >> 4)
                            && TalismanExecutor.attachToBlock(owner, source, left, Direction.UP)
                            && TalismanExecutor.attachToBlock(owner, source, right, Direction.UP),
                    "Both exposed faces straddling an exact chunk boundary must attach");
            // The box spans both block centres and is inflated by 1, enough to catch an attachment
            // on either face. Counting by exact anchor then shows which face each belongs to.
            AABB boundaryArea = new AABB(Vec3.m_82512_(left), Vec3.m_82512_(right)).m_82400_(1.0D);
            attachments.addAll(level.m_45976_(TalismanAttachmentEntity.class, boundaryArea));
            attachments.forEach(attachment -> TalismanRuntimeGameTestSupport.mark(helper, attachment));
            long leftMatches = attachments.stream()
                    .filter(attachment -> attachment.matchesBlockAnchor(left, Direction.UP))
                    .count();
            long rightMatches = attachments.stream()
                    .filter(attachment -> attachment.matchesBlockAnchor(right, Direction.UP))
                    .count();
            helper.m_246336_(attachments.size() == 2 && leftMatches == 1L && rightMatches == 1L,
                    "Adjacent chunks must retain two exact, non-crossing face anchors; found "
                            + attachments.size() + " total, left=" + leftMatches + ", right=" + rightMatches);
            helper.m_177412_();
        } finally {
            TalismanRuntimeGameTestSupport.cleanup(level, attachments.toArray(Entity[]::new));
            level.m_7731_(left, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(right, Blocks.f_50016_.m_49966_(), 3);
            TalismanRuntimeGameTestSupport.cleanup(level, owner);
        }
    }

    /**
     * Returns talisman projectiles within a box inflated by 4 around center, the same reach the
     * probe counts.
     */
    private static List<TalismanProjectileEntity> projectilesNear(ServerLevel level, Vec3 center) {
        return level.m_45976_(TalismanProjectileEntity.class, new AABB(center, center).m_82400_(4.0D));
    }

    private static void cleanupProjectiles(ServerLevel level, Vec3 center) {
        projectilesNear(level, center).forEach(entity -> TalismanRuntimeGameTestSupport.cleanup(level, entity));
    }

    /**
     * Runs one delayed assertion. On any failure it tears down the whole fixture and rethrows,
     * because a failed intermediate callback ends the test before the final callback's finally
     * runs. On success it leaves the fixture in place for later callbacks.
     */
    private static void guardedAttachmentCleanup(
            ServerLevel level,
            Vec3 marker,
            TalismanAttachmentEntity attachment,
            Zombie target,
            Zombie owner,
            AttachmentProjectileProbe probe,
            Runnable assertion) {
        try {
            assertion.run();
        } catch (Throwable failure) {
            cleanupAttachmentFixture(level, marker, attachment, target, owner, probe);
            // Rethrowing a caught Throwable compiles here because Runnable.run declares no checked
            // exceptions, so only unchecked failures can reach this point.
            throw failure;
        }
    }

    /**
     * The probe is unregistered first so that projectiles removed during cleanup, or spawned by
     * later tests, are not counted by a stale listener.
     */
    private static void cleanupAttachmentFixture(
            ServerLevel level,
            Vec3 marker,
            TalismanAttachmentEntity attachment,
            Zombie target,
            Zombie owner,
            AttachmentProjectileProbe probe) {
        MinecraftForge.EVENT_BUS.unregister(probe);
        cleanupProjectiles(level, marker);
        TalismanRuntimeGameTestSupport.cleanup(level, attachment, target, owner);
    }

    /**
     * Event-bus listener that counts talisman projectiles joining a server level near the
     * attachment marker. Tests compare the count to 0 or 1 to show the attachment fired once at
     * most.
     */
    private static final class AttachmentProjectileProbe {
        private final Vec3 marker;
        /**
         * Only changed by onEntityJoin and read by the delayed checks, which run after the scans
         * they measure.
         */
        private int joins;

        private AttachmentProjectileProbe(Vec3 marker) {
            this.marker = marker;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (!event.getLevel().m_5776_()
                    && event.getEntity() instanceof TalismanProjectileEntity projectile
                    && projectile.m_20238_(marker) <= 16.0D) {
                joins++;
            }
        }
    }

    /**
     * Builds a name-based UUID from the seed with a fixed prefix, so each fake owner gets the same
     * UUID on every run and different seeds give different owners.
     */
    private static UUID stableUuid(String seed) {
        return UUID.nameUUIDFromBytes(("talisman-runtime:" + seed).getBytes(StandardCharsets.UTF_8));
    }
}
