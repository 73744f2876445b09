package com.teldavo.cultivation.cultivation.sect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import com.teldavo.cultivation.cultivation.tower.TowerLedger;
import com.teldavo.cultivation.util.AsyncSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 世界中所有宗门的存档：宗门记录、成员名册（玩家与 NPC 按 UUID）、职位、师承、仇敌与宗门事件。
 *
 * <p>整个服务器只有一份，存在主世界的 DimensionDataStorage 里；任何维度的
 * {@link #get(ServerLevel)} 都返回同一个实例。宗门记录自己记下所在维度。</p>
 *
 * <p>存盘走 {@link AsyncSavedData}：服务器线程上只拍下一份 NBT 快照，写盘在后台完成。</p>
 *
 * <p>成员规则：一个 UUID 同时只属于一个宗门；不指定职位加入时是 SERVANT 且没有师父；
 * 掌门（MASTER）不能直接离开宗门；只对已登记的宗门 id 入门有效。</p>
 */
public class SectSavedData extends AsyncSavedData {
    public static final String DATA_NAME = "teldavo_cultivation_sects";
    /** 每个宗门保留的事件条数上限，超出时丢弃最早的。 */
    public static final int MAX_EVENTS = 64;
    private static final int SCHEMA = 1;

    private final Map<String, SectRecord> sects = new LinkedHashMap<>();
    /** 成员 UUID 到宗门 id 的索引，随名册维护，不单独存盘。 */
    private final Map<UUID, String> memberIndex = new HashMap<>();
    /**
     * 领地区块索引："维度|区块长整数" 到宗门 id（多个宗门圈了同一区块时为 "!conflict"）。
     * 为 null 时下次查询重建；领地改动后置 null。
     */
    private Map<String, String> territoryIndex;
    /** 问道塔账本（每名玩家的塔格、进度与会话），存于 "tower" 键下。 */
    public final TowerLedger tower = new TowerLedger(this);

    public SectSavedData() {
    }

    /** 取服务器的宗门存档；所有维度共用主世界上的同一份。 */
    public static SectSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "Sect data requires a server level");
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return level.m_8895_().m_164861_(SectSavedData::load, SectSavedData::new, DATA_NAME);
        }
        return get(server);
    }

    public static SectSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Sect data requires a server");
        return server.m_129783_().m_8895_().m_164861_(SectSavedData::load, SectSavedData::new, DATA_NAME);
    }

    // ---------------------------------------------------------------- nested types

    /** 宗门事件种类；NBT 与快照里用小写名。 */
    public enum SectEventType {
        RECRUITMENT,
        LEAVE,
        SUCCESSION,
        MENTORSHIP,
        BREAKTHROUGH,
        LIFESPAN_DEATH,
        TRIBULATION_START,
        TRIBULATION_SUCCESS,
        TRIBULATION_FAILURE,
        TRIBULATION_DEATH,
        MEMBER_MURDERED,
        REVENGE_SWORN,
        DEFENSE_STARTED,
        DEPARTMENT_FOUNDED,
        DEPARTMENT_DISSOLVED,
        DEPARTMENT_PRODUCTION,
        WAREHOUSE_INCOME,
        WAREHOUSE_EXPENSE,
        TREASURY_CONTAINER_BROKEN,
        TASK_POSTED,
        TASK_ACCEPTED,
        TASK_COMPLETED,
        JOURNEY_DEPARTED,
        JOURNEY_COMPLETED,
        JOURNEY_FAILED,
        SPARRING;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** 按 id 或枚举名查找；未知时为 null。 */
        public static SectEventType byId(String id) {
            if (id == null) {
                return null;
            }
            for (SectEventType type : values()) {
                if (type.id().equalsIgnoreCase(id)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** 离开宗门的结果状态。 */
    public enum LeaveSectStatus {
        SUCCESS,
        NOT_MEMBER,
        INVALID_MEMBER,
        MASTER_BLOCKED,
        STALE_SECT,
        INVALID_REQUEST
    }

    /** 离开宗门的结果；sectName 是离开（或尝试离开）的宗门名，未知时为空串。 */
    public record LeaveSectResult(LeaveSectStatus status, String sectId, String sectName) {
        public boolean success() {
            return status == LeaveSectStatus.SUCCESS;
        }
    }

    /** 名册成员的生死状态，供名册准入检查。 */
    public enum NpcRosterLifeState {
        LIVING,
        SOUL,
        DECEASED,
        UNKNOWN
    }

    /** 经长老入门的结果。 */
    public enum ElderJoinResult {
        JOINED_OUTER_DISCIPLE,
        JOINED_SERVANT_GATE,
        PROMOTED_SERVANT
    }

    /** 宗门库房操作结果。 */
    public enum WarehouseActionResult {
        SUCCESS,
        FORBIDDEN,
        EMPTY,
        INSUFFICIENT,
        FULL,
        INVALID
    }

    /** 宗门弟子外出历练的种类。 */
    public enum JourneyKind {
        GATHER,
        HUNT,
        MINE,
        RECRUIT
    }

    /** 宗门商店的付款方式。 */
    public enum SectShopPaymentMode {
        CONTRIBUTION,
        SPIRIT_STONE
    }

    /** 宗门商店交易状态。 */
    public enum SectShopTransactionStatus {
        SUCCESS,
        DUPLICATE,
        INVENTORY_FULL
    }

    /** 宗门成员当前承担的职守。 */
    public enum SectDutyKind {
        GUARD_POST,
        TREASURY_ELDER,
        CORPSE_RECOVERY,
        HIGH_THREAT_WITHDRAWAL,
        ANNIHILATION_FLEE
    }

    /** 宗门成员的表演（日常）动作。 */
    public enum SectPerformanceKind {
        MEDITATE,
        MOURNING
    }

    /** 延后宗门工作的状态。 */
    public enum DeferredSectWorkState {
        INCOMPLETE,
        COMPLETED
    }

    /** 宗门内一座已登记的建筑：种类、西北角、东西宽与南北深。 */
    public record SectBuilding(String type, BlockPos origin, int width, int depth) {
        public boolean contains(BlockPos pos) {
            return pos != null && origin != null
                    && pos.m_123341_() >= origin.m_123341_() && pos.m_123341_() < origin.m_123341_() + width
                    && pos.m_123343_() >= origin.m_123343_() && pos.m_123343_() < origin.m_123343_() + depth;
        }
    }

    /** 一条复仇誓约：谁杀了谁，由谁报仇。 */
    public record RevengeAssignment(UUID killer, UUID victim, SectRole victimRole, UUID revenger,
                                    String revengerName, SectRole revengerRole) {
    }

    /** 记录门人被杀的结果：recorded 表示记下了这桩血仇，revengerId 是立誓报仇者（没有时为 null）。 */
    public record SectRevengeResult(boolean recorded, boolean hasDirectSuperior, UUID revengerId) {
    }

    /** 阵亡名录上的一条。 */
    public record MemorialEntry(UUID id, String name, SectRole role, boolean player, long diedGameTime) {
    }

    /** 仇敌记录的来由。 */
    public record EnemyMark(String reason, long markedGameTime) {
    }

    /** 一条宗门事件。 */
    public record SectEvent(SectEventType type, long gameTime, UUID actor, String text) {
    }

    /** 名册上的一名成员（玩家或 NPC）。 */
    public static final class SectMember {
        public final UUID id;
        public String name;
        public SectRole role;
        public final boolean player;
        public int contribution;
        public UUID mentorId;
        public long joinedGameTime;
        /** NPC 的岗位位置，可为 null。 */
        public BlockPos post;
        /** NPC 的堂口，可为 null。 */
        public SectHall hall;
        /** NPC 所守的宗门核心位置，可为 null。 */
        public BlockPos corePos;
        /** 同门免伤；默认开启。 */
        public boolean sameSectImmunity = true;

        public SectMember(UUID id, String name, SectRole role, boolean player) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.role = role == null ? SectRole.NONE : role;
            this.player = player;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("uuid", id);
            tag.m_128359_("name", name);
            tag.m_128359_("role", role.id());
            tag.m_128379_("player", player);
            tag.m_128405_("contribution", contribution);
            if (mentorId != null) {
                tag.m_128362_("mentorId", mentorId);
            }
            tag.m_128356_("joinedGameTime", joinedGameTime);
            if (post != null) {
                tag.m_128356_("homePos", post.m_121878_());
            }
            if (hall != null) {
                tag.m_128359_("hall", hall.id());
            }
            if (corePos != null) {
                tag.m_128356_("corePos", corePos.m_121878_());
            }
            tag.m_128379_("sameSectImmunity", sameSectImmunity);
            return tag;
        }

        static SectMember load(CompoundTag tag) {
            if (!tag.m_128403_("uuid")) {
                return null;
            }
            SectMember member = new SectMember(tag.m_128342_("uuid"), tag.m_128461_("name"),
                    SectRole.byId(tag.m_128461_("role")), tag.m_128471_("player"));
            member.contribution = tag.m_128451_("contribution");
            member.mentorId = tag.m_128403_("mentorId") ? tag.m_128342_("mentorId") : null;
            member.joinedGameTime = tag.m_128454_("joinedGameTime");
            member.post = tag.m_128441_("homePos") ? BlockPos.m_122022_(tag.m_128454_("homePos")) : null;
            member.hall = tag.m_128441_("hall") ? hallById(tag.m_128461_("hall")) : null;
            member.corePos = tag.m_128441_("corePos") ? BlockPos.m_122022_(tag.m_128454_("corePos")) : null;
            member.sameSectImmunity = !tag.m_128441_("sameSectImmunity") || tag.m_128471_("sameSectImmunity");
            return member;
        }
    }

    /** 一个宗门的记录。字段公开，调用方直接读写；写后由调用方或本类标记 dirty。 */
    public static final class SectRecord {
        public final String id;
        public String name;
        /** 所在维度的 id，例如 "minecraft:overworld"。 */
        public String dimension;
        public BlockPos center;
        public int radius;
        public boolean hasProtectionArray;
        /** 已登记的宗门核心位置；未登记时为 null。 */
        public BlockPos corePos;
        public long seed;
        public SectAlignment alignment = SectAlignment.NEUTRAL;
        public int morality;
        public long createdGameTime;
        public boolean destroyed;
        public boolean interacted;
        /** 浮空宗门岛的布局；普通宗门为空。 */
        public CompoundTag floatingIsland = new CompoundTag();
        final Map<UUID, SectMember> members = new LinkedHashMap<>();
        final Map<UUID, EnemyMark> enemies = new LinkedHashMap<>();
        /** 仇敌对应的出手职位（由 markEnemyAndRetaliate 记下）。 */
        final Map<UUID, SectRole> enemyRetaliationRoles = new LinkedHashMap<>();
        final List<RevengeAssignment> revengeAssignments = new ArrayList<>();
        final List<SectEvent> events = new ArrayList<>();
        final List<MemorialEntry> memorial = new ArrayList<>();
        final List<SectBuilding> buildings = new ArrayList<>();
        /** 宗门领地（按区块圈定）；未启用时领地按半径算。 */
        SectTerritory territory = new SectTerritory();
        /** 宗门声望账本。 */
        SectReputation reputation = new SectReputation();
        /** 宗门宝库的实体箱子位置（在本宗门维度）。 */
        final java.util.Set<BlockPos> treasuryContainers = new java.util.LinkedHashSet<>();
        /** 被记为盗宝者的 UUID。 */
        final java.util.Set<UUID> treasuryThieves = new java.util.LinkedHashSet<>();
        /** 与库房相连的储物阵盘位置；没有时为 null。 */
        public BlockPos linkedStoragePlate;
        /** 库房的格子，最多 {@link #WAREHOUSE_CAPACITY} 格，不含空格。 */
        final List<ItemStack> warehouse = new ArrayList<>();
        /** 灭门逃散持续到的游戏时间；0 表示未处于灭门。 */
        long annihilationUntil;

        public SectRecord(String id, String name) {
            this.id = Objects.requireNonNull(id, "sect id");
            this.name = name == null ? "" : name;
        }

        /** 名册（只读视图）。 */
        public Map<UUID, SectMember> members() {
            return Collections.unmodifiableMap(members);
        }

        public List<SectEvent> events() {
            return Collections.unmodifiableList(events);
        }

        /** 阵亡名录（只读），按死亡先后。 */
        public List<MemorialEntry> memorial() {
            return Collections.unmodifiableList(memorial);
        }

        public SectMember member(UUID id) {
            return id == null ? null : members.get(id);
        }

        /** 现任掌门；没有时为 null。 */
        public SectMember master() {
            for (SectMember member : members.values()) {
                if (member.role == SectRole.MASTER) {
                    return member;
                }
            }
            return null;
        }

        /** 点 pos 是否在本宗门（同维度时）半径内，按水平距离。 */
        public boolean contains(String dimensionId, BlockPos pos) {
            if (center == null || pos == null || dimensionId == null || !dimensionId.equals(dimension)) {
                return false;
            }
            long dx = pos.m_123341_() - center.m_123341_();
            long dz = pos.m_123343_() - center.m_123343_();
            return dx * dx + dz * dz <= (long) radius * radius;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", id);
            tag.m_128359_("name", name);
            tag.m_128359_("dimension", dimension == null ? "" : dimension);
            if (center != null) {
                tag.m_128356_("center", center.m_121878_());
            }
            tag.m_128405_("radius", radius);
            tag.m_128379_("hasProtectionArray", hasProtectionArray);
            if (corePos != null) {
                tag.m_128356_("corePos", corePos.m_121878_());
            }
            tag.m_128356_("seed", seed);
            tag.m_128359_("alignment", alignment.id());
            tag.m_128405_("morality", morality);
            tag.m_128356_("createdGameTime", createdGameTime);
            tag.m_128379_("destroyed", destroyed);
            tag.m_128379_("interacted", interacted);
            if (!floatingIsland.m_128456_()) {
                tag.m_128365_("floatingIsland", floatingIsland.m_6426_());
            }
            ListTag memberList = new ListTag();
            for (SectMember member : members.values()) {
                memberList.add(member.save());
            }
            tag.m_128365_("members", memberList);
            ListTag enemyList = new ListTag();
            for (Map.Entry<UUID, EnemyMark> enemy : enemies.entrySet()) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("id", enemy.getKey());
                row.m_128359_("reason", enemy.getValue().reason());
                row.m_128356_("gameTime", enemy.getValue().markedGameTime());
                enemyList.add(row);
            }
            tag.m_128365_("enemies", enemyList);
            ListTag roleList = new ListTag();
            for (Map.Entry<UUID, SectRole> role : enemyRetaliationRoles.entrySet()) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("id", role.getKey());
                row.m_128359_("role", role.getValue().id());
                roleList.add(row);
            }
            tag.m_128365_("enemyRetaliationRoles", roleList);
            ListTag revengeList = new ListTag();
            for (RevengeAssignment revenge : revengeAssignments) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("killer", revenge.killer());
                row.m_128362_("victim", revenge.victim());
                row.m_128359_("victimRole", revenge.victimRole().id());
                if (revenge.revenger() != null) {
                    row.m_128362_("revenger", revenge.revenger());
                }
                row.m_128359_("revengerName", revenge.revengerName());
                row.m_128359_("revengerRole", revenge.revengerRole().id());
                revengeList.add(row);
            }
            tag.m_128365_("revengeAssignments", revengeList);
            ListTag eventList = new ListTag();
            for (SectEvent event : events) {
                CompoundTag row = new CompoundTag();
                row.m_128359_("type", event.type().id());
                row.m_128356_("gameTime", event.gameTime());
                if (event.actor() != null) {
                    row.m_128362_("actor", event.actor());
                }
                row.m_128359_("text", event.text() == null ? "" : event.text());
                eventList.add(row);
            }
            tag.m_128365_("events", eventList);
            ListTag memorialList = new ListTag();
            for (MemorialEntry entry : memorial) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("id", entry.id());
                row.m_128359_("name", entry.name());
                row.m_128359_("role", entry.role().id());
                row.m_128379_("player", entry.player());
                row.m_128356_("diedGameTime", entry.diedGameTime());
                memorialList.add(row);
            }
            tag.m_128365_("memorial", memorialList);
            ListTag warehouseList = new ListTag();
            for (ItemStack stack : warehouse) {
                warehouseList.add(stack.m_41739_(new CompoundTag()));
            }
            tag.m_128365_("warehouse", warehouseList);
            ListTag buildingList = new ListTag();
            for (SectBuilding building : buildings) {
                CompoundTag row = new CompoundTag();
                row.m_128359_("type", building.type());
                row.m_128356_("origin", building.origin().m_121878_());
                row.m_128405_("width", building.width());
                row.m_128405_("depth", building.depth());
                buildingList.add(row);
            }
            tag.m_128365_("buildings", buildingList);
            tag.m_128365_("territory", territory.save());
            tag.m_128388_("treasuryContainers", treasuryContainers.stream().mapToLong(BlockPos::m_121878_).toArray());
            ListTag thieves = new ListTag();
            for (UUID thief : treasuryThieves) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("id", thief);
                thieves.add(row);
            }
            tag.m_128365_("treasuryThieves", thieves);
            tag.m_128365_("reputation", reputation.save());
            if (linkedStoragePlate != null) {
                tag.m_128356_("linkedStoragePlate", linkedStoragePlate.m_121878_());
            }
            if (annihilationUntil != 0L) {
                tag.m_128356_("annihilationUntil", annihilationUntil);
            }
            return tag;
        }

        static SectRecord load(CompoundTag tag) {
            String id = tag.m_128461_("id");
            if (id.isEmpty()) {
                return null;
            }
            SectRecord record = new SectRecord(id, tag.m_128461_("name"));
            record.dimension = tag.m_128461_("dimension");
            record.center = tag.m_128441_("center") ? BlockPos.m_122022_(tag.m_128454_("center")) : null;
            record.radius = tag.m_128451_("radius");
            record.hasProtectionArray = tag.m_128471_("hasProtectionArray");
            record.corePos = tag.m_128441_("corePos") ? BlockPos.m_122022_(tag.m_128454_("corePos")) : null;
            record.seed = tag.m_128454_("seed");
            record.alignment = alignmentById(tag.m_128461_("alignment"));
            record.morality = tag.m_128451_("morality");
            record.createdGameTime = tag.m_128454_("createdGameTime");
            record.destroyed = tag.m_128471_("destroyed");
            record.interacted = tag.m_128471_("interacted");
            record.floatingIsland = tag.m_128469_("floatingIsland").m_6426_();
            ListTag memberList = tag.m_128437_("members", Tag.TAG_COMPOUND);
            for (int i = 0; i < memberList.size(); i++) {
                SectMember member = SectMember.load(memberList.m_128728_(i));
                if (member != null) {
                    record.members.put(member.id, member);
                }
            }
            ListTag enemyList = tag.m_128437_("enemies", Tag.TAG_COMPOUND);
            for (int i = 0; i < enemyList.size(); i++) {
                CompoundTag row = enemyList.m_128728_(i);
                if (row.m_128403_("id")) {
                    record.enemies.put(row.m_128342_("id"),
                            new EnemyMark(row.m_128461_("reason"), row.m_128454_("gameTime")));
                }
            }
            ListTag roleList = tag.m_128437_("enemyRetaliationRoles", Tag.TAG_COMPOUND);
            for (int i = 0; i < roleList.size(); i++) {
                CompoundTag row = roleList.m_128728_(i);
                if (row.m_128403_("id")) {
                    record.enemyRetaliationRoles.put(row.m_128342_("id"), SectRole.byId(row.m_128461_("role")));
                }
            }
            ListTag revengeList = tag.m_128437_("revengeAssignments", Tag.TAG_COMPOUND);
            for (int i = 0; i < revengeList.size(); i++) {
                CompoundTag row = revengeList.m_128728_(i);
                if (row.m_128403_("killer") && row.m_128403_("victim")) {
                    record.revengeAssignments.add(new RevengeAssignment(row.m_128342_("killer"), row.m_128342_("victim"),
                            SectRole.byId(row.m_128461_("victimRole")),
                            row.m_128403_("revenger") ? row.m_128342_("revenger") : null,
                            row.m_128461_("revengerName"), SectRole.byId(row.m_128461_("revengerRole"))));
                }
            }
            ListTag eventList = tag.m_128437_("events", Tag.TAG_COMPOUND);
            for (int i = 0; i < eventList.size(); i++) {
                CompoundTag row = eventList.m_128728_(i);
                SectEventType type = SectEventType.byId(row.m_128461_("type"));
                if (type != null) {
                    record.events.add(new SectEvent(type, row.m_128454_("gameTime"),
                            row.m_128403_("actor") ? row.m_128342_("actor") : null, row.m_128461_("text")));
                }
            }
            ListTag memorialList = tag.m_128437_("memorial", Tag.TAG_COMPOUND);
            for (int i = 0; i < memorialList.size(); i++) {
                CompoundTag row = memorialList.m_128728_(i);
                if (row.m_128403_("id")) {
                    record.memorial.add(new MemorialEntry(row.m_128342_("id"), row.m_128461_("name"),
                            SectRole.byId(row.m_128461_("role")), row.m_128471_("player"), row.m_128454_("diedGameTime")));
                }
            }
            record.annihilationUntil = tag.m_128454_("annihilationUntil");
            ListTag buildingList = tag.m_128437_("buildings", Tag.TAG_COMPOUND);
            for (int i = 0; i < buildingList.size(); i++) {
                CompoundTag row = buildingList.m_128728_(i);
                if (!row.m_128461_("type").isEmpty() && row.m_128441_("origin")) {
                    record.buildings.add(new SectBuilding(row.m_128461_("type"),
                            BlockPos.m_122022_(row.m_128454_("origin")), row.m_128451_("width"), row.m_128451_("depth")));
                }
            }
            record.territory = SectTerritory.load(tag.m_128469_("territory"));
            for (long packed : tag.m_128467_("treasuryContainers")) {
                record.treasuryContainers.add(BlockPos.m_122022_(packed));
            }
            ListTag thieves = tag.m_128437_("treasuryThieves", Tag.TAG_COMPOUND);
            for (int i = 0; i < thieves.size(); i++) {
                if (thieves.m_128728_(i).m_128403_("id")) {
                    record.treasuryThieves.add(thieves.m_128728_(i).m_128342_("id"));
                }
            }
            record.reputation = SectReputation.load(tag.m_128469_("reputation"));
            record.linkedStoragePlate = tag.m_128441_("linkedStoragePlate") ? BlockPos.m_122022_(tag.m_128454_("linkedStoragePlate")) : null;
            ListTag warehouseList = tag.m_128437_("warehouse", Tag.TAG_COMPOUND);
            for (int i = 0; i < warehouseList.size() && record.warehouse.size() < WAREHOUSE_CAPACITY; i++) {
                ItemStack stack = ItemStack.m_41712_(warehouseList.m_128728_(i));
                if (!stack.m_41619_()) {
                    record.warehouse.add(stack);
                }
            }
            return record;
        }
    }

    // ---------------------------------------------------------------- save / load

    public static SectSavedData load(CompoundTag tag) {
        SectSavedData data = new SectSavedData();
        ListTag list = tag.m_128437_("sects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            SectRecord record = SectRecord.load(list.m_128728_(i));
            if (record == null || data.sects.containsKey(record.id)) {
                continue;
            }
            data.sects.put(record.id, record);
            // A UUID listed in two sects keeps the first; the later rows are dropped so that one
            // member never answers to two sects.
            record.members.keySet().removeIf(member -> data.memberIndex.putIfAbsent(member, record.id) != null);
        }
        data.tower.load(tag.m_128469_("tower"));
        return data;
    }

    /** 在服务器线程上拍下完整的 NBT 映像；写盘线程只读这份副本。 */
    @Override
    protected Snapshot captureSaveSnapshot() {
        CompoundTag image = m_7176_(new CompoundTag());
        return new Snapshot(() -> image, () -> {
        });
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("schema", SCHEMA);
        ListTag list = new ListTag();
        for (SectRecord record : sects.values()) {
            list.add(record.save());
        }
        tag.m_128365_("sects", list);
        tag.m_128365_("tower", tower.save());
        return tag;
    }

    // ---------------------------------------------------------------- sects

    /** 宗门记录；未知 id 为空。 */
    public Optional<SectRecord> byId(String sectId) {
        return Optional.ofNullable(sectId == null ? null : sects.get(sectId));
    }

    /** 还未覆灭的宗门 id，按建立次序。 */
    public List<String> liveSectIds274() {
        List<String> ids = new ArrayList<>();
        for (SectRecord record : sects.values()) {
            if (!record.destroyed) {
                ids.add(record.id);
            }
        }
        return ids;
    }

    /** 宗门名；未知 id 为空串。 */
    public String sectName274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? "" : record.name;
    }

    /** 宗门所在维度 id；未知 id 为空串。 */
    public String sectDimension274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null || record.dimension == null ? "" : record.dimension;
    }

    public int sectRadius274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? 0 : record.radius;
    }

    /** 宗门中心；未知 id 为 null。 */
    public BlockPos sectCenterFor272(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.center;
    }

    public boolean hasProtectionArray274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && record.hasProtectionArray;
    }

    /** 护宗大阵核心；宗门没有大阵或未登记核心时为 null。 */
    public BlockPos protectionCore274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null || !record.hasProtectionArray ? null : record.corePos;
    }

    /** 已登记的宗门核心位置；没有时为 null。 */
    public BlockPos corePos(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.corePos;
    }

    /** 宗门是否位于 level 这个维度。 */
    public boolean isSectHomeDimension(String sectId, ServerLevel level) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && level != null && dimensionId(level).equals(record.dimension);
    }

    /** 掌门是否是玩家。 */
    public boolean playerLed274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember master = record == null ? null : record.master();
        return master != null && master.player;
    }

    /** 在册 NPC 成员数。 */
    public int livingNpcCount272(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            return 0;
        }
        int count = 0;
        for (SectMember member : record.members.values()) {
            if (!member.player) {
                count++;
            }
        }
        return count;
    }

    /** 覆盖 pos 的（未覆灭）宗门 id，只看 level 所在维度。 */
    public List<String> sectsContaining274(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        List<String> ids = new ArrayList<>();
        for (SectRecord record : sects.values()) {
            if (!record.destroyed && record.contains(dimension, pos)) {
                ids.add(record.id);
            }
        }
        return ids;
    }

    /**
     * 某点的领地归属，从不为 null：已圈定的区块归圈它的宗门（多个宗门圈了同一区块时为 "!conflict"）；
     * 未被圈定的点按未启用领地的宗门半径算，没有宗门覆盖时为空串，多个重叠时为 "!conflict"。
     */
    public String territoryOwner(String dimension, BlockPos pos) {
        if (pos == null || dimension == null) {
            return "";
        }
        String claimed = territoryIndex().get(dimension + "|" + chunkKey(pos));
        if (claimed != null) {
            return claimed;
        }
        String owner = "";
        for (SectRecord record : sects.values()) {
            if (!record.destroyed && !record.territory.active() && record.contains(dimension, pos)) {
                if (!owner.isEmpty()) {
                    return "!conflict";
                }
                owner = record.id;
            }
        }
        return owner;
    }

    private Map<String, String> territoryIndex() {
        if (territoryIndex == null) {
            Map<String, String> index = new HashMap<>();
            for (SectRecord record : sects.values()) {
                if (record.destroyed || !record.territory.active()) {
                    continue;
                }
                for (long chunk : record.territory.chunks) {
                    index.merge(record.dimension + "|" + chunk, record.id,
                            (a, b) -> a.equals(b) ? a : "!conflict");
                }
            }
            territoryIndex = index;
        }
        return territoryIndex;
    }

    /** ChunkPos.asLong of the chunk holding pos. */
    private static long chunkKey(BlockPos pos) {
        return net.minecraft.world.level.ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** 领地改动后调用：下次查询重建区块索引。 */
    void territoryChanged() {
        territoryIndex = null;
        m_77762_();
    }

    /** 宗门领地；未知 id 为 null。 */
    public SectTerritory territory(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.territory;
    }

    /** 宗门规模等级 1..5，按大阵与半径算（见 {@link SectScale#resolve}）；未知 id 为 0。 */
    public int sectScaleLevel(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? 0 : SectScale.resolve(record.hasProtectionArray, record.radius, 0).level();
    }

    /** 声望：member 为 null 时是宗门声望，否则是该成员的个人声望。未知宗门为 0。 */
    public int reputationOf(String sectId, UUID member) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            return 0;
        }
        return member == null ? record.reputation.score() : record.reputation.score(member);
    }

    /** 记一场宗门切磋（duel）的声望：胜方加、负方减；同一份切磋记录只记一次。 */
    public void recordDuelReputation(String winner, String loser, CompoundTag duel, long gameTime) {
        if (duel == null || duel.m_128471_("ReputationRecorded")) {
            return;
        }
        SectRecord won = winner == null ? null : sects.get(winner);
        SectRecord lost = loser == null ? null : sects.get(loser);
        if (won != null) {
            won.reputation.duelWin(gameTime);
        }
        if (lost != null) {
            lost.reputation.duelLoss();
        }
        duel.m_128379_("ReputationRecorded", true);
        m_77762_();
    }

    /** 记一场宗门战争的声望：胜方加、负方减；同一份战争记录只记一次。 */
    public void recordWarReputation(String winner, String loser, CompoundTag war, long gameTime) {
        if (war == null || war.m_128471_("ReputationRecorded")) {
            return;
        }
        SectRecord won = winner == null ? null : sects.get(winner);
        SectRecord lost = loser == null ? null : sects.get(loser);
        if (won != null) {
            won.reputation.warWin(gameTime);
        }
        if (lost != null) {
            lost.reputation.warLoss();
        }
        war.m_128379_("ReputationRecorded", true);
        m_77762_();
    }

    /** 玩家通过问道塔一层：按 "Cleared" 层数与 "Sequence" 序号给玩家所在宗门记声望（重放不计）。 */
    public void recordTowerReputation(ServerPlayer player, CompoundTag tower) {
        SectMember member = member(player);
        if (member == null || tower == null) {
            return;
        }
        SectRecord record = sects.get(memberIndex.get(player.m_20148_()));
        if (record.reputation.tower(player.m_20148_(), tower.m_128451_("Cleared"), tower.m_128454_("Sequence"),
                gameTime(player)) > 0) {
            m_77762_();
        }
    }

    /** 成员当日第一次做工时记一点个人与宗门声望。 */
    public void recordReputationWork(Entity worker) {
        SectMember member = member(worker);
        if (member == null) {
            return;
        }
        SectRecord record = sects.get(memberIndex.get(worker.m_20148_()));
        if (record.reputation.worked(worker.m_20148_(), gameTime(worker)) != 0) {
            m_77762_();
        }
    }

    /** 全部宗门记录（只读）。 */
    public List<SectRecord> allSects() {
        return List.copyOf(sects.values());
    }

    /** 由世界种子位生成的宗门 id：同一种子与维度总得到同一 id。 */
    public static String generatedSectId(String dimension, long seed) {
        return "generated_" + Integer.toHexString(Objects.hashCode(dimension)) + "_" + Long.toHexString(seed);
    }

    /**
     * 取或建生成宗门。同一维度与种子只建一次：已有记录原样返回，参数不覆盖旧值。
     */
    public SectRecord getOrCreateGeneratedSect(ServerLevel level, long seed, BlockPos center,
                                               boolean hasProtectionArray, int radius) {
        String dimension = dimensionId(level);
        String id = generatedSectId(dimension, seed);
        SectRecord existing = sects.get(id);
        if (existing != null) {
            return existing;
        }
        return createSect(level, id, seed, center, hasProtectionArray, radius);
    }

    /** GameTest：总是新建一个记录（同种子旧记录先移除）。 */
    public SectRecord createFreshGeneratedSectForGameTest(ServerLevel level, long seed, BlockPos center,
                                                          boolean hasProtectionArray, int radius) {
        String id = generatedSectId(dimensionId(level), seed);
        removeGeneratedSectRecordForGameTest(id);
        return createSect(level, id, seed, center, hasProtectionArray, radius);
    }

    /** GameTest：新建一个不与任何既有记录共用 id 的宗门。 */
    public SectRecord createIsolatedGeneratedSectForGameTest(ServerLevel level, long seed, BlockPos center,
                                                             boolean hasProtectionArray, int radius) {
        String base = generatedSectId(dimensionId(level), seed);
        String id = base;
        for (int n = 1; sects.containsKey(id); n++) {
            id = base + "_" + n;
        }
        return createSect(level, id, seed, center, hasProtectionArray, radius);
    }

    private SectRecord createSect(ServerLevel level, String id, long seed, BlockPos center,
                                  boolean hasProtectionArray, int radius) {
        SectRecord record = new SectRecord(id, SectNameGenerator.randomName(seed));
        record.dimension = dimensionId(level);
        record.center = center;
        record.radius = Math.max(1, radius);
        record.hasProtectionArray = hasProtectionArray;
        record.seed = seed;
        record.createdGameTime = level == null ? 0L : level.m_46467_();
        record.reputation.founded();
        sects.put(id, record);
        territoryIndex = null;
        m_77762_();
        return record;
    }

    /** GameTest：移除宗门记录与其名册索引。 */
    public boolean removeGeneratedSectRecordForGameTest(String sectId) {
        SectRecord removed = sects.remove(sectId);
        if (removed == null) {
            return false;
        }
        territoryIndex = null;
        for (UUID member : removed.members.keySet()) {
            memberIndex.remove(member, sectId);
        }
        m_77762_();
        return true;
    }

    /** 登记宗门核心与护宗大阵半径。 */
    public void registerCore(String sectId, BlockPos corePos, int radius) {
        SectRecord record = sects.get(sectId);
        if (record == null || corePos == null) {
            return;
        }
        record.corePos = corePos;
        record.hasProtectionArray = true;
        if (radius > 0) {
            record.radius = radius;
        }
        m_77762_();
    }

    /** 以核心位置找宗门，只看该维度的记录。 */
    public SectRecord findGeneratedSectByCore(ServerLevel level, BlockPos corePos) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (corePos != null && corePos.equals(record.corePos) && dimension.equals(record.dimension)) {
                return record;
            }
        }
        return null;
    }

    /** 以核心位置找宗门，不看维度。 */
    public SectRecord findGeneratedSectByCore(BlockPos corePos) {
        for (SectRecord record : sects.values()) {
            if (corePos != null && corePos.equals(record.corePos)) {
                return record;
            }
        }
        return null;
    }

    /**
     * 登记宗门建筑。同一种类在同一西北角只登记一次（重复登记更新宽深）。
     */
    public void registerBuilding(String sectId, String type, BlockPos origin, int width, int depth) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || type == null || type.isEmpty() || origin == null) {
            return;
        }
        record.buildings.removeIf(building -> building.type().equals(type) && building.origin().equals(origin));
        record.buildings.add(new SectBuilding(type, origin, Math.max(1, width), Math.max(1, depth)));
        m_77762_();
    }

    /** 已登记建筑（只读）。 */
    public List<SectBuilding> buildings(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? List.of() : Collections.unmodifiableList(record.buildings);
    }

    public int buildingTypeCountForGameTest(String sectId, String type) {
        int count = 0;
        for (SectBuilding building : buildings(sectId)) {
            if (building.type().equals(type)) {
                count++;
            }
        }
        return count;
    }

    /** 与库房相连的储物阵盘；没有时为 null。 */
    public BlockPos linkedStoragePlate274(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.linkedStoragePlate;
    }

    /** 以储物阵盘位置找所属宗门（只看该维度）；没有时为 null。 */
    public String treasurySectIdForLinkedStoragePlate(ServerLevel level, BlockPos plate) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (plate != null && plate.equals(record.linkedStoragePlate) && dimension.equals(record.dimension)) {
                return record.id;
            }
        }
        return null;
    }

    public void setSectInteractedForGameTest(String sectId, boolean interacted) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record != null) {
            record.interacted = interacted;
            m_77762_();
        }
    }

    public void setSectCreatedGameTimeForGameTest(String sectId, long gameTime) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record != null) {
            record.createdGameTime = gameTime;
            m_77762_();
        }
    }

    /** 设定宗门善恶；摸德值收进该阵营的范围。 */
    public void setAlignmentForGameTest(String sectId, SectAlignment alignment) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record != null && alignment != null) {
            record.alignment = alignment;
            record.morality = Math.max(alignment.minMorality(), Math.min(alignment.maxMorality(), record.morality));
            m_77762_();
        }
    }

    /** 服务器上是否有实体用着这个 UUID（只看这个维度）。 */
    public static boolean isEntityUuidKnown(ServerLevel level, UUID id) {
        return level != null && id != null && level.m_8791_(id) != null;
    }

    /** 服务器上任一维度是否有实体用着这个 UUID。 */
    public static boolean isEntityUuidKnownAcrossLevels(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return false;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (isEntityUuidKnown(level, id)) {
                return true;
            }
        }
        return false;
    }

    /** 宗门是否已覆灭；未知 id 视为已覆灭。 */
    public boolean isSectDestroyed(String sectId) {
        SectRecord record = sects.get(sectId);
        return record == null || record.destroyed;
    }

    /**
     * 宗门没有 NPC 成员时标记覆灭。只在这次调用真正把宗门改为覆灭时返回 true，
     * 因此同一宗门只触发一次。
     */
    public boolean markDestroyedIfNoNpcMembers(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.destroyed) {
            return false;
        }
        for (SectMember member : record.members.values()) {
            if (!member.player) {
                return false;
            }
        }
        record.destroyed = true;
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- membership

    /** 以默认职位 SERVANT 加入，没有师父。 */
    public boolean joinPlayer(Player player, String sectId) {
        return joinPlayer(player, sectId, SectRole.SERVANT, null);
    }

    public boolean joinPlayer(Player player, String sectId, SectRole role) {
        return joinPlayer(player, sectId, role, null);
    }

    /**
     * 玩家加入宗门。宗门必须已登记且未覆灭；已在别的宗门时先离开旧宗门（掌门不能离开，
     * 此时加入失败）。已是本宗成员时只更新职位与师父。
     */
    public boolean joinPlayer(Player player, String sectId, SectRole role, UUID mentorId) {
        if (player == null) {
            return false;
        }
        return join(player.m_20148_(), nameOf(player), true, sectId, role, mentorId, player) != null;
    }

    /** 登记一名 NPC 成员；规则同 {@link #joinPlayer(Player, String, SectRole, UUID)}。 */
    public boolean registerNpcMember(Entity npc, String sectId, SectRole role, BlockPos post,
                                     SectHall hall, UUID mentorId, BlockPos corePos) {
        if (npc == null) {
            return false;
        }
        SectMember member = join(npc.m_20148_(), nameOf(npc), false, sectId, role, mentorId, npc);
        if (member == null) {
            return false;
        }
        member.post = post;
        member.hall = hall;
        member.corePos = corePos;
        return true;
    }

    private SectMember join(UUID id, String name, boolean player, String sectId, SectRole role, UUID mentorId,
                            Entity entity) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.destroyed) {
            return null;
        }
        SectRole joinedRole = role == null || role == SectRole.NONE ? SectRole.SERVANT : role;
        String current = memberIndex.get(id);
        if (current != null && !current.equals(sectId)) {
            SectRecord old = sects.get(current);
            SectMember oldMember = old == null ? null : old.members.get(id);
            if (oldMember != null && oldMember.role == SectRole.MASTER) {
                return null;
            }
            removeMember(id);
        }
        SectMember member = record.members.get(id);
        long now = gameTime(entity);
        if (member == null) {
            member = new SectMember(id, name, joinedRole, player);
            member.joinedGameTime = now;
            record.members.put(id, member);
            memberIndex.put(id, sectId);
            record.reputation.joined(id, now);
            addEvent(record, SectEventType.RECRUITMENT, now, id, name);
        } else {
            member.role = joinedRole;
            if (name != null && !name.isEmpty()) {
                member.name = name;
            }
        }
        if (mentorId != null && !mentorId.equals(id)) {
            member.mentorId = mentorId;
            addEvent(record, SectEventType.MENTORSHIP, now, id, mentorId.toString());
        }
        m_77762_();
        return member;
    }

    /**
     * 玩家离开 expectedSectId。客户端送来的 id 必须等于玩家当前的宗门（否则 STALE_SECT），
     * 掌门不能离开（MASTER_BLOCKED）。
     */
    public LeaveSectResult leavePlayer(Player player, String expectedSectId) {
        if (player == null || expectedSectId == null || expectedSectId.isBlank()) {
            return new LeaveSectResult(LeaveSectStatus.INVALID_REQUEST, expectedSectId == null ? "" : expectedSectId, "");
        }
        UUID id = player.m_20148_();
        String current = memberIndex.get(id);
        if (current == null) {
            return new LeaveSectResult(LeaveSectStatus.NOT_MEMBER, expectedSectId, "");
        }
        SectRecord record = sects.get(current);
        SectMember member = record == null ? null : record.members.get(id);
        if (member == null) {
            // The index points at a sect that does not list the player: drop the stray entry.
            memberIndex.remove(id);
            m_77762_();
            return new LeaveSectResult(LeaveSectStatus.INVALID_MEMBER, current, record == null ? "" : record.name);
        }
        if (!current.equals(expectedSectId)) {
            return new LeaveSectResult(LeaveSectStatus.STALE_SECT, current, record.name);
        }
        if (member.role == SectRole.MASTER) {
            return new LeaveSectResult(LeaveSectStatus.MASTER_BLOCKED, current, record.name);
        }
        removeMember(id);
        addEvent(record, SectEventType.LEAVE, gameTime(player), id, member.name);
        return new LeaveSectResult(LeaveSectStatus.SUCCESS, current, record.name);
    }

    /** 从名册移除一名 NPC；它原本在册时返回 true。 */
    public boolean removeNpcMember(Entity npc) {
        return npc != null && removeMember(npc.m_20148_());
    }

    /** 从名册移除一名成员（玩家或 NPC）。 */
    public boolean removeMember(UUID id) {
        String sectId = memberIndex.remove(id);
        if (sectId == null) {
            return false;
        }
        SectRecord record = sects.get(sectId);
        if (record != null) {
            record.members.remove(id);
            for (SectMember other : record.members.values()) {
                if (id.equals(other.mentorId)) {
                    other.mentorId = null;
                }
            }
        }
        m_77762_();
        return true;
    }

    /** 把成员改为新职位；成员不在册时返回 false。 */
    public boolean setMemberRole(String sectId, UUID id, SectRole role) {
        SectMember member = member(sectId, id);
        if (member == null || role == null || role == SectRole.NONE) {
            return false;
        }
        member.role = role;
        m_77762_();
        return true;
    }

    private SectMember member(String sectId, UUID id) {
        SectRecord record = sects.get(sectId);
        return record == null || id == null ? null : record.members.get(id);
    }

    private SectMember member(Entity entity) {
        if (entity == null) {
            return null;
        }
        String sectId = memberIndex.get(entity.m_20148_());
        return sectId == null ? null : member(sectId, entity.m_20148_());
    }

    /** 实体所在的宗门 id；不在任何宗门时为空串。 */
    public String sectIdOf(Entity entity) {
        if (entity == null) {
            return "";
        }
        String sectId = memberIndex.get(entity.m_20148_());
        return sectId == null ? "" : sectId;
    }

    public String sectIdOf(UUID id) {
        String sectId = id == null ? null : memberIndex.get(id);
        return sectId == null ? "" : sectId;
    }

    /** 实体在其宗门的职位；不在册为 NONE。 */
    public SectRole roleOf(Entity entity) {
        SectMember member = member(entity);
        return member == null ? SectRole.NONE : member.role;
    }

    /** 实体的师父 UUID；没有时为 null。 */
    public UUID mentorIdOf(Entity entity) {
        SectMember member = member(entity);
        return member == null ? null : member.mentorId;
    }

    /** 两个实体是否同属一个宗门（都在册）。 */
    public boolean sameSect(Entity first, Entity second) {
        if (first == null || second == null) {
            return false;
        }
        String a = memberIndex.get(first.m_20148_());
        return a != null && a.equals(memberIndex.get(second.m_20148_()));
    }

    /** 实体是否在某个宗门的名册上。 */
    public boolean isRegisteredMember(Entity entity) {
        return member(entity) != null;
    }

    public boolean isRegisteredMemberOfSect(String sectId, Entity entity) {
        return entity != null && isRegisteredMemberOfSect(sectId, entity.m_20148_());
    }

    public boolean isRegisteredMemberOfSect(String sectId, UUID id) {
        return sectId != null && id != null && sectId.equals(memberIndex.get(id)) && member(sectId, id) != null;
    }

    /** id 是否是该宗门名册上的 NPC 成员。 */
    public boolean isRegisteredNpcMember(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member != null && !member.player;
    }

    /** 该宗门是否有担任 role 的 NPC 成员。 */
    public boolean hasNpcMemberWithRole(String sectId, SectRole role) {
        SectRecord record = sects.get(sectId);
        if (record == null) {
            return false;
        }
        for (SectMember member : record.members.values()) {
            if (!member.player && member.role == role) {
                return true;
            }
        }
        return false;
    }

    /** 成员贡献；不在册为 0。 */
    public int memberContribution(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? 0 : member.contribution;
    }

    /** 增减贡献，结果不低于 0；成员不在册时返回 false。 */
    public boolean addMemberContribution(String sectId, UUID id, int amount) {
        SectMember member = member(sectId, id);
        if (member == null) {
            return false;
        }
        member.contribution = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) member.contribution + amount));
        m_77762_();
        return true;
    }

    /** 成员在该宗门的职位；不在册为 NONE。 */
    public SectRole memberRole274(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? SectRole.NONE : member.role;
    }

    /** 成员名；不在册为空串。 */
    public String memberName274(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? "" : member.name;
    }

    /** 实体登记所在的宗门 id；不在册为 null。 */
    public String registeredSect274(Entity entity) {
        return entity == null || member(entity) == null ? null : memberIndex.get(entity.m_20148_());
    }

    /**
     * 设定同门免伤。immune 为 false 时该成员可以对同门出手（见 {@link #canStartSameSectDamage}）。
     * 实体不在册时返回 false。
     */
    public boolean setSameSectImmunity(Entity entity, boolean immune) {
        SectMember member = member(entity);
        if (member == null) {
            return false;
        }
        if (member.sameSectImmunity != immune) {
            member.sameSectImmunity = immune;
            m_77762_();
        }
        return true;
    }

    /** 该实体能否对同门发起伤害：不在册者不受同门规则限制；在册者须关闭同门免伤。 */
    public boolean canStartSameSectDamage(Entity entity) {
        SectMember member = member(entity);
        return member == null || !member.sameSectImmunity;
    }

    public void setMemberContributionForGameTest(String sectId, UUID id, int contribution) {
        SectMember member = member(sectId, id);
        if (member != null) {
            member.contribution = Math.max(0, contribution);
            m_77762_();
        }
    }

    public int memberRoleCountForGameTest(String sectId, SectRole role) {
        SectRecord record = sects.get(sectId);
        if (record == null) {
            return 0;
        }
        int count = 0;
        for (SectMember member : record.members.values()) {
            if (member.role == role) {
                count++;
            }
        }
        return count;
    }

    /** 名册一行：Uuid、Name、Role、Player、Contribution、Away。 */
    private static CompoundTag rosterRow(SectMember member) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("Uuid", member.id);
        row.m_128359_("Name", member.name);
        row.m_128359_("Role", member.role.id());
        row.m_128379_("Player", member.player);
        row.m_128405_("Contribution", member.contribution);
        row.m_128379_("Away", false);
        return row;
    }

    /** 外交用的名册（每名成员一行，见 {@link #commandMember}）；未知宗门为空表。 */
    public List<CompoundTag> diplomaticRoster(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            return List.of();
        }
        List<CompoundTag> rows = new ArrayList<>();
        for (SectMember member : record.members.values()) {
            rows.add(rosterRow(member));
        }
        return rows;
    }

    /** 参与外交的宗门：未覆灭的宗门 id。 */
    public List<String> diplomaticSectIds() {
        return liveSectIds274();
    }

    /** 成员的名册行；不在该宗门册上时为空标签。 */
    public CompoundTag commandMember(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? new CompoundTag() : rosterRow(member);
    }

    /** issuer 能否向 target 下令：两人同在该宗门，target 是 NPC，且 issuer 职位高于 target。 */
    public boolean mayCommandMember(String sectId, UUID issuer, UUID target) {
        SectMember boss = member(sectId, issuer);
        SectMember subordinate = member(sectId, target);
        return boss != null && subordinate != null && boss != subordinate && !subordinate.player
                && boss.role.rank() > subordinate.role.rank();
    }

    /** 成员的师父；不在册或没有师父时为 null。 */
    public UUID memberMentorIdForGameTest(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? null : member.mentorId;
    }

    /** 全部宗门 id（含已覆灭），按建立次序。 */
    public List<String> allSectIdsForGameTest() {
        return List.copyOf(sects.keySet());
    }

    public boolean hasMemberForGameTest(String sectId, UUID id) {
        return member(sectId, id) != null;
    }

    /** 成员职位 id；不在册为 null。 */
    public String memberRoleIdForGameTest(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? null : member.role.id();
    }

    public int memberCountForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        return record == null ? 0 : record.members.size();
    }

    // ---------------------------------------------------------------- enemies

    /**
     * 把 enemy 记为宗门仇敌。sabotage 为 true 时记作破坏，否则记作敌对。retaliateRole 是应当出手的
     * 职位，由宗门 NPC 的行为去读；此处只记账。
     */
    public void markEnemyAndRetaliate(ServerLevel level, SectRecord sect, Entity enemy, SectRole retaliateRole,
                                      boolean sabotage) {
        if (sect == null || enemy == null || !sects.containsKey(sect.id)) {
            return;
        }
        // Members are never their own sect's enemies.
        if (sect.id.equals(memberIndex.get(enemy.m_20148_()))) {
            return;
        }
        sect.enemies.put(enemy.m_20148_(),
                new EnemyMark(sabotage ? "sabotage" : "hostile", level == null ? 0L : level.m_46467_()));
        if (retaliateRole != null && retaliateRole != SectRole.NONE) {
            sect.enemyRetaliationRoles.put(enemy.m_20148_(), retaliateRole);
        }
        m_77762_();
    }

    /** 解除仇敌记录。 */
    public boolean clearEnemy(String sectId, UUID id) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.enemies.remove(id) == null) {
            return false;
        }
        record.enemyRetaliationRoles.remove(id);
        m_77762_();
        return true;
    }

    public boolean isEnemyOfSect(String sectId, Entity entity) {
        SectRecord record = sects.get(sectId);
        return record != null && entity != null && record.enemies.containsKey(entity.m_20148_());
    }

    public boolean isEnemyOf(Entity entity, String sectId) {
        return isEnemyOfSect(sectId, entity);
    }

    /** 任一方的宗门把另一方记为仇敌。 */
    public boolean hasEnemyRelation(Entity first, Entity second) {
        if (first == null || second == null) {
            return false;
        }
        String a = memberIndex.get(first.m_20148_());
        String b = memberIndex.get(second.m_20148_());
        return (a != null && isEnemyOfSect(a, second)) || (b != null && isEnemyOfSect(b, first));
    }

    /** 是否给这名仇敌记了出手职位。 */
    public boolean hasEnemyRetaliationRoleForGameTest(String sectId, UUID enemy) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && enemy != null && record.enemyRetaliationRoles.containsKey(enemy);
    }

    // ---------------------------------------------------------------- revenge

    /**
     * 门人被杀：记一桩血仇并指定报仇者，但不把凶手记为全宗仇敌。报仇者是死者的 NPC 师父（不在线也算）；
     * 师父是玩家或没有师父时，取职位在死者之上、最近一级的 NPC 成员。记下 MEMBER_MURDERED，
     * 有报仇者时再记 REVENGE_SWORN。同一凶手对同一死者只记一次。
     */
    public SectRevengeResult markMemberMurderAndAssignRevenge(ServerLevel level, Entity victim, Entity killer) {
        if (victim == null || killer == null || victim.m_20148_().equals(killer.m_20148_())) {
            return new SectRevengeResult(false, false, null);
        }
        String sectId = memberIndex.get(victim.m_20148_());
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember dead = record == null ? null : record.members.get(victim.m_20148_());
        if (dead == null) {
            return new SectRevengeResult(false, false, null);
        }
        UUID killerId = killer.m_20148_();
        for (RevengeAssignment existing : record.revengeAssignments) {
            if (existing.killer().equals(killerId) && existing.victim().equals(dead.id)) {
                return new SectRevengeResult(false, existing.revenger() != null, existing.revenger());
            }
        }
        SectMember revenger = revengerFor(record, dead);
        long now = level == null ? gameTime(victim) : level.m_46467_();
        record.revengeAssignments.add(new RevengeAssignment(killerId, dead.id, dead.role,
                revenger == null ? null : revenger.id, revenger == null ? "" : revenger.name,
                revenger == null ? SectRole.NONE : revenger.role));
        addEvent(record, SectEventType.MEMBER_MURDERED, now, dead.id, dead.name);
        if (revenger != null) {
            addEvent(record, SectEventType.REVENGE_SWORN, now, revenger.id, revenger.name);
        }
        m_77762_();
        return new SectRevengeResult(true, revenger != null, revenger == null ? null : revenger.id);
    }

    private static SectMember revengerFor(SectRecord record, SectMember dead) {
        SectMember mentor = dead.mentorId == null ? null : record.members.get(dead.mentorId);
        if (mentor != null && !mentor.player) {
            return mentor;
        }
        SectMember best = null;
        for (SectMember member : record.members.values()) {
            if (member.player || member == dead || member.role.rank() <= dead.role.rank()) {
                continue;
            }
            if (best == null || member.role.rank() < best.role.rank()) {
                best = member;
            }
        }
        return best;
    }

    /** 针对 killer 的血仇条数。 */
    public int revengeCountForGameTest(String sectId, UUID killer) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            return 0;
        }
        int count = 0;
        for (RevengeAssignment revenge : record.revengeAssignments) {
            if (revenge.killer().equals(killer)) {
                count++;
            }
        }
        return count;
    }

    /** 为 victim 向 killer 报仇的人；没有时为 null。 */
    public UUID revengeActorForGameTest(String sectId, UUID killer, UUID victim) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record != null) {
            for (RevengeAssignment revenge : record.revengeAssignments) {
                if (revenge.killer().equals(killer) && revenge.victim().equals(victim)) {
                    return revenge.revenger();
                }
            }
        }
        return null;
    }

    /** 设定成员的师父（null 清除）。 */
    public void setMemberMentorForGameTest(String sectId, UUID member, UUID mentor) {
        SectMember row = member(sectId, member);
        if (row != null) {
            row.mentorId = mentor;
            m_77762_();
        }
    }

    // ---------------------------------------------------------------- events

    /** 记一条宗门事件。 */
    public void recordEvent(String sectId, SectEventType type, long gameTime, UUID actor, String text) {
        SectRecord record = sects.get(sectId);
        if (record != null && type != null) {
            addEvent(record, type, gameTime, actor, text);
            m_77762_();
        }
    }

    private static void addEvent(SectRecord record, SectEventType type, long gameTime, UUID actor, String text) {
        record.events.add(new SectEvent(type, gameTime, actor, text == null ? "" : text));
        while (record.events.size() > MAX_EVENTS) {
            record.events.remove(0);
        }
    }

    public int eventCountForGameTest(String sectId, SectEventType type) {
        SectRecord record = sects.get(sectId);
        if (record == null) {
            return 0;
        }
        int count = 0;
        for (SectEvent event : record.events) {
            if (event.type() == type) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- screen snapshot

    /**
     * 宗门界面的快照。viewer 所在宗门优先；不在宗门时，若给了 npc 且 npc 在册，则显示 npc 的宗门，
     * 并以 canJoin 表示 viewer 能否加入。
     */
    public CompoundTag snapshot(ServerPlayer viewer, Entity npc) {
        CompoundTag tag = new CompoundTag();
        SectMember viewerMember = member(viewer);
        String sectId = viewerMember != null ? memberIndex.get(viewer.m_20148_()) : (npc == null ? null : memberIndex.get(npc.m_20148_()));
        SectRecord record = sectId == null ? null : sects.get(sectId);
        tag.m_128379_("hasSect", viewerMember != null);
        tag.m_128379_("canJoin", viewerMember == null && record != null && !record.destroyed);
        tag.m_128359_("viewerRole", viewerMember == null ? SectRole.NONE.id() : viewerMember.role.id());
        tag.m_128405_("viewerContribution", viewerMember == null ? 0 : viewerMember.contribution);
        tag.m_128379_("viewerMember", viewerMember != null);
        tag.m_128379_("sameSectImmunity", viewerMember == null || viewerMember.sameSectImmunity);
        tag.m_128379_("viewerEnemy", record != null && viewer != null && record.enemies.containsKey(viewer.m_20148_()));
        if (record == null) {
            tag.m_128359_("sectId", "");
            tag.m_128359_("sectName", "");
            return tag;
        }
        tag.m_128359_("sectId", record.id);
        tag.m_128359_("sectName", record.name);
        tag.m_128359_("Id", record.id);
        tag.m_128359_("Name", record.name);
        tag.m_128359_("Role", viewerMember == null ? SectRole.NONE.id() : viewerMember.role.id());
        tag.m_128405_("Contribution", viewerMember == null ? 0 : viewerMember.contribution);
        tag.m_128359_("Dimension", record.dimension == null ? "" : record.dimension);
        tag.m_128379_("destroyed", record.destroyed);
        long now = viewer == null || viewer.m_9236_() == null ? 0L : viewer.m_9236_().m_46467_();
        tag.m_128405_("currentDay", (int) Math.floorDiv(now, DAY_TICKS));
        tag.m_128359_("crisisLevel", crisisLevel(record.id, now).name().toLowerCase(java.util.Locale.ROOT));
        tag.m_128405_("crisisDeathCount", crisisDeathCount(record.id, now));
        ListTag members = new ListTag();
        for (SectMember member : record.members.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("uuid", member.id);
            row.m_128359_("name", member.name);
            row.m_128359_("role", member.role.id());
            row.m_128379_("player", member.player);
            row.m_128405_("contribution", member.contribution);
            row.m_128359_("hallId", member.hall == null ? "" : member.hall.id());
            if (member.mentorId != null) {
                row.m_128362_("mentorId", member.mentorId);
            }
            members.add(row);
        }
        tag.m_128365_("members", members);
        tag.m_128405_("livingMemberCount", record.members.size());
        ListTag events = new ListTag();
        for (SectEvent event : record.events) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("type", event.type().id());
            row.m_128359_("category", event.type().id());
            row.m_128405_("day", (int) Math.floorDiv(event.gameTime(), DAY_TICKS));
            row.m_128356_("gameTime", event.gameTime());
            row.m_128359_("actorName", event.text());
            events.add(row);
        }
        tag.m_128365_("events", events);
        ListTag memorial = new ListTag();
        for (MemorialEntry entry : record.memorial) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("uuid", entry.id());
            row.m_128359_("name", entry.name());
            row.m_128359_("role", entry.role().id());
            row.m_128379_("player", entry.player());
            row.m_128356_("deathGameTime", entry.diedGameTime());
            memorial.add(row);
        }
        tag.m_128365_("memorial", memorial);
        tag.m_128405_("memorialCount", record.memorial.size());
        if (viewerMember != null && sectId.equals(memberIndex.get(viewer.m_20148_()))) {
            // Only members see the warehouse.
            ListTag warehouse = new ListTag();
            for (ItemStack stack : record.warehouse) {
                CompoundTag row = new CompoundTag();
                row.m_128365_("stack", stack.m_41739_(new CompoundTag()));
                warehouse.add(row);
            }
            tag.m_128365_("warehouse", warehouse);
            tag.m_128405_("warehouseCapacity", WAREHOUSE_CAPACITY);
        }
        return tag;
    }

    // ---------------------------------------------------------------- warehouse

    /** 库房格数：六页，每页 54 格。 */
    public static final int WAREHOUSE_CAPACITY = 324;

    /** 能动用库房的职位：掌门与老祖。 */
    private boolean managesWarehouse(Player player, SectRecord record) {
        SectMember member = player == null || record == null ? null : record.members.get(player.m_20148_());
        return member != null && (member.role == SectRole.MASTER || member.role == SectRole.ANCESTOR);
    }

    /**
     * 把 stack 放进库房：先并入同物同标签的格子，再占空格。stack 按放入的数量缩减；
     * 全部放入时返回 true。
     */
    private static boolean insert(SectRecord record, ItemStack stack) {
        for (ItemStack slot : record.warehouse) {
            if (stack.m_41619_()) {
                break;
            }
            if (ItemStack.m_150942_(slot, stack)) {
                int moved = Math.min(slot.m_41741_() - slot.m_41613_(), stack.m_41613_());
                if (moved > 0) {
                    slot.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        while (!stack.m_41619_() && record.warehouse.size() < WAREHOUSE_CAPACITY) {
            int moved = Math.min(stack.m_41741_(), stack.m_41613_());
            record.warehouse.add(stack.m_255036_(moved));
            stack.m_41774_(moved);
        }
        return stack.m_41619_();
    }

    /** 库房能否整份收下 stack（不改动库房）。 */
    private static boolean fits(SectRecord record, ItemStack stack) {
        int left = stack.m_41613_();
        for (ItemStack slot : record.warehouse) {
            if (ItemStack.m_150942_(slot, stack)) {
                left -= Math.max(0, slot.m_41741_() - slot.m_41613_());
            }
        }
        int free = WAREHOUSE_CAPACITY - record.warehouse.size();
        return left <= 0 || (long) free * Math.max(1, stack.m_41741_()) >= left;
    }

    /** 掌门把手中物品整份存入库房；装不下整份时不动。 */
    public WarehouseActionResult depositHeldStackToWarehouse(ServerPlayer player, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || player == null) {
            return WarehouseActionResult.INVALID;
        }
        if (!managesWarehouse(player, record)) {
            return WarehouseActionResult.FORBIDDEN;
        }
        Inventory inventory = player.m_150109_();
        ItemStack held = inventory.m_8020_(inventory.f_35977_);
        if (held.m_41619_()) {
            return WarehouseActionResult.EMPTY;
        }
        if (!fits(record, held)) {
            return WarehouseActionResult.FULL;
        }
        String text = held.m_41613_() + "x" + held.m_41786_().getString();
        insert(record, held.m_41777_());
        inventory.m_6836_(inventory.f_35977_, ItemStack.f_41583_);
        addEvent(record, SectEventType.WAREHOUSE_INCOME, gameTime(player), player.m_20148_(), text);
        m_77762_();
        return WarehouseActionResult.SUCCESS;
    }

    /** 掌门取出库房第 slot 格；背包装不下的部分留在库房。 */
    public WarehouseActionResult withdrawWarehouseStack(ServerPlayer player, String sectId, int slot) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || player == null) {
            return WarehouseActionResult.INVALID;
        }
        if (!managesWarehouse(player, record)) {
            return WarehouseActionResult.FORBIDDEN;
        }
        if (slot < 0 || slot >= record.warehouse.size()) {
            return WarehouseActionResult.EMPTY;
        }
        ItemStack stack = record.warehouse.get(slot);
        int before = stack.m_41613_();
        String text = before + "x" + stack.m_41786_().getString();
        player.m_150109_().m_36054_(stack);
        if (stack.m_41613_() == before) {
            return WarehouseActionResult.FULL;
        }
        if (stack.m_41619_()) {
            record.warehouse.remove(slot);
        }
        addEvent(record, SectEventType.WAREHOUSE_EXPENSE, gameTime(player), player.m_20148_(), text);
        m_77762_();
        return WarehouseActionResult.SUCCESS;
    }

    /** 掌门整理库房：同物同标签的格子合并，按物品名排序。 */
    public WarehouseActionResult sortWarehouse(ServerPlayer player, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || player == null) {
            return WarehouseActionResult.INVALID;
        }
        if (!managesWarehouse(player, record)) {
            return WarehouseActionResult.FORBIDDEN;
        }
        List<ItemStack> stacks = new ArrayList<>(record.warehouse);
        stacks.sort(java.util.Comparator.comparing((ItemStack stack) -> stack.m_41786_().getString())
                .thenComparing(stack -> -stack.m_41613_()));
        record.warehouse.clear();
        for (ItemStack stack : stacks) {
            insert(record, stack);
        }
        m_77762_();
        return WarehouseActionResult.SUCCESS;
    }

    /** GameTest：直接放入库房（并格后占空格）；全部放入时返回 true。 */
    public boolean addWarehouseStackForGameTest(String sectId, ItemStack stack) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || stack == null || stack.m_41619_()) {
            return false;
        }
        boolean all = insert(record, stack.m_41777_());
        m_77762_();
        return all;
    }

    /** 库房已占格数。 */
    public int warehouseStackSlotsForGameTest(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? 0 : record.warehouse.size();
    }

    /** 库房中某物品的总数。 */
    public int warehouseItemCountForGameTest(String sectId, Item item) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack stack : record.warehouse) {
            if (stack.m_41720_() == item) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /** 库房物品总数。 */
    public int warehouseItemCountForGameTest(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack stack : record.warehouse) {
            count += stack.m_41613_();
        }
        return count;
    }

    /** 设定与库房相连的储物阵盘；null 解除连接。 */
    public void setLinkedStoragePlateForGameTest(String sectId, BlockPos plate) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record != null) {
            record.linkedStoragePlate = plate;
            m_77762_();
        }
    }

    // ---------------------------------------------------------------- treasury containers

    /** 登记一个宗门宝库箱子。 */
    public void registerTreasuryContainer(String sectId, BlockPos pos) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record != null && pos != null && record.treasuryContainers.add(pos.m_7949_())) {
            m_77762_();
        }
    }

    /** pos 处宝库箱子所属的宗门（只看 level 所在维度）；不是宝库箱子时为 null。 */
    public String treasurySectIdAt(ServerLevel level, BlockPos pos) {
        if (pos == null) {
            return null;
        }
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (dimension.equals(record.dimension) && record.treasuryContainers.contains(pos)) {
                return record.id;
            }
        }
        return null;
    }

    public boolean isTreasuryContainerPosition(ServerLevel level, BlockPos pos) {
        return treasurySectIdAt(level, pos) != null;
    }

    /** 宗门的全部宝库箱子位置。 */
    public List<BlockPos> treasuryContainerPositions(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? List.of() : List.copyOf(record.treasuryContainers);
    }

    /** level 所在维度里所有宗门的宝库箱子位置。 */
    public List<BlockPos> treasuryContainerPositions(ServerLevel level) {
        String dimension = dimensionId(level);
        List<BlockPos> positions = new ArrayList<>();
        for (SectRecord record : sects.values()) {
            if (dimension.equals(record.dimension)) {
                positions.addAll(record.treasuryContainers);
            }
        }
        return positions;
    }

    /**
     * 宝库箱子被毁或拆除：从登记中去掉，记一条 TREASURY_CONTAINER_BROKEN 事件（reason 为事件文字）。
     * 不是宝库箱子时返回 false。
     */
    public boolean finalizeTreasuryContainerRemoval(ServerLevel level, BlockPos pos, String reason) {
        String sectId = treasurySectIdAt(level, pos);
        if (sectId == null) {
            return false;
        }
        SectRecord record = sects.get(sectId);
        record.treasuryContainers.remove(pos);
        addEvent(record, SectEventType.TREASURY_CONTAINER_BROKEN, level == null ? 0L : level.m_46467_(), null,
                reason == null ? "" : reason);
        m_77762_();
        return true;
    }

    /** 这些职位从宝库取物不算盗窃。 */
    private static boolean treasuryExempt(SectRole role) {
        return role == SectRole.MASTER || role == SectRole.ELDER || role == SectRole.GRAND_ELDER
                || role == SectRole.ANCESTOR;
    }

    /**
     * 每次从宝库成功取物后调用：掌门、长老、大长老、老祖取物不算盗窃；其他人（含外人）记为盗宝者，
     * 并成为宗门仇敌。记下盗窃时返回 true。
     */
    public boolean triggerTreasuryTheft(ServerLevel level, String sectId, ServerPlayer player) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || player == null) {
            return false;
        }
        SectMember member = record.members.get(player.m_20148_());
        if (member != null && treasuryExempt(member.role)) {
            return false;
        }
        record.treasuryThieves.add(player.m_20148_());
        if (member == null) {
            record.enemies.put(player.m_20148_(), new EnemyMark("theft", level == null ? 0L : level.m_46467_()));
        }
        m_77762_();
        return true;
    }

    public boolean isTreasuryThiefForGameTest(String sectId, UUID id) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && id != null && record.treasuryThieves.contains(id);
    }

    // ---------------------------------------------------------------- deaths and crisis

    /** 一游戏日的长度（刻）。 */
    public static final long DAY_TICKS = 24_000L;
    /** 同日阵亡达到此数时宗门进入 HIGH_THREAT。 */
    public static final int HIGH_THREAT_DEATHS = 5;
    /** 掌门阵亡后，同日长老阵亡达到此数时宗门灭门逃散。 */
    public static final int ANNIHILATION_ELDER_DEATHS = 3;

    /**
     * 记下一名成员在宗门防守中战死：移出名册，列入阵亡名录，并按当日阵亡重算危机。
     * 掌门已阵亡、无老祖在世且当日长老（含大长老）阵亡满三人时，宗门灭门逃散一整日。
     */
    public boolean recordSectDefenseMemberDeath(ServerLevel level, Entity dead) {
        if (dead == null) {
            return false;
        }
        String sectId = memberIndex.get(dead.m_20148_());
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember member = record == null ? null : record.members.get(dead.m_20148_());
        if (member == null) {
            return false;
        }
        long now = level == null ? gameTime(dead) : level.m_46467_();
        removeMember(member.id);
        record.memorial.add(new MemorialEntry(member.id, member.name, member.role, member.player, now));
        if (now >= record.annihilationUntil && annihilationDue(record, now)) {
            record.annihilationUntil = now + DAY_TICKS;
        }
        m_77762_();
        return true;
    }

    private static boolean annihilationDue(SectRecord record, long now) {
        long day = Math.floorDiv(now, DAY_TICKS);
        boolean masterDied = false;
        int elders = 0;
        for (MemorialEntry entry : record.memorial) {
            if (Math.floorDiv(entry.diedGameTime(), DAY_TICKS) != day) {
                continue;
            }
            if (entry.role() == SectRole.MASTER) {
                masterDied = true;
            } else if (entry.role() == SectRole.ELDER || entry.role() == SectRole.GRAND_ELDER) {
                elders++;
            }
        }
        if (!masterDied || elders < ANNIHILATION_ELDER_DEATHS) {
            return false;
        }
        for (SectMember member : record.members.values()) {
            if (member.role == SectRole.ANCESTOR) {
                return false;
            }
        }
        return true;
    }

    /** 宗门在 gameTime 所在游戏日内的阵亡数；下一日起归零。 */
    public int crisisDeathCount(String sectId, long gameTime) {
        SectRecord record = sects.get(sectId);
        if (record == null) {
            return 0;
        }
        long day = Math.floorDiv(gameTime, DAY_TICKS);
        int count = 0;
        for (MemorialEntry entry : record.memorial) {
            if (Math.floorDiv(entry.diedGameTime(), DAY_TICKS) == day) {
                count++;
            }
        }
        return count;
    }

    /** 宗门在 gameTime 的危机等级。 */
    public SectCrisisLevel crisisLevel(String sectId, long gameTime) {
        SectRecord record = sects.get(sectId);
        if (record == null) {
            return SectCrisisLevel.NONE;
        }
        if (gameTime < record.annihilationUntil) {
            return SectCrisisLevel.ANNIHILATION;
        }
        return crisisDeathCount(sectId, gameTime) >= HIGH_THREAT_DEATHS ? SectCrisisLevel.HIGH_THREAT : SectCrisisLevel.NONE;
    }

    /** 灭门逃散结束的游戏时间；未处于灭门时为 0。 */
    public long annihilationReturnGameTimeForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        return record == null ? 0L : record.annihilationUntil;
    }

    /** 名册成员的生死：在册为 LIVING，在阵亡名录上为 DECEASED，否则 UNKNOWN。 */
    public static NpcRosterLifeState resolveNpcRosterLifeState(MinecraftServer server, String sectId, UUID id) {
        if (server == null || id == null) {
            return NpcRosterLifeState.UNKNOWN;
        }
        return get(server).rosterLifeState(sectId, id);
    }

    NpcRosterLifeState rosterLifeState(String sectId, UUID id) {
        SectRecord record = sects.get(sectId);
        if (record == null) {
            return NpcRosterLifeState.UNKNOWN;
        }
        if (record.members.containsKey(id)) {
            return NpcRosterLifeState.LIVING;
        }
        for (MemorialEntry entry : record.memorial) {
            if (entry.id().equals(id)) {
                return NpcRosterLifeState.DECEASED;
            }
        }
        return NpcRosterLifeState.UNKNOWN;
    }

    // ---------------------------------------------------------------- helpers

    private static String dimensionId(ServerLevel level) {
        return level == null ? "" : level.m_46472_().m_135782_().toString();
    }

    private static long gameTime(Entity entity) {
        return entity == null || entity.m_9236_() == null ? 0L : entity.m_9236_().m_46467_();
    }

    private static String nameOf(Entity entity) {
        if (entity instanceof Player player && player.m_36316_() != null) {
            return player.m_36316_().getName();
        }
        return entity.m_7755_() == null ? "" : entity.m_7755_().getString();
    }

    static SectHall hallById(String id) {
        for (SectHall hall : SectHall.values()) {
            if (hall.id().equals(id)) {
                return hall;
            }
        }
        return null;
    }

    static SectAlignment alignmentById(String id) {
        for (SectAlignment alignment : SectAlignment.values()) {
            if (alignment.id().equals(id)) {
                return alignment;
            }
        }
        return SectAlignment.NEUTRAL;
    }
}
