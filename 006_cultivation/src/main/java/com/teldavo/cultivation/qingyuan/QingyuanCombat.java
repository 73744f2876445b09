/*
 * Runs the server side of the Qingyuan art: it starts a cast after realm, travel, cooldown, busy
 * and crowd checks, dismisses persistent casts, deals cast damage, grants eligible spells, and
 * cuts incoming damage through active casts. Casts are entities found by scanning around the owner
 * and matching the owner's UUID, so no list of casts is kept and owned() is the shared lookup.
 * Per-spell cooldowns are game-time longs in the owner's persistent data, written only after a
 * cast has spawned.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.tianku.TiankuRules;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** Server-side gameplay glue for the Qingyuan art. */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingyuanCombat {
    private QingyuanCombat() {}

    /**
     * Returns a fresh empty list at once when LiveEntityCount reports no casts in the level.
     * Otherwise it returns live casts whose owner id matches, found inside the owner's bounding
     * box grown by 96 blocks on each side.
     */
    public static java.util.List<QingyuanCast> owned(LivingEntity owner) {
        if (!com.teldavo.cultivation.util.LiveEntityCount.QINGYUAN_CAST.any(owner.m_9236_())) return new java.util.ArrayList<>();
        return owner.m_9236_().m_6443_(QingyuanCast.class, owner.m_20191_().m_82400_(96),
                cast -> owner.m_20148_().equals(cast.ownerId()) && !cast.m_213877_());
    }

    public static boolean active(LivingEntity owner, Spell spell) {
        return owned(owner).stream().anyMatch(cast -> cast.originatingSpell() == spell);
    }

    /**
     * Only persistent spells can be dismissed. Every matching cast is removed, and true means at
     * least one was.
     */
    public static boolean dismiss(LivingEntity owner, Spell spell) {
        if (!QingyuanRules.persistent(spell)) return false;
        java.util.List<QingyuanCast> matches = owned(owner).stream()
                .filter(cast -> cast.originatingSpell() == spell).toList();
        matches.forEach(Entity::m_146870_);
        return !matches.isEmpty();
    }

    /**
     * Any failed check returns false. Refusals that should tell a player why go through refused().
     */
    public static boolean begin(LivingEntity owner, Spell spell) {
        if (owner.m_9236_().f_46443_ || !spell.isQingyuanArt() || !owner.m_6084_()
                || !MoyuanCombat.actionAllowed(owner)
                || !QingyuanRules.eligible(TiankuRules.realm(owner), spell)) return false;
        if ((spell == Spell.QINGYUAN_ESCAPE || spell == Spell.QINGYUAN_WINGS)
                && !QingyuanRules.travelAllowed(owner))
            return refused(owner, "message.teldavo_cultivation.flight.beast_form_blocked");
        long now = owner.m_9236_().m_46467_();
        // The stored value is the game tick at which the spell becomes usable again, keyed by
        // spell id.
        if (owner.getPersistentData().m_128454_("QingyuanReady176_" + spell.id()) > now)
            return refused(owner, "message.teldavo_cultivation.qingyuan.recovering");
        // This groups as (same spell and not the sword) or controlsBody. The sword can run beside
        // its own casts, but any owned cast that controls the body blocks every spell.
        boolean weaponInUse = owned(owner).stream().anyMatch(cast -> cast.originatingSpell() == spell
                && spell != Spell.QINGYUAN_SWORD || cast.controlsBody());
        if (weaponInUse) return refused(owner, "message.teldavo_cultivation.qingyuan.busy");
        // Counts casts from every owner within 128 blocks, and refuses once there are 16 or more.
        if (owner.m_9236_().m_45976_(QingyuanCast.class, owner.m_20191_().m_82400_(128)).size() >= 16)
            return refused(owner, "message.teldavo_cultivation.qingyuan.limit");
        QingyuanCast cast = QingyuanContent.CAST.get().m_20615_(owner.m_9236_());
        if (cast == null) return false;
        cast.configure(owner, spell);
        // The cooldown is written only when the level accepts the entity, so a failed spawn costs
        // nothing.
        if (!owner.m_9236_().m_7967_(cast)) return false;
        // The sword waits 24 ticks, held spells 60, persistent spells 80, and others their
        // duration plus 60; a spell lasting 100 ticks is ready again at now + 160.
        owner.getPersistentData().m_128356_("QingyuanReady176_" + spell.id(), now
                + (spell == Spell.QINGYUAN_SWORD ? 24
                : QingyuanRules.held(spell) ? 60
                : QingyuanRules.persistent(spell) ? 80
                : QingyuanRules.duration(spell) + 60));
        if (QingyuanRules.held(spell) && owner instanceof ServerPlayer player)
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.qingyuan.hold"), true);
        return true;
    }

    /**
     * Shows the translated key on a player's action bar. It always returns false, so callers can
     * return its result directly.
     */
    private static boolean refused(LivingEntity owner, String message) {
        if (owner instanceof ServerPlayer player)
            player.m_5661_(Component.m_237115_(message), true);
        return false;
    }

    public static boolean strike(QingyuanCast cast, LivingEntity victim, float damage) {
        LivingEntity owner = cast.owner();
        if (owner == null || !TiankuRules.canHit(owner, victim)) return false;
        // The damage source is built from the cast and its owner, then tagged with the spell
        // marker and the originating spell.
        var source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.markSpell(owner.m_269291_().m_269104_(cast, owner)),
                cast.originatingSpell());
        return victim.m_6469_(source, damage);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        // Runs on the server, for living entities, only on ticks where the tick count is a
        // multiple of 20.
        if (owner.m_9236_().f_46443_ || !owner.m_6084_() || owner.f_19797_ % 20 != 0) return;
        if (owner instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc)
            npc.grantQingyuanSpells();
        CultivationData data = TiankuRules.data(owner);
        if (data == null || !data.getLearnedTechniques().contains(Technique.QINGYUAN_SWORD_ART.id()))
            return;
        boolean changed = false;
        // Learns each Qingyuan spell the realm allows that is not yet known. The client is synced
        // only when at least one learn reported a change.
        for (Spell spell : Spell.values())
            if (spell.isQingyuanArt() && !data.hasSpell(spell)
                    && QingyuanRules.eligible(data.getRealm(), spell))
                changed |= data.learnSpellReporting(spell);
        if (changed && owner instanceof ServerPlayer player)
            CapabilityEvents.syncToClient(player);
    }

    /**
     * Only the first owned cast that blocks the attacker acts. It reacts to the hit; then the ward
     * passes the amount to absorb() and any other cast cuts it to 35%, so 20 becomes 7. Hits
     * carrying the checked damage-type tag, or with no attacking entity, pass through untouched.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingHurtEvent event) {
        LivingEntity owner = event.getEntity();
        if (owner.m_9236_().f_46443_ || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || event.getSource().m_7270_() == null) return;
        for (QingyuanCast cast : owned(owner)) {
            if (!cast.blocks(event.getSource().m_7270_())) continue;
            cast.impact(event.getSource().m_7270_());
            event.setAmount(cast.originatingSpell() == Spell.QINGYUAN_WARD
                    ? cast.absorb(event.getAmount()) : event.getAmount() * .35f);
            break;
        }
    }
}
