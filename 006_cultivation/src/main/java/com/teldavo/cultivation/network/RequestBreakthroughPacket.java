/*
 * Carries the player's chosen Foundation and Golden Core Dao ids for a breakthrough, and runs the
 * attempt on the server thread. An empty id means "use the player's stored selection".
 * processServerRequest applies the refusals in order: sparring, stasis, world ceiling, readiness
 * and materials. It then sends the attempt down one of three routes: an inner-world trial, a Qi
 * Refining roll with animation, or the legacy path. The legacy path settles any pending Dao
 * choice, rolls, and then starts a tribulation or completes the breakthrough outright.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Player-submitted Dao choices for the next breakthrough.
 */
public class RequestBreakthroughPacket {
    /**
     * Never null, since every constructor turns null into an empty string. Empty is later replaced
     * by the stored selection.
     */
    private final String foundationDaoId;
    private final String goldenCoreDaoId;

    /**
     * Requests a breakthrough with both choices left to the player's stored selections.
     */
    public RequestBreakthroughPacket() {
        this("","");
    }

    /**
     * A null Dao becomes an empty id, the same as leaving that choice unset.
     */
    public RequestBreakthroughPacket(FoundationDao foundationDao, GoldenCoreDao goldenCoreDao) {
        this(foundationDao == null ? "" : foundationDao.id(),
             goldenCoreDao == null ? "" : goldenCoreDao.id());
    }

    /**
     * Normalising null here keeps encode from writing null and lets the isEmpty checks work on any
     * instance.
     */
    public RequestBreakthroughPacket(String foundationDaoId, String goldenCoreDaoId) {
        this.foundationDaoId = foundationDaoId == null ? "" : foundationDaoId;
        this.goldenCoreDaoId = goldenCoreDaoId == null ? "" : goldenCoreDaoId;
    }

    /**
     * Writes foundation then golden core; decode reads them in the same order, so the two must
     * stay in step.
     */
    public static void encode(RequestBreakthroughPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.foundationDaoId);
        buf.m_130070_(msg.goldenCoreDaoId);
    }

    public static RequestBreakthroughPacket decode(FriendlyByteBuf buf) {
        return new RequestBreakthroughPacket(buf.m_130277_(), buf.m_130277_());
    }

    /**
     * The sender may be null; processServerRequest returns early in that case.
     */
    public static void handle(RequestBreakthroughPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> processServerRequest(ctx.getSender(), msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Dead, spectating or null players are ignored before anything else runs.
     */
    private static void processServerRequest(ServerPlayer player, RequestBreakthroughPacket msg) {
        if (player == null || msg == null || !player.m_6084_() || player.m_5833_()) return;
        // A spar that defers tribulation blocks the attempt, and the player is told why; the time
        // stasis check that follows returns silently.
        if (SparRuntime.defersTribulation(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("arena.spar.breakthrough_blocked"), true);
            return;
        }
        // Players frozen in time stasis cannot break through.
        if (com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(player)) return;

        com.teldavo.cultivation.cultivation.CultivationCapability.get(player).ifPresent(data -> {
            // Fills each empty id from the progression's stored selection. For example, an empty
            // foundation id with "endless_qi" stored is treated as a request for the endless path
            // below.
            RequestBreakthroughPacket materialized = new RequestBreakthroughPacket(
                    msg.foundationDaoId.isEmpty() ? data.progression().selectedFoundation() : msg.foundationDaoId,
                    msg.goldenCoreDaoId.isEmpty() ? data.progression().selectedGoldenCore() : msg.goldenCoreDaoId);
            // The world-ceiling check comes before readiness, so a capped player gets that refusal
            // rather than the not-ready message.
            if (BreakthroughAdmission.rejectWorldCeiling(player, data)) return;

            if (!data.canBreakthrough()) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                        "message.teldavo_cultivation.breakthrough.not_ready"), true);
                return;
            }
            if (!BreakthroughAdmission.ready(player, data)) {
                BreakthroughAdmission.message(player, "material_missing");
                return;
            }
            // This path returns whether or not the trial started. The pill credit is spent and
            // synced only when begin succeeds.
            // Golden Core (non-demon) and Soul Formation peaks enter BREAK-02 and BREAK-04 the same way.
            boolean questionHeart = com.teldavo.cultivation.cultivation.BreakthroughChance.questionHeart(data);
            // && binds tighter than ||, so this means questionHeart, or PEAK with either a
            // non-demon Golden Core or Soul Formation. A demon at Golden Core peak therefore goes
            // on to the legacy path.
            if (questionHeart || data.getSubStage() == SubStage.PEAK
                    && (data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON || data.getRealm() == Realm.SOUL_FORMATION)) {
                // The inner-world trial takes over this attempt; a started Question-Heart trial spends one pill credit.
                if (com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager.begin(
                        player, data,
                        com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType.forState(data.getRealm(), data.getSubStage()).orElseThrow())) {
                    if (questionHeart) data.progression().spendCredit("question_heart_pill", 1L);
                    // The client is synced only after a trial has begun; a refused begin leaves
                    // data and client as they were.
                    com.teldavo.cultivation.event.CapabilityEvents.syncToClient(player);
                }
                return;
            }

            // Qi refining below layer 13, or the endless path, rolls now and starts the breakthrough animation.
            if (data.getRealm() == Realm.QI_REFINING) {
                // Layers 0 to 12 always roll here with endless false. At 13 or more only
                // "endless_qi" enters, with endless true, and any other Dao goes to the legacy
                // path.
                long layers = data.getQiLayer();
                if (layers < 13L || materialized.foundationDaoId.equals("endless_qi")) {
                    boolean endless = layers >= 13L;
                    if (endless && !BreakthroughAdmission.canEndless(data)) {
                        BreakthroughAdmission.message(player, "endless_missing");
                        return;
                    }
                    // A failed roll ends the request without starting the animation.
                    if (!BreakthroughAdmission.roll(player, data, endless)) return;
                    BreakthroughAnimationHandler.begin(player, data, 1, false, false);
                    return;
                }
            }

            // materialized is passed on so the legacy path sees the filled-in Dao ids.
            continueLegacyBreakthrough(player, data, materialized);
        });
    }

    /** Runs the server-side request handling directly, for game tests. */
    public static void handleServerForGameTest(ServerPlayer player, RequestBreakthroughPacket msg) {
        // Skips enqueueWork and runs the checks at once on the calling thread.
        processServerRequest(player, msg);
    }

    /**
     * Starts from the tribulation profile for the current realm and sub-stage with no Dao. It
     * replaces those numbers when this attempt sets a pending Foundation or Golden Core Dao.
     */
    private static void continueLegacyBreakthrough(ServerPlayer player,
                                                   com.teldavo.cultivation.cultivation.CultivationData data,
                                                   RequestBreakthroughPacket msg) {
        var profile = com.teldavo.cultivation.cultivation.CultivationProgressionRules
                .tribulationProfile(data.getRealm(), data.getSubStage(),
                        com.teldavo.cultivation.cultivation.FoundationDao.NONE,
                        com.teldavo.cultivation.cultivation.GoldenCoreDao.NONE);
        int waves = profile.waves(), bolts = profile.boltsPerWave(), damage = profile.damage();
        // Bone age decides which Daos are eligible in both choice branches.
        int age = com.teldavo.cultivation.cultivation.LifespanHelper.displayBoneAge(data);

        // 选择筑基道
        if (data.canChooseFoundation()) {
            FoundationDao selected = FoundationDao.byId(msg.foundationDaoId);
            // An id that resolves to NONE falls back to the best Dao the player qualifies for at
            // this age.
            if (selected == FoundationDao.NONE) selected = data.bestEligibleFoundationDao(age);
            // The chosen or fallback Dao must still pass eligibility. On failure nothing is stored
            // and no roll happens.
            if (!data.isEligibleFoundationDao(selected, age)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.foundation.requirement"), false);
                return;
            }
            // The pending Dao is stored before the roll, so it stays set even if the roll fails.
            data.setPendingFoundationDao(selected);
            var foundationProfile = com.teldavo.cultivation.cultivation.CultivationProgressionRules
                    .tribulationProfile(data.getRealm(), data.getSubStage(), selected,
                            com.teldavo.cultivation.cultivation.GoldenCoreDao.NONE);
            waves = foundationProfile.waves();
            bolts = foundationProfile.boltsPerWave();
            damage = foundationProfile.damage();
            // Demons get their Dao name from BeastDaoRules, using the ordinal and whether the
            // realm is Foundation Building. Everyone else gets the Dao's translation key.
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.foundation.dao_chosen",
                    data.getRace() == Race.DEMON
                            ? BeastDaoRules.name(selected.ordinal(), data.getRealm() == Realm.FOUNDATION_BUILDING)
                            : Component.m_237115_(selected.translationKey())), false);

        }
        // 选择金丹道
        else if (data.getRealm() == Realm.FOUNDATION_BUILDING && data.getSubStage() == SubStage.PEAK) {
            // Holding the talisman changes both the fallback pick and the eligibility check. It is
            // only taken later, after a successful roll.
            boolean hasTalisman = hasItem(player, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());
            GoldenCoreDao selected = GoldenCoreDao.byId(msg.goldenCoreDaoId);
            if (selected == GoldenCoreDao.NONE) selected = data.bestEligibleGoldenCoreDao(age, hasTalisman);
            if (!data.isEligibleGoldenCoreDao(selected, age, hasTalisman)) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.golden_core.requirement"), false);
                return;
            }
            data.setPendingGoldenCoreDao(selected);
            // The Golden Core profile combines the pending Foundation Dao with the new choice.
            var goldenProfile = com.teldavo.cultivation.cultivation.CultivationProgressionRules
                    .tribulationProfile(data.getRealm(), data.getSubStage(), data.getPendingFoundationDao(), selected);
            waves = goldenProfile.waves();
            bolts = goldenProfile.boltsPerWave();
            damage = goldenProfile.damage();
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.golden_core.dao_chosen",
                    data.getRace() == Race.DEMON
                            ? BeastDaoRules.name(selected.ordinal(), data.getRealm() == Realm.FOUNDATION_BUILDING)
                            : Component.m_237115_(selected.translationKey())), false);

        }

        // 成功率判定
        // The roll resolves before the talisman is consumed; a failed attempt does not spend it.
        if (!BreakthroughAdmission.roll(player, data, false)) return;

        // 血轮化形逻辑
        if (data.getRace() != Race.DEMON) {
            // This reads the pending Golden Core Dao whatever branch ran above, so a value stored
            // by an earlier attempt also counts here.
            if (data.getPendingGoldenCoreDao() == GoldenCoreDao.BLOOD
                    && data.getFoundationDao() != FoundationDao.BLOOD) {
                consumeItem(player, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), 1);
            }
        }

        // 妖族金丹后期 → 元神特殊天劫
        if (data.getRealm() == Realm.GOLDEN_CORE && data.getSubStage() == SubStage.PEAK && data.getRace() == Race.DEMON) {
            // 妖族天劫强度提升
            waves = 18;
            // A demon at Golden Core peak always gets 18 waves of 6 bolts at double damage, for
            // example 20 becomes 40. This replaces any profile values.
            bolts = 6;
            damage *= 2;
            // Metamorphosis is cleared before the tribulation begins.
            data.progression().clearMetamorphosis();
        }

        // A profile with no waves completes the breakthrough at once. The demon override above
        // never reaches this case.
        if (waves <= 0) {
            // 无天劫时直接完成突破
            com.teldavo.cultivation.event.TribulationHandler
                    .completeBreakthroughWithoutTribulation(player, data);
        } else {
            // The start message is built from the same waves, bolts and damage the tribulation was
            // given.
            TribulationHandler.beginTribulation(player, data, waves, bolts, damage);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.tribulation.start",
                    Realm.formatTribulationCount(waves, bolts), damage), false);
        }
    }

    /**
     * Scans f_35974_ in order and returns true at the first stack that matches the item, whatever
     * its count.
     */
    private static boolean hasItem(ServerPlayer player, Item item) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_150930_(item)) continue;
            return true;
        }
        return false;
    }

    private static void consumeItem(ServerPlayer player, Item item, int count) {
        // A negative count is treated as 0, which consumes nothing.
        int remaining = Math.max(0, count);
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (remaining <= 0) return;
            if (!stack.m_150930_(item)) continue;
            // Takes at most what the stack holds, then moves on. Asking for 3 from stacks of 1 and
            // 5 leaves them at 0 and 3. If too few exist, it takes what is there and returns
            // quietly.
            int used = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(used);
            remaining -= used;
        }
    }
}
