/*
 * Fixture helpers for the tamper-trigger game tests. They place supports and spawn attachment
 * entities whose encoded plan starts with the TAMPER glyph. They also create owners and fake
 * actors whose UUIDs come from a seed string, post right-click events on the Forge bus, and drain
 * the block-interaction dispatch queue. Whether a dispatch reached an attachment is read from the
 * PendingEventSignal entry of its saved tag. Tests build fixtures, drive and drain interactions,
 * inspect that tag, then hand every entity and any projectile probe to cleanup.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.talisman.TalismanBlockInteractionTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class TalismanTamperTriggerGameTestSupport {
    /**
     * Template name that the queue tests put in their GameTest annotations, so every batch shares
     * one structure.
     */
    static final String TEMPLATE = "sect_cleanup_empty";
    static final int TIMEOUT_TICKS = 160;

    private TalismanTamperTriggerGameTestSupport() {
    }

    /**
     * Places a block at the position helper.m_177449_ gives for localAnchor, then attaches with
     * the root execution context. Callers that already placed a block, or need another context,
     * use addAttachmentOnSupport.
     */
    static TalismanAttachmentEntity addAttachment(
            GameTestHelper helper,
            LivingEntity owner,
            BlockPos localAnchor,
            Direction face,
            ResourceLocation manifestation,
            ResourceLocation... evolutions
    ) {
        BlockPos anchor = helper.m_177449_(localAnchor);
        helper.m_177100_().m_7731_(anchor, Blocks.f_50752_.m_49966_(), 3);
        return addAttachmentOnSupport(
                helper,
                owner,
                anchor,
                face,
                TalismanExecutionGuard.Context.root(),
                manifestation,
                evolutions
        );
    }

    /**
     * Takes an anchor already in level coordinates and does not place any block there.
     */
    static TalismanAttachmentEntity addAttachmentOnSupport(
            GameTestHelper helper,
            LivingEntity owner,
            BlockPos anchor,
            Direction face,
            TalismanExecutionGuard.Context context,
            ResourceLocation manifestation,
            ResourceLocation... evolutions
    ) {
        ServerLevel level = helper.m_177100_();
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        // Plan, anchor, face and context are set before the add call below, and that call's
        // boolean result is checked against the message about entering the support chunk.
        attachment.configureBlock(owner, encoded(manifestation, evolutions), anchor, face, context);
        helper.m_246336_(
                level.m_7967_(attachment),
                "Tamper attachment must enter its loaded support chunk"
        );
        return attachment;
    }

    /**
     * Glyph order is TAMPER, then the manifestation, then the evolutions; for example,
     * encoded(REGENERATION) encodes the list [TAMPER, REGENERATION] in ATTACH mode.
     */
    static CompoundTag encoded(ResourceLocation manifestation, ResourceLocation... evolutions) {
        List<ResourceLocation> glyphs = new ArrayList<>();
        glyphs.add(TalismanGlyphCatalog.TAMPER);
        glyphs.add(manifestation);
        // A null varargs array adds no evolutions; a null element inside it would make List.of
        // throw NullPointerException.
        if (evolutions != null) {
            glyphs.addAll(List.of(evolutions));
        }
        return TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ATTACH, glyphs));
    }

    static FakePlayer fakePlayer(GameTestHelper helper, String seed, BlockPos localPos) {
        ServerLevel level = helper.m_177100_();
        // The name is "Tamper" followed by the seed's hash in unsigned base 36, so one seed always
        // yields the same name; the cut below keeps it within 16 characters.
        String suffix = Integer.toUnsignedString(seed.hashCode(), 36);
        String name = ("Tamper" + suffix);
        if (name.length() > 16) {
            name = name.substring(0, 16);
        }
        FakePlayer player = new FakePlayer(
                level,
                new GameProfile(stableUuid(seed), name)
        );
        BlockPos pos = helper.m_177449_(localPos);
        Vec3 center = Vec3.m_82539_(pos);
        player.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        // The player is marked as a test fixture before it is added to the level.
        TalismanRuntimeGameTestSupport.mark(helper, player);
        level.m_8834_(player);
        return player;
    }

    /**
     * Builds a zombie owner at the cell centre; with addToLevel false the caller gets an entity
     * that has not been added to the level.
     */
    static Zombie zombie(GameTestHelper helper, String seed, BlockPos localPos, boolean addToLevel) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(owner != null, "Tamper owner fixture must be creatable");
        // This throw ensures the rest of the method only ever works on an entity that was actually
        // created.
        if (owner == null) {
            throw new IllegalStateException("Missing tamper owner fixture");
        }
        // The seeded UUID lets a TamperProjectileProbe match this owner when it is built with
        // stableUuid of the same seed.
        owner.m_20084_(stableUuid(seed));
        owner.m_21557_(true);
        BlockPos pos = helper.m_177449_(localPos);
        Vec3 center = Vec3.m_82539_(pos);
        owner.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        TalismanRuntimeGameTestSupport.mark(helper, owner);
        if (addToLevel) {
            helper.m_246336_(level.m_7967_(owner), "Tamper owner must enter the level");
        }
        return owner;
    }

    /**
     * The hit result targets the UP face of support at the point Vec3.m_82512_ gives. The use
     * results are set before the optional cancel, and the event is posted synchronously. The
     * caller gets the event back to read what listeners changed; level is not read here.
     */
    static PlayerInteractEvent.RightClickBlock postRightClick(
            ServerLevel level,
            FakePlayer actor,
            BlockPos support,
            InteractionHand hand,
            boolean canceled,
            Event.Result useBlock,
            Event.Result useItem
    ) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                actor,
                hand,
                support,
                new BlockHitResult(Vec3.m_82512_(support), Direction.UP, support, false)
        );
        event.setUseBlock(useBlock);
        event.setUseItem(useItem);
        if (canceled) {
            event.setCanceled(true);
        }
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Shorthand for a main-hand, uncanceled click that leaves both use results at DEFAULT.
     */
    static PlayerInteractEvent.RightClickBlock postMainHand(
            ServerLevel level,
            FakePlayer actor,
            BlockPos support
    ) {
        return postRightClick(
                level,
                actor,
                support,
                InteractionHand.MAIN_HAND,
                false,
                Event.Result.DEFAULT,
                Event.Result.DEFAULT
        );
    }

    /**
     * Runs one drain pass of the runtime and returns its work count; a test expects 128 from one
     * pass with 129 queued.
     */
    static int drainInteractions(ServerLevel level) {
        return TalismanBlockInteractionTriggerRuntime.drainLevelForGameTest(level);
    }

    /**
     * Writes the entity into a fresh tag, so each call takes a new snapshot rather than reusing
     * one.
     */
    static CompoundTag saved(TalismanAttachmentEntity attachment) {
        return attachment.m_20240_(new CompoundTag());
    }

    /**
     * Type 10 is the NBT compound tag id. When no compound is stored, an empty tag is returned, so
     * callers never receive null.
     */
    static CompoundTag pendingSignal(TalismanAttachmentEntity attachment) {
        CompoundTag state = saved(attachment);
        return state.m_128425_("PendingEventSignal", 10)
                ? state.m_128469_("PendingEventSignal")
                : new CompoundTag();
    }

    static boolean hasPendingSignal(TalismanAttachmentEntity attachment) {
        return saved(attachment).m_128425_("PendingEventSignal", 10);
    }

    /**
     * Name-based (MD5, version 3) UUID, with a prefix that keeps these seeds in their own
     * namespace; the same seed gives the same UUID on every run.
     */
    static UUID stableUuid(String seed) {
        return UUID.nameUUIDFromBytes(
                ("talisman-tamper:" + seed).getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * The probe is closed first, so projectiles are discarded and no longer recorded. Each
     * non-null entity then has its time-stasis runtime cleared, and an attachment whose m_213877_
     * check is false is destroyed through destroyByPlayer. Only then does the shared cleanup run;
     * a null probe is allowed, but a null entities array is not guarded.
     */
    static void cleanup(ServerLevel level, TamperProjectileProbe probe, Entity... entities) {
        if (probe != null) {
            probe.close();
        }
        for (Entity entity : entities) {
            if (entity != null) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof TalismanAttachmentEntity attachment
                        && !attachment.m_213877_()) {
                    attachment.destroyByPlayer();
                }
            }
        }
        TalismanRuntimeGameTestSupport.cleanup(level, entities);
    }

    static void drainAllInteractions(ServerLevel level) {
        int attempts = 0;
        // attempts is incremented only while work remains, because && short-circuits. After 64
        // passes the method returns quietly, even if dispatches are still pending.
        while (
                TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) > 0
                        && attempts++ < 64
        ) {
            TalismanBlockInteractionTriggerRuntime.drainLevelForGameTest(level);
        }
    }

    /**
     * Records projectiles owned by a given living entity while registered on the Forge bus; it
     * listens from construction until close.
     */
    static final class TamperProjectileProbe {
        private final UUID ownerUuid;
        private final List<TalismanProjectileEntity> projectiles = new ArrayList<>();
        /**
         * A set, so several projectiles moving the same way count as one direction; targets keeps
         * duplicates.
         */
        private final EnumSet<Direction> directions = EnumSet.noneOf(Direction.class);
        private final List<UUID> targets = new ArrayList<>();

        TamperProjectileProbe(UUID ownerUuid) {
            this.ownerUuid = ownerUuid;
            MinecraftForge.EVENT_BUS.register(this);
        }

        @SubscribeEvent
        public void onTamperProjectileJoin(EntityJoinLevelEvent event) {
            // Ignores every join that is not a talisman projectile whose living owner has the
            // probed UUID.
            if (!(event.getEntity() instanceof TalismanProjectileEntity projectile)
                    || projectile.ownerLiving() == null
                    || !ownerUuid.equals(projectile.ownerLiving().m_20148_())) {
                return;
            }
            // The projectile takes on its owner's fixture ownership and the runtime fixture tag,
            // so the usual fixture cleanup can find it.
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(
                    projectile.ownerLiving(),
                    projectile
            );
            projectile.m_20049_("teldavo_gametest:talisman_runtime_fixture");
            projectiles.add(projectile);
            Vec3 motion = projectile.m_20184_();
            // Records the direction that Direction.m_122366_ gives for the velocity at join time.
            directions.add(Direction.m_122366_(motion.f_82479_, motion.f_82480_, motion.f_82481_));
            if (projectile.targetUuid() != null) {
                targets.add(projectile.targetUuid());
            }
        }

        int joinCount() {
            return projectiles.size();
        }

        Set<Direction> directions() {
            // Returns copies, so callers cannot change what the probe has recorded.
            return Set.copyOf(directions);
        }

        List<UUID> targets() {
            return List.copyOf(targets);
        }

        void close() {
            MinecraftForge.EVENT_BUS.unregister(this);
            // Iterates over a copy and discards only projectiles whose m_213877_ check is false;
            // the lists are then cleared so the counts restart at zero.
            List.copyOf(projectiles).forEach(projectile -> {
                if (!projectile.m_213877_()) {
                    projectile.m_146870_();
                }
            });
            projectiles.clear();
            directions.clear();
            targets.clear();
        }
    }
}
