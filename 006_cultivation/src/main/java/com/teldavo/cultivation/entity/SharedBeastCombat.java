/*
 * Runs short timed beast melee casts on the server for any BeastCombatant. begin stores a Cast in
 * a weak map keyed by the caster's entity, and LivingTickEvent ages that Cast by one per tick,
 * applying the lunge, hits and knockback at fixed ages. An entry is dropped when its time runs
 * out, when the caster dies, is restrained or loses eligibility, when it leaves the level, or when
 * the server stops. busy lets callers refuse a second cast while one is running. player sends a
 * player's cast either to the beast-exclusive handler or to the externally paid cast path.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SharedBeastCombat {
    /**
     * heading is the horizontal facing taken at cast start. hit holds victim UUIDs so each entity
     * is damaged at most once per cast, and age counts the ticks that have run.
     */
    private static final class Cast {
        final BeastCombatant caster;
        final Spell spell;
        final Vec3 heading;
        final XuantingDivineArts.Session roar;
        final Set<UUID> hit = new HashSet<>();
        int age;

        Cast(BeastCombatant caster, Spell spell) {
            this.caster = caster;
            this.spell = spell;
            LivingEntity owner = caster.asEntity();
            // Zeroing y before normalising keeps only the horizontal facing: a look of (0.6, -0.8,
            // 0) becomes (1, 0, 0).
            this.heading = owner.m_20154_().m_82542_(1, 0, 1).m_82541_();
            // Only QUAKE_ROAR opens a roar session, and a non-null roar sends tick into its
            // roar-only branch.
            this.roar = spell == Spell.QUAKE_ROAR ? XuantingDivineArts.openRoarSession(caster) : null;
        }
    }
    /**
     * The weak keys let an entity's entry disappear once nothing else holds that entity.
     */
    private static final Map<LivingEntity, Cast> CASTS = new WeakHashMap<>();

    private SharedBeastCombat() {}

    public static boolean busy(LivingEntity owner) {
        // Always false on the client, where the map is never filled.
        return owner != null && !owner.m_9236_().f_46443_ && CASTS.containsKey(owner);
    }
    public static boolean player(ServerPlayer player, Spell spell) {
        PlayerBeastCombatant nativeBody = PlayerBeastCombatant.of(player);
        // && binds tighter than ||: TIDAL_SHOCKWAVE goes to the exclusive path for any native
        // beast body, while RIVING_PEAK and THUNDER_POUNCE go there only with the XUAN_TING
        // lineage.
        if (nativeBody != null
                && (spell == Spell.TIDAL_SHOCKWAVE
                || (spell == Spell.RIVING_PEAK || spell == Spell.THUNDER_POUNCE)
                && nativeBody.beastLineage() == BeastLineage.XUAN_TING))
            return BeastPlayerCombatHandler.castBeastExclusive(player, spell);
        PlayerBeastCombatant caster = PlayerBeastCombatant.forSpell(player, spell);
        return caster != null && BeastSpellCaster.tryCastExternallyPaid(caster, spell);
    }

    public static boolean begin(BeastCombatant caster, Spell spell) {
        LivingEntity owner = caster.asEntity();
        // A new cast is refused once 128 casts are running across the whole server.
        if (!(owner.m_9236_() instanceof ServerLevel) || !owner.m_6084_() || busy(owner)
                || CASTS.size() >= 128 || !BeastDivineAccess.eligible(owner, spell)) return false;
        CASTS.put(owner, new Cast(caster, spell));
        // The roar plays its own animation, so only the other spells swing the main hand.
        if (spell != Spell.QUAKE_ROAR) owner.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        if (owner.m_9236_().f_46443_) return;
        Cast cast = CASTS.get(owner);
        if (cast == null) return;
        // Every check is repeated each tick; failing any one falls through to the removal at the
        // end.
        if (owner.m_9236_() instanceof ServerLevel level
                && owner.m_6084_() && !owner.m_213877_()
                && !BeastSpellCaster.isRestrained(cast.caster)
                && BeastDivineAccess.eligible(owner, cast.spell)) {
            // Returning before the increment freezes age, so a cast paused by time stasis resumes
            // at the same tick.
            if (TimeStasisHandler.isEntityStopped(owner)) return;
            int age = ++cast.age;
            if (cast.roar != null) {
                XuantingDivineArts.tickSession(cast.caster, cast.roar, age);
                // The roar lasts exactly as long as the ROAR animation track and never reaches the
                // melee code below.
                if (age >= XuantingSuanniEntity.AnimationTrack.ROAR.durationTicks()) CASTS.remove(owner);
                return;
            }
            // At age 4 the pounce sets the velocity to the scaled heading plus an upward push, and
            // the next line flags it so the velocity is sent to clients.
            if (cast.spell == Spell.THUNDER_POUNCE && age == 4) {
                owner.m_20256_(cast.heading.m_82490_(0.6153846153846154D).m_82520_(0, BeastPlayerAttackRules.POUNCE_UPWARD_SPEED, 0));
                owner.f_19864_ = true;
            }
            // RIVING_PEAK strikes only at age 6; every other non-roar spell strikes each tick from
            // 5 to 20 inclusive, which is 16 ticks.
            boolean strike = cast.spell == Spell.RIVING_PEAK ? age == 6 : age >= 5 && age <= 20;
            if (strike) {
                double reach = cast.spell == Spell.RIVING_PEAK ? 3 : 1.5D;
                Vec3 origin = owner.m_146892_();
                int count = 0;
                for (LivingEntity victim : level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(reach),
                        v -> v != owner && !cast.hit.contains(v.m_20148_()) && BeastArtRules.hits(owner, v))) {
                    // At most 3 victims are processed per strike tick; those beyond the cap stay
                    // unhit and can be taken on a later tick.
                    if (count >= 3) break;
                    Vec3 delta = victim.m_20191_().m_82399_().m_82546_(origin);
                    // The cone test applies only to RIVING_PEAK, but every spell needs line of
                    // sight. A skipped victim is not recorded and may be hit later.
                    if (cast.spell == Spell.RIVING_PEAK
                            && delta.m_82541_().m_82526_(owner.m_20154_())
                            < BeastPlayerAttackRules.MELEE_CONE_COS
                            || !owner.m_142582_(victim)) continue;
                    DamageSource source = SpellDamageSourceHelper.markOrigin(
                            SpellDamageSourceHelper.indirectSpell(owner, owner), cast.spell);
                    float damage = BeastPlayerAttackRules.attackDamage(
                            owner, cast.spell == Spell.THUNDER_POUNCE ? 1.5F : 1);
                    // The victim is recorded before damage is applied, so even a failed hurt
                    // counts as its one hit.
                    cast.hit.add(victim.m_20148_());
                    count++;
                    // Knockback comes only when damage lands and the victim is not immune to
                    // forced movement. Passing the negated heading pushes it along the caster's
                    // facing.
                    if (victim.m_6469_(source, damage)
                            && !DharmaBodyControlImmunityHandler.isImmune(victim,
                            DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner))
                        victim.m_147240_(0.4D, -cast.heading.f_82479_, -cast.heading.f_82481_);
                }
            }
            // Non-roar casts end after 24 ticks, four ticks after the last strike window.
            if (age >= 24) CASTS.remove(owner);
            return;
        }
        // 施法者已失效、被限制或不再具备资格 → 终止施法
        CASTS.remove(owner);
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        // Clears the cast of any living entity that leaves a server level, so dead or unloaded
        // casters cannot keep an entry.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity owner) CASTS.remove(owner);
    }
}
