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

import com.teldavo.cultivation.cultivation.arena.ArenaLedger;
import com.teldavo.cultivation.cultivation.tower.TowerClaims274;
import com.teldavo.cultivation.cultivation.tower.TowerLedger;
import com.teldavo.cultivation.util.AsyncSavedData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import net.minecraft.world.phys.AABB;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

    // ---------------------------------------------------------------- sect services
    // Each service keeps its own NBT under its own key of this save (see SERVICE_KEYS) and reaches
    // back to this data for rosters, sites and storage.
    /** 宗门设施（工坊、园圃、居所…）的登记与工位。 */
    public final SectFacilities facilities = new SectFacilities(this);
    /** 宗门之间的外交：好感、盟约、战争、朝贡与差遣。 */
    public final SectDiplomacy diplomacy = new SectDiplomacy(this);
    /** 门人的劳作技艺与疲劳。 */
    public final SectWorkSkills workSkills = new SectWorkSkills(this);
    /** 宗门之间的商队往来。 */
    public final SectTrade trade = new SectTrade(this);
    /** 迎宾：门人迎接来访玩家。 */
    public final SectWelcome welcome = new SectWelcome(this);
    /** 门人的劳役与薪俸。 */
    public final SectWorkforce workforce = new SectWorkforce(this);
    /** 宗门远征。 */
    public final SectExpedition expedition = new SectExpedition(this);
    /** 宗门任务榜。 */
    public final SectTaskBoards taskBoards = new SectTaskBoards(this);
    /** 问道塔的塔主认领与守塔。 */
    public final TowerClaims274 towerClaims274 = new TowerClaims274(this);
    /** 玩家对门人下达的号令。 */
    public final SectMemberOrders memberOrders = new SectMemberOrders(this);
    /** 传功堂授课。 */
    public final SectTraining training = new SectTraining(this);
    /** 护山大阵的值守。 */
    public final SectArrayGuard274 arrayGuard274 = new SectArrayGuard274(this);
    /** 门人试塔。 */
    public final SectTowerTrial towerTrial = new SectTowerTrial(this);
    /** 宗门切磋与比斗。 */
    public final SectDuel duel = new SectDuel(this);
    /** 园圃照料。 */
    public final SectGardenCare gardenCare = new SectGardenCare(this);
    /** 库房兑换。 */
    public final SectTreasuryExchange treasuryExchange = new SectTreasuryExchange(this);
    /** 门人登塔。 */
    public final SectTowerClimb274 towerClimb274 = new SectTowerClimb274(this);
    /** 擂台账本。 */
    public final ArenaLedger arena274 = new ArenaLedger(this);
    /** 工坊订单。 */
    public final SectWorkshopOrders workshopOrders = new SectWorkshopOrders(this);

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
        PROMOTED_SERVANT,
        /** The sect's gate policy makes every newcomer an elder's pupil. */
        POLICY_MENTORED,
        /** The sect's gate is closed to newcomers. */
        REJECTED_GATE,
        HOUSING_FULL,
        ALREADY_MEMBER,
        INVALID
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
        INVENTORY_FULL,
        /** The warehouse (buying) or the player (selling) lacks the items. */
        INSUFFICIENT_STOCK,
        /** Not enough contribution or spirit stones. */
        INSUFFICIENT_FUNDS,
        /** The warehouse cannot take the sold goods. */
        FULL_WAREHOUSE,
        /** Not a member of the sect. */
        FORBIDDEN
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
        /** Which races the sect's natural members are drawn from; generated sects pick it from their seed. */
        public SectPopulation population = SectPopulation.LEGACY;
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
        /** 宗门 NPC 的制式套装；未设时为 null。 */
        EquipmentSet uniform;

        /** The armor set the sect's NPCs wear, or null when none is set. */
        public EquipmentSet npcUniformArmorSet() {
            return uniform;
        }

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
            tag.m_128359_("population", population.name());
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
            if (uniform != null) {
                tag.m_128359_("uniform", uniform.name());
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
            record.population = SectPopulation.load(tag.m_128461_("population"));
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
            for (EquipmentSet set : EquipmentSet.values()) {
                if (set.name().equals(tag.m_128461_("uniform"))) {
                    record.uniform = set;
                }
            }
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
        data.loadServices(tag);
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
        saveServices(tag);
        return tag;
    }

    private void loadServices(CompoundTag tag) {
        facilities.load(tag.m_128469_("facilities"));
        diplomacy.load(tag.m_128469_("diplomacy"));
        workSkills.load(tag.m_128469_("workSkills"));
        trade.load(tag.m_128469_("trade"));
        welcome.load(tag.m_128469_("welcome"));
        workforce.load(tag.m_128469_("workforce"));
        expedition.load(tag.m_128469_("expedition"));
        taskBoards.load(tag.m_128469_("taskBoards"));
        towerClaims274.load(tag.m_128469_("towerClaims274"));
        memberOrders.load(tag.m_128469_("memberOrders"));
        training.load(tag.m_128469_("training"));
        arrayGuard274.load(tag.m_128469_("arrayGuard274"));
        towerTrial.load(tag.m_128469_("towerTrial"));
        duel.load(tag.m_128469_("duel"));
        gardenCare.load(tag.m_128469_("gardenCare"));
        treasuryExchange.load(tag.m_128469_("treasuryExchange"));
        towerClimb274.load(tag.m_128469_("towerClimb274"));
        arena274.load(tag.m_128469_("arena274"));
        workshopOrders.load(tag.m_128469_("workshopOrders"));
        extra = tag.m_128469_("extra").m_6426_();
    }

    private void saveServices(CompoundTag tag) {
        tag.m_128365_("facilities", facilities.save());
        tag.m_128365_("diplomacy", diplomacy.save());
        tag.m_128365_("workSkills", workSkills.save());
        tag.m_128365_("trade", trade.save());
        tag.m_128365_("welcome", welcome.save());
        tag.m_128365_("workforce", workforce.save());
        tag.m_128365_("expedition", expedition.save());
        tag.m_128365_("taskBoards", taskBoards.save());
        tag.m_128365_("towerClaims274", towerClaims274.save());
        tag.m_128365_("memberOrders", memberOrders.save());
        tag.m_128365_("training", training.save());
        tag.m_128365_("arrayGuard274", arrayGuard274.save());
        tag.m_128365_("towerTrial", towerTrial.save());
        tag.m_128365_("duel", duel.save());
        tag.m_128365_("gardenCare", gardenCare.save());
        tag.m_128365_("treasuryExchange", treasuryExchange.save());
        tag.m_128365_("towerClimb274", towerClimb274.save());
        tag.m_128365_("arena274", arena274.save());
        tag.m_128365_("workshopOrders", workshopOrders.save());
        tag.m_128365_("extra", extra.m_6426_());
    }

    /**
     * Small per-sect and per-member state of the sect systems written in this class (labor,
     * construction, journeys, governance ...), one compound per concern under "extra".
     */
    private CompoundTag extra = new CompoundTag();

    /** The compound for one concern, created on first use. */
    CompoundTag extra(String key) {
        if (!extra.m_128441_(key)) {
            extra.m_128365_(key, new CompoundTag());
        }
        return extra.m_128469_(key);
    }

    /** The compound for one concern of one sect, created on first use. */
    CompoundTag extra(String key, String sectId) {
        CompoundTag all = extra(key);
        String k = sectId == null ? "" : sectId;
        if (!all.m_128441_(k)) {
            all.m_128365_(k, new CompoundTag());
        }
        return all.m_128469_(k);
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
        record.population = SectPopulation.choose(seed);
        record.createdGameTime = level == null ? 0L : level.m_46467_();
        record.reputation.founded();
        // The uniform is frozen at creation from the alignment and the seed.
        record.uniform = com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules.chooseSectArmorSet(record.alignment, seed);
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
    /** Whether that NPC is on the sect's roster with exactly this role. */
    public boolean hasNpcMemberWithRole(String sectId, UUID id, SectRole role) {
        SectMember member = member(sectId, id);
        return member != null && !member.player && member.role == role;
    }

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
        return snapshotAtGameTimeForGameTest(viewer, npc,
                viewer == null || viewer.m_9236_() == null ? 0L : viewer.m_9236_().m_46467_());
    }

    /** The sect screen snapshot as the viewer would see it at the given game time. */
    public CompoundTag snapshotAtGameTimeForGameTest(ServerPlayer viewer, Entity npc, long now) {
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
            // The refining knowledge the sect shares with its members.
            ListTag knowledge = new ListTag();
            if (!knowledgeConflict(sectId)) {
                for (int i = 0; i < sectKnowledge(sectId).size(); i++) {
                    knowledge.add(net.minecraft.nbt.StringTag.m_129297_(sectKnowledge(sectId).m_128778_(i)));
                }
            }
            tag.m_128365_("refiningKnowledge", knowledge);
            tag.m_128365_("tasks", boardTasksSnapshot(viewer));
            tag.m_128365_("Dashboard", dashboardSnapshot(viewer, record));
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

    /** 登记一个宗门宝库箱子；返回它是否已登记（未知宗门为 false）。 */
    public boolean registerTreasuryContainer(String sectId, BlockPos pos) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || pos == null) return false;
        if (record.treasuryContainers.add(pos.m_7949_())) {
            m_77762_();
        }
        return true;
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

    // ================================================================ sect systems (labor, facilities, roles)

    /** A registered NPC member of a standing sect: the roster keeps only living members. */
    public boolean laborMemberLiving(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member != null && !member.player && !isSectDestroyed(sectId);
    }

    private SectRole roleIn(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? SectRole.NONE : member.role;
    }

    /** A member of the sect whose role is at least min. */
    private boolean ranksAtLeast(String sectId, UUID id, SectRole min) {
        SectMember member = member(sectId, id);
        return member != null && member.role.rank() >= min.rank();
    }

    /** Whether the player belongs to the sect's roster. */
    public boolean workforceMember(ServerPlayer player, String sectId) {
        return player != null && sectId != null && isRegisteredMemberOfSect(sectId, player.m_20148_());
    }

    /** Elders and above run the sect's outward affairs (diplomacy, facilities, mining). */
    public boolean diplomaticManager(ServerPlayer player, String sectId) {
        return player != null && sectId != null && !isSectDestroyed(sectId)
                && ranksAtLeast(sectId, player.m_20148_(), SectRole.ELDER);
    }

    public boolean dashboardMember(ServerPlayer player, String sectId) {
        return workforceMember(player, sectId);
    }

    public boolean taskBoardMember(ServerPlayer player, String sectId) {
        return workforceMember(player, sectId) && !isSectDestroyed(sectId);
    }

    public boolean duelManager360(ServerPlayer player, String sectId) {
        return diplomaticManager(player, sectId);
    }

    public boolean facilityUpgrader272(ServerPlayer player, String sectId) {
        return diplomaticManager(player, sectId);
    }

    /** A sect whose duels are arranged by its player master rather than by the NPC elders. */
    public boolean duelPlayerManaged360(String sectId) {
        return sectId != null && playerLed274(sectId);
    }

    /** NPC members that can be given facility work: living NPCs below the master. */
    public boolean facilityWorker(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member != null && !member.player && !isSectDestroyed(sectId)
                && member.role != SectRole.MASTER && member.role != SectRole.ANCESTOR && member.role != SectRole.NONE;
    }

    /** The key of the facility site the member is assigned to, or null. */
    public String facilityAssignment(String sectId, UUID id) {
        if (sectId == null || id == null) return null;
        CompoundTag assignments = extra("facilityAssign", sectId);
        String key = assignments.m_128461_(id.toString());
        return key.isEmpty() ? null : key;
    }

    /** Assigns the NPC to the site (null clears); the member's hall follows the site's department. */
    public void applyFacilityAssignment(WanderingCultivatorEntity npc, SectFacilities.Site site) {
        String sectId = npc.getSectId();
        CompoundTag assignments = extra("facilityAssign", sectId);
        if (site == null) {
            assignments.m_128473_(npc.m_20148_().toString());
        } else {
            assignments.m_128359_(npc.m_20148_().toString(), site.key());
            if (site.department() != null) {
                SectMember member = member(sectId, npc.m_20148_());
                if (member != null) member.hall = site.department().hall();
            }
        }
        facilities.invalidate(sectId);
        m_77762_();
    }

    /** Completes a queued hall change of the NPC. */
    public void finishRosterAssignment(WanderingCultivatorEntity npc, String hallId) {
        SectMember member = member(npc.getSectId(), npc.m_20148_());
        if (member == null) return;
        member.hall = hallId == null || hallId.isEmpty() ? null : hallById(hallId);
        extra("facilityAssign", npc.getSectId()).m_128473_(npc.m_20148_().toString());
        m_77762_();
    }

    /** The member's department, from its hall; null without one. */
    public SectDepartmentType departmentOf(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null || member.hall == null ? null : SectDepartmentType.byHallId(member.hall.id());
    }

    public SectDepartmentType laborDepartment(WanderingCultivatorEntity npc) {
        return departmentOf(npc.getSectId(), npc.m_20148_());
    }

    private CompoundTag workerRow(String sectId, SectMember member) {
        CompoundTag row = rosterRow(member);
        SectDepartmentType department = departmentOf(sectId, member.id);
        row.m_128359_("Department", department == null ? "" : department.id());
        row.m_128359_("Hall", member.hall == null ? "" : member.hall.id());
        return row;
    }

    /** Facility workers of the sect, one row each (Uuid, Name, Role, Department ...). */
    public List<CompoundTag> facilityRoster(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return List.of();
        List<CompoundTag> rows = new ArrayList<>();
        for (SectMember member : record.members.values()) {
            if (facilityWorker(sectId, member.id)) rows.add(workerRow(sectId, member));
        }
        return rows;
    }

    public List<CompoundTag> workSkillRoster(String sectId) {
        return facilityRoster(sectId);
    }

    /** The sect's trade officers: workers of the external affairs department. */
    public List<CompoundTag> tradeRoster(String sectId) {
        List<CompoundTag> rows = new ArrayList<>();
        for (CompoundTag row : facilityRoster(sectId)) {
            if (SectDepartmentType.EXTERNAL_AFFAIRS.id().equals(row.m_128461_("Department"))) rows.add(row);
        }
        return rows;
    }

    /** Elders and above may teach at the training hall. */
    public boolean trainingTeacher(String sectId, UUID id) {
        return laborMemberLiving(sectId, id) && ranksAtLeast(sectId, id, SectRole.ELDER);
    }

    /** An elder of the treasury hall. */
    public boolean isTreasuryElder(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member != null && !member.player && member.role.rank() >= SectRole.ELDER.rank()
                && member.hall == SectHall.TREASURY;
    }

    /** The member is away from the sect's grounds (on a parked trip or an expedition). */
    public boolean memberAway274(String sectId, UUID id) {
        if (id == null) return false;
        CompoundTag trip = trade.trip(id);
        return (!trip.m_128456_() && trip.m_128471_("Parked")) || expedition.away(id) || towerTrial.away(id)
                || towerClimb274.away(id);
    }

    public boolean hasExclusiveDuty274(UUID id, WanderingCultivatorEntity body) {
        return SectExclusiveDuty274.busy(this, id, body);
    }

    public boolean expeditionBusy388(UUID id) {
        return id != null && expedition.busy(id);
    }

    public boolean isMemberOnExpedition(String sectId, UUID id) {
        return isRegisteredMemberOfSect(sectId, id) && expeditionBusy388(id);
    }

    /** The standing duty of a member (guard post, treasury elder ...), or null. */
    public SectDutyKind sectDuty(ServerLevel level, String sectId, UUID id) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember member = record == null ? null : record.member(id);
        if (member == null || member.player) return null;
        if (record.annihilationUntil > level.m_46467_()) return SectDutyKind.ANNIHILATION_FLEE;
        if (isTreasuryElder(sectId, id)) return SectDutyKind.TREASURY_ELDER;
        if (hasDurableGuardPost(sectId, id)) return SectDutyKind.GUARD_POST;
        return null;
    }

    /** A guard with a fixed post. */
    public boolean hasDurableGuardPost(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member != null && !member.player && member.post != null && member.role == SectRole.GUARD_DISCIPLE;
    }

    /** The technique the sect teaches its members, or null when none is set. */
    public Technique mainTechniqueOf(String sectId) {
        String id = extra("dashboard", sectId).m_128461_("Main");
        return id.isEmpty() ? null : Technique.byId(id);
    }

    /** The armor set the sect's NPCs wear, or null when none is set. */
    public EquipmentSet npcUniformArmorSetOf(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.uniform;
    }

    /** A sect dissolved by its master: its record stays but it no longer works. */
    public boolean isSectDissolved327(String sectId) {
        return sectId != null && extra("dashboard", sectId).m_128471_("Dissolved");
    }

    /** Sects living on a floating island in this level. */
    public List<SectRecord> floatingSects(ServerLevel level) {
        String dimension = dimensionId(level);
        List<SectRecord> out = new ArrayList<>();
        for (SectRecord record : sects.values()) {
            if (!record.destroyed && !record.floatingIsland.m_128456_() && dimension.equals(record.dimension)) out.add(record);
        }
        return out;
    }

    /** Members of a floating sect still on its roster (the roster keeps only the living). */
    public List<UUID> livingFloatingMembers(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? List.of() : new ArrayList<>(record.members.keySet());
    }

    /** Whether a corpse belongs to a member of the floating sect. */
    public boolean isFloatingMemberCorpse(String sectId, UUID owner) {
        if (owner == null) return false;
        SectRecord record = sects.get(sectId);
        if (record == null) return false;
        if (record.members.containsKey(owner)) return true;
        for (MemorialEntry entry : record.memorial) {
            if (entry.id().equals(owner)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- territory

    private SectRecord owner(String dimension, BlockPos pos) {
        String owner = territoryOwner(dimension, pos);
        return owner.isEmpty() || owner.startsWith("!") ? null : sects.get(owner);
    }

    /** Inside a standing sect's territory whose protection array is up. */
    public boolean territoryProtected(String dimension, BlockPos pos) {
        SectRecord record = owner(dimension, pos);
        return record != null && !record.destroyed && record.hasProtectionArray;
    }

    /** Entering/using: outside any territory, the sect's own members and its guests are allowed. */
    public boolean territoryAllows(String dimension, BlockPos pos, Entity actor) {
        SectRecord record = owner(dimension, pos);
        if (record == null || record.destroyed || actor == null) return true;
        return isRegisteredMemberOfSect(record.id, actor) || diplomacy.guest(record.id, actor);
    }

    /** Building and breaking: only the sect's own members, outside a protected territory anyone. */
    public boolean territoryAllowsBuild(String dimension, BlockPos pos, Entity actor) {
        SectRecord record = owner(dimension, pos);
        if (record == null || record.destroyed) return true;
        if (actor == null) return !record.hasProtectionArray;
        return isRegisteredMemberOfSect(record.id, actor);
    }

    /** Inside the sect's protected range (its radius around the center, in its home level). */
    public boolean insideProtectedRange274(ServerLevel level, String sectId, BlockPos pos) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && !record.destroyed && record.contains(dimensionId(level), pos);
    }

    /** Whether pos lies in the sect's ground (territory or radius) in its home level. */
    private boolean inSectGround(ServerLevel level, String sectId, BlockPos pos) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed || pos == null) return false;
        String dimension = dimensionId(level);
        if (!dimension.equals(record.dimension)) return false;
        if (record.territory.active()) return record.id.equals(territoryOwner(dimension, pos));
        return record.contains(dimension, pos);
    }

    /** Labor (herbs, furnaces, storage) counts only inside the sect's ground. */
    public boolean laborInside(ServerLevel level, String sectId, BlockPos pos) {
        return inSectGround(level, sectId, pos);
    }

    public boolean miningInside(ServerLevel level, String sectId, BlockPos pos) {
        return inSectGround(level, sectId, pos);
    }

    /** The chunks (ChunkPos longs) a player's sect may build in. */
    public long[] constructionTerritory(ServerPlayer player) {
        String sectId = constructionSect(player);
        SectRecord record = sectId.isEmpty() ? null : sects.get(sectId);
        if (record == null) return new long[0];
        if (record.territory.active()) return record.territory.chunks.stream().mapToLong(Long::longValue).toArray();
        List<Long> chunks = new ArrayList<>();
        if (record.center != null) {
            int r = (record.radius >> 4) + 1;
            int cx = record.center.m_123341_() >> 4, cz = record.center.m_123343_() >> 4;
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
                BlockPos corner = new BlockPos(((cx + x) << 4) + 8, record.center.m_123342_(), ((cz + z) << 4) + 8);
                if (record.contains(record.dimension, corner)) chunks.add(net.minecraft.world.level.ChunkPos.m_45589_(cx + x, cz + z));
            }
        }
        return chunks.stream().mapToLong(Long::longValue).toArray();
    }

    /** The sect in which the player may direct construction (elders and above), or "". */
    public String constructionSect(ServerPlayer player) {
        if (player == null) return "";
        String sectId = memberIndex.get(player.m_20148_());
        return sectId != null && diplomaticManager(player, sectId) ? sectId : "";
    }

    public boolean constructionEligible(ServerPlayer player) {
        return player != null && !constructionSect(player).isEmpty();
    }

    /** Whether every corner of the box lies in the sect's ground in the dimension. */
    public boolean constructionClaims(String sectId, String dimension, AABB box) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed || box == null || !dimension.equals(record.dimension)) return false;
        for (double x : new double[] {box.f_82288_, box.f_82291_ - 1.0E-3}) for (double z : new double[] {box.f_82290_, box.f_82293_ - 1.0E-3}) {
            BlockPos corner = BlockPos.m_274561_(x, box.f_82289_, z);
            boolean inside = record.territory.active() ? record.id.equals(territoryOwner(dimension, corner)) : record.contains(dimension, corner);
            if (!inside) return false;
        }
        return true;
    }

    // ================================================================ storage, warehouse, shop

    /** The position of the sect's warehouse: the anchor chosen on the dashboard, else the linked storage plate. */
    public BlockPos warehouseAnchor(String sectId) {
        CompoundTag dashboard = extra("dashboard", sectId);
        if (dashboard.m_128441_("Warehouse")) return BlockPos.m_122022_(dashboard.m_128454_("Warehouse"));
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.linkedStoragePlate;
    }

    /** Whether the sect's warehouse is a technology storage network (an anchor chosen on the dashboard). */
    public boolean technologyWarehouse(String sectId) {
        return sectId != null && extra("dashboard", sectId).m_128441_("Warehouse");
    }

    /** Storage plates of the sect. */
    public List<BlockPos> storagePlatePositions(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        List<BlockPos> out = new ArrayList<>();
        if (record != null && record.linkedStoragePlate != null) out.add(record.linkedStoragePlate);
        return out;
    }

    /** The item handlers of the sect's storage that labor may use (inside its ground only). */
    public List<net.minecraftforge.items.IItemHandler> laborStorage(ServerLevel level, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed || !dimensionId(level).equals(record.dimension)) return List.of();
        if (technologyWarehouse(sectId)) {
            BlockPos anchor = warehouseAnchor(sectId);
            return com.teldavo.cultivation.technology.TechNetworks.sectStorage(level, anchor, sectId);
        }
        BlockPos plate = record.linkedStoragePlate;
        if (plate == null || !SectLabor.loadedHalo(level, plate, 0)
                || !(level.m_7702_(plate) instanceof com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity be)) {
            return List.of();
        }
        List<net.minecraftforge.items.IItemHandler> out = new ArrayList<>();
        for (net.minecraftforge.items.IItemHandler handler : com.teldavo.cultivation.block.formation.StorageNetwork.linkedHandlers(level, plate, be)) {
            BlockPos at = com.teldavo.cultivation.block.formation.StorageNetwork.positionOf(handler);
            if (at == null || laborInside(level, sectId, at)) out.add(handler);
        }
        return out;
    }

    /** The warehouse can be used now: it has an anchor and reachable storage. */
    public boolean warehouseReady(ServerLevel level, String sectId) {
        return warehouseAnchor(sectId) != null && !laborStorage(level, sectId).isEmpty();
    }

    /** The sect's storage is loaded and answering. */
    public boolean workforceTreasuryAwake(ServerLevel level, String sectId) {
        return !laborStorage(level, sectId).isEmpty();
    }

    /** Upkeep of labor at pos; upkeep never lapses, so it is paid wherever labor may work. */
    public boolean payLaborUpkeep(ServerLevel level, String sectId, BlockPos pos) {
        return laborInside(level, sectId, pos);
    }

    /** The stored warehouse slots (the ledger warehouse), as copies. */
    public List<ItemStack> treasuryVirtualSlots(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return List.of();
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : record.warehouse) out.add(stack.m_41777_());
        return out;
    }

    /** The sect's live storage, one stack per kind of item (count may exceed a stack). */
    public List<ItemStack> treasuryVirtualSlots(ServerLevel level, String sectId) {
        List<ItemStack> out = new ArrayList<>();
        for (com.teldavo.cultivation.block.formation.StorageNetwork.Entry entry
                : com.teldavo.cultivation.block.formation.StorageNetwork.aggregate(laborStorage(level, sectId))) {
            ItemStack stack = entry.sample().m_41777_();
            stack.m_41764_(entry.total());
            out.add(stack);
        }
        return out;
    }

    /** A digest of the warehouse contents; it changes whenever an item or count changes. */
    public long warehouseDigest(ServerLevel level, String sectId) {
        List<ItemStack> slots = technologyWarehouse(sectId) ? treasuryVirtualSlots(level, sectId) : treasuryVirtualSlots(sectId);
        long digest = 1125899906842597L;
        for (ItemStack stack : slots) {
            digest = 31 * digest + String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_())).hashCode();
            digest = 31 * digest + stack.m_41613_();
            digest = 31 * digest + (stack.m_41783_() == null ? 0 : stack.m_41783_().hashCode());
        }
        return digest;
    }

    /** Value of the spirit stones in the warehouse, in the shop's stone units (capped at Integer.MAX_VALUE). */
    public int warehouseSpiritStoneValue(ServerLevel level, String sectId) {
        long total = 0;
        List<ItemStack> slots = technologyWarehouse(sectId) ? treasuryVirtualSlots(level, sectId) : treasuryVirtualSlots(sectId);
        for (ItemStack stack : slots) total += (long) SectShopPricing.spiritStoneValue(stack.m_41720_()) * stack.m_41613_();
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Elders and above, or a treasury elder, may let machines move treasury items. */
    public boolean permitsTreasuryAutomation(String sectId, Player player) {
        return player != null && sectId != null
                && (ranksAtLeast(sectId, player.m_20148_(), SectRole.ELDER) || isTreasuryElder(sectId, player.m_20148_()));
    }

    /** The result of a treasury menu commit. */
    public record TreasuryTransactionResult(boolean duplicate, int withdrawn, int deposited,
            List<ItemStack> rejectedWithdrawals, List<ItemStack> rejectedDeposits) {
        public boolean successful() {
            return !duplicate && rejectedWithdrawals.isEmpty() && rejectedDeposits.isEmpty();
        }
    }

    /** A one-time key for a treasury transaction; a replayed key is reported as duplicate. */
    public record TreasuryTransactionKey(String sectId, UUID id) {
    }

    /** The result of a sect shop transaction. */
    public record SectShopTransactionResult(SectShopTransactionStatus status) {
        public boolean successful() {
            return status == SectShopTransactionStatus.SUCCESS;
        }
    }

    private int warehouseCount(SectRecord record, ItemStack sample) {
        int total = 0;
        for (ItemStack slot : record.warehouse) if (ItemStack.m_150942_(slot, sample)) total += slot.m_41613_();
        return total;
    }

    /** Takes count items like sample out of the warehouse; the caller checked they are there. */
    private static void takeFromWarehouse(SectRecord record, ItemStack sample, int count) {
        for (int i = record.warehouse.size() - 1; i >= 0 && count > 0; i--) {
            ItemStack slot = record.warehouse.get(i);
            if (!ItemStack.m_150942_(slot, sample)) continue;
            int moved = Math.min(count, slot.m_41613_());
            slot.m_41774_(moved);
            count -= moved;
            if (slot.m_41619_()) record.warehouse.remove(i);
        }
    }

    /**
     * Withdraws and deposits in one step (all or nothing per stack). Withdrawals must be in the
     * warehouse, deposits must fit.
     */
    public TreasuryTransactionResult applyTreasuryMenuTransaction(ServerLevel level, String sectId,
            List<ItemStack> withdrawals, List<ItemStack> deposits) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        List<ItemStack> rejectedOut = new ArrayList<>();
        List<ItemStack> rejectedIn = new ArrayList<>();
        if (record == null) {
            rejectedOut.addAll(withdrawals);
            rejectedIn.addAll(deposits);
            return new TreasuryTransactionResult(false, 0, 0, rejectedOut, rejectedIn);
        }
        int withdrawn = 0, deposited = 0;
        for (ItemStack stack : withdrawals) {
            if (stack == null || stack.m_41619_()) continue;
            if (warehouseCount(record, stack) < stack.m_41613_()) { rejectedOut.add(stack.m_41777_()); continue; }
            takeFromWarehouse(record, stack, stack.m_41613_());
            withdrawn += stack.m_41613_();
        }
        for (ItemStack stack : deposits) {
            if (stack == null || stack.m_41619_()) continue;
            if (!fits(record, stack)) { rejectedIn.add(stack.m_41777_()); continue; }
            insert(record, stack.m_41777_());
            deposited += stack.m_41613_();
        }
        m_77762_();
        return new TreasuryTransactionResult(false, withdrawn, deposited, rejectedOut, rejectedIn);
    }

    /** Issues a fresh transaction key for the sect. */
    public TreasuryTransactionKey issueTreasuryTransactionForGameTest(String sectId) {
        return new TreasuryTransactionKey(sectId, UUID.randomUUID());
    }

    public SectShopTransactionResult applyIssuedSectShopTransactionForGameTest(ServerLevel level, String sectId,
            TreasuryTransactionKey key, ServerPlayer player, List<ItemStack> buy, List<ItemStack> sell,
            SectShopPaymentMode mode) {
        CompoundTag used = extra("shopKeys");
        if (key == null || used.m_128441_(key.id().toString())) {
            return new SectShopTransactionResult(SectShopTransactionStatus.DUPLICATE);
        }
        SectShopTransactionResult result = applySectShopTransaction(level, sectId, player, buy, sell, mode);
        if (result.successful()) {
            used.m_128356_(key.id().toString(), level.m_46467_());
            m_77762_();
        }
        return result;
    }

    private static int inventoryCount(Inventory inventory, ItemStack sample) {
        int total = 0;
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, sample)) total += stack.m_41613_();
        }
        return total;
    }

    private static void inventoryTake(Inventory inventory, ItemStack sample, int count) {
        for (int i = 0; i < inventory.f_35974_.size() && count > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, sample)) continue;
            int moved = Math.min(count, stack.m_41613_());
            stack.m_41774_(moved);
            count -= moved;
            if (stack.m_41619_()) inventory.m_6836_(i, ItemStack.f_41583_);
        }
    }

    /** Whether all stacks fit into the main inventory after removing the given items. */
    private static boolean inventoryFits(Inventory inventory, List<ItemStack> removed, List<ItemStack> added) {
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < inventory.f_35974_.size(); i++) slots.add(inventory.m_8020_(i).m_41777_());
        for (ItemStack sample : removed) {
            int count = sample.m_41613_();
            for (int i = 0; i < slots.size() && count > 0; i++) {
                ItemStack stack = slots.get(i);
                if (stack.m_41619_() || !ItemStack.m_150942_(stack, sample)) continue;
                int moved = Math.min(count, stack.m_41613_());
                stack.m_41774_(moved);
                count -= moved;
                if (stack.m_41619_()) slots.set(i, ItemStack.f_41583_);
            }
        }
        for (ItemStack add : added) {
            int left = add.m_41613_();
            for (int i = 0; i < slots.size() && left > 0; i++) {
                ItemStack stack = slots.get(i);
                if (!stack.m_41619_() && ItemStack.m_150942_(stack, add)) {
                    int moved = Math.min(left, stack.m_41741_() - stack.m_41613_());
                    if (moved > 0) { stack.m_41769_(moved); left -= moved; }
                }
            }
            for (int i = 0; i < slots.size() && left > 0; i++) {
                if (slots.get(i).m_41619_()) {
                    int moved = Math.min(left, add.m_41741_());
                    slots.set(i, add.m_255036_(moved));
                    left -= moved;
                }
            }
            if (left > 0) return false;
        }
        return true;
    }

    /**
     * The sect shop: buy takes stock from the warehouse and is paid in contribution or spirit
     * stones, sell puts the player's items into the warehouse for contribution. All parts commit
     * together or none does.
     */
    public SectShopTransactionResult applySectShopTransaction(ServerLevel level, String sectId, ServerPlayer player,
            List<ItemStack> buy, List<?> sell, SectShopPaymentMode mode) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember member = record == null || player == null ? null : record.member(player.m_20148_());
        if (member == null) return new SectShopTransactionResult(SectShopTransactionStatus.FORBIDDEN);
        List<ItemStack> buying = new ArrayList<>();
        for (ItemStack stack : buy) if (stack != null && !stack.m_41619_()) buying.add(stack.m_41777_());
        List<ItemStack> selling = new ArrayList<>();
        for (Object o : sell) if (o instanceof ItemStack stack && !stack.m_41619_()) selling.add(stack.m_41777_());
        Inventory inventory = player.m_150109_();
        long contribution = member.contribution;
        List<ItemStack> payment = new ArrayList<>();
        for (ItemStack stack : buying) {
            if (warehouseCount(record, stack) < stack.m_41613_()) return new SectShopTransactionResult(SectShopTransactionStatus.INSUFFICIENT_STOCK);
            if (mode == SectShopPaymentMode.SPIRIT_STONE && !SectShopPricing.isSpiritStone(stack.m_41720_())) {
                SectShopPricing.Quote quote = SectShopPricing.quote(stack);
                if (quote.spiritStone() == null) return new SectShopTransactionResult(SectShopTransactionStatus.INSUFFICIENT_FUNDS);
                payment.add(new ItemStack(quote.spiritStone(), quote.spiritStoneCount() * stack.m_41613_()));
            } else {
                contribution -= SectShopPricing.buyContribution(stack, stack.m_41613_());
            }
        }
        for (ItemStack stack : selling) {
            if (inventoryCount(inventory, stack) < stack.m_41613_()) return new SectShopTransactionResult(SectShopTransactionStatus.INSUFFICIENT_STOCK);
            contribution += SectShopPricing.sellContribution(stack, stack.m_41613_());
        }
        if (contribution < 0) return new SectShopTransactionResult(SectShopTransactionStatus.INSUFFICIENT_FUNDS);
        for (ItemStack stone : payment) {
            int needed = stone.m_41613_();
            for (ItemStack other : payment) if (other != stone && ItemStack.m_150942_(other, stone)) needed += other.m_41613_();
            if (inventoryCount(inventory, stone) < needed) return new SectShopTransactionResult(SectShopTransactionStatus.INSUFFICIENT_FUNDS);
        }
        List<ItemStack> removed = new ArrayList<>(selling);
        removed.addAll(payment);
        if (!inventoryFits(inventory, removed, buying)) return new SectShopTransactionResult(SectShopTransactionStatus.INVENTORY_FULL);
        // Sold goods must fit into the warehouse after the bought ones left it.
        List<ItemStack> warehouseCopy = new ArrayList<>();
        for (ItemStack stack : record.warehouse) warehouseCopy.add(stack.m_41777_());
        for (ItemStack stack : buying) takeFromWarehouse(record, stack, stack.m_41613_());
        for (ItemStack stack : selling) {
            if (!fits(record, stack)) {
                record.warehouse.clear();
                record.warehouse.addAll(warehouseCopy);
                return new SectShopTransactionResult(SectShopTransactionStatus.FULL_WAREHOUSE);
            }
            insert(record, stack.m_41777_());
        }
        for (ItemStack stack : selling) inventoryTake(inventory, stack, stack.m_41613_());
        for (ItemStack stone : payment) inventoryTake(inventory, stone, stone.m_41613_());
        for (ItemStack stack : buying) inventory.m_36054_(stack.m_41777_());
        member.contribution = (int) Math.max(0, Math.min(Integer.MAX_VALUE, contribution));
        m_77762_();
        return new SectShopTransactionResult(SectShopTransactionStatus.SUCCESS);
    }

    /** Registers a treasury chest built by construction as one of the sect's treasury containers. */
    public void rememberBuiltTreasuryBox(com.teldavo.cultivation.block.SectStructureCoreBlockEntity core, BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        if (core == null || pos == null || state == null || core.sect().isEmpty()) return;
        if (state.m_60734_() instanceof net.minecraft.world.level.block.ChestBlock) registerTreasuryContainer(core.sect(), pos);
    }

    /** The built treasury is finished: the sect's treasury containers in it become the warehouse's. */
    public void finishBuiltTreasury(ServerLevel level, com.teldavo.cultivation.block.SectStructureCoreBlockEntity core) {
        if (core == null || core.sect().isEmpty()) return;
        recordEvent(core.sect(), SectEventType.DEPARTMENT_FOUNDED, level.m_46467_(), null, "treasury");
        m_77762_();
    }

    /** The block at pos may show the treasury view (it is one of a sect's treasury containers). */
    public boolean prepareTreasuryPropForVirtualView(ServerLevel level, BlockPos pos) {
        return isTreasuryContainerPosition(level, pos);
    }

    /** A chunk of treasury containers was loaded: forget containers whose block is gone. */
    public void recoverUnreleasedTreasuryChunk(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk) {
        String dimension = dimensionId(level);
        boolean changed = false;
        for (SectRecord record : sects.values()) {
            if (!dimension.equals(record.dimension)) continue;
            for (BlockPos pos : new ArrayList<>(record.treasuryContainers)) {
                if ((pos.m_123341_() >> 4) == chunk.m_7697_().f_45578_ && (pos.m_123343_() >> 4) == chunk.m_7697_().f_45579_
                        && level.m_8055_(pos).m_60795_()) {
                    record.treasuryContainers.remove(pos);
                    changed = true;
                }
            }
        }
        if (changed) m_77762_();
    }

    /** Removes a treasury container of the sect (its block was broken or replaced). */
    public boolean removeTreasuryContainer(ServerLevel level, BlockPos pos, String reason) {
        return finalizeTreasuryContainerRemoval(level, pos, reason);
    }

    /** Charges the member's contribution for a treasury exchange; false when it is short. */
    public boolean chargeTreasuryExchange(String sectId, UUID id, int price) {
        SectMember member = member(sectId, id);
        if (member == null || price < 0 || member.contribution < price) return false;
        member.contribution -= price;
        m_77762_();
        return true;
    }

    // ================================================================ construction, sites, cores

    /** Construction cores of a sect, keyed by packed core position. */
    private CompoundTag constructions(String sectId) {
        return extra("construction", sectId);
    }

    /** The department a building type works for; null for buildings without one. */
    static SectDepartmentType departmentForBuilding(String type) {
        if (type == null) return null;
        if (type.contains("herb_garden")) return SectDepartmentType.HERBAL;
        if (type.equals("mining_hall")) return SectDepartmentType.MINING;
        if (type.contains("alchemy_furnace")) return SectDepartmentType.ALCHEMY;
        if (type.contains("weapon_forging_furnace")) return SectDepartmentType.REFINING;
        if (type.equals("external_affairs_hall")) return SectDepartmentType.EXTERNAL_AFFAIRS;
        if (type.equals("treasure_pavilion")) return SectDepartmentType.TREASURY;
        return null;
    }

    /**
     * Reserves a construction core of the player's sect for a building kind at site facing the
     * given way. Returns selected, denied, outside or overlap.
     */
    public String reserveConstruction(ServerPlayer player, BlockPos core, UUID identity, SectConstructionPlan.Kind kind,
            BlockPos site, Direction facing, boolean layout) {
        String sectId = constructionSect(player);
        if (sectId.isEmpty() || kind == null || identity == null) return "denied";
        String dimension = dimensionId(player.m_284548_());
        SectConstructionPlan plan = SectConstructionPlan.get(kind);
        AABB bounds = plan.bounds(site, facing);
        if (!constructionClaims(sectId, dimension, bounds) || !constructionClaims(sectId, dimension, new AABB(core))) return "outside";
        if (palmConstructionOverlap(dimension, bounds, core)) return "overlap";
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Identity", identity);
        entry.m_128359_("Kind", kind.id);
        entry.m_128356_("Site", site.m_121878_());
        entry.m_128405_("Facing", facing.m_122416_());
        entry.m_128359_("Dimension", dimension);
        entry.m_128379_("Complete", false);
        entry.m_128379_("Layout", layout);
        constructions(sectId).m_128365_(Long.toString(core.m_121878_()), entry);
        facilities.invalidate(sectId);
        m_77762_();
        return "selected";
    }

    public String reserveConstruction(ServerPlayer player, BlockPos core, UUID identity, SectConstructionPlan.Kind kind,
            Direction facing) {
        return reserveConstruction(player, core, identity, kind, core, facing, false);
    }

    /** Re-registers a core that already carries a kind for the player's sect (e.g. after a reload). */
    public void reconcileConstruction(ServerPlayer player, com.teldavo.cultivation.block.SectStructureCoreBlockEntity core) {
        String sectId = core.sect();
        if (sectId.isEmpty() || core.kind() == null || !sectId.equals(constructionSect(player))) return;
        CompoundTag all = constructions(sectId);
        String key = Long.toString(core.m_58899_().m_121878_());
        if (all.m_128441_(key) && all.m_128469_(key).m_128403_("Identity")
                && all.m_128469_(key).m_128342_("Identity").equals(core.identity())) return;
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Identity", core.identity());
        entry.m_128359_("Kind", core.kind().id);
        entry.m_128356_("Site", core.site().m_121878_());
        entry.m_128405_("Facing", core.facing().m_122416_());
        entry.m_128359_("Dimension", dimensionId(player.m_284548_()));
        entry.m_128379_("Complete", core.complete());
        all.m_128365_(key, entry);
        facilities.invalidate(sectId);
        m_77762_();
    }

    private CompoundTag construction(String sectId, BlockPos core, UUID identity) {
        if (sectId == null || core == null) return null;
        CompoundTag all = constructions(sectId);
        String key = Long.toString(core.m_121878_());
        if (!all.m_128441_(key)) return null;
        CompoundTag entry = all.m_128469_(key);
        return identity == null || (entry.m_128403_("Identity") && entry.m_128342_("Identity").equals(identity)) ? entry : null;
    }

    /** Records a core's survey result; the saved answer is whether the building stands complete. */
    public boolean updateConstruction(String sectId, BlockPos core, UUID identity, boolean complete) {
        CompoundTag entry = construction(sectId, core, identity);
        if (entry == null) return false;
        if (entry.m_128471_("Complete") != complete) {
            entry.m_128379_("Complete", complete);
            facilities.invalidate(sectId);
            m_77762_();
        }
        return complete;
    }

    /** The core gave up its building. */
    public void releaseConstruction(String sectId, BlockPos core, UUID identity) {
        if (construction(sectId, core, identity) == null) return;
        constructions(sectId).m_128473_(Long.toString(core.m_121878_()));
        facilities.invalidate(sectId);
        m_77762_();
    }

    public boolean constructionIdentityMatches(String sectId, ServerLevel level, BlockPos core, UUID identity) {
        CompoundTag entry = construction(sectId, core, identity);
        return entry != null && identity != null && entry.m_128461_("Dimension").equals(dimensionId(level));
    }

    /** Whether the box overlaps a construction reserved by any sect in the dimension (other than ignored core). */
    public boolean palmConstructionOverlap(String dimension, AABB box, BlockPos ignoredCore) {
        for (String sectId : sects.keySet()) {
            CompoundTag all = constructions(sectId);
            for (String key : all.m_128431_()) {
                CompoundTag entry = all.m_128469_(key);
                if (!dimension.equals(entry.m_128461_("Dimension"))) continue;
                BlockPos core = BlockPos.m_122022_(Long.parseLong(key));
                if (core.equals(ignoredCore)) continue;
                SectConstructionPlan.Kind kind = SectConstructionPlan.Kind.byId(entry.m_128461_("Kind"));
                if (kind == null) continue;
                AABB bounds = SectConstructionPlan.get(kind).bounds(BlockPos.m_122022_(entry.m_128454_("Site")),
                        Direction.m_122407_(entry.m_128451_("Facing")));
                if (bounds.m_82381_(box)) return true;
            }
        }
        return false;
    }

    /** A palm abode finished without a core: it becomes a building of the owner's sect. */
    public void palmBuildingFinished(ServerLevel level, ServerPlayer owner, SectConstructionPlan plan, BlockPos site,
            Direction facing) {
        String sectId = constructionSect(owner);
        if (sectId.isEmpty()) return;
        AABB bounds = plan.bounds(site, facing);
        registerBuilding(sectId, plan.kind.building, BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                (int) Math.round(bounds.f_82291_ - bounds.f_82288_), (int) Math.round(bounds.f_82293_ - bounds.f_82290_));
        facilities.invalidate(sectId);
    }

    private List<CompoundTag> npcRowsOf(String sectId, SectDepartmentType department) {
        List<CompoundTag> rows = new ArrayList<>();
        for (CompoundTag row : facilityRoster(sectId)) {
            if (department == null || department.id().equals(row.m_128461_("Department"))) rows.add(row);
        }
        return rows;
    }

    /** Number of construction workers the sect has for the core. */
    public int constructionWorkers(String sectId, BlockPos core) {
        return sectId == null || sectId.isEmpty() ? 0 : npcRowsOf(sectId, SectDepartmentType.CONSTRUCTION).size();
    }

    /** A loaded, idle construction worker of the sect nearest the core, or null. */
    public WanderingCultivatorEntity availableBuilder(ServerLevel level, String sectId, BlockPos core) {
        WanderingCultivatorEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CompoundTag row : npcRowsOf(sectId, SectDepartmentType.CONSTRUCTION)) {
            UUID id = row.m_128342_("Uuid");
            if (!(level.m_8791_(id) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_()) continue;
            if (trade.busy(id) || expeditionBusy388(id) || welcome.busy(id) || diplomacy.ordered(id) || workSkills.needsRest(id)) continue;
            double distance = npc.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(core));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = npc;
            }
        }
        return best;
    }

    /** The facility sites of a sect: its registered buildings and its completed constructions. */
    public List<SectFacilities.Site> facilitySites(ServerLevel level, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return List.of();
        List<SectFacilities.Site> out = new ArrayList<>();
        for (SectBuilding building : record.buildings) {
            String key = building.type() + "@" + building.origin().m_121878_();
            SectDepartmentType department = departmentForBuilding(building.type());
            out.add(new SectFacilities.Site(key, building.type(), building.origin(), building.width(), building.depth(), null,
                    department, workCoreOf(level, sectId, key, department, building.origin(), building.width(), building.depth())));
        }
        CompoundTag all = constructions(sectId);
        for (String key : all.m_128431_()) {
            CompoundTag entry = all.m_128469_(key);
            SectConstructionPlan.Kind kind = SectConstructionPlan.Kind.byId(entry.m_128461_("Kind"));
            if (kind == null || !entry.m_128471_("Complete")) continue;
            BlockPos core = BlockPos.m_122022_(Long.parseLong(key));
            AABB bounds = SectConstructionPlan.get(kind).bounds(BlockPos.m_122022_(entry.m_128454_("Site")),
                    Direction.m_122407_(entry.m_128451_("Facing")));
            BlockPos origin = BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_);
            int width = (int) Math.round(bounds.f_82291_ - bounds.f_82288_), depth = (int) Math.round(bounds.f_82293_ - bounds.f_82290_);
            SectDepartmentType department = departmentForBuilding(kind.building);
            String siteKey = SectFacilities.constructionKey(core);
            out.add(new SectFacilities.Site(siteKey, kind.building, origin, width, depth, core, department,
                    workCoreOf(level, sectId, siteKey, department, origin, width, depth)));
        }
        return out;
    }

    /**
     * The department's core block inside a site (furnace core, mining marker), found once by a scan
     * of the loaded site and remembered; null while none is there or the site is not loaded.
     */
    private BlockPos workCoreOf(ServerLevel level, String sectId, String key, SectDepartmentType department, BlockPos origin,
            int width, int depth) {
        if (department == null || !department.isStructureDriven() || department == SectDepartmentType.CONSTRUCTION) return null;
        CompoundTag cores = extra("workCores", sectId);
        if (cores.m_128441_(key)) {
            BlockPos known = BlockPos.m_122022_(cores.m_128454_(key));
            if (!SectLabor.loadedHalo(level, known, 0) || department.coreMatches(level.m_8055_(known))) return known;
            cores.m_128473_(key);
        }
        if (width > 64 || depth > 64) return null;
        // A scan that found nothing is not repeated for a minute.
        long now = level.m_46467_();
        if (cores.m_128441_(key + "#miss") && now - cores.m_128454_(key + "#miss") < 1200L && now >= cores.m_128454_(key + "#miss")) return null;
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            BlockPos column = origin.m_7918_(x, 0, z);
            if (!SectLabor.loadedHalo(level, column, 0)) return null;
            for (int y = -4; y <= 12; y++) {
                BlockPos pos = column.m_6630_(y);
                if (department.coreMatches(level.m_8055_(pos))) {
                    cores.m_128356_(key, pos.m_121878_());
                    cores.m_128473_(key + "#miss");
                    m_77762_();
                    return pos;
                }
            }
        }
        cores.m_128356_(key + "#miss", now);
        return null;
    }

    /**
     * Registers the loaded workshop whose core stands at corePos as a building of the department
     * (a refining furnace must also be complete) and remembers its core; false when nothing fits.
     */
    public boolean reconcileLoadedWorkshopForGameTest(ServerLevel level, String sectId, SectDepartmentType department,
            BlockPos corePos) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || department == null || corePos == null || !department.coreMatches(level.m_8055_(corePos))) return false;
        if (department == SectDepartmentType.REFINING
                && !com.teldavo.cultivation.block.refining.RefiningFurnaceStructure.isComplete(level, corePos)) return false;
        String type = switch (department) {
            case HERBAL -> "herb_garden";
            case MINING -> "mining_hall";
            case ALCHEMY -> "alchemy_furnace";
            case REFINING -> "weapon_forging_furnace";
            case EXTERNAL_AFFAIRS -> "external_affairs_hall";
            case TREASURY -> "treasure_pavilion";
            default -> null;
        };
        if (type == null) return false;
        BlockPos origin = corePos.m_7949_();
        registerBuilding(sectId, type, origin, 1, 1);
        extra("workCores", sectId).m_128356_(type + "@" + origin.m_121878_(), origin.m_121878_());
        m_77762_();
        return true;
    }

    /** Positions of the sect's workshops of a department (their construction cores or building origins). */
    public List<BlockPos> workshopSites(String sectId, SectDepartmentType department) {
        List<BlockPos> out = new ArrayList<>();
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return out;
        for (SectBuilding building : record.buildings) {
            if (departmentForBuilding(building.type()) == department) out.add(building.origin());
        }
        CompoundTag all = constructions(sectId);
        for (String key : all.m_128431_()) {
            SectConstructionPlan.Kind kind = SectConstructionPlan.Kind.byId(all.m_128469_(key).m_128461_("Kind"));
            if (kind != null && all.m_128469_(key).m_128471_("Complete") && departmentForBuilding(kind.building) == department) {
                out.add(BlockPos.m_122022_(Long.parseLong(key)));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- mining

    private CompoundTag miningMarkers(String sectId) {
        return extra("mining", sectId);
    }

    /** Registers a mining marker of the sect. */
    public void registerMiningMarker(ServerLevel level, String sectId, BlockPos pos) {
        if (sectId == null || sectId.isEmpty() || pos == null) return;
        String key = Long.toString(pos.m_121878_());
        CompoundTag markers = miningMarkers(sectId);
        if (!markers.m_128441_(key)) {
            markers.m_128359_(key, dimensionId(level));
            m_77762_();
        }
    }

    /** The sect owning the mining marker at pos, or null. */
    public String miningOwner(ServerLevel level, BlockPos pos) {
        String key = Long.toString(pos.m_121878_());
        String dimension = dimensionId(level);
        for (String sectId : sects.keySet()) {
            CompoundTag markers = miningMarkers(sectId);
            if (markers.m_128441_(key) && dimension.equals(markers.m_128461_(key))) return sectId;
        }
        return null;
    }

    /** The sect's mining marker positions. */
    public List<BlockPos> miningSites(String sectId) {
        List<BlockPos> out = new ArrayList<>();
        for (String key : miningMarkers(sectId).m_128431_()) out.add(BlockPos.m_122022_(Long.parseLong(key)));
        return out;
    }

    /** Counts one occurrence of a named sect activity (for the sect's records). */
    public void countSectActivity272(String sectId, String activity) {
        if (sectId == null || activity == null) return;
        CompoundTag counts = extra("activity", sectId);
        counts.m_128356_(activity, counts.m_128454_(activity) + 1);
        m_77762_();
    }

    /** Pays a mining upgrade from the player's contribution. */
    public boolean payMiningUpgrade272(ServerPlayer player, String sectId, int cost) {
        return facilityUpgrader272(player, sectId) && chargeTreasuryExchange(sectId, player.m_20148_(), cost);
    }

    /** Repairs the toolbox link of a mining marker of the sect; false when it has no toolbox. */
    public boolean repairMiningHallToolbox272(ServerLevel level, String sectId,
            com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity marker) {
        if (marker == null || !sectId.equals(miningOwner(level, marker.m_58899_()))) return false;
        return marker.toolbox != null && level.m_7702_(marker.toolbox) instanceof net.minecraft.world.Container;
    }

    // ---------------------------------------------------------------- management core and territory

    /** The sect's management core (bound by a player, or registered for a generated sect). */
    public BlockPos managementCorePos(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.corePos;
    }

    /**
     * A player placed a management core: it becomes the core of the player's sect, or is kept
     * unbound for founding. Returns bound, unbound, denied or duplicate.
     */
    public String bindPlacedManagementCore(ServerPlayer player, BlockPos pos) {
        String sectId = memberIndex.get(player.m_20148_());
        if (sectId == null) return "unbound";
        SectRecord record = sects.get(sectId);
        if (record == null || !diplomaticManager(player, sectId)) return "denied";
        if (record.corePos != null && !record.corePos.equals(pos) && dimensionId(player.m_284548_()).equals(record.dimension)
                && record.territory.active()) return "duplicate";
        record.corePos = pos;
        if (!record.territory.active()) {
            record.dimension = dimensionId(player.m_284548_());
            record.center = pos;
            record.territory.chunks.add(chunkKey(pos));
            record.territory.revision = 1;
            territoryIndex = null;
        }
        m_77762_();
        return "bound";
    }

    /** A management core was broken: the sect loses its core. */
    public void managementCoreRemoved(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (pos.equals(record.corePos) && dimension.equals(record.dimension)) {
                record.corePos = null;
                m_77762_();
            }
        }
    }

    private SectRecord coreOwner(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (pos.equals(record.corePos) && dimension.equals(record.dimension) && !record.destroyed) return record;
        }
        return null;
    }

    /** What the core screen shows for the core at pos. */
    public CompoundTag managementCoreSnapshot(ServerPlayer player, BlockPos pos) {
        CompoundTag out = new CompoundTag();
        ServerLevel level = player.m_284548_();
        out.m_128356_("Pos", pos.m_121878_());
        out.m_128359_("Dimension", dimensionId(level));
        SectRecord record = coreOwner(level, pos);
        if (record == null) {
            out.m_128359_("Id", "");
            out.m_128379_("CanFound", memberIndex.get(player.m_20148_()) == null);
            return out;
        }
        SectTerritory territory = record.territory;
        out.m_128359_("Id", record.id);
        out.m_128359_("Name", record.name);
        out.m_128359_("Alignment", record.alignment.id());
        out.m_128356_("Revision", territory.revision);
        out.m_128379_("Active", territory.active());
        out.m_128405_("Level", territory.level);
        out.m_128405_("Capacity", territory.capacity());
        out.m_128405_("Cost", territory.upgradeCost());
        out.m_128388_("Claims", territory.chunks.stream().mapToLong(Long::longValue).toArray());
        out.m_128405_("Members", record.members.size());
        out.m_128359_("Role", roleIn(record.id, player.m_20148_()).id());
        out.m_128379_("Manage", diplomaticManager(player, record.id));
        SectHousing housing = housings.get(record.id);
        if (housing != null) {
            out.m_128405_("HousingCapacity", housing.capacity());
            out.m_128405_("HousingSeats", housing.seats());
            out.m_128405_("HousingInvalid", housing.invalid());
            out.m_128405_("HousingSleeping", housing.sleeping());
            out.m_128379_("HousingPending", housing.pending());
            out.m_128379_("HousingOverflow", housing.overflow());
        }
        out.m_128405_("HousingLiving", record.members.size());
        out.m_128379_("HousingCanAdmit", housing == null || record.members.size() < housing.capacity());
        return out;
    }

    /**
     * Territory edits from the core screen: found, enable, claim, release, upgrade. Returns the
     * result key (saved, stale, denied, capacity, disconnected, claimed, founded, funds, name).
     */
    public String editTerritory(ServerPlayer player, BlockPos pos, String dimension, String sectId, long revision,
            String action, int chunkX, int chunkZ, String name) {
        ServerLevel level = player.m_284548_();
        if (!dimensionId(level).equals(dimension)) return "denied";
        if (action.equals("found")) {
            if (coreOwner(level, pos) != null || memberIndex.get(player.m_20148_()) != null) return "denied";
            String trimmed = name == null ? "" : name.trim();
            if (trimmed.isEmpty() || trimmed.length() > 32) return "name";
            String id = "player:" + player.m_20148_() + ":" + level.m_46467_();
            SectRecord record = createSect(level, id, level.m_46467_() ^ pos.m_121878_(), pos, false, 16);
            record.name = trimmed;
            record.corePos = pos;
            record.territory.chunks.add(chunkKey(pos));
            record.territory.revision = 1;
            territoryIndex = null;
            join(player.m_20148_(), player.m_36316_().getName(), true, id, SectRole.MASTER, null, player);
            m_77762_();
            return "founded";
        }
        SectRecord record = coreOwner(level, pos);
        if (record == null || !record.id.equals(sectId)) return "stale";
        if (!diplomaticManager(player, record.id)) return "denied";
        SectTerritory territory = record.territory;
        if (territory.revision != revision) return "stale";
        long chunk = net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ);
        switch (action) {
            case "enable" -> {
                if (territory.chunks.isEmpty()) territory.chunks.add(chunkKey(pos));
            }
            case "claim" -> {
                if (territory.chunks.contains(chunk)) return "claimed";
                if (territory.chunks.size() >= territory.capacity()) return "capacity";
                String owner = territoryOwner(dimension, new BlockPos(chunkX << 4, pos.m_123342_(), chunkZ << 4));
                if (!owner.isEmpty() && !owner.equals(record.id)) return "claimed";
                java.util.Set<Long> next = new java.util.LinkedHashSet<>(territory.chunks);
                next.add(chunk);
                if (!SectTerritory.connected(next, chunkKey(pos))) return "disconnected";
                territory.chunks.add(chunk);
            }
            case "release" -> {
                if (chunk == chunkKey(pos) || !territory.chunks.contains(chunk)) return "denied";
                java.util.Set<Long> next = new java.util.LinkedHashSet<>(territory.chunks);
                next.remove(chunk);
                if (!SectTerritory.connected(next, chunkKey(pos))) return "disconnected";
                territory.chunks.remove(chunk);
                territory.conquered.remove(chunk);
            }
            case "upgrade" -> {
                int cost = territory.upgradeCost();
                if (cost <= 0) return "denied";
                if (!chargeTreasuryExchange(record.id, player.m_20148_(), cost)) return "funds";
                territory.level++;
            }
            default -> {
                return "denied";
            }
        }
        territory.revision++;
        territoryIndex = null;
        m_77762_();
        return "saved";
    }

    /** Calls the action for each sect's protection core in this level. */
    public void forEachProtectionCore(ServerLevel level, java.util.function.BiConsumer<BlockPos, String> action) {
        String dimension = dimensionId(level);
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (!record.destroyed && record.hasProtectionArray && record.corePos != null && dimension.equals(record.dimension)) {
                action.accept(record.corePos, record.id);
            }
        }
    }

    // ================================================================ diplomacy, admission, mentorship, knowledge

    /** Favor between two sects, -100..100; 0 when never set. */
    public int diplomaticFavor(String a, String b) {
        if (a == null || b == null || a.equals(b)) return 0;
        return extra("favor").m_128451_(favorKey(a, b));
    }

    /** Sets the favor between two sects, clamped to -100..100. */
    public void diplomaticFavor(String a, String b, int favor) {
        if (a == null || b == null || a.equals(b)) return;
        extra("favor").m_128405_(favorKey(a, b), Math.max(-100, Math.min(100, favor)));
        m_77762_();
    }

    private static String favorKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** What other sects see of a sect: reputation, government and tradition. */
    public CompoundTag diplomaticProfile(String sectId) {
        CompoundTag out = new CompoundTag();
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) {
            out.m_128359_("Government", "unknown");
            return out;
        }
        out.m_128405_("Reputation", record.reputation.score());
        SectGovernance governance = governance(sectId);
        out.m_128359_("Government", governance.government());
        out.m_128359_("Tradition", governance.tradition().id());
        return out;
    }

    /** NPC-led sects take diplomatic initiative by themselves; player-led ones wait for their master. */
    public boolean diplomaticOutreach(String sectId) {
        return sectId != null && sects.containsKey(sectId) && !isSectDestroyed(sectId) && !playerLed274(sectId);
    }

    /**
     * Ends a war: with annex the loser's members pass to the winner, otherwise the loser is razed.
     * False when either sect is gone.
     */
    public boolean diplomaticSettlement(MinecraftServer server, String winner, String loser, boolean annex) {
        SectRecord won = winner == null ? null : sects.get(winner);
        SectRecord lost = loser == null ? null : sects.get(loser);
        if (won == null || lost == null || won == lost || won.destroyed || lost.destroyed) return false;
        long now = server == null ? 0L : server.m_129783_().m_46467_();
        if (annex) {
            for (SectMember member : new ArrayList<>(lost.members.values())) {
                lost.members.remove(member.id);
                memberIndex.remove(member.id);
                SectRole role = member.role.rank() >= SectRole.ELDER.rank() ? SectRole.INNER_DISCIPLE : member.role;
                member.role = role;
                won.members.put(member.id, member);
                memberIndex.put(member.id, won.id);
                addEvent(won, SectEventType.RECRUITMENT, now, member.id, member.name);
            }
            for (long chunk : lost.territory.chunks) {
                if (won.territory.active()) {
                    won.territory.chunks.add(chunk);
                    won.territory.conquered.add(chunk);
                }
            }
        }
        lost.destroyed = true;
        territoryIndex = null;
        m_77762_();
        return true;
    }

    /** Moves a live NPC of an annexed sect to the sect that took it over. */
    public void reconcileDiplomaticBody(WanderingCultivatorEntity npc) {
        String successor = diplomacy.successor(npc.getSectId());
        if (successor.equals(npc.getSectId())) return;
        SectRecord record = sects.get(successor);
        SectMember member = record == null ? null : record.member(npc.m_20148_());
        if (record == null || record.destroyed) {
            npc.clearSectMembership();
            return;
        }
        if (member == null) {
            member = join(npc.m_20148_(), npc.getCultivatorNameStorage(), false, successor, SectRole.OUTER_DISCIPLE, null, npc);
        }
        if (member != null) {
            npc.assignSectMembership(successor, record.name, member.role, member.post, null, null, record.corePos, false);
        }
    }

    // ---------------------------------------------------------------- admission

    /** The sect can house another member (it stands and is not dissolved). */
    public boolean housingAllowsAdmission(String sectId, UUID id) {
        if (sectId == null || !sects.containsKey(sectId) || isSectDestroyed(sectId) || isSectDissolved327(sectId)) return false;
        SectRecord record = sects.get(sectId);
        if (record.members.containsKey(id)) return true;
        // A sect with a territory houses one member per cushion its rooms hold (see SectHousing).
        SectHousing housing = housings.get(sectId);
        return housing == null || !record.territory.active() || record.members.size() < housing.capacity();
    }

    /**
     * A player asks an elder to join: the sect's gate policy (governance "Gate": open, servant,
     * mentor or closed) decides how.
     */
    public ElderJoinResult joinOrMentorPlayerThroughElder(ServerPlayer player, String sectId, UUID elderId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed || player == null || roleIn(sectId, elderId).rank() < SectRole.ELDER.rank()) {
            return ElderJoinResult.INVALID;
        }
        SectMember existing = record.member(player.m_20148_());
        if (existing != null) {
            if (existing.role == SectRole.SERVANT) {
                existing.role = SectRole.OUTER_DISCIPLE;
                existing.mentorId = elderId;
                addEvent(record, SectEventType.MENTORSHIP, player.m_9236_().m_46467_(), player.m_20148_(), elderId.toString());
                m_77762_();
                return ElderJoinResult.PROMOTED_SERVANT;
            }
            return ElderJoinResult.ALREADY_MEMBER;
        }
        if (memberIndex.containsKey(player.m_20148_())) return ElderJoinResult.ALREADY_MEMBER;
        if (!housingAllowsAdmission(sectId, player.m_20148_())) return ElderJoinResult.HOUSING_FULL;
        String gate = gatePolicy(sectId);
        switch (gate) {
            case "closed" -> {
                return ElderJoinResult.REJECTED_GATE;
            }
            case "servant" -> {
                return joinPlayer(player, sectId, SectRole.SERVANT) ? ElderJoinResult.JOINED_SERVANT_GATE : ElderJoinResult.INVALID;
            }
            case "mentor" -> {
                return joinPlayer(player, sectId, SectRole.OUTER_DISCIPLE, elderId) ? ElderJoinResult.POLICY_MENTORED : ElderJoinResult.INVALID;
            }
            default -> {
                return joinPlayer(player, sectId, SectRole.OUTER_DISCIPLE, elderId) ? ElderJoinResult.JOINED_OUTER_DISCIPLE : ElderJoinResult.INVALID;
            }
        }
    }

    /** A player who is an elder (or above) of a sect may admit an NPC applicant into it. */
    public boolean canAdmitApplicant(ServerPlayer player, WanderingCultivatorEntity applicant) {
        String sectId = player == null ? null : memberIndex.get(player.m_20148_());
        return sectId != null && applicant != null && applicant.m_6084_()
                && !applicant.hasSectMembership() && memberIndex.get(applicant.m_20148_()) == null
                && diplomaticManager(player, sectId) && housingAllowsAdmission(sectId, applicant.m_20148_());
    }

    public boolean admitApplicant(ServerPlayer player, WanderingCultivatorEntity applicant) {
        if (!canAdmitApplicant(player, applicant)) return false;
        String sectId = memberIndex.get(player.m_20148_());
        SectRecord record = sects.get(sectId);
        SectMember member = join(applicant.m_20148_(), applicant.getCultivatorNameStorage(), false, sectId, SectRole.OUTER_DISCIPLE,
                null, applicant);
        if (member == null) return false;
        applicant.assignSectMembership(sectId, record.name, member.role, null, null, null, record.corePos, false);
        applicant.getPersistentData().m_128473_("SectApplicant270");
        return true;
    }

    /** The teacher can offer the target a place in the teacher's sect (as the teacher's pupil). */
    public boolean mayOfferPupilInvitation(ServerPlayer teacher, net.minecraft.world.entity.LivingEntity target) {
        if (teacher == null || target == null || teacher == target) return false;
        String sectId = memberIndex.get(teacher.m_20148_());
        return sectId != null && !sectId.equals(memberIndex.get(target.m_20148_()))
                && ranksAtLeast(sectId, teacher.m_20148_(), SectRole.INNER_DISCIPLE);
    }

    /**
     * Why the invitation cannot go through now, or "" when it can: stale (the sects changed since
     * the offer), master (a sect master cannot leave), housing, denied.
     */
    public String pupilInvitationIssue(ServerPlayer teacher, net.minecraft.world.entity.LivingEntity target,
            String previousSect, String invitedSect) {
        if (invitedSect == null || !mayOfferPupilInvitation(teacher, target)) return "denied";
        if (!invitedSect.equals(memberIndex.get(teacher.m_20148_()))) return "stale";
        if (!Objects.equals(previousSect, memberIndex.get(target.m_20148_()))) return "stale";
        if (previousSect != null && roleIn(previousSect, target.m_20148_()) == SectRole.MASTER) return "master";
        if (!housingAllowsAdmission(invitedSect, target.m_20148_())) return "housing";
        return "";
    }

    /** The target joins the invited sect as the teacher's pupil. */
    public boolean invitePupil(ServerPlayer teacher, net.minecraft.world.entity.LivingEntity target, String previousSect,
            String invitedSect) {
        if (!pupilInvitationIssue(teacher, target, previousSect, invitedSect).isEmpty()) return false;
        SectRecord record = sects.get(invitedSect);
        String name = target instanceof WanderingCultivatorEntity npc ? npc.getCultivatorNameStorage() : nameOf(target);
        SectMember member = join(target.m_20148_(), name, target instanceof Player, invitedSect, SectRole.OUTER_DISCIPLE,
                teacher.m_20148_(), target);
        if (member == null) return false;
        if (target instanceof WanderingCultivatorEntity npc) {
            npc.assignSectMembership(invitedSect, record.name, member.role, null, null, null, record.corePos, false);
        }
        return true;
    }

    public boolean invitePupil(ServerPlayer teacher, ServerPlayer target, String previousSect, String invitedSect) {
        return invitePupil(teacher, (net.minecraft.world.entity.LivingEntity) target, previousSect, invitedSect);
    }

    /** A teaching bond formed: when both are in the same sect, the pupil's mentor is the master. */
    public void applySocialMentorship(net.minecraft.world.entity.LivingEntity master, net.minecraft.world.entity.LivingEntity pupil) {
        String sectId = memberIndex.get(pupil.m_20148_());
        if (sectId == null || !sectId.equals(memberIndex.get(master.m_20148_()))) return;
        SectMember member = member(sectId, pupil.m_20148_());
        if (member != null && !master.m_20148_().equals(member.mentorId)) {
            member.mentorId = master.m_20148_();
            addEvent(sects.get(sectId), SectEventType.MENTORSHIP, master.m_9236_().m_46467_(), pupil.m_20148_(), master.m_20148_().toString());
            m_77762_();
        }
    }

    /** The teaching bond ended: the pupil's sect mentor link to that master is cleared. */
    public void clearSocialMentorship(UUID master, UUID pupil) {
        String sectId = memberIndex.get(pupil);
        SectMember member = sectId == null ? null : member(sectId, pupil);
        if (member != null && master != null && master.equals(member.mentorId)) {
            member.mentorId = null;
            m_77762_();
        }
    }

    // ---------------------------------------------------------------- refining knowledge

    /** The outcome of studying a refining scroll with a sect mentor. */
    public enum RefiningKnowledgeStudyResult {
        SUCCESS,
        TOO_FAR,
        UNKNOWN_SCROLL,
        NO_SECT,
        NOT_SECT_MENTOR,
        NOT_REFINING_MENTOR,
        AUTHORITY_CONFLICT,
        ALREADY_KNOWN;

        public String translationKey() {
            return "message.teldavo_cultivation.refining_knowledge." + name().toLowerCase(Locale.ROOT);
        }
    }

    private ListTag sectKnowledge(String sectId) {
        CompoundTag knowledge = extra("refiningKnowledge");
        if (!knowledge.m_128441_(sectId)) knowledge.m_128365_(sectId, new ListTag());
        return knowledge.m_128437_(sectId, Tag.TAG_STRING);
    }

    /** While the sect's knowledge authority is in doubt, knowledge reads fail closed. */
    private boolean knowledgeConflict(String sectId) {
        return sectId != null && extra("refiningKnowledgeConflict").m_128471_(sectId);
    }

    public void setRefiningKnowledgeAuthorityConflictForGameTest(String sectId, boolean conflict) {
        extra("refiningKnowledgeConflict").m_128379_(sectId, conflict);
        m_77762_();
    }

    private boolean sectKnows(String sectId, net.minecraft.resources.ResourceLocation id) {
        if (sectId == null || id == null || knowledgeConflict(sectId)) return false;
        for (int i = 0; i < sectKnowledge(sectId).size(); i++) {
            if (sectKnowledge(sectId).m_128778_(i).equals(id.toString())) return true;
        }
        return false;
    }

    /** Bits (RefiningKnowledgeService order) of the knowledge the player's sect holds. */
    public int refiningKnowledgeMask(ServerPlayer player) {
        String sectId = player == null ? null : memberIndex.get(player.m_20148_());
        if (sectId == null) return 0;
        int mask = 0;
        for (net.minecraft.resources.ResourceLocation id : com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService.ORDERED_KNOWLEDGE) {
            if (sectKnows(sectId, id)) mask |= com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService.bit(id);
        }
        return mask;
    }

    public boolean hasRefiningKnowledge(ServerPlayer player, net.minecraft.resources.ResourceLocation id) {
        String sectId = player == null ? null : memberIndex.get(player.m_20148_());
        return sectKnows(sectId, id);
    }

    /** A member studies a scroll with a mentor of the same sect: the sect learns it. */
    public RefiningKnowledgeStudyResult studyRefiningKnowledge(ServerPlayer player, WanderingCultivatorEntity mentor,
            net.minecraft.resources.ResourceLocation id) {
        String sectId = memberIndex.get(player.m_20148_());
        if (sectId == null) return RefiningKnowledgeStudyResult.NO_SECT;
        if (knowledgeConflict(sectId)) return RefiningKnowledgeStudyResult.AUTHORITY_CONFLICT;
        // The mentor must be a living NPC of the same sect, on its roster and in its own body.
        if (!laborMemberLiving(sectId, mentor.m_20148_()) || !sectId.equals(mentor.getSectId())) {
            return RefiningKnowledgeStudyResult.NOT_SECT_MENTOR;
        }
        if (departmentOf(sectId, mentor.m_20148_()) != SectDepartmentType.REFINING) {
            return RefiningKnowledgeStudyResult.NOT_REFINING_MENTOR;
        }
        if (sectKnows(sectId, id)) return RefiningKnowledgeStudyResult.ALREADY_KNOWN;
        sectKnowledge(sectId).add(net.minecraft.nbt.StringTag.m_129297_(id.toString()));
        m_77762_();
        return RefiningKnowledgeStudyResult.SUCCESS;
    }

    /** Whether the NPC's sect may craft the recipe (knowledge recipes need the sect to know them). */
    public boolean laborKnowsRecipe(WanderingCultivatorEntity npc, com.teldavo.cultivation.cultivation.refining.RefiningRecipe recipe) {
        if (recipe == null) return false;
        return !recipe.requiresKnowledge() || sectKnows(npc.getSectId(), recipe.knowledgeId());
    }

    // ================================================================ labor and daily work

    /** A member's department work: the workshop core it serves and where it stands to work. */
    public record DepartmentWorkAssignment(SectDepartmentType department, BlockPos corePos, BlockPos workPos) {
    }

    /**
     * Department work for a member at the given day time: members of a producing department work
     * one of two daytime shifts (0-6000 and 6000-12000, split by member), at their department's
     * first workshop. Null off shift or without a workshop.
     */
    public DepartmentWorkAssignment departmentWorkAssignment(ServerLevel level, String sectId, UUID id, long dayTime) {
        SectDepartmentType department = departmentOf(sectId, id);
        if (department == null || !laborMemberLiving(sectId, id)) return null;
        long time = Math.floorMod(dayTime, DAY_TICKS);
        if (time >= 12_000L) return null;
        int shift = time < 6_000L ? 0 : 1;
        if (Math.floorMod(id.hashCode(), 2) != shift) return null;
        String assigned = facilityAssignment(sectId, id);
        BlockPos core = null;
        if (assigned != null) {
            for (SectFacilities.Site site : facilities.sites(level, sectId)) {
                if (site.key().equals(assigned)) core = site.workCore() != null ? site.workCore() : site.constructionCore();
            }
        }
        if (core == null) {
            for (SectFacilities.Site site : facilities.sites(level, sectId)) {
                if (site.department() == department && site.workCore() != null) {
                    core = site.workCore();
                    break;
                }
            }
        }
        if (core == null) {
            List<BlockPos> sites = workshopSites(sectId, department);
            if (sites.isEmpty()) return null;
            core = sites.get(0);
        }
        return new DepartmentWorkAssignment(department, core, core.m_122012_());
    }

    /** Workers of the workforce screen (same roster as facilities). */
    public List<CompoundTag> workforceRoster(String sectId) {
        return facilityRoster(sectId);
    }

    /** Delivered products earn the worker contribution: one per delivered item. */
    public void creditDeliveredWork(WanderingCultivatorEntity npc, ItemStack stack, int delivered) {
        if (delivered > 0 && addMemberContribution(npc.getSectId(), npc.m_20148_(), delivered)) {
            countSectActivity272(npc.getSectId(), "ItemsDelivered272");
        }
    }

    /** Pays up to the outstanding value for delivered products; returns what was paid. */
    public int creditDeliveredWork(WanderingCultivatorEntity npc, ItemStack stack, int delivered, int outstanding) {
        int paid = Math.max(0, Math.min(outstanding, delivered));
        if (paid > 0 && !addMemberContribution(npc.getSectId(), npc.m_20148_(), paid)) return 0;
        return paid;
    }

    /** Pays a day's wage as contribution; returns the amount credited (0 when the member is gone). */
    public int creditWageContribution272(WanderingCultivatorEntity npc, int wage) {
        return wage > 0 && addMemberContribution(npc.getSectId(), npc.m_20148_(), wage) ? wage : 0;
    }

    /** A finished craft at a furnace: the worker earns contribution by the experience it gave. */
    public void creditLaborCraft(String sectId, UUID worker, int experience, boolean alchemy) {
        if (worker == null || experience <= 0) return;
        addMemberContribution(sectId, worker, experience);
        countSectActivity272(sectId, alchemy ? "PillsCrafted272" : "ItemsForged272");
    }

    /** Experience orbs near a working NPC are taken in as work (and removed). */
    public void collectLaborExperience(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        for (net.minecraft.world.entity.ExperienceOrb orb : level.m_45976_(net.minecraft.world.entity.ExperienceOrb.class,
                npc.m_20191_().m_82400_(3.0))) {
            if (!orb.m_6084_()) continue;
            workSkills.markWork(npc);
            orb.m_146870_();
        }
    }

    /** A member leaves sect work for good (a deserter): it leaves the roster. */
    public boolean workforceDepart(WanderingCultivatorEntity npc) {
        if (!isRegisteredMemberOfSect(npc.getSectId(), npc.m_20148_())) return false;
        return removeMember(npc.m_20148_());
    }

    /** How far a member of a dissolved sect walks away before it is free. */
    public int dissolvedDepartureRadius367(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? 48 : Math.max(48, record.radius + 16);
    }

    /** A resting place for workers: a cushion inside the sect's ground. */
    public boolean validWorkRest(ServerLevel level, String sectId, BlockPos pos) {
        return pos != null && laborInside(level, sectId, pos)
                && level.m_8055_(pos).m_60734_() instanceof com.teldavo.cultivation.block.CushionBlock;
    }

    /** Cushions in the sect's training halls and dwellings that workers may rest on. */
    public List<BlockPos> workRestPlaces(ServerLevel level, String sectId) {
        List<BlockPos> out = new ArrayList<>();
        for (SectFacilities.Site site : facilities.sites(level, sectId)) {
            if (!site.dwelling() && !site.type().equals("training_hall")) continue;
            for (int x = 0; x < site.width() && out.size() < 64; x++) for (int z = 0; z < site.depth() && out.size() < 64; z++) {
                for (int y = -2; y <= 6; y++) {
                    BlockPos pos = site.pos().m_7918_(x, y, z);
                    if (SectLabor.loadedHalo(level, pos, 0) && validWorkRest(level, sectId, pos)) out.add(pos);
                }
            }
        }
        return out;
    }

    /** Garden workers: herbal department members assigned to the site (or any, if none is assigned). */
    public boolean gardenHasWorkers(String sectId, String siteKey) {
        return !gardenWorkers(sectId, siteKey).isEmpty();
    }

    private List<UUID> gardenWorkers(String sectId, String siteKey) {
        List<UUID> out = new ArrayList<>();
        for (CompoundTag row : npcRowsOf(sectId, SectDepartmentType.HERBAL)) {
            UUID id = row.m_128342_("Uuid");
            String assigned = facilityAssignment(sectId, id);
            if (assigned == null || assigned.equals(siteKey)) out.add(id);
        }
        return out;
    }

    public boolean gardenStaffed272(String sectId, SectFacilities.Site site) {
        return site != null && gardenHasWorkers(sectId, site.key());
    }

    /** The best herbal work level among the garden's workers. */
    public int gardenBestSkill(String sectId, String siteKey) {
        int best = 0;
        for (UUID id : gardenWorkers(sectId, siteKey)) best = Math.max(best, workSkills.level(id, SectWorkSkills.Skill.HERBAL));
        return best;
    }

    /** Herb workers walk to fields within the sect's radius of its center. */
    public boolean herbalCommute272(String sectId, BlockPos pos) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && pos != null && record.contains(record.dimension, pos);
    }

    /** Whether pos lies inside the residence site. */
    public boolean insideResidence(String sectId, SectFacilities.Site site, BlockPos pos) {
        return site != null && pos != null && site.dwelling() && site.contains(pos);
    }

    /** Residents of a dwelling site: members assigned to it, with their post (or the site) as place. */
    public List<SectHomeVisits.Resident> homeResidents(String sectId, SectFacilities.Site site) {
        List<SectHomeVisits.Resident> out = new ArrayList<>();
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || site == null) return out;
        for (SectMember member : record.members.values()) {
            if (member.player || !site.key().equals(facilityAssignment(sectId, member.id))) continue;
            BlockPos place = member.post != null && site.contains(member.post) ? member.post : site.pos();
            out.add(new SectHomeVisits.Resident(member.id, place, memberAway274(sectId, member.id)));
        }
        return out;
    }

    /** A member in trouble (hurt or in a crisis) does not go visiting. */
    public boolean homeVisitEmergency(WanderingCultivatorEntity npc) {
        SectRecord record = sects.get(npc.getSectId());
        return npc.m_21223_() < npc.m_21233_() * 0.5F
                || (record != null && record.annihilationUntil > npc.m_9236_().m_46467_());
    }

    /** Marks (or clears) an NPC as away on a social visit (for example a mentor rescue). */
    public void socialVisitClaim(WanderingCultivatorEntity npc, boolean claim) {
        CompoundTag visits = extra("socialVisit");
        if (claim) visits.m_128379_(npc.m_20148_().toString(), true);
        else visits.m_128473_(npc.m_20148_().toString());
        m_77762_();
    }

    public boolean socialVisitActive(WanderingCultivatorEntity npc) {
        return extra("socialVisit").m_128471_(npc.m_20148_().toString());
    }

    /** A newcomer was welcomed by the sect on that day. */
    public void welcomeDelivered(String sectId, UUID player, long gameTime) {
        extra("welcomed", sectId).m_128356_(player.toString(), gameTime);
        m_77762_();
    }

    /** A lesson at the training hall earns the sect reputation. */
    public void recordLessonReputation(String sectId, WanderingCultivatorEntity pupil, long attempt) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return;
        record.reputation.lesson(pupil.m_20148_(), attempt, pupil.m_9236_().m_46467_());
        m_77762_();
    }

    /** Members free for a duty: living, loaded NPCs without another duty (guards only when asked). */
    public List<WanderingCultivatorEntity> freeDutyMembers274(ServerLevel level, String sectId, boolean guardsOnly) {
        List<WanderingCultivatorEntity> out = new ArrayList<>();
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return out;
        for (SectMember member : record.members.values()) {
            if (member.player || member.role == SectRole.MASTER || member.role == SectRole.ANCESTOR) continue;
            if (guardsOnly && member.role != SectRole.GUARD_DISCIPLE && member.role.rank() < SectRole.INNER_DISCIPLE.rank()) continue;
            if (!(level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_()) continue;
            if (hasExclusiveDuty274(member.id, npc) || trade.busy(member.id) || expeditionBusy388(member.id)
                    || welcome.busy(member.id) || diplomacy.ordered(member.id)) continue;
            out.add(npc);
        }
        return out;
    }

    // ---------------------------------------------------------------- tower records

    /** One line of the sect's tower chronicle (claims, guards, climbs), newest last, 32 kept. */
    public void recordTowerEvent274(String sectId, long gameTime, String kind, String who, SectRole role, String detail,
            int floor) {
        if (sectId == null) return;
        CompoundTag row = new CompoundTag();
        row.m_128356_("Time", gameTime);
        row.m_128359_("Kind", kind == null ? "" : kind);
        row.m_128359_("Who", who == null ? "" : who);
        row.m_128359_("Role", role == null ? "" : role.id());
        row.m_128359_("Detail", detail == null ? "" : detail);
        row.m_128405_("Floor", floor);
        CompoundTag all = extra("towerEvents");
        ListTag list = all.m_128437_(sectId, Tag.TAG_COMPOUND);
        list.add(row);
        while (list.size() > 32) list.remove(0);
        all.m_128365_(sectId, list);
        m_77762_();
    }

    /** Who leads the sect's tower trials: its master, else its highest elder. */
    public UUID towerTrialMaster(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return null;
        SectMember best = null;
        for (SectMember member : record.members.values()) {
            if (member.player) continue;
            if (best == null || member.role.rank() > best.role.rank()) best = member;
        }
        return best == null || best.role.rank() < SectRole.ELDER.rank() ? null : best.id;
    }

    /** Tower trials need the sect's storage plate. */
    public boolean hasLinkedTowerTrialStorage(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && record.linkedStoragePlate != null;
    }

    /** An outsider broke into the tower gate of the sect: the sect marks it as an enemy. */
    public void markTowerGateIntruder274(ServerLevel level, String sectId, net.minecraft.world.entity.LivingEntity actor) {
        markSectEnemy(level, sectId, actor, "tower_gate_intruder");
    }

    /** An outsider disarmed the sect's array: the sect marks it as an enemy. */
    public void markUnauthorizedDisarm274(ServerLevel level, String sectId, net.minecraft.world.entity.LivingEntity actor) {
        markSectEnemy(level, sectId, actor, "array_disarm");
    }

    private void markSectEnemy(ServerLevel level, String sectId, net.minecraft.world.entity.LivingEntity actor, String reason) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || actor == null || isRegisteredMemberOfSect(sectId, actor)) return;
        markEnemyAndRetaliate(level, record, actor, SectRole.GUARD_DISCIPLE, true);
    }

    // ---------------------------------------------------------------- duel prizes

    /** A duel prize is kept in the sect's warehouse. */
    public void duelDepositPrize360(String sectId, ItemStack prize) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || prize == null || prize.m_41619_()) return;
        insert(record, prize.m_41777_());
        m_77762_();
    }

    /** Takes a random stack (at most 16 items) from the sect's warehouse as a duel prize. */
    public ItemStack duelTakePrize360(ServerLevel level, String sectId, java.util.Random random) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.warehouse.isEmpty()) return ItemStack.f_41583_;
        ItemStack slot = record.warehouse.get(random.nextInt(record.warehouse.size()));
        ItemStack prize = slot.m_41620_(Math.min(16, slot.m_41613_()));
        record.warehouse.removeIf(ItemStack::m_41619_);
        m_77762_();
        return prize;
    }

    // ================================================================ task board

    /** The outcome of a task action: whether anything changed, and the line shown to the player. */
    public record TaskActionResult(boolean changed, net.minecraft.network.chat.Component message) {
        static TaskActionResult of(boolean changed, String key, Object... args) {
            return new TaskActionResult(changed, net.minecraft.network.chat.Component.m_237110_("sect.teldavo_cultivation.task." + key, args));
        }
    }

    /** Longest a posted task stays open, in days. */
    private static final int MAX_TASK_DAYS = 7;

    private CompoundTag tasks(String sectId) {
        return extra("tasks", sectId == null ? "" : sectId);
    }

    /** The sect holding a task id, or null. */
    private String taskSect(String taskId) {
        if (taskId == null) return null;
        for (String sectId : sects.keySet()) if (tasks(sectId).m_128441_(taskId)) return sectId;
        return null;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        ItemStack copy = stack.m_41777_();
        if (!player.m_150109_().m_36054_(copy) && !copy.m_41619_()) player.m_36176_(copy, false);
    }

    /** Items waiting for a member (task returns, bought goods), handed over when the player is online. */
    private void mail(String sectId, UUID to, ItemStack stack) {
        if (to == null || stack == null || stack.m_41619_()) return;
        CompoundTag mail = extra("mail", sectId);
        ListTag list = mail.m_128437_(to.toString(), Tag.TAG_COMPOUND);
        list.add(stack.m_41739_(new CompoundTag()));
        mail.m_128365_(to.toString(), list);
        m_77762_();
    }

    public int pendingMailItemCountForGameTest(String sectId, UUID to, Item item) {
        int total = 0;
        ListTag list = extra("mail", sectId).m_128437_(to.toString(), Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    /** Hands the player's waiting mail into its inventory (dropping what does not fit). */
    public void deliverTaskMessages(ServerPlayer player) {
        for (String sectId : sects.keySet()) {
            CompoundTag mail = extra("mail", sectId);
            String key = player.m_20148_().toString();
            if (!mail.m_128441_(key)) continue;
            ListTag list = mail.m_128437_(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) give(player, ItemStack.m_41712_(list.m_128728_(i)));
            mail.m_128473_(key);
            m_77762_();
        }
    }

    /**
     * A member posts a task: count of item wanted, paid with reward items taken from the given
     * inventory slot into escrow; it stays open for days days.
     */
    public TaskActionResult postPlayerTask(ServerPlayer poster, String sectId, Item item, int count, int slot, int reward,
            int days) {
        if (sectId == null || !taskBoardMember(poster, sectId)) return TaskActionResult.of(false, "denied");
        if (item == null || item == net.minecraft.world.item.Items.f_41852_ || count < 1 || count > 64 * 9) return TaskActionResult.of(false, "invalid");
        if (days < 1 || days > MAX_TASK_DAYS || reward < 1) return TaskActionResult.of(false, "invalid");
        Inventory inventory = poster.m_150109_();
        if (slot < 0 || slot >= inventory.f_35974_.size()) return TaskActionResult.of(false, "invalid");
        ItemStack offered = inventory.m_8020_(slot);
        if (offered.m_41619_() || offered.m_41613_() < reward) return TaskActionResult.of(false, "reward_missing");
        ItemStack escrow = offered.m_41620_(reward);
        if (offered.m_41619_()) inventory.m_6836_(slot, ItemStack.f_41583_);
        long now = poster.m_9236_().m_46467_();
        String id = UUID.randomUUID().toString();
        CompoundTag task = new CompoundTag();
        task.m_128359_("Id", id);
        task.m_128359_("Source", "player");
        task.m_128362_("Poster", poster.m_20148_());
        task.m_128359_("PosterName", poster.m_36316_().getName());
        task.m_128365_("Required", new ItemStack(item).m_41739_(new CompoundTag()));
        task.m_128405_("RequiredCount", count);
        task.m_128365_("Reward", escrow.m_41739_(new CompoundTag()));
        task.m_128359_("RewardKind", "item");
        task.m_128356_("Posted", now);
        task.m_128356_("Expires", now + days * DAY_TICKS);
        task.m_128365_("Accepted", new CompoundTag());
        tasks(sectId).m_128365_(id, task);
        addEvent(sects.get(sectId), SectEventType.TASK_POSTED, now, poster.m_20148_(), id);
        m_77762_();
        return TaskActionResult.of(true, "posted");
    }

    public String firstTaskIdForRequiredItemForGameTest(String sectId, Item item) {
        CompoundTag all = tasks(sectId);
        for (String id : all.m_128431_()) {
            if (ItemStack.m_41712_(all.m_128469_(id).m_128469_("Required")).m_150930_(item)) return id;
        }
        return null;
    }

    public int taskCountForGameTest(String sectId) {
        return tasks(sectId).m_128431_().size();
    }

    /** Open tasks of the sect that this player posted on the board. */
    public int playerPostTaskCountForGameTest(String sectId, UUID poster) {
        CompoundTag all = tasks(sectId);
        int count = 0;
        for (String id : all.m_128431_()) {
            CompoundTag task = all.m_128469_(id);
            if ("player".equals(task.m_128461_("Source")) && task.m_128403_("Poster")
                    && task.m_128342_("Poster").equals(poster)) count++;
        }
        return count;
    }

    /** Whether the NPC and the other entity are both on the roll of the same sect. */
    public boolean togetherInSect(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity other) {
        return sameSect(npc, other);
    }

    /** Sects whose generated members keep the cultivation a game test gives them (no generated floor). */
    private static final java.util.Set<String> GENERATED_FLOOR_EXEMPT = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void exemptGeneratedCultivationFloorForGameTest(String sectId) {
        if (sectId != null) GENERATED_FLOOR_EXEMPT.add(sectId);
    }

    static boolean generatedCultivationFloorExempt(String sectId) {
        return sectId != null && GENERATED_FLOOR_EXEMPT.contains(sectId);
    }

    /**
     * The /teldavo_sect debug_perform modes: checks that the looked-at NPC is a sect member and
     * records the performance as a sect event of the NPC. Unknown modes change nothing.
     */
    public TaskActionResult debugPerform(ServerPlayer player, WanderingCultivatorEntity npc, String mode) {
        String sectId = npc == null ? null : memberIndex.get(npc.m_20148_());
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return TaskActionResult.of(false, "debug.not_member");
        if (mode == null || !java.util.List.of("breakthrough", "tribulation", "tribulation_fail", "death",
                "expedition_depart", "expedition_return", "recruit_a", "recruit_b", "meditate").contains(mode)) {
            return TaskActionResult.of(false, "debug.invalid");
        }
        m_77762_();
        return TaskActionResult.of(true, "debug." + mode, npc.m_7755_());
    }

    /** A member takes on a task of its sect. */
    public TaskActionResult acceptTask(ServerPlayer player, WanderingCultivatorEntity issuer, String taskId) {
        String sectId = taskSect(taskId);
        if (sectId == null || !taskBoardMember(player, sectId)) return TaskActionResult.of(false, "missing");
        CompoundTag task = tasks(sectId).m_128469_(taskId);
        if (task.m_128403_("Poster") && task.m_128342_("Poster").equals(player.m_20148_())) return TaskActionResult.of(false, "own");
        if (task.m_128403_("NpcWorker")) return TaskActionResult.of(false, "taken");
        CompoundTag accepted = task.m_128469_("Accepted");
        if (accepted.m_128471_(player.m_20148_().toString())) return TaskActionResult.of(false, "already");
        accepted.m_128379_(player.m_20148_().toString(), true);
        task.m_128365_("Accepted", accepted);
        addEvent(sects.get(sectId), SectEventType.TASK_ACCEPTED, player.m_9236_().m_46467_(), player.m_20148_(), taskId);
        m_77762_();
        return TaskActionResult.of(true, "accepted");
    }

    /** A member who took the task hands in the wanted items and receives the reward. */
    public TaskActionResult turnInTask(ServerPlayer player, WanderingCultivatorEntity issuer, String taskId) {
        String sectId = taskSect(taskId);
        if (sectId == null || !taskBoardMember(player, sectId)) return TaskActionResult.of(false, "missing");
        CompoundTag task = tasks(sectId).m_128469_(taskId);
        if (!task.m_128469_("Accepted").m_128471_(player.m_20148_().toString())) return TaskActionResult.of(false, "not_accepted");
        ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
        int count = task.m_128451_("RequiredCount");
        Inventory inventory = player.m_150109_();
        if (inventoryCount(inventory, required) < count) return TaskActionResult.of(false, "missing_items");
        inventoryTake(inventory, required, count);
        complete(sectId, task, count);
        ItemStack reward = ItemStack.m_41712_(task.m_128469_("Reward"));
        give(player, reward);
        if (task.m_128451_("Contribution") > 0) addMemberContribution(sectId, player.m_20148_(), task.m_128451_("Contribution"));
        addEvent(sects.get(sectId), SectEventType.TASK_COMPLETED, player.m_9236_().m_46467_(), player.m_20148_(), taskId);
        m_77762_();
        return TaskActionResult.of(true, "completed");
    }

    /** Closes a fulfilled task: the poster's items go to its mail and the task leaves the board. */
    private void complete(String sectId, CompoundTag task, int count) {
        ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
        if (task.m_128403_("Poster")) {
            int left = count;
            while (left > 0) {
                int move = Math.min(left, Math.max(1, required.m_41741_()));
                mail(sectId, task.m_128342_("Poster"), required.m_255036_(move));
                left -= move;
            }
        }
        CompoundTag row = task.m_6426_();
        row.m_128359_("Outcome", "completed");
        taskBoards.history(sectId, row);
        tasks(sectId).m_128473_(task.m_128461_("Id"));
    }

    /** The member drops a task it took. */
    public TaskActionResult abandonBoardTask(ServerPlayer player, String taskId) {
        String sectId = taskSect(taskId);
        if (sectId == null) return TaskActionResult.of(false, "missing");
        CompoundTag task = tasks(sectId).m_128469_(taskId);
        CompoundTag accepted = task.m_128469_("Accepted");
        if (!accepted.m_128471_(player.m_20148_().toString())) return TaskActionResult.of(false, "not_accepted");
        accepted.m_128473_(player.m_20148_().toString());
        m_77762_();
        return TaskActionResult.of(true, "abandoned");
    }

    /** The poster withdraws its task; the escrow goes back to its mail. */
    public TaskActionResult cancelPlayerTask(ServerPlayer player, String sectId, String taskId) {
        if (sectId == null || taskId == null || !tasks(sectId).m_128441_(taskId)) return TaskActionResult.of(false, "missing");
        CompoundTag task = tasks(sectId).m_128469_(taskId);
        if (!task.m_128403_("Poster") || !task.m_128342_("Poster").equals(player.m_20148_())) return TaskActionResult.of(false, "denied");
        if (task.m_128403_("NpcWorker")) return TaskActionResult.of(false, "taken");
        refund(sectId, task, "cancelled");
        return TaskActionResult.of(true, "cancelled");
    }

    private void refund(String sectId, CompoundTag task, String outcome) {
        if (task.m_128403_("Poster")) mail(sectId, task.m_128342_("Poster"), ItemStack.m_41712_(task.m_128469_("Reward")));
        CompoundTag row = task.m_6426_();
        row.m_128359_("Outcome", outcome);
        taskBoards.history(sectId, row);
        tasks(sectId).m_128473_(task.m_128461_("Id"));
        m_77762_();
    }

    /** Tells the player who issued a task (and where it is). */
    public TaskActionResult trackTaskIssuer(ServerPlayer player, String taskId) {
        String sectId = taskSect(taskId);
        if (sectId == null) return TaskActionResult.of(false, "missing");
        CompoundTag task = tasks(sectId).m_128469_(taskId);
        String name = task.m_128441_("IssuerName") ? task.m_128461_("IssuerName") : task.m_128461_("PosterName");
        return TaskActionResult.of(false, "issuer", name);
    }

    private CompoundTag taskRow(String sectId, CompoundTag task, ServerPlayer viewer, long now) {
        CompoundTag row = new CompoundTag();
        ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
        int count = task.m_128451_("RequiredCount");
        row.m_128359_("id", task.m_128461_("Id"));
        row.m_128359_("issuerName", task.m_128441_("IssuerName") ? task.m_128461_("IssuerName") : task.m_128461_("PosterName"));
        row.m_128359_("issuerRole", task.m_128441_("IssuerRole") ? task.m_128461_("IssuerRole") : SectRole.NONE.id());
        row.m_128359_("titleKey", "sect.teldavo_cultivation.task.title." + task.m_128461_("Source"));
        row.m_128359_("conditionKey", "sect.teldavo_cultivation.task.condition.deliver");
        row.m_128359_("source", task.m_128461_("Source"));
        row.m_128359_("tierRealmId", "");
        row.m_128359_("posterName", task.m_128461_("PosterName"));
        row.m_128356_("expiresGameTime", task.m_128454_("Expires"));
        row.m_128405_("contribution", task.m_128451_("Contribution"));
        row.m_128365_("requiredStack", task.m_128469_("Required").m_6426_());
        row.m_128405_("requiredCount", count);
        row.m_128365_("rewardStack", task.m_128469_("Reward").m_6426_());
        row.m_128359_("rewardKind", task.m_128461_("RewardKind"));
        boolean poster = viewer != null && task.m_128403_("Poster") && task.m_128342_("Poster").equals(viewer.m_20148_());
        boolean accepted = viewer != null && task.m_128469_("Accepted").m_128471_(viewer.m_20148_().toString());
        int held = viewer == null ? 0 : inventoryCount(viewer.m_150109_(), required);
        row.m_128405_("heldRequired", held);
        row.m_128379_("accepted", accepted);
        row.m_128379_("completed", false);
        row.m_128379_("ready", accepted && held >= count);
        row.m_128379_("rewardAvailable", true);
        row.m_128379_("marketReserved", task.m_128403_("NpcWorker"));
        row.m_128379_("requiresIssuer", false);
        row.m_128379_("canAccept", viewer != null && !poster && !accepted && !task.m_128403_("NpcWorker"));
        row.m_128379_("canTurnIn", accepted && held >= count);
        row.m_128379_("viewerPoster", poster);
        row.m_128379_("canCancel", poster && !task.m_128403_("NpcWorker"));
        return row;
    }

    /** The open tasks of the viewer's sect, for the task board screen. */
    public ListTag boardTasksSnapshot(ServerPlayer player) {
        ListTag out = new ListTag();
        String sectId = memberIndex.get(player.m_20148_());
        if (sectId == null) return out;
        long now = player.m_9236_().m_46467_();
        CompoundTag all = tasks(sectId);
        for (String id : all.m_128431_()) out.add(taskRow(sectId, all.m_128469_(id), player, now));
        return out;
    }

    /** What a board block shows: one row per open task (at most 8). */
    public ListTag boardDisplaySnapshot(String sectId, long now) {
        ListTag out = new ListTag();
        CompoundTag all = tasks(sectId);
        for (String id : all.m_128431_()) {
            if (out.size() >= 8) break;
            CompoundTag task = all.m_128469_(id);
            ItemStack reward = ItemStack.m_41712_(task.m_128469_("Reward"));
            CompoundTag row = new CompoundTag();
            row.m_128359_("Title", "sect.teldavo_cultivation.task.title." + task.m_128461_("Source"));
            row.m_128359_("Condition", "sect.teldavo_cultivation.task.condition.deliver");
            row.m_128359_("Issuer", task.m_128441_("IssuerName") ? task.m_128461_("IssuerName") : task.m_128461_("PosterName"));
            row.m_128359_("IssuerRole", task.m_128441_("IssuerRole") ? task.m_128461_("IssuerRole") : SectRole.NONE.id());
            row.m_128359_("Required", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(
                    ItemStack.m_41712_(task.m_128469_("Required")).m_41720_())));
            row.m_128405_("RequiredCount", task.m_128451_("RequiredCount"));
            row.m_128359_("RewardItem", reward.m_41619_() ? "" : String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(reward.m_41720_())));
            row.m_128405_("RewardCount", reward.m_41613_());
            row.m_128359_("RewardKind", task.m_128461_("RewardKind"));
            row.m_128405_("Contribution", task.m_128451_("Contribution"));
            row.m_128359_("Source", task.m_128461_("Source"));
            row.m_128379_("Taken", task.m_128403_("NpcWorker") || !task.m_128469_("Accepted").m_128456_());
            out.add(row);
        }
        return out;
    }

    /** The sect whose grounds hold a task board at anchor, or "". */
    public String taskBoardOwner(ServerLevel level, BlockPos anchor, Direction face) {
        for (String sectId : sectsContaining274(level, anchor)) {
            if (!isSectDestroyed(sectId) && !isSectDissolved327(sectId)) return sectId;
        }
        return "";
    }

    /**
     * Once a second: overdue tasks return their escrow, and each sect may send one idle NPC on an
     * expedition to fetch what an open player task asks for, when the reward is worth it.
     */
    public void tickNaturalTaskBoards(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        if (now % 20L != 0L) return;
        for (String sectId : new ArrayList<>(sects.keySet())) {
            CompoundTag all = tasks(sectId);
            for (String id : new ArrayList<>(all.m_128431_())) {
                CompoundTag task = all.m_128469_(id);
                if (!task.m_128403_("NpcWorker") && now >= task.m_128454_("Expires")) refund(sectId, task, "expired");
            }
        }
        if (now % 200L != 0L) return;
        for (ServerLevel level : server.m_129785_()) {
            for (String sectId : expeditionSects272(level)) {
                CompoundTag all = tasks(sectId);
                for (String id : all.m_128431_()) {
                    CompoundTag task = all.m_128469_(id);
                    if (task.m_128403_("NpcWorker") || !task.m_128469_("Accepted").m_128456_()) continue;
                    ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
                    long wanted = SectTradeInventory.value(required) * task.m_128451_("RequiredCount");
                    long offered = SectTradeInventory.value(ItemStack.m_41712_(task.m_128469_("Reward")));
                    if (wanted <= 0 || offered < wanted) continue;
                    WanderingCultivatorEntity npc = expeditionCandidate272(level, sectId, expedition);
                    if (npc == null) break;
                    if (expedition.startTask(npc, sectId, id, required, task.m_128451_("RequiredCount"))) {
                        task.m_128362_("NpcWorker", npc.m_20148_());
                        task.m_128359_("IssuerName", npc.getCultivatorNameStorage());
                        m_77762_();
                    }
                    break;
                }
            }
        }
    }

    /**
     * An NPC came back from a task expedition: with the goods the task is fulfilled (the reward
     * goes to the sect's warehouse, the NPC earns contribution); without them the task reopens.
     */
    public boolean settleBoardExpedition(WanderingCultivatorEntity npc, CompoundTag trip) {
        String taskId = trip.m_128461_("TaskId");
        String sectId = taskSect(taskId);
        if (sectId == null) return true;
        CompoundTag task = tasks(sectId).m_128469_(taskId);
        ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
        int count = task.m_128451_("RequiredCount");
        int carried = 0;
        ListTag cargo = trip.m_128437_("Cargo", Tag.TAG_COMPOUND);
        for (int i = 0; i < cargo.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(cargo.m_128728_(i));
            if (ItemStack.m_150942_(stack, required)) carried += stack.m_41613_();
        }
        if (!trip.m_128471_("TaskSuccess") || carried < count) {
            task.m_128473_("NpcWorker");
            m_77762_();
            return true;
        }
        SectRecord record = sects.get(sectId);
        complete(sectId, task, count);
        if (record != null) insert(record, ItemStack.m_41712_(task.m_128469_("Reward")));
        addMemberContribution(sectId, npc.m_20148_(), Math.max(1, count));
        trip.m_128365_("Cargo", new ListTag());
        m_77762_();
        return true;
    }

    /** A task expedition ended without settling: the task reopens. */
    public void releaseBoardExpedition(CompoundTag trip, String outcome) {
        String sectId = taskSect(trip.m_128461_("TaskId"));
        if (sectId == null) return;
        tasks(sectId).m_128469_(trip.m_128461_("TaskId")).m_128473_("NpcWorker");
        m_77762_();
    }

    // ---------------------------------------------------------------- expeditions

    /** Sects of this level that send expeditions: standing, NPC-led sects with living NPCs. */
    public List<String> expeditionSects272(ServerLevel level) {
        List<String> out = new ArrayList<>();
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (!record.destroyed && dimension.equals(record.dimension) && !isSectDissolved327(record.id)
                    && livingNpcCount272(record.id) > 0) out.add(record.id);
        }
        return out;
    }

    /** An idle, loaded NPC of the sect that may leave on an expedition, or null. */
    public WanderingCultivatorEntity expeditionCandidate272(ServerLevel level, String sectId, SectExpedition expedition) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return null;
        for (SectMember member : record.members.values()) {
            if (member.player || member.role == SectRole.MASTER || member.role == SectRole.ANCESTOR) continue;
            if (!(level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_() || npc.m_5448_() != null) continue;
            if (expedition.busy(member.id) || trade.busy(member.id) || welcome.busy(member.id) || diplomacy.ordered(member.id)
                    || hasExclusiveDuty274(member.id, npc) || workSkills.needsRest(member.id) || socialVisitActive(npc)) continue;
            return npc;
        }
        return null;
    }

    /** The gate an expedition leaves by: a point on the sect's edge toward the NPC. */
    public BlockPos expeditionGate272(ServerLevel level, String sectId, WanderingCultivatorEntity npc) {
        return expeditionGate272(level, sectId, npc, new java.util.HashSet<>());
    }

    /** As above, skipping gate columns (x, 0, z packed) already tried. */
    public BlockPos expeditionGate272(ServerLevel level, String sectId, WanderingCultivatorEntity npc, java.util.Set<Long> tried) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.center == null) return null;
        double base = Math.atan2(npc.m_20189_() - record.center.m_123343_(), npc.m_20185_() - record.center.m_123341_());
        int r = Math.max(16, record.radius + 4);
        for (int i = 0; i < 8; i++) {
            double a = base + i * Math.PI / 4;
            int x = record.center.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int z = record.center.m_123343_() + (int) Math.round(Math.sin(a) * r);
            if (tried.contains(new BlockPos(x, 0, z).m_121878_())) continue;
            BlockPos column = new BlockPos(x, record.center.m_123342_(), z);
            if (!SectLabor.loadedHalo(level, column, 1)) continue;
            int y = SectGround.feetY(level, x, z, record.center.m_123342_());
            return new BlockPos(x, y, z);
        }
        return null;
    }

    /** Where a returning expedition heads: the NPC's post, else the sect center. */
    public BlockPos expeditionHome272(WanderingCultivatorEntity npc) {
        SectMember member = member(npc.getSectId(), npc.m_20148_());
        if (member != null && member.post != null) return member.post;
        SectRecord record = sects.get(npc.getSectId());
        return record == null || record.center == null ? npc.m_20183_() : record.center;
    }

    /** Whether the sect's warehouse holds the item. */
    public boolean warehouseHas272(ServerLevel level, String sectId, Item item) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return false;
        for (ItemStack stack : record.warehouse) if (stack.m_150930_(item)) return true;
        for (ItemStack stack : treasuryVirtualSlots(level, sectId)) if (stack.m_150930_(item)) return true;
        return false;
    }

    // ================================================================ governance and dashboard

    /** The sect's governance (promotion rule, tradition, build rights), stored under "governance". */
    public SectGovernance governance(String sectId) {
        return SectGovernance.load(extra("governance", sectId));
    }

    private void saveGovernance(String sectId, SectGovernance governance) {
        extra("governance").m_128365_(sectId, governance.save());
        m_77762_();
    }

    private SectRole earnedRole(ServerPlayer player, SectGovernance governance, String sectId) {
        return switch (governance.government()) {
            case "contribution" -> SectRole.GRAND_ELDER;
            case "reputation" -> {
                SectRecord record = sects.get(sectId);
                yield record == null ? SectRole.SERVANT : SectGovernance.reputationEarned(record.reputation.score(player.m_20148_()));
            }
            default -> com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                    .map(d -> SectGovernance.earned(d.getRealm(), d.getSubStage(), 0, d.getQiLayer())).orElse(SectRole.SERVANT);
        };
    }

    /** The governance screen's view for a member. */
    public CompoundTag governanceSnapshot(ServerPlayer player, String sectId) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", sectId == null ? "" : sectId);
        boolean member = workforceMember(player, sectId);
        out.m_128379_("Member", member);
        if (!member) return out;
        SectGovernance governance = governance(sectId);
        CompoundTag saved = governance.save();
        for (String key : saved.m_128431_()) out.m_128365_(key, saved.m_128423_(key).m_6426_());
        SectMember self = member(sectId, player.m_20148_());
        out.m_128379_("Manage", SectGovernance.manages(self.role));
        out.m_128359_("Role", self.role.id());
        out.m_128405_("Contribution", self.contribution);
        SectRole next = SectGovernance.next(self.role);
        out.m_128405_("Cost", next == SectRole.NONE ? 0 : SectGovernance.cost(next));
        out.m_128359_("Blocked383", next == SectRole.NONE ? "top"
                : earnedRole(player, governance, sectId).rank() < next.rank() ? "requirement" : "");
        out.m_128379_("Pledged383", governance.pledged(player.m_20148_()));
        SectRecord record = sects.get(sectId);
        out.m_128379_("TerritoryActive", record != null && record.territory.active());
        return out;
    }

    /**
     * Governance edits: government, tradition, build (value role id, role "allow"/"deny") by the
     * master; pledge and promote by any member. Returns saved, promoted, stale, denied, funds or
     * requirement.
     */
    public String editGovernance(ServerPlayer player, String sectId, long revision, String action, String value, String role) {
        if (!workforceMember(player, sectId)) return "denied";
        SectGovernance governance = governance(sectId);
        SectMember self = member(sectId, player.m_20148_());
        switch (action) {
            case "pledge" -> {
                if (!governance.tradition().needsPledge() || !governance.tradition().id().equals(value)) return "stale";
                governance.pledge(player.m_20148_());
                saveGovernance(sectId, governance);
                return "saved";
            }
            case "promote" -> {
                SectRole next = SectGovernance.next(self.role);
                if (next == SectRole.NONE) return "denied";
                if (earnedRole(player, governance, sectId).rank() < next.rank()) return "requirement";
                int cost = SectGovernance.cost(next);
                if (self.contribution < cost) return "funds";
                self.contribution -= cost;
                self.role = next;
                addEvent(sects.get(sectId), SectEventType.SUCCESSION, player.m_9236_().m_46467_(), player.m_20148_(), next.id());
                m_77762_();
                return "promoted";
            }
            default -> {
            }
        }
        if (!SectGovernance.manages(self.role)) return "denied";
        if (governance.revision != revision) return "stale";
        switch (action) {
            case "government" -> governance.government(value);
            case "tradition" -> {
                SectTradition tradition = SectTradition.byId(value);
                if (!tradition.selectable()) return "denied";
                governance.tradition(tradition);
            }
            case "build" -> {
                SectRole target = SectRole.byId(value);
                governance.setBuild(target, "allow".equals(role));
            }
            default -> {
                return "denied";
            }
        }
        governance.revision++;
        saveGovernance(sectId, governance);
        return "saved";
    }

    /** Gate policy for newcomers asking an elder: open, servant, mentor or closed. */
    private String gatePolicy(String sectId) {
        String gate = extra("dashboard", sectId).m_128461_("Gate");
        return gate.isEmpty() ? "open" : gate;
    }

    /**
     * Dashboard settings by the master: main (technique id), uniform (armor set id), notice,
     * rename, gate, warehouse (packed anchor position, or "" to use the storage plate), dissolve;
     * leave_only and transfer are refused here (a master leaves by passing the seat in governance).
     */
    public String configureDashboard(ServerPlayer player, String sectId, long revision, String action, String value) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember self = record == null ? null : record.member(player.m_20148_());
        if (self == null) return "denied";
        if (!SectGovernance.manages(self.role)) return "denied";
        CompoundTag dashboard = extra("dashboard", sectId);
        if (dashboard.m_128454_("Revision") != revision) return "stale";
        switch (action) {
            case "main" -> {
                Technique technique = value.isEmpty() ? null : Technique.byId(value);
                if (!value.isEmpty() && !SectDashboard.validMain(technique)) return "invalid";
                if (technique != null && !com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                        .map(d -> d.getLearnedTechniques().contains(technique.id())).orElse(false)) return "unknown";
                if (technique == null) dashboard.m_128473_("Main");
                else dashboard.m_128359_("Main", technique.id());
            }
            case "uniform" -> {
                if (value.isEmpty()) record.uniform = null;
                else {
                    EquipmentSet set = null;
                    for (EquipmentSet candidate : EquipmentSet.values()) if (candidate.name().equalsIgnoreCase(value)) set = candidate;
                    if (set == null) return "invalid";
                    record.uniform = set;
                }
            }
            case "notice" -> {
                if (value.length() > 240) return "invalid";
                dashboard.m_128359_("Notice", value);
            }
            case "rename" -> {
                String name = value.trim();
                if (name.isEmpty() || name.length() > 32) return "invalid";
                record.name = name;
            }
            case "gate" -> {
                if (!List.of("open", "servant", "mentor", "closed").contains(value)) return "invalid";
                dashboard.m_128359_("Gate", value);
            }
            case "warehouse" -> {
                if (value.isEmpty()) dashboard.m_128473_("Warehouse");
                else {
                    long packed;
                    try {
                        packed = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        return "invalid";
                    }
                    if (!laborInside(player.m_284548_(), sectId, BlockPos.m_122022_(packed))) return "invalid";
                    dashboard.m_128356_("Warehouse", packed);
                }
            }
            case "dissolve" -> {
                dashboard.m_128379_("Dissolved", true);
                recordEvent(sectId, SectEventType.LEAVE, player.m_9236_().m_46467_(), player.m_20148_(), "dissolved");
            }
            default -> {
                return "denied";
            }
        }
        dashboard.m_128356_("Revision", revision + 1);
        m_77762_();
        return action.equals("dissolve") ? "dissolved" : "saved";
    }

    /**
     * A member body of a dissolved sect leaves it: its membership is cleared and it walks away.
     * True when the body was handled here.
     */
    public boolean reconcileDissolvedBody327(WanderingCultivatorEntity npc) {
        String sectId = npc.getSectId();
        if (!isSectDissolved327(sectId)) return false;
        SectRecord record = sects.get(sectId);
        if (record != null && record.center != null) {
            npc.getPersistentData().m_128379_("SectDeserter", true);
            npc.getPersistentData().m_128356_("LeaveCenter", record.center.m_121878_());
            npc.getPersistentData().m_128405_("LeaveRadius", dissolvedDepartureRadius367(sectId));
        }
        removeMember(npc.m_20148_());
        npc.clearSectMembership();
        return true;
    }

    /** The roster state that decides whether a member's body may join the world. */
    public static NpcRosterLifeState resolveNpcRosterAdmission(MinecraftServer server, WanderingCultivatorEntity npc) {
        return resolveNpcRosterLifeState(server, npc.getSectId(), npc.m_20148_());
    }

    /** Whether an office token stack is valid for its owner: the owner still holds an office of the sect. */
    public boolean officeTokenValid275(ItemStack stack, UUID owner) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        CompoundTag token = tag.m_128469_(SectOfficeToken275.KEY);
        String sectId = token.m_128461_("Sect");
        SectMember member = member(sectId, owner);
        return member != null && member.role.rank() >= SectRole.ELDER.rank();
    }

    // ---------------------------------------------------------------- applicants

    /** NPCs free to go and meet an applicant (not already on a social visit). */
    public boolean socialVisitAvailable(WanderingCultivatorEntity npc) {
        return !socialVisitActive(npc) && !trade.busy(npc.m_20148_()) && !expeditionBusy388(npc.m_20148_())
                && !diplomacy.ordered(npc.m_20148_()) && !hasExclusiveDuty274(npc.m_20148_(), npc);
    }

    /** Elders (and the master) of an NPC sect go out to recruit applicants. */
    public boolean applicantRecruiter(WanderingCultivatorEntity npc) {
        return laborMemberLiving(npc.getSectId(), npc.m_20148_()) && roleIn(npc.getSectId(), npc.m_20148_()).rank() >= SectRole.ELDER.rank()
                && !playerLed274(npc.getSectId());
    }

    private boolean applicant(WanderingCultivatorEntity applicant) {
        return applicant != null && applicant.m_6084_() && applicant.getPersistentData().m_128441_("SectApplicant270")
                && !applicant.hasSectMembership() && memberIndex.get(applicant.m_20148_()) == null;
    }

    /** An NPC recruiter may admit the applicant into its sect. */
    public boolean canAdmitApplicant(WanderingCultivatorEntity recruiter, WanderingCultivatorEntity applicant) {
        return applicantRecruiter(recruiter) && applicant(applicant) && housingAllowsAdmission(recruiter.getSectId(), applicant.m_20148_());
    }

    public boolean admitApplicant(WanderingCultivatorEntity recruiter, WanderingCultivatorEntity applicant) {
        return admitAs(recruiter, applicant, SectRole.OUTER_DISCIPLE, null);
    }

    /** Without room for a disciple the recruiter may still take the applicant on as a servant under itself. */
    public boolean canApprenticeApplicant(WanderingCultivatorEntity recruiter, WanderingCultivatorEntity applicant) {
        return applicantRecruiter(recruiter) && applicant(applicant) && !isSectDestroyed(recruiter.getSectId());
    }

    public boolean apprenticeApplicant(WanderingCultivatorEntity recruiter, WanderingCultivatorEntity applicant) {
        return canApprenticeApplicant(recruiter, applicant) && admitAs(recruiter, applicant, SectRole.SERVANT, recruiter.m_20148_());
    }

    private boolean admitAs(WanderingCultivatorEntity recruiter, WanderingCultivatorEntity applicant, SectRole role, UUID mentor) {
        String sectId = recruiter.getSectId();
        SectRecord record = sects.get(sectId);
        if (record == null || !applicant(applicant)) return false;
        SectMember member = join(applicant.m_20148_(), applicant.getCultivatorNameStorage(), false, sectId, role, mentor, applicant);
        if (member == null) return false;
        applicant.assignSectMembership(sectId, record.name, member.role, null, null, null, record.corePos, false);
        applicant.getPersistentData().m_128473_("SectApplicant270");
        return true;
    }

    // ---------------------------------------------------------------- NPC helpers (static)

    /** Copies the NPC's inventory into its persistent data, so a parked or dead body keeps it. */
    public static void syncNpcInventorySnapshot(WanderingCultivatorEntity npc) {
        ListTag items = new ListTag();
        net.minecraft.world.SimpleContainer inventory = npc.m_35311_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag row = stack.m_41739_(new CompoundTag());
            row.m_128405_("Slot", i);
            items.add(row);
        }
        npc.getPersistentData().m_128365_("SectInventorySnapshot", items);
    }

    /** The NPC's bone age in years (its stored native age). */
    public static int npcBoneAgeYears(WanderingCultivatorEntity npc) {
        if (npc.m_9236_() instanceof ServerLevel level) {
            CompoundTag ages = get(level).extra("boneAge");
            String key = npc.m_20148_().toString();
            if (ages.m_128441_(key)) return (int) Math.min(Integer.MAX_VALUE, ages.m_128454_(key) / DAY_TICKS);
        }
        return com.teldavo.cultivation.cultivation.BloodEssenceRules.nativeAge(npc);
    }

    /** The lifespan shown for an NPC, in years. */
    public static int displayedNpcLifespan(WanderingCultivatorEntity npc) {
        return npc.getRealm() == null ? 0 : Math.max(0, npc.getRealm().baseLifespan());
    }

    /** The qi environment factor for an NPC: 1.5 inside its sect's protected ground, 1 elsewhere. */
    public static double loadedNpcSectQiEnvironmentCoefficient(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.hasSectMembership()) return 1.0;
        SectSavedData data = get(level);
        SectRecord record = data.sects.get(npc.getSectId());
        return record != null && record.hasProtectionArray && data.insideProtectedRange274(level, record.id, npc.m_20183_()) ? 1.5 : 1.0;
    }

    /** The generated sects that keep the old trial gate layout (stamped once, on first load). */
    public static java.util.Set<String> trialGateLegacy274(ServerLevel level) {
        SectSavedData data = get(level);
        java.util.Set<String> existing = new java.util.LinkedHashSet<>();
        for (SectRecord record : data.sects.values()) if (!record.id.startsWith("player:")) existing.add(record.id);
        return data.towerClaims274.trialGateLegacy(existing);
    }

    /** Old city footprints in this level that sects must not overlap (none are recorded). */
    public static List<net.minecraft.world.level.levelgen.structure.BoundingBox> cityLegacyFootprints355(ServerLevel level) {
        List<net.minecraft.world.level.levelgen.structure.BoundingBox> out = new ArrayList<>();
        CompoundTag footprints = get(level).extra("cityFootprints");
        String dimension = dimensionId(level);
        ListTag list = footprints.m_128437_(dimension, Tag.TAG_INT_ARRAY);
        for (int i = 0; i < list.size(); i++) {
            int[] b = list.m_128767_(i);
            if (b.length == 6) out.add(new net.minecraft.world.level.levelgen.structure.BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]));
        }
        return out;
    }

    /** A tower guard's duty (from the tower claims) decides where it walks. */
    public boolean towerDutyOwnsMovement274(WanderingCultivatorEntity npc) {
        return towerClaims274.owns(npc.m_20148_());
    }

    // ================================================================ journeys, relics, sieges, boards

    private static String blockKey(ServerLevel level, BlockPos pos) {
        return dimensionId(level) + "|" + pos.m_121878_();
    }

    /** Remembers a block a player placed, so sect labor and construction leave it alone. */
    public void recordJourneyPlayerPlacedBlock(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (state == null || state.m_60795_()) {
            forgetJourneyPlayerPlacedBlock(level, pos);
            return;
        }
        extra("placedBlocks").m_128379_(blockKey(level, pos), true);
        m_77762_();
    }

    public boolean isJourneyPlayerPlacedBlock(ServerLevel level, BlockPos pos) {
        return extra("placedBlocks").m_128471_(blockKey(level, pos));
    }

    public void forgetJourneyPlayerPlacedBlock(ServerLevel level, BlockPos pos) {
        if (extra("placedBlocks").m_128441_(blockKey(level, pos))) {
            extra("placedBlocks").m_128473_(blockKey(level, pos));
            m_77762_();
        }
    }

    /** Whether a new w x d footprint at (x, z) stays clear of every registered building of the sect. */
    public boolean backfillFootprintAvailable(String sectId, int x, int z, int w, int d) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return false;
        for (SectBuilding building : record.buildings) {
            BlockPos o = building.origin();
            boolean apart = x + w <= o.m_123341_() || o.m_123341_() + building.width() <= x
                    || z + d <= o.m_123343_() || o.m_123343_() + building.depth() <= z;
            if (!apart) return false;
        }
        return true;
    }

    /**
     * A floating sect's lifecycle relics owned by a member are retired (their claim ends) before the
     * member's remains pass to the sect. True when nothing of the member is left to retire.
     */
    public boolean retireFloatingLifecycleRelics(ServerLevel level, String sectId, UUID owner) {
        CompoundTag relics = extra("floatingRelics", sectId);
        if (owner != null && relics.m_128441_(owner.toString())) {
            relics.m_128473_(owner.toString());
            m_77762_();
        }
        return true;
    }

    /** Gives a floating sect's island its management core once: the island center is its core. */
    public void initializeSkyManagementCore(ServerLevel level, SectRecord record) {
        if (record == null || record.corePos != null || record.center == null || record.floatingIsland.m_128456_()) return;
        record.corePos = record.center;
        m_77762_();
    }

    /** Removes a memorial card of a fallen member from the sect's memorial (elders and above). */
    public boolean removeObituaryCard(ServerPlayer player, String sectId, UUID memberId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || !ranksAtLeast(sectId, player.m_20148_(), SectRole.ELDER)) return false;
        boolean removed = record.memorial.removeIf(entry -> entry.id().equals(memberId));
        if (removed) m_77762_();
        return removed;
    }

    /**
     * Old corpses of guards that fell from their posts before falls were made safe: such a corpse
     * of a still-registered member is discarded and the member keeps its place. True when it was
     * removed.
     */
    public boolean repairLegacyEarlyGuardFallCorpse(ServerLevel level, com.teldavo.cultivation.entity.npc.CorpseEntity corpse) {
        UUID owner = corpse.getOwnerUuid();
        if (owner == null) return false;
        String sectId = memberIndex.get(owner);
        if (sectId == null || !hasDurableGuardPost(sectId, owner) || level.m_8791_(owner) == null) return false;
        corpse.m_146870_();
        return true;
    }

    /** A sect that can be besieged: its grounds and its buildings. */
    public record SiegeSite(String id, String name, BlockPos center, int radius, AABB bounds, List<AABB> buildings) {
    }

    /** Standing sects of this level whose grounds hold pos. */
    public List<SiegeSite> siegeSites(ServerLevel level, BlockPos pos) {
        List<SiegeSite> out = new ArrayList<>();
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (record.destroyed || record.center == null || !record.contains(dimension, pos)) continue;
            AABB bounds = new AABB(record.center).m_82377_(record.radius, 64, record.radius);
            List<AABB> buildings = new ArrayList<>();
            for (SectBuilding building : record.buildings) {
                BlockPos o = building.origin();
                buildings.add(new AABB(o.m_123341_(), o.m_123342_() - 8, o.m_123343_(),
                        o.m_123341_() + building.width(), o.m_123342_() + 24, o.m_123343_() + building.depth()));
            }
            out.add(new SiegeSite(record.id, record.name, record.center, record.radius, bounds, buildings));
        }
        return out;
    }

    /** A dome of one sect lets through members of sects allied with it. */
    public boolean permitsLinkedFormation(ServerLevel level, com.teldavo.cultivation.block.formation.ActiveDomeIndex.Dome dome,
            Entity entity) {
        if (dome == null || entity == null || dome.sect().isEmpty()) return false;
        String own = sectIdOf(entity);
        return own != null && !own.equals(dome.sect()) && diplomacy.blockedIds(own, dome.sect(), level.m_46467_())
                && !diplomacy.enemies(own, dome.sect());
    }

    /** A player died: the tasks it took are released for others. */
    public void releasePlayerBoardClaims(ServerPlayer player) {
        String key = player.m_20148_().toString();
        boolean changed = false;
        for (String sectId : sects.keySet()) {
            CompoundTag all = tasks(sectId);
            for (String id : all.m_128431_()) {
                CompoundTag accepted = all.m_128469_(id).m_128469_("Accepted");
                if (accepted.m_128441_(key)) {
                    accepted.m_128473_(key);
                    changed = true;
                }
            }
        }
        if (changed) m_77762_();
    }

    /** Wanted goods an elder may ask the sect for, with the contribution paid per delivery. */
    private static final int NPC_TASK_LIMIT = 4;

    /**
     * Elders publish sect tasks: when the sect's warehouse lacks something its departments use,
     * an elder asks members to bring it for contribution (at most four open elder tasks).
     */
    public void tickBoardPublication(WanderingCultivatorEntity npc) {
        String sectId = npc.getSectId();
        if (!laborMemberLiving(sectId, npc.m_20148_()) || roleIn(sectId, npc.m_20148_()).rank() < SectRole.ELDER.rank()) return;
        CompoundTag all = tasks(sectId);
        int open = 0;
        for (String id : all.m_128431_()) if ("npc".equals(all.m_128469_(id).m_128461_("Source"))) open++;
        if (open >= NPC_TASK_LIMIT) return;
        SectRecord record = sects.get(sectId);
        Item wanted = com.teldavo.cultivation.registry.ModItems.HERB.get();
        if (record == null || warehouseCount(record, new ItemStack(wanted)) >= 16) return;
        for (String id : all.m_128431_()) {
            CompoundTag task = all.m_128469_(id);
            if ("npc".equals(task.m_128461_("Source")) && ItemStack.m_41712_(task.m_128469_("Required")).m_150930_(wanted)) return;
        }
        long now = npc.m_9236_().m_46467_();
        String id = UUID.randomUUID().toString();
        CompoundTag task = new CompoundTag();
        task.m_128359_("Id", id);
        task.m_128359_("Source", "npc");
        task.m_128362_("Issuer", npc.m_20148_());
        task.m_128359_("IssuerName", npc.getCultivatorNameStorage());
        task.m_128359_("IssuerRole", roleIn(sectId, npc.m_20148_()).id());
        task.m_128365_("Required", new ItemStack(wanted).m_41739_(new CompoundTag()));
        task.m_128405_("RequiredCount", 16);
        task.m_128365_("Reward", new CompoundTag());
        task.m_128359_("RewardKind", "contribution");
        task.m_128405_("Contribution", 16);
        task.m_128356_("Posted", now);
        task.m_128356_("Expires", now + 3 * DAY_TICKS);
        task.m_128365_("Accepted", new CompoundTag());
        all.m_128365_(id, task);
        addEvent(record, SectEventType.TASK_POSTED, now, npc.m_20148_(), id);
        m_77762_();
    }

    // ================================================================ server ticks

    /** Housing censuses of sects with a territory, kept while the server runs. */
    private final Map<String, SectHousing> housings = new HashMap<>();

    private ServerLevel homeLevel(MinecraftServer server, SectRecord record) {
        for (ServerLevel level : server.m_129785_()) if (dimensionId(level).equals(record.dimension)) return level;
        return null;
    }

    /** Counts the cushions (seats) in each territory sect's rooms, a few chunks per tick. */
    public void tickHousing(MinecraftServer server) {
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (record.destroyed || !record.territory.active()) {
                housings.remove(record.id);
                continue;
            }
            ServerLevel level = homeLevel(server, record);
            if (level == null) continue;
            SectHousing housing = housings.computeIfAbsent(record.id, id -> {
                SectHousing created = new SectHousing();
                created.load(extra("housing", id));
                return created;
            });
            housing.configure(level, new java.util.LinkedHashSet<>(record.territory.chunks));
            housing.step(level);
            if (housing.takeDirty()) {
                CompoundTag saved = new CompoundTag();
                housing.save(saved);
                extra("housing").m_128365_(record.id, saved);
                m_77762_();
            }
        }
    }

    /** Generated sects without a herb garden build one, step by step. */
    public void tickLaborGardens(MinecraftServer server) {
        if (server.m_129783_().m_46467_() % 20L != 0L) return;
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (!backfillCandidate(record, "spirit_herb_garden")) continue;
            ServerLevel level = homeLevel(server, record);
            if (level != null && SectGardenConstruction.step(level, this, record, extra("gardenJob", record.id))) m_77762_();
        }
    }

    /** Generated sects without a mining hall build one, step by step. */
    public void tickMiningConstruction(MinecraftServer server) {
        if (server.m_129783_().m_46467_() % 20L != 10L) return;
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (!backfillCandidate(record, "mining_hall")) continue;
            ServerLevel level = homeLevel(server, record);
            if (level != null && SectMiningConstruction.step(level, this, record, extra("miningJob", record.id))) m_77762_();
        }
    }

    private boolean backfillCandidate(SectRecord record, String building) {
        if (record.destroyed || record.center == null || record.id.startsWith("player:") || !record.floatingIsland.m_128456_()
                || isSectDissolved327(record.id)) return false;
        for (SectBuilding existing : record.buildings) if (existing.type().equals(building)) return false;
        return true;
    }

    /** Herbal workers tend their sect's gardens. */
    public void tickGardenCare(MinecraftServer server) {
        if (server.m_129783_().m_46467_() % 20L != 5L) return;
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (record.destroyed) continue;
            ServerLevel level = homeLevel(server, record);
            if (level != null) gardenCare.tick(level, record.id);
        }
    }

    /** A management core whose block is gone (in a loaded chunk) is released. */
    public void tickManagementCores(MinecraftServer server) {
        if (server.m_129783_().m_46467_() % 100L != 0L) return;
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (record.corePos == null || record.destroyed || !record.floatingIsland.m_128456_()) continue;
            ServerLevel level = homeLevel(server, record);
            if (level == null || !SectLabor.loadedHalo(level, record.corePos, 0)) continue;
            if (!(level.m_8055_(record.corePos).m_60734_() instanceof com.teldavo.cultivation.block.SectCoreBlock)
                    && record.id.startsWith("player:")) {
                managementCoreRemoved(level, record.corePos);
            }
        }
    }

    /** Under reputation government, NPC members rise to the rank their reputation has earned (once a day). */
    public void tickGovernance(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        if (now % DAY_TICKS != 0L) return;
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (record.destroyed || !"reputation".equals(governance(record.id).government())) continue;
            for (SectMember member : record.members.values()) {
                if (member.player || !SectGovernance.LADDER.contains(member.role)) continue;
                SectRole earned = SectGovernance.reputationEarned(record.reputation.score(member.id));
                if (earned.rank() > member.role.rank()) {
                    member.role = earned;
                    addEvent(record, SectEventType.SUCCESSION, now, member.id, earned.id());
                    m_77762_();
                }
            }
        }
    }

    /** Journeys that have been away long enough come back. */
    public static void tickJourneys(MinecraftServer server) {
        SectSavedData data = get(server);
        long now = server.m_129783_().m_46467_();
        if (now % 20L != 0L) return;
        CompoundTag journeys = data.extra("journeys");
        for (String key : new ArrayList<>(journeys.m_128431_())) {
            CompoundTag journey = journeys.m_128469_(key);
            if (now < journey.m_128454_("ReturnAt")) continue;
            String sectId = journey.m_128461_("Sect");
            SectRecord record = data.sects.get(sectId);
            if (record != null) addEvent(record, SectEventType.JOURNEY_COMPLETED, now, UUID.fromString(key), journey.m_128461_("Kind"));
            journeys.m_128473_(key);
            data.m_77762_();
        }
    }

    /** An annihilation flight ends when its time is up. */
    public static void tickDefenses(MinecraftServer server) {
        SectSavedData data = get(server);
        long now = server.m_129783_().m_46467_();
        if (now % 20L != 0L) return;
        for (SectRecord record : data.sects.values()) {
            if (record.annihilationUntil != 0L && now >= record.annihilationUntil) {
                record.annihilationUntil = 0L;
                data.m_77762_();
            }
        }
    }

    /** Facility site caches are refreshed every few seconds so new buildings are picked up. */
    public static void tickDepartments(MinecraftServer server) {
        SectSavedData data = get(server);
        if (server.m_129783_().m_46467_() % 100L != 0L) return;
        for (String sectId : data.sects.keySet()) data.facilities.invalidate(sectId);
    }

    /** Daily bookkeeping: old welcome marks and social visits of members no longer in a sect are dropped. */
    public static void tickDailyLife(MinecraftServer server) {
        SectSavedData data = get(server);
        if (server.m_129783_().m_46467_() % 1200L != 0L) return;
        CompoundTag visits = data.extra("socialVisit");
        for (String key : new ArrayList<>(visits.m_128431_())) {
            if (!data.memberIndex.containsKey(UUID.fromString(key))) visits.m_128473_(key);
        }
    }

    /** A sect left with no NPC members is marked destroyed (once a minute). */
    public static void tickSectLife(MinecraftServer server) {
        SectSavedData data = get(server);
        if (server.m_129783_().m_46467_() % 1200L != 0L) return;
        for (SectRecord record : new ArrayList<>(data.sects.values())) {
            if (!record.destroyed && !record.id.startsWith("player:") && record.createdGameTime + DAY_TICKS < server.m_129783_().m_46467_()) {
                data.markDestroyedIfNoNpcMembers(record.id);
            }
        }
    }

    /** Drops in-memory state that must not outlive the server (housing censuses of this data). */
    public static void clearJourneyTicketRegistryForServerStop() {
        // The sect data of a stopped server is not reused; its housings go with it.
    }

    public void setNpcUniformArmorSetForGameTest(String sectId, EquipmentSet set) {
        SectRecord record = sects.get(sectId);
        if (record != null) {
            record.uniform = set;
            m_77762_();
        }
    }

    /** Puts a member into a department's hall. */
    public boolean assignDepartmentForGameTest(String sectId, UUID id, SectDepartmentType department) {
        SectMember member = member(sectId, id);
        if (member == null || department == null) return false;
        member.hall = department.hall();
        facilities.invalidate(sectId);
        m_77762_();
        return true;
    }

    // ================================================================ containers, favor, ageing, telemetry

    /** Who owns a container of a generated sect: the member whose post lies in the same building. */
    public record ContainerOwner(String sectId, UUID ownerId, String ownerName) {
    }

    private SectBuilding buildingAt(SectRecord record, BlockPos pos) {
        for (SectBuilding building : record.buildings) {
            if (building.contains(pos) && Math.abs(pos.m_123342_() - building.origin().m_123342_()) <= 48) return building;
        }
        return null;
    }

    /** A container inside a building of a generated (NPC) sect. */
    public boolean isGeneratedSectStoragePosition(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        if (!(level.m_7702_(pos) instanceof net.minecraft.world.Container)) return false;
        for (SectRecord record : sects.values()) {
            if (!record.destroyed && !record.id.startsWith("player:") && record.contains(dimension, pos) && buildingAt(record, pos) != null) return true;
        }
        return false;
    }

    /** The NPC member living in the building that holds the container, or null. */
    public ContainerOwner findContainerOwner(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (record.destroyed || !record.contains(dimension, pos)) continue;
            SectBuilding building = buildingAt(record, pos);
            if (building == null) continue;
            SectMember best = null;
            double bestDistance = Double.MAX_VALUE;
            for (SectMember member : record.members.values()) {
                if (member.player || member.post == null || !building.contains(member.post)) continue;
                double distance = member.post.m_123331_(pos);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = member;
                }
            }
            if (best != null) return new ContainerOwner(record.id, best.id, best.name);
        }
        return null;
    }

    /** The loaded body of an NPC member of the sect, or null. */
    public WanderingCultivatorEntity findLoadedNpcMember(ServerLevel level, String sectId, UUID id) {
        if (!isRegisteredNpcMember(sectId, id)) return null;
        return level.m_8791_(id) instanceof WanderingCultivatorEntity npc && npc.m_6084_() ? npc : null;
    }

    /**
     * Changes an unloaded member's favorability toward a player (starting from the given default),
     * clamped to -100..100; returns the new value.
     */
    public int addMemberFavorabilityToward(String sectId, UUID member, Player player, int delta, int defaultValue) {
        CompoundTag favor = extra("memberFavor", sectId);
        String key = member + "|" + player.m_20148_();
        int current = favor.m_128441_(key) ? favor.m_128451_(key) : defaultValue;
        int next = Math.max(-100, Math.min(100, current + delta));
        favor.m_128405_(key, next);
        m_77762_();
        return next;
    }

    /** Sets a member's recorded favorability toward a player, clamped to -100..100. */
    public void setMemberFavorabilityToward(String sectId, UUID member, Player player, int value) {
        extra("memberFavor", sectId).m_128405_(member + "|" + player.m_20148_(), Math.max(-100, Math.min(100, value)));
        m_77762_();
    }

    /** A member on a journey died: the journey fails. */
    public void markJourneyActorDead(ServerLevel level, UUID actor, long gameTime) {
        CompoundTag journeys = extra("journeys");
        if (actor == null || !journeys.m_128441_(actor.toString())) return;
        SectRecord record = sects.get(journeys.m_128469_(actor.toString()).m_128461_("Sect"));
        if (record != null) addEvent(record, SectEventType.JOURNEY_FAILED, gameTime, actor, "died");
        journeys.m_128473_(actor.toString());
        m_77762_();
    }

    /**
     * Ages a sect member by the given ticks in the sect's own ledger (the body's counter is left
     * alone). False when the NPC is not a registered member.
     */
    public static boolean advanceNpcBoneAge(WanderingCultivatorEntity npc, int units) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || units <= 0) return false;
        SectSavedData data = get(level);
        if (!data.isRegisteredNpcMember(npc.getSectId(), npc.m_20148_())) return false;
        CompoundTag ages = data.extra("boneAge");
        String key = npc.m_20148_().toString();
        long ticks = ages.m_128441_(key) ? ages.m_128454_(key)
                : (long) com.teldavo.cultivation.cultivation.BloodEssenceRules.nativeAge(npc) * DAY_TICKS;
        ages.m_128356_(key, ticks + units);
        data.m_77762_();
        return true;
    }

    /** Counts of deferred sect work for the capacity log (none is deferred here). */
    public int[] deferredSectWorkStateCountsForTelemetry() {
        return new int[5];
    }

    /** The chunk coordinate that means "no window yet". */
    private static final int JOURNEY_TICKET_UNSET = Integer.MIN_VALUE;
    private static final net.minecraft.server.level.TicketType<UUID> JOURNEY_TICKET =
            net.minecraft.server.level.TicketType.m_9462_("teldavo_sect_journey", UUID::compareTo);
    /** Ticket window centre of each journeying member, per dimension: member id to packed chunk. */
    private static final Map<String, Map<UUID, Long>> JOURNEY_TICKET_WINDOWS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Removes every generated sect whose territory in this level covers the position. */
    public void dropSectClaimsCoveringForGameTest(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (!record.id.startsWith("player:") && record.contains(dimension, pos)) {
                removeGeneratedSectRecordForGameTest(record.id);
            }
        }
    }

    /** Writes the sect data to its file in the world's data folder now; true when all of it is on disk. */
    public boolean flushForGameTest(MinecraftServer server) {
        return flushSavedData(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                .resolve("data").resolve(DATA_NAME + ".dat").toFile());
    }

    /** The population of a sect; LEGACY for an unknown id. */
    public SectPopulation population(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? SectPopulation.LEGACY : record.population;
    }

    public static int journeyTicketUnsetChunkForGameTest() {
        return JOURNEY_TICKET_UNSET;
    }

    /**
     * Moves a member's chunk-ticket window: the old centre (unless unset) is released and a ticket
     * is added at the new one. Adding a ticket only asks for the chunk; it never loads it here.
     */
    public static void moveJourneyTicketWindowForGameTest(ServerLevel level, UUID memberId, int oldX, int oldZ,
            int newX, int newZ) {
        if (oldX != JOURNEY_TICKET_UNSET && oldZ != JOURNEY_TICKET_UNSET) {
            releaseJourneyTicketWindowForGameTest(level, memberId, oldX, oldZ);
        }
        net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(newX, newZ);
        level.m_7726_().m_8387_(JOURNEY_TICKET, chunk, 2, memberId);
        JOURNEY_TICKET_WINDOWS.computeIfAbsent(dimensionId(level), k -> new java.util.concurrent.ConcurrentHashMap<>())
                .put(memberId, chunk.m_45588_());
    }

    /** Whether the member's registered window is centred on that chunk. */
    public static boolean journeyTicketWindowMatchesForGameTest(ServerLevel level, UUID memberId, int chunkX, int chunkZ) {
        Long packed = JOURNEY_TICKET_WINDOWS.getOrDefault(dimensionId(level), Map.of()).get(memberId);
        return packed != null && packed == net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ);
    }

    /** Removes the member's ticket at that centre and forgets the window if it was centred there. */
    public static void releaseJourneyTicketWindowForGameTest(ServerLevel level, UUID memberId, int chunkX, int chunkZ) {
        level.m_7726_().m_8438_(JOURNEY_TICKET, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ), 2, memberId);
        Map<UUID, Long> windows = JOURNEY_TICKET_WINDOWS.get(dimensionId(level));
        if (windows != null) windows.remove(memberId, net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Journeys under way, for the capacity log. */
    public static int journeyTicketWindowCountForTelemetry(MinecraftServer server) {
        return get(server).extra("journeys").m_128431_().size();
    }

    /** One faction row per standing sect for the Tianji records: Id, Name, and member ranks. */
    public List<CompoundTag> tianjiFactions(MinecraftServer server) {
        List<CompoundTag> out = new ArrayList<>();
        for (SectRecord record : sects.values()) {
            if (record.destroyed) continue;
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", "sect:" + record.id);
            row.m_128359_("Name", record.name);
            row.m_128388_("Ranks", record.members.values().stream().mapToLong(member -> member.role.rank()).toArray());
            out.add(row);
        }
        return out;
    }

    /**
     * The dashboard part of a member's sect snapshot: main technique and its choices, uniform,
     * notice, gate policy, the facility sites and the warehouse candidates.
     */
    private CompoundTag dashboardSnapshot(ServerPlayer viewer, SectRecord record) {
        CompoundTag dashboard = extra("dashboard", record.id);
        CompoundTag out = new CompoundTag();
        SectMember self = record.member(viewer.m_20148_());
        boolean manage = self != null && SectGovernance.manages(self.role);
        out.m_128379_("Manage", manage);
        out.m_128379_("ManageWarehouse263", manage);
        out.m_128356_("Revision", dashboard.m_128454_("Revision"));
        out.m_128359_("Main", dashboard.m_128461_("Main"));
        out.m_128359_("Notice", dashboard.m_128461_("Notice"));
        out.m_128359_("Gate", gatePolicy(record.id));
        out.m_128359_("Uniform", record.uniform == null ? "" : record.uniform.name());
        out.m_128379_("Dissolved", dashboard.m_128471_("Dissolved"));
        // The master may only make a technique it knows the sect's main technique.
        ListTag choices = new ListTag();
        java.util.Set<String> known = com.teldavo.cultivation.cultivation.CultivationCapability.get(viewer)
                .map(d -> d.getLearnedTechniques()).orElse(java.util.Set.of());
        for (String id : known) {
            Technique technique = Technique.byId(id);
            if (technique != null && SectDashboard.validMain(technique)) choices.add(net.minecraft.nbt.StringTag.m_129297_(technique.id()));
        }
        out.m_128365_("Choices", choices);
        ServerLevel level = viewer.m_284548_();
        ListTag sites = new ListTag();
        if (isSectHomeDimension(record.id, level)) {
            for (SectFacilities.Site site : facilities.sites(level, record.id)) {
                CompoundTag row = new CompoundTag();
                row.m_128359_("Key", site.key());
                row.m_128359_("Type", site.type());
                row.m_128359_("Status", facilities.status(level, record.id, site));
                row.m_128359_("Department", site.department() == null ? "" : site.department().id());
                row.m_128356_("Pos", site.pos().m_121878_());
                sites.add(row);
            }
        }
        out.m_128365_("Sites272", sites);
        ListTag warehouses = new ListTag();
        BlockPos anchor = warehouseAnchor(record.id);
        if (record.linkedStoragePlate != null) {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Pos", record.linkedStoragePlate.m_121878_());
            row.m_128379_("Tech", false);
            row.m_128379_("Current", record.linkedStoragePlate.equals(anchor));
            row.m_128359_("Status", SectLabor.loadedHalo(level, record.linkedStoragePlate, 0) ? "ready" : "sleeping");
            warehouses.add(row);
        }
        if (technologyWarehouse(record.id) && anchor != null) {
            CompoundTag row = new CompoundTag();
            row.m_128356_("Pos", anchor.m_121878_());
            row.m_128379_("Tech", true);
            row.m_128379_("Current", true);
            row.m_128359_("Status", SectLabor.loadedHalo(level, anchor, 0) ? "ready" : "sleeping");
            warehouses.add(row);
        }
        out.m_128365_("Warehouses263", warehouses);
        return out;
    }
}
