/*
 * Runs the endless floor as a chain of waves that share one chain UUID, each wave being a fight
 * tag with Floor 10. first builds wave 1 at a rank taken from the player's cultivation. settle
 * pays out a won wave, records the best wave and builds the next wave under Next387. prepareNext
 * swaps that pending wave in once its delay has passed and its prize fits, with merge refusing any
 * payout that needs more than eight stacks. snapshot copies the resulting state into a display
 * tag.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

public final class TowerEndless {
    /**
     * Sub-tag of the tower root that holds the endless history, Schema and Best.
     */
    private static final String KEY = "Endless387";
    /**
     * Ordered ladder of enemy ranks; a rank is an index into this list, so it runs from 0 to 11.
     */
    private static final List<Realm> RANKS = List.of(Realm.TRUE_IMMORTAL, Realm.EARTH_IMMORTAL,
            Realm.CELESTIAL_IMMORTAL, Realm.PERFECTED_IMMORTAL, Realm.MYSTIC_IMMORTAL, Realm.GOLDEN_IMMORTAL,
            Realm.TAIYI_GOLDEN_IMMORTAL, Realm.DALUO_GOLDEN_IMMORTAL, Realm.QUASI_SAINT, Realm.SAINT,
            Realm.DAO_ANCESTOR, Realm.GREAT_DAO_SAINT);

    private TowerEndless() {}

    /**
     * Accepts a history whose Schema is at most 1; settle refuses and prepareNext aborts on
     * anything newer.
     */
    public static boolean known(CompoundTag root) {
        return root.m_128469_(KEY).m_128451_("Schema") <= 1;
    }

    /**
     * Floor 10 is what fight writes, so this separates endless waves from the numbered floors.
     */
    public static boolean isEndless(CompoundTag tag) {
        return tag.m_128451_("Floor") == 10;
    }

    public static int maximumRank() {
        return RANKS.size() - 1;
    }

    public static Realm realm(int rank) {
        // Clamps before indexing: rank -1 gives TRUE_IMMORTAL and rank 20 gives GREAT_DAO_SAINT.
        return RANKS.get(Math.max(0, Math.min(maximumRank(), rank)));
    }

    /**
     * Scores the player with the Qi layer in QI_REFINING and the sub-stage ordinal otherwise. It
     * then picks the first ladder rank whose score at zero tribulations and zero stage reaches
     * that score; a player above every entry starts at the top rank.
     */
    public static int initialRank(CultivationData data) {
        double score = TianjiCultivationRank.score(data.getRealm(), data.getLooseImmortalTribulations(),
                data.getRealm() == Realm.QI_REFINING ? data.getQiLayer() : data.getSubStage().ordinal());
        for (int i = 0; i < RANKS.size(); i++) {
            if (TianjiCultivationRank.score(RANKS.get(i), 0, 0L) >= score) return i;
        }
        return maximumRank();
    }

    /**
     * Uses the low bit of the mixed chain bits and wave number, so the step is 2 or 3 and is the
     * same for the same chain and wave.
     */
    public static int step(UUID chain, long wave) {
        return 2 + (int) (mix(chain.getLeastSignificantBits() ^ wave) & 1L);
    }

    /**
     * Shifts and multiplies so the low bit that step reads depends on every input bit.
     */
    private static long mix(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        return x;
    }

    /**
     * The step is clamped to 2 or 3 and the result is capped: rank 4 with step 0 gives 6, and rank
     * 10 with step 3 gives 11.
     */
    public static int nextRank(int rank, int step) {
        return (int) Math.min(maximumRank(), Math.max(0L, rank) + Math.max(2, Math.min(3, step)));
    }

    public static long best(CompoundTag root) {
        return Math.max(0L, root.m_128469_(KEY).m_128454_("Best"));
    }

    public static CompoundTag first(ServerPlayer player, UUID session) {
        return fight(player, session, UUID.randomUUID(), 1L,
                initialRank(CultivationCapability.get(player).orElseThrow()));
    }

    private static CompoundTag fight(ServerPlayer player, UUID session, UUID chain, long wave, int rank) {
        // A name-based UUID of chain and wave, so a given wave of a chain always gets the same id;
        // its low bits are passed to the prize roll.
        UUID id = UUID.nameUUIDFromBytes((chain + ":" + wave).getBytes(StandardCharsets.UTF_8));
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128362_("Session", session);
        tag.m_128362_("Chain387", chain);
        tag.m_128356_("Wave387", wave);
        tag.m_128405_("Rank387", rank);
        // The step is stored with the wave, so settle's nextRank uses the same value that snapshot
        // shows.
        tag.m_128405_("Step387", step(chain, wave));
        tag.m_128405_("Floor", 10);
        // settle only pays out a fight whose Count is 1.
        tag.m_128405_("Count", 1);
        tag.m_128405_("Stage", 0);
        tag.m_128359_("Phase", "preparing");
        tag.m_128405_("Born", player.f_8924_.m_129921_());
        tag.m_128365_("Enemies", new ListTag());
        // The prize is rolled when the wave is built, so prepareNext can test whether it fits
        // before the wave starts.
        tag.m_128365_("Prize", TowerRewards.roll(CultivationCapability.get(player).orElseThrow(),
                9, id.getLeastSignificantBits()));
        return tag;
    }

    /**
     * Each incoming stack first tops up held stacks of the same item to their size limit, and any
     * remainder becomes a new stack. For example, 10 of an item already held at 60 with limit 64
     * moves 4 and adds a stack of 6. The method returns null as soon as a ninth stack would be
     * needed.
     */
    public static ListTag merge(ListTag current, ListTag addition) {
        List<ItemStack> stacks = TowerRewards.load(current);
        for (ItemStack source : TowerRewards.load(addition)) {
            ItemStack left = source.m_41777_();
            for (ItemStack stack : stacks) {
                if (!ItemStack.m_150942_(stack, left)) continue;
                int moved = Math.min(left.m_41613_(), stack.m_41741_() - stack.m_41613_());
                stack.m_41769_(moved);
                left.m_41774_(moved);
                if (left.m_41619_()) break;
            }
            if (!left.m_41619_()) {
                if (stacks.size() >= 8) return null;
                stacks.add(left);
            }
        }
        return TowerRewards.save(stacks);
    }

    /**
     * Every refusal returns false before the root is written, so a failed payout leaves no partial
     * state and can be tried again.
     */
    public static boolean settle(ServerPlayer player, CompoundTag root) {
        CompoundTag fightTag = root.m_128469_("Fight");
        long wave = fightTag.m_128454_("Wave387");
        if (!known(root) || !fightTag.m_128403_("Chain387") || wave < 1
                || fightTag.m_128451_("Count") != 1) return false;
        // Continues past both the stored and the delivered sequence, so no reward reuses a number.
        long previous = Math.max(root.m_128454_("Sequence"),
                TowerRewards.deliveredSequence(player));
        // Stops before previous + 1 would overflow.
        if (previous == Long.MAX_VALUE) return false;
        ListTag items = merge(TowerRewards.remaining(player, root), fightTag.m_128437_("Prize", 10));
        if (items == null) return false;
        CompoundTag reward = new CompoundTag();
        reward.m_128356_("Sequence", previous + 1);
        reward.m_128362_("Fight", fightTag.m_128342_("Id"));
        reward.m_128365_("Items", items);
        root.m_128356_("Sequence", previous + 1);
        root.m_128365_("Reward", reward);
        CompoundTag history = root.m_128469_(KEY);
        history.m_128405_("Schema", 1);
        history.m_128356_("Best", Math.max(best(root), wave));
        root.m_128365_(KEY, history);
        // Only wave Long.MAX_VALUE ends the chain. Any other wave waits 100 server counts before
        // prepareNext continues.
        fightTag.m_128359_("Phase", wave == Long.MAX_VALUE ? "complete" : "intermission");
        fightTag.m_128405_("NextAt387", player.f_8924_.m_129921_() + 100);
        if (wave < Long.MAX_VALUE) {
            CompoundTag next = fight(player, fightTag.m_128342_("Session"),
                    fightTag.m_128342_("Chain387"), wave + 1,
                    nextRank(fightTag.m_128451_("Rank387"), fightTag.m_128451_("Step387")));
            fightTag.m_128365_("Next387", next);
        }
        root.m_128365_("Fight", fightTag);
        // The ledger and sect reputation are written only after the root holds the reward, the
        // history and Next387.
        TowerRuntime.ledger(player.f_8924_).combat(player.m_20148_(), root);
        SectSavedData.get(player.f_8924_).recordTowerReputation(player, root);
        player.m_21153_(player.m_21233_());
        CultivationCapability.get(player).ifPresent(data -> {
            data.setCurrentQi(data.getMaxQi());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncCultivationDataPacket(data));
        });
        TowerRuntime.message(player, "endless_won", wave);
        return true;
    }

    /** 开始下一轮，或在奖励空间不足时进入等待态。 */
    public static boolean prepareNext(ServerPlayer player, CompoundTag root) {
        // Returns false only outside intermission and reward_wait; every other path returns true,
        // including while NextAt387 is still ahead.
        CompoundTag fightTag = root.m_128469_("Fight");
        if (!Set.of("intermission", "reward_wait").contains(fightTag.m_128461_("Phase"))) return false;
        if (player.f_8924_.m_129921_() - fightTag.m_128451_("NextAt387") < 0) return true;
        CompoundTag next = fightTag.m_128469_("Next387");
        // The pending wave must carry an id and a chain and be exactly one wave after the current
        // one, or the run is aborted.
        if (!known(root) || !next.m_128403_("Id") || !next.m_128403_("Chain387")
                || next.m_128454_("Wave387") != fightTag.m_128454_("Wave387") + 1) {
            TowerCombat.abort(player, "fight_interrupted");
            return true;
        }
        // The fit test repeats on every call, so the run stays in reward_wait until space frees.
        // The ledger write and message happen only when that phase is first entered.
        if (merge(TowerRewards.remaining(player, root), next.m_128437_("Prize", 10)) == null) {
            if (!fightTag.m_128461_("Phase").equals("reward_wait")) {
                fightTag.m_128359_("Phase", "reward_wait");
                root.m_128365_("Fight", fightTag);
                TowerRuntime.ledger(player.f_8924_).combat(player.m_20148_(), root);
                TowerRuntime.message(player, "endless_reward_wait");
            }
            return true;
        }
        // Clears the finished wave's bodies and restamps Born, so the new wave's timing starts
        // now.
        TowerCombat.discardBodies(player, root);
        next.m_128405_("Born", player.f_8924_.m_129921_());
        root.m_128365_("Fight", next);
        TowerRuntime.ledger(player.f_8924_).combat(player.m_20148_(), root);
        return true;
    }

    public static void snapshot(ServerPlayer player, CompoundTag out, CompoundTag root) {
        CompoundTag fightTag = root.m_128469_("Fight");
        out.m_128356_("EndlessBest", best(root));
        out.m_128356_("EndlessWave", Math.max(0L, fightTag.m_128454_("Wave387")));
        // Outside a running endless fight, this previews the rank a new run would start at.
        int rank = isEndless(fightTag) && TowerCombat.running(root) ? fightTag.m_128451_("Rank387")
                : initialRank(CultivationCapability.get(player).orElseThrow());
        out.m_128359_("EndlessRealm", realm(rank).id());
        out.m_128379_("EndlessCapped", rank >= maximumRank());
        out.m_128405_("EndlessStep", fightTag.m_128451_("Step387"));
    }
}
