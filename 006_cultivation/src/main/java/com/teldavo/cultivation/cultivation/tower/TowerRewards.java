/*
 * Builds, stores and delivers tower floor rewards. roll produces an item list from a seed, always
 * with spirit stones and herbs scaled by floor, plus a chance of one material. That material
 * favours the player's next breakthrough needs unless the floor sits below the player's rank. A
 * reward lives in the ledger's combat record under "Reward" with a sequence number. A receipt in
 * the player's persistent data holds the last delivered sequence and its leftovers, so a reward is
 * not delivered twice and items that did not fit can still be claimed later.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

public final class TowerRewards {
    private static final String KEY = "TowerReward386";
    private TowerRewards() {}
    /**
     * Creates the PlayerPersisted compound on first use.
     */
    private static CompoundTag playerRoot(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10))
            root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
    public static long deliveredSequence(ServerPlayer player) {
        // A negative stored sequence reads as 0.
        return Math.max(0L, playerRoot(player).m_128469_(KEY).m_128454_("Sequence"));
    }
    /**
     * An empty source receipt is skipped, so it never erases the target's receipt.
     */
    public static void cloneReceipt(Player from, Player to) {
        var receipt = playerRoot(from).m_128469_(KEY);
        if (!receipt.m_128456_()) playerRoot(to).m_128365_(KEY, receipt.m_6426_());
    }
    public static ListTag save(List<ItemStack> stacks) {
        var list = new ListTag();
        for (var stack : stacks) if (!stack.m_41619_())
            list.add(stack.m_41739_(new CompoundTag()));
        return list;
    }
    public static List<ItemStack> load(ListTag list) {
        var result = new ArrayList<ItemStack>();
        // At most eight entries are read, empty stacks are dropped and counts are cut to the
        // item's max stack size.
        for (int i = 0; i < Math.min(8, list.size()); i++) {
            var stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) {
                stack.m_41764_(Math.min(stack.m_41741_(), stack.m_41613_()));
                result.add(stack);
            }
        }
        return result;
    }
    public static Item materialFor(int floor) {
        return switch (floor) {
            case 1 -> ModItems.ZHUJI_DAN.get(); case 2 -> ModItems.JIEDAN_PILL.get();
            case 3 -> ModItems.NASCENT_BREAKTHROUGH_PILL.get(); case 4 -> ModItems.QUESTION_HEART_PILL.get();
            case 5 -> ModItems.VOID_CRYSTAL.get(); case 6 -> ModItems.DHARMA_BONE.get();
            case 7 -> ModItems.DAO_TRACE.get();
            // Floors 8 and 9 share a material, and any floor outside 1..9 throws.
            case 8, 9 -> ModItems.TRIBULATION_STONE.get(); default -> throw new IllegalArgumentException("floor");
        };
    }
    public static List<Item> preferred(CultivationData data, int floor) {
        var result = new ArrayList<Item>();
        // Returns no preferences when the player's rank score exceeds the score of the floor's
        // enemy realm, taken at layer 3. The player's qi layer counts only in Qi Refining.
        if (TianjiCultivationRank.score(data.getRealm(), data.getLooseImmortalTribulations(),
                data.getRealm() == Realm.QI_REFINING
                        ? data.getQiLayer() : 0L) > TianjiCultivationRank.score(
                TowerEnemyRules.realm(floor, false), 0, 3L))
            return result;
        if (data.getRealm() == Realm.QI_REFINING && floor >= 1) {
            // Above layer 13 the choices are the two gathering pills. Otherwise they are the
            // foundation requirements for the player's dao, using HUMAN when none is set.
            if (data.getQiLayer() > 13) {
                result.add(ModItems.QI_GATHERING_PILL.get());
                result.add(ModItems.ETERNAL_QI_GATHERING_PILL.get());
            } else for (var requirement : CultivationProgressionRules.foundationRequirements(
                    data.getFoundationDao() == FoundationDao.NONE
                            ? FoundationDao.HUMAN : data.getFoundationDao()))
                result.add(requirement.item());
        } else if (data.getRealm() == Realm.FOUNDATION_BUILDING
                && floor >= 2) {
            // A missing golden core dao is treated as HUMAN, while the foundation dao is passed as
            // stored.
            for (var requirement : CultivationProgressionRules.goldenCoreRequirements(
                    data.getGoldenCoreDao() == GoldenCoreDao.NONE
                            ? GoldenCoreDao.HUMAN : data.getGoldenCoreDao(),
                    data.getFoundationDao())) result.add(requirement.item());
        } else if (data.getRealm().ordinal() >= 3 && data.getRealm().ordinal() <= 8
                && floor >= data.getRealm().ordinal()) {
            // The data is copied through NBT so that forcing PEAK does not alter the player's own
            // data. The copy is then asked which item admission at peak would require.
            var copy = new CultivationData(); copy.deserializeNBT(data.serializeNBT());
            copy.setSubStage(SubStage.PEAK);
            var item = BreakthroughAdmission.requirementItem(copy);
            if (item != null) result.add(item);
        }
        return result;
    }
    /**
     * Preferred choices raise the material chance from 12% to 30%.
     */
    public static double materialChance(boolean preferred) { return preferred ? 0.30D : 0.12D; }
    public static ListTag roll(CultivationData data, int floor, long seed) {
        var random = RandomSource.m_216335_(seed); var result = new ArrayList<ItemStack>();
        // Floor 4 gives 10 low spirit stones and 2 herbs. Floor 7 gives 3 mid spirit stones and 3
        // herbs, and floor 9 gives 4 of each.
        result.add(new ItemStack(floor >= 7 ? ModItems.MID_SPIRIT_STONE.get()
                : ModItems.LOW_SPIRIT_STONE.get(), floor >= 7 ? 1 + floor / 3 : 2 + floor * 2));
        result.add(new ItemStack(ModItems.HERB.get(), 1 + floor / 3));
        var choices = preferred(data, floor);
        // The random draws come in a fixed order, first the chance and then the index, so the same
        // seed and data always give the same list. With no preferences the fallback is
        // materialFor(floor).
        if (random.m_188500_() < materialChance(!choices.isEmpty())) result.add(new ItemStack(choices.isEmpty()
                ? materialFor(floor) : choices.get(random.m_188503_(choices.size()))));
        return save(result);
    }
    public static ListTag remaining(ServerPlayer player, CompoundTag record) {
        var reward = record.m_128469_("Reward"); long seq = reward.m_128454_("Sequence");
        var receipt = playerRoot(player).m_128469_(KEY); long last = receipt.m_128454_("Sequence");
        // A non-positive or stale sequence gives nothing. An equal sequence gives the receipt's
        // leftovers, and a newer one gives the full reward list.
        if (seq <= 0 || seq < last) return new ListTag();
        return (seq == last ? receipt : reward).m_128437_("Items", 10).m_6426_();
    }
    public static boolean pending(CompoundTag record) {
        return !record.m_128469_("Reward").m_128437_("Items", 10).isEmpty();
    }
    public static boolean claim(ServerPlayer player) {
        var ledger = TowerRuntime.ledger(player.f_8924_);
        // Fails when the combat schema is unknown, when the player fails either entity check, or
        // when the cultivation data is in soul state.
        if (!ledger.knownCombatSchema() || !player.m_6084_() || player.m_213877_()
                || CultivationCapability.get(player).map(CultivationData::isSoulState).orElse(false))
            return false;
        var record = ledger.combat(player.m_20148_()); var reward = record.m_128469_("Reward");
        long seq = reward.m_128454_("Sequence"); if (seq <= 0 || !pending(record)) return false;
        var receipt = playerRoot(player).m_128469_(KEY); long last = receipt.m_128454_("Sequence");
        // A stale sequence delivers nothing, but the record's items are still overwritten below,
        // which clears the pending reward.
        var items = seq < last ? new ArrayList<ItemStack>() : load((seq == last ? receipt : reward)
                .m_128437_("Items", 10));
        var handler = new PlayerMainInvWrapper(player.m_150109_());
        var left = new ArrayList<ItemStack>();
        for (var stack : items) {
            // Whatever cannot be stacked into the main inventory is kept as leftover.
            var remainder = ItemHandlerHelper.insertItemStacked(handler, stack, false);
            if (!remainder.m_41619_()) left.add(remainder);
        }
        // Example: with seq 5 and last 4, the full reward is inserted and the receipt becomes 5
        // with the leftovers. The next claim then sees seq equal to last and reads those
        // leftovers.
        if (seq >= last) {
            var newReceipt = new CompoundTag(); newReceipt.m_128356_("Sequence", seq);
            newReceipt.m_128365_("Items", save(left)); playerRoot(player).m_128365_(KEY, newReceipt);
        }
        // The record keeps only the leftovers, so pending turns false once everything fits.
        reward.m_128365_("Items", save(left)); record.m_128365_("Reward", reward);
        ledger.combat(player.m_20148_(), record); player.m_150109_().m_6596_();
        player.f_36096_.m_38946_(); TowerRuntime.message(player, left.isEmpty() ? "reward_claimed" : "reward_full");
        return true;
    }
}
