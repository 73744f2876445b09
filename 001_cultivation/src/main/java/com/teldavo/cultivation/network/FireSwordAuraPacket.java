/*
 * Handles a client's request to cast Sword Aura. The request carries no payload, so encode writes
 * nothing and decode always builds an empty message. On the server thread, the handler checks the
 * casting blocks from the other handlers, requires a SwordItem in hand, and requires Sword Aura to
 * be learned, enabled and affordable. Only after every check passes does it spend Qi, sync the
 * capability and spawn a SwordAuraEntity in front of the eyes. The entity is given the dominant
 * element, a damage multiplier and a blood blade level, and a sound then plays at the eye
 * position.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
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

public class FireSwordAuraPacket {
    /**
     * Base Qi price before technique bonuses adjust it in handle.
     */
    private static final int QI_COST = 50;

    public static void encode(FireSwordAuraPacket msg, FriendlyByteBuf buf) {}

    public static FireSwordAuraPacket decode(FriendlyByteBuf buf) {
        return new FireSwordAuraPacket();
    }

    public static void handle(FireSwordAuraPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Queued so capability data and the world are touched on the server main thread, not the
        // network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Imprisoned players can't cast
            if (WaterPrisonHandler.isImprisoned(player)) return;
            // Time Stasis blocks casting.
            if (TimeStasisHandler.isEntityStopped(player)) return;
            // Soul Hook and SpiritLock block this path too.
            if (SoulHookHandler.isActionLocked(player)) return;
            if (SpiritLockHandler.isEntityLocked(player)) return;
            // Meridian frozen blocks spell casting
            if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) return;
            // The main-hand stack must be a SwordItem; an empty or other item drops the request
            // silently.
            if (!(player.m_21205_().m_41720_() instanceof SwordItem)) return;

            CultivationCapability.get(player).ifPresent(data -> {
                if (!data.hasSpell(Spell.SWORD_AURA)) return;
                if (!data.isSpellEnabled(Spell.SWORD_AURA)) return;
                // The multiplier result, not QI_COST itself, is both compared against current Qi
                // and subtracted, so the two always agree.
                long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.SWORD_AURA, QI_COST);
                // A player short on Qi gets no feedback and loses nothing.
                if (data.getCurrentQi() < cost) return;

                // 触发法身显现效果
                DharmaBodyManifestationHandler.trigger(player);

                // Qi is deducted before the entity is built, and the sync right after sends the
                // new amount to the client.
                data.setCurrentQi(data.getCurrentQi() - cost);
                CapabilityEvents.syncToClient(player);

                // The dominant element is passed into the entity's constructor and picks the
                // aura's element.
                QiElement el = data.getDominantElement();

                Vec3 eye = player.m_146892_();
                // Normalised so the 0.8 offset below is a distance in blocks; a look vector of
                // length 2 would otherwise double it.
                Vec3 dir = player.m_20154_().m_82541_();
                // Spawn just in front of the eyes
                Vec3 spawnPos = eye.m_82549_(dir.m_82490_(0.8));

                SwordAuraEntity aura = new SwordAuraEntity(
                        player.m_284548_(), player, spawnPos, dir, el);
                // Damage scaling comes from SpellScalingHelper for this spell and is applied
                // before the entity is added to the level.
                aura.setDamageMultiplier((float) SpellScalingHelper.damageMultiplier(
                        player, Spell.SWORD_AURA));

                // Blood path: the strongest held blade sets the aura's blood blade level.
                BloodPathModifierHelper.HeldBlade bloodBlade =
                        BloodPathModifierHelper.strongestHeldBlade(player);
                if (bloodBlade != null) {
                    // Tier ordinal 0 maps to level 1, ordinal 2 to level 3; without a blood blade
                    // the setter is never called.
                    aura.setBloodBladeLevel(bloodBlade.item().tier().ordinal() + 1);
                }

                // Added to the level only after it is fully configured, so its first tick already
                // sees the multiplier and blade level.
                player.m_284548_().m_7967_(aura);
                // Physique bonuses are told about the cast only once it has really gone off.
                PhysiqueBonusHelper.onSpellCast(player, Spell.SWORD_AURA);

                // Audio
                player.m_284548_().m_6263_(null, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                        SoundEvents.f_12520_, SoundSource.PLAYERS, 0.7f, 1.5f);
            });
        });
        // Marked handled at once; the queued work still runs later on the main thread.
        ctx.setPacketHandled(true);
    }
}
