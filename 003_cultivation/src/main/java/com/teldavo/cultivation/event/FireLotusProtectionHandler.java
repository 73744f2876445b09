/*
 * Manages a timed fire-lotus protection whose state lives in each entity's persistent data under
 * the ACTIVE and COOLDOWN keys. It can be activated by casting a fire spell, by fire-tagged
 * attacks or fire-spell hits, or by being on fire while no timer runs. Activation starts a
 * one-minute active period, and when that ends a 30-second cooldown begins. While the lotus is
 * active, the owner's fire spells cost less, the owner takes less fire-spell damage, fire-tagged
 * attacks that are not fire spells are cancelled, and fire damage the owner deals is raised. On
 * the client, active state is read from the CLIENT_UNTIL timestamp instead of the tick counter.
 */
package com.teldavo.cultivation.event;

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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FireLotusProtectionHandler {
    /**
     * 1200 ticks, or one minute at 20 ticks per second.
     */
    public static final int ACTIVE_TICKS = 20 * 60;
    /**
     * 600 ticks, or 30 seconds.
     */
    public static final int COOLDOWN_TICKS = 20 * 30;
    public static final String ACTIVE = "teldavo_lotus_fire";
    public static final String COOLDOWN = "teldavo_lotus_cooldown";
    /**
     * Holds a game-time value; on the client the lotus counts as active while this is later than
     * the level's current time.
     */
    public static final String CLIENT_UNTIL = "teldavo_lotus_client_until";

    private FireLotusProtectionHandler() {
    }

    /**
     * Players must pass the m_5833_ check, must not be in soul state, and must have the spell
     * usable or leased; a missing capability gives false. Wandering cultivators must not be in
     * soul state and must know or lease the spell. Any other entity type is never enabled.
     */
    public static boolean enabled(LivingEntity owner, Spell spell) {
        if (owner == null || !owner.m_6084_() || SpiritLockHandler.isEntityLocked(owner)) {
            return false;
        }
        if (owner instanceof Player player) {
            return !player.m_5833_() && CultivationCapability.get(player).map(data ->
                    !data.isSoulState()
                            && (data.isSpellUsable(spell) || LotusSpellLease.active(owner, spell))).orElse(false);
        }
        return owner instanceof WanderingCultivatorEntity npc
                && !npc.isNpcSoulState()
                && (NpcSpellCaster.knows(npc, spell) || LotusSpellLease.active(owner, spell));
    }

    /**
     * Both FIRE and WOOD_FIRE elements count; null counts as not fire.
     */
    public static boolean fire(Spell spell) {
        return spell != null && (spell.element() == SpellElement.FIRE
                || spell.element() == SpellElement.WOOD_FIRE);
    }

    public static boolean active(LivingEntity owner) {
        // Because enabled is also required, losing the spell ends the active state at once, even
        // with ticks left.
        return enabled(owner, Spell.FIRE_LOTUS_PROTECTION) && (owner.m_9236_().f_46443_
                ? owner.getPersistentData().m_128454_(CLIENT_UNTIL) > owner.m_9236_().m_46467_()
                : owner.getPersistentData().m_128451_(ACTIVE) > 0);
    }

    public static boolean activate(LivingEntity owner) {
        // Refused on the client, when not enabled, while already active, or during cooldown.
        if (owner.m_9236_().f_46443_ || !enabled(owner, Spell.FIRE_LOTUS_PROTECTION)
                || active(owner) || owner.getPersistentData().m_128451_(COOLDOWN) > 0) {
            return false;
        }
        owner.getPersistentData().m_128405_(ACTIVE, ACTIVE_TICKS);
        // The total is stored so the tick handler can report elapsed progress as total minus
        // remaining.
        owner.getPersistentData().m_128405_("teldavo_lotus_fire_total", ACTIVE_TICKS);
        owner.m_20095_();
        LotusVisualPacket.send(owner, 0, 0, 0, ACTIVE_TICKS);
        owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.6F, 0.8F);
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.lotus.fire_started"), true);
        }
        return true;
    }

    public static void onCast(LivingEntity owner, Spell spell) {
        // Any fire spell tries to activate; activate applies its own checks, and its result is
        // ignored.
        if (owner != null && fire(spell)) {
            activate(owner);
        }
    }

    public static double costMultiplier(LivingEntity owner, Spell spell) {
        // For example, a cost of 100 becomes 85 while the lotus is active.
        return owner != null && fire(spell) && active(owner) ? 0.85D : 1.0D;
    }

    /**
     * HIGHEST priority cancels the attack before other listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        LivingEntity owner = event.getEntity();
        if (owner.m_9236_().f_46443_ || !enabled(owner, Spell.FIRE_LOTUS_PROTECTION)) {
            return;
        }
        DamageSource source = event.getSource();
        // Fire-tagged damage that is not a fire spell is absorbed by a running lotus or by one
        // started now; if activation is refused, for example during cooldown, the attack goes
        // through.
        if (source.m_269533_(DamageTypeTags.f_268745_) && !isFireSpell(source)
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
        if (owner.m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        // A hit that triggers activation is cut to 1 percent (20 becomes 0.2); a hit while already
        // active is cut to 85 percent (20 becomes 17).
        if (isFireSpell(source)) {
            if (activate(owner)) {
                event.setAmount(event.getAmount() * 0.01F);
            } else if (active(owner)) {
                event.setAmount(event.getAmount() * 0.85F);
            }
        }
        // Applied after the victim's reduction, so when both sides are active 20 becomes 17, then
        // 19.55.
        if ((isFireSpell(source) || source.m_269533_(DamageTypeTags.f_268745_))
                && source.m_7639_() instanceof LivingEntity caster && active(caster)) {
            event.setAmount(event.getAmount() * 1.15F);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        // Only players and wandering cultivators are timed here; every other entity returns at
        // once.
        if (owner.m_9236_().f_46443_ || !(owner instanceof Player) && !(owner instanceof WanderingCultivatorEntity)) {
            return;
        }
        int remaining = owner.getPersistentData().m_128451_(ACTIVE);
        int cooldown = owner.getPersistentData().m_128451_(COOLDOWN);
        if (remaining > 0) {
            if (!enabled(owner, Spell.FIRE_LOTUS_PROTECTION)) {
                // A lotus that is no longer enabled is forced to 1 so that this tick ends it and
                // starts the cooldown.
                remaining = 1;
            } else {
                owner.m_20095_();
                int total = owner.getPersistentData().m_128451_("teldavo_lotus_fire_total");
                // Progress is sent every 20 ticks; with a total of 1200 and 1000 remaining,
                // elapsed is 200.
                if (remaining % 20 == 0) {
                    LotusVisualPacket.send(owner, 0, 0, total - remaining, total);
                }
            }
            owner.getPersistentData().m_128405_(ACTIVE, remaining - 1);
            // The last active tick sets ACTIVE to 0 and starts the cooldown in the same tick, so
            // the two timers never run together.
            if (remaining == 1) {
                owner.getPersistentData().m_128405_(COOLDOWN, COOLDOWN_TICKS);
                LotusVisualPacket.send(owner, 5, 0, 0, 0);
                if (owner instanceof ServerPlayer player) {
                    player.m_5661_(Component.m_237115_("message.teldavo_cultivation.lotus.fire_cooldown"), true);
                }
            }
        } else if (cooldown > 0) {
            owner.getPersistentData().m_128405_(COOLDOWN, cooldown - 1);
        } else if (owner.m_6060_()) {
            activate(owner);
        }
    }
}
