/*
 * Decides whether a player may attempt and complete a realm breakthrough. Every path first checks
 * the world-ceiling message key and the world's mayAdvance rule. At the PEAK sub-stage the
 * requirement is progression credit for a question-heart or nascent pill, or else a realm material
 * held in the inventory. roll returns true on success and otherwise starts the failure animation,
 * completeFailedRoll applies the failure penalties, and settleSuccess spends the material or
 * nascent credit when a breakthrough succeeds.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BreakthroughAdmission {
    private BreakthroughAdmission() {
    }

    /**
     * Endless refining needs a foundation choice, a Qi layer below the cap, the
     * eternal_qi_refining technique equipped and endless credit.
     */
    public static boolean canEndless(CultivationData data) {
        return data.canChooseFoundation()
                && data.getQiLayer() < 92233720368547758L
                && data.getEquippedTechniqueIds().contains("eternal_qi_refining")
                && endlessCreditReady(data);
    }

    /**
     * Any one of these is enough: prior admission credit, a Qi layer above 13 or at least 14
     * Qi-gathering pills.
     */
    public static boolean endlessCreditReady(CultivationData data) {
        return data.progression().credit("eternal_qi_admitted") > 0L
                || data.getQiLayer() > 13L
                || data.progression().credit("qi_gathering_pill") >= 14L;
    }

    /**
     * Only PEAK needs a material, and only these four realms name one; all other cases return
     * null.
     */
    public static Item material(CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return null;
        }
        return switch (data.getRealm()) {
            case SOUL_FORMATION -> ModItems.VOID_CRYSTAL.get();
            case VOID_REFINING -> ModItems.DHARMA_BONE.get();
            case BODY_INTEGRATION -> ModItems.DAO_TRACE.get();
            case MAHAYANA -> ModItems.TRIBULATION_STONE.get();
            default -> null;
        };
    }

    /**
     * A pill ticket takes precedence over a realm material.
     */
    public static Item requirementItem(CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return null;
        }
        String ticket = questionTicket(data);
        if (ticket != null) {
            return ticket.equals("question_heart_pill")
                    ? ModItems.QUESTION_HEART_PILL.get() : ModItems.NASCENT_BREAKTHROUGH_PILL.get();
        }
        return material(data);
    }

    /**
     * A ticket shows its credit against the 1 required, while a material shows the count summed
     * over every matching stack; null means nothing is required.
     */
    public static Component requirementText(Player player, CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return null;
        }
        String ticket = questionTicket(data);
        if (ticket != null) {
            return Component.m_237110_("progression.teldavo_cultivation.credit_requirement",
                    Component.m_237115_("item.teldavo_cultivation." + ticket),
                    data.progression().credit(ticket), 1);
        }
        Item item = material(data);
        if (item == null) {
            return null;
        }
        int held = player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_).sum();
        return Component.m_237110_("progression.teldavo_cultivation.held_requirement", item.m_41466_(), held);
    }

    /**
     * The question-heart check comes first, so it overrides the Golden Core pill ticket; a DEMON
     * at Golden Core gets no ticket.
     */
    private static String questionTicket(CultivationData data) {
        if (BreakthroughChance.questionHeart(data)) {
            return "question_heart_pill";
        }
        return data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON
                ? "nascent_breakthrough_pill" : null;
    }

    /**
     * An empty string means the attempt may go ahead; a world-ceiling key wins over the
     * missing-material key.
     */
    public static String refusalKey(Player player, CultivationData data) {
        String key = data.worldCeilingMessageKey();
        if (!key.isEmpty()) {
            return key;
        }
        return ready(player, data) ? "" : "progression.teldavo_cultivation.material_missing";
    }

    /**
     * Returns true only after it has sent the ceiling message to the player.
     */
    public static boolean rejectWorldCeiling(ServerPlayer player, CultivationData data) {
        String key = data.worldCeilingMessageKey();
        if (key.isEmpty()) {
            return false;
        }
        player.m_5661_(Component.m_237115_(key), false);
        return true;
    }

    public static boolean ready(Player player, CultivationData data) {
        return data.worldCultivation().mayAdvance(data.getRealm(), data.getSubStage())
                && materialsReady(player, data);
    }

    /**
     * Below PEAK there is never a requirement. At PEAK a credit above zero or at least one
     * matching item in the inventory is enough, and realms with no material always pass.
     */
    public static boolean materialsReady(Player player, CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return true;
        }
        if (data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON) {
            return data.progression().credit("nascent_breakthrough_pill") > 0L;
        }
        if (BreakthroughChance.questionHeart(data)) {
            return data.progression().credit("question_heart_pill") > 0L;
        }
        Item item = material(data);
        return item == null || player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(item));
    }

    /**
     * Returns true on success. A failed roll returns false after starting the failure animation,
     * and refusals return false with no animation.
     */
    public static boolean roll(ServerPlayer player, CultivationData data, boolean endless) {
        if (rejectWorldCeiling(player, data)
                || !data.worldCultivation().mayAdvance(data.getRealm(), data.getSubStage())) {
            return false;
        }
        // A pending animation blocks re-rolling, so one attempt cannot overlap another.
        if (BreakthroughAnimationHandler.pending(data) || !player.m_6084_()) {
            return false;
        }
        // The peak of TRIBULATION_TRANSCENDENCE always succeeds without a roll.
        if (data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE && data.getSubStage() == SubStage.PEAK) {
            return true;
        }
        // The terrain rule snapshot is refreshed before computing the chance, and the client is
        // synced only if it changed.
        if (CapabilityEvents.applySpellTerrainRuleSnapshot(data)) {
            CapabilityEvents.syncToClient(player);
        }
        double chance = BreakthroughChance.total(data, endless);
        // A zero-chance mortal in column 6 with no pills gets a hidden-lock message and no failure
        // penalty.
        if (chance <= 0.0
                && data.getRealm() == Realm.MORTAL
                && BreakthroughChance.column(data) == 6
                && data.progression().pills() == 0) {
            message(player, "hidden_locked");
            return false;
        }
        // The player's random draw, scaled by 100, is compared with the chance as a percentage; a
        // draw of 0.3 scores 30 and succeeds against a chance of 35.
        if (player.m_217043_().m_188500_() * 100.0 < chance) {
            return true;
        }
        BreakthroughAnimationHandler.beginFailure(player, data, endless);
        return false;
    }

    /**
     * Failure resets progress to zero, records the failed roll, clears both pending Dao choices
     * and reports the chance to one decimal in the root locale.
     */
    public static void completeFailedRoll(ServerPlayer player, CultivationData data, boolean endless) {
        data.setCultivationProgress(0L);
        data.progression().failedRoll();
        data.setPendingFoundationDao(FoundationDao.NONE);
        data.setPendingGoldenCoreDao(GoldenCoreDao.NONE);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_(
                "progression.teldavo_cultivation.roll_failed",
                String.format(Locale.ROOT, "%.1f", BreakthroughChance.displayTotal(data, endless))), false);
        player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 0.8f, 0.9f);
    }

    /**
     * Re-checks the ceiling, then removes one item from the first matching stack. When no material
     * applies, only a non-DEMON at Golden Core PEAK must spend one nascent credit, and that
     * spend's result decides success.
     */
    public static boolean settleSuccess(ServerPlayer player, CultivationData data) {
        if (rejectWorldCeiling(player, data)
                || !data.worldCultivation().mayAdvance(data.getRealm(), data.getSubStage())) {
            return false;
        }
        Item item = material(data);
        if (item != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(item)) {
                    stack.m_41774_(1);
                    return true;
                }
            }
            message(player, "material_missing");
            return false;
        }
        return data.getRealm() != Realm.GOLDEN_CORE
                || data.getSubStage() != SubStage.PEAK
                || data.getRace() == Race.DEMON
                || data.progression().spendCredit("nascent_breakthrough_pill", 1L);
    }

    /**
     * Prefixes the key with the progression namespace and sends it as a chat message rather than
     * an action-bar message.
     */
    public static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("progression.teldavo_cultivation." + key), false);
    }
}
