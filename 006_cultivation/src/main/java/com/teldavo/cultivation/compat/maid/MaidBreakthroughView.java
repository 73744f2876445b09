/*
 * Builds one CompoundTag describing a maid's breakthrough prospects and stores it under
 * "BreakthroughView" in her progress state for display. refresh picks one of three shapes. The
 * first is a pending loose-immortal choice with two accept/decline pseudo-routes. The second is an
 * established loose immortal with no routes and a countdown. The third is the normal case, with
 * one route per foundation dao, one per golden-core dao, or a single confirm route. route builds
 * each route row, using material and credit to gather material rows, and derives its eligibility
 * and reason key. chance, used, autoRoute and tribulation then add further sections. Text values
 * are stored as serialized JSON components, and nothing here changes cultivation data.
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
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.QiSpringPillItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Search: 女仆突破 | Maid view | UI projection
 *
 * 女仆专用突破总览。把路线、成功率分解、所需材料、世界上限与渡劫状态一次组装为
 * 一个CompoundTag交给界面。只投影不决策。
 */
final class MaidBreakthroughView {

    /**
     * Static-only holder; never instantiated.
     */
    private MaidBreakthroughView() {
    }

    /**
     * Rebuilds the whole view on each call and replaces the previous "BreakthroughView" entry.
     * Each early-return branch writes that entry itself before returning, so every path leaves a
     * fresh view.
     */
    static void refresh(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        CompoundTag view = new CompoundTag();
        ListTag routes = new ListTag();
        // "Current" is the realm name, a space, then the stage name.
        putComponent(view, "Current", data.realmDisplayName()
                .m_6881_().m_130946_(" ").m_7220_(data.stageDisplayName()));
        CultivationProgressionRules.BreakthroughStep next = CultivationProgressionRules.nextAfterSuccess(
                data.getRealm(), data.getSubStage());
        // Below Qi layer 13 in Qi Refining, the next target is the next layer (layer 5 shows layer
        // 6). From layer 13 on, or in any other realm, it is the realm and sub-stage returned by
        // nextAfterSuccess.
        putComponent(view, "Next", data.getRealm() == Realm.QI_REFINING && data.getQiLayer() < 13L
                ? Component.m_237110_("progression.teldavo_cultivation.qi_layer",
                QiLayerText.number(data.getQiLayer() + 1L))
                : next.realm().displayName().m_6881_().m_130946_(" ").m_7220_(next.subStage().displayName()));
        view.m_128359_("Status", MaidCultivationProgression.status(state));
        // The world-ceiling snapshot goes into the tag before any branch can return, so all three
        // shapes carry it.
        data.writeWorldCeilingSnapshot(view);

        // A pending loose-immortal decision replaces normal routes with exactly two pseudo-routes.
        // Both are always eligible, have no materials and carry Chance -1, the value this view
        // uses for "no percentage".
        if (data.isLooseImmortalChoicePending()) {
            for (String id : List.of("loose_accept", "loose_decline")) {
                CompoundTag route = new CompoundTag();
                route.m_128359_("Id", id);
                route.m_128379_("Eligible", true);
                route.m_128347_("Chance", -1D);
                putComponent(route, "Name", Component.m_237115_("maid.teldavo_cultivation.route." + id));
                putComponent(route, "Reason", Component.m_237115_(
                        "maid.teldavo_cultivation.progression." + id + "_hint"));
                route.m_128365_("Materials", new ListTag());
                routes.add(route);
            }
            view.m_128365_("Routes", routes);
            view.m_128379_("Eligible", true);
            view.m_128347_("Chance", -1D);
            putComponent(view, "Reason", Component.m_237115_(
                    "maid.teldavo_cultivation.progression.loose_choose"));
            state.progressState().m_128365_("BreakthroughView", view);
            return;
        }
        // An established loose immortal has no routes and is never eligible, and Next repeats the
        // current realm. The reason is the world-ceiling key if one is set, else loose_max at 81
        // or more tribulations, else loose_schedule.
        if (data.isLooseImmortal()) {
            view.m_128365_("Routes", routes);
            view.m_128379_("Eligible", false);
            view.m_128347_("Chance", -1D);
            putComponent(view, "Next", data.realmDisplayName());
            String reason = !data.worldCeilingMessageKey().isEmpty()
                    ? data.worldCeilingMessageKey()
                    : data.getLooseImmortalTribulations() >= 81
                    ? "maid.teldavo_cultivation.progression.loose_max"
                    : "maid.teldavo_cultivation.progression.loose_schedule";
            // Ticks are turned into whole seconds, rounding up and clamping at zero: 21 ticks
            // gives (21+19)/20 = 2, 20 gives 1, and -30 gives -11/20 = 0.
            long seconds = Math.max(0L, (data.getLooseImmortalTribulationRemainingTicks(
                    maid.m_9236_().m_46467_()) + 19L) / 20L);
            putComponent(view, "Reason", Component.m_237110_(reason, seconds));
            state.progressState().m_128365_("BreakthroughView", view);
            return;
        }

        // Busy is evaluated once and passed to every route, so the routes and the top-level flag
        // agree.
        boolean busy = MaidCultivationProgression.busy(maid);
        // The dao ordinal is passed as the route index so route can look the dao up again.
        // endless_qi is added with index 0 only when the eternal_qi_refining technique is
        // equipped.
        if (data.canChooseFoundation()) {
            for (FoundationDao dao : FoundationDao.values()) {
                if (dao != FoundationDao.NONE) {
                    routes.add(route(maid, state, dao.id(), dao.ordinal(), false, busy));
                }
            }
            if (data.getEquippedTechniqueIds().contains("eternal_qi_refining")) {
                routes.add(route(maid, state, "endless_qi", 0, false, busy));
            }
        } else if (data.getRealm() == Realm.FOUNDATION_BUILDING && data.getSubStage() == SubStage.PEAK) {
            for (GoldenCoreDao dao : GoldenCoreDao.values()) {
                if (dao != GoldenCoreDao.NONE) {
                    routes.add(route(maid, state, dao.id(), dao.ordinal(), true, busy));
                }
            }
        } else {
            // Index 0 marks a non-dao route in route.
            routes.add(route(maid, state, "confirm", 0, false, busy));
        }
        view.m_128365_("Routes", routes);
        // In trial-only states the percentage is hidden: HasChance is false and Chance is -1.
        view.m_128379_("HasChance", !trialOnly(data));
        view.m_128347_("Chance", trialOnly(data) ? -1D : BreakthroughChance.displayTotal(data));
        if (!trialOnly(data)) {
            putComponent(view, "ChanceNote", Component.m_237115_(state.isJiangshi()
                    ? "screen.teldavo_cultivation.jiangshi.chance_note"
                    : "maid.teldavo_cultivation.progression.chance_note"));
        }
        // Top-level eligibility ignores materials and race limits; those are judged per route.
        view.m_128379_("Eligible", !busy && data.canBreakthrough());
        // 问心关从不自动突破，需等物主确认。
        boolean questionHeart = BreakthroughChance.questionHeart(data);
        // Minor steps follow the maid's minor toggle. Major steps need both her major toggle and
        // the server-wide config switch.
        boolean autoMajor = !questionHeart
                && (MaidCultivationProgression.minorStep(data) ? state.autoMinorBreakthrough()
                : state.autoMajorBreakthrough() && ModCommonConfig.maidAutoMajorBreakthroughAllowed());
        // Reason priority: world-ceiling key, then busy, then auto_pending or owner_confirmation
        // when ready, else not_ready.
        putComponent(view, "Reason", Component.m_237115_(!data.worldCeilingMessageKey().isEmpty()
                ? data.worldCeilingMessageKey()
                : "maid.teldavo_cultivation.progression." + (busy ? "busy"
                : data.canBreakthrough() ? autoMajor ? "auto_pending" : "owner_confirmation" : "not_ready")));
        // chance, autoRoute and tribulation may add nothing, so their keys are optional. used
        // always writes Used.
        chance(view, data);
        used(view, state);
        autoRoute(view, maid, state);
        tribulation(view, maid, state);
        // Debug text is present only when decision logging is enabled in config.
        if (ModCommonConfig.maidDecisionLogging()) {
            view.m_128359_("Debug", MaidBreakthroughLedger.lastDecision(state));
        }
        state.progressState().m_128365_("BreakthroughView", view);
    }

    /**
     * Delegates so the view applies the same trial-only test as MaidChancePills.
     */
    static boolean trialOnly(CultivationData data) {
        return MaidChancePills.trialOnly(data);
    }

    /**
     * Skipped for trial-only states, for realms without ordinary breakthroughs, and for loose
     * immortals.
     */
    private static void chance(CompoundTag view, CultivationData data) {
        // 只能试炼突破、境界不允许常规突破或已成散仙时不显示成功率卡片。
        if (trialOnly(data) || !data.getRealm().allowsOrdinaryBreakthrough() || data.isLooseImmortal()) {
            return;
        }
        double chance = BreakthroughChance.displayTotal(data);
        // The cap comes from the difficulty setting. PillStop turns true once the displayed total
        // reaches it: a total of 80.0 with cap 80 sets it.
        int cap = data.getCultivationDifficulty().chanceCap();
        String pill = BreakthroughChance.pillId(data);
        // eternal marks the endless-qi path from layer 13 on, so base is computed for that path.
        boolean eternal = data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 13L
                && data.progression().selectedFoundation().equals("endless_qi");
        // Numbers are formatted with Locale.ROOT and one decimal, so the decimal mark is always
        // '.' whatever the server locale.
        putComponent(view, "ChanceCard", Component.m_237110_(
                "progression.teldavo_cultivation.chance_card",
                String.format(Locale.ROOT, "%.1f", chance),
                String.format(Locale.ROOT, "%.1f", BreakthroughChance.pillBonus(data)),
                data.progression().pills(),
                (int) BreakthroughChance.failureBonus(data),
                String.format(Locale.ROOT, "%.1f", BreakthroughChance.base(data, eternal)),
                Component.m_237115_("item.teldavo_cultivation." + pill),
                data.progression().credit("essence_chance")));
        view.m_128405_("Pills", data.progression().pills());
        view.m_128405_("ChanceCap", cap);
        view.m_128379_("PillStop", chance >= cap);
        // Icons are serialized stacks. An id with no item simply omits PillItem.
        Item item = MaidInventoryResources.item(pill);
        if (item != null) {
            view.m_128365_("PillItem", new ItemStack(item).m_41739_(new CompoundTag()));
        }
        // 炼气期当前丹药不是聚气丹时，旁边的槽位额外显示聚气丹。
        if (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() <= 13L
                && !pill.equals("qi_gathering_pill")) {
            Item qiPill = MaidInventoryResources.item("qi_gathering_pill");
            if (qiPill != null) {
                view.m_128365_("PillItemAlt", new ItemStack(qiPill).m_41739_(new CompoundTag()));
            }
        }
        // The capped notice appears only at or above the cap, matching PillStop.
        if (chance >= cap) {
            putComponent(view, "ChanceCapped", Component.m_237110_(
                    "maid.teldavo_cultivation.progression.chance_capped", cap));
        }
    }

    /**
     * Copies each ledger row's Item (as a tag copy), Count and Kind into a new list, skipping
     * entries that are not compounds. The view therefore shares no tags with the ledger.
     */
    private static void used(CompoundTag view, MaidCultivationState state) {
        ListTag used = new ListTag();
        for (Tag tag : MaidBreakthroughLedger.current(state)) {
            if (tag instanceof CompoundTag row) {
                CompoundTag copy = new CompoundTag();
                copy.m_128365_("Item", row.m_128469_("Item").m_6426_());
                copy.m_128356_("Count", row.m_128454_("Count"));
                copy.m_128359_("Kind", row.m_128461_("Kind"));
                used.add(copy);
            }
        }
        view.m_128365_("Used", used);
    }

    /**
     * ServerAutoMajor and AutoRoute are always written. Any text is added only at a route decision
     * point.
     */
    private static void autoRoute(CompoundTag view, LivingEntity maid, MaidCultivationState state) {
        boolean allowed = ModCommonConfig.maidAutoMajorBreakthroughAllowed();
        view.m_128379_("ServerAutoMajor", allowed);
        view.m_128379_("AutoRoute", state.autoMajorRoute());
        CultivationData data = state.data();
        // 只在到了路线分叉点时才投影路线结论。
        if (!MaidRoutePlanner.decisionPoint(data)) {
            return;
        }
        // When the server forbids auto major breakthroughs, a maid with either auto toggle on gets
        // a "disabled" notice instead of a plan.
        if (!allowed && (state.autoMajorRoute() || state.autoMajorBreakthrough())) {
            putComponent(view, "AutoRouteText", Component.m_237115_(
                    "maid.teldavo_cultivation.progression.auto_route_disabled"));
            return;
        }
        if (!state.autoMajorRoute()) {
            return;
        }
        // The decision yields one of three texts: the owner's chosen route, a reachable route the
        // planner chose (which also exposes AutoRouteId), or a wait message listing missing items.
        MaidRoutePlanner.Decision decision = MaidRoutePlanner.target(maid, state);
        boolean core = decision.core();
        if (decision.source() == MaidRoutePlanner.Source.OWNER) {
            putComponent(view, "AutoRouteText", Component.m_237110_(
                    "maid.teldavo_cultivation.progression.auto_route_owner",
                    MaidCultivationProgression.routeName(data, decision.routeId(), core)));
        } else if (decision.reachable()) {
            putComponent(view, "AutoRouteText", Component.m_237110_(
                    "maid.teldavo_cultivation.progression.auto_route_chosen",
                    MaidCultivationProgression.routeName(data, decision.routeId(), core)));
            view.m_128359_("AutoRouteId", decision.routeId());
        } else {
            // A separator goes between entries but not before the first. Two stacks render as
            // item_count(a), separator, item_count(b).
            MutableComponent missing = Component.m_237119_();
            for (int i = 0; i < decision.missing().size(); i++) {
                if (i > 0) {
                    missing.m_7220_(Component.m_237115_("maid.teldavo_cultivation.panel.list_separator"));
                }
                ItemStack stack = decision.missing().get(i);
                missing.m_7220_(Component.m_237110_(
                        "maid.teldavo_cultivation.panel.item_count", stack.m_41786_(), stack.m_41613_()));
            }
            putComponent(view, "AutoRouteText", Component.m_237110_(
                    "maid.teldavo_cultivation.progression.auto_route_waiting", missing));
        }
    }

    /**
     * Only adds a section while a tribulation is running.
     */
    private static void tribulation(CompoundTag view, LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        if (!data.isInTribulation()) {
            return;
        }
        int waves = MaidCultivationProgression.tribulationWaves(data);
        // The wave number comes from the strikes left. With 9 waves, 9 strikes left gives wave 1
        // and 1 left gives wave 9. It is clamped to 1..waves, so 0 left still shows 9 and 12 left
        // shows 1.
        int wave = Math.max(1, Math.min(waves, waves - data.getTribulationStrikesRemaining() + 1));
        int shields = UnbreakableShieldOrbitHandler.remainingShields(maid);
        long heal = 0L;
        long qi = 0L;
        // Rejuvenation pills count as healing. Items whose class is exactly PillItem, with
        // subclasses excluded by the getClass test, or that are Qi-spring pills count as qi.
        IItemHandler inv = CompanionCultivationAccess.inventory(maid);
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.m_41720_() instanceof RejuvenationPillItem) {
                heal += stack.m_41613_();
            } else if (stack.m_41720_().getClass() == PillItem.class || stack.m_41720_() instanceof QiSpringPillItem) {
                qi += stack.m_41613_();
            }
        }
        CompoundTag tribulation = new CompoundTag();
        tribulation.m_128405_("Wave", wave);
        tribulation.m_128405_("Waves", waves);
        tribulation.m_128405_("Bolt", data.getTribulationBoltIndexInWave());
        tribulation.m_128405_("Bolts", data.getTribulationBoltsPerWave());
        tribulation.m_128405_("Shields", shields);
        // Mode reflects the config switch as "player" or "symbolic".
        tribulation.m_128359_("Mode", ModCommonConfig.maidTribulationPlayerMode() ? "player" : "symbolic");
        view.m_128365_("Tribulation", tribulation);
        putComponent(view, "TribulationText", Component.m_237110_(
                "maid.teldavo_cultivation.progression.tribulation_status", wave, waves, shields, heal, qi));
    }

    /**
     * Builds one route row with its name, material rows, a dao/race gate, and the derived
     * Eligible, Chance and Reason. A positive index is the dao ordinal, looked up in GoldenCoreDao
     * when core is true, else in FoundationDao. Index 0 covers confirm and endless_qi.
     */
    private static CompoundTag route(LivingEntity maid, MaidCultivationState state, String id, int index,
            boolean core, boolean busy) {
        CultivationData data = state.data();
        CompoundTag route = new CompoundTag();
        ListTag materials = new ListTag();
        route.m_128359_("Id", id);
        // Demons take their names from BeastDaoRules, other races from the dao's translation key,
        // and index 0 from the route id.
        Component name = index > 0
                ? data.getRace() == Race.DEMON ? BeastDaoRules.name(index, core)
                : Component.m_237115_(core ? GoldenCoreDao.values()[index].translationKey()
                : FoundationDao.values()[index].translationKey())
                : Component.m_237115_("maid.teldavo_cultivation.route." + id);
        putComponent(route, "Name", name);
        boolean raceAllowed = true;
        if (index > 0) {
            // Demon costs come from BeastDaoRules, with credit read from the generic progression
            // store. Golden-core routes are further gated by BeastDaoRules.allowed.
            if (data.getRace() == Race.DEMON) {
                for (BeastDaoRules.Cost cost : BeastDaoRules.costs(index, core)) {
                    material(materials, maid, cost.id(), cost.count(), data.progression().credit(cost.id()));
                }
                if (core) {
                    raceAllowed = BeastDaoRules.allowed(data.getFoundationDao(),
                            GoldenCoreDao.values()[index]);
                }
            } else {
                List<CultivationProgressionRules.ItemRequirement> requirements = core
                        ? CultivationProgressionRules.goldenCoreRequirements(
                        GoldenCoreDao.values()[index], data.getFoundationDao())
                        : CultivationProgressionRules.foundationRequirements(FoundationDao.values()[index]);
                for (CultivationProgressionRules.ItemRequirement requirement : requirements) {
                    // Requirements whose item has no registry key are skipped. Credit is looked up
                    // by the item path through credit.
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(requirement.item());
                    if (itemId != null) {
                        material(materials, maid, itemId.m_135815_(), requirement.count(), credit(data, itemId.m_135815_()));
                    }
                }
                if (core) {
                    // Holding at least one blood transformation talisman is passed into the
                    // foundation/golden-core compatibility check.
                    raceAllowed = CultivationProgressionRules.isFoundationAllowedForGoldenCore(
                            data.getFoundationDao(), GoldenCoreDao.values()[index],
                            MaidInventoryResources.count(maid, "blood_transformation_talisman") > 0L);
                }
                // Non-demon dao index 4 also requires displayed bone age below 21 for a foundation
                // route or below 60 for a golden-core route. &= keeps any earlier refusal.
                if (index == 4) {
                    raceAllowed &= LifespanHelper.displayBoneAge(data) < (core ? 60 : 21);
                }
            }
        } else if (id.equals("endless_qi")) {
            // endless_qi needs the technique equipped and a qi layer below Long.MAX_VALUE / 100.
            raceAllowed = data.getEquippedTechniqueIds().contains("eternal_qi_refining")
                    && data.getQiLayer() < Long.MAX_VALUE / 100L;
            // 炼气十三层尚未入门无尽灵气时，需备齐聚气丹。
            if (data.getQiLayer() == 13L
                    && data.progression().credit("eternal_qi_admitted") == 0L) {
                // 14 pills are needed, and credit already recorded under qi_gathering_pill counts
                // toward them.
                material(materials, maid, "qi_gathering_pill", 14L,
                        data.progression().credit("qi_gathering_pill"));
            }
        } else if (data.getSubStage() == SubStage.PEAK) {
            // At a peak, the ticket is question_heart_pill at the question-heart gate, or
            // nascent_breakthrough_pill for a non-demon in Golden Core. Otherwise any admission
            // material is listed with credit 0, so only held items count.
            String ticket = BreakthroughChance.questionHeart(data)
                    ? "question_heart_pill"
                    : data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON
                    ? "nascent_breakthrough_pill"
                    : "";
            if (!ticket.isEmpty()) {
                material(materials, maid, ticket, 1L, data.progression().credit(ticket));
            } else if (BreakthroughAdmission.material(data) != null) {
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(BreakthroughAdmission.material(data));
                if (itemId != null) {
                    material(materials, maid, itemId.m_135815_(), 1L, 0L);
                }
            }
        }
        // Ready only if every row has Have >= Need. Ids that material dropped impose no
        // requirement.
        boolean materialsReady = true;
        for (Tag tag : materials) {
            if (tag instanceof CompoundTag material && material.m_128454_("Have") < material.m_128454_("Need")) {
                materialsReady = false;
            }
        }
        boolean eligible = !busy && data.canBreakthrough() && raceAllowed && materialsReady;
        route.m_128379_("Eligible", eligible);
        route.m_128379_("HasChance", !trialOnly(data));
        // The endless_qi flag lets displayTotal compute that path's chance.
        route.m_128347_("Chance", trialOnly(data) ? -1D
                : BreakthroughChance.displayTotal(data, id.equals("endless_qi")));
        route.m_128365_("Materials", materials);
        // Only the first failing check names the reason, in the order busy, not ready, route
        // ineligible, missing material, trial required. A world-ceiling key overrides all of them.
        String reason = busy ? "busy"
                : !data.canBreakthrough() ? "not_ready"
                : !raceAllowed ? "route_ineligible"
                : !materialsReady ? "material_missing"
                : trialOnly(data) ? "trial_required" : "ready";
        putComponent(route, "Reason", Component.m_237115_(!data.worldCeilingMessageKey().isEmpty()
                ? data.worldCeilingMessageKey()
                : "maid.teldavo_cultivation.progression." + reason));
        return route;
    }

    /**
     * An id with no item silently adds no row. Have is credit plus held: need 14, credit 10 and
     * held 3 give Have 13, still one short.
     */
    private static void material(ListTag rows, LivingEntity maid, String id, long need, long credit) {
        Item item = MaidInventoryResources.item(id);
        if (item == null) {
            return;
        }
        CompoundTag row = new CompoundTag();
        row.m_128365_("Item", new ItemStack(item).m_41739_(new CompoundTag()));
        long inventory = MaidInventoryResources.count(maid, id);
        row.m_128356_("Need", need);
        row.m_128356_("Credit", credit);
        row.m_128356_("Held", inventory);
        row.m_128356_("Have", credit + inventory);
        rows.add(row);
    }

    /**
     * Maps a material id to the amount already consumed and recorded in cultivation data.
     * foundation_secret is 0 or 1, and the four demonic materials use the generic progression
     * credit. Any other id gives 0, so it must be fully held.
     */
    static long credit(CultivationData data, String material) {
        return switch (material) {
            case "zhuji_dan" -> data.getZhujiDanEaten();
            case "blood_spirit_pill" -> data.getBloodPillEaten();
            case "dao_foundation_fruit" -> data.getDaoFruitEaten();
            case "foundation_secret" -> data.isZhujiSecretUsed() ? 1L : 0L;
            case "jiedan_pill" -> data.getJiedanPillUsed();
            case "blood_jiedan_pill" -> data.getBloodJiedanPillUsed();
            case "all_creatures_true_blood" -> data.getTrueBloodUsed();
            case "earth_evil_qi" -> data.getEarthEvilQiUsed();
            case "heaven_clear_qi" -> data.getHeavenClearQiUsed();
            case "ningzhen_creation_fruit" -> data.getCreationFruitEaten();
            case "demonic_marrow",
                    "fiend_heart",
                    "soul_residue",
                    "nether_soul_jade" ->
                    data.progression().credit(material);
            default -> 0L;
        };
    }

    /**
     * Stores the component as a JSON string, so every text key in the view holds a string rather
     * than a nested tag.
     */
    private static void putComponent(CompoundTag tag, String key, Component component) {
        tag.m_128359_(key, Component.Serializer.m_130703_(component));
    }
}
