/*
 * Rebuilds a maid's breakthrough panel data and stores it as the BreakthroughView compound in the
 * state's progress data, replacing the previous one each time. refresh takes one of three paths. A
 * pending loose-immortal choice yields two fixed rows and returns early. An existing loose
 * immortal yields a countdown and returns early. Every other case builds route rows with their
 * material needs, then adds the chance card, ledger items, auto-route text and tribulation status.
 * Text values are stored as serialized components through put, and a chance of -1.0 marks rows or
 * views that show no chance.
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

final class MaidBreakthroughView {
    private MaidBreakthroughView() {
    }

    static void refresh(LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        CompoundTag view = new CompoundTag();
        ListTag routes = new ListTag();
        // Current text is the realm name, a space, then the sub-stage name.
        put(view, "Current", d.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(d.stageDisplayName()));
        CultivationProgressionRules.BreakthroughStep next = CultivationProgressionRules.nextAfterSuccess(d.getRealm(), d.getSubStage());
        // Below Qi layer 13, the next step is the next layer, e.g. layer 5 shows 6; otherwise it
        // shows the realm and sub-stage returned by nextAfterSuccess.
        put(view, "Next", d.getRealm() == Realm.QI_REFINING && d.getQiLayer() < 13L
                ? Component.m_237110_("progression.teldavo_cultivation.qi_layer", new Object[]{QiLayerText.number(d.getQiLayer() + 1L)})
                : next.realm().displayName().m_6881_().m_130946_(" ").m_7220_(next.subStage().displayName()));
        view.m_128359_("Status", MaidCultivationProgression.status(state));
        if (d.isLooseImmortalChoicePending()) {
            // Both choice rows are always eligible, have no chance and list no materials.
            for (String id : List.of("loose_accept", "loose_decline")) {
                CompoundTag row = new CompoundTag();
                row.m_128359_("Id", id);
                row.m_128379_("Eligible", true);
                row.m_128347_("Chance", -1.0);
                put(row, "Name", Component.m_237115_("maid.teldavo_cultivation.route." + id));
                put(row, "Reason", Component.m_237115_("maid.teldavo_cultivation.progression." + id + "_hint"));
                row.m_128365_("Materials", new ListTag());
                routes.add(row);
            }

            view.m_128365_("Routes", routes);
            view.m_128379_("Eligible", true);
            view.m_128347_("Chance", -1.0);
            put(view, "Reason", Component.m_237115_("maid.teldavo_cultivation.progression.loose_choose"));
            state.progressState().m_128365_("BreakthroughView", view);
            return;
        }

        if (d.isLooseImmortal()) {
            view.m_128365_("Routes", routes);
            view.m_128379_("Eligible", false);
            view.m_128347_("Chance", -1.0);
            put(view, "Next", d.realmDisplayName());
            // Remaining ticks are rounded up to whole seconds and clamped at zero, e.g. 41 ticks
            // gives (41+19)/20 = 3 and 40 ticks gives 2; at 81 or more tribulations the max text
            // is shown instead.
            put(view, "Reason", Component.m_237110_(
                    d.getLooseImmortalTribulations() >= 81
                            ? "maid.teldavo_cultivation.progression.loose_max"
                            : "maid.teldavo_cultivation.progression.loose_schedule",
                    new Object[]{Math.max(0L, (d.getLooseImmortalTribulationRemainingTicks(maid.m_9236_().m_46467_()) + 19L) / 20L)}
            ));
            state.progressState().m_128365_("BreakthroughView", view);
            return;
        }

        // A busy maid still gets every row, but each one is marked ineligible with the busy
        // reason.
        boolean pending = MaidCultivationProgression.busy(maid);
        // The route set depends on the step: when a foundation can be chosen, every foundation dao
        // except NONE is listed, plus endless_qi when that technique is equipped; a foundation
        // peak lists golden core daos; any other step gets a single confirm row.
        if (d.canChooseFoundation()) {
            for (FoundationDao dao : FoundationDao.values()) {
                if (dao != FoundationDao.NONE) {
                    // The dao ordinal is passed as index; route treats index 0 as a non-dao row
                    // named from its id.
                    routes.add(route(maid, state, dao.id(), dao.ordinal(), false, pending));
                }
            }

            if (d.getEquippedTechniqueIds().contains("eternal_qi_refining")) {
                routes.add(route(maid, state, "endless_qi", 0, false, pending));
            }
        } else if (d.getRealm() == Realm.FOUNDATION_BUILDING && d.getSubStage() == SubStage.PEAK) {
            for (GoldenCoreDao dao : GoldenCoreDao.values()) {
                if (dao != GoldenCoreDao.NONE) {
                    routes.add(route(maid, state, dao.id(), dao.ordinal(), true, pending));
                }
            }
        } else {
            routes.add(route(maid, state, "confirm", 0, false, pending));
        }

        view.m_128365_("Routes", routes);
        // Trial-only steps report -1.0 and get no chance note.
        view.m_128347_("Chance", !trialOnly(d) ? BreakthroughChance.total(d) : -1.0);
        if (!trialOnly(d)) {
            put(view, "ChanceNote", Component.m_237115_("maid.teldavo_cultivation.progression.chance_note"));
        }

        view.m_128379_("Eligible", !pending && d.canBreakthrough());
        // Autonomous means the step needs no question-heart pill and the matching toggle is on;
        // minor steps need only the maid's flag, while major steps also need the server config to
        // allow them.
        boolean autonomous = !BreakthroughChance.questionHeart(d)
                && (MaidCultivationProgression.minorStep(d)
                ? state.autoMinorBreakthrough()
                : state.autoMajorBreakthrough() && ModCommonConfig.maidAutoMajorBreakthroughAllowed());
        // The reason is chosen in order: busy first, then auto_pending or owner_confirmation when
        // a breakthrough is possible, else not_ready.
        put(view, "Reason", Component.m_237115_("maid.teldavo_cultivation.progression." + (pending
                ? "busy"
                : d.canBreakthrough() ? autonomous ? "auto_pending" : "owner_confirmation" : "not_ready")));
        chance(view, d);
        used(view, state);
        autoRoute(view, maid, state);
        tribulation(view, maid, state);
        if (ModCommonConfig.maidDecisionLogging()) {
            view.m_128359_("Debug", MaidBreakthroughLedger.lastDecision(state));
        }

        state.progressState().m_128365_("BreakthroughView", view);
    }

    static boolean trialOnly(CultivationData d) {
        return MaidChancePills.trialOnly(d);
    }

    private static void chance(CompoundTag view, CultivationData d) {
        // The chance card is skipped for trial-only steps, realms without ordinary breakthroughs
        // and loose immortals.
        if (trialOnly(d) || !d.getRealm().allowsOrdinaryBreakthrough() || d.isLooseImmortal()) {
            return;
        }

        double total = BreakthroughChance.total(d);
        int cap = d.getCultivationDifficulty().chanceCap();
        String pill = BreakthroughChance.pillId(d);
        // The endless base chance applies only at Qi layer 13 or above with endless_qi as the
        // selected foundation.
        boolean endless = d.getRealm() == Realm.QI_REFINING
                && d.getQiLayer() >= 13L
                && d.progression().selectedFoundation().equals("endless_qi");
        // The card's arguments are, in order: the total, the pill bonus, the pills taken, the
        // failure bonus, the base chance, the pill name and the essence credit; the percentages
        // use one decimal place.
        put(view, "ChanceCard", Component.m_237110_(
                "progression.teldavo_cultivation.chance_card",
                new Object[]{String.format(java.util.Locale.ROOT, "%.1f", total),
                        String.format(java.util.Locale.ROOT, "%.1f", BreakthroughChance.pillBonus(d)),
                        d.progression().pills(),
                        (int) BreakthroughChance.failureBonus(d),
                        String.format(java.util.Locale.ROOT, "%.1f", BreakthroughChance.base(d, endless)),
                        Component.m_237115_("item.teldavo_cultivation." + pill),
                        d.progression().credit("essence_chance")}
        ));
        view.m_128405_("Pills", d.progression().pills());
        view.m_128405_("ChanceCap", cap);
        // PillStop is set once the total reaches the difficulty cap, e.g. a total of 80.0 against
        // a cap of 80, telling the panel that further pills add nothing.
        view.m_128379_("PillStop", total >= (double) cap);
        Item item = MaidInventoryResources.item(pill);
        if (item != null) {
            view.m_128365_("PillItem", new ItemStack(item).m_41739_(new CompoundTag()));
        }

        // Up to Qi layer 13, qi_gathering_pill is offered as an alternative when the current pill
        // is a different one.
        if (d.getRealm() == Realm.QI_REFINING && d.getQiLayer() <= 13L && !pill.equals("qi_gathering_pill")) {
            Item alt = MaidInventoryResources.item("qi_gathering_pill");
            if (alt != null) {
                view.m_128365_("PillItemAlt", new ItemStack(alt).m_41739_(new CompoundTag()));
            }
        }

        if (total >= (double) cap) {
            put(view, "ChanceCapped", Component.m_237110_(
                    "maid.teldavo_cultivation.progression.chance_capped",
                    new Object[]{cap}
            ));
        }
    }

    private static void used(CompoundTag view, MaidCultivationState state) {
        ListTag used = new ListTag();

        // Only Item, Count and Kind are copied from each ledger row; non-compound entries are
        // skipped.
        for (Tag rawTag : MaidBreakthroughLedger.current(state)) {
            if (rawTag instanceof CompoundTag row) {
                CompoundTag out = new CompoundTag();
                out.m_128365_("Item", row.m_128469_("Item").m_6426_());
                out.m_128356_("Count", row.m_128454_("Count"));
                out.m_128359_("Kind", row.m_128461_("Kind"));
                used.add(out);
            }
        }

        view.m_128365_("Used", used);
    }

    private static void autoRoute(CompoundTag view, LivingEntity maid, MaidCultivationState state) {
        // The server and maid flags are written even when no decision point applies, so the panel
        // can always show the toggles.
        boolean server = ModCommonConfig.maidAutoMajorBreakthroughAllowed();
        view.m_128379_("ServerAutoMajor", server);
        view.m_128379_("AutoRoute", state.autoMajorRoute());
        CultivationData d = state.data();
        if (!MaidRoutePlanner.decisionPoint(d)) {
            return;
        }

        // If the server forbids auto major steps while the maid wants them, a disabled notice is
        // shown; if the maid's auto route is off, nothing is added; otherwise the planner's
        // decision is described.
        if (!server && (state.autoMajorRoute() || state.autoMajorBreakthrough())) {
            put(view, "AutoRouteText", Component.m_237115_("maid.teldavo_cultivation.progression.auto_route_disabled"));
        } else if (!state.autoMajorRoute()) {
            return;
        } else {
            MaidRoutePlanner.Decision decision = MaidRoutePlanner.target(maid, state);
            boolean core = decision.core();
            if (decision.source() == MaidRoutePlanner.Source.OWNER) {
                put(view, "AutoRouteText", Component.m_237110_(
                        "maid.teldavo_cultivation.progression.auto_route_owner",
                        new Object[]{MaidCultivationProgression.routeName(d, decision.routeId(), core)}
                ));
            } else if (decision.reachable()) {
                put(view, "AutoRouteText", Component.m_237110_(
                        "maid.teldavo_cultivation.progression.auto_route_chosen",
                        new Object[]{MaidCultivationProgression.routeName(d, decision.routeId(), core)}
                ));
                // AutoRouteId is set only for a reachable route chosen by the planner, not for the
                // owner's choice or a blocked route.
                view.m_128359_("AutoRouteId", decision.routeId());
            } else {
                MutableComponent missing = Component.m_237119_();

                // The missing items are joined into one component, with a separator before every
                // entry after the first.
                for (int i = 0; i < decision.missing().size(); i++) {
                    if (i > 0) {
                        missing.m_7220_(Component.m_237115_("maid.teldavo_cultivation.panel.list_separator"));
                    }

                    ItemStack stack = decision.missing().get(i);
                    missing.m_7220_(Component.m_237110_("maid.teldavo_cultivation.panel.item_count", new Object[]{stack.m_41786_(), stack.m_41613_()}));
                }

                put(view, "AutoRouteText", Component.m_237110_(
                        "maid.teldavo_cultivation.progression.auto_route_waiting",
                        new Object[]{missing}
                ));
            }
        }
    }

    private static void tribulation(CompoundTag view, LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        if (!d.isInTribulation()) {
            return;
        }

        int waves = MaidCultivationProgression.tribulationWaves(d);
        // The current wave counts up as strikes are used, e.g. with 3 waves and 3 strikes left it
        // is wave 1, and with 1 left it is wave 3; the result is clamped to 1..waves.
        int wave = Math.max(1, Math.min(waves, waves - d.getTribulationStrikesRemaining() + 1));
        int shields = UnbreakableShieldOrbitHandler.remainingShields(maid);
        long heal = 0L;
        long qi = 0L;
        IItemHandler inv = MaidCultivationAccess.inventory(maid);

        // The whole inventory is scanned: rejuvenation pills count as healing, while exactly the
        // PillItem class (not its subclasses) or qi spring pills count as qi.
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (stack.m_41720_() instanceof RejuvenationPillItem) {
                heal += (long) stack.m_41613_();
            } else if (stack.m_41720_().getClass() == PillItem.class || stack.m_41720_() instanceof QiSpringPillItem) {
                qi += (long) stack.m_41613_();
            }
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Wave", wave);
        tag.m_128405_("Waves", waves);
        tag.m_128405_("Bolt", d.getTribulationBoltIndexInWave());
        tag.m_128405_("Bolts", d.getTribulationBoltsPerWave());
        tag.m_128405_("Shields", shields);
        tag.m_128359_("Mode", ModCommonConfig.maidTribulationPlayerMode() ? "player" : "symbolic");
        view.m_128365_("Tribulation", tag);
        put(view, "TribulationText", Component.m_237110_(
                "maid.teldavo_cultivation.progression.tribulation_status",
                new Object[]{wave, waves, shields, heal, qi}
        ));
    }

    private static CompoundTag route(
            LivingEntity maid,
            MaidCultivationState state,
            String id,
            int index,
            boolean core,
            boolean pending
    ) {
        CultivationData d = state.data();
        CompoundTag row = new CompoundTag();
        ListTag materials = new ListTag();
        row.m_128359_("Id", id);
        // Dao rows take demon names from BeastDaoRules and other races' names from the dao's
        // translation key; index 0 rows use the route id.
        Component name = index > 0
                ? d.getRace() == Race.DEMON
                ? BeastDaoRules.name(index, core)
                : Component.m_237115_(core ? GoldenCoreDao.values()[index].translationKey() : FoundationDao.values()[index].translationKey())
                : Component.m_237115_("maid.teldavo_cultivation.route." + id);
        put(row, "Name", name);
        boolean allowed = true;
        if (index > 0) {
            if (d.getRace() == Race.DEMON) {
                // Demon costs are credited from the progression's stored credit by item id.
                for (BeastDaoRules.Cost cost : BeastDaoRules.costs(index, core)) {
                    material(materials, maid, cost.id(), (long) cost.count(), d.progression().credit(cost.id()));
                }

                if (core) {
                    allowed = BeastDaoRules.allowed(d.getFoundationDao(), GoldenCoreDao.values()[index]);
                }
            } else {
                List<CultivationProgressionRules.ItemRequirement> needs = core
                        ? CultivationProgressionRules.goldenCoreRequirements(GoldenCoreDao.values()[index], d.getFoundationDao())
                        : CultivationProgressionRules.foundationRequirements(FoundationDao.values()[index]);

                // Requirements whose item has no registry key are skipped; credit comes from the
                // consumption counters in credit.
                for (CultivationProgressionRules.ItemRequirement need : needs) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(need.item());
                    if (key != null) {
                        material(materials, maid, key.m_135815_(), (long) need.count(), credit(d, key.m_135815_()));
                    }
                }

                if (core) {
                    // Golden core eligibility also depends on whether the maid holds at least one
                    // blood_transformation_talisman.
                    allowed = CultivationProgressionRules.isFoundationAllowedForGoldenCore(
                            d.getFoundationDao(), GoldenCoreDao.values()[index],
                            MaidInventoryResources.count(maid, "blood_transformation_talisman") > 0L);
                }

                // Dao index 4 adds a bone-age limit: below 21 for a foundation and below 60 for a
                // golden core.
                if (index == 4) {
                    allowed &= LifespanHelper.displayBoneAge(d) < (core ? 60 : 21);
                }
            }
        } else if (id.equals("endless_qi")) {
            allowed = d.getEquippedTechniqueIds().contains("eternal_qi_refining")
                    && d.getQiLayer() < 92233720368547758L;
            // At exactly layer 13, before eternal qi admission, the row asks for 14 qi gathering
            // pills.
            if (d.getQiLayer() == 13L && d.progression().credit("eternal_qi_admitted") == 0L) {
                material(materials, maid, "qi_gathering_pill", 14L, d.progression().credit("qi_gathering_pill"));
            }
        } else if (d.getSubStage() == SubStage.PEAK) {
            // The peak ticket is a question-heart pill when one is needed, or a nascent
            // breakthrough pill for a non-demon golden core; with no ticket, the admission
            // material is listed with zero credit.
            String ticket = BreakthroughChance.questionHeart(d)
                    ? "question_heart_pill"
                    : d.getRealm() == Realm.GOLDEN_CORE && d.getRace() != Race.DEMON ? "nascent_breakthrough_pill"
                    : "";
            if (!ticket.isEmpty()) {
                material(materials, maid, ticket, 1L, d.progression().credit(ticket));
            } else if (BreakthroughAdmission.material(d) != null) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(BreakthroughAdmission.material(d));
                if (key != null) {
                    material(materials, maid, key.m_135815_(), 1L, 0L);
                }
            }
        }

        boolean enough = true;
        // Enough means every listed material has Have at least Need; materials that material()
        // skipped cannot block the row.
        for (Tag materialTag : materials) {
            if (materialTag instanceof CompoundTag m && m.m_128454_("Have") < m.m_128454_("Need")) {
                enough = false;
            }
        }

        boolean eligible = !pending && d.canBreakthrough() && allowed && enough;
        row.m_128379_("Eligible", eligible);
        row.m_128347_("Chance", !trialOnly(d) ? BreakthroughChance.total(d, id.equals("endless_qi")) : -1.0);
        row.m_128365_("Materials", materials);
        // The reason follows the eligibility checks in order, so only the first failing check is
        // shown, and trial_required replaces ready for trial-only steps.
        String reason = pending
                ? "busy"
                : !d.canBreakthrough() ? "not_ready" : !allowed ? "route_ineligible" : !enough
                ? "material_missing"
                : trialOnly(d) ? "trial_required" : "ready";
        put(row, "Reason", Component.m_237115_("maid.teldavo_cultivation.progression." + reason));
        return row;
    }

    /**
     * Ids that resolve to no item add no row; Have is credit plus held, e.g. a need of 3 with
     * credit 1 and 2 held gives 3, which is enough.
     */
    private static void material(ListTag rows, LivingEntity maid, String id, long need, long credit) {
        Item item = MaidInventoryResources.item(id);
        if (item == null) {
            return;
        }

        CompoundTag row = new CompoundTag();
        row.m_128365_("Item", new ItemStack(item).m_41739_(new CompoundTag()));
        long held = MaidInventoryResources.count(maid, id);
        row.m_128356_("Need", need);
        row.m_128356_("Credit", credit);
        row.m_128356_("Held", held);
        row.m_128356_("Have", credit + held);
        rows.add(row);
    }

    /**
     * Maps a foundation or core material id to the matching consumption counter in
     * CultivationData, and returns 0 for any other id; only non-demon dao requirements use it.
     */
    static long credit(CultivationData d, String id) {
        long used;
        switch (id) {
            case "zhuji_dan" -> used = (long) d.getZhujiDanEaten();
            case "blood_spirit_pill" -> used = (long) d.getBloodPillEaten();
            case "dao_foundation_fruit" -> used = (long) d.getDaoFruitEaten();
            case "foundation_secret" -> used = d.isZhujiSecretUsed() ? 1L : 0L;
            case "jiedan_pill" -> used = d.getJiedanPillUsed();
            case "blood_jiedan_pill" -> used = d.getBloodJiedanPillUsed();
            case "all_creatures_true_blood" -> used = d.getTrueBloodUsed();
            case "earth_evil_qi" -> used = d.getEarthEvilQiUsed();
            case "heaven_clear_qi" -> used = d.getHeavenClearQiUsed();
            case "ningzhen_creation_fruit" -> used = (long) d.getCreationFruitEaten();
            default -> used = 0L;
        }

        return used;
    }

    /**
     * The component is serialized to a string with Component.Serializer so it can be stored under
     * the given NBT key.
     */
    private static void put(CompoundTag tag, String key, Component value) {
        tag.m_128359_(key, Component.Serializer.m_130703_(value));
    }
}
