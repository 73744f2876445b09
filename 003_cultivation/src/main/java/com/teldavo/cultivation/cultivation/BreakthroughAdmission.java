/*
 * Decides what a breakthrough needs at the PEAK sub-stage and whether the player has it, rolls the
 * chance, and applies the outcome. Below PEAK nothing is required. At PEAK a non-demon golden core
 * needs a nascent breakthrough pill credit, a question-heart case needs a question heart pill
 * credit, and four listed realms need one held material item. Callers check ready, then roll. A
 * success is paid for by settleSuccess, while a failure starts an animation and completeFailedRoll
 * resets the progress.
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

/** Breakthrough admission checks, rolls and settlement. */
public final class BreakthroughAdmission {
    private BreakthroughAdmission() {
    }

    public static boolean canEndless(CultivationData data) {
        // All three must hold: a foundation can be chosen, the qi layer is below Long.MAX_VALUE /
        // 100, and eternal_qi_refining is equipped. Admission then comes from any one of an
        // admission credit, a layer above 13, or at least 14 qi gathering pill credits.
        return data.canChooseFoundation() && data.getQiLayer() < Long.MAX_VALUE / 100L
                && data.getEquippedTechniqueIds().contains("eternal_qi_refining")
                && (data.progression().credit("eternal_qi_admitted") > 0 || data.getQiLayer() > 13
                || data.progression().credit("qi_gathering_pill") >= 14);
    }

    public static Item material(CultivationData data) {
        // Materials are asked only at PEAK, so every other sub-stage returns null.
        if (data.getSubStage() != SubStage.PEAK) {
            return null;
        }
        return switch (data.getRealm()) {
            case SOUL_FORMATION -> ModItems.VOID_CRYSTAL.get();
            case VOID_REFINING -> ModItems.DHARMA_BONE.get();
            case BODY_INTEGRATION -> ModItems.DAO_TRACE.get();
            case MAHAYANA -> ModItems.TRIBULATION_STONE.get();
            default -> null; // Other realms need no material.
        };
    }

    public static Item requirementItem(CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return null;
        }
        // A pill ticket takes precedence over a material, and is paid as a progression credit
        // rather than an inventory item.
        String ticket = questionTicket(data);
        if (ticket != null) {
            return ticket.equals("question_heart_pill") ? ModItems.QUESTION_HEART_PILL.get()
                    : ModItems.NASCENT_BREAKTHROUGH_PILL.get();
        }
        return material(data);
    }

    public static Component requirementText(Player player, CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return null;
        }
        String ticket = questionTicket(data);
        if (ticket != null) {
            // Shows the held credit against a fixed requirement of 1.
            return Component.m_237110_("progression.teldavo_cultivation.credit_requirement",
                    Component.m_237115_("item.teldavo_cultivation." + ticket), data.progression().credit(ticket), 1);
        }
        Item item = material(data);
        if (item == null) {
            return null;
        }
        // Adds the counts of every matching stack, so stacks of 3 and 5 show as 8 held.
        int held = player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item))
                .mapToInt(ItemStack::m_41613_).sum();
        return Component.m_237110_("progression.teldavo_cultivation.held_requirement", item.m_41466_(), held);
    }

    private static String questionTicket(CultivationData data) {
        // Question heart is tested first, so when both cases apply, the question heart pill is the
        // one named.
        if (BreakthroughChance.questionHeart(data)) {
            return "question_heart_pill";
        }
        return data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON
                ? "nascent_breakthrough_pill" : null;
    }

    public static boolean ready(Player player, CultivationData data) {
        if (data.getSubStage() != SubStage.PEAK) {
            return true;
        }
        // Here the golden-core pill is checked before the question-heart pill, the reverse of
        // questionTicket. A non-demon golden core that also meets questionHeart is therefore
        // judged on the nascent pill credit.
        if (data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON) {
            return data.progression().credit("nascent_breakthrough_pill") > 0;
        }
        if (BreakthroughChance.questionHeart(data)) {
            return data.progression().credit("question_heart_pill") > 0;
        }
        Item item = material(data);
        // Realms with no material pass; otherwise a single matching stack of any size is enough.
        return item == null || player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(item));
    }

    /** Rolls a breakthrough; a failed roll starts the failure animation. */
    public static boolean roll(ServerPlayer player, CultivationData data, boolean endless) {
        // A pending animation or a dead player returns false without rolling or starting a
        // failure.
        if (BreakthroughAnimationHandler.pending(data) || !player.m_6084_()) {
            return false;
        }
        if (data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE && data.getSubStage() == SubStage.PEAK) {
            return true; // Tribulation transcendence peak always passes.
        }
        // When the snapshot call reports true, the client is resynced before the chance is
        // computed.
        if (CapabilityEvents.applySpellTerrainRuleSnapshot(data)) {
            CapabilityEvents.syncToClient(player);
        }
        double chance = BreakthroughChance.total(data, endless);
        // The hidden lock applies to a mortal in column 6 with no pills and no chance. It only
        // messages the player and skips the failure animation, so progress is not reset.
        if (chance <= 0.0 && data.getRealm() == Realm.MORTAL && BreakthroughChance.column(data) == 6
                && data.progression().pills() == 0) {
            message(player, "hidden_locked");
            return false;
        }
        // The draw is scaled by 100 and compared against the chance as a percent, so a chance of
        // 37.5 passes when the scaled draw is below 37.5.
        if (player.m_217043_().m_188500_() * 100.0 < chance) {
            return true;
        }
        BreakthroughAnimationHandler.beginFailure(player, data, endless);
        return false;
    }

    /** Resets progress and pending daos after a failed roll and tells the player. */
    public static void completeFailedRoll(ServerPlayer player, CultivationData data, boolean endless) {
        // Clears progress and any pending daos, then syncs before the message so the client
        // already shows the reset.
        data.setCultivationProgress(0);
        data.progression().failedRoll();
        data.setPendingFoundationDao(FoundationDao.NONE);
        data.setPendingGoldenCoreDao(GoldenCoreDao.NONE);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.roll_failed",
                String.format(Locale.ROOT, "%.1f", BreakthroughChance.total(data, endless))), false);
        player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 0.8f, 0.9f);
    }

    public static boolean settleSuccess(ServerPlayer player, CultivationData data) {
        Item item = material(data);
        if (item != null) {
            // Takes one item from the first matching stack only. If the material is gone since
            // ready, the player is told and false is returned.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(item)) {
                    stack.m_41774_(1); // Consume one item from the inventory.
                    return true;
                }
            }
            message(player, "material_missing");
            return false;
        }
        // Reached only when the realm needs no material, which includes golden core, so the pill
        // credit is spent and its result returned.
        if (data.getRealm() == Realm.GOLDEN_CORE && data.getSubStage() == SubStage.PEAK
                && data.getRace() != Race.DEMON) {
            return data.progression().spendCredit("nascent_breakthrough_pill", 1);
        }
        return true;
    }

    /**
     * Prefixes the key, so "hidden_locked" becomes progression.teldavo_cultivation.hidden_locked.
     */
    public static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("progression.teldavo_cultivation." + key), false);
    }
}
