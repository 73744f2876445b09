/*
 * Handles the jiangshi beast arts on the server: learning and casting the pounce and guard arts, a
 * passive dodge and damage immunity, per-tick gait, hop and sunlight penalties, and the drain
 * transfer of health, qi and progress from a victim. Casting (begin) writes tick deadlines into
 * the caster's persistent data, and the LivingTickEvent handler later reads them: the pounce
 * window, the sun-visual window and dodge cooldowns. Grapple and siphon state lives in
 * JiangshiGrapple and JiangshiSiphon; this class forwards to them, ticks them and clears their
 * keys when an entity leaves or joins a level. Fractional qi and progress are carried between
 * calls in persistent-data accumulators, so small repeated drains are not lost to rounding.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.JiangshiSync;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiangshiArts {
    /**
     * Fixed modifier id, so the tick handler can find, compare and remove the same gait modifier
     * on later passes instead of stacking new ones.
     */
    private static final UUID SPEED = UUID.fromString("7b791f67-d307-4851-ab01-000000000173");
    public static final List<Spell> ARTS = List.of(Spell.JIANGSHI_DRAIN, Spell.JIANGSHI_POUNCE, Spell.JIANGSHI_GUARD, Spell.JIANGSHI_UNSHACKLE);

    public static boolean isArt(Spell s) { return ARTS.contains(s); }

    /**
     * Basic attack, drain and unshackle come at any stage; pounce needs stage 2 and guard stage 6.
     * Calling again after a stage rise adds the newly allowed arts.
     */
    public static void learn(CultivationData d) {
        d.learnSpell(Spell.BEAST_BASIC_ATTACK); d.learnSpell(Spell.JIANGSHI_DRAIN); d.learnSpell(Spell.JIANGSHI_UNSHACKLE);
        if (JiangshiRules.stage(d) >= 2) d.learnSpell(Spell.JIANGSHI_POUNCE);
        if (JiangshiRules.stage(d) >= 6) d.learnSpell(Spell.JIANGSHI_GUARD);
    }

    public static boolean active(LivingEntity e) { return JiangshiSiphon.active(e); }
    public static boolean busy(LivingEntity e) { return JiangshiGrapple.active(e); }
    public static boolean held(LivingEntity e) { return JiangshiGrapple.held(e); }

    /**
     * Players in beast form get a synced animation track, JiangshiEntity stores the track itself,
     * and any other entity only swings its main hand, and only when track is nonzero.
     */
    public static void animate(LivingEntity e, int track) {
        if (e instanceof ServerPlayer p && JiangshiRules.applies(e) && !JiangshiRules.data(e).isHumanForm()) BeastFormSyncHandler.startAnimation(p, track);
        else if (e instanceof JiangshiEntity j) j.setTrack(track);
        else if (track != 0) e.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Entities without jiangshi data derive a stage from their realm and a qi layer; that layer is
     * the NPC's own for wandering cultivators and 1 for every other entity.
     */
    private static int artStage(LivingEntity e) { var d = JiangshiRules.data(e); return d != null ? JiangshiRules.stage(d) : JiangshiRules.stage(BeastArtResources.realm(e), e instanceof WanderingCultivatorEntity c ? c.qiLayer() : 1L); }

    /**
     * Returns true only when an art actually fired and the cooldown was set. Drain is refused
     * here, and a bound or grappling caster is refused too.
     */
    public static boolean begin(LivingEntity e, Spell s) {
        if (!BeastDivineAccess.learned(e, s) || !e.m_6084_() || !(e.m_9236_() instanceof ServerLevel)) return false;
        if (s == Spell.JIANGSHI_DRAIN) return false;
        if (SpiritUnbindingHandler.hasAnyBinding(e) || busy(e)) return false;
        // A JiangshiEntity casting guard uses its own cooldown key, so its guard does not share
        // the 80-tick cooldown with its other arts.
        String ready = e instanceof JiangshiEntity && s == Spell.JIANGSHI_GUARD ? "JiangshiGuardReady343" : "JiangshiReady173";
        long now = e.m_9236_().m_46467_();
        if (e.getPersistentData().m_128454_(ready) > now) return false; int stage = artStage(e);
        // Pounce launches along the horizontal look direction at 0.65 speed plus 0.45 upward (0.65
        // from stage 3), and opens a 16-tick window in which the tick handler applies the hit.
        if (s == Spell.JIANGSHI_POUNCE && stage >= 2) { animate(e, 6); Vec3 look = e.m_20154_().m_82542_(1, 0, 1).m_82541_(); e.m_20256_(look.m_82490_(.65).m_82520_(0, stage >= 3 ? .65 : .45, 0)); e.f_19864_ = true; e.getPersistentData().m_128356_("JiangshiPounce173", now + 16); }
        else if (s == Spell.JIANGSHI_GUARD && stage >= 6) { animate(e, 7); e.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 1)); }
        else return false;
        // Cooldown is 80 ticks from now. Only JiangshiEntity casts report to the realm-pressure
        // tracker.
        e.getPersistentData().m_128356_(ready, now + 80); if (e instanceof JiangshiEntity) WorldRealmPressure.successfulCast(e); return true;
    }

    /**
     * A valid drain or pounce target must be alive and outside soul state, must not have the
     * excluded MobType or be a jiangshi itself, and must not be a player for whom either checked
     * player flag holds. Wandering cultivators in NPC soul state are excluded as well.
     */
    public static boolean livingFood(LivingEntity e) { return e.m_6084_() && (JiangshiRules.data(e) == null || !JiangshiRules.data(e).isSoulState()) && e.m_6336_() != MobType.f_21641_ && !JiangshiRules.applies(e) && !(e instanceof Player p && (p.m_7500_() || p.m_5833_())) && !(e instanceof WanderingCultivatorEntity c && c.isNpcSoulState()); }

    /**
     * Picks the entity whose box, inflated by 0.3, the eye ray meets first, and only if that
     * meeting point is closer than the first block collider on the ray. Candidates come from the
     * ray's bounding box grown by 1. Squared distances are compared, so no square root is needed.
     * Returns null when nothing qualifies.
     */
    public static LivingEntity aim(LivingEntity e, double range) {
        Vec3 eye = e.m_146892_(), end = eye.m_82549_(e.m_20154_().m_82490_(range));
        var hit = ChunkResidency.residentClip((ServerLevel) e.m_9236_(), eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e); double nearest = eye.m_82557_(hit.m_82450_()); LivingEntity found = null;
        for (LivingEntity t : e.m_9236_().m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1), t -> t != e && livingFood(t))) { var p = t.m_20191_().m_82400_(.3).m_82371_(eye, end); if (p.isPresent() && eye.m_82557_(p.get()) < nearest) { nearest = eye.m_82557_(p.get()); found = t; } }
        return found;
    }

    public static boolean startDrain(LivingEntity e, LivingEntity target) { return false; }
    public static boolean release(LivingEntity target) { return JiangshiGrapple.release(target); }
    public static void stop(LivingEntity source, boolean voluntary) { JiangshiGrapple.stop(source); JiangshiSiphon.stop(source); }

    /**
     * For jiangshi only. From stage 3 the listed damage types are cancelled outright. From stage 4
     * an attack with a causing entity may be sidestepped instead.
     */
    @SubscribeEvent public static void defense(LivingAttackEvent event) {
        LivingEntity e = event.getEntity(); if (!(e.m_9236_() instanceof ServerLevel l) || !JiangshiRules.applies(e)) return; var d = JiangshiRules.data(e); int stage = JiangshiRules.stage(d);
        if (stage >= 3 && (event.getSource().m_276093_(DamageTypes.f_268631_) || event.getSource().m_276093_(DamageTypes.f_268468_) || event.getSource().m_276093_(DamageTypes.f_268546_) || event.getSource().m_276093_(DamageTypes.f_268434_) || event.getSource().m_276093_(DamageTypes.f_268722_))) { event.setCanceled(true); e.m_20095_(); return; }
        // The dodge is skipped while grappling, held, bound or cooling down. Otherwise a random
        // draw above 0.2 (0.3 at stage 7) skips it, so it fires about one time in five (three in
        // ten at stage 7).
        if (stage < 4 || event.getSource().m_7639_() == null || busy(e) || held(e) || SpiritUnbindingHandler.hasAnyBinding(e) || e.getPersistentData().m_128454_("JiangshiDodgeReady173") > l.m_46467_() || l.f_46441_.m_188501_() > (stage == 7 ? .3F : .2F)) return;
        double yaw = Math.toRadians(e.m_146908_());
        // The offset is 2 blocks along (cos yaw, 0, sin yaw) with a random sign. The destination
        // block must be resident and the moved bounding box free of collisions.
        Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)).m_82490_(l.f_46441_.m_188499_() ? 2 : -2), at = e.m_20182_().m_82549_(side); if (!ChunkResidency.isHaloResident(l, BlockPos.m_274446_(at), 1) || !l.m_45756_(e, e.m_20191_().m_82383_(side))) return;
        // A block between the eyes and the shifted eye point also blocks the dodge. A successful
        // dodge sets a 40-tick cooldown and records the start tick and position for the synced
        // dodge state.
        var steppedDodge = ChunkResidency.residentClip(l, e.m_146892_(), e.m_146892_().m_82549_(side), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e); if (steppedDodge.m_6662_() != HitResult.Type.MISS) return; e.getPersistentData().m_128356_("JiangshiDodgeReady173", l.m_46467_() + 40); e.getPersistentData().m_128356_("JiangshiDodgeStart173", l.m_46467_());
        e.getPersistentData().m_128347_("JiangshiDodgeX173", e.m_20185_()); e.getPersistentData().m_128347_("JiangshiDodgeY173", e.m_20186_()); e.getPersistentData().m_128347_("JiangshiDodgeZ173", e.m_20189_());
        // The sign of the x offset picks the right or left track (23 or 22). Players are moved
        // through their connection so the client agrees. The attack is then cancelled.
        e.getPersistentData().m_128379_("JiangshiDodgeRight173", side.f_82479_ >= 0); animate(e, side.f_82479_ >= 0 ? 23 : 22); JiangshiSync.send(e); if (e instanceof ServerPlayer p) p.f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_(), p.m_146909_()); else e.m_20219_(at); event.setCanceled(true);
    }

    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity(); if (!(e.m_9236_() instanceof ServerLevel l)) return;
        // Every 20 ticks, for jiangshi-family players: meditation outside a coffin is ended, and
        // the client is synced only if reconcile changed the bloodline.
        if (e instanceof ServerPlayer p && p.f_19797_ % 20 == 0) { var d = JiangshiRules.data(p); if (d != null && JiangshiRules.family(d.getBloodline())) { if (d.isMeditating() && !JiangshiRules.inCoffin(p)) d.setMeditating(false); var old = d.getBloodline(); JiangshiRules.reconcile(d); if (old != d.getBloodline()) CapabilityEvents.syncToClient(p); } }
        // Every 10 ticks the gait modifier is set from the beast-form stage: -0.80, -0.65 and
        // -0.10 multiply-total at stages 0, 1 and 2, so stage 0 moves at 20% speed. Any other
        // stage, or human form, gets none. A stale value is removed before the new one is added.
        if (e instanceof ServerPlayer && e.f_19797_ % 10 == 0) { var inst = e.m_21051_(Attributes.f_22279_); var d = JiangshiRules.data(e); int stage = JiangshiRules.applies(e) && !d.isHumanForm() ? JiangshiRules.stage(d) : -1; double value = stage == 0 ? -.80 : stage == 1 ? -.65 : stage == 2 ? -.10 : 0; var old = inst.m_22111_(SPEED); if (old != null && (value == 0 || old.m_22218_() != value)) inst.m_22120_(SPEED); if (value != 0 && inst.m_22111_(SPEED) == null) inst.m_22118_(new AttributeModifier(SPEED, "Jiangshi gait", value, AttributeModifier.Operation.MULTIPLY_TOTAL)); }
        // Stage-2 jiangshi in beast form hop 0.28 upward every 16 ticks while walking on the
        // ground, unless riding, held or grappling.
        if (JiangshiRules.applies(e) && !JiangshiRules.data(e).isHumanForm() && JiangshiRules.stage(JiangshiRules.data(e)) == 2 && e.m_20096_() && !e.m_20159_() && !held(e) && !busy(e) && e.m_20184_().m_165925_() > .001 && e.f_19797_ % 16 == 0) { e.m_20256_(e.m_20184_().m_82520_(0, .28, 0)); e.f_19864_ = true; }
        // While the pounce deadline is still in the future, the nearest touching valid target in
        // line of sight takes attack-damage-attribute damage once, and the key is then removed so
        // the pounce cannot hit again.
        long leap = e.getPersistentData().m_128454_("JiangshiPounce173"); if (leap > 0 && leap >= l.m_46467_() && BeastDivineAccess.learned(e, Spell.JIANGSHI_POUNCE)) { var target = l.m_6443_(LivingEntity.class, e.m_20191_().m_82400_(.8), v -> v != e && livingFood(v) && BeastArtRules.hits(e, v) && e.m_142582_(v)).stream().min(Comparator.comparingDouble(e::m_20280_)).orElse(null); if (target != null) { target.m_6469_(e.m_269291_().m_269333_(e), (float) e.m_21133_(Attributes.f_22281_)); e.getPersistentData().m_128473_("JiangshiPounce173"); } }
        JiangshiGrapple.tick(e); JiangshiSiphon.tick(e);
        // Keeps the m_7311_ value at 2 or more for the 20-tick sun-visual window set below.
        if (e.getPersistentData().m_128454_("JiangshiSunVisual173") > l.m_46467_() && e.m_20094_() < 2) e.m_7311_(2);
        // Every 20 ticks, jiangshi below stage 3 standing under the conditions checked here burn:
        // a damageable hat loses a tenth of its max durability (at least 1); a non-damageable hat
        // is shrunk on every tenth exposure. The entity also loses a tenth of max qi and takes
        // damage equal to 10% of its max health.
        if (JiangshiRules.applies(e) && e.f_19797_ % 20 == 0) { var d = JiangshiRules.data(e); if (JiangshiRules.stage(d) < 3 && l.m_46461_() && l.m_45527_(e.m_20183_().m_7494_()) && !l.m_46758_(e.m_20183_())) { e.getPersistentData().m_128356_("JiangshiSunVisual173", l.m_46467_() + 20); e.m_7311_(Math.max(e.m_20094_(), 2)); var hat = e.m_6844_(EquipmentSlot.HEAD); if (!hat.m_41619_()) { if (hat.m_41763_()) hat.m_41622_(Math.max(1, hat.m_41776_() / 10), e, v -> v.m_21166_(EquipmentSlot.HEAD)); else { int burn = e.getPersistentData().m_128451_("JiangshiHatBurn173") + 1; if (burn >= 10) { hat.m_41774_(1); burn = 0; e.m_21166_(EquipmentSlot.HEAD); } e.getPersistentData().m_128405_("JiangshiHatBurn173", burn); } } else e.getPersistentData().m_128473_("JiangshiHatBurn173"); long qi = Math.min(d.getCurrentQi(), fraction(e, "SunQi", d.getMaxQi(), 10)); d.setCurrentQi(d.getCurrentQi() - qi); e.m_6469_(e.m_269291_().m_269549_(), e.m_21233_() * .1F); } }
    }

    // Divides value by denominator, carrying the remainder across calls in the entity's persistent data.
    private static long fraction(LivingEntity victim, String pool, long value, int denominator) {
        // Example: value 25, denominator 10, stored residue 7 gives residue 7+5=12 and result
        // 2+1=3, and 2 is stored for the next call.
        String key = "JiangshiFraction173" + pool; long residue = victim.getPersistentData().m_128454_(key) + value % denominator; long result = value / denominator + residue / denominator; victim.getPersistentData().m_128356_(key, residue % denominator); return result;
    }

    /**
     * Releasing grapples, stopping arts and clearing held and draining flags on leave keeps links
     * from pointing at an entity that is no longer loaded.
     */
    @SubscribeEvent public static void unload(EntityLeaveLevelEvent event) { if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity e) { JiangshiGrapple.release(e); stop(e, false); JiangshiSiphon.removeTarget(e); e.getPersistentData().m_128473_("JiangshiHeld173"); e.getPersistentData().m_128473_("JiangshiDraining173"); } }
    /**
     * On join, the transient grapple and siphon keys are cleared so reloaded entities start
     * without stale links.
     */
    @SubscribeEvent public static void load(EntityJoinLevelEvent event) { if (!event.getLevel().m_5776_()) { event.getEntity().getPersistentData().m_128473_("JiangshiHeld173"); event.getEntity().getPersistentData().m_128473_("JiangshiDraining173"); event.getEntity().getPersistentData().m_128473_("JiangshiGripStart343"); event.getEntity().getPersistentData().m_128473_("JiangshiGripTarget343"); event.getEntity().getPersistentData().m_128473_("JiangshiDrainTargets344"); event.getEntity().getPersistentData().m_128473_("JiangshiSiphonEnd344"); } }

    private static boolean soulState(LivingEntity entity) { var data = JiangshiRules.data(entity); return (data != null && data.isSoulState()) || entity instanceof WanderingCultivatorEntity npc && npc.isNpcSoulState(); }
    /**
     * Damages the victim with drain damage. The health lost becomes "blood", or the full prior
     * health if the hit pushed the victim into soul state. In that case no qi or progress is
     * taken.
     */
    static void transfer(LivingEntity source, LivingEntity victim) {
        boolean soulBefore = soulState(victim); float before = victim.m_21223_(); victim.m_6703_(source); if (source instanceof Player p) victim.m_6598_(p);
        victim.m_6469_(JiangshiDrainDamage.source(source, victim), JiangshiDrainDamage.amount(source)); float blood = Math.max(0, before - victim.m_21223_());
        boolean enteredSoul = !soulBefore && soulState(victim); if (enteredSoul) blood = before;
        if (blood <= 0) return; var from = JiangshiRules.data(victim); long qi = 0, progress = 0;
        // Jiangshi-data victims lose a hundredth of max qi and of current progress each hit,
        // capped at what they hold; wandering cultivators and beast combatants use their own
        // stores with the same rates.
        if (!enteredSoul && from != null) { qi = Math.min(from.getCurrentQi(), fraction(victim, "Qi", from.getMaxQi(), 100)); progress = Math.min(from.getCultivationProgress(), fraction(victim, "Progress", from.getCultivationProgress(), 100)); from.setCurrentQi(from.getCurrentQi() - qi); from.setCultivationProgress(from.getCultivationProgress() - progress); }
        else if (!enteredSoul && victim instanceof WanderingCultivatorEntity c) { long old = c.currentQi(); c.deductQi(fraction(victim, "Qi", c.maxQi(), 100)); qi = Math.max(0, old - c.currentQi()); long oldProgress = c.currentCultivation(); c.setCultivationProgress(oldProgress - Math.min(oldProgress, fraction(victim, "Progress", oldProgress, 100))); progress = Math.max(0, oldProgress - c.currentCultivation()); }
        else if (!enteredSoul && victim instanceof BeastCombatant combatant) { qi = combatant.drainQi((int) fraction(victim, "Qi", combatant.getMaxQi(), 100)); BeastCultivationData beast = BeastCapability.get(victim).orElse(null); if (beast != null) { long current = beast.currentStageProgress(); progress = beast.spendCultivation(fraction(victim, "Progress", current, 100)); } }
        // Heals by blood, then clamps back to hpBefore + blood (capped at max health) if the heal
        // raised health further.
        var to = JiangshiRules.data(source); float hpBefore = source.m_21223_(); source.m_5634_(blood); if (source.m_21223_() > hpBefore + blood) source.m_21153_(Math.min(source.m_21233_(), hpBefore + blood));
        // Qi recovered equals blood, with the fractional part carried to the next drain. An
        // accumulator too large for a long is reset to zero instead.
        double energy = source.getPersistentData().m_128459_("JiangshiSiphonQiFraction344") + blood; long recovered = (long) energy; source.getPersistentData().m_128347_("JiangshiSiphonQiFraction344", energy < 9.223372036854776E18 ? energy - recovered : 0); BeastArtResources.restoreQi(source, recovered);
        // Whole units of accumulated blood plus the stolen progress are added as the source's
        // cultivation gain, with the remainder kept.
        double residue = source.getPersistentData().m_128459_("JiangshiBloodFraction173") + blood; long whole = (long) residue; source.getPersistentData().m_128347_("JiangshiBloodFraction173", residue - whole); BeastArtResources.gain(source, progress + whole);
        // An ownerless JiangshiEntity advances via advanceNpc and refreshes; player sources and
        // victims are synced to their clients, and non-player victims go through the maid sync.
        if (source instanceof JiangshiEntity j) { if (JiangshiOrders.owner(j) == null) JiangshiRules.advanceNpc(to); j.refresh(false); } else if (source instanceof ServerPlayer sourcePlayer) CapabilityEvents.syncToClient(sourcePlayer);
        if (victim instanceof ServerPlayer victimPlayer) CapabilityEvents.syncToClient(victimPlayer); else MaidCultivationAccess.sync(victim);
    }
}
