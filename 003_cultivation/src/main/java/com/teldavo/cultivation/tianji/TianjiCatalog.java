/*
 * Builds the leaderboard rows for the Tianji boards from the saved ledger and packages them as
 * tags. rows ranks a single board: faction boards go through factionRows, the armament board uses
 * recorded items enriched with their holder's state, and the rest use personal records. projection
 * caches every board's top ten for each 100-tick window, while snapshot builds a per-viewer view
 * that includes the viewer's own position. observeEquipment feeds the armament board by tagging
 * each refinable item with a lasting identifier and recording its tier, refinement level and total
 * bonus.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

public final class TianjiCatalog {
    private TianjiCatalog() {
    }

    /**
     * One cached set of board cards, together with the time window it was built in.
     */
    private record Projection(long window, List<CompoundTag> rows) {
    }

    /**
     * Weak keys let a server that is no longer referenced drop its cache; there is one entry per
     * server.
     */
    private static final Map<MinecraftServer, Projection> PROJECTIONS = new WeakHashMap<>();

    /**
     * 各榜前十的投影，按每 100 tick 一个时间窗缓存。
     */
    public static List<CompoundTag> projection(MinecraftServer server) {
        // The window is game time divided by 100, so ticks 0 to 99 share window 0 and tick 100
        // starts window 1, which triggers a rebuild.
        long window = server.m_129783_().m_46467_() / 100L;
        Projection cached = PROJECTIONS.get(server);
        if (cached == null || cached.window != window) {
            List<CompoundTag> cards = new ArrayList<>();
            for (TianjiBoard board : TianjiBoard.values()) {
                CompoundTag card = new CompoundTag();
                card.m_128359_("Board", board.id());
                ListTag entries = new ListTag();
                List<CompoundTag> all = rows(server, board);
                // The DRAGON board starts at index 100, so its card shows ranks 101 to 110, and a
                // board with 100 or fewer rows gives it no entries.
                int offset = board == TianjiBoard.DRAGON ? 100 : 0;
                for (int i = offset; i < Math.min(offset + 10, all.size()); i++) {
                    CompoundTag row = all.get(i).m_6426_();
                    // Rank is the absolute position in the full list (index plus one), not the
                    // position within the card.
                    row.m_128405_("Rank", i + 1);
                    entries.add(row);
                }
                card.m_128365_("Entries", entries);
                cards.add(card);
            }
            cached = new Projection(window, cards);
            PROJECTIONS.put(server, cached);
        }
        return cached.rows;
    }

    public static List<CompoundTag> rows(MinecraftServer server, TianjiBoard board) {
        TianjiSavedData data = TianjiSavedData.get(server);
        // Faction boards are those that TianjiBoard.faction reports, which means FACTION and every
        // board after it.
        if (board.faction()) {
            return factionRows(data, board);
        }
        if (board == TianjiBoard.ARMAMENT) {
            // 补上主人的状态后，按品阶、加成、精炼等级降序排列，再按 Id 定序。
            return data.armaments().stream().map(row -> {
                // Rows without a Recipient, or whose recipient has no record, keep whatever holder
                // fields they already had.
                TianjiRecord owner = row.m_128403_("Recipient")
                        ? data.person(row.m_128342_("Recipient"))
                        : null;
                if (owner != null) {
                    // A non-negative fallen value marks the holder as fallen. Online is true only
                    // when looking up the holder's id returns a connected player.
                    row.m_128379_("Fallen", owner.fallen >= 0L);
                    row.m_128379_("Player", owner.player);
                    row.m_128359_("Race", owner.race);
                    row.m_128379_("Online", server.m_6846_().m_11259_(owner.id) != null);
                }
                return row;
            }).sorted(Comparator.<CompoundTag>comparingInt(row -> row.m_128451_("Tier")).reversed()
                    .thenComparing(Comparator.<CompoundTag>comparingDouble(
                            row -> row.m_128459_("Bonus")).reversed())
                    .thenComparing(Comparator.<CompoundTag>comparingInt(
                            row -> row.m_128451_("Refinement")).reversed())
                    .thenComparing(row -> row.m_128342_("Id"))).toList();
        }
        List<CompoundTag> result = new ArrayList<>();
        // Rows keep exactly the order that data.personal returns; no sorting happens here.
        for (TianjiRecord person : data.personal(board)) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", person.id);
            row.m_128359_("Name", Component.Serializer.m_130703_(person.name));
            row.m_128359_("Detail", Component.Serializer.m_130703_(person.realm));
            row.m_128359_("Race", person.race);
            row.m_128379_("Player", person.player);
            row.m_128379_("Online", server.m_6846_().m_11259_(person.id) != null);
            row.m_128379_("Fallen", person.fallen >= 0L);
            row.m_128356_("Age", data.currentAge(person));
            // The alchemy board reports alchemy rank and pill counts; every other personal board
            // reports refining rank and artifact counts.
            row.m_128405_("CraftRank", board == TianjiBoard.ALCHEMY ? person.alchemyRank : person.refiningRank);
            row.m_128388_("Crafted", board == TianjiBoard.ALCHEMY ? person.pills : person.artifacts);
            // 丹道与炼器榜的详情为阶位与累计产出总数。
            if (board == TianjiBoard.ALCHEMY || board == TianjiBoard.REFINING) {
                // The stored rank must be a valid ordinal of the matching rank enum, because it
                // indexes the enum values directly.
                Component rank = board == TianjiBoard.ALCHEMY
                        ? AlchemyRank.values()[person.alchemyRank].displayName()
                        : RefiningRank.values()[person.refiningRank].displayName();
                // For example, pills of {3, 5, 2} give a total of 10, which is shown beside the
                // rank name.
                long total = Arrays.stream(board == TianjiBoard.ALCHEMY
                        ? person.pills : person.artifacts).sum();
                row.m_128359_("Detail", Component.Serializer.m_130703_(
                        Component.m_237110_("tianji.craft_detail", rank, total)));
            }
            result.add(row);
        }
        return result;
    }

    /**
     * 势力榜按 Ranks 数组逐项降序比较，较长者在前，最后按 Id 定序。
     */
    private static List<CompoundTag> factionRows(TianjiSavedData data, TianjiBoard board) {
        // FACTION maps to the empty string, which turns off the race filter so that board lists
        // factions of every race.
        String race = switch (board) {
            case IMMORTAL_SECT -> "human";
            case OTHER_BLOOD -> "half_demon";
            case DEMON_COURT -> "demon";
            default -> "";
        };
        // Factions with an empty Ranks array are dropped before sorting.
        return data.factions().stream()
                .filter(row -> row.m_128467_("Ranks").length > 0)
                .filter(row -> race.isEmpty() || race.equals(row.m_128461_("Race")))
                .sorted((a, b) -> {
                    long[] left = a.m_128467_("Ranks");
                    long[] right = b.m_128467_("Ranks");
                    // Compares ranks pairwise from the start, with the higher value first: {6}
                    // beats {5, 9}. For {5, 3} against {5, 3, 1} the shared part ties and the
                    // longer array wins. Identical arrays fall back to ascending Id.
                    for (int i = 0; i < Math.min(left.length, right.length); i++) {
                        int c = Long.compare(right[i], left[i]);
                        if (c != 0) {
                            return c;
                        }
                    }
                    int c = Integer.compare(right.length, left.length);
                    return c == 0 ? a.m_128461_("Id").compareTo(b.m_128461_("Id")) : c;
                }).toList();
    }

    public static CompoundTag snapshot(MinecraftServer server, UUID viewer, String scope, String selected) {
        CompoundTag result = new CompoundTag();
        ListTag boards = new ListTag();
        result.m_128359_("Scope", scope);
        result.m_128359_("Selected", selected);
        for (TianjiBoard board : TianjiBoard.values()) {
            // scope is either "all" or one board id, and a non-empty selected narrows the result
            // to that single board. A selected board outside the scope therefore yields no cards.
            if (!scope.equals("all") && !scope.equals(board.id())) {
                continue;
            }
            if (!selected.isEmpty() && !selected.equals(board.id())) {
                continue;
            }
            List<CompoundTag> all = rows(server, board);
            CompoundTag card = new CompoundTag();
            card.m_128359_("Board", board.id());
            int offset = board == TianjiBoard.DRAGON ? 100 : 0;
            // 总览每榜取 10 条，单榜展开取 100 条。
            int limit = selected.isEmpty() ? 10 : 100;
            ListTag entries = new ListTag();
            // As in projection, DRAGON starts at index 100, so an expanded DRAGON card covers
            // ranks 101 to 200.
            for (int i = offset; i < Math.min(offset + limit, all.size()); i++) {
                CompoundTag row = all.get(i).m_6426_();
                row.m_128405_("Rank", i + 1);
                entries.add(row);
            }
            // Self is the viewer's 1-based position in the whole board, not just the shown slice,
            // or -1 when the viewer is absent; only the first match counts.
            int self = -1;
            TianjiRecord me = TianjiSavedData.get(server).person(viewer);
            for (int i = 0; i < all.size(); i++) {
                CompoundTag row = all.get(i);
                // Ownership is checked differently per board: faction boards compare the viewer's
                // faction with the row's Id string, the armament board compares Recipient, and
                // personal boards compare Id.
                boolean own = board.faction()
                        ? me != null && me.faction.equals(row.m_128461_("Id"))
                        : board == TianjiBoard.ARMAMENT
                                ? row.m_128403_("Recipient")
                                        && row.m_128342_("Recipient").equals(viewer)
                                : row.m_128403_("Id") && row.m_128342_("Id").equals(viewer);
                if (own && self < 0) {
                    self = i + 1;
                }
            }
            card.m_128405_("Self", self);
            // Total is the full row count, including the rows before the DRAGON offset.
            card.m_128405_("Total", all.size());
            card.m_128365_("Entries", entries);
            boards.add(card);
        }
        result.m_128365_("Boards", boards);
        return result;
    }

    /**
     * 登记装备栏、玩家背包与 NPC 库存中可精炼的物品。
     */
    public static void observeEquipment(LivingEntity entity, TianjiSavedData ledger) {
        // Gathers the entity's equipment, then a player's inventory, then a CultivatorLike's
        // inventory, and examines every stack found.
        List<ItemStack> stacks = TianjiObservation.equipment(entity);
        if (entity instanceof ServerPlayer player) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                stacks.add(player.m_150109_().m_8020_(i));
            }
        }
        if (entity instanceof CultivatorLike cultivator) {
            for (int i = 0; i < cultivator.m_35311_().m_6643_(); i++) {
                stacks.add(cultivator.m_35311_().m_8020_(i));
            }
        }
        for (ItemStack stack : stacks) {
            if (!RefinementData.eligible(stack)) {
                continue;
            }
            CompoundTag itemTag = stack.m_41784_();
            // 首次登记时给物品写入固定标识。
            if (!itemTag.m_128403_("TianjiArtifact")) {
                itemTag.m_128362_("TianjiArtifact", UUID.randomUUID());
            }
            CompoundTag row = new CompoundTag();
            // The identifier written into the item's tag keys the ledger row, so repeated
            // observations of one item use the same key, with Recipient set to the entity seen
            // this time.
            row.m_128362_("Id", itemTag.m_128342_("TianjiArtifact"));
            row.m_128362_("Recipient", entity.m_20148_());
            row.m_128359_("Name", Component.Serializer.m_130703_(stack.m_41786_()));
            row.m_128359_("Detail", Component.Serializer.m_130703_(entity.m_5446_()));
            // Tier comes from the upgrade registry, falling back to the equipment's own tier, and
            // is 0 when neither gives one; otherwise the tier's ordinal is stored.
            ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
            if (tier == null && stack.m_41720_() instanceof TreasureEquipment equipment) {
                tier = equipment.equipmentTier();
            }
            row.m_128405_("Tier", tier == null ? 0 : tier.ordinal());
            row.m_128405_("Refinement", RefinementData.level(stack));
            double bonus = 0.0D;
            // Bonus adds up every refinement bonus value and the size of every attribute modifier
            // on every slot. For example, modifiers of +4 and -2 add 6.
            for (RefinementBonus refinementBonus : RefinementBonus.values()) {
                bonus += RefinementData.value(stack, refinementBonus);
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                for (AttributeModifier modifier : stack.m_41638_(slot).values()) {
                    // 负面属性也按绝对值计入。
                    bonus += Math.abs(modifier.m_22218_());
                }
            }
            row.m_128347_("Bonus", bonus);
            ledger.armament(itemTag.m_128342_("TianjiArtifact"), row);
        }
    }
}
