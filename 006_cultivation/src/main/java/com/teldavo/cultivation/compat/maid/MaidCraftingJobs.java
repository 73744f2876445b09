/*
 * Runs a maid's alchemy or refining job against nearby furnace cores, keeping the job's state as a
 * compound tag inside the maid's progress state. configure checks an owner's request and writes a
 * fresh job. tick then moves the job through its phases: find an idle furnace, plan and lease
 * inputs from the maid's and nearby storage, fetch and load them, lend any missing qi, start the
 * craft, and collect the output. tick only acts while the maid's task is a MaidCraftingTask of the
 * same kind as the job. One alchemy and one refining profile can coexist, with the inactive one
 * parked under a suffixed key and swapped in by activateProfile, and reserved reports which stacks
 * a running job has earmarked.
 */
package com.teldavo.cultivation.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.compat.maid.tlm.MaidCraftingTask;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidCommands;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectFurnaceWork;
import com.teldavo.cultivation.cultivation.sect.SectLabor;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.QingqiuWarehouseSecurity;
import com.teldavo.cultivation.network.ExecuteAlchemyPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** Maid-owned alchemy/refinement leases backing the TLM AI task. */
public final class MaidCraftingJobs {
    /**
     * Key of the live job tag in the progress state; KEY + "Alchemy" and KEY + "Refining" hold a
     * parked profile of the other kind.
     */
    public static final String KEY = "Crafting145";

    private MaidCraftingJobs() {}

    /**
     * Returns the live job tag, first storing an empty one if none exists, so later writes to the
     * returned tag persist in the progress state.
     */
    public static CompoundTag job(MaidCultivationState state) {
        // 10 is the compound tag type id
        if (!state.progressState().m_128425_(KEY, 10))
            state.progressState().m_128365_(KEY, new CompoundTag());
        return state.progressState().m_128469_(KEY);
    }
    /**
     * Returns the tag for the requested kind without switching. When the live job is of the other
     * kind, it returns the parked tag for the requested kind; otherwise it returns the live job,
     * which covers a job with no Alchemy flag yet.
     */
    public static CompoundTag profile(MaidCultivationState state, boolean alchemy) {
        CompoundTag current = state.progressState().m_128469_(KEY);
        return current.m_128441_("Alchemy") && current.m_128471_("Alchemy") != alchemy
                ? state.progressState().m_128469_(KEY + (alchemy ? "Alchemy" : "Refining"))
                : current;
    }
    /**
     * Swaps profiles when the live job is of the other kind. The live job is copied under its own
     * suffix, and the parked profile of the requested kind is copied into KEY (an empty tag if
     * none was parked). That parked entry is then removed, so each kind exists in one place only.
     */
    public static void activateProfile(MaidCultivationState state, boolean alchemy) {
        CompoundTag current = job(state);
        if (!current.m_128441_("Alchemy") || current.m_128471_("Alchemy") == alchemy) return;
        state.progressState().m_128365_(KEY + (current.m_128471_("Alchemy") ? "Alchemy" : "Refining"), current.m_6426_());
        state.progressState().m_128365_(KEY, state.progressState().m_128469_(
                KEY + (alchemy ? "Alchemy" : "Refining")).m_6426_());
        state.progressState().m_128473_(KEY + (alchemy ? "Alchemy" : "Refining"));
    }
    /**
     * A job counts as running while it is flagged Active or still holds a furnace Core, so a
     * stopped job keeps running until its furnace has been emptied.
     */
    public static boolean active(MaidCultivationState state) {
        if (state == null) return false;
        CompoundTag job = state.progressState().m_128469_(KEY);
        return job.m_128471_("Active") || job.m_128441_("Core");
    }

    /**
     * Handles an owner's crafting command for a maid; requests from anyone failing validOwner are
     * ignored.
     */
    public static void configure(ServerPlayer owner, LivingEntity living, String action,
                                 String value, int count) {
        MaidCultivationState state = MaidCultivationAccess.find(living);
        if (state == null || !MaidCultivationAccess.validOwner(living, owner)) return;
        CompoundTag job = job(state);
        // Stopping only clears Active on the chosen profile. If a Core is still held, the status
        // becomes "stopping" so that tick can still collect the furnace contents.
        if (action.equals("craft_stop")) {
            if (!value.isBlank()) job = profile(state, value.equals("alchemy"));
            job.m_128379_("Active", false);
            job.m_128362_("Owner", owner.m_20148_());
            job.m_128359_("Status", job.m_128441_("Core") ? "stopping" : "complete");
            return;
        }
        // Any action other than craft_alchemy is treated as refining.
        boolean alchemy = action.equals("craft_alchemy");
        activateProfile(state, alchemy);
        job = job(state);
        // A job that is already running is not replaced; the maid is only put back on the matching
        // task.
        if (active(state)) {
            if (living instanceof EntityMaid maid) maid.setTask(alchemy
                    ? MaidCraftingTask.ALCHEMY : MaidCraftingTask.REFINING);
            return;
        }
        ItemStack target = ItemStack.f_41583_;
        // A "refine:N" selection names slot N of the maid's inventory. It is refused for alchemy,
        // for a slot out of range, or when the slot does not hold exactly one eligible item. Any
        // other value must be "random" or a known recipe id of the chosen kind.
        if (value.startsWith("refine:")) {
            if (alchemy) return;
            int slot;
            try { slot = Integer.parseInt(value.substring(7)); } catch (NumberFormatException ignored) { return; }
            IItemHandler inv = MaidCultivationAccess.inventory(living);
            if (slot < 0 || slot >= inv.getSlots()) return;
            target = inv.getStackInSlot(slot);
            if (!RefinementData.eligible(target) || target.m_41613_() != 1) return;
        } else if (!value.equals("random") && (alchemy
                ? AlchemyRecipes.byId(owner.m_284548_(), value).isEmpty()
                : RefiningRecipes.byId(owner.m_284548_(), value).isEmpty())) return;
        // A new job replaces the old tag completely, so fields such as Cursor, NextScan, Completed
        // and Core start from zero or absent.
        job = new CompoundTag();
        job.m_128405_("Schema", 1);
        job.m_128379_("Active", true);
        job.m_128379_("Alchemy", alchemy);
        job.m_128359_("Selection", value);
        // The count is clamped to 0..100000, so for example -5 stores 0 and 250000 stores 100000.
        job.m_128405_("Remaining", Math.max(0, Math.min(100000, count)));
        job.m_128405_("Requested", Math.max(0, Math.min(100000, count)));
        // A count of 0 means repeat without end; the Remaining countdown is skipped while Infinite
        // is set.
        job.m_128379_("Infinite", count == 0);
        // The anchor is the maid's position when the job was given. All furnace and storage
        // searches are centred on it, not on where the maid later wanders.
        job.m_128356_("Anchor", living.m_20183_().m_121878_());
        job.m_128359_("Dimension", living.m_9236_().m_46472_().m_135782_().toString());
        job.m_128362_("Owner", owner.m_20148_());
        job.m_128359_("Status", "searching");
        // Only refinement jobs store a Target, as a full copy of the chosen item.
        if (!target.m_41619_()) job.m_128365_("Target", target.m_41739_(new CompoundTag()));
        state.progressState().m_128365_(KEY, job);
        if (living instanceof EntityMaid maid) {
            MaidCraftingTask.prepare(maid, state);
            maid.m_21839_(false);
            maid.setTask(alchemy ? MaidCraftingTask.ALCHEMY : MaidCraftingTask.REFINING);
            state.progressState().m_128359_("CraftTask146", maid.getTask().getUid().toString());
        }
    }

    /**
     * True when the item matches the Target of the live or a parked profile that is still running.
     * It is also true when the item matches one of the six lease inputs of a furnace that this
     * maid holds, in the same dimension and in a loaded chunk. Empty items are never reserved.
     */
    public static boolean reserved(LivingEntity maid, ItemStack item) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state == null || item.m_41619_()) return false;
        for (String key : List.of(KEY, KEY + "Alchemy", KEY + "Refining")) {
            CompoundTag job = state.progressState().m_128469_(key);
            if (!job.m_128471_("Active") && !job.m_128441_("Core")) continue;
            if (ItemStack.m_150942_(ItemStack.m_41712_(job.m_128469_("Target")), item)) return true;
            // Furnace inputs are only checked on the server side and when the job's recorded
            // dimension is the maid's current one; otherwise the stored Core position would refer
            // to another world.
            if (!(maid.m_9236_() instanceof ServerLevel level) || !job.m_128441_("Core")
                    || !job.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) continue;
            Furnace furnace = furnace(level, BlockPos.m_122022_(job.m_128454_("Core")));
            if (furnace == null || !furnace.lease().ownedByMaid(maid)) continue;
            for (int i = 0; i < 6; i++)
                if (ItemStack.m_150942_(furnace.lease().input(i), item)) return true;
        }
        return false;
    }

    /**
     * An ingredient requirement (item test plus amount); Source is an inventory with its block
     * position, null for the maid's own inventory.
     */
    private record Need(Predicate<ItemStack> test, int count) {}
    private record Source(BlockPos pos, IItemHandler inventory) {}
    private record Stock(ItemStack stack) {}

    /**
     * Wraps whichever core block entity sits at pos. furnace() fills exactly one of alchemy and
     * refining, and every accessor picks that one.
     */
    private record Furnace(BlockPos pos, AlchemyCoreBlockEntity alchemy,
                           RefiningCoreBlockEntity refining) {
        SectFurnaceWork lease() {
            return alchemy != null ? alchemy.npcWork() : refining.npcWork();
        }

        SimpleContainer io() {
            return alchemy != null ? alchemy.getIoContainer() : refining.getIoContainer();
        }

        boolean crafting() {
            return alchemy != null ? alchemy.isCrafting() : refining.isCrafting();
        }

        long qi() {
            return alchemy != null ? alchemy.getCurrentQi() : refining.getCurrentQi();
        }

        void qi(long value) {
            if (alchemy != null) alchemy.setCurrentQi(value);
            else refining.setCurrentQi(value);
        }

        /**
         * Usable only while the area within 5 around the core is loaded and the department
         * structure for its kind is complete.
         */
        boolean valid(ServerLevel level) {
            return SectLabor.loadedHalo(level, pos, 5)
                    && (alchemy != null ? SectDepartmentType.ALCHEMY : SectDepartmentType.REFINING)
                    .structureComplete(level, pos);
        }
    }

    /**
     * Returns null, without reading the block entity, when no chunk is available for the column; a
     * block coordinate shifted right by 4 gives its chunk coordinate.
     */
    private static Furnace furnace(ServerLevel level, BlockPos pos) {
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return null;
        BlockEntity block = level.m_7702_(pos);
        if (block instanceof AlchemyCoreBlockEntity alchemy) return new Furnace(pos, alchemy, null);
        return block instanceof RefiningCoreBlockEntity refining
                ? new Furnace(pos, null, refining) : null;
    }

    /**
     * Collects block entities within 32 blocks of the anchor (squared distance 1024), nearest
     * first. It scans only the chunk columns covering the 64-block square; for example, an anchor
     * x of 100 spans chunks 4 to 8.
     */
    private static List<BlockEntity> nearby(ServerLevel level, BlockPos anchor) {
        List<BlockEntity> result = new ArrayList<>();
        for (int x = (anchor.m_123341_() - 32) >> 4; x <= (anchor.m_123341_() + 32) >> 4; x++)
            for (int z = (anchor.m_123343_() - 32) >> 4; z <= (anchor.m_123343_() + 32) >> 4; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (chunk == null) continue;
                for (BlockEntity block : chunk.m_62954_().values())
                    if (block.m_58899_().m_123331_(anchor) <= 1024) result.add(block);
            }
        result.sort(Comparator.comparingDouble(b -> b.m_58899_().m_123331_(anchor)));
        return result;
    }

    /**
     * A position may be used only when its chunk is available and sect territory protection lets
     * the owner open containers there.
     */
    private static boolean allowed(ServerLevel level, BlockPos pos, ServerPlayer owner) {
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null
                && SectTerritoryProtection.containerAllows(level, pos, owner);
    }

    /**
     * Lists the inventories the maid may draw from, deduplicated and capped at 65 entries. The
     * maid's own inventory is always first, then storage reached through formation plates, then
     * plain chests and barrels, each nearest first.
     */
    private static List<Source> sources(ServerLevel level, BlockPos anchor, ServerPlayer owner,
                                        IItemHandler own) {
        List<Source> out = new ArrayList<>();
        // The maid's own inventory has a null position; the supply search in tick skips it because
        // it is already counted there.
        out.add(new Source(null, own));
        Set<Object> seen = new HashSet<>();
        List<BlockEntity> blocks = nearby(level, anchor);
        for (BlockEntity block : blocks) {
            if (!(block instanceof FormationCorePlateBlockEntity plate)
                    || !allowed(level, block.m_58899_(), owner)) continue;
            for (IItemHandler handler : StorageNetwork.linkedHandlers(
                    level, block.m_58899_(), plate)) {
                BlockPos pos = StorageNetwork.positionOf(handler);
                // A networked inventory is used only if it lies within 32 blocks of the anchor and
                // the owner may use both it and the warehouse link. It must also not have been
                // seen before, judged by the network's inventory identity rather than by position.
                if (pos != null && pos.m_123331_(anchor) <= 1024
                        && allowed(level, pos, owner)
                        && QingqiuWarehouseSecurity.allowWarehouseLink(level, block.m_58899_(), pos)
                        && seen.add(StorageNetwork.inventoryIdentity(level, handler)))
                    out.add(new Source(pos, handler));
                // The cap of 65 is the own inventory plus 64 others, and the scan stops as soon as
                // it is reached.
                if (out.size() >= 65) return out;
            }
        }
        for (BlockEntity block : blocks) {
            // Chests and barrels are linked from the anchor itself, and Lootr containers reported
            // as personal are skipped.
            if (!(block instanceof ChestBlockEntity) && !(block instanceof BarrelBlockEntity)) continue;
            if (!allowed(level, block.m_58899_(), owner)
                    || !QingqiuWarehouseSecurity.allowWarehouseLink(level, anchor, block.m_58899_())
                    || LootrCompat.personal(block)) continue;
            IItemHandler handler = block.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler != null) {
                BlockPos identity = block.m_58899_();
                BlockState state = block.m_58900_();
                // Both halves of a double chest share one 54-slot handler; key the right half
                // by its connected neighbour so the pair is only listed once.
                if (handler.getSlots() == 54 && state.m_60734_() instanceof ChestBlock
                        && state.m_61143_(ChestBlock.f_51479_) == ChestType.RIGHT) {
                    identity = identity.m_121945_(ChestBlock.m_51584_(state));
                }
                if (seen.add(identity)) out.add(new Source(block.m_58899_(), handler));
            }
            if (out.size() >= 65) break;
        }
        return out;
    }

    /**
     * Works out, on copies only, which stacks would fill the furnace's input slots. It simulates
     * extraction of up to 64 from each of the first 256 slots of every source. Needs are then
     * satisfied greedily in source order, merging equal items while they fit within the maximum
     * stack size. It returns null if any need is unmet or the result needs more than six stacks.
     */
    private static List<ItemStack> plan(List<Need> needs, List<Source> sources) {
        List<ItemStack> stock = new ArrayList<>();
        List<ItemStack> out = new ArrayList<>();
        // Simulated extraction leaves the inventories untouched; nothing is moved until tick
        // fetches the items.
        for (Source source : sources)
            for (int i = 0; i < Math.min(256, source.inventory.getSlots()); i++) {
                ItemStack stack = source.inventory.extractItem(i, 64, true);
                if (!stack.m_41619_()) stock.add(stack.m_41777_());
            }
        for (Need need : needs) {
            int left = need.count;
            for (ItemStack stack : stock) {
                // Earlier needs consume the shared stock first, so two needs that accept the same
                // item cannot both count one stack.
                if (left <= 0 || stack.m_41619_() || !need.test.test(stack)) continue;
                int n = Math.min(left, stack.m_41613_());
                ItemStack part = stack.m_255036_(n);
                stack.m_41774_(n);
                left -= n;
                boolean merged = false;
                // Example: a need for 3 met by stock stacks of 2 and 5 takes 2 and then 1, and the
                // second part merges into the first for one stack of 3.
                for (ItemStack b : out)
                    if (ItemStack.m_150942_(b, part)
                            && b.m_41613_() + n <= b.m_41741_()) {
                        b.m_41769_(n);
                        merged = true;
                        break;
                    }
                if (!merged) out.add(part);
            }
            // Six is the number of furnace input slots that tick loads.
            if (left > 0 || out.size() > 6) return null;
        }
        return out;
    }

    /**
     * Counts matching items using simulated extraction, so at most 64 per slot are seen and what
     * the handler would refuse to extract is left out.
     */
    private static int count(IItemHandler inv, ItemStack item) {
        int total = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.extractItem(i, 64, true);
            if (ItemStack.m_150942_(s, item)) total += s.m_41613_();
        }
        return total;
    }

    /**
     * Extracts up to max from the first matching slot only, so it can return fewer than requested;
     * tick repeats on later work ticks until the slot is full.
     */
    private static ItemStack take(IItemHandler inv, ItemStack item, int max) {
        for (int i = 0; i < inv.getSlots(); i++)
            if (ItemStack.m_150942_(inv.getStackInSlot(i), item))
                return inv.extractItem(i, max, false);
        return ItemStack.f_41583_;
    }

    /**
     * Picks a recipe the sources can supply and leases the furnace for it. It returns false when
     * nothing fits, in which case the caller reports a shortage.
     */
    private static boolean choose(ServerLevel level, EntityMaid maid, MaidCultivationState state,
                                  CompoundTag job, Furnace furnace, List<Source> sources) {
        String selection = job.m_128461_("Selection");
        boolean refinement = selection.startsWith("refine:");
        // Refinement needs the target item in the maid's own inventory and one material that
        // supports it. Because the own inventory is the first source, the planned target comes
        // from the maid.
        if (refinement) {
            ItemStack target = ItemStack.m_41712_(job.m_128469_("Target"));
            if (count(MaidCultivationAccess.inventory(maid), target) < 1) return false;
            List<ItemStack> plan = plan(List.of(
                    new Need(s -> ItemStack.m_150942_(s, target), 1),
                    new Need(s -> {
                        RefinementMaterials.Material material = RefinementMaterials.get(s);
                        return material != null && material.supports(target);
                    }, 1)), sources);
            // Refinement leases the furnace under a fixed recipe id instead of a recipe from the
            // list.
            return claim(maid, furnace, "teldavo_cultivation:equipment_refinement", plan);
        }
        List<?> recipes = furnace.alchemy != null ? AlchemyRecipes.all(level) : RefiningRecipes.all(level);
        int cursor = job.m_128451_("Cursor");
        if (!selection.equals("random"))
            recipes = furnace.alchemy != null
                    ? AlchemyRecipes.byId(level, selection).map(List::of).orElse(List.of())
                    : RefiningRecipes.byId(level, selection).map(List::of).orElse(List.of());
        if (recipes.isEmpty()) return false;
        // A random job starts at a random recipe when the cursor is 0, and later attempts continue
        // from the saved cursor.
        if (selection.equals("random") && cursor == 0) cursor = level.f_46441_.m_188503_(recipes.size());
        // At most 16 recipes are tried per scan, wrapping around the list. For example, with 40
        // recipes and cursor 35 it tries indices 35 to 39 and then 0 to 10, then saves 51, so the
        // next scan starts at 51 mod 40 = 11.
        for (int i = 0; i < Math.min(16, recipes.size()); i++) {
            Object raw = recipes.get(Math.floorMod(cursor + i, recipes.size()));
            String id;
            List<Need> needs;
            if (raw instanceof AlchemyRecipe recipe) {
                id = recipe.id();
                needs = recipe.ingredientList().stream()
                        .map(ingredient -> new Need(ingredient::test, ingredient.count())).toList();
            } else {
                RefiningRecipe recipe = (RefiningRecipe) raw;
                // Refining recipes above the maid's rank, or needing knowledge she lacks, are
                // skipped. Only a named recipe marks the job recipe_locked; a random job simply
                // moves on.
                if (!recipe.canRefineAtRank(state.data().getRefiningRank())
                        || recipe.knowledgeId() != null
                        && !state.data().hasRefiningKnowledge(recipe.knowledgeId())) {
                    if (!selection.equals("random")) job.m_128359_("Status", "recipe_locked");
                    continue;
                }
                id = recipe.id();
                needs = recipe.ingredientList().stream()
                        .map(ingredient -> new Need(ingredient.ingredient()::test, ingredient.count())).toList();
            }
            List<ItemStack> plan = plan(needs, sources);
            if (claim(maid, furnace, id, plan)) {
                job.m_128405_("Cursor", 0);
                return true;
            }
        }
        // A cursor of 0 means no scan has started, so the saved value is always advanced by 16
        // after a fruitless pass.
        job.m_128405_("Cursor", cursor + 16);
        return false;
    }

    /**
     * The lease is claimed only for a complete plan, and the planned stacks become the lease's
     * expected inputs for the six slots.
     */
    private static boolean claim(EntityMaid maid, Furnace furnace, String id, List<ItemStack> plan) {
        if (plan == null) return false;
        if (!furnace.lease().claimMaid(maid, id, furnace.io(), furnace.crafting())) return false;
        furnace.lease().setInputs(plan);
        return true;
    }

    /**
     * Performs one step of the job. It returns false when the job is inactive, of the other kind,
     * of an unknown schema, or the maid is busy elsewhere. It returns true while the job keeps the
     * maid occupied, even when waiting.
     */
    public static boolean tick(ServerLevel level, EntityMaid maid, long time) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (!active(state) || !(maid.getTask() instanceof MaidCraftingTask task)) return false;
        if (task.alchemy() != job(state).m_128471_("Alchemy")) return false;
        CompoundTag job = job(state);
        if (job.m_128451_("Schema") != 1) return false;
        // Any of these conditions pauses the job and stops navigation so that other behaviour can
        // take over.
        if (maid.guiOpening || maid.m_5803_() || maid.m_21523_()
                || TlmMaidCommands.blocked(maid)
                || MaidCultivationProgression.busy(maid) || MaidHeartTrial.hasSession(state)
                || MaidCultivationAccess.hooks().busy(maid) || maid.m_5448_() != null) {
            maid.m_21573_().m_26573_();
            return false;
        }
        // Work waits while the owner is absent or dead, or differs from the player recorded in the
        // job.
        if (!(maid.m_269323_() instanceof ServerPlayer owner) || !owner.m_6084_()
                || !job.m_128403_("Owner") || !owner.m_20148_().equals(job.m_128342_("Owner")))
            return true;
        if (!job.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())) return true;
        maid.m_8127_();
        maid.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        // Heavy work runs only one tick in ten per maid, with the phase set by her entity id, so
        // maids with different ids mod 10 work on different ticks.
        if (time % 10 != Math.floorMod(maid.m_19879_(), 10)) return true;
        IItemHandler own = MaidCultivationAccess.inventory(maid);
        BlockPos anchor = BlockPos.m_122022_(job.m_128454_("Anchor"));
        Furnace furnace = job.m_128441_("Core")
                ? furnace(level, BlockPos.m_122022_(job.m_128454_("Core"))) : null;
        // A recorded furnace that cannot be found is dropped only when its chunk is available. If
        // the chunk is unloaded, the job keeps the Core and waits for it to load.
        if (job.m_128441_("Core") && furnace == null) {
            BlockPos old = BlockPos.m_122022_(job.m_128454_("Core"));
            if (level.m_7726_().m_7131_(old.m_123341_() >> 4, old.m_123343_() >> 4) != null) {
                job.m_128473_("Core");
                job.m_128473_("Started");
                job.m_128379_("Active", false);
            }
            job.m_128359_("Status", "furnace_missing");
            return true;
        }
        // If the furnace's lease no longer belongs to this maid, the job forgets it and searches
        // again.
        if (furnace != null && !furnace.lease().ownedByMaid(maid)) {
            job.m_128473_("Core");
            job.m_128473_("Started");
            furnace = null;
        }
        // A job that is stopping and has no furnace has nothing left to do. An active one rescans
        // for a furnace at most every 100 ticks.
        if (furnace == null) {
            if (!job.m_128471_("Active")) return false;
            if (time < job.m_128454_("NextScan")) { missing(maid, job, owner, time); return true; }
            job.m_128356_("NextScan", time + 100);
            for (BlockEntity block : nearby(level, anchor)) {
                if (job.m_128471_("Alchemy") ? !(block instanceof AlchemyCoreBlockEntity)
                        : !(block instanceof RefiningCoreBlockEntity)) continue;
                Furnace candidate = furnace(level, block.m_58899_());
                // A candidate must be idle, unleased, have an empty I/O container, have a complete
                // structure and be allowed for the owner.
                if (candidate != null && !candidate.crafting()
                        && !candidate.lease().active() && candidate.io().m_7983_()
                        && candidate.valid(level)
                        && allowed(level, candidate.pos, owner)) {
                    furnace = candidate;
                    break;
                }
            }
            if (furnace == null) {
                job.m_128359_("Status", "furnace_missing");
                return true;
            }
            job.m_128359_("Status", "searching");
            // A recipe_locked status set inside choose is kept; other failures are reported as
            // missing materials.
            if (!choose(level, maid, state, job, furnace, sources(level, anchor, owner, own))) {
                if (!job.m_128461_("Status").equals("recipe_locked"))
                    job.m_128359_("Status", "materials_missing");
                missing(maid, job, owner, time);
                return true;
            }
            job.m_128356_("Core", furnace.pos.m_121878_());
            job.m_128359_("Status", "fetching");
        }
        if (!allowed(level, furnace.pos, owner)) {
            job.m_128359_("Status", "denied");
            return true;
        }
        if (furnace.crafting()) {
            job.m_128359_("Status", "crafting");
            walk(maid, furnace.pos, true);
            return true;
        }
        // This is the loading phase, which runs until the lease reports complete. A job stopped
        // mid-load skips straight to collection, which empties the container.
        if (!furnace.lease().complete() && job.m_128471_("Active")) {
            if (!furnace.valid(level)) {
                job.m_128359_("Status", "furnace_missing");
                return true;
            }
            // Slots are handled in order, and at most one transfer happens per work tick before
            // returning.
            for (int i = 0; i < 6; i++) {
                ItemStack expected = furnace.lease().input(i);
                if (expected.m_41619_()) continue;
                ItemStack existing = furnace.io().m_8020_(i);
                if (!existing.m_41619_() && !ItemStack.m_150942_(existing, expected)) {
                    job.m_128359_("Status", "conflict");
                    return true;
                }
                // For example, an expected 8 with 3 already in the slot leaves 5 missing; the maid
                // fetches only if she holds fewer than 5.
                int missing = expected.m_41613_() - existing.m_41613_();
                int have = count(own, expected);
                // When the maid is short, she fetches from the nearest storage that has any of the
                // item, but no more often than every 100 ticks after a failed search.
                if (missing > 0 && have < missing) {
                    if (time < job.m_128454_("SupplyScan")) {
                        missing(maid, job, owner, time);
                        return true;
                    }
                    Source source = null;
                    // Storage sources are rescanned on each fetch, and the first positioned
                    // inventory holding any of the item is used.
                    for (Source candidate : sources(level, anchor, owner, own))
                        if (candidate.pos != null && count(candidate.inventory, expected) > 0) {
                            source = candidate;
                            break;
                        }
                    if (source == null) {
                        // Back off before scanning the storage again.
                        job.m_128356_("SupplyScan", time + 100);
                        job.m_128359_("Status", "materials_missing");
                        missing(maid, job, owner, time);
                        return true;
                    }
                    // Storage must be within 2.5 blocks before items are taken.
                    if (!walk(maid, source.pos, false)) {
                        job.m_128359_("Status", "fetching");
                        return true;
                    }
                    // Only the shortfall beyond what the maid already holds is requested; a
                    // simulated insert first checks that she can carry it all.
                    ItemStack requested = expected.m_255036_(missing - have);
                    if (!ItemHandlerHelper.insertItemStacked(own, requested, true).m_41619_()) {
                        job.m_128359_("Status", "inventory_full");
                        return true;
                    }
                    // Items that do not fit go back to the storage, and anything the storage
                    // refuses is dropped at the maid.
                    ItemStack taken = take(source.inventory, expected, missing - have);
                    ItemStack rest = ItemHandlerHelper.insertItemStacked(own, taken, false);
                    if (!rest.m_41619_()) {
                        rest = ItemHandlerHelper.insertItemStacked(source.inventory, rest, false);
                        if (!rest.m_41619_()) maid.m_19983_(rest);
                    }
                    MaidCultivationAccess.sync(maid);
                    return true;
                }
                // When the maid holds enough, she walks to the furnace and adds to the slot; an
                // existing matching stack is grown in place and the container marked changed.
                if (missing > 0) {
                    if (!walk(maid, furnace.pos, true)) {
                        job.m_128359_("Status", "delivering");
                        return true;
                    }
                    ItemStack taken = take(own, expected, missing);
                    if (!taken.m_41619_()) {
                        if (existing.m_41619_()) furnace.io().m_6836_(i, taken);
                        else {
                            existing.m_41769_(taken.m_41613_());
                            furnace.io().m_6596_();
                        }
                        furnace.lease().changed();
                    }
                    return true;
                }
            }
            // All six slots are filled here, so the maid starts the craft once within reach.
            if (!walk(maid, furnace.pos, true)) return true;
            boolean refinement = job.m_128461_("Selection").startsWith("refine:");
            // Refinement costs a fixed 100 qi. A recipe that cannot be resolved costs 0, and an
            // alchemy cost is adjusted for one pill by the maid's physique multiplier.
            long cost = refinement ? 100 : furnace.alchemy != null
                    ? AlchemyRecipes.byId(level, furnace.lease().recipe())
                    .map(AlchemyRecipe::qiCostPerPill).orElse(0)
                    : RefiningRecipes.byId(level, furnace.lease().recipe())
                    .map(RefiningRecipe::qiCostPerItem).orElse(0);
            if (furnace.alchemy != null)
                cost = ExecuteAlchemyPacket.calculateQiCost(
                        (int) cost, 1, PhysiqueBonusHelper.alchemyQiCostMultiplier(
                                state.data().getPhysique()));
            // The maid pays only what the furnace lacks. For example, a cost of 100 with 30 stored
            // in the furnace takes 70 from the maid, and the job waits if she has less.
            long need = Math.max(0, cost - furnace.qi());
            if (need > state.data().getCurrentQi()) {
                job.m_128359_("Status", "qi_missing");
                return true;
            }
            if (need > 0) {
                // Lend the missing qi from the maid to the furnace.
                state.data().setCurrentQi(state.data().getCurrentQi() - need);
                furnace.qi(furnace.qi() + need);
            }
            // A failed start leaves the lent qi in the furnace and reports recipe_locked.
            boolean started = furnace.alchemy != null
                    ? furnace.alchemy.tryStartMaid(maid, AlchemyRecipes.byId(level,
                    furnace.lease().recipe()).orElse(null))
                    : furnace.refining.tryStartMaid(maid, RefiningRecipes.byId(level,
                            furnace.lease().recipe()).orElse(null), refinement)
                    == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS;
            if (started) {
                job.m_128379_("Started", true);
                job.m_128359_("Status", "crafting");
            } else {
                job.m_128359_("Status", "recipe_locked");
            }
            return true;
        }
        // This is the collection phase, reached when loading is complete or the job was stopped.
        if (!walk(maid, furnace.pos, true)) return true;
        // Every I/O slot is emptied into the maid's inventory, including unused inputs of a
        // stopped job, and collection halts at the first slot that does not fit.
        for (int out = 0; out < furnace.io().m_6643_(); out++) {
            ItemStack item = furnace.io().m_8020_(out);
            if (item.m_41619_()) continue;
            ItemStack rest = ItemHandlerHelper.insertItemStacked(own, item.m_41777_(), false);
            int moved = item.m_41613_() - rest.m_41613_();
            if (moved > 0) {
                // Follow the refined item so the next round refines it again.
                if (job.m_128461_("Selection").startsWith("refine:")
                        && RefinementData.eligible(item))
                    job.m_128365_("Target", item.m_255036_(1).m_41739_(new CompoundTag()));
                furnace.io().m_7407_(out, moved);
            }
            if (!rest.m_41619_()) {
                job.m_128359_("Status", "inventory_full");
                return true;
            }
        }
        furnace.lease().collectMaidExperience(maid);
        // Only a job whose craft actually started counts as a completed round; a stopped load is
        // released without counting.
        boolean done = job.m_128471_("Started");
        furnace.lease().releaseIfEmpty(furnace.io(), false);
        job.m_128473_("Core");
        job.m_128473_("Started");
        if (done) {
            job.m_128405_("Completed", job.m_128451_("Completed") + 1);
            // A finite job deactivates when Remaining reaches 0; for example, Remaining 1 becomes
            // 0 and the job ends as complete.
            if (!job.m_128471_("Infinite")) {
                int n = Math.max(0, job.m_128451_("Remaining") - 1);
                job.m_128405_("Remaining", n);
                if (n == 0) job.m_128379_("Active", false);
            }
        }
        job.m_128359_("Status", job.m_128471_("Active") ? "searching" : "complete");
        // The next furnace search may follow after 10 ticks, instead of the 100-tick backoff.
        job.m_128356_("NextScan", time + 10);
        MaidCultivationAccess.sync(maid);
        return true;
    }

    /**
     * Acts only for a materials_missing status. The maid follows the owner until she is within 3
     * blocks (squared distance 9), then halts and shows a shortage bubble at most once every 1200
     * ticks.
     */
    private static void missing(EntityMaid maid, CompoundTag job, ServerPlayer owner, long time) {
        if (!job.m_128461_("Status").equals("materials_missing")) return;
        if (maid.m_20280_(owner) > 9) {
            maid.m_21573_().m_5624_(owner, 1);
        } else {
            maid.m_21573_().m_26573_();
            if (time >= job.m_128454_("NoticeAt")) {
                maid.getChatBubbleManager().addChatBubble(TextChatBubbleData.type1(
                        Component.m_237115_("maid.teldavo_cultivation.craft.shortage")));
                job.m_128356_("NoticeAt", time + 1200);
            }
        }
    }

    /**
     * Returns true only when the maid is already within reach (6 blocks of a core, 2.5 of storage,
     * compared squared). Otherwise it paths to the nearest free standing spot on a ring around the
     * target and returns false, so callers retry on a later tick.
     */
    private static boolean walk(EntityMaid maid, BlockPos target, boolean core) {
        double reach = core ? 36.0D : 6.25D;
        if (maid.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(target)) <= reach) {
            maid.m_21573_().m_26573_();
            return true;
        }
        int radius = core ? 4 : 1;
        BlockPos best = null;
        double score = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                // Only the ring's edge is scanned, radius 4 around a core and 1 around storage, at
                // heights 2 below to 1 above the target.
                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                for (int y = -2; y <= 1; y++) {
                    BlockPos candidate = target.m_7918_(x, y, z);
                    // A core spot must lie within 5 blocks of the target's centre, and a storage
                    // spot within the squared reach minus 1 (5.25).
                    if (net.minecraft.world.phys.Vec3.m_82539_(candidate).m_82557_(
                            net.minecraft.world.phys.Vec3.m_82512_(target)) > (core ? 25.0D : reach - 1.0D))
                        continue;
                    Level level = maid.m_9236_();
                    if (!level.m_46805_(candidate)
                            || !level.m_8055_(candidate).m_60812_(level, candidate).m_83281_()
                            || !level.m_8055_(candidate.m_7494_())
                            .m_60812_(level, candidate.m_7494_()).m_83281_()
                            || !level.m_8055_(candidate.m_7495_())
                            .m_60804_(level, candidate.m_7495_())) continue;
                    double distance = maid.m_20238_(net.minecraft.world.phys.Vec3.m_82539_(candidate));
                    if (distance < score) {
                        score = distance;
                        best = candidate;
                    }
                }
            }
        // If no spot qualifies, or no path is found, the maid stays put and the caller keeps
        // returning without progress.
        if (best != null) {
            Path path = maid.m_21573_().m_7864_(best, 0);
            if (path != null) maid.m_21573_().m_26536_(path, 1.0D);
        }
        return false;
    }
}
