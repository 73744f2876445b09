/*
 * Shared fixtures for game tests of mechanism-triggered talismans. They place a support block and
 * spawn an attachment entity carrying an encoded MECHANISM-plus-manifestation plan. They also
 * create fake owners with seed-derived UUIDs, build and toggle levers through block interaction,
 * and compile plans to assert success or one specific issue. Each of the three probes registers on
 * the Forge event bus when constructed and counts projectiles, neighbor notifications or explosion
 * starts tied to one owner or support. A probe stays registered until its close method runs, and
 * cleanup closes only the projectile probe before destroying live attachments.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileError;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class TalismanMechanismTriggerGameTestSupport {
    static final String TEMPLATE = "sect_cleanup_empty";
    static final int TIMEOUT_TICKS = 100;

    private TalismanMechanismTriggerGameTestSupport() {}

    static TalismanAttachmentEntity addAttachment(
        GameTestHelper helper, LivingEntity owner, BlockPos localAnchor, Direction face, Block support
    ) {
        // Default overload: the attachment manifests a fireball.
        return addAttachment(helper, owner, localAnchor, face, support, TalismanGlyphCatalog.FIREBALL);
    }

    static TalismanAttachmentEntity addAttachment(
        GameTestHelper helper,
        LivingEntity owner,
        BlockPos localAnchor,
        Direction face,
        Block support,
        ResourceLocation manifestation
    ) {
        ServerLevel level = helper.m_177100_();
        BlockPos anchor = helper.m_177449_(localAnchor);
        // The support's default state is written with flag 3, notifying neighbors and syncing
        // clients, before the attachment exists, so the anchor already holds a block when the
        // attachment is configured.
        level.m_7731_(anchor, support.m_49966_(), 3);
        // A root guard context is used because this attachment is not nested inside another
        // talisman's execution.
        return addAttachmentOnExistingSupport(
            helper, owner, anchor, face, manifestation, TalismanExecutionGuard.Context.root()
        );
    }

    /**
     * Precondition: a block must already stand at the absolute anchor. The caller's context is
     * passed through unchanged, so tests can share one guard context across attachments.
     */
    static TalismanAttachmentEntity addAttachmentOnExistingSupport(
        GameTestHelper helper,
        LivingEntity owner,
        BlockPos absoluteAnchor,
        Direction face,
        ResourceLocation manifestation,
        TalismanExecutionGuard.Context context
    ) {
        ServerLevel level = helper.m_177100_();
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        // The encoded plan is always ATTACH mode with MECHANISM in the first slot and the
        // manifestation in the second.
        attachment.configureBlock(owner, encoded(manifestation), absoluteAnchor, face, context);
        // A false spawn result fails the test immediately with this message.
        helper.m_246336_(
            level.m_7967_(attachment),
            "Mechanism attachment must enter its loaded support chunk"
        );
        return attachment;
    }

    static FakePlayer fakePlayer(GameTestHelper helper, String seed, BlockPos localPos) {
        ServerLevel level = helper.m_177100_();
        // The same seed yields the same owner UUID on every run, so probes built from that UUID
        // match this player.
        FakePlayer player = new FakePlayer(
            level, new GameProfile(stableUuid(seed), "MechanismOwner")
        );
        BlockPos pos = helper.m_177449_(localPos);
        Vec3 center = Vec3.m_82539_(pos);
        // The player stands at the centre of the block with zero yaw and pitch.
        player.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        // Marked as a fixture before it is added to the level.
        TalismanRuntimeGameTestSupport.mark(helper, player);
        level.m_8834_(player);
        return player;
    }

    /**
     * Unlike encoded, this returns an inscribed item whose first glyph is the given trigger and
     * whose manifestation is always fireball.
     */
    static ItemStack talisman(ResourceLocation trigger) {
        return InscribedTalismanItem.create(TalismanPlan.current(
            TalismanUseMode.ATTACH, List.of(trigger, TalismanGlyphCatalog.FIREBALL)
        ));
    }

    static CompoundTag encoded(ResourceLocation manifestation) {
        return TalismanExpandedRuntimeGameTestSupport.encoded(
            TalismanUseMode.ATTACH, List.of(TalismanGlyphCatalog.MECHANISM, manifestation)
        );
    }

    /**
     * Fails the test unless compilation succeeds, then unwraps the plan; orElseThrow is only
     * reached after the assertion passed.
     */
    static CompiledTalismanPlan compileSuccess(GameTestHelper helper, TalismanPlan plan) {
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        helper.m_246336_(result.isSuccess(), "Expected compile success, got " + result.issues());
        return result.compiledPlan().orElseThrow();
    }

    static void assertIssue(
        GameTestHelper helper,
        TalismanUseMode mode,
        List<ResourceLocation> glyphs,
        TalismanCompileError error,
        int slot
    ) {
        TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(mode, glyphs));
        // Passes if any one issue matches both the error and the slot; other issues are ignored,
        // so extra errors do not fail the check.
        helper.m_246336_(result.issues().stream().anyMatch(issue ->
            issue.error() == error && issue.slotIndex() == slot
        ), "Expected " + error + " at slot " + slot + ", got " + result.issues());
    }

    /**
     * A lever mounted on the floor and facing north, with its powered property set by the
     * argument.
     */
    static BlockState floorLever(boolean powered) {
        return Blocks.f_50164_.m_49966_()
            .m_61124_(BlockStateProperties.f_61376_, AttachFace.FLOOR)
            .m_61124_(BlockStateProperties.f_61374_, Direction.NORTH)
            .m_61124_(BlockStateProperties.f_61448_, powered);
    }

    /**
     * Uses the block state currently at the position, so calling this twice toggles the lever
     * back. The simulated hit targets the block centre on its upper face, and the interaction
     * result is returned for the test to check.
     */
    static InteractionResult toggleLever(ServerLevel level, FakePlayer player, BlockPos leverPos) {
        BlockState state = level.m_8055_(leverPos);
        return state.m_60664_(
            level, player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(leverPos), Direction.UP, leverPos, false)
        );
    }

    static void cleanup(ServerLevel level, ProjectileProbe probe, Entity... entities) {
        // The probe is optional and is closed first, so projectiles spawned during teardown are no
        // longer recorded.
        if (probe != null) {
            probe.close();
        }
        for (Entity entity : entities) {
            // Only attachments not yet removed are destroyed through the player path. All
            // entities, including those, then go to the general cleanup.
            if (entity instanceof TalismanAttachmentEntity attachment && !attachment.m_213877_()) {
                attachment.destroyByPlayer();
            }
        }
        TalismanExpandedRuntimeGameTestSupport.cleanup(level, entities);
    }

    /**
     * Prefixing the seed keeps these UUIDs apart from name-based UUIDs built from the same seed
     * text elsewhere.
     */
    static UUID stableUuid(String seed) {
        return UUID.nameUUIDFromBytes(
            ("talisman-mechanism:" + seed).getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Records every talisman projectile whose living owner has the given UUID, from construction
     * until close.
     */
    static final class ProjectileProbe {
        private final UUID ownerUuid;
        private final List<TalismanProjectileEntity> projectiles = new ArrayList<>();
        private final EnumSet<Direction> directions = EnumSet.noneOf(Direction.class);
        private final EnumSet<TalismanManifestationType> manifestations =
            EnumSet.noneOf(TalismanManifestationType.class);

        ProjectileProbe(UUID ownerUuid) {
            this.ownerUuid = ownerUuid;
            MinecraftForge.EVENT_BUS.register(this);
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Ignores other entity types, projectiles without a living owner and projectiles of
            // other owners.
            if (!(event.getEntity() instanceof TalismanProjectileEntity projectile)
                || projectile.ownerLiving() == null
                || !ownerUuid.equals(projectile.ownerLiving().m_20148_())) {
                return;
            }
            // The projectile inherits the owner's fixture ownership and gets the runtime fixture
            // tag, so isolation and cleanup treat it as part of the test.
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(
                projectile.ownerLiving(), projectile
            );
            projectile.m_20049_("teldavo_gametest:talisman_runtime_fixture");
            projectiles.add(projectile);
            manifestations.add(projectile.manifestationType());
            Vec3 motion = projectile.m_20184_();
            // The direction and manifestation sets collapse duplicates, while joinCount still
            // counts every matching projectile.
            directions.add(Direction.m_122366_(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        }

        int joinCount() {
            return projectiles.size();
        }

        Set<Direction> directions() {
            // Returns an immutable snapshot; later joins do not change it.
            return Set.copyOf(directions);
        }

        Set<TalismanManifestationType> manifestations() {
            return Set.copyOf(manifestations);
        }

        void close() {
            // Unregisters before discarding, so the probe stops collecting; iteration runs over a
            // copy, and projectiles already removed are skipped.
            MinecraftForge.EVENT_BUS.unregister(this);
            List.copyOf(projectiles).forEach(projectile -> {
                if (!projectile.m_213877_()) {
                    projectile.m_146870_();
                }
            });
            projectiles.clear();
            directions.clear();
            manifestations.clear();
        }
    }

    static final class NeighborNotifyProbe {
        private final ServerLevel level;
        private final BlockPos indexedSupport;
        private int relevantEvents;

        NeighborNotifyProbe(ServerLevel level, BlockPos indexedSupport) {
            this.level = level;
            // The stored position is the value of m_7949_ on the argument, not the argument
            // itself.
            this.indexedSupport = indexedSupport.m_7949_();
            MinecraftForge.EVENT_BUS.register(this);
        }

        /**
         * Canceled notifications are counted too, so another handler canceling one does not hide
         * it from the test.
         */
        @SubscribeEvent(receiveCanceled = true)
        public void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
            if (event.getLevel() != level) {
                return;
            }
            BlockPos eventPos = event.getPos();
            // Counts events at the support itself or at distance 1 from it as measured by
            // m_123333_; events in other levels were rejected above.
            if (eventPos.equals(indexedSupport) || eventPos.m_123333_(indexedSupport) == 1) {
                relevantEvents++;
            }
        }

        int relevantEvents() {
            return relevantEvents;
        }

        void close() {
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    static final class ExplosionProbe {
        private final UUID ownerUuid;
        private int starts;

        /**
         * Only the owner's UUID is kept, so the probe holds no reference to the entity.
         */
        ExplosionProbe(LivingEntity owner) {
            this.ownerUuid = owner.m_20148_();
            MinecraftForge.EVENT_BUS.register(this);
        }

        @SubscribeEvent
        public void onExplosionStart(ExplosionEvent.Start event) {
            Entity source = event.getExplosion().m_253049_();
            // Explosions with no source entity are never counted.
            if (source != null && ownerUuid.equals(source.m_20148_())) {
                starts++;
            }
        }

        int starts() {
            return starts;
        }

        void close() {
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }
}
