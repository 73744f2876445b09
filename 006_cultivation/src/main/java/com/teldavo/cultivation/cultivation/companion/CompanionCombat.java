/*
 * Keeps two mutually bonded companions from fighting each other, makes each one's partner join
 * fights the other is in, and charges a bonded attacker in the ledger for hurting its partner or
 * the partner's sect. Attack, damage and death handlers only queue Contact and Hit records into
 * static lists, each capped at 4,096 entries, and settle drains both lists once at the end of
 * every server tick. Joining a fight stores a Threat for the partner mob that lasts 200 ticks, and
 * the per-entity tick handler reapplies that target or drops it. A lethal penalty waits until
 * CommittedDeathLedger runs it, and all static state is cleared when the server stops.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.faction.FactionCombat;
import com.teldavo.cultivation.cultivation.sect.SectMiningSupport;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.SectCombatHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CompanionCombat {

    /**
     * Persistent-data flag that stands in for the spell when an entity has no CultivationData;
     * tick, login and knowledge also read it.
     */
    private static final String LEARNED = "CompanionBond244";
    /**
     * Keyed by the partner mob that is joining a fight; weak keys let entries for mobs that are no
     * longer referenced elsewhere be collected.
     */
    private static final Map<Mob, Threat> THREATS = new WeakHashMap<>();
    private static final List<Hit> HITS = new ArrayList<>();
    private static final List<Contact> CONTACTS = new ArrayList<>();

    private record Threat(UUID partner, LivingEntity enemy, long until) {}
    /**
     * Holds the live event so settle can check the final cancellation and amount; partner is the
     * attacker's partner and is null when only the victim is bonded.
     */
    private record Hit(LivingDamageEvent event, LivingEntity attacker, UUID partner, String sect) {}
    private record Contact(LivingEntity attacker, LivingEntity victim) {}

    private CompanionCombat() {}

    /**
     * With CultivationData the spell decides; without it the persistent LEARNED flag does.
     */
    public static boolean learned(LivingEntity entity) {
        CultivationData data = CompanionActors.data(entity);
        return data != null
                ? data.hasSpell(Spell.COMPANION_BOND)
                : entity.getPersistentData().m_128471_(LEARNED);
    }

    /**
     * Wandering disciples also need their training toggle on; entities without data count as
     * enabled whenever they carry the flag.
     */
    public static boolean enabled(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc
                && !DiscipleTraining.enabled(npc, Spell.COMPANION_BOND.id())) {
            return false;
        }
        CultivationData data = CompanionActors.data(entity);
        return data != null
                ? data.isSpellEnabled(Spell.COMPANION_BOND)
                : entity.getPersistentData().m_128471_(LEARNED);
    }

    /**
     * Server side only. The LEARNED flag is set even when no data exists, so the fallback paths in
     * learned and enabled see the bond. Passing enable marks the data as changed even if the spell
     * was already on, which forces a sync. The sect is stored as "" when there is none, and
     * settlePendingLoss then applies any losses that penalize queued while the entity was not
     * loaded.
     */
    public static void grant(LivingEntity entity, boolean enable) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CultivationData data = CompanionActors.data(entity);
        boolean changed = false;
        if (data != null) {
            changed = data.learnSpellReporting(Spell.COMPANION_BOND);
            if (enable) {
                data.setSpellEnabled(Spell.COMPANION_BOND, true);
                changed = true;
            }
        }
        entity.getPersistentData().m_128379_(LEARNED, true);
        if (changed && entity instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        } else if (changed) {
            MaidCultivationAccess.sync(entity);
        }
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        String sect = SectSavedData.get(level).sectIdOf(entity);
        ledger.rememberSect(entity.m_20148_(), sect == null ? "" : sect);
        ledger.settlePendingLoss(entity);
    }

    /**
     * Returns the given list itself when nothing is added; otherwise it returns a copy with the
     * bond id added, so the caller's list is never modified.
     */
    public static List<String> knowledge(LivingEntity entity, List<String> known) {
        if (!entity.getPersistentData().m_128471_(LEARNED)
                || known.contains(Spell.COMPANION_BOND.id())) {
            return known;
        }
        List<String> result = new ArrayList<>(known);
        result.add(Spell.COMPANION_BOND.id());
        return result;
    }

    /**
     * The order matters: faction protection wins even over a spar pair, a spar pair then allows
     * the hit before the sect-mining and bond checks run. Summons act through their combat actor,
     * falling back to the source itself. The bond only blocks when the link runs both ways and the
     * actor has it enabled. Example: A→B and B→A in the ledger with A enabled blocks A hitting B,
     * but if B's partner is C the hit goes through.
     */
    public static boolean blocks(LivingEntity source, LivingEntity target) {
        if (FactionCombat.preventFriendlyDamage(source, target)) {
            return true;
        }
        if (SparRuntime.fightingPair(source, target)) {
            return false;
        }
        if (SectMiningSupport.blocks(source, target)) {
            return true;
        }
        if (source == null || target == null || source == target
                || !(source.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity actor = SummonOwnerRules.combatActor(source, level);
        if (actor == null) {
            actor = source;
        }
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        UUID right = ledger.partner(actor.m_20148_());
        return right != null
                && right.equals(target.m_20148_())
                && actor.m_20148_().equals(ledger.partner(right))
                && enabled(actor);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Sources carrying the DamageTypeTags.f_268738_ tag are never cancelled here; everything
        // else from a bonded partner is cancelled at HIGHEST priority, before other handlers see
        // it.
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && event.getEntity().m_9236_() instanceof ServerLevel level
                && blocks(CombatAttackerResolver.resolve(level, event.getSource()), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs last and also sees cancelled attacks, so it records any contact with an amount above
     * zero between a bonded attacker or victim and a valid opponent, even if the attack itself was
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void contact(LivingAttackEvent event) {
        if (SparRuntime.participating(event.getEntity())
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || event.getAmount() <= 0.0f) {
            return;
        }
        LivingEntity attacker = CombatAttackerResolver.resolve(level, event.getSource());
        LivingEntity victim = event.getEntity();
        if (attacker == null || attacker == victim
                || blocks(attacker, victim)
                || !SectCombatHandler.canTargetOffensiveEffect(attacker, victim)) {
            return;
        }
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        // Past 4,096 queued contacts in one tick, further contacts are dropped without notice.
        if (CONTACTS.size() < 4_096
                && (ledger.partner(attacker.m_20148_()) != null
                || ledger.partner(victim.m_20148_()) != null)) {
            CONTACTS.add(new Contact(attacker, victim));
        }
    }

    /**
     * Clears a new target only when blocks says the pair is bonded, so mobs never lock onto their
     * partner.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        if (blocks(event.getEntity(), event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    /**
     * Never returns null, so the string comparisons in penalize can compare directly; "" means no
     * sect.
     */
    private static String sect(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return "";
        }
        String id = SectSavedData.get(level).sectIdOf(entity);
        return id == null ? "" : id;
    }

    /**
     * Unlike contact, this skips cancelled or zero-amount damage and does not check
     * SectCombatHandler; it needs either side to be bonded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void damaged(LivingDamageEvent event) {
        if (SparRuntime.participating(event.getEntity())
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || event.isCanceled() || event.getAmount() <= 0.0f) {
            return;
        }
        LivingEntity attacker = CombatAttackerResolver.resolve(level, event.getSource());
        if (attacker == null || attacker == event.getEntity()) {
            return;
        }
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        UUID partner = ledger.partner(attacker.m_20148_());
        if (partner == null && ledger.partner(event.getEntity().m_20148_()) == null) {
            return;
        }
        if (HITS.size() < 4_096) {
            // The victim's sect is captured now, while the entity is still in its level.
            HITS.add(new Hit(event, attacker, partner, sect(event.getEntity())));
        }
    }

    /**
     * Only a bonded attacker is charged here; the penalty waits in CommittedDeathLedger, and the
     * victim's UUID and sect are captured first so the callback does not depend on later entity
     * state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        if (SparRuntime.participating(event.getEntity())
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity attacker = CombatAttackerResolver.resolve(level, event.getSource());
        if (attacker == null) {
            return;
        }
        UUID partner = CompanionLedger.get(level.m_7654_()).partner(attacker.m_20148_());
        if (partner == null) {
            return;
        }
        String victimSect = sect(event.getEntity());
        CommittedDeathLedger.deferReward(event, event.getEntity(), () ->
                penalize(attacker, partner, event.getEntity().m_20148_(), victimSect, true));
    }

    /**
     * The bond is checked again here because both paths run later than the hit, and the link may
     * have changed in the meantime. An unloaded partner's sect comes from its stored profile and
     * is ignored if the partner is no longer a registered member. Harm counts when the victim is
     * the partner itself, or when the victim's non-empty sect matches the partner's sect.
     */
    private static void penalize(
            LivingEntity attacker, UUID partner, UUID victim, String victimSect, boolean lethal
    ) {
        if (partner == null
                || !(attacker.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompanionLedger ledger = CompanionLedger.get(level.m_7654_());
        if (!partner.equals(ledger.partner(attacker.m_20148_()))
                || !attacker.m_20148_().equals(ledger.partner(partner))) {
            return;
        }
        LivingEntity right = CompanionSync.loaded(level.m_7654_(), partner);
        String rightSect = right == null
                ? ledger.profile(partner).m_128461_("Sect244")
                : sect(right);
        if (right == null && !rightSect.isEmpty()
                && !SectSavedData.get(level)
                .isRegisteredMemberOfSect(rightSect, partner)) {
            rightSect = "";
        }
        boolean direct = partner.equals(victim);
        if (!direct && (victimSect.isEmpty() || !victimSect.equals(rightSect))) {
            return;
        }

        // Offence counts are kept per partner-attacker relation, with separate keys for kills,
        // direct hits and sect hits.
        CompoundTag hostile = ledger.relation(partner, attacker.m_20148_());
        String key = lethal ? "Kills244"
                : direct ? "PartnerHits244" : "SectHits244";
        // The count stops at 41, so a non-lethal hit costs at most (41-1)*5 = 200, while a kill
        // reaches the 200 cap already at count 9: (9-1)*5*5 = 200. A third sect hit costs (3-1)*5
        // = 10.
        int count = Math.min(41, hostile.m_128451_(key) + 1);
        hostile.m_128405_(key, count);
        // First offence costs 1, repeats escalate by 5 each; kills count fivefold.
        int loss = Math.min(200,
                (count == 1 ? 1 : (count - 1) * 5) * (lethal ? 5 : 1));
        // The relation is saved before the loss is applied, so the offence count grows even while
        // the partner is offline.
        ledger.putRelation(partner, attacker.m_20148_(), hostile);

        if (right != null) {
            // A loaded partner takes the loss at once as a negative change toward this attacker.
            ledger.change(right, attacker.m_20148_(), -loss);
            return;
        }
        // Partner not loaded: queue the loss to be applied later.
        CompoundTag profile = ledger.profile(partner);
        CompoundTag loaded = profile.m_128469_("Loss244");
        String id = attacker.m_20148_().toString();
        // Queued losses add up per attacker UUID, and each attacker's total is capped at 200 until
        // grant settles it.
        loaded.m_128405_(id, Math.min(200, loaded.m_128451_(id) + loss));
        profile.m_128365_("Loss244", loaded);
        ledger.putProfile(partner, profile);
    }

    /**
     * Sect-mining assignments win first. Otherwise the mob needs an unexpired Threat for exactly
     * this target, the expiry tick itself still counting, whose stored partner is still its ledger
     * partner, and the bond must still be enabled.
     */
    public static boolean assigned(LivingEntity attacker, LivingEntity target) {
        if (SectMiningSupport.assigned(attacker, target)) {
            return true;
        }
        if (!(attacker instanceof Mob mob) || target == null
                || !(attacker.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Threat threat = THREATS.get(mob);
        return threat != null && threat.enemy == target
                && threat.until >= level.m_46467_()
                && threat.partner.equals(CompanionLedger.get(level.m_7654_())
                .partner(attacker.m_20148_()))
                && enabled(attacker);
    }

    /**
     * Adds the m_6084_ check, the same-level check and the 4,096 distance limit on top of
     * assigned, and returns null if any of them fails.
     */
    public static LivingEntity assignedEnemy(LivingEntity attacker) {
        if (!(attacker instanceof Mob mob)) {
            return null;
        }
        Threat threat = THREATS.get(mob);
        return threat != null && assigned(attacker, threat.enemy)
                && threat.enemy.m_6084_()
                && threat.enemy.m_9236_() == attacker.m_9236_()
                && attacker.m_20280_(threat.enemy) <= 4_096.0 ? threat.enemy : null;
    }

    /**
     * Source is the entity in the fight; its partner joins only if it is a Mob loaded in this
     * level by UUID, within 4,096 of both the source and the enemy, not asleep or merged, not
     * bonded to the enemy, not in the enemy's sect, and allowed to use offensive effects on it.
     */
    private static void assist(LivingEntity source, LivingEntity enemy) {
        if (!(source.m_9236_() instanceof ServerLevel level)
                || enemy == null || !enemy.m_6084_()) {
            return;
        }
        UUID partnerId = CompanionLedger.get(level.m_7654_()).partner(source.m_20148_());
        if (partnerId == null
                || !(level.m_8791_(partnerId) instanceof Mob partner)
                || partner == enemy || !partner.m_6084_() || partner.m_21525_()
                || partner.m_20280_(source) > 4_096.0
                || partner.m_20280_(enemy) > 4_096.0
                || !enabled(partner)
                || BeastCare.sleeping(partner) || YulingArts.merged(partner)
                || blocks(partner, enemy)
                || SectSavedData.get(level).sameSect(partner, enemy)) {
            return;
        }
        if (partner instanceof WanderingCultivatorEntity npc
                && (npc.isNpcSoulState()
                || npc.isCombatActionSuppressedByControl())) {
            return;
        }
        if (!SectCombatHandler.canTargetOffensiveEffect(partner, enemy)) {
            return;
        }
        // The source's UUID is stored so that assigned later confirms the mob is still bonded to
        // the entity it came to help; the assignment lasts 200 ticks.
        THREATS.put(partner, new Threat(source.m_20148_(), enemy,
                level.m_46467_() + 200L));
        partner.m_6710_(enemy);
    }

    /**
     * Each contact and hit calls assist in both directions, so both sides' partners join. The
     * lists are copied and cleared first, so any entries added during processing wait for the next
     * tick rather than changing the list being iterated.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void settle(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!CONTACTS.isEmpty()) {
            List<Contact> sparks = new ArrayList<>(CONTACTS);
            CONTACTS.clear();
            for (Contact contact : sparks) {
                assist(contact.attacker, contact.victim);
                assist(contact.victim, contact.attacker);
            }
        }
        if (HITS.isEmpty()) {
            return;
        }
        List<Hit> snapshot = new ArrayList<>(HITS);
        HITS.clear();
        for (Hit hit : snapshot) {
            // Handlers that ran after damaged may have cancelled the damage or reduced it to zero,
            // so those hits cost nothing and call no one in.
            if (hit.event.isCanceled() || !(hit.event.getAmount() > 0.0f)) {
                continue;
            }
            penalize(hit.attacker, hit.partner, hit.event.getEntity().m_20148_(),
                    hit.sect, false);
            assist(hit.attacker, hit.event.getEntity());
            assist(hit.event.getEntity(), hit.attacker);
        }
    }

    /**
     * Runs once every 20 ticks of the entity's tick count. Any entity with the flag or a partner
     * is granted again without enabling, which also settles queued losses when a partner comes
     * back into the level.
     */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || entity.f_19797_ % 20 != 0) {
            return;
        }
        if (entity.getPersistentData().m_128471_(LEARNED)
                || CompanionLedger.get(level.m_7654_())
                .partner(entity.m_20148_()) != null) {
            grant(entity, false);
        }
        if (!(entity instanceof Mob mob)) {
            return;
        }
        // Clears the m_21188_ and m_5448_ references when they point at the bonded partner.
        if (blocks(mob, mob.m_21188_())) {
            mob.m_6703_(null);
        }
        if (blocks(mob, mob.m_5448_())) {
            mob.m_6710_(null);
        }
        Threat threat = THREATS.get(mob);
        if (threat == null) {
            return;
        }
        // The Threat is dropped once the assignment lapses, the enemy fails m_6084_, leaves this
        // level, or moves past the 4,096 distance limit.
        if (!assigned(mob, threat.enemy) || !threat.enemy.m_6084_()
                || threat.enemy.m_9236_() != level
                || mob.m_20280_(threat.enemy) > 4_096.0) {
            THREATS.remove(mob);
            return;
        }
        // Only an idle mob is pointed at the enemy again, so a target it picked itself is never
        // replaced.
        if (mob.m_5448_() == null && !mob.m_21525_()
                && !BeastCare.sleeping(mob)
                && !YulingArts.merged(mob)) {
            mob.m_6710_(threat.enemy);
        }
    }

    /**
     * The static lists and map would otherwise keep entity references from a stopped server into
     * the next one in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        HITS.clear();
        CONTACTS.clear();
        THREATS.clear();
    }

    /**
     * A bonded or flagged player gets the bond granted again when they join, which syncs their
     * data and applies any losses queued while they were away.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && (learned(player)
                || CompanionLedger.get(player.f_8924_)
                .partner(player.m_20148_()) != null)) {
            grant(player, false);
        }
    }
}
