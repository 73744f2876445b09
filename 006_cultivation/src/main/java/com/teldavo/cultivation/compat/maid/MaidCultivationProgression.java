/*
 * Runs a cultivating companion's breakthroughs on the server, from the first check to the final
 * advance or setback. An owner request or the periodic tick leads into attempt, which settles the
 * route, takes tickets and credits, and rolls the chance. A roll then either starts a timed
 * "rolling" intent or a tribulation of bolt waves, and a tribulation that runs out of strikes
 * hands over to a passed intent. All phases share one tag that holds the status, route, chance,
 * countdown and a snapshot of the realm, stage and layer. tickIntent, cancel and the death handler
 * read that tag to finish, undo or punish the attempt, and record it in the breakthrough ledger.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.NpcLongevityRules;
import com.teldavo.cultivation.cultivation.PlayerTribulationBalance;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.TribulationSkyHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.network.LotusVisualPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side breakthrough and tribulation progression for cultivating companions. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidCultivationProgression {
    private MaidCultivationProgression() {}

    /**
     * Returns the progression tag nested in the progress state, first storing an empty compound
     * when the key is missing or holds another type, so callers can write into the result straight
     * away.
     */
    static CompoundTag intent(MaidCultivationState state) {
        // 10 = compound tag type
        if (!state.progressState().m_128425_("CurrentProgression", 10)) {
            state.progressState().m_128365_("CurrentProgression", new CompoundTag());
        }
        return state.progressState().m_128469_("CurrentProgression");
    }

    /**
     * An absent status reads as an empty string and is shown as idle; this class writes
     * awaiting_owner, auto_route_waiting, rolling, tribulation, success, failed and interrupted.
     */
    public static String status(MaidCultivationState state) {
        String value = intent(state).m_128461_("status");
        return value.isEmpty() ? "idle" : value;
    }

    /**
     * Returns false for entities without cultivation state; otherwise any heart trial,
     * tribulation, pending loose-immortal choice or running roll counts as busy.
     */
    public static boolean busy(LivingEntity maid) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        return state != null && (MaidHeartTrial.preparing(maid) || state.data().isInTribulation()
                || MaidHeartTrial.hasSession(state) || state.data().isLooseImmortalChoicePending()
                || status(state).equals("rolling"));
    }

    /** True while a heart trial, loose-immortal choice or breakthrough roll should keep the companion from meals. */
    public static boolean blocksMeals(LivingEntity maid) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        // Unlike busy, an active tribulation alone does not block meals.
        return state != null && (MaidHeartTrial.preparing(maid) || MaidHeartTrial.hasSession(state)
                || state.data().isLooseImmortalChoicePending() || status(state).equals("rolling"));
    }

    /**
     * Decides whether the next breakthrough counts as minor, which the auto-minor flag governs.
     * Mortals are always minor, and Qi Refining is minor below layer 13, or beyond it with the
     * endless foundation selected and the eternal technique equipped. Other realms are minor
     * except at PEAK, so Foundation Building at PEAK is a major step.
     */
    static boolean minorStep(CultivationData data) {
        return data.getRealm() == Realm.MORTAL || (data.getRealm() == Realm.QI_REFINING
                ? data.getQiLayer() < 13 || ("endless_qi".equals(data.progression().selectedFoundation())
                && data.getEquippedTechniqueIds().contains("eternal_qi_refining"))
                : data.getSubStage() != SubStage.PEAK);
    }

    /** @param route chosen route id; null or "confirm" uses the stored or planned route. */
    public static Component request(LivingEntity maid, MaidCultivationState state, ServerPlayer owner, String route) {
        // Rejects client levels, stale state objects and players who are not a valid owner before
        // anything else is read.
        if (!(maid.m_9236_() instanceof ServerLevel) || state != CompanionCultivationAccess.find(maid)
                || !CompanionCultivationAccess.validOwner(maid, owner)) return result("unauthorized");
        // While a loose-immortal choice is pending, the route argument is taken as the answer to
        // that choice, and null is passed on as an empty string.
        if (state.data().isLooseImmortalChoicePending()) return MaidLooseImmortalProgression.resolve(maid, state, route == null ? "" : route);
        if (busy(maid) || MaidSpellService.isBusy(maid) || MaidOrdinarySpellCaster.isBusy(maid)
                || TimeStasisHandler.isEntityStopped(maid)) return result("busy");
        // A non-empty world ceiling key blocks the attempt and is returned as the message itself.
        if (!state.data().worldCeilingMessageKey().isEmpty()) return Component.m_237115_(state.data().worldCeilingMessageKey());
        if (!maid.m_6084_() || !state.data().canBreakthrough()) return result("not_ready");
        String chosen = route == null ? "confirm" : route;
        // At a decision point, a companion that chooses for itself ignores the owner's route, and
        // confirm lets the planner pick one.
        if (MaidRoutePlanner.decisionPoint(state.data()) && MaidRoutePlanner.selfDecides(state))
            chosen = "confirm";
        // Passing false marks the attempt as owner-started, so finishing it sends no
        // automatic-major notice.
        Component outcome = attempt(maid, state, owner, chosen, false);
        refreshView(maid, state);
        CompanionCultivationAccess.sync(maid);
        return outcome;
    }

    /**
     * Each phase below returns early, so only one process moves forward per tick: heart trial,
     * loose-immortal choice, tribulation, running roll, loose-immortal schedule, and then the
     * automatic check.
     */
    public static void tick(LivingEntity maid, MaidCultivationState state) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) return;
        // While a heart trial prepares, the companion's path is stopped and its velocity is set to
        // zero, so it stays in place.
        if (MaidHeartTrial.preparing(maid)) { if (maid instanceof Mob mob) mob.m_21573_().m_26573_(); maid.m_20256_(Vec3.f_82478_); return; }
        if (MaidHeartTrial.hasSession(state)) { MaidHeartTrial.tick(maid, state); return; }
        if (MaidLooseImmortalProgression.tickChoice(maid, state)) return;
        if (!maid.m_6084_()) return;
        if (state.data().isInTribulation()) { tickTribulation(maid, state); return; }
        if (status(state).equals("rolling")) { tickIntent(maid, state); return; }
        if (MaidLooseImmortalProgression.tickSchedule(maid, state)) return;
        // The automatic breakthrough check and the view refresh below run only on every twentieth
        // game tick.
        if (level.m_46467_() % 20L != 0L) return;
        CultivationData data = state.data();
        if (data.canBreakthrough() && !MaidSpellService.isBusy(maid)
                && !MaidOrdinarySpellCaster.isBusy(maid) && !TimeStasisHandler.isEntityStopped(maid)) {
            boolean minor = minorStep(data);
            // Minor steps need only the companion's flag, while major steps also need the common
            // config to allow them.
            boolean automatic = minor ? state.autoMinorBreakthrough()
                    : state.autoMajorBreakthrough() && ModCommonConfig.maidAutoMajorBreakthroughAllowed();
            // An open menu or a current attack target turns an automatic attempt into a wait for
            // the owner.
            if (!automatic || CompanionCultivationAccess.menuOpen(maid) || MaidCultivationMenu.isOpen(maid)
                    || (maid instanceof Mob mob && mob.m_5448_() != null)) {
                intent(state).m_128359_("status", "awaiting_owner");
            } else {
                // The owner is looked up among online players and is null when offline, which
                // leads question-heart breakthroughs to the wait branch.
                ServerPlayer observer = state.owner() == null ? null : level.m_7654_().m_6846_().m_11259_(state.owner());
                if (BreakthroughChance.questionHeart(data) && (observer == null || !CompanionCultivationAccess.validOwner(maid, observer))) {
                    intent(state).m_128359_("status", "awaiting_owner");
                } else {
                    // Automatic majors pass true, so the owner is messaged when the roll or
                    // tribulation ends.
                    attempt(maid, state, observer, "confirm", !minor);
                }
            }
        }
        refreshView(maid, state);
    }

    /**
     * Resolves the route, then checks the ticket and materials, then rolls, and only commits route
     * choices after their checks pass. It returns a message key in every case, and material
     * shortfalls leave the companion data unchanged.
     */
    private static Component attempt(LivingEntity maid, MaidCultivationState state, ServerPlayer owner, String route, boolean automaticMajor) {
        CultivationData data = state.data();
        // Only confirm or an empty route defers to the planner; an explicit route id given at a
        // decision point is kept as it is.
        if (MaidRoutePlanner.decisionPoint(data) && (route.equals("confirm") || route.isEmpty())) {
            MaidRoutePlanner.Decision decision = MaidRoutePlanner.target(maid, state);
            // An unreachable auto-planned route waits, while an unreachable owner-planned route
            // falls through with the route as passed.
            if (decision.source() == MaidRoutePlanner.Source.AUTO && !decision.reachable()) {
                intent(state).m_128359_("status", "auto_route_waiting");
                return result("auto_route_waiting");
            }
            if (decision.reachable()) route = decision.routeId();
        }
        boolean endless = data.canChooseFoundation() && route.equals("endless_qi");
        // The owner check comes before ready, so no question-heart ticket is eaten when no owner
        // can oversee the trial.
        if (BreakthroughChance.questionHeart(data) && owner == null) return result("owner_confirmation");
        // With ingest true, ready turns one ticket pill from the inventory into a stored credit,
        // so a later retry does not eat another one.
        if (!ready(maid, state, true)) return result("material_missing");
        if (BreakthroughChance.questionHeart(data)) {
            if (owner == null) return result("owner_confirmation");
            // A question-heart breakthrough goes through the heart trial instead of the chance
            // roll; heartSuccess advances the companion if the trial is passed.
            return MaidHeartTrial.begin(maid, state, owner) ? Component.m_237115_("transport.teldavo_cultivation.preparing") : result("trial_unavailable");
        }
        if (endless) {
            // The endless route needs the eternal technique and a qi layer below a fixed upper
            // bound.
            if (!data.getEquippedTechniqueIds().contains("eternal_qi_refining") || data.getQiLayer() >= 92_233_720_368_547_758L)
                return result("endless_missing");
            // The first endless step from layer 13 needs 14 qi gathering pill credits; with 5
            // already credited, 9 are taken from the inventory, credited, counted as pills and
            // logged. settle later spends all 14 and marks admission.
            if (data.getQiLayer() == 13 && data.progression().credit("eternal_qi_admitted") == 0L) {
                long deficit = Math.max(0L, 14L - data.progression().credit("qi_gathering_pill"));
                if (!MaidInventoryResources.consume(maid, "qi_gathering_pill", deficit)) return result("endless_missing");
                data.progression().addCredit("qi_gathering_pill", deficit);
                for (long i = 0; i < deficit; i++) data.progression().addPill();
                ledger(maid, state, "qi_gathering_pill", deficit, MaidBreakthroughLedger.Kind.ENDLESS);
            }
            // The admission check runs after the pill top-up, so freshly credited pills count
            // towards it.
            if (!BreakthroughAdmission.canEndless(data)) return result("endless_missing");
            data.progression().selectRoutes("endless_qi", data.progression().selectedGoldenCore());
        } else if (data.canChooseFoundation()) {
            // confirm or an empty route falls back to the stored foundation selection; anything
            // else is looked up as a foundation id.
            FoundationDao dao = FoundationDao.byId(route.equals("confirm") || route.isEmpty() ? data.progression().selectedFoundation() : route);
            if (dao == FoundationDao.NONE) return result("route_required");
            // For non-demons, the HEAVEN foundation is closed once the displayed bone age reaches
            // 21.
            if (data.getRace() != Race.DEMON && dao == FoundationDao.HEAVEN && LifespanHelper.displayBoneAge(data) >= 21) return result("route_ineligible");
            if (!MaidInventoryResources.prepareRouteCredits(maid, state, dao.ordinal(), false)
                    || !data.isEligibleFoundationDao(dao, LifespanHelper.displayBoneAge(data))) return result("material_missing");
            // The pending foundation is set and the selected golden-core route is kept unchanged.
            data.setPendingFoundationDao(dao); data.progression().selectRoutes(dao.id(), data.progression().selectedGoldenCore());
        } else if (data.getRealm() == Realm.FOUNDATION_BUILDING && data.getSubStage() == SubStage.PEAK) {
            GoldenCoreDao dao = GoldenCoreDao.byId(route.equals("confirm") || route.isEmpty() ? data.progression().selectedGoldenCore() : route);
            // The talisman is only counted here; one is consumed after a passed roll when the
            // blood core needs it.
            boolean talisman = MaidInventoryResources.count(maid, "blood_transformation_talisman") > 0L;
            if (dao == GoldenCoreDao.NONE) return result("route_required");
            // Demons follow the beast pairing rules. Other races need foundation and core
            // compatibility, with the talisman allowing it, and for the HEAVEN core a displayed
            // bone age below 60.
            if (data.getRace() == Race.DEMON ? !BeastDaoRules.allowed(data.getFoundationDao(), dao)
                    : !CultivationProgressionRules.isFoundationAllowedForGoldenCore(data.getFoundationDao(), dao, talisman)
                    || dao == GoldenCoreDao.HEAVEN && LifespanHelper.displayBoneAge(data) >= 60) return result("route_ineligible");
            if (!MaidInventoryResources.prepareRouteCredits(maid, state, dao.ordinal(), true)
                    || !data.isEligibleGoldenCoreDao(dao, LifespanHelper.displayBoneAge(data), talisman)) return result("material_missing");
            data.setPendingGoldenCoreDao(dao); data.progression().selectRoutes(data.progression().selectedFoundation(), dao.id());
        }
        // With auto-consume on, a chance pill may be prepared before the chance is computed, so it
        // can raise the roll.
        if (state.autoConsume()) MaidInventoryResources.prepareChancePill(maid, state);
        double chance = BreakthroughChance.total(data, endless);
        // This hidden_locked case applies only to a mortal at zero chance, with column 6 and no
        // pills taken.
        if (chance <= 0.0 && data.getRealm() == Realm.MORTAL && BreakthroughChance.column(data) == 6
                && data.progression().pills() == 0) return result("hidden_locked");
        // PEAK Tribulation Transcendence always passes; otherwise a uniform draw in [0,1) is
        // scaled by 100, so a chance of 35 passes for draws below 0.35.
        boolean passed = (data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE && data.getSubStage() == SubStage.PEAK)
                || maid.m_217043_().m_188500_() * 100.0 < chance;
        // Route, chance and the automatic flag are stored now, because the ledger and owner notice
        // read them only when the intent or tribulation ends.
        intent(state).m_128359_("route", endless ? "endless_qi" : routeOf(data));
        intent(state).m_128347_("chance", chance);
        intent(state).m_128379_("autoMajor", automaticMajor);
        // A failed roll still plays out the timed intent with failed set; progress is reset only
        // when the countdown ends.
        if (!passed) { beginIntent(maid, state, true, endless); return result("rolling"); }
        // The talisman is taken only when the roll passed, and only for a non-demon going for the
        // blood core without a blood foundation.
        if (data.getRace() != Race.DEMON && data.getPendingGoldenCoreDao() == GoldenCoreDao.BLOOD
                && data.getFoundationDao() != FoundationDao.BLOOD) {
            if (!MaidInventoryResources.consume(maid, "blood_transformation_talisman", 1L)) return result("material_missing");
            ledger(maid, state, "blood_transformation_talisman", 1L, MaidBreakthroughLedger.Kind.TALISMAN);
        }
        CultivationProgressionRules.TribulationProfile profile = profile(data);
        // Qi layer steps and profiles without a tribulation go straight to a passed timed intent.
        if ((data.getRealm() == Realm.QI_REFINING && (data.getQiLayer() < 13 || endless)) || !profile.requiresTribulation()) {
            beginIntent(maid, state, false, endless);
            return result("rolling");
        }
        // Spells are cancelled first, and the dimension is recorded so tickTribulation cancels the
        // attempt if the companion changes dimension.
        MaidSpellService.cancel(maid); MaidOrdinarySpellCaster.cancel(maid);
        data.startTribulation(profile.waves(), profile.damage(), profile.boltsPerWave());
        intent(state).m_128359_("status", "tribulation");
        intent(state).m_128359_("dimension", maid.m_9236_().m_46472_().m_135782_().toString());
        // The sky is refreshed with the same argument as the periodic refresh in tickTribulation.
        TribulationSkyHandler.refresh(maid, sky(data), 80);
        CompanionCultivationAccess.sync(maid);
        return result("tribulation_started");
    }

    /** Wave count of the companion's current tribulation. */
    static int tribulationWaves(CultivationData data) {
        // Loose-immortal tribulations take their wave count from the number of loose-immortal
        // tribulations; all others use the profile.
        return data.isLooseImmortalTribulationActive()
                ? LooseImmortalBonusHelper.wavesForCurrentLevel(data.getLooseImmortalTribulations())
                : profile(data).waves();
    }

    /**
     * Builds the profile from the realm, sub-stage and pending routes. For a demon at PEAK Golden
     * Core, the base profile is replaced by one built from 18, 6 and twice the base damage.
     */
    private static CultivationProgressionRules.TribulationProfile profile(CultivationData data) {
        CultivationProgressionRules.TribulationProfile p = CultivationProgressionRules.tribulationProfile(
                data.getRealm(), data.getSubStage(), data.getPendingFoundationDao(), data.getPendingGoldenCoreDao());
        return data.getRealm() == Realm.GOLDEN_CORE && data.getSubStage() == SubStage.PEAK
                && data.getRace() == Race.DEMON ? new CultivationProgressionRules.TribulationProfile(18, 6, p.damage() * 2) : p;
    }

    /**
     * Returns the path part of the item's registry key, with no namespace, or an empty string for
     * a null or unregistered item.
     */
    private static String materialPath(Item item) {
        var key = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        return key == null ? "" : key.m_135815_();
    }

    /**
     * Ready at once below PEAK. A question-heart pill, or for non-demon Golden Core a nascent
     * pill, serves as the ticket: a stored credit is enough. With ingest false, holding one is
     * enough; with ingest true, one is consumed and credited. Without a ticket, the admission
     * material only has to be present, since settle consumes it.
     */
    private static boolean ready(LivingEntity maid, MaidCultivationState state, boolean ingest) {
        CultivationData data = state.data();
        if (data.getSubStage() != SubStage.PEAK) return true;
        String ticket = BreakthroughChance.questionHeart(data) ? "question_heart_pill"
                : data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON
                ? "nascent_breakthrough_pill" : "";
        if (!ticket.isEmpty()) {
            if (data.progression().credit(ticket) > 0L) return true;
            if (!ingest) return MaidInventoryResources.count(maid, ticket) > 0L;
            if (!MaidInventoryResources.consume(maid, ticket, 1L)) return false;
            data.progression().addCredit(ticket, 1L);
            ledger(maid, state, ticket, 1L, MaidBreakthroughLedger.Kind.TICKET);
            return true;
        }
        var item = BreakthroughAdmission.material(data);
        return item == null || MaidInventoryResources.count(maid, materialPath(item)) > 0L;
    }

    private static void beginIntent(LivingEntity maid, MaidCultivationState state, boolean failed, boolean endless) {
        CultivationData data = state.data(); CompoundTag tag = intent(state);
        // Qi layer steps are never major. Mortal steps and PEAK steps are major and last 90 ticks;
        // all other steps last 40.
        boolean qiLayer = data.getRealm() == Realm.QI_REFINING && (data.getQiLayer() < 13 || endless);
        boolean major = !qiLayer && (data.getRealm() == Realm.MORTAL || data.getSubStage() == SubStage.PEAK);
        int duration = major ? 90 : 40;
        tag.m_128359_("status", "rolling"); tag.m_128405_("ticks", duration); tag.m_128405_("duration", duration);
        // The realm, stage and layer snapshot lets tickIntent detect outside changes and report
        // the starting point to the ledger.
        tag.m_128379_("failed", failed); tag.m_128379_("endless", endless); tag.m_128379_("major", major); tag.m_128379_("loose", data.isLooseImmortalTribulationActive());
        tag.m_128379_("burst", false); tag.m_128379_("qiLayer", qiLayer);
        tag.m_128405_("realm", data.getRealm().ordinal()); tag.m_128405_("stage", data.getSubStage().ordinal()); tag.m_128356_("layer", data.getQiLayer());
        // Tribulation state is cleared here too, because a finished tribulation hands over to this
        // passed intent.
        data.clearTribulation(); TribulationSkyHandler.clear(maid); MaidSpellService.cancel(maid); MaidOrdinarySpellCaster.cancel(maid);
        CompanionCultivationAccess.sync(maid);
    }

    /**
     * Counts the intent down once per tick, drives visuals and, on the last tick, applies failure
     * or settles success before closing the ledger.
     */
    private static void tickIntent(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data(); CompoundTag tag = intent(state);
        // If the realm, stage or layer changed since the roll, the attempt is cancelled instead of
        // finished.
        if (data.getRealm().ordinal() != tag.m_128451_("realm") || data.getSubStage().ordinal() != tag.m_128451_("stage")
                || data.getQiLayer() != tag.m_128454_("layer")) { cancel(maid, state); return; }
        // Time stasis freezes the countdown without cancelling.
        if (TimeStasisHandler.isEntityStopped(maid)) return;
        int left = tag.m_128451_("ticks"), duration = tag.m_128451_("duration");
        // Every tenth remaining tick, a visual is sent whose code depends on the failed and major
        // flags, with elapsed and total ticks as progress.
        if (left % 10 == 0) LotusVisualPacket.send(maid, tag.m_128471_("failed") ? tag.m_128471_("major") ? 8 : 7 : tag.m_128471_("major") ? 3 : 2, data.getRealm().ordinal(), duration - left, duration);
        // The burst fires once, at 80% elapsed: tick 72 of 90 or 32 of 40. A failed roll then
        // costs 1 health without dropping it below 1.
        if (!tag.m_128471_("burst") && duration - left >= duration * 4 / 5) {
            tag.m_128379_("burst", true); if (tag.m_128471_("failed") && maid.m_21223_() > 1F) maid.m_21153_(Math.max(1F, maid.m_21223_() - 1F));
        }
        // The outcome is applied when the tick count is 1 or less, so a 40-tick intent finishes on
        // its fortieth tick.
        if (left > 1) { tag.m_128405_("ticks", left - 1); return; }
        String outcome;
        if (tag.m_128471_("failed")) {
            // Failure wipes cultivation progress, records the failed roll and drops pending
            // routes; the realm itself is kept.
            data.setCultivationProgress(0L);
            data.progression().failedRoll(); clearRoutes(data); outcome = "failed";
        } else if (!settle(maid, state, tag.m_128471_("qiLayer"))) {
            clearRoutes(data); outcome = "interrupted";
        } else outcome = "success";
        tag.m_128359_("status", outcome);
        MaidBreakthroughLedger.close(maid, state, outcome, tag.m_128461_("route"), tag.m_128459_("chance"),
                outcome.equals("success"), tag.m_128451_("realm"), tag.m_128451_("stage"), tag.m_128454_("layer"));
        // Only automatic majors notify the owner, and the flag is cleared so a later manual
        // attempt does not inherit it.
        if (tag.m_128471_("autoMajor")) notifyOwner(maid, state, outcome, tag.m_128461_("route"), tag.m_128451_("realm"));
        tag.m_128379_("autoMajor", false);
        tag.m_128405_("ticks", 0); refreshView(maid, state); CompanionCultivationAccess.sync(maid);
    }

    /**
     * Pays the last costs and advances the companion; a false return leaves the realm unchanged so
     * the caller reports an interruption.
     */
    private static boolean settle(LivingEntity maid, MaidCultivationState state, boolean qiLayer) {
        CultivationData data = state.data();
        // Loose-immortal intents complete through their own progression instead of a realm
        // advance.
        if (intent(state).m_128471_("loose")) return MaidLooseImmortalProgression.complete(maid, state);
        if (qiLayer) {
            // This spends the 14 credits gathered in attempt and sets the admission mark, so later
            // layers skip the cost.
            if (data.getQiLayer() == 13 && data.progression().credit("eternal_qi_admitted") == 0L) {
                if (!data.progression().spendCredit("qi_gathering_pill", 14L)) return false;
                data.progression().addCredit("eternal_qi_admitted", 1L);
            }
            data.advanceQiLayer();
        } else {
            var material = BreakthroughAdmission.material(data);
            // The admission material is consumed only now, after the timed intent; if it has gone
            // from the inventory since the check, the attempt is interrupted.
            if (material != null && !MaidInventoryResources.consume(maid, materialPath(material), 1L)) return false;
            if (material != null) ledger(maid, state, materialPath(material), 1L, MaidBreakthroughLedger.Kind.ADMISSION);
            // The nascent ticket credit bought in ready is spent here, at the PEAK Golden Core
            // step for non-demons.
            if (data.getRealm() == Realm.GOLDEN_CORE && data.getSubStage() == SubStage.PEAK && data.getRace() != Race.DEMON
                    && !data.progression().spendCredit("nascent_breakthrough_pill", 1L)) return false;
            data.advanceOnSuccess();
        }
        MaidKnowledge.afterSuccess(state, maid.m_217043_()); MaidCultivationStats.update(maid, state);
        maid.m_9236_().m_5594_(null, maid.m_20183_(), SoundEvents.f_12275_, SoundSource.NEUTRAL, 1F, 1F);
        return true;
    }

    /** Advances the companion after a passed heart trial. */
    static void heartSuccess(LivingEntity maid, MaidCultivationState state) {
        // Ignored unless the companion still faces a question-heart breakthrough and can break
        // through, so a stale trial result does nothing.
        if (!BreakthroughChance.questionHeart(state.data()) || !state.data().canBreakthrough()) return;
        // The starting realm, stage and layer are captured before advancing, so the ledger records
        // where the trial began; the chance of -1 marks that no roll took place.
        int realm = state.data().getRealm().ordinal(), stage = state.data().getSubStage().ordinal();
        long layer = state.data().getQiLayer();
        state.data().advanceOnSuccess(); MaidKnowledge.afterSuccess(state, maid.m_217043_());
        MaidCultivationStats.update(maid, state); intent(state).m_128359_("status", "success");
        MaidBreakthroughLedger.close(maid, state, "heart_success", "", -1.0, true, realm, stage, layer);
        CompanionCultivationAccess.sync(maid);
    }

    private static TribulationSkyProfile sky(CultivationData data) {
        return TribulationSkyProfile.of(data.getRealm(), TribulationHandler.isMetamorphosis(data),
                data.isLooseImmortalTribulationActive(), data.getSubStage() == SubStage.PEAK);
    }

    /**
     * Cancels on a dimension change, runs tribulation care, and refreshes the sky and sync every
     * 20 ticks. It then waits out the wave and bolt cooldowns, strikes once, and counts the bolt
     * and, after a wave's last bolt, the strike.
     */
    private static void tickTribulation(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data(); ServerLevel level = (ServerLevel) maid.m_9236_();
        if (!intent(state).m_128461_("dimension").equals(level.m_46472_().m_135782_().toString())) { cancel(maid, state); return; }
        MaidTribulationCare.tick(maid, state);
        if (level.m_46467_() % 20L == 0L) { TribulationSkyHandler.refresh(maid, sky(data), 80); CompanionCultivationAccess.syncPeriodic(maid); }
        if (data.getTribulationCooldown() > 0) { data.decrementTribulationCooldown(); return; }
        if (!data.hasPendingTribulationBolts()) data.beginTribulationWave();
        if (data.getTribulationBoltCooldown() > 0) { data.decrementTribulationBoltCooldown(); return; }
        int waves = data.isLooseImmortalTribulationActive() ? LooseImmortalBonusHelper.wavesForCurrentLevel(data.getLooseImmortalTribulations()) : profile(data).waves();
        // Player mode uses real lightning strikes with balanced damage; otherwise a symbolic
        // strike receives the 1-based wave number, e.g. wave 2 of 5 when 4 strikes remain.
        if (ModCommonConfig.maidTribulationPlayerMode()) TribulationHandler.strikeLiving(level, maid, data.getMorality(), PlayerTribulationBalance.companionStrikeDamage(data, maid.m_21233_()), sky(data));
        else NpcLongevityRules.symbolicStrike(maid, waves - data.getTribulationStrikesRemaining() + 1, waves, data.getTribulationBoltIndexInWave(), data.getTribulationBoltsPerWave(), sky(data));
        // The strike may kill or remove the companion, or end the tribulation through the death
        // handler, so no bolt is consumed after that.
        if (!maid.m_6084_() || maid.m_213877_() || !data.isInTribulation()) return;
        int bolts = data.getTribulationBoltsPerWave();
        // Bolt spacing is 30 ticks spread over the gaps and clamped to 4..20: 3 bolts give 15, 2
        // give 20 and 10 give 4, while 1 bolt gives 0.
        int interval = bolts <= 1 ? 0 : Math.max(4, Math.min(20, Math.round(30F / (bolts - 1))));
        data.consumePendingTribulationBolt(interval);
        if (!data.hasPendingTribulationBolts()) data.decrementTribulationStrikes();
        // Once the last strike is counted, the tribulation is over and a passed intent begins.
        if (!data.isInTribulation()) beginIntent(maid, state, false, false);
    }

    public static void cancel(LivingEntity maid, MaidCultivationState state) {
        MaidOrdinarySpellCaster.cancel(maid); MaidSpellService.cancel(maid);
        // A pending loose-immortal choice is left intact; only spells are cancelled and the state
        // is synced.
        if (state.data().isLooseImmortalChoicePending()) { CompanionCultivationAccess.sync(maid); return; }
        if (state.data().isLooseImmortalTribulationActive())
            MaidLooseImmortalProgression.failed(maid, state);
        // Whether an attempt was running is read before the tribulation is cleared, because
        // clearing changes what isInTribulation reports.
        boolean attempt = state.data().isInTribulation() || status(state).equals("rolling");
        state.data().clearTribulation(); clearRoutes(state.data());
        intent(state).m_128359_("status", "interrupted"); intent(state).m_128405_("ticks", 0);
        if (attempt) MaidBreakthroughLedger.close(maid, state, "interrupted", intent(state).m_128461_("route"),
                intent(state).m_128459_("chance"), false, state.data().getRealm().ordinal(),
                state.data().getSubStage().ordinal(), state.data().getQiLayer());
        // Visual code 4 is sent with zero progress values when the attempt is cancelled.
        TribulationSkyHandler.clear(maid); LotusVisualPacket.send(maid, 4, 0, 0, 0);
        if (MaidHeartTrial.hasSession(state)) MaidHeartTrial.abort(maid, state, false);
        CompanionCultivationAccess.sync(maid);
    }

    private static void clearRoutes(CultivationData data) {
        data.setPendingFoundationDao(FoundationDao.NONE); data.setPendingGoldenCoreDao(GoldenCoreDao.NONE);
    }

    /**
     * Lowest priority lets earlier handlers cancel the death first, and cancelled deaths are
     * ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity maid = event.getEntity(); MaidCultivationState state = CompanionCultivationAccess.find(maid);
        if (state == null) return;
        // A successful last stand cancels the death and skips every tribulation penalty.
        if (HantianLastStand.trySave(maid, event.getSource())) { event.setCanceled(true); return; }
        if (!state.data().isInTribulation()) return;
        // The starting point is captured before the demotion changes it, so the ledger records the
        // realm the companion died in.
        CultivationData data = state.data(); int realm = data.getRealm().ordinal(), stage = data.getSubStage().ordinal(); long layer = data.getQiLayer();
        if (data.isLooseImmortalTribulationActive()) MaidLooseImmortalProgression.failed(maid, state);
        else data.demoteOnFailure();
        data.clearTribulation(); clearRoutes(data); intent(state).m_128359_("status", "failed");
        TribulationSkyHandler.clear(maid);
        MaidBreakthroughLedger.close(maid, state, "died", intent(state).m_128461_("route"),
                intent(state).m_128459_("chance"), true, realm, stage, layer);
        if (intent(state).m_128471_("autoMajor")) notifyOwner(maid, state, "died", intent(state).m_128461_("route"), realm);
        intent(state).m_128379_("autoMajor", false);
        CompanionCultivationAccess.sync(maid);
    }

    /**
     * Builds a translatable message from the shared progression key prefix.
     */
    private static Component result(String key) { return Component.m_237115_("maid.teldavo_cultivation.progression." + key); }

    /**
     * Paths that resolve to no item are silently skipped, so nothing is recorded for them.
     */
    private static void ledger(LivingEntity maid, MaidCultivationState state, String path, long count,
            MaidBreakthroughLedger.Kind kind) {
        var item = MaidInventoryResources.item(path);
        if (item != null) MaidBreakthroughLedger.record(maid, state, new ItemStack(item), count, kind);
    }

    /**
     * A pending foundation takes precedence over a pending golden core; with neither, the route is
     * empty.
     */
    private static String routeOf(CultivationData data) {
        return data.getPendingFoundationDao() != FoundationDao.NONE ? data.getPendingFoundationDao().id()
                : data.getPendingGoldenCoreDao() != GoldenCoreDao.NONE ? data.getPendingGoldenCoreDao().id() : "";
    }

    /**
     * Unknown or zero route indexes read as "none"; demons get beast route names, and others get
     * the foundation or golden core translation by index.
     */
    static Component routeName(CultivationData data, String route, boolean core) {
        if (route == null || route.isEmpty()) return Component.m_237115_("maid.teldavo_cultivation.route.none");
        if (route.equals("endless_qi")) return Component.m_237115_("maid.teldavo_cultivation.route.endless_qi");
        int index = MaidRoutePlanner.routeIndex(route, core);
        if (index <= 0) return Component.m_237115_("maid.teldavo_cultivation.route.none");
        return data.getRace() == Race.DEMON ? BeastDaoRules.name(index, core)
                : Component.m_237115_(core ? GoldenCoreDao.values()[index].translationKey() : FoundationDao.values()[index].translationKey());
    }

    /**
     * Messages the owner only when they are online. A start in Foundation Building means the route
     * named is a golden core route. The realm shown is the one after the outcome, not at the
     * start.
     */
    private static void notifyOwner(LivingEntity maid, MaidCultivationState state, String outcome, String route, int startRealm) {
        if (state.owner() == null || maid.m_20194_() == null) return;
        ServerPlayer owner = maid.m_20194_().m_6846_().m_11259_(state.owner());
        if (owner == null) return;
        CultivationData data = state.data(); boolean core = startRealm == Realm.FOUNDATION_BUILDING.ordinal();
        Component realm = data.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(data.stageDisplayName());
        String key = switch (outcome) { case "success" -> "auto_major_success"; case "died" -> "auto_major_died"; default -> "auto_major_failed"; };
        owner.m_213846_(Component.m_237110_("maid.teldavo_cultivation.progression." + key, maid.m_5446_(), realm, routeName(data, route, core)));
    }

    public static void refreshView(LivingEntity maid, MaidCultivationState state) { MaidBreakthroughView.refresh(maid, state); }
}
