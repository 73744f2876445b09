package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Grants demon players the beast manuals of every realm up to their current one, each realm once.
 */
public final class BeastManualGrantRules {

    private BeastManualGrantRules() {}

    /**
     * Every book a demon of this lineage is entitled to up to the given realm, oldest realm first,
     * without duplicates. Other races are entitled to nothing.
     */
    public static List<Technique> entitledBooks(Race race,
                                                BeastLineage lineage,
                                                Realm realm,
                                                long seed) {
        List<Technique> owed = new ArrayList<>();
        // Returns an empty list for any non-demon race or a null realm.
        if (race != Race.DEMON || realm == null) {
            return owed;
        }
        Set<Technique> seen = new LinkedHashSet<>();
        // Walks Realm in declaration order from the first realm up to and including the current
        // one.
        for (int i = 0; i <= realm.ordinal(); i++) {
            for (Technique book : BeastKnowledgeRules.techniquesFor(Realm.values()[i], seed, lineage)) {
                // A book listed under several realms is kept only at its first, lowest realm.
                if (seen.add(book)) {
                    owed.add(book);
                }
            }
        }
        return owed;
    }

    /**
     * Whether a demon with a bloodline has any realm up to its current one whose manual grant has
     * not been recorded yet.
     */
    public static boolean hasPendingGrant(CultivationData data) {
        // A bloodline is required, because the books are chosen per lineage.
        if (data == null || data.getRace() != Race.DEMON || data.getBloodline() == null) {
            return false;
        }
        Realm realm = data.getRealm();
        if (realm == null) {
            return false;
        }
        for (int i = 0; i <= realm.ordinal(); i++) {
            // Any unrecorded realm at or below the current one counts, including gaps below it.
            if (!data.hasBeastManualGrant(Realm.values()[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the player the books of every realm not yet granted, records those realms and returns
     * how many books were given. A book appearing under several realms counts only under the
     * lowest one.
     */
    public static int grant(ServerPlayer player, CultivationData data) {
        if (player == null || !hasPendingGrant(data)) {
            return 0;
        }
        BeastLineage lineage = data.getBloodline();
        // Seeded from the player's UUID, so the same player gets the same book set on every call.
        long seed = player.m_20148_().getLeastSignificantBits();
        Set<Technique> dealt = new LinkedHashSet<>();
        List<Technique> earned = new ArrayList<>();
        Realm reached = data.getRealm();
        for (int i = 0; i <= reached.ordinal(); i++) {
            Realm realm = Realm.values()[i];
            List<Technique> owed = BeastKnowledgeRules.techniquesFor(realm, seed, lineage);
            // Only books from realms marked for the first time are handed out.
            boolean fresh = data.markBeastManualGrant(realm);
            for (Technique book : owed) {
                // dealt spans already-granted realms as well. A book first listed under an earlier
                // realm is skipped when it reappears under a fresh one.
                if (!dealt.add(book)) {
                    continue;
                }
                if (fresh) {
                    earned.add(book);
                }
            }
        }
        int given = 0;
        for (Technique book : earned) {
            Item item = ModItems.techniqueBookItem(book);
            if (item == null) {
                TeldavoCultivationMod.LOGGER.error(
                        "Beast manual missing from the registry while granting to a demon player: {}",
                        book.id());
                continue;
            }
            ItemStack stack = new ItemStack(item);
            // Falls back to m_36176_ when the inventory call reports failure.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            player.m_213846_(Component.m_237110_(
                    "message.teldavo_cultivation.beast_manual.granted", book.displayName())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            // Counts only books actually handed over. Books missing from the registry are logged
            // and not counted.
            given++;
        }
        return given;
    }
}
