/*
 * Gives sect NPC masters a goal that walks them to a pupil and then either hands over one
 * inventory item or teaches a technique or spell, with the allowed grade capped by how intimate
 * the master is with the pupil. The join handler installs the goal on cultivator NPCs, and the
 * leave handler releases an NPC's social-visit claim. A staggered living-tick check on players and
 * NPCs does one of three things: it separates a pupil from a master when intimacy is negative
 * either way, it reports the master's death when the master NPC is in soul state, or it applies
 * sect mentorship to a loaded living master. Visits share state through two persistent-data keys
 * on the master: the next allowed visit time and whether the last visit gave an item.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * NPC mentor visits: masters walk to same-sect pupils to give items or teach
 * arts, graded by intimacy; periodic checks also end mentorships after a
 * broken relation or the master's death.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MentorVisits {
    /**
     * Holds the NPCs that already have a Visit goal, so repeated joins do not stack goals; weak
     * keys let entities that are no longer referenced drop out.
     */
    private static final Set<WanderingCultivatorEntity> INSTALLED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static void install(WanderingCultivatorEntity npc) {
        // The goal is added at priority 2 only when the set did not already hold the NPC.
        if (INSTALLED.add(npc)) npc.f_21345_.m_25352_(2, new Visit(npc));
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (!e.getLevel().f_46443_ && e.getEntity() instanceof WanderingCultivatorEntity npc) install(npc);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        if (e.getLevel() instanceof ServerLevel sl && e.getEntity() instanceof WanderingCultivatorEntity npc) {
            // Releases the claim the goal takes when it starts, so a visit cut short by the NPC
            // leaving the level does not keep it.
            SectSavedData.get(sl).socialVisitClaim(npc, false);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        // Example: an entity with id 450 has floorMod 50, so it is checked when its counter reads
        // 50, 250, 450 and so on; floorMod also keeps a negative id within 0..199.
        LivingEntity actor = e.getEntity();
        // Each entity is checked once every 200 ticks, staggered by its id
        if (!(actor.m_9236_() instanceof ServerLevel sl)
                || actor.f_19797_ % 200 != Math.floorMod(actor.m_19879_(), 200)) return;
        // Only players and cultivator NPCs go on to the mentorship lookups.
        if (!(actor instanceof ServerPlayer) && !(actor instanceof WanderingCultivatorEntity)) return;
        Mentorship links = Mentorship.get(sl.m_7654_());
        UUID teacher = links.master(actor.m_20148_());
        if (teacher == null) return;
        CompanionLedger ledger = CompanionLedger.get(sl.m_7654_());
        // Intimacy is read in both directions, and a negative value on either side ends the
        // mentorship before the master even needs to be loaded.
        if (ledger.relation(actor.m_20148_(), teacher).m_128451_("Intimacy") < 0
                || ledger.relation(teacher, actor.m_20148_()).m_128451_("Intimacy") < 0) {
            links.separate(sl.m_7654_(), actor.m_20148_(), teacher);
            return;
        }
        // A null master means nothing happens this round, and the check repeats 200 ticks later.
        LivingEntity master = CompanionSync.loaded(sl.m_7654_(), teacher);
        if (master instanceof WanderingCultivatorEntity masterNpc && masterNpc.isNpcSoulState()) {
            links.masterDied(sl.m_7654_(), teacher);
        } else if (master != null && master.m_6084_()) {
            SectSavedData.get(sl).applySocialMentorship(master, actor);
            // Covers a master NPC that never got the goal through the join event; install ignores
            // repeats.
            if (master instanceof WanderingCultivatorEntity masterNpc) install(masterNpc);
        }
    }

    /**
     * Manuals count as new only if the pupil lacks that technique or spell, judged from
     * cultivation data when present and otherwise from an NPC pupil's id lists; with neither
     * source, a manual counts as known. Custom spell books are never new, and any other item
     * always counts as new.
     */
    private static boolean unknown(ItemStack s, LivingEntity pupil) {
        CultivationData data = CompanionActors.data(pupil);
        WanderingCultivatorEntity npc = pupil instanceof WanderingCultivatorEntity n ? n : null;
        if (s.m_41720_() instanceof TechniqueBookItem t) {
            return data != null ? !data.getLearnedTechniques().contains(t.technique().id())
                    : npc != null && !npc.getTechniqueIds().contains(t.technique().id());
        }
        if (s.m_41720_() instanceof SpellBookItem sp) {
            return data != null ? !data.hasSpell(sp.spell())
                    : npc != null && !npc.getSpellIds().contains(sp.spell().id());
        }
        return !(s.m_41720_() instanceof CustomSpellBookItem);
    }

    /**
     * Example: intimacy 85 allows grade 4; 90 or more gives 7; anything below 40, including
     * negatives, gives 1.
     */
    private static int maxGrade(WanderingCultivatorEntity teacher, LivingEntity pupil) {
        int affinity = CompanionLedger.get(teacher.m_20194_())
                .intimacy(teacher, pupil.m_20148_());
        return affinity >= 90 ? 7 : affinity >= 80 ? 4 : affinity >= 60 ? 3
                : affinity >= 40 ? 2 : 1;
    }

    // Qi the teacher spends to teach an art, indexed by grade rank
    private static final long[] TEACH_QI = {10L, 30L, 80L, 200L, 500L, 1000L, 2000L, 4000L};

    /**
     * Returns the first art an NPC pupil can be taught, checking techniques before spells, in the
     * teacher's list order; any other target gets null. An art qualifies when it has a book item,
     * its tier ordinal (capped at 4) is within maxGrade, the pupil accepts it, and the teacher has
     * the qi for its grade. Example: tier ordinal 6 counts as 4, so it passes only at intimacy 80
     * or more.
     */
    static String teachable(WanderingCultivatorEntity teacher, LivingEntity target) {
        if (!(target instanceof WanderingCultivatorEntity pupil)) return null;
        int limit = maxGrade(teacher, pupil);
        for (String id : teacher.getTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null && ModItems.techniqueBookItem(technique) != null
                && Math.min(4, technique.tier().ordinal()) <= limit
                && pupil.canLearnTaughtTechnique(technique)
                && teacher.getCurrentQi() >= TEACH_QI[Math.min(7, technique.grade().rank())]) {
                return "technique:" + id;
            }
        }
        for (String id : teacher.getSpellIds()) {
            Spell spell = Spell.byId(id);
            if (spell != null && ModItems.spellBookItem(spell) != null
                && Math.min(4, spell.tier().ordinal()) <= limit
                && pupil.canLearnTaughtSpell(spell)
                && teacher.getCurrentQi() >= TEACH_QI[Math.min(7, spell.grade().rank())]) {
                return "spell:" + id;
            }
        }
        return null;
    }

    /**
     * Splits the prefixed id made by teachable. Qi is checked again and deducted only after the
     * pupil's learn call succeeds, so a refused lesson costs nothing.
     */
    private static boolean teach(WanderingCultivatorEntity teacher,
                                 WanderingCultivatorEntity pupil, String source) {
        boolean technique = source.startsWith("technique:");
        String id = source.substring(source.indexOf(':') + 1);
        if (technique) {
            Technique art = Technique.byId(id);
            long cost = TEACH_QI[Math.min(7, art.grade().rank())];
            if (teacher.getCurrentQi() < cost || !pupil.learnSectRewardTechnique(art)) return false;
            teacher.deductQi(cost);
            return true;
        }
        Spell art = Spell.byId(id);
        long cost = TEACH_QI[Math.min(7, art.grade().rank())];
        if (teacher.getCurrentQi() < cost || !pupil.learnSectRewardSpell(art)) return false;
        teacher.deductQi(cost);
        return true;
    }

    /**
     * Skips empty stacks, items the pupil already knows, sect tokens and anything above maxGrade.
     * Because the comparison is strict, the earliest slot wins a tie, and -1 means nothing
     * qualified. Example: a grade 2 manual scores 11 and beats a grade 2 plain item at 8, but a
     * grade 3 plain item at 12 beats both.
     */
    public static int giftSlot(WanderingCultivatorEntity teacher, LivingEntity pupil) {
        int maxGrade = maxGrade(teacher, pupil);
        int chosen = -1;
        int best = -10;
        for (int i = 0; i < teacher.m_35311_().m_6643_(); i++) {
            ItemStack s = teacher.m_35311_().m_8020_(i);
            if (s.m_41619_() || !unknown(s, pupil) || s.m_41720_() instanceof SectTokenItem) continue;
            int grade = CompanionIntimacy.grade(s);
            if (grade > maxGrade) continue;
            // Higher grades win; manuals get a small bonus
            int score = grade * 4
                    + (s.m_41720_() instanceof TechniqueBookItem || s.m_41720_() instanceof SpellBookItem ? 3 : 0);
            if (score > best) {
                best = score;
                chosen = i;
            }
        }
        return chosen;
    }

    /**
     * Takes the movement and look controls while the master approaches one pupil, performs a
     * single gift or lesson, and then ends.
     */
    private static final class Visit extends Goal {
        private final WanderingCultivatorEntity npc;
        private LivingEntity pupil;
        /**
         * Setting this to 0 after an attempt makes the next continue check fail.
         */
        private long until;
        private long nextCheck;

        Visit(WanderingCultivatorEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * These conditions gate both starting and continuing a visit; besides the NPC's own state
         * and its active orders, the sect data must report that a social visit is available.
         */
        private boolean free() {
            return npc.m_6084_() && !npc.isNpcSoulState() && !npc.m_21525_() && !npc.m_20159_()
                    && npc.m_5448_() == null && !npc.isTradingFreeze()
                    && !npc.isNpcBreakingThrough() && !npc.isCombatActionSuppressedByControl()
                    && !CompanionOrders.active(npc)
                    && SectSavedData.get((ServerLevel) npc.m_9236_()).socialVisitAvailable(npc);
        }

        @Override
        public boolean m_8036_() {
            // Start checks run at most once every 600 ticks whatever their outcome. A start then
            // needs a free NPC, an expired gift cooldown and a 1-in-4 roll.
            long now = npc.m_9236_().m_46467_();
            if (now < nextCheck) return false;
            nextCheck = now + 600L;
            if (!free() || now < npc.getPersistentData()
                    .m_128454_("MentorGiftAfter270")
                    || npc.m_217043_().m_188503_(4) != 0) return false;
            Mentorship links = Mentorship.get(npc.m_20194_());
            List<UUID> ids = links.pupils(npc.m_20148_());
            if (ids.isEmpty()) return false;
            // Starts at a random pupil and wraps around, trying at most 8. Example: with 10 pupils
            // and first = 7, it tries indices 7, 8, 9, 0, 1, 2, 3, 4.
            int first = npc.m_217043_().m_188503_(ids.size());
            for (int i = 0; i < Math.min(8, ids.size()); i++) {
                LivingEntity candidate = CompanionSync.loaded(npc.m_20194_(),
                        ids.get((first + i) % ids.size()));
                // Because && binds tighter than ||, the final pair skips a pupil only when there
                // is neither a gift nor a lesson. The squared distance limit of 9216 means 96
                // blocks.
                if (candidate == null || !candidate.m_6084_() || candidate.m_9236_() != npc.m_9236_()
                        || npc.m_20280_(candidate) > 96.0 * 96.0
                        || !SectSavedData.get((ServerLevel) npc.m_9236_())
                            .togetherInSect(npc, candidate)
                        || giftSlot(npc, candidate) < 0
                        && teachable(npc, candidate) == null) continue;
                pupil = candidate;
                // A visit gives up after 1200 ticks.
                until = now + 1200L;
                return true;
            }
            return false;
        }

        @Override
        public boolean m_8045_() {
            // Also ends when the mentorship no longer names this NPC as the pupil's master.
            return pupil != null && free() && pupil.m_6084_()
                    && npc.m_9236_() == pupil.m_9236_() && npc.m_9236_().m_46467_() < until
                    && npc.m_20148_().equals(Mentorship.get(npc.m_20194_()).master(pupil.m_20148_()))
                    && SectSavedData.get((ServerLevel) npc.m_9236_()).togetherInSect(npc, pupil);
        }

        @Override
        public void m_8056_() {
            npc.beginSocialVisit();
            SectSavedData.get((ServerLevel) npc.m_9236_()).socialVisitClaim(npc, true);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            npc.m_21563_().m_24960_(pupil, 30.0F, 30.0F);
            // Until the pupil is within 3 blocks (squared 9) and in sight, the NPC only looks and
            // re-paths every 10 ticks.
            if (npc.m_20280_(pupil) > 9.0 || !npc.m_142582_(pupil)) {
                if (npc.f_19797_ % 10 == 0) npc.m_21573_().m_5624_(pupil, 1.0);
                return;
            }
            int slot = giftSlot(npc, pupil);
            String source = teachable(npc, pupil);
            // Teach when there is nothing to give, or alternate after a gift
            if (source != null
                    && (slot < 0 || npc.getPersistentData()
                        .m_128471_("MentorGaveItem272"))) {
                if (pupil instanceof WanderingCultivatorEntity pupilNpc
                        && teach(npc, pupilNpc, source)) {
                    npc.m_21011_(InteractionHand.MAIN_HAND, true);
                    npc.getPersistentData().m_128356_(
                            "MentorGiftAfter270",
                            npc.m_9236_().m_46467_() + 6000L);
                    npc.getPersistentData()
                            .m_128379_("MentorGaveItem272", false);
                    SectSavedData.get((ServerLevel) npc.m_9236_())
                            .countSectActivity(npc.getSectId(), "Taught272");
                }
                // Whether or not teaching succeeded, the visit ends here; a failed lesson leaves
                // the cooldown unchanged.
                until = 0L;
                return;
            }
            if (slot < 0) {
                until = 0L;
                return;
            }
            // A single-item stack is taken for delivery, and the slot is reduced only after
            // delivery. remaining is a separate copy, so gift still holds the item for the manual
            // queue and the message.
            ItemStack gift = npc.m_35311_().m_8020_(slot).m_255036_(1);
            ItemStack remaining = gift.m_41777_();
            if (pupil instanceof ServerPlayer player) {
                player.m_150109_().m_36054_(remaining);
                player.f_36096_.m_38946_();
            } else if (pupil instanceof WanderingCultivatorEntity pupilNpc) {
                remaining = pupilNpc.m_35311_().m_19173_(remaining);
            }
            // Only a fully accepted gift shrinks the slot, starts the 6000-tick cooldown and sets
            // the gave-item flag; a partly refused gift changes none of these.
            if (remaining.m_41619_()) {
                npc.m_35311_().m_7407_(slot, 1);
                if (pupil instanceof WanderingCultivatorEntity pupilNpc) {
                    pupilNpc.queueReceivedManual(gift);
                }
                npc.getPersistentData().m_128356_(
                        "MentorGiftAfter270",
                        npc.m_9236_().m_46467_() + 6000L);
                npc.getPersistentData()
                        .m_128379_("MentorGaveItem272", true);
                SectSavedData.get((ServerLevel) npc.m_9236_())
                        .countSectActivity(npc.getSectId(), "Gifts272");
                if (pupil instanceof ServerPlayer player) {
                    player.m_5661_(Mentorship.text(
                            "gift", npc.m_5446_(), gift.m_41786_()), false);
                }
            }
            until = 0L;
        }

        @Override
        public void m_8041_() {
            // Clearing the pupil means a later continue check fails until a new start picks a
            // target.
            npc.m_21573_().m_26573_();
            SectSavedData.get((ServerLevel) npc.m_9236_()).socialVisitClaim(npc, false);
            pupil = null;
        }
    }
}
