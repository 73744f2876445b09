/*
 * Carries a player's chosen foundation and golden core dao ids from client to server and runs the
 * breakthrough request on the server thread. processServerRequest fills empty ids from the
 * player's saved route selection, then checks time stasis, readiness and admission materials
 * before branching into a question-heart trial, a qi-refining roll followed by the breakthrough
 * animation, or continueLegacyBreakthrough. That last path validates or auto-picks a dao for the
 * current realm, stores it as pending, derives the tribulation profile, rolls admission and may
 * spend a talisman. It then either completes directly or starts a tribulation.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class RequestBreakthroughPacket {

    /**
     * An empty string means no explicit choice, and the server then falls back to the player's
     * saved selection.
     */
    private final String foundationDaoId;
    private final String goldenCoreDaoId;

    /**
     * Sends two empty ids, so the server uses whatever route the player saved earlier.
     */
    public RequestBreakthroughPacket() {
        this("", "");
    }

    /**
     * A null dao becomes an empty id rather than the id of NONE, so it still triggers the
     * saved-selection fallback.
     */
    public RequestBreakthroughPacket(FoundationDao foundationDao, GoldenCoreDao goldenCoreDao) {
        this(foundationDao == null ? "" : foundationDao.id(), goldenCoreDao == null ? "" : goldenCoreDao.id());
    }

    /**
     * Null ids are turned into empty strings so encode never writes null and the isEmpty checks on
     * the server hold.
     */
    public RequestBreakthroughPacket(String foundationDaoId, String goldenCoreDaoId) {
        this.foundationDaoId = foundationDaoId == null ? "" : foundationDaoId;
        this.goldenCoreDaoId = goldenCoreDaoId == null ? "" : goldenCoreDaoId;
    }

    /**
     * Writes the foundation id before the golden core id, and decode must read them back in that
     * same order.
     */
    public static void encode(RequestBreakthroughPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.foundationDaoId);
        buf.m_130070_(msg.goldenCoreDaoId);
    }

    public static RequestBreakthroughPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first read fills the foundation id,
        // matching encode.
        return new RequestBreakthroughPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(RequestBreakthroughPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // getSender is called inside the queued task, so the player is looked up when the work
        // runs on the server thread.
        ctx.enqueueWork(() -> processServerRequest(ctx.getSender(), msg));
        ctx.setPacketHandled(true);
    }

    private static void processServerRequest(ServerPlayer player, RequestBreakthroughPacket msg) {
        // Drops the request for a null player or message, or when either of the two player state
        // checks fails.
        if (player == null || msg == null || !player.m_6084_() || player.m_5833_()) return;

        // A player frozen by time stasis cannot start a breakthrough, and the request is dropped
        // without a message.
        if (TimeStasisHandler.isEntityStopped(player)) {
            return;
        }

        CultivationCapability.get(player).ifPresent(data -> {
            // Builds a resolved copy and leaves msg untouched: if the client sent "" for the
            // foundation and the saved selection is "endless_qi", request.foundationDaoId becomes
            // "endless_qi".
            RequestBreakthroughPacket request = new RequestBreakthroughPacket(
                    msg.foundationDaoId.isEmpty() ? data.progression().selectedFoundation() : msg.foundationDaoId,
                    msg.goldenCoreDaoId.isEmpty() ? data.progression().selectedGoldenCore() : msg.goldenCoreDaoId);
            if (!data.canBreakthrough()) {
                player.m_5661_(Component.m_237115_("message.teldavo_cultivation.breakthrough.not_ready"), true);
                return;
            }
            // Materials are checked only after basic readiness, so a player who is not ready never
            // sees the material message.
            if (!BreakthroughAdmission.ready(player, data)) {
                BreakthroughAdmission.message(player, "material_missing");
                return;
            }
            // When questionHeart holds, the request becomes an inner-world trial. The pill credit
            // is spent and data synced only if the trial actually began, and the method returns
            // either way so no breakthrough path runs.
            if (BreakthroughChance.questionHeart(data)) {
                if (InnerWorldTrialManager.begin(player, data, InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION)) {
                    data.progression().spendCredit("question_heart_pill", 1L);
                    CapabilityEvents.syncToClient(player);
                }
                return;
            }
            // This branch runs at any qi layer below 13, or at 13 and above only when the resolved
            // foundation is "endless_qi"; at layer 13 with any other foundation the request falls
            // through to the legacy path.
            if (data.getRealm() == Realm.QI_REFINING
                    && (data.getQiLayer() < 13 || request.foundationDaoId.equals("endless_qi"))) {
                // endless is false for every layer below 13, so only the endless route past layer
                // 13 needs the extra canEndless check.
                boolean endless = data.getQiLayer() >= 13;
                if (endless && !BreakthroughAdmission.canEndless(data)) {
                    BreakthroughAdmission.message(player, "endless_missing");
                    return;
                }
                if (!BreakthroughAdmission.roll(player, data, endless)) return;
                // On a successful roll this path goes straight to the animation handler and never
                // reaches the tribulation code below.
                BreakthroughAnimationHandler.begin(player, data, 1, false, false); return;
            }
            continueLegacyBreakthrough(player, data, request);
        });
    }

    /**
     * Lets game tests run the server logic directly with a player, skipping the network context.
     */
    public static void handleServerForGameTest(ServerPlayer player, RequestBreakthroughPacket msg) {
        processServerRequest(player, msg);
    }

    private static void continueLegacyBreakthrough(
            ServerPlayer player, CultivationData data, RequestBreakthroughPacket msg) {
        // Baseline profile with no dao; it stays in use when neither the foundation nor the golden
        // core choice applies.
        var baseProfile = CultivationProgressionRules.tribulationProfile(
                data.getRealm(), data.getSubStage(), FoundationDao.NONE, GoldenCoreDao.NONE);
        int waves = baseProfile.waves();
        int boltsPerWave = baseProfile.boltsPerWave();
        int damage = baseProfile.damage();
        // Bone age drives both the eligibility checks and the automatic best-dao pick below.
        int boneAge = LifespanHelper.displayBoneAge(data);

        if (data.canChooseFoundation()) {
            FoundationDao selected = FoundationDao.byId(msg.foundationDaoId);
            // When the id resolves to NONE, the best eligible dao for this bone age is picked
            // instead.
            if (selected == FoundationDao.NONE) {
                selected = data.bestEligibleFoundationDao(boneAge);
            }
            // An ineligible dao stops the request before anything is stored on the data.
            if (!data.isEligibleFoundationDao(selected, boneAge)) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.foundation.requirement"),
                        false);
                return;
            }
            // The pending foundation is stored before the admission roll below, so it stays set
            // even when that roll fails.
            data.setPendingFoundationDao(selected);
            var profile = CultivationProgressionRules.tribulationProfile(
                    data.getRealm(), data.getSubStage(), selected, GoldenCoreDao.NONE);
            waves = profile.waves();
            boltsPerWave = profile.boltsPerWave();
            damage = profile.damage();
            // Demon players get the beast dao name, with the flag true only while still in
            // foundation building; other races get the dao's translation key.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.foundation.dao_chosen",
                    data.getRace() == Race.DEMON
                            ? BeastDaoRules.name(selected.ordinal(),
                                    data.getRealm() == Realm.FOUNDATION_BUILDING)
                            : Component.m_237115_(selected.translationKey())), false);
        } else if (data.getRealm() == Realm.FOUNDATION_BUILDING && data.getSubStage() == SubStage.PEAK) {
            // Holding the blood transformation talisman anywhere in the scanned inventory widens
            // the golden core eligibility checks.
            boolean hasBloodTalisman = hasItem(player, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());

            GoldenCoreDao selected = GoldenCoreDao.byId(msg.goldenCoreDaoId);
            if (selected == GoldenCoreDao.NONE) {
                selected = data.bestEligibleGoldenCoreDao(boneAge, hasBloodTalisman);
            }
            if (!data.isEligibleGoldenCoreDao(selected, boneAge, hasBloodTalisman)) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.golden_core.requirement"),
                        false);
                return;
            }
            data.setPendingGoldenCoreDao(selected);
            // Combines the pending foundation dao with the chosen golden core, so both choices
            // shape the tribulation.
            var profile = CultivationProgressionRules.tribulationProfile(
                    data.getRealm(), data.getSubStage(), data.getPendingFoundationDao(), selected);
            waves = profile.waves();
            boltsPerWave = profile.boltsPerWave();
            damage = profile.damage();
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.golden_core.dao_chosen",
                    data.getRace() == Race.DEMON
                            ? BeastDaoRules.name(selected.ordinal(), true)
                            : Component.m_237115_(selected.translationKey())
            ), false);
        }
        // The roll always runs in non-endless mode here, and a failure returns after any dao
        // choice has already been stored.
        if (!BreakthroughAdmission.roll(player, data, false)) return;

        // A non-demon taking the BLOOD golden core without a BLOOD foundation pays one talisman;
        // with a BLOOD foundation or as a demon nothing is consumed.
        if (data.getRace() != Race.DEMON
                && data.getPendingGoldenCoreDao() == GoldenCoreDao.BLOOD
                && data.getFoundationDao() != FoundationDao.BLOOD) {
            consumeItem(player, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(), 1);
        }

        // 妖族金丹巅峰突破：天劫加重，并清除化形状态。
        if (data.getRealm() == Realm.GOLDEN_CORE && data.getSubStage() == SubStage.PEAK && data.getRace() == Race.DEMON) {
            // Overrides the profile with 18 waves of 6 bolts and doubles its damage, so a profile
            // damage of 10 becomes 20.
            waves = 18;
            boltsPerWave = 6;
            damage *= 2;
            data.progression().clearMetamorphosis();
        }

        // A profile with zero or negative waves finishes the breakthrough without any tribulation
        // or start message.
        if (waves <= 0) {
            TribulationHandler.completeBreakthroughWithoutTribulation(player, data);
            return;
        }

        // Starts the tribulation first, then tells the player the formatted wave and bolt count
        // and the damage per bolt.
        TribulationHandler.beginTribulation(player, data, waves, boltsPerWave, damage);
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.tribulation.start",
                Realm.formatTribulationCount(waves, boltsPerWave), damage), false);
    }

    /**
     * Checks each stack in the scanned inventory list and stops at the first match.
     */
    private static boolean hasItem(ServerPlayer player, Item item) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) return true;
        }
        return false;
    }

    /**
     * Removes up to count items across matching stacks in inventory order. For count 3 with
     * matching stacks of 2 and 5, it takes 2 then 1. A count of zero or less removes nothing, and
     * if fewer items exist it silently removes what is there.
     */
    private static void consumeItem(ServerPlayer player, Item item, int count) {
        int remaining = Math.max(0, count);
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (remaining <= 0) return;
            if (!stack.m_150930_(item)) continue;

            // take is capped by the stack's count, so one stack never gives more than it holds.
            int take = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(take);
            remaining -= take;
        }
    }
}
