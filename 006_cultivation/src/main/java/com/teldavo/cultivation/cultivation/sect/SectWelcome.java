/*
 * Runs a one-time welcome gift for players who join a sect. Joining records a receipt row, a
 * once-a-second server tick assigns a nearby sect NPC as courier for each pending row, and the
 * courier's goal walks it to the player and shows a six-cell tray. Each claim moves one cell into
 * the player's inventory until every cell is empty. The receipts and couriers maps hold the same
 * CompoundTag instances, so an edit made through either one is what gets saved. Releasing a
 * courier only unassigns it and leaves the row pending, so a later tick can pick another courier.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.tianji.TianjiActionPacket;
import com.teldavo.cultivation.tianji.TianjiInteractions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

public final class SectWelcome {
    /**
     * Key in the NPC's tianji state that marks it as presenting a welcome tray; presenting() and
     * clearView() check it so they never touch other tianji states.
     */
    public static final String FLAG = "SectWelcome368";
    private final SectSavedData data;
    /**
     * Every receipt keyed by origin sect plus player UUID, kept in insertion order and saved even
     * after Done, so joined() never issues a second gift for the same pair.
     */
    private final Map<String, CompoundTag> receipts = new LinkedHashMap<>();
    /**
     * Courier NPC UUID to the row it is delivering; holds only rows that are not yet Done.
     */
    private final Map<UUID, CompoundTag> couriers = new HashMap<>();
    /**
     * Round-robin position into pendingKeys; it only grows, and floorMod keeps the index in range
     * even after int overflow.
     */
    private int cursor;
    private final List<String> pendingKeys = new ArrayList<>();

    public SectWelcome(SectSavedData data) {
        this.data = data;
    }
    public void load(CompoundTag tag) {
        receipts.clear();
        couriers.clear();
        pendingKeys.clear();
        // Rows without a Player UUID or with a blank Origin are dropped, because the key cannot be
        // built without them.
        for (Tag value : tag.m_128437_("Receipts", 10)) {
            CompoundTag row = ((CompoundTag) value).m_6426_();
            if (row.m_128403_("Player") && !row.m_128461_("Origin").isBlank()) {
                String key = row.m_128461_("Origin") + ":" + row.m_128342_("Player");
                receipts.put(key, row);
                // Rows not yet Done go back into the round-robin, and their courier link is
                // restored so busy() and the goal keep working after a reload.
                if (!row.m_128471_("Done")) pendingKeys.add(key);
                if (row.m_128403_("Courier") && !row.m_128471_("Done"))
                    couriers.put(row.m_128342_("Courier"), row);
            }
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        // Stores copies, so later edits to live rows do not change a tag that was already
        // returned.
        receipts.values().forEach(row -> rows.add(row.m_6426_()));
        tag.m_128365_("Receipts", rows);
        return tag;
    }

    public void joined(ServerPlayer player, String sect) {
        String key = sect + ":" + player.m_20148_();
        // Any existing receipt, Done or not, blocks a repeat gift for this sect and player.
        if (receipts.containsKey(key)) return;
        CompoundTag row = new CompoundTag();
        row.m_128359_("Origin", sect);
        // Home starts equal to Origin; tick() may later move it to a successor sect, while Origin
        // stays fixed as part of the key.
        row.m_128359_("Home", sect);
        row.m_128362_("Player", player.m_20148_());
        row.m_128356_("Joined", player.m_9236_().m_46467_());
        receipts.put(key, row);
        pendingKeys.add(key);
        data.m_77762_();
    }

    public boolean busy(UUID npc) {
        return couriers.containsKey(npc);
    }
    public static boolean presenting(WanderingCultivatorEntity npc) {
        return npc.tianjiState().m_128471_(FLAG);
    }
    public static boolean displaysTray(WanderingCultivatorEntity npc) {
        // A tray is shown for role 2 or while a welcome is being presented.
        return npc.tianjiState().m_128451_("Role") == 2 || presenting(npc);
    }

    public void tick(MinecraftServer server) {
        if (server.m_129921_() % 20 != 0 || receipts.isEmpty()) return;
        // Once a second, look at up to four pending receipts in round-robin order.
        for (int i = 0; i < Math.min(4, pendingKeys.size()); i++) {
            // For example, with six pending keys and cursor at 4, the four visits use indices 4,
            // 5, 0 and 1, leaving cursor at 8.
            CompoundTag row = receipts.get(pendingKeys.get(Math.floorMod(cursor++, pendingKeys.size())));
            // Retry is compared with overworld game time and is set only by a declined offer in
            // action().
            if (server.m_129783_().m_46467_() < row.m_128454_("Retry")) continue;
            ServerPlayer player = server.m_6846_().m_11259_(row.m_128342_("Player"));
            String home = data.diplomacy.successor(row.m_128461_("Home"));
            if (!home.equals(row.m_128461_("Home"))) {
                row.m_128359_("Home", home);
                data.m_77762_();
            }
            // An absent, dead or non-member player frees the courier but keeps the row pending, so
            // delivery resumes when the player qualifies again.
            if (player == null || !player.m_6084_() || !data.dashboardMember(player, home)) {
                release(server, row);
                continue;
            }
            // The page is built once; if prepare() fails, the row is tried again on a later visit.
            if (!row.m_128471_("Granted") && !prepare(row)) continue;
            if (row.m_128403_("Courier")) {
                var entity = player.m_284548_().m_8791_(row.m_128342_("Courier"));
                // A courier that still qualifies keeps the job; otherwise it is released and a new
                // one is searched for below.
                if (entity instanceof WanderingCultivatorEntity npc && eligible(npc, home, player)) continue;
                release(server, row);
            }
            for (WanderingCultivatorEntity npc : player.m_284548_().m_6443_(WanderingCultivatorEntity.class,
                    player.m_20191_().m_82400_(96), n -> n.getSectId().equals(home))) {
                // A candidate must have an empty tianji state, so an NPC already showing any other
                // tray is never taken; the first match wins.
                if (SectGovernance.manages(npc.getSectRole()) || busy(npc.m_20148_())
                        || !SectTradeTravel.eligible(data.trade, npc)
                        || !npc.tianjiState().m_128456_()
                        || !eligible(npc, home, player)) continue;
                row.m_128362_("Courier", npc.m_20148_());
                couriers.put(npc.m_20148_(), row);
                if (npc.m_5803_()) npc.m_5796_();
                // The tray is shown closed at first; DeliveryGoal switches it to offering once the
                // NPC is close.
                view(npc, row, false);
                data.m_77762_();
                break;
            }
        }
    }

    /**
     * Builds the six-cell page: a technique book, four low-tier uniform armor pieces ordered by
     * armor slot, and three low cultivation pills.
     */
    private boolean prepare(CompoundTag row) {
        String sect = row.m_128461_("Home");
        Technique main = data.mainTechniqueOf(sect);
        EquipmentSet uniform = data.npcUniformArmorSetOf(sect);
        if (!SectDashboard.validMain(main) || uniform == null) return false;
        List<SetArmorItem> armor = ForgeRegistries.ITEMS.getValues().stream()
                .filter(item -> item instanceof SetArmorItem a
                        && a.setPiece().set() == uniform && a.tier() == ItemTier.LOW)
                .map(item -> (SetArmorItem) item)
                .sorted(Comparator.comparing(a -> a.m_266204_().ordinal())).toList();
        // Requires exactly one item for each of four distinct armor slots; duplicates or gaps stop
        // the grant.
        if (armor.size() != 4 || armor.stream().map(ArmorItem::m_266204_).distinct().count() != 4) return false;
        ListTag page = new ListTag();
        page.add(item(new ItemStack(ModItems.techniqueBookItem(main))));
        armor.forEach(a -> page.add(item(new ItemStack(a))));
        page.add(item(new ItemStack(ModItems.PILL_CULTIVATION_LOW.get(), 3)));
        row.m_128365_("Page", page);
        // The random PageId is the nonce that valid() matches against each request.
        row.m_128362_("PageId", UUID.randomUUID());
        row.m_128379_("Granted", true);
        data.m_77762_();
        return true;
    }

    private static CompoundTag item(ItemStack stack) {
        CompoundTag row = new CompoundTag();
        // The stack is stored with count 1 and its real amount in Count, so claim() can lower
        // Count without rewriting the stack.
        row.m_128365_("Stack", stack.m_255036_(1).m_41739_(new CompoundTag()));
        row.m_128356_("Count", stack.m_41613_());
        return row;
    }

    private boolean eligible(WanderingCultivatorEntity npc, String home, ServerPlayer player) {
        return npc.m_6084_() && !npc.isBeastFormCombat() && !npc.isNpcSoulState()
                && data.laborMemberLiving(home, npc.m_20148_()) && npc.getSectId().equals(home)
                && npc.m_20280_(player) <= 96 * 96
                && !data.trade.busy(npc.m_20148_())
                && !data.expeditionBusy(npc.m_20148_())
                && !data.diplomacy.ordered(npc.m_20148_());
    }

    private void release(MinecraftServer server, CompoundTag row) {
        if (!row.m_128403_("Courier")) return;
        UUID id = row.m_128342_("Courier");
        couriers.remove(id);
        row.m_128473_("Courier");
        // Every level is searched, because the courier may have changed level since it was
        // assigned.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) clearView(npc);
        }
        data.m_77762_();
    }

    private static void clearView(WanderingCultivatorEntity npc) {
        // Only a welcome state is wiped, so unrelated tianji states survive a release.
        if (!presenting(npc)) return;
        npc.setTianjiState(new CompoundTag());
        npc.m_21573_().m_26573_();
    }

    private static void view(WanderingCultivatorEntity npc, CompoundTag row, boolean offering) {
        CompoundTag state = new CompoundTag();
        state.m_128379_(FLAG, true);
        state.m_128362_("Recipient", row.m_128342_("Player"));
        state.m_128362_("PageId", row.m_128342_("PageId"));
        state.m_128365_("Page", row.m_128437_("Page", 10).m_6426_());
        state.m_128379_("Offering", offering);
        // OfferAt keeps its first value while the offer stays open and resets only when a new
        // offer starts.
        if (offering) state.m_128356_("OfferAt", npc.tianjiState().m_128471_("Offering")
                ? npc.tianjiState().m_128454_("OfferAt") : npc.m_9236_().m_46467_());
        // The state is replaced only when it differs, so calling view() every tick leaves an
        // unchanged state alone.
        if (!state.equals(npc.tianjiState())) npc.setTianjiState(state);
    }

    public boolean valid(ServerPlayer player, WanderingCultivatorEntity npc, UUID nonce) {
        CompoundTag row = couriers.get(npc.m_20148_());
        return player.m_6084_() && row != null && !row.m_128471_("Done")
                && row.m_128403_("PageId") && row.m_128342_("PageId").equals(nonce)
                && row.m_128342_("Player").equals(player.m_20148_())
                && data.dashboardMember(player, row.m_128461_("Home"))
                && eligible(npc, row.m_128461_("Home"), player)
                && npc.m_20280_(player) <= 6.25 && npc.m_142582_(player)
                && npc.tianjiState().m_128471_("Offering");
    }
    public void action(ServerPlayer player, WanderingCultivatorEntity npc, TianjiActionPacket packet) {
        if (!valid(player, npc, packet.nonce())) return;
        // Action 3 declines the offer: the courier is released and the row waits 1200 ticks of
        // overworld time before it is picked again.
        if (packet.action() == 3) {
            CompoundTag row = couriers.get(npc.m_20148_());
            row.m_128356_("Retry", player.f_8924_.m_129783_().m_46467_() + 1200L);
            release(player.f_8924_, row);
        } else if (packet.action() == 2
                && packet.value() == TianjiInteractions.traySlot(player.m_146892_(), player.m_20154_(), npc))
            claim(player, npc, packet.nonce(), packet.value());
    }

    public boolean claim(ServerPlayer player, WanderingCultivatorEntity npc, UUID nonce, int slot) {
        if (!valid(player, npc, nonce) || slot < 0 || slot >= 6) return false;
        CompoundTag row = couriers.get(npc.m_20148_());
        ListTag page = row.m_128437_("Page", 10);
        if (slot >= page.size()) return false;
        CompoundTag cell = page.m_128728_(slot);
        // Count is clamped to 0 through 64, one full stack.
        int count = (int) Math.max(0, Math.min(64, cell.m_128454_("Count")));
        ItemStack stack = ItemStack.m_41712_(cell.m_128469_("Stack"));
        if (count == 0 || stack.m_41619_()) return false;
        stack.m_41764_(count);
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(
                new PlayerMainInvWrapper(player.m_150109_()), stack, false);
        // For example, with 3 pills and room for 2, the remainder is 1, so accepted is 2 and Count
        // drops to 1.
        int accepted = count - remainder.m_41613_();
        if (accepted <= 0) return false;
        cell.m_128356_("Count", count - accepted);
        data.m_77762_();
        // Pushes the inventory change to the player's open menu right away.
        player.f_36096_.m_38946_();
        view(npc, row, true);
        player.m_284548_().m_5594_(null, npc.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6f, 1f);
        // The row is Done only once every cell reaches zero; partly claimed pages stay on the
        // courier.
        if (page.stream().allMatch(value -> ((CompoundTag) value).m_128454_("Count") == 0)) {
            row.m_128379_("Done", true);
            pendingKeys.remove(row.m_128461_("Origin") + ":" + row.m_128342_("Player"));
            data.welcomeDelivered(row.m_128461_("Home"), player.m_20148_(), player.m_9236_().m_46467_());
            release(player.f_8924_, row);
        }
        return true;
    }

    /**
     * Drives the assigned courier: it runs while the NPC is presenting or holds a job, takes over
     * movement and looking, and updates every tick.
     */
    public static final class DeliveryGoal extends Goal {
        private final WanderingCultivatorEntity npc;
        public DeliveryGoal(WanderingCultivatorEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override
        public boolean m_8036_() {
            return npc.m_9236_() instanceof ServerLevel l && npc.m_5448_() == null && npc.m_6084_()
                    && !npc.isNpcSoulState() && !npc.isTradingFreeze()
                    && !npc.isSiegeHomeRoutineSuppressed() && !npc.isCombatActionSuppressedByControl()
                    && !npc.isSectPerformanceActive()
                    && (SectWelcome.presenting(npc)
                    || SectSavedData.get(l).welcome.busy(npc.m_20148_()));
        }
        @Override
        public boolean m_8045_() {
            return m_8036_();
        }
        @Override
        public void m_8056_() {
            if (npc.m_5803_()) npc.m_5796_();
        }
        @Override
        public boolean m_183429_() {
            return true;
        }
        @Override
        public void m_8037_() {
            if (!(npc.m_9236_() instanceof ServerLevel level)) return;
            SectWelcome service = SectSavedData.get(level).welcome;
            CompoundTag row = service.couriers.get(npc.m_20148_());
            // The job is gone, for example after a release, so any leftover tray is cleared.
            if (row == null) {
                clearView(npc);
                return;
            }
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(row.m_128342_("Player"));
            // A courier whose player is offline, in another level or out of range drops the job so
            // tick() can assign another.
            if (player == null || player.m_9236_() != level
                    || !service.eligible(npc, row.m_128461_("Home"), player)) {
                service.release(level.m_7654_(), row);
                return;
            }
            // While the NPC is fighting or held by other control, the tray stays shown but closed,
            // so claims fail through valid().
            if (npc.m_5448_() != null || npc.isCombatActionSuppressedByControl()
                    || npc.isSectPerformanceActive()) {
                view(npc, row, false);
                return;
            }
            boolean close = npc.m_20280_(player) <= 6.25 && npc.m_142582_(player);
            npc.m_21563_().m_24960_(player, 30, 30);
            if (close) npc.m_21573_().m_26573_();
            else if (npc.f_19797_ % 20 == 0
                    && SectLabor.loadedHalo(level, player.m_20183_(), 4))
                npc.navigateToResidentBlock(player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), 1.05);
            // Offering follows closeness, so the tray opens and closes as the distance and line of
            // sight change.
            view(npc, row, close);
        }
        @Override
        public void m_8041_() {
            // When the goal stops, only Offering is cleared and the page stays, so claims are
            // refused until the goal runs again.
            if (presenting(npc)) {
                CompoundTag n = npc.tianjiState();
                n.m_128379_("Offering", false);
                npc.setTianjiState(n);
            }
        }
    }
}
