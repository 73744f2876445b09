/*
 * Keeps a garden account for each sect and herbal site in an NBT root, and moves those accounts
 * forward in two ways: a worker calls tend, or an unstaffed cycle runs from tick. Each tick picks
 * one site key per sect in round-robin order, throttles it by the account's "Last" tick, then,
 * inside a serialized treasury mutation, does one of: finish a held seed, deposit pending items,
 * grow or harvest one crop, or take one seed from storage to plant. Harvests go through
 * harvestEvent, which posts a Forge break event with a fake player while the static permit is set,
 * so permitsHarvest can recognise the gardener's own break. Only root is saved; cursors and tended
 * are rebuilt at runtime and cleared on load.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.item.SpiritSeedItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.items.IItemHandler;

/** Budgeted herbal garden care with fair round-robin cursors. */
public final class SectGardenCare {
    /**
     * root is nested as "Sects" → sect id → site key → account. An account holds Seed, Field,
     * Pending, Cursor, Last, Status and the Harvests, Plantings and Stored counters.
     */
    private final SectSavedData data; private CompoundTag root = new CompoundTag();
    /**
     * Round-robin position per sect over its site key list. The value may exceed the list size
     * because tick wraps it with floorMod.
     */
    private final Map<String, Integer> cursors = new HashMap<>();
    /**
     * Last tend tick for each crop position, per level. Weak keys let a discarded level drop its
     * map.
     */
    private final Map<ServerLevel, Map<BlockPos, Long>> tended = new WeakHashMap<>();
    private record HarvestPermit(ServerLevel level, BlockPos pos, Entity actor, SectSavedData data, String sect, SectFacilities.Site site, WanderingCultivatorEntity worker) {}
    /**
     * Set only for the span of harvestEvent and restored in its finally block, so a nested harvest
     * sees its own permit and the outer one returns afterwards.
     */
    private static HarvestPermit permit;
    public SectGardenCare(SectSavedData data) { this.data = data; }
    /**
     * Besides copying the tag, clears both transient maps, so rotation restarts at index 0 and
     * tend cooldowns reset.
     */
    public void load(CompoundTag value) { root = value.m_6426_(); cursors.clear(); tended.clear(); }
    public CompoundTag save() { root.m_128405_("Schema", 1); return root.m_6426_(); }
    /**
     * Creates an empty compound when the key is absent or not a compound (type 10). Callers
     * therefore always get a child they can write into, which is how gardens and account edit root
     * in place.
     */
    private static CompoundTag child(CompoundTag parent, String key) { if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag()); return parent.m_128469_(key); }
    private CompoundTag gardens(String sect) { return child(child(root, "Sects"), sect); }
    private CompoundTag account(String sect, String site) { return child(gardens(sect), site); }
    boolean canAnnex(String defeated, String attacker) { return SectConquestLedger.compatible(root, defeated, attacker); }
    /**
     * Drops both cursors so the next tick starts at index 0 over the merged key set.
     */
    void annex(String defeated, String attacker) { SectConquestLedger.move(root, defeated, attacker); cursors.remove(defeated); cursors.remove(attacker); }
    /**
     * Before the ledger retires the sect, hands each site's held Seed and every Pending stack to
     * the trade's conquest cargo so those items are not discarded with the accounts.
     */
    void retire(String defeated) { CompoundTag sites = root.m_128469_("Sects").m_128469_(defeated); for (String site : sites.m_128431_()) { CompoundTag tag = sites.m_128469_(site); data.trade.retainConquestCargo(defeated, ItemStack.m_41712_(tag.m_128469_("Seed"))); for (var item : tag.m_128437_("Pending", 10)) data.trade.retainConquestCargo(defeated, ItemStack.m_41712_((CompoundTag) item)); } SectConquestLedger.retire(root, defeated); cursors.remove(defeated); }

    /** Work interval in ticks: 20 at skill level zero down to 10 at level five. */
    public static int workerInterval(int skillLevel) { return 20 - 2 * Math.max(0, Math.min(5, skillLevel)); }

    /**
     * True only when pos lies inside the sect's labor area and its territory owner is either unset
     * (empty string) or this same sect.
     */
    private boolean territory(ServerLevel level, String sectId, BlockPos pos) {
        String owner = data.territoryOwner(level.m_46472_().m_135782_().toString(), pos);
        return data.laborInside(level, sectId, pos) && (owner.isEmpty() || owner.equals(sectId));
    }

    /**
     * The field and the block above it, where the crop grows, must both pass the territory test.
     * The field block itself must be a SpiritFieldBlock and a radius-2 halo around it must be
     * loaded.
     */
    private boolean valid(ServerLevel level, String sectId, SectFacilities.Site site, BlockPos field) {
        return site != null && site.department() == SectDepartmentType.HERBAL && site.contains(field)
                && SectLabor.loadedHalo(level, field, 2) && territory(level, sectId, field) && territory(level, sectId, field.m_7494_())
                && data.facilities.workable(level, sectId, site)
                && level.m_8055_(field).m_60734_() instanceof SpiritFieldBlock;
    }

    /**
     * Accepts a break only when it matches the active permit: the same level instance, the same
     * actor reference and the same position. A worker-backed permit then rechecks that the worker
     * is alive, assigned to HERBAL, allowed to work and allowed to build. A site-backed permit
     * requires a valid field and no assigned workers.
     */
    public static boolean permitsHarvest(ServerLevel level, BlockPos pos, Entity actor) {
        HarvestPermit held = permit;
        if (held == null || held.level != level || held.actor != actor || !held.pos.equals(pos)
                || !level.m_7654_().m_18695_()) return false;
        if (SectHerbalLabor.fieldCrop(level.m_8055_(pos).m_60734_()) == null) return false;
        if (held.worker != null) {
            return held.worker.m_6084_() && held.data.laborDepartment(held.worker) == SectDepartmentType.HERBAL
                    && held.data.facilities.allowsWork(level, held.sect, held.worker.m_20148_(), pos.m_7495_())
                    && held.data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), pos, held.worker);
        }
        // The crop sits one block above its field, so the field is pos.below.
        return held.data.gardenCare.valid(level, held.sect, held.site, pos.m_7495_()) && !held.data.gardenHasWorkers(held.sect, held.site.key());
    }

    /**
     * Returns true only when no listener cancels the event and the block is still exactly the
     * expected state afterwards. A listener that alters the block therefore also blocks the
     * harvest.
     */
    static boolean harvestEvent(ServerLevel level, SectSavedData data, String sect,
            SectFacilities.Site site, WanderingCultivatorEntity worker, BlockPos pos,
            BlockState expected) {
        if (worker != null && !data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), pos, worker)) return false;
        // Without a worker, the UUID is derived by name from sect and site key, so a given garden
        // always breaks blocks under the same fake-player identity.
        UUID id = worker != null ? worker.m_20148_() : UUID.nameUUIDFromBytes(("sect-garden:" + sect + ":"
                + site.key()).getBytes(StandardCharsets.UTF_8));
        FakePlayer actor = FakePlayerFactory.get(level, new GameProfile(id, "SectGardener"));
        actor.m_146884_(worker != null ? worker.m_20182_() : Vec3.m_82512_(pos));
        // The previous permit is kept so the finally block can restore it even if posting throws.
        HarvestPermit old = permit; permit = new HarvestPermit(level, pos, actor, data, sect, site, worker);
        try { return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, expected, actor)) && level.m_8055_(pos) == expected; }
        finally { permit = old; }
    }
    /**
     * Grows a non-mature crop above field by 1 + the worker's herbal skill pulses. The worker must
     * be within 3 blocks (squared distance 9) of the crop centre. Returns false without side
     * effects whenever any check fails.
     */
    public boolean tend(WanderingCultivatorEntity worker, ServerLevel level, BlockPos field) {
        SectFacilities.Site site = data.facilities.at(level, worker.getSectId(), field); BlockPos crop = field.m_7494_();
        if (!valid(level, worker.getSectId(), site, field)
                || !data.facilities.allowsWork(level, worker.getSectId(), worker.m_20148_(), field)
                || !data.territoryAllowsBuild(level.m_46472_().m_135782_().toString(), crop, worker)
                || worker.m_20238_(Vec3.m_82512_(crop)) > 9.0) return false;
        // Mature crops are rejected here. Harvesting is done only by tick.
        var state = level.m_8055_(crop); if (!(SectHerbalLabor.fieldCrop(state.m_60734_()) instanceof CropBlock plant) || plant.m_52307_(state)) return false;
        Map<BlockPos, Long> times = tended.computeIfAbsent(level, ignored -> new HashMap<>()); long now = level.m_46467_();
        // A per-crop cooldown of 100 ticks. If last is ahead of now, the cooldown is ignored
        // rather than blocking for a long time.
        Long last = times.get(crop); if (last != null && now >= last && now - last < 100L) return false;
        // At 8,192 entries, prunes expired and future-dated entries. If the map is still full and
        // this crop is new, the tend is refused instead of growing the map further.
        if (times.size() >= 8_192) times.entrySet().removeIf(entry -> now < entry.getValue() || now - entry.getValue() >= 100L);
        if (times.size() >= 8_192 && !times.containsKey(crop)) return false;
        times.put(crop, now);
        // Example: herbal skill 3 gives 4 pulses.
        int growthPulses = 1 + data.workSkills.level(worker.m_20148_(), SectWorkSkills.Skill.HERBAL);
        for (int i = 0; i < growthPulses; i++) {
            var nextState = level.m_8055_(crop);
            // Stops early once the block is no longer the same crop or has matured.
            if (nextState.m_60734_() != plant || plant.m_52307_(nextState)) break;
            SpiritPlantCropBlock.growWithoutLightOnSpiritField(
                    plant, nextState, level, crop, level.f_46441_);
        }
        // The swing and the work credit happen only after growth actually ran.
        worker.m_21011_(InteractionHand.MAIN_HAND, true);
        data.workSkills.markWork(worker);
        return true;
    }

    public void tick(ServerLevel level, String sectId) {
        var sites = data.facilities.sites(level, sectId).stream()
                .filter(site -> site.department() == SectDepartmentType.HERBAL).toList();
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (var site : sites) keys.add(site.key());
        CompoundTag all = gardens(sectId);
        // Keys for sites that no longer exist stay in the rotation while they still hold a seed or
        // pending items, so those items can still be planted or returned. Live sites come first
        // because the set keeps insertion order.
        for (String key : all.m_128431_()) if (pending(all.m_128469_(key)) > 0 || all.m_128469_(key).m_128441_("Seed")) keys.add(key);
        if (keys.isEmpty()) return;
        ArrayList<String> keyList = new ArrayList<>(keys);
        // Example: a stored cursor of 7 with 3 keys gives index 1, and 2 is stored for the next
        // tick.
        int index = Math.floorMod(cursors.getOrDefault(sectId, 0), keyList.size()); cursors.put(sectId, index + 1);
        String siteKey = keyList.get(index); CompoundTag account = account(sectId, siteKey); long now = level.m_46467_();
        long last = account.m_128454_("Last"); SectFacilities.Site site = sites.stream().filter(s -> s.key().equals(siteKey)).findFirst().orElse(null);
        // An orphaned key (no live site) waits 100 ticks. A live site scales 100 ticks by its
        // facility speed percentage.
        int accountInterval = site == null ? 100 : SectFacilities.scaled(100, SectFacilities.speedPercentAt(data.facilities.level(level, sectId, site)));
        // Last is written before the mutation runs, even when it ends up doing nothing. Each
        // account therefore acts at most once per interval.
        if (account.m_128441_("Last") && now >= last && now - last < accountInterval) return;
        account.m_128356_("Last", now); data.m_77762_();
        SectTreasuryHandler.runSerializedAuthorityMutation(level, data, sectId, () -> {
            // A held seed is resolved before pending items, and both before any new work. An
            // account holds at most one seed and one pending batch at a time.
            if (account.m_128441_("Seed")) { finishSeed(level, sectId, site, account); return true; }
            if (pending(account) > 0) { deposit(level, sectId, account); return true; }
            if (site == null || !data.facilities.workable(level, sectId, site)) {
                account.m_128359_("Status", "inactive"); return false;
            }
            if (data.gardenStaffed(sectId, site)) {
                account.m_128359_("Status", "staffed"); return false;
            }
            List<BlockPos> fields = SectLaborSites.fields(level, sectId).stream().filter(site::contains).toList();
            if (fields.isEmpty()) { account.m_128359_("Status", "no_fields"); return false; }
            // Each account keeps its own field cursor and scans at most 32 fields per run.
            int cursor = Math.floorMod(account.m_128451_("Cursor"), fields.size());
            for (int i = 0; i < Math.min(32, fields.size()); i++) {
                BlockPos field = fields.get((cursor + i) % fields.size());
                if (!valid(level, sectId, site, field)) continue;
                // The cursor moves past the field being acted on, so the next run starts at the
                // following field.
                account.m_128405_("Cursor", cursor + i + 1); BlockPos crop = field.m_7494_();
                var state = level.m_8055_(crop); var plant = SectHerbalLabor.fieldCrop(state.m_60734_());
                if (plant instanceof CropBlock crop2) {
                    if (!crop2.m_52307_(state)) {
                        SpiritPlantCropBlock.growWithoutLightOnSpiritField(
                                crop2, state, level, crop, level.f_46441_);
                        account.m_128359_("Status", "growing");
                        return true;
                    }
                    if (!harvestEvent(level, data, sectId, site, null, crop, state)) {
                        account.m_128359_("Status", "protected"); return false;
                    }
                    List<ItemStack> drops = Block.m_49869_(state, level, crop, null);
                    // Over 16 drops, or a failed replacement with air, ends the run with no status
                    // change. In the first case the crop is left standing.
                    if (drops.size() > 16 || !level.m_7731_(crop, Blocks.f_50016_.m_49966_(), 3))
                        return false;
                    ListTag values = new ListTag();
                    // Empty stacks are skipped. Pending can be overwritten here because the
                    // earlier branch returns whenever it holds any items.
                    for (var stack : drops) if (!stack.m_41619_()) values.add(stack.m_41739_(new CompoundTag()));
                    account.m_128365_("Pending", values); account.m_128356_("Harvests", account.m_128454_("Harvests") + 1L);
                    account.m_128359_("Status", "harvested"); data.m_77762_();
                    return true;
                }
                // An empty block above the field means a planting attempt.
                if (state.m_60795_()) {
                    List<IItemHandler> stocks = data.laborStorage(level, sectId);
                    // chooseSeed picks one seed item. The slot loop then rechecks every candidate
                    // because any slot may hold a different or unplantable stack.
                    Item selected = SectHerbalLabor.chooseSeed(level, stocks, fields,
                            seed -> SectHerbalLabor.fieldCrop(seed.m_40614_()) != null
                                    && seed.plantingState().m_60710_(level, crop));
                    for (IItemHandler stock : stocks) for (int slot : SectStock.slots(stock)) {
                        ItemStack candidate = stock.getStackInSlot(slot); Item candidateItem = candidate.m_41720_();
                        if (selected == null || !candidate.m_150930_(selected) || !(candidateItem instanceof SpiritSeedItem seed)
                                || SectHerbalLabor.fieldCrop(seed.m_40614_()) == null
                                || !seed.plantingState().m_60710_(level, crop)) continue;
                        // A real extraction of one item. A slot that yields nothing is skipped.
                        ItemStack taken = stock.extractItem(slot, 1, false); if (taken.m_41619_()) continue;
                        // The seed is recorded in the account before planting, so if finishSeed
                        // cannot plant it, the seed goes to Pending instead of being lost.
                        account.m_128365_("Seed", taken.m_41739_(new CompoundTag()));
                        account.m_128356_("Field", field.m_121878_()); data.m_77762_();
                        finishSeed(level, sectId, site, account);
                        return true;
                    }
                    account.m_128359_("Status", data.workforceTreasuryAwake(level, sectId)
                            ? "seeds_missing" : "storage_sleeping");
                    return false;
                }
            }
            // None of the scanned fields led to any action; the next run starts 32 fields further
            // on. Fields holding a non-crop, non-empty block also end up here.
            account.m_128405_("Cursor", cursor + 32); account.m_128359_("Status", "no_fields");
            return false;
        });
    }

    /**
     * When the field's area is not loaded, Seed and Field are kept and the seed is retried later.
     * Otherwise the seed is planted only if it is a single plantable SpiritSeedItem on a valid,
     * unstaffed, empty spot. In every other case the seed is moved to Pending for deposit.
     */
    private void finishSeed(ServerLevel level, String sectId, SectFacilities.Site site, CompoundTag account) {
        ItemStack stack = ItemStack.m_41712_(account.m_128469_("Seed"));
        BlockPos field = BlockPos.m_122022_(account.m_128454_("Field"));
        if (!SectLabor.loadedHalo(level, field, 2)) { account.m_128359_("Status", "sleeping"); return; }
        if (!stack.m_41619_() && stack.m_41613_() == 1 && stack.m_41720_() instanceof SpiritSeedItem seed
                && SectHerbalLabor.fieldCrop(seed.m_40614_()) != null
                && valid(level, sectId, site, field) && !data.gardenStaffed(sectId, site)
                && level.m_8055_(field.m_7494_()).m_60795_()
                && seed.plantingState().m_60710_(level, field.m_7494_())
                && level.m_7731_(field.m_7494_(), seed.plantingState(), 3)) {
            account.m_128356_("Plantings", account.m_128454_("Plantings") + 1L);
            account.m_128359_("Status", "planted");
        } else {
            ListTag pending = account.m_128437_("Pending", 10);
            if (!stack.m_41619_()) pending.add(stack.m_41739_(new CompoundTag()));
            account.m_128365_("Pending", pending); account.m_128359_("Status", "return_seed");
        }
        // Seed is cleared after both the planted and the returned outcome.
        account.m_128473_("Seed"); data.m_77762_();
    }

    /**
     * Moves only the first pending stack per call, offering it to each labor storage in turn.
     * Whatever remains replaces that first entry.
     */
    private void deposit(ServerLevel level, String sectId, CompoundTag account) {
        ListTag pending = account.m_128437_("Pending", 10); if (pending.isEmpty()) return;
        ItemStack stack = ItemStack.m_41712_(pending.m_128728_(0)); int before = stack.m_41613_(); int inspected = 0;
        for (IItemHandler stock : data.laborStorage(level, sectId)) { stack = SectStock.insert(stock, stack, false); if (stack.m_41619_()) break; }
        if (stack.m_41619_()) pending.remove(0); else pending.set(0, stack.m_41739_(new CompoundTag()));
        // Adds what actually moved. Example: 10 before and 3 left adds 7.
        account.m_128356_("Stored", account.m_128454_("Stored") + before - stack.m_41613_());
        account.m_128359_("Status", stack.m_41619_() ? "stored" : data.workforceTreasuryAwake(level, sectId) ? "storage_full" : "storage_sleeping"); data.m_77762_();
    }

    /**
     * Sums the item counts of all Pending stacks. An absent list gives 0.
     */
    private static int pending(CompoundTag account) { int total = 0; for (var tag : account.m_128437_("Pending", 10)) total += ItemStack.m_41712_((CompoundTag) tag).m_41613_(); return total; }
    /**
     * The reported status overrides the stored one: an unworkable site shows "inactive", and a
     * staffed site with nothing pending shows "staffed". An empty stored status is shown as
     * "growing".
     */
    public CompoundTag summary(ServerLevel level, String sectId, SectFacilities.Site site) {
        CompoundTag account = account(sectId, site.key()), tag = new CompoundTag();
        String status = account.m_128461_("Status");
        if (!data.facilities.workable(level, sectId, site)) status = "inactive";
        else if (data.gardenHasWorkers(sectId, site.key()) && pending(account) == 0) status = "staffed";
        tag.m_128359_("Status", status.isEmpty() ? "growing" : status); tag.m_128405_("Pending", pending(account)); tag.m_128356_("Stored", account.m_128454_("Stored")); tag.m_128405_("Skill", data.gardenBestSkill(sectId, site.key())); return tag;
    }
}
