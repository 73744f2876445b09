/*
 * Spawns and manages the four Shiyuan arts as ShiyuanArtEntity instances owned by a caster. It
 * finds a caster's arts by searching a box 240 blocks wider than the caster on each side for live
 * art entities whose owner is that caster. `cast` checks the caster and the spell, picks grasp
 * targets, takes qi when asked, assigns each new art one of eight slots and spawns it. If a spawn
 * fails, it removes that call's arts and returns the qi. A whip, breach or beam replaces all
 * existing arts, while grasps stack. The other methods steer the grasp arms in the pose and deal
 * bite and strike damage with origin-marked sources.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.ShiyuanBloodline;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class ShiyuanArts {
    private ShiyuanArts() {}

    public static boolean isArt(Spell s) {
        return s == Spell.SHIYUAN_GRASP || s == Spell.SHIYUAN_WHIP || s == Spell.SHIYUAN_BREACH || s == Spell.SHIYUAN_BEAM;
    }

    public static boolean lineage(LivingEntity e) {
        // A player qualifies only if its race has a bloodline, that bloodline is SHIYUAN_GUYAN and
        // it is not in soul state; a player with no capability gets false, and other
        // non-CultivatorLike entities always do.
        return e instanceof Player p ? CultivationCapability.get(p).map(d -> d.getRace().hasBloodline()
                && d.getBloodline()==BeastLineage.SHIYUAN_GUYAN && !d.isSoulState()).orElse(false)
                : e instanceof CultivatorLike c && c.bloodline()==BeastLineage.SHIYUAN_GUYAN;
    }

    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        // The boss uses its own threat check; every other caster uses the shared beast-art rules.
        return caster instanceof ShiyuanGuyanEntity boss ? boss.isValidThreat(victim)
                : BeastArtRules.hits(caster, victim);
    }

    public static List<ShiyuanArtEntity> active(LivingEntity owner) {
        // An art entity more than 240 blocks beyond the owner's box is not found, so it escapes
        // the cap, replacement and cancel.
        return owner.m_9236_().m_6443_(ShiyuanArtEntity.class, owner.m_20191_().m_82400_(240),
                c -> c.m_19749_()==owner && !c.m_213877_());
    }

    public static boolean majorActive(LivingEntity owner) {
        return active(owner).stream().anyMatch(c -> c.originatingSpell() != Spell.SHIYUAN_GRASP);
    }

    public static void cancel(LivingEntity owner) { active(owner).forEach(Entity::m_146870_); }

    public static boolean cast(LivingEntity caster, Spell spell) {
        // Mobs aim at their current target and other casters at none; this overload never charges
        // qi.
        return cast(caster, spell, caster instanceof Mob m ? m.m_5448_() : null, false);
    }

    public static boolean cast(LivingEntity caster, Spell spell, LivingEntity target, boolean pay) {
        // Nothing changes and no qi is spent unless the caster is alive on the server, eligible
        // for the spell and the spell is a Shiyuan art.
        if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_()
                || !BeastDivineAccess.eligible(caster, spell) || !isArt(spell)) return false;
        List<ShiyuanArtEntity> existing = active(caster);
        // A whip, breach or beam still in flight blocks every new cast, and eight live arts is the
        // hard cap.
        if (existing.stream().anyMatch(c -> c.originatingSpell() != Spell.SHIYUAN_GRASP)
                || existing.size() >= 8) return false;
        ArrayList<LivingEntity> candidates = new ArrayList<>();
        double range = caster instanceof ShiyuanGuyanEntity ? 58.0 : 16.0;
        if (target != null && hits(caster, target)) candidates.add(target);
        if (spell == Spell.SHIYUAN_GRASP) {
            // Entities already held by an existing grasp are skipped, so two arms never seize the
            // same entity.
            HashSet<UUID> seen = new HashSet<>(); existing.forEach(c->{if (c.target()!=null)seen.add(c.target().m_20148_());});
            candidates.removeIf(candidate -> seen.contains(candidate.m_20148_())
                    || candidate.m_20270_(caster) > range || SpiritUnbindingHandler.isWarded(candidate));
            // Nearby valid targets in line of sight are added nearest first until arts plus
            // candidates reach eight; with 3 existing arts, at most 5 new grasps spawn.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(range),
                    v -> hits(caster, v) && !SpiritUnbindingHandler.isWarded(v) && caster.m_142582_(v)).stream()
                    .sorted(Comparator.comparingDouble(caster::m_20280_)).toList()) {
                if (candidates.size() >= 8 - existing.size()) break;
                if (!seen.contains(e.m_20148_()) && !candidates.contains(e)) candidates.add(e);
            }
            if (candidates.isEmpty()) return false;
        }
        // Qi is taken only after targets are found, so a grasp with nothing to seize costs
        // nothing; only BeastCombatant casters pay.
        if (pay && caster instanceof BeastCombatant b && !b.tryConsumeQi(spell.qiCost())) return false;
        ArrayList<ShiyuanArtEntity> spawned = new ArrayList<>();
        int count = spell == Spell.SHIYUAN_GRASP ? candidates.size() : 1;
        // Slots outside 0–7 on existing arts are ignored when marking which slots are taken.
        boolean[] slots = new boolean[8]; existing.forEach(c->{if(c.slot()>=0&&c.slot()<8)slots[c.slot()]=true;});
        for (int i=0;i<count;i++) {
            // Takes the lowest free slot; with slots 0 and 1 taken, the next art gets 2. The
            // eight-art cap above keeps enough slots free.
            int slot=0; while(slot<7&&slots[slot]) slot++; slots[slot]=true;
            ShiyuanArtEntity cast = new ShiyuanArtEntity(ModEntities.SHIYUAN_ART.get(), level);
            cast.start(caster, spell, spell == Spell.SHIYUAN_GRASP ? candidates.get(i) : target, slot);
            // One failed spawn undoes the whole cast: that call's arts are removed and any qi
            // taken is returned.
            if (!level.m_7967_(cast)) { spawned.forEach(Entity::m_146870_); if(pay&&caster instanceof BeastCombatant b)b.restoreQi(spell.qiCost()); return false; }
            spawned.add(cast);
        }
        // Earlier grasps are removed only after every new spawn succeeds, so a failed major cast
        // leaves them in place.
        if (spell != Spell.SHIYUAN_GRASP) existing.forEach(Entity::m_146870_);
        if (caster instanceof ShiyuanGuyanEntity boss && spell != Spell.SHIYUAN_GRASP) boss.track(spell==Spell.SHIYUAN_WHIP?"tentacle_whip":spell==Spell.SHIYUAN_BEAM?"abyss_charge":"burrow_breach_bite");
        return true;
    }

    public static boolean beginBreach(ShiyuanGuyanEntity caster, LivingEntity target) {
        return cast(caster, Spell.SHIYUAN_BREACH, target, true);
    }

    public static void applyArms(ShiyuanGuyanEntity owner, ShiyuanPose pose, float partial) {
        // Each grasp arm is posed in its own slot at the art's position, interpolated by `partial`
        // and expressed relative to the owner's position, yaw and body scale.
        for (ShiyuanArtEntity c : active(owner))
            if (c.originatingSpell()==Spell.SHIYUAN_GRASP)
                pose.arm(c.slot(), ShiyuanPose.local(c.m_20318_(partial),owner.m_20318_(partial),owner.m_146908_(),owner.bodyScale()));
    }

    public static float damage(LivingEntity caster, Spell spell) {
        // The boss deals 280 times the shared damage; other casters deal it unchanged.
        return BeastArtRules.damage(caster, spell) * (caster instanceof ShiyuanGuyanEntity ? 280.0F : 1.0F);
    }

    public static void bite(ShiyuanGuyanEntity caster, LivingEntity victim) {
        if (!hits(caster, victim)) return;
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.indirectSpell(caster, caster), Spell.SHIYUAN_GRASP);
        // A bite deals triple grasp damage, and the health lost feeds the bloodline; the clamp
        // keeps a blocked or healed hit from feeding a negative amount.
        float before = victim.m_21223_(); victim.m_6469_(source, damage(caster, Spell.SHIYUAN_GRASP) * 3);
        ShiyuanBloodline.feed(caster, Math.max(0, before - victim.m_21223_()));
    }

    public static void strike(ShiyuanArtEntity cast, LivingEntity caster, LivingEntity victim, float amount) {
        if (!hits(caster, victim)) return;
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.indirectSpell(cast, caster), cast.originatingSpell());
        // Only beam hits are marked as taking the soul path.
        if (cast.originatingSpell() == Spell.SHIYUAN_BEAM) SpellDamageSourceHelper.markSoulPath(source);
        victim.m_6469_(source, amount);
    }
}
