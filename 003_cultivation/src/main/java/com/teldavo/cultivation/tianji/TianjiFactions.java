/*
 * Rebuilds the ledger's faction rows each time the tick handler calls it. Sect summaries are
 * rewritten with chat-JSON names and member counts. Qingqiu rows are built by grouping ledger
 * people whose faction key starts with "qingqiu:" and matching them to settlement sites keyed by
 * dimension and region. Each such row gets a unique generated name once, a rank list of its living
 * members and, when a living elder is found, a reward recipient. Rows for hamlets with no recorded
 * members are emptied, and faction rewards are routed only after every row is written.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Keeps the faction rows of the Tianji ledger in step with sects and Qingqiu settlements. */
public final class TianjiFactions {
    private TianjiFactions() {
    }

    /** Rewrites sect and Qingqiu faction rows, then routes faction rewards. */
    public static void refresh(MinecraftServer server) {
        TianjiSavedData data = TianjiSavedData.get(server);
        // Sect factions: store name and member count as chat JSON.
        for (CompoundTag summary : SectSavedData.get(server).tianjiFactions(server)) {
            // The stored name is replaced by the JSON of a literal component, and the detail
            // counts members by the length of the Ranks array.
            summary.m_128359_("Name",
                    Component.Serializer.m_130703_(Component.m_237113_(summary.m_128461_("Name"))));
            summary.m_128359_("Detail",
                    Component.Serializer.m_130703_(Component.m_237110_("tianji.members", summary.m_128467_("Ranks").length)));
            data.faction(summary.m_128461_("Id"), summary);
        }
        Map<String, CompoundTag> qingqiu = new LinkedHashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (CompoundTag site : QingqiuSettlementData.get(level).tianjiSites()) {
                // The key takes the form qingqiu:<dimension id>:<region> and must equal the
                // faction string on ledger records; a later site with the same key replaces an
                // earlier one.
                String key = "qingqiu:" + level.m_46472_().m_135782_() + ':' + site.m_128454_("Region");
                qingqiu.put(key, site);
            }
        }
        Map<String, List<TianjiRecord>> hamlets = new LinkedHashMap<>();
        for (TianjiRecord record : data.people()) {
            if (record.faction.startsWith("qingqiu:")) {
                hamlets.computeIfAbsent(record.faction, key -> new ArrayList<>()).add(record);
            }
        }
        Map<String, CompoundTag> existing = new LinkedHashMap<>();
        Set<String> names = new HashSet<>();
        for (CompoundTag old : data.factions()) {
            existing.put(old.m_128461_("Id"), old);
            names.add(old.m_128461_("Name"));
        }
        hamlets.forEach((key, members) -> {
            // The row starts from any existing row for this key, so a name generated earlier is
            // kept; a new key starts from an empty tag.
            CompoundTag faction = existing.getOrDefault(key, new CompoundTag()).m_6426_();
            faction.m_128359_("Id", key);
            // The first attempt has no suffix, and later ones use "2", "3" and so on, until the
            // JSON is unused. The prefix is one of 16 chosen by the key's hash, so two hamlets
            // hashing to the same prefix get "…" and "…2".
            if (!faction.m_128441_("Name")) {
                int tail = 0;
                String generated;
                do {
                    String suffix = tail == 0 ? "" : Integer.toString(tail + 1);
                    generated = Component.Serializer.m_130703_(Component.m_237110_(
                            "tianji.fox_faction",
                            Component.m_237115_("tianji.fox_prefix." + Math.floorMod(key.hashCode(), 16)),
                            suffix));
                    tail++;
                } while (names.contains(generated));
                faction.m_128359_("Name", generated);
                names.add(generated);
            }
            faction.m_128359_("Race", "demon");
            List<Long> ranks = new ArrayList<>();
            // Only living members, whose fallen value is below zero, are ranked. Each value is
            // realm power times one billion plus the stage capped at 99,999,999, so power 2.5 and
            // stage 3 give 2,500,000,003. The final reverse sort leaves the list in descending
            // numeric order whatever the POWER comparator does.
            members.stream()
                    .filter(member -> member.fallen < 0L)
                    .sorted(TianjiRecord.POWER)
                    .forEach(member -> ranks.add(Math.round(member.realmPower * 1_000_000_000D)
                            + Math.min(99_999_999L, member.stage)));
            ranks.sort(Comparator.reverseOrder());
            faction.m_128428_("Ranks", ranks);
            faction.m_128359_("Detail", Component.Serializer.m_130703_(
                    Component.m_237110_("tianji.members", ranks.size())));
            CompoundTag site = qingqiu.get(key);
            // The recipient is cleared on every refresh, so a dead elder or a vanished site never
            // keeps it.
            faction.m_128473_("Recipient");
            if (site != null) {
                faction.m_128356_("Position", site.m_128454_("Core"));
                // The first living elder of the settlement receives the faction's rewards.
                for (Tag value : site.m_128437_("Members", 10)) {
                    CompoundTag plan = (CompoundTag) value;
                    TianjiRecord member = plan.m_128403_("Id") ? data.person(plan.m_128342_("Id")) : null;
                    if (plan.m_128461_("Role").equals("ELDER") && member != null && member.fallen < 0L) {
                        faction.m_128362_("Recipient", member.id);
                        break;
                    }
                }
            }
            data.faction(key, faction);
        });
        // Qingqiu factions without recorded members lose their ranks and recipient.
        for (CompoundTag old : data.factions()) {
            if (old.m_128461_("Id").startsWith("qingqiu:") && !hamlets.containsKey(old.m_128461_("Id"))) {
                old.m_128388_("Ranks", new long[0]);
                old.m_128473_("Recipient");
                data.faction(old.m_128461_("Id"), old);
            }
        }
        TianjiRewards.routeFactionRewards(server);
    }
}
