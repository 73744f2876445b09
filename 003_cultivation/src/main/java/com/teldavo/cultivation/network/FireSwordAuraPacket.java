/*
 * Runs a sword aura cast on the server when the client sends an empty signal packet. handle queues
 * tryFireSwordAura on the server work queue. That method checks combat and restraint gates and the
 * held item, then that SWORD_AURA is learned and enabled, then Qi. Only after all checks pass is
 * Qi deducted and synced. A SwordAuraEntity is then spawned ahead of the eyes carrying the
 * dominant element, damage multiplier and any blood blade level, followed by the physique cast
 * hook and a sound. The boolean result lets other callers reuse this path.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S：玩家触发剑气时发送此包。
 *
 * <p>服务端校验：未被封锁、手持剑、已学并启用剑气、灵气足够。校验通过后扣除灵气，
 * 并发射一颗 {@link SwordAuraEntity}。</p>
 */
public class FireSwordAuraPacket {

    /** 普通剑气耗灵。 */
    public static final int QI_COST = 5;

    /**
     * Nothing is written, so decode reads nothing; the arrival of the packet is the whole request.
     */
    public static void encode(FireSwordAuraPacket msg, FriendlyByteBuf buf) {
        // 空包：信号即动作
    }

    public static FireSwordAuraPacket decode(FriendlyByteBuf buf) {
        return new FireSwordAuraPacket();
    }

    /**
     * ctx.getSender() is read inside the queued task, so a missing sender reaches tryFireSwordAura
     * as null and is rejected there.
     */
    public static void handle(FireSwordAuraPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> tryFireSwordAura(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    public static boolean tryFireSwordAura(ServerPlayer player) {
        if (player == null) return false;
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;

        // Any active restraint (water prison, time stasis, soul hook, spirit lock, the
        // MERIDIAN_FROZEN check) or a held item that is not a SwordItem aborts before Qi is
        // touched.
        if (WaterPrisonHandler.isImprisoned(player)
                || TimeStasisHandler.isEntityStopped(player)
                || SoulHookHandler.isActionLocked(player)
                || SpiritLockHandler.isEntityLocked(player)
                || player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || !(player.m_21205_().m_41720_() instanceof SwordItem)) {
            return false;
        }

        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
                || !data.hasSpell(Spell.SWORD_AURA)
                || !data.isSpellEnabled(Spell.SWORD_AURA)) {
            return false;
        }

        // The base cost of 5 goes through the technique multiplier; with a resulting cost of 5, Qi
        // 4 is rejected while Qi 5 succeeds and leaves 0.
        long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.SWORD_AURA, QI_COST);
        if (data.getCurrentQi() < cost) return false;

        // Qi is spent and synced before the entity is built, and nothing below refunds it.
        data.setCurrentQi(data.getCurrentQi() - cost);
        CapabilityEvents.syncToClient(player);

        QiElement el = data.getDominantElement();
        Vec3 eye = player.m_146892_();
        Vec3 dir = player.m_20154_().m_82541_();
        Vec3 spawnPos = eye.m_82549_(dir.m_82490_(0.8));

        SwordAuraEntity aura = new SwordAuraEntity(
                player.m_284548_(), player, spawnPos, dir, el);
        aura.setDamageMultiplier((float) SpellScalingHelper.damageMultiplier(player, Spell.SWORD_AURA));
        BloodPathModifierHelper.HeldBlade bloodBlade =
                BloodPathModifierHelper.strongestHeldBlade(player);
        if (bloodBlade != null) {
            // Tier ordinal plus one, so the lowest tier gives level 1; without a held blood blade
            // the setter is never called.
            aura.setBloodBladeLevel(bloodBlade.item().tier().ordinal() + 1);
        }
        player.m_284548_().m_7967_(aura);

        PhysiqueBonusHelper.onSpellCast(player, Spell.SWORD_AURA);

        // 释放音效
        player.m_284548_().m_6263_(
                null, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                SoundEvents.f_12520_, SoundSource.PLAYERS,
                0.7f, 1.5f);
        return true;
    }
}
