package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.VoidStepPacket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Void Step: a short launch through space toward a point (the body is given the velocity that
 * carries it there over a few ticks). Another movement technique taking hold of the body (a flame
 * or blood-shadow dash) cancels a step in progress so the two never pull the body at once.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class VoidStepHandler {
    /** How far a dash carries, in blocks. */
    static final double DASH_DISTANCE = 8.0D;
    /** How high the jump carries, in blocks. */
    static final int JUMP_HEIGHT = 3;
    /** Raw qi of the jump and of the dash, before the water resonance (its game test). */
    static final long JUMP_QI_COST = 15L;
    static final long DASH_QI_COST = 60L;
    /** Ticks a step takes. */
    static final int STEP_TICKS = 4;

    private VoidStepHandler() {}

    private record Step(Vec3 target, long until) {}

    private static final Map<UUID, Step> MOVING = new ConcurrentHashMap<>();

    public static void begin(ServerPlayer player, Vec3 target, int ticks) {
        MOVING.put(player.m_20148_(), new Step(target, player.m_9236_().m_46467_() + Math.max(1, ticks)));
    }

    public static boolean isMoving(ServerPlayer player) {
        return player != null && MOVING.containsKey(player.m_20148_());
    }

    /** Drops a void step in progress; true when one was. */
    public static boolean cancelMovementForFlameDash(ServerPlayer player) {
        if (player == null || MOVING.remove(player.m_20148_()) == null) return false;
        player.m_20256_(Vec3.f_82478_);
        return true;
    }

    /**
     * A Void Step key press: quotes the move (the jump needs three free blocks above the head, the
     * dash a direction: 0 forward, 1 back, 2 left, 3 right of the yaw),
     * charges its qi (15 the jump, 60 the dash, less the water resonance) and launches the body; a
     * new step replaces one in flight. False when the move is refused.
     */
    public static boolean handlePacket(ServerPlayer player, VoidStepPacket.Op op, int direction, float yaw) {
        if (player == null || op == null) return false;
        if (SoulHookHandler.isActionLocked(player) || SpiritLockHandler.isEntityLocked(player)) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isSpellUsable(Spell.VOID_STEP)) return false;
        ServerLevel level = player.m_284548_();
        Vec3 target = op == VoidStepPacket.Op.JUMP_3_BLOCKS ? jumpTarget(level, player) : dashTarget(level, player, direction, yaw);
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_step.blocked"), true);
            return false;
        }
        long cost = com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper.applyWaterCostReduction(
                player, op == VoidStepPacket.Op.JUMP_3_BLOCKS ? JUMP_QI_COST : DASH_QI_COST);
        if (!data.consumeQi(cost)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_step.no_qi"), true);
            return false;
        }
        begin(player, target, STEP_TICKS);
        // The launch covers the way in STEP_TICKS ticks (chosen).
        player.m_20256_(target.m_82546_(player.m_20182_()).m_82490_(1.0D / STEP_TICKS));
        player.f_19864_ = true;
        CapabilityEvents.syncToClient(player);
        return true;
    }

    private static Vec3 jumpTarget(ServerLevel level, ServerPlayer player) {
        BlockPos head = player.m_20183_().m_7494_();
        for (int i = 1; i <= JUMP_HEIGHT; i++) {
            if (!level.m_8055_(head.m_6630_(i)).m_60795_()) return null;
        }
        return player.m_20182_().m_82520_(0.0D, JUMP_HEIGHT, 0.0D);
    }

    private static Vec3 dashTarget(ServerLevel level, ServerPlayer player, int direction, float yaw) {
        float offset;
        switch (direction) {
            case 0 -> offset = 0.0F;
            case 1 -> offset = 180.0F;
            case 2 -> offset = -90.0F;
            case 3 -> offset = 90.0F;
            default -> {
                return null;
            }
        }
        double rad = Math.toRadians(yaw + offset);
        Vec3 dir = new Vec3(-Math.sin(rad), 0.0D, Math.cos(rad));
        // A launch, not a teleport: the body flies the way and the world stops it where it must.
        return player.m_20182_().m_82549_(dir.m_82490_(DASH_DISTANCE));
    }

    /** The launch window: no fall damage while it lasts; it closes after the step's ticks. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Step step = MOVING.get(player.m_20148_());
        if (step == null) return;
        player.f_19789_ = 0.0F;
        if (step.until() <= player.m_9236_().m_46467_() || player.m_213877_() || !player.m_6084_()) {
            MOVING.remove(player.m_20148_());
        }
    }
}
