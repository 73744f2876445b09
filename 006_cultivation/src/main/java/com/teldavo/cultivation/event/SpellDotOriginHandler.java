/*
 * Tracks who caused spell-applied damage over time on three channels, poison, wither and fire, by
 * storing one lease per channel in the victim's persistent data. Then, on each DoT tick, it uses
 * that lease to rebuild an attributed, scaled damage source. The apply and ignite entry points run
 * the friendly checks first. They then set DECLARING around the apply, so this class's own
 * listeners skip clearing the lease being written, and call declare. Listeners drop a lease when
 * its effect is replaced, removed or expires, or when the fire time is overwritten. The tick-hurt
 * methods cancel the hit when attributed returns null or the origin is friendly.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidFriendlyEffects;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.faction.FactionCombat;
import com.teldavo.cultivation.cultivation.faction.FactionFortune;
import com.teldavo.cultivation.cultivation.faction.FactionMembership;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpellDotOriginHandler {
    /**
     * Compound under the entity's persistent data that holds one lease tag per channel key:
     * "poison", "wither" or "fire".
     */
    private static final String KEY = "TeldavoSpellDotOrigins";
    // Entity currently receiving a spell-applied DoT; its own add/fire events must not clear the new lease.
    private static final ThreadLocal<LivingEntity> DECLARING = new ThreadLocal<>();
    private SpellDotOriginHandler() {}

    /**
     * Returns false without applying when any friendly check matches; the faction check applies
     * only to tracked channels, and the maid check only to effects whose m_19486_ test is false.
     */
    public static boolean applyEffect(LivingEntity target,@Nullable Entity caster,
                                      MobEffectInstance effect,SpellElement element){
        if (DemonSiegeAlliance.isFriendly(caster, target)) return false;
        if (!channel(effect.m_19544_()).isEmpty()&&friendlyDamage(caster, target)) return false;
        if (!effect.m_19544_().m_19486_()
                &&MaidFriendlyEffects.protects(caster, target)) return false;
        // The prior value is saved so a nested call restores the outer target instead of clearing
        // it.
        var prior=DECLARING.get();
        DECLARING.set(target);
        try{
            boolean accepted=target.m_147207_(effect,caster);
            String c=channel(effect.m_19544_());
            if(accepted&&!c.isEmpty()){
                var actual=target.m_21124_(effect.m_19544_());
                // A lease is written only when the instance found afterwards has the requested
                // amplifier; the duration is the smaller of the two, so an existing 400-tick
                // instance plus a 200-tick request records 200.
                if(actual!=null&&actual.m_19564_()==effect.m_19564_()){
                    declare(target,caster,c,element,Math.min(actual.m_19557_(),effect.m_19557_()),actual.m_19564_());
                }
            }
            return accepted;
        } finally {
            if(prior==null) DECLARING.remove(); else DECLARING.set(prior);
        }
    }
    public static void igniteSeconds(LivingEntity target,@Nullable Entity caster,int seconds){
        if (friendlyDamage(caster, target)) return;
        if (MaidFriendlyEffects.protects(caster, target)) return;
        if (DemonSiegeAlliance.isFriendly(caster, target)) return;
        var prior=DECLARING.get();
        DECLARING.set(target);
        try{
            // Fire is attributed only if the fire time actually rose: from 100 to 160 ticks gives
            // a 160-tick lease, while no increase leaves any earlier lease in place.
            int prev=target.m_20094_();
            target.m_20254_(seconds);
            if(target.m_20094_()>prev) declare(target,caster,"fire",SpellElement.FIRE,target.m_20094_(),0);
        } finally {
            if(prior==null) DECLARING.remove(); else DECLARING.set(prior);
        }
    }
    public static void igniteTicks(LivingEntity target,@Nullable Entity caster,int ticks){
        if (friendlyDamage(caster, target)) return;
        if (MaidFriendlyEffects.protects(caster, target)) return;
        if (DemonSiegeAlliance.isFriendly(caster, target)) return;
        var prior=DECLARING.get();
        DECLARING.set(target);
        // Unlike igniteSeconds, this always calls declare, which then skips the lease when the
        // resulting fire time is zero or less.
        try{target.m_7311_(ticks);declare(target,caster,"fire",SpellElement.FIRE,target.m_20094_(),0);} finally {
            if(prior==null) DECLARING.remove(); else DECLARING.set(prior);
        }
    }

    /**
     * A non-living caster is first resolved to its attacker through CombatAttackerResolver; a null
     * caster or a non-server level never counts as friendly.
     */
    private static boolean friendlyDamage(@Nullable Entity caster,LivingEntity target){
        return caster!=null&&target.m_9236_() instanceof ServerLevel level
                && FactionCombat.preventFriendlyDamage(caster instanceof LivingEntity living
                ? living : CombatAttackerResolver.resolve(level,caster), target);
    }

    /**
     * Only poison and wither are tracked; every other effect maps to the empty string, which
     * callers treat as untracked.
     */
    private static String channel(MobEffect effect){
        return effect==MobEffects.f_19614_?"poison":effect==MobEffects.f_19615_?"wither":"";
    }
    private static CompoundTag state(LivingEntity e){return e.getPersistentData().m_128469_(KEY);}
    /**
     * Drops the whole KEY compound once its last channel is gone; an empty channel name removes no
     * lease.
     */
    private static void remove(LivingEntity e,String key){var s=state(e);s.m_128473_(key);if(s.m_128456_())e.getPersistentData().m_128473_(KEY);}
    // Records who caused the damage-over-time on this channel and until when it stays attributed.
    private static void declare(LivingEntity e,@Nullable Entity caster,String key,SpellElement element,int duration,int amplifier){
        // Nothing is recorded on the client, for a duration of zero or less, or for an untracked
        // channel.
        if(!(e.m_9236_() instanceof ServerLevel)||duration<=0||key.isEmpty())return;
        var s=state(e);var lease=new CompoundTag();lease.m_128359_("Element",element.name());
        // Until is absolute server time: at time 1000 a 160-tick duration gives 1160, and
        // attributed treats the lease as stale from 1160 on.
        lease.m_128356_("Until",WuCultivationRules.serverTime(e)+duration);
        // The caster's multiplier is captured now; a non-living or null caster records 1.0, and
        // scaled later clamps this to 0..1.
        lease.m_128347_("Outgoing",caster instanceof LivingEntity living?
                WuCultivationRules.outgoingSpellMultiplier(living):1.0D);
        // These thread-locals are set only by the Spell and immortal-tier overloads, so plain
        // calls write neither key.
        var spell=ORIGIN_SPELL.get();
        if(spell!=null)lease.m_128359_("Spell394",spell.name());
        if(Boolean.TRUE.equals(ORIGIN_IMMORTAL.get()))lease.m_128379_("ImmortalTier394",true);
        lease.m_128405_("Amplifier",amplifier);
        if(caster!=null)lease.m_128362_("Caster",caster.m_20148_());
        var actor = caster != null && caster.m_9236_() instanceof ServerLevel level
                ? CombatAttackerResolver.resolve(level, caster) : null;
        if (actor != null) rememberActor(lease, actor);
        DemonSiegeAlliance.writeOrigin(lease, caster);
        // Both the lease and its channel compound are written back, so the write persists even
        // when the compound was not yet stored.
        s.m_128365_(key,lease);e.getPersistentData().m_128365_(KEY,s);
    }

    /**
     * Snapshots the acting entity's id, faction side, realm position and damage-penalty exemption,
     * so friendliness can still be judged after that entity is gone.
     */
    static void rememberActor(CompoundTag lease,LivingEntity actor){
        lease.m_128362_("FactionActor294",actor.m_20148_());
        lease.m_128359_("FactionSide294",
                FactionMembership.enabled(actor).name());
        lease.m_128347_("CasterRealmPosition",RealmOpposition.attackingPosition(actor));
        lease.m_128379_("EternalQiDamageExempt352",
                RealmOpposition.ignoresDamagePenalty(actor));
    }

    // True when the recorded actor belongs to the same non-neutral side as the victim.
    static boolean friendlyResidual(LivingEntity victim,ServerLevel level,
                                    CompoundTag lease,@Nullable Entity caster){
        // A live caster is preferred; otherwise the stored FactionActor294 id is looked up through
        // the server.
        var actor=caster!=null&&caster.m_9236_() instanceof ServerLevel attackerLevel
                ?CombatAttackerResolver.resolve(attackerLevel,caster):null;
        if(actor==null&&lease.m_128403_("FactionActor294")){
            var id=lease.m_128342_("FactionActor294");
            actor=level.m_7654_().m_6846_().m_11259_(id);
            // Every level is scanned only when the actor id differs from Caster, because
            // attributed has already scanned every level for the Caster id.
            if(actor==null&&(!lease.m_128403_("Caster")||!id.equals(lease.m_128342_("Caster")))){
                for(ServerLevel candidate:level.m_7654_().m_129785_()){
                    if(candidate.m_8791_(id) instanceof LivingEntity found){
                        actor=found;break;
                    }
                }
            }
        }
        // Refreshes the snapshot so the side and realm position reflect the actor's current state.
        if(actor!=null)rememberActor(lease,actor);
        var acting=FactionFortune
                .path(victim);
        // Victims on the neutral path are never shielded, and neither is a victim who is the
        // recorded actor, so self-inflicted DoTs still hurt.
        return acting!=MoralityHelper.Path.NEUTRAL
                &&lease.m_128403_("FactionActor294")
                &&!victim.m_20148_().equals(lease.m_128342_("FactionActor294"))
                &&acting.name().equals(lease.m_128461_("FactionSide294"));
    }

    /**
     * Read by declare; set only by the immortal-tier igniteSeconds overload.
     */
    private static final ThreadLocal<Boolean> ORIGIN_IMMORTAL = new ThreadLocal<>();
    /**
     * Delegates to the Spell overload, so both origin thread-locals are set while declare runs.
     */
    public static void igniteSeconds(LivingEntity target,@Nullable Entity caster,
            int seconds,Spell spell,boolean immortalTier){
        var old=ORIGIN_IMMORTAL.get();ORIGIN_IMMORTAL.set(immortalTier);
        try{igniteSeconds(target,caster,seconds,spell);}finally{
            if(old==null)ORIGIN_IMMORTAL.remove();else ORIGIN_IMMORTAL.set(old);}
    }
    private static final ThreadLocal<Spell> ORIGIN_SPELL = new ThreadLocal<>();

    /**
     * A null spell clears the outer spell instead of inheriting it; the previous value is restored
     * even if the action throws.
     */
    private static <T> T withOrigin(Spell spell, Supplier<T> action){
        Spell old=ORIGIN_SPELL.get();
        if(spell==null)ORIGIN_SPELL.remove();else ORIGIN_SPELL.set(spell);
        try{
            return action.get();
        } finally {
            if(old==null)ORIGIN_SPELL.remove();else ORIGIN_SPELL.set(old);
        }
    }
    public static boolean applyEffect(LivingEntity target,@Nullable Entity caster,
                                      MobEffectInstance effect,SpellElement element,Spell spell){
        return withOrigin(spell,()->applyEffect(target,caster,effect,element));
    }
    public static void igniteSeconds(LivingEntity target,@Nullable Entity caster,int seconds,Spell spell){
        withOrigin(spell,()->{igniteSeconds(target,caster,seconds);return null;});
    }
    public static void igniteTicks(LivingEntity target,@Nullable Entity caster,int ticks,Spell spell){
        withOrigin(spell,()->{igniteTicks(target,caster,ticks);return null;});
    }


    /**
     * Clears the fire lease when fire ends or is set higher than its current time by something
     * else; for example, moving from 40 to 100 ticks outside a declare drops the lease. Changes
     * for the target of an ongoing declare and when f_46443_ is set are ignored.
     */
    public static void onFireTicksChanged(Entity entity,int ticks){
        if(!(entity instanceof LivingEntity living)||entity.m_9236_().f_46443_||DECLARING.get()==living)return;
        if(ticks<=0||ticks>entity.m_20094_())remove(living,"fire");
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void added(MobEffectEvent.Added event){
        String c=channel(event.getEffectInstance().m_19544_());
        var incoming=event.getEffectInstance();var prior=event.getOldEffectInstance();
        // Counts as a replacement when there is no prior instance, a higher amplifier, or an equal
        // amplifier with a longer duration; amplifier 1 for 300 ticks over amplifier 1 for 200
        // replaces, while amplifier 0 over amplifier 1 keeps the lease.
        boolean replaces=prior==null||incoming.m_19564_()>prior.m_19564_()
                ||incoming.m_19564_()==prior.m_19564_()&&incoming.m_19557_()>prior.m_19557_();
        if(!c.isEmpty()&&replaces&&DECLARING.get()!=event.getEntity())remove(event.getEntity(),c);
    }
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void removed(MobEffectEvent.Remove event){if(!event.isCanceled()&&event.getEffect()!=null)remove(event.getEntity(),channel(event.getEffect()));}
    @SubscribeEvent public static void expired(MobEffectEvent.Expired event){if(event.getEffectInstance()!=null)remove(event.getEntity(),channel(event.getEffectInstance().m_19544_()));}

    /**
     * Untracked effects pass the source through unchanged; a null attribution or a friendly origin
     * cancels the hit.
     */
    public static boolean effectTickHurt(LivingEntity target,DamageSource source,float amount,MobEffect effect){
        String ch=channel(effect);DamageSource actual=ch.isEmpty()?source:attributed(target,source,ch,effect);
        if(actual==null)return false;
        if(!ch.isEmpty()&&DemonSiegeAlliance.isFriendlyOrigin(state(target).m_128469_(ch), target))return false;
        // Only a rebuilt source is scaled: 2.0 damage with Outgoing 0.5 deals 1.0.
        return target.m_6469_(actual,actual==source?amount:scaled(target,ch,amount));
    }
    public static boolean fireTickHurt(Entity target,DamageSource source,float amount){
        // Only living targets hit by the f_268468_ damage type are attributed; everything else is
        // applied unchanged.
        if(!(target instanceof LivingEntity living)||!source.m_276093_(DamageTypes.f_268468_))return target.m_6469_(source,amount);
        DamageSource actual=attributed(living,source,"fire",null);
        if(actual==null)return false;
        if(DemonSiegeAlliance.isFriendlyOrigin(state(living).m_128469_("fire"), living))return false;
        return target.m_6469_(actual,actual==source?amount:scaled(living,"fire",amount));
    }
    private static float scaled(LivingEntity target,String channel,float amount){
        var origin=state(target).m_128469_(channel);
        // Outgoing 1.4 clamps to 1.0 and -0.2 to 0, so attribution can only reduce the tick
        // damage.
        double scale=origin.m_128441_("Outgoing")?origin.m_128459_("Outgoing"):1.0D;
        return (float)(amount*Math.max(0.0D,Math.min(1.0D,scale)));
    }
    // Rebuilds an attributed damage source from the stored lease; null means the damage is suppressed.
    @Nullable private static DamageSource attributed(LivingEntity target,DamageSource original,String channel,@Nullable MobEffect effect){
        if(!(target.m_9236_() instanceof ServerLevel level))return original;
        var origin=state(target).m_128469_(channel);MobEffectInstance active=effect==null?null:target.m_21124_(effect);
        // A lease is stale when it is empty or past Until, when its effect is gone or has a
        // different amplifier, or when fire is out; it is then removed and the original source is
        // used.
        if(origin.m_128456_()||origin.m_128454_("Until")<=WuCultivationRules.serverTime(target)
                ||effect!=null&&(active==null||active.m_19564_()!=origin.m_128451_("Amplifier"))
                ||effect==null&&target.m_20094_()<=0){remove(target,channel);return original;}
        // An unknown element name discards the lease rather than failing the tick.
        SpellElement element;try{element=SpellElement.valueOf(origin.m_128461_("Element"));}
        catch(IllegalArgumentException ex){remove(target,channel);return original;}
        Entity caster=null;
        // The caster stays null when it cannot be found in any level; friendlyResidual then falls
        // back to the stored actor id.
        if(origin.m_128403_("Caster"))for(ServerLevel l:level.m_7654_().m_129785_()){caster=l.m_8791_(origin.m_128342_("Caster"));if(caster!=null)break;}
        if(friendlyResidual(target,level,origin,caster))return null;
        // A missing realm position is passed as -1.0.
        DamageSource marked=SpellDamageSourceHelper.markElement(new RealmOpposition.ResidualSource(
                original.m_269150_(),caster,
                origin.m_128441_("CasterRealmPosition")?origin.m_128459_("CasterRealmPosition"):-1.0D,
                origin.m_128471_("EternalQiDamageExempt352")),element);
        if(origin.m_128471_("ImmortalTier394"))
            SpellDamageSourceHelper.markImmortalTier(marked);
        // An unknown spell name leaves the source without an origin mark but still attributed.
        if(origin.m_128441_("Spell394"))try{
            SpellDamageSourceHelper.markOrigin(marked,Spell.valueOf(origin.m_128461_("Spell394")));}
        catch(IllegalArgumentException ignored){}
        // Poison and wither sources are also marked as toxin; fire is not.
        return "fire".equals(channel)?marked:SpellDamageSourceHelper.markToxin(marked);
    }
}
