package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet from client asking to fire a sword aura while holding a sword with the Sword Aura spell.
 * Spawns a flying sword aura entity in front of the player.
 * Base cost: 2 qi per shot.
 */
public class FireSwordAuraPacket {

    public static final int QI_COST = 2;

    public FireSwordAuraPacket() {}

    public static void encode(FireSwordAuraPacket msg, FriendlyByteBuf buf) {
    }

    public static FireSwordAuraPacket decode(FriendlyByteBuf buf) {
        return new FireSwordAuraPacket();
    }

    public static void handle(FireSwordAuraPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            tryFireSwordAura(ctx.getSender());
        });
        ctx.setPacketHandled(true);
    }

    /**
     * All the refusal checks come before qi is deducted, so a refused shot costs nothing. The
     * method returns true only after qi is spent and the aura is spawned.
     */
    public static boolean tryFireSwordAura(ServerPlayer player) {
        if (player == null) return false;
        if (com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        // Imprisoned players cannot fire sword auras.
        if (com.teldavo.cultivation.event.WaterPrisonHandler.isImprisoned(player)) return false;
        // Time stasis locks every action, sword auras included.
        if (com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(player)) return false;
        // Action-locked players cannot act.
        if (com.teldavo.cultivation.event.SoulHookHandler.isActionLocked(player)) return false;
        // Spirit-locked players are held in place.
        if (com.teldavo.cultivation.event.SpiritLockHandler.isEntityLocked(player)) return false;

        // Server-side gate: frozen meridians block casting.
        if (player.m_21023_(com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get()))
            return false;

        // 1. Verify player holds a sword
        if (!(player.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem)) return false;

        // 2. Check cultivation data
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;

        // 3. Check Sword Aura spell is known and enabled
        if (!data.hasSpell(com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA)) return false;
        if (!data.isSpellEnabled(com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA)) return false;

        // 4. Check qi cost
        long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
            player, com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA, QI_COST);
        // A player whose qi equals the cost exactly can still fire and is left at zero.
        if (data.getCurrentQi() < cost) return false;

        // 5. Consume qi
        data.setCurrentQi(data.getCurrentQi() - cost);
        // The client is synced right after the deduction, so its qi display matches even if the
        // code below fails.
        CapabilityEvents.syncToClient(player);
        com.teldavo.cultivation.cultivation.QiElement element = data.getDominantElement();

        // 6. Spawn the sword aura entity in front of player
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 dir = player.m_20154_().m_82541_();
        // Start slightly in front of the player
        net.minecraft.world.phys.Vec3 spawnPos = eye.m_82549_(dir.m_82490_(0.8));

        SwordAuraEntity aura = new SwordAuraEntity(
            player.m_284548_(), player, spawnPos, dir, element);
        aura.setDamageMultiplier((float) com.teldavo.cultivation.util.SpellScalingHelper
                .damageMultiplier(player, com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA));
        var bloodBlade = com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper.strongestHeldBlade(player);
        // The ordinal is shifted by one, so the lowest blade tier gives level 1 rather than 0.
        if (bloodBlade != null) aura.setBloodBladeLevel(bloodBlade.item().tier().ordinal() + 1);
        player.m_284548_().m_7967_(aura);

        // Physique insights for sword aura cast
        com.teldavo.cultivation.cultivation.PhysiqueBonusHelper.onSpellCast(player, com.teldavo.cultivation.cultivation.spell.Spell.SWORD_AURA);
        // Play launch sound
        player.m_284548_().m_6263_(null, eye.f_82479_, eye.f_82480_, eye.f_82481_,
            net.minecraft.sounds.SoundEvents.f_12520_,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.5f);

        return true;
    }
}
