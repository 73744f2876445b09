/*
 * Lays out garrison posts along a taotie frontier patch and spawns one guard at a time to man
 * them. The `plan` methods turn the patch's wall line, deck heights, towers, piers and enclosure
 * passes into a fixed list of posts, cached per patch. `initialize` walks that list from a cursor
 * saved in the root tag, checks terrain, chunk residency and earlier receipts, then spawns at most
 * one guard per call and records a receipt under "Guards". Machine posts also place a siege block
 * owned by the guard. `targets` separately caches the living taotie per level, and `clear` resets
 * every cache here together with the enclosure caches.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.XuanrongArmorItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.siege.SiegeBlock;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeContent;
import com.teldavo.cultivation.siege.SiegeDuty;
import com.teldavo.cultivation.siege.SiegeKind;
import com.teldavo.cultivation.siege.SiegeStructure;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TaotieDefenses {

    /**
     * Snapshot of the scan result together with the game tick it was taken at, which decides
     * whether it is still fresh.
     */
    private record Targets(long tick, List<TaotieEntity> list) {
    }

    /**
     * Weak keys let a level's entry be dropped once nothing else references that level.
     */
    private static final Map<ServerLevel, Targets> TARGETS = new WeakHashMap<>();

    // Living taotie in the level, rescanned at most once every 20 ticks.
    public static List<TaotieEntity> targets(ServerLevel level) {
        Targets cached = TARGETS.get(level);
        // Reuse needs fewer than 20 ticks since the scan: a list taken at tick 100 is returned
        // through tick 119 and rebuilt at 120. The same list object is handed to every caller in
        // that window, so a taotie that died in between can still appear in it.
        if (cached != null && level.m_46467_() - cached.tick < 20L) return cached.list;
        ArrayList<TaotieEntity> list = new ArrayList<>();
        for (Entity entity : level.m_8583_())
            if (entity instanceof TaotieEntity taotie && taotie.m_6084_())
                list.add(taotie);
        TARGETS.put(level, new Targets(level.m_46467_(), list));
        return list;
    }

    /**
     * After this call both plan caches are empty, so the next `plan` call rebuilds every layout
     * from its enclosure.
     */
    public static void clear() {
        TARGETS.clear();
        PLANS.clear();
        PLANS377.clear();
        TaotieEnclosure.clear();
        TaotieEnclosureTextbook.clear();
    }

    /**
     * x and z are patch-local and resolved through `patch.at`. A null kind means a foot guard
     * rather than a machine crew, and cross picks the foot guard's weapon. yaw is local and gets
     * the patch's quarter turns added at spawn time.
     */
    public record Post(String id, int x, int z, int y, SiegeKind kind, String role,
                       boolean cross, float yaw) {
        /**
         * The default yaw of 180 is the unrotated orientation: `offset` turns (180 − 180) / 90
         * into quarter turn 0.
         */
        public Post(String id, int x, int z, int y, SiegeKind kind, String role, boolean cross) {
            this(id, x, z, y, kind, role, cross, 180f);
        }
    }

    /**
     * Layouts for the plain enclosure go here and textbook-enclosure layouts go in PLANS377. Both
     * are keyed by patch and kept until `clear`.
     */
    private static final Map<TaotieRegion.Patch, List<Post>> PLANS = new HashMap<>();
    private static final Map<TaotieRegion.Patch, List<Post>> PLANS377 = new HashMap<>();

    // Returns null while the textbook enclosure plan is not ready yet.
    public static List<Post> plan(TaotieRegion.Patch patch, ServerLevel level) {
        // Patches that the policy does not mark as textbook use the plain, always-available
        // layout.
        if (!TaotieEnclosurePolicy377.textbook(level, patch)) return plan(patch);
        List<Post> cached = PLANS377.get(patch);
        if (cached != null) return cached;
        TaotieEnclosureTextbook.Plan rampart = TaotieEnclosureTextbook.planIfReady(patch, level);
        // A plan that is not ready is not cached, so the next call asks the textbook planner
        // again.
        if (rampart == null) return null;
        // The lambda reports a column's deck height, or null where the rampart has no column at
        // that spot; watch posts at such spots are skipped.
        List<Post> posts = posts(patch, rampart.passes(), rampart.points(), rampart.length(),
                (x, z) -> {
                    TaotieEnclosureTextbook.Column column = rampart.column(x, z);
                    return column == null ? null : column.deck();
                });
        PLANS377.put(patch, posts);
        return posts;
    }

    public static List<Post> plan(TaotieRegion.Patch patch) {
        // The layout is computed on the first request for a patch and reused afterwards.
        return PLANS.computeIfAbsent(patch, p -> {
            TaotieEnclosure.Plan enclosure = TaotieEnclosure.plan(patch);
            return posts(patch, enclosure.passes(), enclosure.points(), enclosure.length(),
                    (x, z) -> {
                        TaotieEnclosure.Column column = enclosure.column(x, z);
                        return column == null ? null : column.deck();
                    });
        });
    }

    /**
     * Builds the whole post list in a fixed order (rear, middle and front, piers, towers, edges,
     * passes, watch posts). `initialize`'s cursor indexes this order, so reordering it moves saved
     * cursors onto different posts.
     */
    private static List<Post> posts(TaotieRegion.Patch patch,
                                    List<TaotieEnclosure.Pass> passes,
                                    List<TaotieEnclosure.Point> points, double length,
                                    BiFunction<Integer, Integer, Integer> deckAt) {
        ArrayList<Post> list = new ArrayList<>();
        // Trebuchets go on runs of the rear deck that share one height.
        for (int begin = -236; begin <= 236; ) {
            int end = begin;
            while (end < 236 && patch.deck(end + 1) == patch.deck(begin)) end++;
            int usable = end - begin + 1;
            // Runs shorter than 9 get no trebuchet. Otherwise there is one trebuchet per full 12
            // blocks, and at least one.
            if (usable >= 9) {
                int count = Math.max(1, usable / 12);
                for (int i = 0; i < count; i++) {
                    // Trebuchets are spread with a 4-block margin at each end. For a 30-block run,
                    // count = 2 and the positions are begin+4 and begin+4+round(21/1) = begin+25,
                    // which is end−4. For a 20-block run, count = 1 and the position is begin+4+5
                    // = begin+9.
                    int x = begin + 4 + (count == 1
                            ? (usable - 9) / 2
                            : (int) Math.round(i * (usable - 9.0)
                            / (count - 1)));
                    // Rear trebuchets stand 4 blocks past the wall line, one block above the deck.
                    list.add(new Post("rear_" + x, x, patch.wallZ(x) + 4, patch.deck(x) + 1,
                            SiegeKind.TREBUCHET, "rear", false));
                }
            }
            begin = end + 1;
        }
        // Every 6 blocks there is a cannon 7 blocks in front of the wall and a ballista 14 blocks
        // in front.
        for (int x = -234; x <= 234; x += 6) {
            list.add(new Post("middle_" + x, x, patch.wallZ(x) - 7, patch.deck(x) + 1,
                    SiegeKind.CANNON, "middle", false));
            list.add(new Post("front_" + x, x, patch.wallZ(x) - 14, patch.deck(x) + 1,
                    SiegeKind.BALLISTA, "front", false));
        }
        // Each pier anchor gets two foot posts at x+1 and x+2, 19 blocks out; only the second
        // carries the crossbow option.
        for (int x : TaotieDeckPattern.PIER_ANCHORS)
            for (int i = 0; i < 2; i++)
                list.add(new Post("pier_" + x + "_" + i, x + 1 + i, patch.wallZ(x + 1 + i) - 19,
                        patch.deck(x + 1 + i) + 1, null, "pier", i == 1));
        for (int tx : TaotieRampart.TOWERS) {
            // Tower posts take the wall line and deck height at the tower's own x.
            int z = patch.wallZ(tx), y = patch.deck(tx) + 1;
            for (int side : new int[]{-1, 1}) {
                list.add(new Post("tower_cannon_" + tx + "_" + side, tx + side * 7, z - 18, y,
                        SiegeKind.CANNON, "tower_machine", false));
                list.add(new Post("tower_ballista_" + tx + "_" + side, tx + side * 13, z - 13, y,
                        SiegeKind.BALLISTA, "tower_machine", false));
            }
            for (int dx : new int[]{-16, -10, -3, 3, 10, 16}) {
                // Lower guards sit on an arc 21 wide and 24 deep around the tower. For dx = ±16,
                // floor(24·√(1−256/441)) = 15, giving dz = −14; for dx = ±10 it is 21 → −20; for
                // dx = ±3 it is 23 → −22.
                int dz = -(int) Math.floor(24.0 * Math.sqrt(1.0 - dx * dx / 441.0)) + 1;
                list.add(new Post("tower_lower_" + tx + "_" + dx, tx + dx, z + dz, y,
                        null, "tower_lower", dx > 0));
            }
            // Four upper posts sit 12 blocks above the deck, 5 in front of the wall; the two on
            // the positive side get crossbows.
            for (int dx : new int[]{-3, -1, 1, 3})
                list.add(new Post("tower_upper_" + tx + "_" + dx, tx + dx, z - 5, y + 12,
                        null, "tower_upper", dx > 0));
        }
        // Edge guards every 4 blocks. Where floorMod(x, 8) == 2 (for example −230, but not −234,
        // which gives 6), the guard gets a crossbow and a matching rear-edge post 15 blocks behind
        // the wall.
        for (int x = -234; x <= 234; x += 4) {
            list.add(new Post("edge_" + x, x, patch.wallZ(x) - 16, patch.deck(x) + 1,
                    null, "edge", Math.floorMod(x, 8) == 2));
            if (Math.floorMod(x, 8) == 2)
                list.add(new Post("rear_edge_" + x, x, patch.wallZ(x) + 15, patch.deck(x) + 1,
                        null, "rear_edge", true));
        }
        for (TaotieEnclosure.Pass pass : passes) {
            String prefix = "enclosure_pass_" + pass.index() + "_";
            // Each pass turn adds 90 degrees, which `offset` later reads back as one extra quarter
            // turn.
            float yaw = 180 + pass.turn() * 90;
            for (int side : new int[]{-1, 1}) {
                // Per side: ballista, cannon and trebuchet at pass-local (±48,−14), (±40,−7) and
                // (±48,5), mirrored by the sign of side.
                int[] xs = {side * 48, side * 40, side * 48};
                int[] zs = {-14, -7, 5};
                SiegeKind[] kinds = {SiegeKind.BALLISTA, SiegeKind.CANNON, SiegeKind.TREBUCHET};
                for (int i = 0; i < 3; i++)
                    list.add(new Post(prefix + side + "_machine_" + i, pass.x(xs[i], zs[i]),
                            pass.z(xs[i], zs[i]), pass.deck() + 1, kinds[i],
                            "enclosure_machine", false, yaw));
                // Foot guards at 32, 40 and 56 along the pass front; only the one at 40 gets the
                // crossbow option.
                for (int x : new int[]{32, 40, 56})
                    list.add(new Post(prefix + side + "_foot_" + x, pass.x(side * x, -13),
                            pass.z(side * x, -13), pass.deck() + 1,
                            null, "enclosure_pass", x == 40, yaw));
            }
            for (int x : new int[]{-3, -1, 1, 3})
                list.add(new Post(prefix + "upper_" + x, pass.x(x, -5), pass.z(x, -5),
                        pass.deck() + 13, null, "tower_upper", x > 0, yaw));
        }
        // Watch posts every 96 blocks along the enclosure, pulled 12 blocks inward, away from passes.
        double next = 96.0;
        for (TaotieEnclosure.Point point : points) {
            // The threshold moves 96 past every point that reaches it, even when the later checks
            // skip that point, so spacing stays on the 96-block rhythm.
            if (point.along() < next) continue;
            next = point.along() + 96.0;
            // No watch post within 72 blocks of the enclosure's end or within 90 of any pass.
            if (point.along() > length - 72.0) continue;
            if (passes.stream().anyMatch(pass -> Math.abs(pass.along() - point.along()) < 90.0))
                continue;
            // Scales the point toward the origin by exactly 12 blocks of horizontal distance:
            // (100, 0) becomes (88, 0).
            double horizontal = Math.hypot(point.x(), point.z());
            int x = (int) Math.round(point.x() * (1.0 - 12.0 / horizontal));
            int z = (int) Math.round(point.z() * (1.0 - 12.0 / horizontal));
            Integer deck = deckAt.apply(x, z);
            if (deck == null) continue;
            // Yaw comes from the pulled-in position: (0, −88) gives 0 degrees and (88, 0) gives
            // 90. Crossbows alternate by the parity of along/96.
            float yaw = (float) Math.toDegrees(Math.atan2(x, -z));
            list.add(new Post("enclosure_watch_" + (int) point.along(), x, z, deck + 1,
                    null, "enclosure_watch", ((int) point.along() / 96 & 1) == 0, yaw));
        }
        // The returned list is unmodifiable, so the cached layout cannot be altered by callers.
        return List.copyOf(list);
    }

    /**
     * Only these nine block types count as built ground for standing spots and machine footprints.
     */
    private static boolean masonry(BlockState state) {
        return state.m_60713_(Blocks.f_50470_) || state.m_60713_(Blocks.f_50225_)
                || state.m_60713_(Blocks.f_50222_)
                || state.m_60713_(Blocks.f_50223_)
                || state.m_60713_(Blocks.f_50224_)
                || state.m_60713_(Blocks.f_50411_) || state.m_60713_(Blocks.f_50194_)
                || state.m_60713_(Blocks.f_50387_) || state.m_60713_(Blocks.f_50745_);
    }

    // Top of the nearest masonry block within two blocks of the expected height with room to stand.
    public static Vec3 standing(ServerLevel level, BlockPos expected) {
        // Scans from two above to two below the expected height, so the highest qualifying block
        // wins.
        for (int y = expected.m_123342_() + 2; y >= expected.m_123342_() - 2; y--) {
            BlockPos floor = new BlockPos(expected.m_123341_(), y, expected.m_123343_());
            BlockState state = level.m_8055_(floor);
            if (!masonry(state)) continue;
            VoxelShape shape = state.m_60812_(level, floor);
            // Blocks with an empty collision shape give no floor and are skipped.
            if (shape.m_83281_()) continue;
            double top = y + shape.m_83297_(Direction.Axis.Y);
            Vec3 position = new Vec3(floor.m_123341_() + 0.5, top, floor.m_123343_() + 0.5);
            // The stand box is 0.62 wide and 1.84 tall, starting 0.01 above the floor top, and
            // must be free.
            if (level.m_45772_(new AABB(position.f_82479_ - .31, position.f_82480_ + .01, position.f_82481_ - .31,
                    position.f_82479_ + .31, position.f_82480_ + 1.85, position.f_82481_ + .31))) return position;
        }
        return null;
    }

    /**
     * Machine receipts block a spot within 3 blocks (squared distance < 9). Foot receipts block
     * only within 0.6 blocks (squared distance < 0.36) of the recorded station.
     */
    private static boolean nearbyReceipt(CompoundTag guards, Vec3 position, boolean machine) {
        for (String key : guards.m_128431_()) {
            CompoundTag receipt = guards.m_128469_(key);
            if (machine && receipt.m_128441_("Machine")
                    && Vec3.m_82539_(BlockPos.m_122022_(receipt.m_128454_("Machine")))
                    .m_82557_(position) < 9) return true;
            if (!machine && receipt.m_128441_("Post169")
                    && Vec3.m_82539_(BlockPos.m_122022_(receipt.m_128454_("Post169")))
                    .m_82557_(position) < 0.36) return true;
        }
        return false;
    }

    // Rotates a post-local offset by the post's quarter turn and resolves it in the patch.
    private static BlockPos offset(TaotieRegion.Patch patch, Post post, int x, int y, int z) {
        // Quarter turns come from yaw minus 180: 270 gives 1 and 90 gives −1 → 3. At turn 1, the
        // local offset (0, −2) becomes (2, 0).
        int turn = Math.floorMod(Math.round((post.yaw - 180.0f) / 90.0f), 4);
        int dx = switch (turn) {
            case 1 -> -z;
            case 2 -> -x;
            case 3 -> z;
            default -> x;
        };
        int dz = switch (turn) {
            case 1 -> x;
            case 2 -> -z;
            case 3 -> -x;
            default -> z;
        };
        return patch.at(post.x + dx, post.y + y, post.z + dz);
    }

    // Checks up to 24 posts from the saved cursor and garrisons at most one of them.
    public static void initialize(ServerLevel level, CompoundTag root, TaotieFrontier data) {
        // Without a region in the root tag there is nothing to defend.
        TaotieRegion.Patch patch = TaotieFrontier.region(root);
        if (patch == null) return;
        CompoundTag guards = root.m_128469_("Guards");
        List<Post> posts = plan(patch, level);
        // A textbook plan that is still pending makes the whole call wait for a later tick.
        if (posts == null) return;
        int cursor = root.m_128451_("DefenseCursor169");
        for (int check = 0; check < 24; check++) {
            // The cursor is advanced and saved before each check, so posts skipped here are not
            // retried until the cursor wraps around. The data is marked dirty so the saved cursor
            // persists.
            Post post = posts.get(Math.floorMod(cursor++, posts.size()));
            root.m_128405_("DefenseCursor169", cursor % posts.size());
            data.m_77762_();
            String id = "169_" + post.id;
            if (guards.m_128441_(id)) continue;
            BlockPos position = patch.at(post.x, post.y, post.z);
            // Posts whose surroundings (radius 18) are not resident are skipped rather than
            // forcing chunk loads.
            if (!ChunkResidency.isHaloResident(level, position, 18)) continue;
            // Enclosure posts need the enclosure actually present at that spot.
            if (post.id.startsWith("enclosure_")
                    && !TaotieFrontier.hasEnclosure(root, position)) continue;
            // The post's local yaw plus the patch's quarter turns gives the world facing used for
            // the guard and its machine.
            float yaw = post.yaw + patch.turn() * 90;
            Vec3 station = null;
            BlockState machineState = null;
            if (post.kind != null) {
                boolean covered = false;
                // Non-tower machines within 14 blocks in x and 17 in z of a tower are left out,
                // because tower machines already cover that area.
                if (!post.role.equals("tower_machine"))
                    for (int tx : TaotieRampart.TOWERS)
                        if (Math.abs(post.x - tx) <= 14
                                && Math.abs(post.z - patch.wallZ(tx)) <= 17)
                            covered = true;
                if (covered) continue;
                // The machine faces the horizontal direction derived from the world yaw.
                machineState = SiegeContent.BLOCKS.get(post.kind.blockId(0)).get()
                        .m_49966_()
                        .m_61124_(SiegeBlock.FACING, Direction.m_122364_(yaw));
                int extent = post.kind == SiegeKind.TREBUCHET ? 4 : 1;
                // Trebuchets need a 9×3 masonry footprint and may retreat up to 4 blocks backward
                // to find one; other machines try only the exact spot with a 3×3 footprint.
                for (int shift = 0; shift <= (post.kind == SiegeKind.TREBUCHET ? 4 : 0); shift++) {
                    BlockPos anchor = offset(patch, post, 0, 0, -shift);
                    boolean buildable = true;
                    for (int dx = -extent; dx <= extent; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos under = offset(patch, post, dx, -1, -shift + dz);
                            BlockState ground = level.m_8055_(under);
                            // Each footprint block must be masonry and also pass the state check
                            // at its position.
                            if (!masonry(ground) || !ground.m_60838_(level, under))
                                buildable = false;
                        }
                    // The anchor must be air or the one other allowed block, and must not be
                    // within 3 blocks of a recorded machine.
                    if (!buildable
                            || !(level.m_8055_(anchor).m_60795_()
                            || level.m_8055_(anchor).m_60713_(Blocks.f_50125_))
                            || nearbyReceipt(guards, Vec3.m_82539_(anchor), true)) continue;
                    // Smaller machines also need every block in the 3×3×3 volume above them to
                    // pass the state check.
                    if (post.kind != SiegeKind.TREBUCHET)
                        for (int dx = -1; dx <= 1; dx++)
                            for (int dz = -1; dz <= 1; dz++)
                                for (int dy = 0; dy <= 2; dy++)
                                    if (!level.m_8055_(offset(patch, post, dx, dy, dz))
                                            .m_247087_()) buildable = false;
                    if (!buildable || !SiegeStructure.canPlace(level, anchor, machineState, null))
                        continue;
                    // The chosen anchor replaces the post position, so spawn lookup, home point
                    // and block placement all use the shifted spot.
                    position = anchor;
                    station = Vec3.m_82539_(position);
                    break;
                }
            } else {
                // Pier guards are nudged 0.35 blocks along the patch's facing.
                station = standing(level, position);
                if (station != null && post.role.equals("pier"))
                    station = station.m_82549_(Vec3.m_82498_(0.0F, 180 + patch.turn() * 90)
                            .m_82490_(0.35));
                // A station already taken by a recorded foot guard is rejected.
                if (station != null && nearbyReceipt(guards, station, false)) station = null;
            }
            if (station == null) continue;
            WanderingCultivatorEntity guard =
                    ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            // If the entity cannot be created, the call ends without trying further posts.
            if (guard == null) return;
            CompoundTag source = new CompoundTag();
            // The source tag passed to spawn finalization forces a mortal human.
            source.m_128359_("forcedRealmId", "mortal");
            source.m_128359_("forcedRaceId", "human");
            guard.m_7678_(station.f_82479_, station.f_82480_, station.f_82481_, yaw, 0.0F);
            guard.m_6518_(level, level.m_6436_(position),
                    MobSpawnType.STRUCTURE, null, source);
            // Fixes the cultivation state, empties the inventory, sets morality and ties the guard
            // to its position with radius 12.
            guard.applySectCultivationSnapshot(Realm.MORTAL, SubStage.EARLY, 0);
            guard.m_35311_().m_6211_();
            guard.setMorality(100);
            guard.m_21530_();
            guard.m_21446_(position, 12);
            guard.m_8061_(EquipmentSlot.HEAD, new ItemStack(XuanrongArmorItem.HELMET.get()));
            guard.m_8061_(EquipmentSlot.CHEST, new ItemStack(XuanrongArmorItem.CHEST.get()));
            guard.m_8061_(EquipmentSlot.LEGS, new ItemStack(XuanrongArmorItem.LEGS.get()));
            guard.m_8061_(EquipmentSlot.FEET, new ItemStack(XuanrongArmorItem.BOOTS.get()));
            // Machine crews hold one item; foot guards hold one of two items chosen by cross, and
            // carry the crew's item in their inventory.
            guard.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(post.kind == null
                            ? post.cross ? Items.f_42717_ : Items.f_42411_
                            : Items.f_42383_));
            if (post.kind == null) guard.m_35311_().m_19173_(new ItemStack(Items.f_42383_));
            // The persistent tags record site, station, role, foot/crossbow flags and facing for
            // the guard's later behaviour.
            CompoundTag tag = guard.getPersistentData();
            tag.m_128359_("TaotieGuardSite", Long.toString(patch.anchor().m_121878_()));
            tag.m_128356_("TaotieGuardStation", BlockPos.m_274446_(station).m_121878_());
            tag.m_128347_("TaotieStationY169", station.f_82480_);
            tag.m_128347_("TaotieStationX169", station.f_82479_);
            tag.m_128347_("TaotieStationZ169", station.f_82481_);
            tag.m_128359_("TaotiePost169", post.role);
            tag.m_128379_("TaotieFoot168", post.kind == null);
            tag.m_128379_("TaotieCrossbow168", post.cross);
            tag.m_128350_("TaotieForward168", yaw);
            guard.m_21153_(guard.m_21233_());
            guard.m_6593_(Component.m_237115_(
                    "entity.teldavo_cultivation.xuanrong_guard"));
            // If either spawn check fails, no receipt is written and the loop moves on to the next
            // post.
            if (!level.m_45786_(guard) || !level.m_7967_(guard)) continue;
            // The receipt's id key stops this post being filled again, and its Post169 position
            // blocks nearby foot stations.
            CompoundTag receipt = new CompoundTag();
            receipt.m_128362_("Id", guard.m_20148_());
            receipt.m_128356_("Post169", BlockPos.m_274446_(station).m_121878_());
            receipt.m_128359_("Role169", post.role);
            guards.m_128365_(id, receipt);
            data.m_77762_();
            // The machine is placed only after the guard has spawned; "Machine" is recorded only
            // when the block entity is found.
            if (post.kind != null) {
                level.m_7731_(position, machineState, 3);
                SiegeStructure.place(level, position, machineState);
                if (level.m_7702_(position) instanceof SiegeBlockEntity machine) {
                    machine.markFrontier();
                    machine.owner = guard.m_20148_();
                    machine.yaw = yaw;
                    machine.changed();
                    receipt.m_128356_("Machine", position.m_121878_());
                    Vec3 manned = machine.station();
                    // The guard is moved onto the machine's own station before being assigned to
                    // it.
                    guard.m_7678_(manned.f_82479_, manned.f_82480_, manned.f_82481_, machine.yaw, 0.0F);
                    SiegeDuty.assign(guard, machine);
                }
            }
            // One successful garrison ends the call, which limits each call to a single spawn.
            return;
        }
    }
}
