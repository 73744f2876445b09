/*
 * Holds an entity half a block above the ground below it while the lotus-steps spell is enabled,
 * lets a server player spring up out of that hover, halves harmful effects while the entity moves,
 * and sends lotus visuals to clients. All per-entity state lives in one compound tag under TAG in
 * the persistent data, which state() creates on demand. Each tick, playerTick or npcTick calls
 * update. update runs support, then the server-only flower and cleanse bookkeeping, and writes
 * PreviousY last so that verticalSpeed can read it on the next tick. jump sets ReleasedUntil, so
 * support lets go for JUMP_INTERVAL ticks and does not cancel the launch.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.LotusVisualPacket;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LotusStepsHandler {
    private static final String TAG = "teldavo_lotus_steps";
    /**
     * Ticks between jumps. The same value is also the window after a jump or a broken hover during
     * which support will not catch the entity.
     */
    public static final int JUMP_INTERVAL = 12;
    public static final int CLEANSE_INTERVAL = 40;
    public static final int FLOWER_INTERVAL = 12;
    /**
     * Largest downward step, in blocks per tick, while settling toward the hover height.
     */
    private static final double DESCENT_SPEED = 0.12D;
    /**
     * Squared distance of 0.8 blocks: a new trail flower needs the entity to be at least this far
     * from the last one.
     */
    private static final double FLOWER_DISTANCE_SQR = 0.64D;

    private LotusStepsHandler() {
    }

    /**
     * Returns the live nested tag, adding it first if absent, so writes to the result are kept in
     * the entity's persistent data.
     */
    private static CompoundTag state(LivingEntity entity) {
        if (!entity.getPersistentData().m_128441_(TAG)) {
            entity.getPersistentData().m_128365_(TAG, new CompoundTag());
        }
        return entity.getPersistentData().m_128469_(TAG);
    }

    /**
     * In a server level the entity's block chunk must be resident, otherwise the answer is false
     * at once. Every remaining condition must also pass, and a player is refused when m_7500_ is
     * true or their f_35935_ ability flag is set.
     */
    public static boolean eligible(LivingEntity owner) {
        if (owner.m_9236_() instanceof ServerLevel level && !ChunkResidency.isResident(level, owner.m_20183_())) return false;
        return FireLotusProtectionHandler.enabled(owner, Spell.LOTUS_STEPS)
                && !owner.m_20159_() && !owner.m_20072_() && !owner.m_20077_() && !owner.m_21255_()
                && !owner.m_6147_() && !owner.f_19794_ && !owner.m_20068_()
                && !TimeStasisHandler.isEntityStopped(owner) && !WaterPrisonHandler.isImprisoned(owner)
                && !SoulHookHandler.isActionLocked(owner) && !SpiritLockHandler.isEntityLocked(owner)
                && (!(owner instanceof Player player) || (!player.m_7500_() && !player.m_150110_().f_35935_));
    }

    public static boolean jump(ServerPlayer player) {
        if (!eligible(player)) return false;
        double floor = surface(player, 0.0D);
        // When m_20096_ is true, a jump is allowed only if a floor was found at least 0.30 below
        // the feet, as in a 0.5 hover; otherwise it is refused.
        if (player.m_20096_() && (!Double.isFinite(floor) || player.m_20186_() - floor < 0.30D)) return false;
        CompoundTag state = state(player);
        long now = player.m_9236_().m_46467_();
        // Refused while the cooldown runs or while the entity is already rising faster than 0.025
        // per tick.
        if (state.m_128454_("NextJump") > now || player.m_20184_().f_82480_ > 0.025D) return false;
        state.m_128356_("NextJump", now + JUMP_INTERVAL);
        // Setting the release window and clearing the hover keys makes support skip this entity,
        // so the 0.55 upward motion is not pulled back down.
        state.m_128356_("ReleasedUntil", now + JUMP_INTERVAL);
        state.m_128473_("HoverY");
        state.m_128473_("Supporting");
        var movement = player.m_20184_();
        player.m_20334_(movement.f_82479_, 0.55D, movement.f_82481_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        // The new motion is set on the server, so it is pushed to the player's client right away.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        LotusVisualPacket.send(player, 1, 0, 0, 45);
        return true;
    }

    /**
     * Uses the real Y change since the last tick when it is between 0.001 and 64 blocks. Smaller
     * or larger changes fall back to the motion's vertical part. Example: PreviousY 70.0 and Y now
     * 69.9 gives -0.1.
     */
    private static double verticalSpeed(LivingEntity owner, CompoundTag state) {
        double displacement = state.m_128441_("PreviousY")
                ? owner.m_20186_() - state.m_128459_("PreviousY") : 0.0D;
        return Math.abs(displacement) > 1.0E-3D && Math.abs(displacement) < 64.0D
                ? displacement : owner.m_20184_().f_82480_;
    }

    /**
     * Returns the Y of the first collider block hit by a ray cast down from 0.05 above the feet,
     * with fluids ignored. It returns NaN if the chunk halo is not resident or nothing is hit. The
     * scan length is clamp(2.5 - verticalSpeed, 3, 64): falling at -1.5 scans 4 blocks, and rising
     * scans 3.
     */
    public static double surface(LivingEntity owner, double verticalSpeed) {
        if (owner.m_9236_() instanceof ServerLevel level && !ChunkResidency.isHaloResident(level, owner.m_20183_(), 1)) {
            return Double.NaN;
        }
        var from = owner.m_20182_();
        double scan = Math.min(64.0D, Math.max(3.0D, -verticalSpeed + 2.5D));
        var hit = owner.m_9236_().m_45547_(new ClipContext(from.m_82520_(0.0D, 0.05D, 0.0D),
                from.m_82520_(0.0D, -scan, 0.0D), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : Double.NaN;
    }

    private static void support(LivingEntity owner, CompoundTag state, long now) {
        double verticalSpeed = verticalSpeed(owner, state);
        // Drops any hover while ineligible, while m_20096_ is true, while rising faster than 0.03,
        // or during the jump release window.
        if (!eligible(owner) || owner.m_20096_() || verticalSpeed > 0.03D || now < state.m_128454_("ReleasedUntil")) {
            state.m_128473_("HoverY");
            state.m_128473_("Supporting");
            return;
        }
        double floor = surface(owner, verticalSpeed);
        if (!Double.isFinite(floor)) {
            state.m_128473_("HoverY");
            state.m_128473_("Supporting");
            return;
        }
        double height = owner.m_20186_() - floor;
        // An anchored hover breaks if the entity drifts more than 0.1 blocks sideways or the floor
        // shifts by more than 0.05. The entity is then released for JUMP_INTERVAL ticks so it
        // falls before it can be caught again.
        if (state.m_128441_("HoverY")) {
            double dx = owner.m_20185_() - state.m_128459_("AnchorX");
            double dz = owner.m_20189_() - state.m_128459_("AnchorZ");
            if (dx * dx + dz * dz > 0.01D
                    || Math.abs(floor + 0.5D - state.m_128459_("HoverY")) > 0.05D) {
                state.m_128473_("HoverY");
                state.m_128473_("Supporting");
                state.m_128356_("ReleasedUntil", now + JUMP_INTERVAL);
                return;
            }
        } else if (!state.m_128471_("Supporting")
                && (height > 2.05D && height + verticalSpeed > 2.05D
                || height < 0.45D || verticalSpeed >= -0.02D && owner.f_19789_ < 0.1F)) {
            return;
        }
        // Once support has started, it lets go below 0.40 or beyond 3.0 unless the next step
        // brings the entity within 2.05.
        if (height < 0.40D || height > 3.0D && height + verticalSpeed > 2.05D) {
            state.m_128473_("Supporting");
            state.m_128473_("HoverY");
            return;
        }
        state.m_128379_("Supporting", true);
        double target = floor + 0.5D;
        double remaining = owner.m_20186_() - target;
        // Steps down by 35% of the gap to the target, capped at DESCENT_SPEED. A 1.0 gap steps
        // 0.12, and a 0.05 gap steps 0.0175.
        double desired = owner.m_20186_() - Math.min(DESCENT_SPEED, Math.max(0.0D, remaining) * 0.35D);
        // Within 0.025 of the target, the hover is anchored at the current X and Z. It snaps
        // exactly onto the target only when the gap is under 0.001.
        if (desired <= target + 0.025D) {
            if (Math.abs(remaining) < 1.0E-3D) desired = target;
            if (!state.m_128441_("HoverY")) {
                state.m_128347_("AnchorX", owner.m_20185_());
                state.m_128347_("AnchorZ", owner.m_20189_());
                state.m_128347_("HoverY", target);
            }
        }
        Vec3 motion = owner.m_20184_();
        // The vertical motion is set to the exact offset, so this tick's move lands on the desired
        // height.
        double newVertical = desired - owner.m_20186_();
        owner.m_20334_(motion.f_82479_, newVertical, motion.f_82481_);
        owner.f_19789_ = 0.0F;
        // Marks motion as changed only for server-side entities that are not server players.
        if (!owner.m_9236_().f_46443_ && !(owner instanceof ServerPlayer)) owner.f_19864_ = true;
    }

    /**
     * Iterates over a copy because effects are removed inside the loop. Each harmful effect with
     * m_267577_ false is encoded, has its durations halved, and is removed. It is re-added only if
     * time remains: 45 ticks becomes 22, and 1 becomes 0, which is dropped. A positive m_20094_
     * value is halved the same way.
     */
    public static void cleanse(LivingEntity owner) {
        for (MobEffectInstance effect : new ArrayList<>(owner.m_21220_())) {
            if (effect.m_19544_().m_19483_() != MobEffectCategory.HARMFUL || effect.m_267577_()) continue;
            CompoundTag encoded = effect.m_19555_(new CompoundTag());
            halve(encoded);
            MobEffectInstance reduced = MobEffectInstance.m_19560_(encoded);
            owner.m_21195_(effect.m_19544_());
            if (reduced != null && reduced.m_19557_() > 0) {
                ImmortalBodyEffects.runMechanism(() -> owner.m_7292_(reduced));
            }
        }
        if (owner.m_20094_() > 0) owner.m_7311_(owner.m_20094_() / 2);
    }

    /**
     * Halves Duration with integer division, then recurses through the nested HiddenEffect chain.
     */
    private static void halve(CompoundTag encoded) {
        if (encoded.m_128451_("Duration") > 0) encoded.m_128405_("Duration", encoded.m_128451_("Duration") / 2);
        if (encoded.m_128441_("HiddenEffect")) halve(encoded.m_128469_("HiddenEffect"));
    }

    private static void update(LivingEntity owner) {
        // When the spell is off, a standing flower is dismissed with visual 11 and the whole tag
        // is deleted, so re-enabling starts fresh.
        if (!FireLotusProtectionHandler.enabled(owner, Spell.LOTUS_STEPS)) {
            if (!owner.m_9236_().f_46443_
                    && owner.getPersistentData().m_128469_(TAG).m_128471_("StillFlower")) {
                LotusVisualPacket.send(owner, 11, 0, 0, 0);
            }
            owner.getPersistentData().m_128473_(TAG);
            return;
        }
        CompoundTag state = state(owner);
        long now = owner.m_9236_().m_46467_();
        support(owner, state, now);
        // Every 20 ticks while the lease is active, sends the lease ticks that remain, capped at
        // 2400.
        if (!owner.m_9236_().f_46443_ && now % 20L == 0L
                && LotusSpellLease.active(owner, Spell.LOTUS_STEPS)) {
            LotusVisualPacket.send(owner, 6, 0, 0,
                    (int) Math.min(2400L, owner.getPersistentData().m_128454_(
                    LotusSpellLease.key(Spell.LOTUS_STEPS)) - now));
        }
        if (!owner.m_9236_().f_46443_) {
            // Samples more than 2 ticks apart are not treated as continuous, so gaps and resets do
            // not count as movement or stillness.
            boolean contiguous = state.m_128441_("VisualX")
                    && now - state.m_128454_("VisualTick") <= 2L;
            double dx = owner.m_20185_() - state.m_128459_("VisualX");
            double dy = owner.m_20186_() - state.m_128459_("VisualY");
            double dz = owner.m_20189_() - state.m_128459_("VisualZ");
            // The entity counts as moving past 0.02 blocks per tick (0.0004 squared).
            boolean moving = contiguous && dx * dx + dy * dy + dz * dz > 4.0E-4D;
            // Stillness counts continuous, unmoving ticks while m_20096_ is false, capped at 20.
            int still = contiguous && !moving && !owner.m_20096_()
                    ? state.m_128451_("StillTicks") + 1 : 0;
            state.m_128405_("StillTicks", Math.min(20, still));
            boolean flowerActive = state.m_128471_("StillFlower");
            double anchorDistance = owner.m_20182_().m_82557_(new Vec3(
                    state.m_128459_("FlowerX"), state.m_128459_("FlowerY"), state.m_128459_("FlowerZ")));
            // A standing flower ends on a gap, on m_20096_, or on drifting more than 0.1 blocks
            // from its anchor.
            if (flowerActive && (!contiguous || owner.m_20096_() || anchorDistance > 0.01D)) {
                LotusVisualPacket.send(owner, 11, 0, 0, 0);
                flowerActive = false;
                still = 0;
                state.m_128379_("StillFlower", false);
                state.m_128405_("StillTicks", 0);
            }
            // After 6 still ticks it shows a standing flower and records the anchor the first
            // time. The flower is resent every 20 ticks through FlowerHeartbeat.
            if (still >= 6 && (!flowerActive || now >= state.m_128454_("FlowerHeartbeat"))) {
                LotusVisualPacket.send(owner, 10, 0, 0, 60);
                if (!flowerActive) {
                    state.m_128347_("FlowerX", owner.m_20185_());
                    state.m_128347_("FlowerY", owner.m_20186_());
                    state.m_128347_("FlowerZ", owner.m_20189_());
                }
                flowerActive = true;
                state.m_128379_("StillFlower", true);
                state.m_128356_("FlowerHeartbeat", now + 20L);
            }
            boolean nearby = owner.m_20182_().m_82557_(new Vec3(
                    state.m_128459_("LastX"), state.m_128459_("LastY"), state.m_128459_("LastZ")))
                    < FLOWER_DISTANCE_SQR;
            // Trail flowers appear only without a standing flower, at least 0.8 blocks from the
            // last one, and at most once per FLOWER_INTERVAL.
            if (!flowerActive && (!state.m_128441_("LastX") || !nearby) && now >= state.m_128454_("NextFlower")) {
                LotusVisualPacket.send(owner, 1, 0, 0, 45);
                state.m_128347_("LastX", owner.m_20185_());
                state.m_128347_("LastY", owner.m_20186_());
                state.m_128347_("LastZ", owner.m_20189_());
                state.m_128356_("NextFlower", now + FLOWER_INTERVAL);
            }
            // While moving, effects are cleansed at most once every CLEANSE_INTERVAL ticks.
            if (moving && now >= state.m_128454_("NextCleanse")) {
                cleanse(owner);
                state.m_128356_("NextCleanse", now + CLEANSE_INTERVAL);
            }
            state.m_128347_("VisualX", owner.m_20185_());
            state.m_128347_("VisualY", owner.m_20186_());
            state.m_128347_("VisualZ", owner.m_20189_());
            state.m_128356_("VisualTick", now);
        }
        // Written on both sides and after support, so the next tick's verticalSpeed measures this
        // tick's movement.
        state.m_128347_("PreviousY", owner.m_20186_());
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Server players update at START. Client-side players update at END, and only when m_7578_
        // is true.
        TickEvent.Phase phase = event.player instanceof ServerPlayer
                ? TickEvent.Phase.START : TickEvent.Phase.END;
        if (event.phase == phase && (!event.player.m_9236_().f_46443_ || event.player.m_7578_())) update(event.player);
    }

    @SubscribeEvent
    public static void npcTick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        // Non-player entities are updated only on the server, and only wandering cultivators or
        // entities that MaidCultivationAccess finds.
        if (!owner.m_9236_().f_46443_
                && (owner instanceof WanderingCultivatorEntity || MaidCultivationAccess.find(owner) != null)) {
            update(owner);
        }
    }
}
