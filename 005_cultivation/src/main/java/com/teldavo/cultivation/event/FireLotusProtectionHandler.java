/*
 * Drives the fire lotus, a timed state kept in each entity's persistent NBT: a server countdown in
 * ACTIVE with its starting length in ACTIVE_total, then a COOLDOWN countdown, while the client
 * reads CLIENT_UNTIL against game time. Activation can come from casting a fire spell, from an
 * incoming fire-tagged attack or fire-spell hit, or from burning once the cooldown is over. While
 * active, it cancels non-spell fire attacks and reduces fire spell damage taken. It also raises
 * the fire damage its owner deals and lowers the cost of fire spells. The tick handler counts
 * down, sends visual progress, and starts the cooldown when the countdown ends.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidKnowledge;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.LotusVisualPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 火莲护体：抵挡非法术火焰伤害，削减受到的火属性法术伤害，并增幅自身火属性攻击。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FireLotusProtectionHandler {
    /**
     * At 20 ticks per second this is 60 seconds active and 30 seconds of cooldown.
     */
    public static final int ACTIVE_TICKS = 1200;
    public static final int COOLDOWN_TICKS = 600;

    public static final String ACTIVE = "teldavo_lotus_fire";
    public static final String COOLDOWN = "teldavo_lotus_cooldown";
    /**
     * Only the client branch of active() reads this key; nothing here writes it.
     */
    public static final String CLIENT_UNTIL = "teldavo_lotus_client_until";

    private FireLotusProtectionHandler() {}

    /**
     * Returns false for null, for an owner whose m_6084_() is false, or for a spirit-locked owner.
     * Players also need m_5833_() false, no soul state, and the spell usable or leased. Maids also
     * need no pending loose immortal choice. Any other entity qualifies only as a
     * WanderingCultivatorEntity that is not in soul state and knows or leases the spell.
     */
    public static boolean enabled(LivingEntity owner, Spell spell) {
        if (owner == null || !owner.m_6084_() || SpiritLockHandler.isEntityLocked(owner)) return false;
        if (owner instanceof Player player) {
            return !player.m_5833_() && CultivationCapability.get(player)
                    .map(data -> !data.isSoulState() && (data.isSpellUsable(spell) || LotusSpellLease.active(owner, spell)))
                    .orElse(false);
        }
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) return !maid.data().isSoulState() && !maid.data().isLooseImmortalChoicePending()
                && (MaidKnowledge.usable(maid, spell) || LotusSpellLease.active(owner, spell));
        return owner instanceof WanderingCultivatorEntity npc
                && !npc.isNpcSoulState()
                && (NpcSpellCaster.knows(npc, spell) || LotusSpellLease.active(owner, spell));
    }

    /**
     * Null spells and any element other than FIRE or WOOD_FIRE count as non-fire.
     */
    public static boolean fire(Spell spell) {
        return spell != null && (spell.element() == SpellElement.FIRE || spell.element() == SpellElement.WOOD_FIRE);
    }

    public static boolean active(LivingEntity owner) {
        return enabled(owner, Spell.FIRE_LOTUS_PROTECTION) && (owner.m_9236_().f_46443_
                ? owner.getPersistentData().m_128454_(CLIENT_UNTIL) > owner.m_9236_().m_46467_()
                : owner.getPersistentData().m_128451_(ACTIVE) > 0);
    }

    /**
     * Refuses client-side, when not enabled, when already active, or while cooling down, so it
     * returns true only on an actual start. Both ACTIVE and its total are set to 1200, and the
     * first visual packet reports 0 of 1200.
     */
    public static boolean activate(LivingEntity owner) {
        if (owner.m_9236_().f_46443_ || !enabled(owner, Spell.FIRE_LOTUS_PROTECTION) || active(owner) || owner.getPersistentData().m_128451_(COOLDOWN) > 0) return false;
        owner.getPersistentData().m_128405_(ACTIVE, ACTIVE_TICKS);
        owner.getPersistentData().m_128405_(ACTIVE + "_total", ACTIVE_TICKS);
        owner.m_20095_();
        LotusVisualPacket.send(owner, 0, 0, 0, ACTIVE_TICKS);
        owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 0.6F, 0.8F);
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.lotus.fire_started"), true);
        }
        return true;
    }

    public static void onCast(LivingEntity owner, Spell spell) {
        if (owner != null && fire(spell)) activate(owner);
    }

    /**
     * For example, a fire spell costing 100 costs 85 while the lotus is active.
     */
    public static double costMultiplier(LivingEntity owner, Spell spell) {
        return owner != null && fire(spell) && active(owner) ? 0.85D : 1.0D;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        LivingEntity owner = event.getEntity();
        if (owner.m_9236_().f_46443_ || !enabled(owner, Spell.FIRE_LOTUS_PROTECTION)) return;
        // The first non-spell fire-tagged attack activates the lotus and is cancelled itself.
        // Attacks that arrive during cooldown are not blocked.
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_) && !isFireSpell(event.getSource())
                && (active(owner) || activate(owner))) {
            owner.m_20095_();
            event.setCanceled(true);
        }
    }

    public static boolean isFireSpell(DamageSource source) {
        return SpellDamageSourceHelper.isFireSpell(source);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        LivingEntity owner = event.getEntity();
        if (owner.m_9236_().f_46443_ || event.getAmount() <= 0.0F) return;
        DamageSource source = event.getSource();
        // activate() is tried first and returns false when the lotus is already active, which
        // selects the 0.85 branch. For example, 20 damage becomes 0.2 on the activating hit and 17
        // afterwards, and stays 20 during cooldown.
        if (isFireSpell(source)) {
            if (activate(owner)) event.setAmount(event.getAmount() * 0.01F);
            else if (active(owner)) event.setAmount(event.getAmount() * 0.85F);
        }
        // 火莲激活中的攻击者造成的火焰伤害提升 15%。
        if ((isFireSpell(source) || source.m_269533_(DamageTypeTags.f_268745_)) && source.m_7639_() instanceof LivingEntity caster && active(caster)) {
            event.setAmount(event.getAmount() * 1.15F);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        // Only server-side players, wandering cultivators and maids are ticked.
        if (owner.m_9236_().f_46443_ || !(owner instanceof Player
                || owner instanceof WanderingCultivatorEntity
                || MaidCultivationAccess.find(owner) != null)) return;
        int remaining = owner.getPersistentData().m_128451_(ACTIVE);
        int cooldown = owner.getPersistentData().m_128451_(COOLDOWN);
        if (remaining > 0) {
            // Losing eligibility forces remaining to 1, so this tick ends the lotus and starts the
            // cooldown.
            if (!enabled(owner, Spell.FIRE_LOTUS_PROTECTION)) remaining = 1;
            else {
                owner.m_20095_();
                int total = owner.getPersistentData().m_128451_(ACTIVE + "_total");
                // Every 20 ticks it sends elapsed progress; for example, remaining 1180 of total
                // 1200 reports 20.
                if (remaining % 20 == 0) LotusVisualPacket.send(owner, 0, 0, total - remaining, total);
            }
            owner.getPersistentData().m_128405_(ACTIVE, remaining - 1);
            // When remaining reaches 1, this tick writes 0, sets the 600-tick cooldown and sends
            // the packet with code 5.
            if (remaining == 1) {
                owner.getPersistentData().m_128405_(COOLDOWN, COOLDOWN_TICKS);
                LotusVisualPacket.send(owner, 5, 0, 0, 0);
                if (owner instanceof ServerPlayer player) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.lotus.fire_cooldown"), true);
                }
            }
        } else if (cooldown > 0) owner.getPersistentData().m_128405_(COOLDOWN, cooldown - 1);
        // 冷却结束后，着火会自动重新激活火莲。
        else if (owner.m_6060_()) activate(owner);
    }
}
