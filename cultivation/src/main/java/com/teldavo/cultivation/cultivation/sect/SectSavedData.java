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
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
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
    public static final int MAX_EVENTS = 128;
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
    public final TowerClaims274 towerClaims = new TowerClaims274(this);
    /** 玩家对门人下达的号令。 */
    public final SectMemberOrders memberOrders = new SectMemberOrders(this);
    /** 传功堂授课。 */
    public final SectTraining training = new SectTraining(this);
    /** 护山大阵的值守。 */
    public final SectArrayGuard274 arrayGuard = new SectArrayGuard274(this);
    /** 门人试塔。 */
    public final SectTowerTrial towerTrial = new SectTowerTrial(this);
    /** 宗门切磋与比斗。 */
    public final SectDuel duel = new SectDuel(this);
    /** 园圃照料。 */
    public final SectGardenCare gardenCare = new SectGardenCare(this);
    /** 库房兑换。 */
    public final SectTreasuryExchange treasuryExchange = new SectTreasuryExchange(this);
    /** 门人登塔。 */
    public final SectTowerClimb274 towerClimb = new SectTowerClimb274(this);
    /** 擂台账本。 */
    public final ArenaLedger arenaLedger = new ArenaLedger(this);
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
        FORBIDDEN,
        /** Spirit stones are sold for contribution only, never paid for with spirit stones. */
        SPIRIT_STONE_MERCHANDISE_REQUIRES_CONTRIBUTION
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
        /** The member's office term: a new one whenever his sect or role changes. */
        SectOfficeToken275.Receipt officeReceipt = new SectOfficeToken275.Receipt();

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
            tag.m_128365_(SectOfficeToken275.KEY, officeReceipt.save());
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
            member.officeReceipt = SectOfficeToken275.Receipt.load(tag, member.role);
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
        /**
         * The generated protection array's slots claimed for this sect, in claim order: the n-th
         * claim takes the n-th {@link ArrayReplacement}.
         */
        final List<BlockPos> arrayClaims = new ArrayList<>();
        /** Whether the sect was born with a natural-tier (HIGH) array; legacy records (no key) are IMMORTAL. */
        boolean birthArrayHigh;
        /** Why each enemy became one, as bits (see {@link #HOSTILITY_SOURCE_ARRAY_SABOTAGE}). */
        final Map<UUID, Integer> hostilityProvenance = new LinkedHashMap<>();
        /** The deterministic spawns (by claim id) this sect has already made, so a replay never spawns twice. */
        final java.util.Set<String> spawnClaims = new java.util.LinkedHashSet<>();
        /** Which version of the array-radius fit the radius follows (0: a legacy radius never fitted). */
        int arrayRadiusFitVersion;
        /** Whether the radius follows the registered buildings (refitted when they change). */
        boolean arrayRadiusTracksBuildings;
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
        /** Version of the generated cultivation profile the sect's members were given (0 = none). */
        public int generatedCultivationProfileVersion;
        /** A generated sect keeps its master seat for the worldgen master until that master registers. */
        public boolean initialGeneratedMasterPending;
        /** Below {@link #MOVEMENT_SAFETY_SCHEMA_VERSION}: saved before guards' falls were made safe. */
        int movementSafetySchemaVersion = MOVEMENT_SAFETY_SCHEMA_VERSION;
        /** Loaded from a save written before profiles: its weak leaders are raised to their floors on load. */
        boolean profileMigrationDue;
        /** Open defense incidents, one per attacker (attacker UUID string to incident). */
        final CompoundTag defenseIncidents = new CompoundTag();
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
            if (!arrayClaims.isEmpty()) {
                tag.m_128388_("arrayReplacements", arrayClaims.stream().mapToLong(BlockPos::m_121878_).toArray());
            }
            tag.m_128379_("birthArrayHigh277", birthArrayHigh);
            if (!hostilityProvenance.isEmpty()) {
                ListTag provenanceRows = new ListTag();
                for (Map.Entry<UUID, Integer> e : hostilityProvenance.entrySet()) {
                    CompoundTag row = new CompoundTag();
                    row.m_128362_("id", e.getKey());
                    row.m_128405_("sources", e.getValue());
                    provenanceRows.add(row);
                }
                tag.m_128365_("enemyHostilityProvenance", provenanceRows);
            }
            if (!spawnClaims.isEmpty()) {
                ListTag claimRows = new ListTag();
                for (String claim : spawnClaims) claimRows.add(net.minecraft.nbt.StringTag.m_129297_(claim));
                tag.m_128365_("spawnClaims", claimRows);
            }
            if (arrayRadiusFitVersion > 0) tag.m_128405_("generatedArrayRadiusFitVersion", arrayRadiusFitVersion);
            if (arrayRadiusTracksBuildings) tag.m_128379_("generatedArrayRadiusTracksRegisteredBuildings", true);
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
            tag.m_128405_("generatedCultivationProfileVersion", generatedCultivationProfileVersion);
            tag.m_128379_("initialGeneratedMasterPending", initialGeneratedMasterPending);
            tag.m_128405_("movementSafetySchemaVersion", movementSafetySchemaVersion);
            ListTag incidentList = new ListTag();
            for (String attacker : defenseIncidents.m_128431_()) {
                CompoundTag row = defenseIncidents.m_128469_(attacker).m_6426_();
                row.m_128362_("attacker", UUID.fromString(attacker));
                row.m_128405_("schema", DEFENSE_INCIDENT_SCHEMA);
                incidentList.add(row);
            }
            tag.m_128365_("defenseIncidents", incidentList);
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
            tag.m_128405_("treasuryVirtualSchemaVersion", 3);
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
            if (tag.m_128441_("arrayReplacements")) {
                for (long packed : tag.m_128467_("arrayReplacements")) {
                    record.arrayClaims.add(BlockPos.m_122022_(packed));
                }
            }
            record.birthArrayHigh = tag.m_128471_("birthArrayHigh277");
            ListTag provenanceRows = tag.m_128437_("enemyHostilityProvenance", 10);
            for (int i = 0; i < provenanceRows.size(); i++) {
                CompoundTag row = provenanceRows.m_128728_(i);
                if (row.m_128403_("id")) record.hostilityProvenance.put(row.m_128342_("id"), row.m_128451_("sources"));
            }
            ListTag claimRows = tag.m_128437_("spawnClaims", 8);
            for (int i = 0; i < claimRows.size(); i++) record.spawnClaims.add(claimRows.m_128778_(i));
            record.arrayRadiusFitVersion = tag.m_128451_("generatedArrayRadiusFitVersion");
            record.arrayRadiusTracksBuildings = tag.m_128471_("generatedArrayRadiusTracksRegisteredBuildings");
            record.corePos = tag.m_128441_("corePos") ? BlockPos.m_122022_(tag.m_128454_("corePos")) : null;
            record.seed = tag.m_128454_("seed");
            record.population = SectPopulation.load(tag.m_128461_("population"));
            record.alignment = alignmentById(tag.m_128461_("alignment"));
            record.morality = tag.m_128451_("morality");
            record.createdGameTime = tag.m_128454_("createdGameTime");
            record.destroyed = tag.m_128471_("destroyed");
            record.interacted = tag.m_128471_("interacted");
            record.generatedCultivationProfileVersion = tag.m_128451_("generatedCultivationProfileVersion");
            record.initialGeneratedMasterPending = tag.m_128471_("initialGeneratedMasterPending");
            record.movementSafetySchemaVersion = tag.m_128451_("movementSafetySchemaVersion");
            record.profileMigrationDue = !tag.m_128441_("generatedCultivationProfileVersion") && !id.startsWith("player:");
            ListTag incidentList = tag.m_128437_("defenseIncidents", Tag.TAG_COMPOUND);
            for (int i = 0; i < incidentList.size(); i++) {
                CompoundTag row = incidentList.m_128728_(i).m_6426_();
                // An incident of an older schema (the whole-roster rally) is dropped, not restored.
                if (!row.m_128403_("attacker") || row.m_128451_("schema") < DEFENSE_INCIDENT_SCHEMA) continue;
                UUID attacker = row.m_128342_("attacker");
                row.m_128473_("attacker");
                row.m_128473_("schema");
                record.defenseIncidents.m_128365_(attacker.toString(), row);
            }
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
        data.migrateGeneratedProfiles();
        // Old rosters: disciples saved without a mentor are tied to their nearest elder.
        for (SectRecord record : data.sects.values()) {
            for (SectMember member : record.members.values()) data.assignNearestMentor(record, member);
        }
        return data;
    }

    /** 在服务器线程上拍下完整的 NBT 映像；写盘线程只读这份副本。 */
    @Override
    protected Snapshot captureSaveSnapshot() {
        CompoundTag image = m_7176_(new CompoundTag());
        // Death receipts applied in this image become proven once the image is on disk.
        List<String> provisional = new ArrayList<>();
        CompoundTag proofs = extra("deathReceipts");
        for (String key : proofs.m_128431_()) if (!proofs.m_128469_(key).m_128471_("Durable")) provisional.add(key);
        return new Snapshot(() -> image, () -> {
            CompoundTag live = extra("deathReceipts");
            for (String key : provisional) if (live.m_128441_(key)) live.m_128469_(key).m_128379_("Durable", true);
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
        towerClaims.load(tag.m_128469_("towerClaims274"));
        memberOrders.load(tag.m_128469_("memberOrders"));
        training.load(tag.m_128469_("training"));
        arrayGuard.load(tag.m_128469_("arrayGuard274"));
        loadDeferredSectWork(tag);
        towerTrial.load(tag.m_128469_("towerTrial"));
        duel.load(tag.m_128469_("duel"));
        gardenCare.load(tag.m_128469_("gardenCare"));
        treasuryExchange.load(tag.m_128469_("treasuryExchange"));
        towerClimb.load(tag.m_128469_("towerClimb274"));
        arenaLedger.load(tag.m_128469_("arena274"));
        workshopOrders.load(tag.m_128469_("workshopOrders"));
        extra = tag.m_128469_("extra").m_6426_();
        ListTag placedKeys = tag.m_128437_("journeyPlayerPlacedBlockKeys", Tag.TAG_STRING);
        for (int i = 0; i < placedKeys.size(); i++) extra("placedBlocks").m_128379_(placedKeys.m_128778_(i), true);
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
        tag.m_128365_("towerClaims274", towerClaims.save());
        tag.m_128365_("memberOrders", memberOrders.save());
        tag.m_128365_("training", training.save());
        tag.m_128365_("arrayGuard274", arrayGuard.save());
        saveDeferredSectWork(tag);
        tag.m_128365_("towerTrial", towerTrial.save());
        tag.m_128365_("duel", duel.save());
        tag.m_128365_("gardenCare", gardenCare.save());
        tag.m_128365_("treasuryExchange", treasuryExchange.save());
        tag.m_128365_("towerClimb274", towerClimb.save());
        tag.m_128365_("arena274", arenaLedger.save());
        tag.m_128365_("workshopOrders", workshopOrders.save());
        tag.m_128365_("extra", extra.m_6426_());
        ListTag placedKeys = new ListTag();
        for (String key : extra("placedBlocks").m_128431_()) placedKeys.add(net.minecraft.nbt.StringTag.m_129297_(key));
        tag.m_128365_("journeyPlayerPlacedBlockKeys", placedKeys);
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
    public List<String> liveSectIds() {
        List<String> ids = new ArrayList<>();
        for (SectRecord record : sects.values()) {
            if (!record.destroyed) {
                ids.add(record.id);
            }
        }
        return ids;
    }

    /** 宗门名；未知 id 为空串。 */
    public String sectNameOf(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? "" : record.name;
    }

    /** 宗门所在维度 id；未知 id 为空串。 */
    public String sectDimension(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null || record.dimension == null ? "" : record.dimension;
    }

    public int sectRadius(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? 0 : record.radius;
    }

    /** 宗门中心；未知 id 为 null。 */
    public BlockPos sectCenterFor(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.center;
    }

    public boolean sectHasProtectionArray(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record != null && record.hasProtectionArray;
    }

    /** 护宗大阵核心；宗门没有大阵或未登记核心时为 null。 */
    public BlockPos protectionCore(String sectId) {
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
    public boolean playerLed(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember master = record == null ? null : record.master();
        return master != null && master.player;
    }

    /** 在册 NPC 成员数。 */
    public int livingNpcCount(String sectId) {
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
    public List<String> sectsContaining(ServerLevel level, BlockPos pos) {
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
        // Arrays generated now go through the natural-tier processor (overworld only): HIGH parts.
        record.birthArrayHigh = hasProtectionArray && level != null
                && level.m_46472_().equals(net.minecraft.world.level.Level.f_46428_);
        // A sect made now plans its radius from its buildings, and keeps following them.
        record.arrayRadiusFitVersion = GeneratedSectArrayRadiusRules.SCHEMA_VERSION;
        record.arrayRadiusTracksBuildings = true;
        record.seed = seed;
        record.population = SectPopulation.choose(seed);
        record.createdGameTime = level == null ? 0L : level.m_46467_();
        record.reputation.founded();
        if (!id.startsWith("player:")) {
            record.generatedCultivationProfileVersion = GENERATED_PROFILE_VERSION;
            record.initialGeneratedMasterPending = true;
        }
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
        // A legacy radius that was never fitted is kept until the fit recalibrates it, so a
        // worldgen replay cannot bypass the incomplete-geometry guard.
        if (radius > 0 && record.arrayRadiusFitVersion >= GeneratedSectArrayRadiusRules.SCHEMA_VERSION) {
            record.radius = radius;
        }
        m_77762_();
    }

    /** 以核心位置找宗门，只看该维度的记录。 */
    public SectRecord findGeneratedSectByCore(ServerLevel level, BlockPos corePos) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            // Only a generated sect with a protection array has an array core to be found by.
            if (corePos != null && corePos.equals(record.corePos) && dimension.equals(record.dimension)
                    && record.hasProtectionArray) {
                return record;
            }
        }
        return null;
    }

    /** 以核心位置找宗门，不看维度。 */
    public SectRecord findGeneratedSectByCore(BlockPos corePos) {
        SectRecord found = null;
        for (SectRecord record : sects.values()) {
            if (corePos != null && corePos.equals(record.corePos)) {
                // Two sects with a core here (in different levels) cannot be told apart: none is found.
                if (found != null) return null;
                found = record;
            }
        }
        return found;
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
    public BlockPos linkedStoragePlateOf(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? null : record.linkedStoragePlate;
    }

    /** 以储物阵盘位置找所属宗门（只看该维度）；没有时为 null。 */
    public String treasurySectIdForLinkedStoragePlate(ServerLevel level, BlockPos plate) {
        String dimension = dimensionId(level);
        String linked = null;
        for (SectRecord record : sects.values()) {
            if (plate != null && plate.equals(record.linkedStoragePlate) && dimension.equals(record.dimension)) {
                // A plate that two sects claim belongs to neither.
                if (linked != null) return null;
                linked = record.id;
            }
        }
        return linked;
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
        boolean joined = join(player.m_20148_(), nameOf(player), true, sectId, role, mentorId, player) != null;
        if (joined && player instanceof ServerPlayer serverPlayer) issuePersonalToken(serverPlayer, sectId);
        // The player's visible sect id, name and title follow the roster.
        if (joined) com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                .ifPresent(d -> d.setSectDisplay(sectId, sects.get(sectId).name, roleOf(player).id()));
        return joined;
    }

    /** 登记一名 NPC 成员；规则同 {@link #joinPlayer(Player, String, SectRole, UUID)}。 */
    public boolean registerNpcMember(Entity npc, String sectId, SectRole role, BlockPos post,
                                     SectHall hall, UUID mentorId, BlockPos corePos) {
        if (npc == null || rosterLifeState(sectId, npc.m_20148_()) == NpcRosterLifeState.DECEASED) {
            return false;
        }
        SectMember member = join(npc.m_20148_(), nameOf(npc), false, sectId, role, mentorId, npc);
        if (member == null) {
            return false;
        }
        member.post = post;
        member.hall = hall;
        member.corePos = corePos;
        assignNearestMentor(sects.get(sectId), member);
        if (npc instanceof WanderingCultivatorEntity body) {
            // The roster keeps the body's cultivation exactly as it was born (no reroll).
            CompoundTag row = lifeRow(sectId, body.m_20148_());
            if (row != null) {
                row.m_128473_("BodySynced");
                adoptBodyCultivation(row, body);
            }
        }
        SectRecord record = sects.get(sectId);
        if (record != null) initialMasterPending(record);
        return true;
    }

    /**
     * A disciple (outer to direct) without a mentor is taken by the nearest elder or grand elder of
     * the sect, by their posts; without one he stays unmentored.
     */
    private void assignNearestMentor(SectRecord record, SectMember member) {
        if (record == null || member.mentorId != null || member.post == null
                || member.role.rank() < SectRole.OUTER_DISCIPLE.rank() || member.role.rank() > SectRole.DIRECT_DISCIPLE.rank()) {
            return;
        }
        SectMember best = null;
        for (SectMember elder : record.members.values()) {
            if (elder.player || elder.post == null || elder.role != SectRole.ELDER && elder.role != SectRole.GRAND_ELDER
                    || memberSoulStateForGameTest(record.id, elder.id)) continue;
            if (best == null || elder.post.m_123331_(member.post) < best.post.m_123331_(member.post)) best = elder;
        }
        if (best != null) {
            member.mentorId = best.id;
            m_77762_();
        }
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
            // Only a real recruitment is logged: a player joining, or an NPC brought in by a recruiter.
            if (player || mentorId != null) addEvent(record, SectEventType.RECRUITMENT, now, id, name);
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
        observeOffice(sectId, member);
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
        // The leaver's open postings are withdrawn: the escrow goes back into its inventory, what does not fit waits in its mail.
        for (String taskId : new ArrayList<>(tasks(current).m_128431_())) {
            CompoundTag task = tasks(current).m_128469_(taskId);
            if (!"player".equals(task.m_128461_("Source")) || !task.m_128403_("Poster") || !task.m_128342_("Poster").equals(id)
                    || task.m_128403_("NpcWorker")) continue;
            ItemStack reward = ItemStack.m_41712_(task.m_128469_("Reward"));
            player.m_150109_().m_36054_(reward);
            task.m_128365_("Reward", reward.m_41739_(new CompoundTag()));
            refund(current, task, "cancelled");
        }
        // Its permanent tokens to the sect's core (in the sect's home level) are taken back.
        ServerLevel home = player.m_20194_() == null ? null : homeLevel(player.m_20194_(), record);
        for (int slot = 0; record.corePos != null && slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (com.teldavo.cultivation.item.SectTokenItem.isLinkedToCore(stack, home != null ? home : player.m_9236_(), record.corePos)
                    && !com.teldavo.cultivation.item.SectTokenItem.isTemporaryLinked(stack)) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        }
        extra("personalTokens", current).m_128473_(id.toString());
        removeMember(id);
        addEvent(record, SectEventType.LEAVE, gameTime(player), id, member.name);
        com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                .ifPresent(com.teldavo.cultivation.cultivation.CultivationData::clearSectDisplay);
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
        observeOffice(sectId, member);
        m_77762_();
        return true;
    }

    /** The member's receipt observes his sect and role: a change starts a new office term. */
    private void observeOffice(String sectId, SectMember member) {
        if (member != null && member.officeReceipt.observe(sectId, member.role)) m_77762_();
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

    /**
     * 实体所在的宗门 id；不在任何宗门时为 null。先查名册；名册上没有时，玩家看其修炼数据里的宗门，
     * 游方修士看它自己记下的宗门（没有名册行的成员也算）。
     */
    public String sectIdOf(Entity entity) {
        if (entity == null) {
            return null;
        }
        String sectId = memberIndex.get(entity.m_20148_());
        if (sectId != null) {
            return sectId;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            sectId = npc.getSectId();
        } else if (entity instanceof Player player) {
            com.teldavo.cultivation.cultivation.CultivationData cultivation =
                    com.teldavo.cultivation.cultivation.CultivationCapability.get(player).orElse(null);
            sectId = cultivation == null ? null : cultivation.getSectId();
        }
        return sectId == null || sectId.isEmpty() ? null : sectId;
    }

    /** 名册上该 UUID 所在的宗门 id；不在册时为 null。 */
    public String sectIdOf(UUID id) {
        return id == null ? null : memberIndex.get(id);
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
    public SectRole memberRole(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? SectRole.NONE : member.role;
    }

    /** 成员名；不在册为空串。 */
    public String memberName(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null ? "" : member.name;
    }

    /** 实体登记所在的宗门 id；不在册为 null。 */
    public String registeredSect(Entity entity) {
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
        return liveSectIds();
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
    public java.util.Set<String> allSectIdsForGameTest() {
        return new java.util.LinkedHashSet<>(sects.keySet());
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
        sect.enemies.put(enemy.m_20148_(),
                new EnemyMark(sabotage ? "sabotage" : "hostile", level == null ? 0L : level.m_46467_()));
        if (retaliateRole != null && retaliateRole != SectRole.NONE) {
            sect.enemyRetaliationRoles.put(enemy.m_20148_(), retaliateRole);
            // The loaded members of that role near the enemy turn on it.
            if (level != null && enemy instanceof net.minecraft.world.entity.LivingEntity living) {
                for (WanderingCultivatorEntity npc : level.m_6443_(WanderingCultivatorEntity.class, living.m_20191_().m_82400_(32.0D),
                        npc -> npc.m_6084_() && sect.id.equals(npc.getSectId()) && npc.getSectRole() == retaliateRole)) {
                    npc.m_6710_(living);
                }
            }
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
        if (!dead.player) {
            // The slain member stays on the roster as a soul row, with its obituary.
            recordObituaryForGameTest(sectId, dead.id, now, "slain", nameOf(killer));
            markMemberSoul(sectId, dead.id);
            if (level != null && killer instanceof ServerPlayer player && victim instanceof WanderingCultivatorEntity npc) {
                handleSectMemberEmergency(level, npc, player, true);
            }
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
        // Opening the popup is first contact with the sect.
        if (record != null && viewer != null && viewer.m_9236_() instanceof ServerLevel level) markSectInteractedForGameTest(level, record.id, now);
        else if (record != null) markSectInteractedForGameTest(record.id, now);
        tag.m_128379_("hasSect", record != null);
        // An outsider may ask to join; a same-sect servant without a mentor may ask an elder.
        tag.m_128379_("canJoin", record != null && !record.destroyed && viewer != null
                && !record.enemies.containsKey(viewer.m_20148_())
                && (viewerMember == null || viewerMember.role == SectRole.SERVANT && viewerMember.mentorId == null
                        && npc != null && roleIn(record.id, npc.m_20148_()).rank() >= SectRole.ELDER.rank()));
        // The NPC the screen was opened on, which its join and issuer-bound task actions name.
        if (npc != null) tag.m_128405_("targetEntityId", npc.m_19879_());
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
            row.m_128379_("soulState", memberSoulStateForGameTest(record.id, member.id));
            row.m_128405_("contribution", member.contribution);
            row.m_128359_("hallId", member.hall == null ? "" : member.hall.id());
            if (member.mentorId != null) {
                row.m_128362_("mentorId", member.mentorId);
            }
            // An online player's row shows his panel's bone age (whole years) and his real lifespan cap.
            ServerPlayer online = !member.player || viewer == null ? null
                    : viewer.m_20148_().equals(member.id) ? viewer : viewer.m_20194_().m_6846_().m_11259_(member.id);
            com.teldavo.cultivation.cultivation.CultivationData life = online == null ? null
                    : com.teldavo.cultivation.cultivation.CultivationCapability.get(online).orElse(null);
            if (life != null) {
                row.m_128347_("ageDays", com.teldavo.cultivation.cultivation.LifespanHelper.displayBoneAge(life));
                row.m_128405_("lifespanDays", com.teldavo.cultivation.cultivation.LifespanHelper.lifespanCap(life));
            }
            members.add(row);
        }
        // The fallen stay on the organisation tree while their card is shown there.
        CompoundTag obituaries = extra("obituaries", record.id);
        for (String key : obituaries.m_128431_()) {
            CompoundTag obituary = obituaries.m_128469_(key);
            UUID deadId = obituaryUuid(key);
            if (deadId == null || record.members.containsKey(deadId) || !obituary.m_128471_("Tree")) continue;
            members.add(obituaryRow(deadId, obituary));
        }
        tag.m_128365_("members", members);
        // One row for each of the five halls (the others are departments' halls, shown in their
        // rows), vacant ones included: its members and its chief.
        ListTag halls = new ListTag();
        CompoundTag chiefs = extra("hallChiefs", record.id);
        for (SectHall hall : List.of(SectHall.RECRUITMENT, SectHall.CONSTRUCTION, SectHall.EXTERNAL_AFFAIRS,
                SectHall.PATROL, SectHall.STUDY)) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("hallId", hall.id());
            row.m_128405_("members", (int) record.members.values().stream().filter(member -> member.hall == hall).count());
            SectMember chief = chiefs.m_128403_(hall.id()) ? record.member(chiefs.m_128342_(hall.id())) : null;
            row.m_128359_("chiefName", chief == null ? "" : chief.name);
            row.m_128359_("chiefRole", chief == null ? SectRole.NONE.id() : chief.role.id());
            halls.add(row);
        }
        tag.m_128365_("halls", halls);
        tag.m_128405_("livingMemberCount", (int) record.members.keySet().stream().filter(id -> !memberSoulStateForGameTest(record.id, id)).count());
        ListTag events = new ListTag();
        for (SectEvent event : record.events) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("type", event.type().id());
            row.m_128359_("category", eventCategory(event.type()));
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
        // The memorial keeps every obituary, whether or not its card is still shown.
        java.util.Set<UUID> remembered = new java.util.HashSet<>();
        for (MemorialEntry entry : record.memorial) remembered.add(entry.id());
        for (String key : obituaries.m_128431_()) {
            UUID deadId = obituaryUuid(key);
            if (deadId == null || record.members.containsKey(deadId) || !remembered.add(deadId)) continue;
            memorial.add(obituaryRow(deadId, obituaries.m_128469_(key)));
        }
        tag.m_128365_("memorial", memorial);
        tag.m_128405_("memorialCount", memorial.size());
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
        // The treasury's responders turn on the thief.
        for (WanderingCultivatorEntity responder : treasuryResponders(level, record)) responder.respondToTreasuryTheft(player);
        m_77762_();
        return true;
    }

    /** A thief this far (horizontally) from the treasury pavilion, or the sect's centre without one, is let go. */
    private static final double TREASURY_RELEASE_DISTANCE = 24.0D;

    /**
     * The loaded responders of the sect's treasury: the guards on its door posts and one treasury
     * elder, the elder housed in the treasury pavilion (post inside it; the one nearest its centre,
     * chosen) before the Treasury Hall's own elder (the first found).
     */
    private List<WanderingCultivatorEntity> treasuryResponders(ServerLevel level, SectRecord record) {
        List<WanderingCultivatorEntity> responders = new ArrayList<>();
        if (level == null) return responders;
        SectBuilding pavilion = treasuryBuilding(record);
        UUID natural = null;
        double nearest = Double.MAX_VALUE;
        UUID formal = null;
        for (SectMember member : record.members.values()) {
            if (member.player) continue;
            if (isTreasuryDoorPostAssigneeForGameTest(record.id, member.id)
                    && level.m_8791_(member.id) instanceof WanderingCultivatorEntity guard) responders.add(guard);
            if ((member.role == SectRole.ELDER || member.role == SectRole.GRAND_ELDER) && pavilion != null && pavilion.contains(member.post)) {
                double distance = Math.hypot(member.post.m_123341_() + 0.5D - pavilion.origin().m_123341_() - pavilion.width() / 2.0D,
                        member.post.m_123343_() + 0.5D - pavilion.origin().m_123343_() - pavilion.depth() / 2.0D);
                if (distance < nearest) {
                    nearest = distance;
                    natural = member.id;
                }
            }
            if (formal == null && isTreasuryElder(record.id, member.id)) formal = member.id;
        }
        UUID elder = natural != null ? natural : formal;
        if (elder != null && level.m_8791_(elder) instanceof WanderingCultivatorEntity body) responders.add(body);
        return responders;
    }

    /** A thief beyond the release line of the treasury is let go: the mark and the responders' aggression end. */
    private boolean releaseTreasuryThieves(ServerLevel level, SectRecord record) {
        if (record.treasuryThieves.isEmpty() || !dimensionId(level).equals(record.dimension)) return false;
        SectBuilding pavilion = treasuryBuilding(record);
        double x = pavilion != null ? pavilion.origin().m_123341_() + pavilion.width() / 2.0D : record.center.m_123341_() + 0.5D;
        double z = pavilion != null ? pavilion.origin().m_123343_() + pavilion.depth() / 2.0D : record.center.m_123343_() + 0.5D;
        boolean changed = false;
        List<WanderingCultivatorEntity> responders = treasuryResponders(level, record);
        for (UUID id : new ArrayList<>(record.treasuryThieves)) {
            // The thief as the level knows him, else as his responders do (the one they target or were hurt by).
            Entity thief = level.m_46003_(id);
            for (WanderingCultivatorEntity responder : responders) {
                if (thief == null && responder.m_5448_() != null && id.equals(responder.m_5448_().m_20148_())) thief = responder.m_5448_();
                if (thief == null && responder.m_21188_() != null && id.equals(responder.m_21188_().m_20148_())) thief = responder.m_21188_();
            }
            if (thief == null || Math.hypot(thief.m_20185_() - x, thief.m_20189_() - z) <= TREASURY_RELEASE_DISTANCE) continue;
            record.treasuryThieves.remove(id);
            for (WanderingCultivatorEntity responder : responders) responder.endTreasuryTheftResponse(id);
            changed = true;
        }
        return changed;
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
        if (!member.player) addCorpseRecovery(record, member.id, dead.m_20183_(), now);
        if (now >= record.annihilationUntil && annihilationDue(record, now)) {
            record.annihilationUntil = now + DAY_TICKS;
        }
        if (crisisLevel(sectId, now) != SectCrisisLevel.NONE) recallSectJourneys(sectId, "sect_crisis", now);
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
            if (Math.floorDiv(entry.diedGameTime(), DAY_TICKS) == day
                    && entry.diedGameTime() >= extra("crisis", sectId).m_128454_("ClearedAt")) {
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
            return extra("rosterSoul").m_128471_(id.toString()) && extra("obituaries", sectId).m_128441_(id.toString())
                    ? NpcRosterLifeState.SOUL : NpcRosterLifeState.LIVING;
        }
        if (extra("obituaries", sectId).m_128441_(id.toString())) {
            return NpcRosterLifeState.DECEASED;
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

    public boolean duelManager(ServerPlayer player, String sectId) {
        return diplomaticManager(player, sectId);
    }

    public boolean facilityUpgrader(ServerPlayer player, String sectId) {
        return diplomaticManager(player, sectId);
    }

    /** A sect whose duels are arranged by its player master rather than by the NPC elders. */
    public boolean duelPlayerManaged(String sectId) {
        return sectId != null && playerLed(sectId);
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
    public boolean memberAway(String sectId, UUID id) {
        if (id == null) return false;
        CompoundTag trip = trade.trip(id);
        return (!trip.m_128456_() && trip.m_128471_("Parked")) || expedition.away(id) || towerTrial.away(id)
                || towerClimb.away(id);
    }

    public boolean hasExclusiveDuty(UUID id, WanderingCultivatorEntity body) {
        return SectExclusiveDuty274.busy(this, id, body);
    }

    public boolean expeditionBusy(UUID id) {
        return id != null && (expedition.busy(id) || journeys().m_128441_(id.toString()));
    }

    public boolean isMemberOnExpedition(String sectId, UUID id) {
        return isRegisteredMemberOfSect(sectId, id) && expeditionBusy(id);
    }

    /** The standing duty of a member (guard post, treasury elder ...), or null. */
    public SectDuty sectDuty(ServerLevel level, String sectId, UUID id) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember member = record == null ? null : record.member(id);
        if (member == null || member.player) return null;
        if (record.annihilationUntil > level.m_46467_()) return new SectDuty(SectDutyKind.ANNIHILATION_FLEE, annihilationRefuge(record, member));
        // Under high threat the guards pull back to the heart of the sect.
        if (member.role == SectRole.GUARD_DISCIPLE && crisisLevel(sectId, level.m_46467_()) == SectCrisisLevel.HIGH_THREAT) {
            return new SectDuty(SectDutyKind.HIGH_THREAT_WITHDRAWAL, record.corePos != null ? record.corePos : record.center);
        }
        if (isTreasuryElder(sectId, id)) return new SectDuty(SectDutyKind.TREASURY_ELDER, member.post);
        CompoundTag recovery = member.hall == SectHall.TREASURY ? oldestCorpseRecovery(sectId) : null;
        if (recovery != null) return new SectDuty(SectDutyKind.CORPSE_RECOVERY, BlockPos.m_122022_(recovery.m_128454_("Pos")));
        if (hasDurableGuardPost(sectId, id)) return new SectDuty(SectDutyKind.GUARD_POST, member.post);
        return null;
    }

    /** Blocks beyond the sect's radius that a survivor of its annihilation flees to. */
    private static final double ANNIHILATION_FLEE_MARGIN = 16.0D;
    /** The least distance from the sect's centre a survivor of its annihilation flees to. */
    private static final double ANNIHILATION_FLEE_MIN_DISTANCE = 64.0D;

    /**
     * Where a survivor of the sect's annihilation flees: away from the centre on the side of its
     * post (east when its post is the centre), past the sect's bounds (values chosen).
     */
    private static BlockPos annihilationRefuge(SectRecord record, SectMember member) {
        BlockPos from = member.post != null ? member.post : record.center;
        double dx = from.m_123341_() - record.center.m_123341_();
        double dz = from.m_123343_() - record.center.m_123343_();
        double length = Math.hypot(dx, dz);
        if (length < 1.0E-6D) {
            dx = 1.0D;
            dz = 0.0D;
            length = 1.0D;
        }
        double distance = Math.max(ANNIHILATION_FLEE_MIN_DISTANCE, record.radius + ANNIHILATION_FLEE_MARGIN);
        return BlockPos.m_274561_(record.center.m_123341_() + dx / length * distance, record.center.m_123342_(),
                record.center.m_123343_() + dz / length * distance);
    }

    /** A guard with a fixed post. */
    public boolean hasDurableGuardPost(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        if (member == null || member.player || member.role != SectRole.GUARD_DISCIPLE) return false;
        // Once the sect keeps a guard-post roster, only guards holding a post have a durable one.
        if (!guardPosts(sectId).m_128456_()) return postedGuards(sectId).contains(id);
        return member.post != null;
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
    public boolean isSectDissolved(String sectId) {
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

    /** Entering/using: outside a protected territory anyone; inside, the sect's own members and its guests. */
    public boolean territoryAllows(String dimension, BlockPos pos, Entity actor) {
        SectRecord record = owner(dimension, pos);
        if (record == null || record.destroyed || actor == null || !record.hasProtectionArray) return true;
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
    public boolean insideProtectedRange(ServerLevel level, String sectId, BlockPos pos) {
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

    /**
     * The warehouse as the shop shows it: the ledger warehouse, or with a technology warehouse its
     * live storage, one stack per kind of item (count may exceed a stack), as the digest reads it.
     */
    public List<ItemStack> treasuryVirtualSlots(ServerLevel level, String sectId) {
        if (!technologyWarehouse(sectId)) return treasuryVirtualSlots(sectId);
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
            if (mode == SectShopPaymentMode.SPIRIT_STONE && SectShopPricing.isSpiritStone(stack.m_41720_())) {
                return new SectShopTransactionResult(SectShopTransactionStatus.SPIRIT_STONE_MERCHANDISE_REQUIRES_CONTRIBUTION);
            }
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
        boolean changed = importUnreleasedTreasury(level, chunk);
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
        if (type.equals("construction")) return SectDepartmentType.CONSTRUCTION;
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
            if (trade.busy(id) || expeditionBusy(id) || welcome.busy(id) || diplomacy.ordered(id) || workSkills.needsRest(id)) continue;
            double distance = npc.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(core));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = npc;
            }
        }
        return best;
    }

    /** The facility sites of a sect: its registered buildings, and per reserved core its construction site, the building once complete. */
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
            if (kind == null) continue;
            BlockPos core = BlockPos.m_122022_(Long.parseLong(key));
            AABB bounds = SectConstructionPlan.get(kind).bounds(BlockPos.m_122022_(entry.m_128454_("Site")),
                    Direction.m_122407_(entry.m_128451_("Facing")));
            BlockPos origin = BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_);
            int width = (int) Math.round(bounds.f_82291_ - bounds.f_82288_), depth = (int) Math.round(bounds.f_82293_ - bounds.f_82290_);
            String type = entry.m_128471_("Complete") ? kind.building : "construction";
            SectDepartmentType department = departmentForBuilding(type);
            String siteKey = SectFacilities.constructionKey(core);
            out.add(new SectFacilities.Site(siteKey, type, origin, width, depth, core, department,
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

    /** The sect owning the mining marker at pos, or empty. */
    public String miningOwner(ServerLevel level, BlockPos pos) {
        String key = Long.toString(pos.m_121878_());
        String dimension = dimensionId(level);
        for (String sectId : sects.keySet()) {
            CompoundTag markers = miningMarkers(sectId);
            if (markers.m_128441_(key) && dimension.equals(markers.m_128461_(key))) return sectId;
        }
        return "";
    }

    /** The sect's mining marker positions. */
    public List<BlockPos> miningSites(String sectId) {
        List<BlockPos> out = new ArrayList<>();
        for (String key : miningMarkers(sectId).m_128431_()) out.add(BlockPos.m_122022_(Long.parseLong(key)));
        return out;
    }

    /** Counts one occurrence of a named sect activity (for the sect's records). */
    public void countSectActivity(String sectId, String activity) {
        if (sectId == null || activity == null) return;
        CompoundTag counts = extra("activity", sectId);
        counts.m_128356_(activity, counts.m_128454_(activity) + 1);
        m_77762_();
    }

    /** Pays a mining upgrade from the player's contribution. */
    public boolean payMiningUpgrade(ServerPlayer player, String sectId, int cost) {
        return facilityUpgrader(player, sectId) && chargeTreasuryExchange(sectId, player.m_20148_(), cost);
    }

    /** Repairs the toolbox link of a mining marker of the sect; false when it has no toolbox. */
    public boolean repairMiningHallToolbox(ServerLevel level, String sectId,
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
            // A sect is founded only in the dimensions SectDimensionRules allows.
            if (!SectDimensionRules.foundable(level.m_46472_())) return "denied";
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
        return sectId != null && sects.containsKey(sectId) && !isSectDestroyed(sectId) && !playerLed(sectId);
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
                observeOffice(won.id, member);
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
        if (sectId == null || !sects.containsKey(sectId) || isSectDestroyed(sectId) || isSectDissolved(sectId)) return false;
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
        // Qi Refining late is the disciple gate: below it an elder takes a newcomer only as a servant.
        boolean atGate = com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
                .map(d -> d.getRealm().ordinal() > Realm.QI_REFINING.ordinal()
                        || d.getRealm() == Realm.QI_REFINING && d.getSubStage().ordinal() >= SubStage.LATE.ordinal())
                .orElse(false);
        SectMember existing = record.member(player.m_20148_());
        if (existing != null) {
            if (existing.role == SectRole.SERVANT) {
                if (!atGate) return ElderJoinResult.REJECTED_GATE;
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
                if (!atGate) return joinPlayer(player, sectId, SectRole.SERVANT) ? ElderJoinResult.JOINED_SERVANT_GATE : ElderJoinResult.INVALID;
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
        if (!Objects.equals(previousSect, sectIdOf(target))) return "stale";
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
        /** The department worked for (same as {@link #department()}). */
        public SectDepartmentType type() {
            return department;
        }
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
            countSectActivity(npc.getSectId(), "ItemsDelivered272");
        }
    }

    /** Pays up to the outstanding value for delivered products; returns what was paid. */
    public int creditDeliveredWork(WanderingCultivatorEntity npc, ItemStack stack, int delivered, int outstanding) {
        int paid = Math.max(0, Math.min(outstanding, delivered));
        if (paid > 0 && !addMemberContribution(npc.getSectId(), npc.m_20148_(), paid)) return 0;
        return paid;
    }

    /** Pays a day's wage as contribution; returns the amount credited (0 when the member is gone). */
    public int creditWageContribution(WanderingCultivatorEntity npc, int wage) {
        return wage > 0 && addMemberContribution(npc.getSectId(), npc.m_20148_(), wage) ? wage : 0;
    }

    /** A finished craft at a furnace: the worker earns contribution by the experience it gave. */
    public void creditLaborCraft(String sectId, UUID worker, int experience, boolean alchemy) {
        if (worker == null || experience <= 0) return;
        addMemberContribution(sectId, worker, experience);
        countSectActivity(sectId, alchemy ? "PillsCrafted272" : "ItemsForged272");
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
    public int dissolvedDepartureRadius(String sectId) {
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

    public boolean gardenStaffed(String sectId, SectFacilities.Site site) {
        return site != null && gardenHasWorkers(sectId, site.key());
    }

    /** The best herbal work level among the garden's workers. */
    public int gardenBestSkill(String sectId, String siteKey) {
        int best = 0;
        for (UUID id : gardenWorkers(sectId, siteKey)) best = Math.max(best, workSkills.level(id, SectWorkSkills.Skill.HERBAL));
        return best;
    }

    /** Herb workers walk to fields within the sect's radius of its center. */
    public boolean herbalCommute(String sectId, BlockPos pos) {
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
            out.add(new SectHomeVisits.Resident(member.id, place, memberAway(sectId, member.id)));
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
    public List<WanderingCultivatorEntity> freeDutyMembers(ServerLevel level, String sectId, boolean guardsOnly) {
        List<WanderingCultivatorEntity> out = new ArrayList<>();
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return out;
        for (SectMember member : record.members.values()) {
            if (member.player || member.role == SectRole.MASTER || member.role == SectRole.ANCESTOR) continue;
            if (guardsOnly && member.role != SectRole.GUARD_DISCIPLE && member.role.rank() < SectRole.INNER_DISCIPLE.rank()) continue;
            if (!(level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_()) continue;
            if (hasExclusiveDuty(member.id, npc) || trade.busy(member.id) || expeditionBusy(member.id)
                    || welcome.busy(member.id) || diplomacy.ordered(member.id)) continue;
            out.add(npc);
        }
        return out;
    }

    // ---------------------------------------------------------------- tower records

    /** One line of the sect's tower chronicle (claims, guards, climbs), newest last, 32 kept. */
    public void recordTowerEvent(String sectId, long gameTime, String kind, String who, SectRole role, String detail,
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
    public void markTowerGateIntruder(ServerLevel level, String sectId, net.minecraft.world.entity.LivingEntity actor) {
        markSectEnemy(level, sectId, actor, "tower_gate_intruder");
    }

    /** An outsider disarmed the sect's array: the sect marks it as an enemy. */
    public void markUnauthorizedDisarm(ServerLevel level, String sectId, net.minecraft.world.entity.LivingEntity actor) {
        markSectEnemy(level, sectId, actor, "array_disarm");
    }

    private void markSectEnemy(ServerLevel level, String sectId, net.minecraft.world.entity.LivingEntity actor, String reason) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || actor == null || isRegisteredMemberOfSect(sectId, actor)) return;
        markEnemyAndRetaliate(level, record, actor, SectRole.GUARD_DISCIPLE, true);
    }

    // ---------------------------------------------------------------- duel prizes

    /** A duel prize is kept in the sect's warehouse. */
    public void duelDepositPrize(String sectId, ItemStack prize) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || prize == null || prize.m_41619_()) return;
        insert(record, prize.m_41777_());
        m_77762_();
    }

    /** Takes a random stack (at most 16 items) from the sect's warehouse as a duel prize. */
    public ItemStack duelTakePrize(ServerLevel level, String sectId, java.util.Random random) {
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
        // Each member may hold only so many open publications (servants none).
        if (playerPostTaskCountForGameTest(sectId, poster.m_20148_()) >= taskPublishLimit(memberRole(sectId, poster.m_20148_()))) {
            return TaskActionResult.of(false, "quota");
        }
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
     * starts the named performance through the sect code that plays it: death (the terminal
     * performance, then the sect settles it), breakthrough, tribulation and tribulation_fail (the
     * sect's breakthrough, with a tribulation that passes or fails), expedition_depart and
     * expedition_return (a leg of the sect's expedition trip), recruit_a and recruit_b (the
     * recruiting journey setting out, and turning for home) and meditate (the NPC's sect
     * performance where it stands). Unknown modes change nothing.
     */
    public TaskActionResult debugPerform(ServerPlayer player, WanderingCultivatorEntity npc, String mode) {
        String sectId = npc == null ? null : memberIndex.get(npc.m_20148_());
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return TaskActionResult.of(false, "debug.not_member");
        if (mode == null || !java.util.List.of("breakthrough", "tribulation", "tribulation_fail", "death",
                "expedition_depart", "expedition_return", "recruit_a", "recruit_b", "meditate").contains(mode)) {
            return TaskActionResult.of(false, "debug.invalid");
        }
        if (mode.equals("death") && npc.m_9236_() instanceof ServerLevel level) {
            memberDeath(level, record, record.members.get(npc.m_20148_()), lifeRow(sectId, npc.m_20148_()), npc.m_6084_() ? npc : null,
                    level.m_46467_(), SectEventType.LIFESPAN_DEATH, "lifespan");
        }
        CompoundTag row = lifeRow(sectId, npc.m_20148_());
        if (mode.startsWith("breakthrough") || mode.startsWith("tribulation")) {
            if (row == null || !(npc.m_9236_() instanceof ServerLevel level) || rowRealm(row).next() == rowRealm(row)) {
                return TaskActionResult.of(false, "debug.invalid");
            }
            settleNpcBreakthrough(level, record, record.members.get(npc.m_20148_()), row, npc, level.m_46467_(),
                    !mode.equals("breakthrough"), !mode.equals("tribulation_fail"), false);
        }
        // An expedition leg is the sect's own expedition trip (no board task): out by the sect's
        // gate, or the walk back home: a trip still walking out turns for home, an NPC on none is taken as back.
        CompoundTag trip = expedition.trip(npc.m_20148_());
        boolean turnHome = mode.equals("expedition_return") && trip.m_128461_("Phase").equals("departing");
        if (turnHome) {
            trip.m_128359_("Phase", "returning");
            trip.m_128356_("Returned", npc.m_9236_().m_46467_());
        }
        if (mode.equals("expedition_depart") && !expedition.startTask(npc, sectId, "", ItemStack.f_41583_, 0)
                || mode.equals("expedition_return") && !turnHome && !expedition.adoptTaskReturn(npc, sectId, "", List.of(), true)) {
            return TaskActionResult.of(false, "debug.invalid");
        }
        // A recruitment is the sect's recruiting journey: recruit_a sets out on it, recruit_b turns it for home (chosen).
        CompoundTag recruiting = journey(sectId, npc.m_20148_());
        if (mode.equals("recruit_a") && !(npc.m_9236_() instanceof ServerLevel level
                && beginJourney(level, sectId, npc.m_20148_(), JourneyKind.RECRUIT, ItemStack.f_41583_))
                || mode.equals("recruit_b") && (recruiting == null || journeyKindOf(recruiting) != JourneyKind.RECRUIT
                || journeyReturnLeg(recruiting))) {
            return TaskActionResult.of(false, "debug.invalid");
        }
        if (mode.equals("recruit_b")) journeyStartReturn(recruiting, "debug", npc.m_9236_().m_46467_());
        if (mode.equals("meditate") && !npc.startSectPerformance(SectPerformanceRequest.of(SectPerformanceKind.MEDITATE, sectId,
                npc.m_20148_()).withActor(npc.getCultivatorNameStorage()), npc.m_20183_())) {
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
        for (String sectId : sectsContaining(level, anchor)) {
            if (!isSectDestroyed(sectId) && !isSectDissolved(sectId)) return sectId;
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
            for (String sectId : expeditionSects(level)) {
                CompoundTag all = tasks(sectId);
                for (String id : all.m_128431_()) {
                    CompoundTag task = all.m_128469_(id);
                    if (task.m_128403_("NpcWorker") || !task.m_128469_("Accepted").m_128456_()) continue;
                    ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
                    long wanted = SectTradeInventory.value(required) * task.m_128451_("RequiredCount");
                    long offered = SectTradeInventory.value(ItemStack.m_41712_(task.m_128469_("Reward")));
                    if (wanted <= 0 || offered < wanted) continue;
                    WanderingCultivatorEntity npc = expeditionCandidate(level, sectId, expedition);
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
        if (record != null) addEvent(record, SectEventType.TASK_COMPLETED, npc.m_9236_().m_46467_(), npc.m_20148_(), taskId);
        if ("player".equals(task.m_128461_("Source"))) {
            // A player's bounty pays the worker from its escrow alone.
            ItemStack reward = ItemStack.m_41712_(task.m_128469_("Reward"));
            ItemStack left = npc.m_35311_().m_19173_(reward);
            if (!left.m_41619_() && record != null) insert(record, left);
        } else {
            if (record != null) insert(record, ItemStack.m_41712_(task.m_128469_("Reward")));
            addMemberContribution(sectId, npc.m_20148_(), Math.max(1, count));
        }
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
    public List<String> expeditionSects(ServerLevel level) {
        List<String> out = new ArrayList<>();
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (!record.destroyed && dimension.equals(record.dimension) && !isSectDissolved(record.id)
                    && livingNpcCount(record.id) > 0) out.add(record.id);
        }
        return out;
    }

    /** An idle, loaded NPC of the sect that may leave on an expedition, or null. */
    public WanderingCultivatorEntity expeditionCandidate(ServerLevel level, String sectId, SectExpedition expedition) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return null;
        for (SectMember member : record.members.values()) {
            if (member.player || member.role == SectRole.MASTER || member.role == SectRole.ANCESTOR) continue;
            if (!(level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_() || npc.m_5448_() != null) continue;
            if (expedition.busy(member.id) || trade.busy(member.id) || welcome.busy(member.id) || diplomacy.ordered(member.id)
                    || hasExclusiveDuty(member.id, npc) || workSkills.needsRest(member.id) || socialVisitActive(npc)) continue;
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
    public BlockPos expeditionHome(WanderingCultivatorEntity npc) {
        SectMember member = member(npc.getSectId(), npc.m_20148_());
        if (member != null && member.post != null) return member.post;
        SectRecord record = sects.get(npc.getSectId());
        return record == null || record.center == null ? npc.m_20183_() : record.center;
    }

    /** Whether the sect's warehouse holds the item. */
    public boolean warehouseHas(ServerLevel level, String sectId, Item item) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null) return false;
        for (ItemStack stack : record.warehouse) if (stack.m_150930_(item)) return true;
        for (com.teldavo.cultivation.block.formation.StorageNetwork.Entry entry
                : com.teldavo.cultivation.block.formation.StorageNetwork.aggregate(laborStorage(level, sectId))) if (entry.sample().m_150930_(item)) return true;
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
                observeOffice(sectId, self);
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
    public boolean reconcileDissolvedBody(WanderingCultivatorEntity npc) {
        String sectId = npc.getSectId();
        if (!isSectDissolved(sectId)) return false;
        SectRecord record = sects.get(sectId);
        if (record != null && record.center != null) {
            npc.getPersistentData().m_128379_("SectDeserter", true);
            npc.getPersistentData().m_128356_("LeaveCenter", record.center.m_121878_());
            npc.getPersistentData().m_128405_("LeaveRadius", dissolvedDepartureRadius(sectId));
        }
        removeMember(npc.m_20148_());
        npc.clearSectMembership();
        return true;
    }

    /** The roster state that decides whether a member's body may join the world. */
    public static NpcRosterLifeState resolveNpcRosterAdmission(MinecraftServer server, WanderingCultivatorEntity npc) {
        NpcRosterLifeState state = resolveNpcRosterLifeState(server, npc.getSectId(), npc.m_20148_());
        // A soul flag without death evidence is a stale one: a flesh body admitted under it repairs it.
        if (state == NpcRosterLifeState.LIVING && !npc.isNpcSoulState()
                && get(server).extra("rosterSoul").m_128441_(npc.m_20148_().toString())) {
            get(server).extra("rosterSoul").m_128473_(npc.m_20148_().toString());
            get(server).m_77762_();
        }
        return state;
    }

    /** Whether an office token stack is valid for its owner: it was stamped in his current office term, in his sect and role. */
    public boolean officeTokenValid(ItemStack stack, UUID owner) {
        String sectId = owner == null ? null : memberIndex.get(owner);
        SectMember member = sectId == null ? null : member(sectId, owner);
        if (member == null) return false;
        observeOffice(sectId, member);
        return SectOfficeToken275.matches(stack, sectId, owner, member.officeReceipt);
    }

    // ---------------------------------------------------------------- applicants

    /** NPCs free to go and meet an applicant (not already on a social visit). */
    public boolean socialVisitAvailable(WanderingCultivatorEntity npc) {
        return !socialVisitActive(npc) && !trade.busy(npc.m_20148_()) && !expeditionBusy(npc.m_20148_())
                && !diplomacy.ordered(npc.m_20148_()) && !hasExclusiveDuty(npc.m_20148_(), npc);
    }

    /** Elders (and the master) of an NPC sect go out to recruit applicants. */
    public boolean applicantRecruiter(WanderingCultivatorEntity npc) {
        return laborMemberLiving(npc.getSectId(), npc.m_20148_()) && roleIn(npc.getSectId(), npc.m_20148_()).rank() >= SectRole.ELDER.rank()
                && !playerLed(npc.getSectId());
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

    /**
     * The lifespan shown for an NPC, in years: its realm's base by its race and bloodline, with its dao and essence
     * years, less what its world took (WorldRealmPressure.npcLifespan).
     */
    public static int displayedNpcLifespan(WanderingCultivatorEntity npc) {
        return npc.getRealm() == null ? 0 : com.teldavo.cultivation.cultivation.world.WorldRealmPressure.npcLifespan(npc);
    }

    /** The qi environment factor for an NPC: 1.5 inside its sect's protected ground, 1 elsewhere. */
    public static double loadedNpcSectQiEnvironmentCoefficient(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.hasSectMembership()) return 1.0;
        SectSavedData data = get(level);
        SectRecord record = data.sects.get(npc.getSectId());
        return record != null && record.hasProtectionArray && data.insideProtectedRange(level, record.id, npc.m_20183_()) ? 1.5 : 1.0;
    }

    /** The generated sects that keep the old trial gate layout (stamped once, on first load). */
    public static java.util.Set<String> legacyTrialGateSects(ServerLevel level) {
        SectSavedData data = get(level);
        java.util.Set<String> existing = new java.util.LinkedHashSet<>();
        for (SectRecord record : data.sects.values()) if (!record.id.startsWith("player:")) existing.add(record.id);
        return data.towerClaims.trialGateLegacy(existing);
    }

    /** Old city footprints in this level that sects must not overlap (none are recorded). */
    public static List<net.minecraft.world.level.levelgen.structure.BoundingBox> cityLegacyFootprints(ServerLevel level) {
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
    public boolean towerDutyOwnsMovement(WanderingCultivatorEntity npc) {
        return towerClaims.owns(npc.m_20148_());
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

    /**
     * A member of the sect takes a fallen member's card off the tree: the card is hidden once and
     * its obituary stays in the memorial history. True only when a visible card was hidden.
     */
    public boolean removeObituaryCard(ServerPlayer player, String sectId, UUID memberId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || player == null || memberId == null
                || !isRegisteredMemberOfSect(sectId, player.m_20148_())) return false;
        CompoundTag obituaries = extra("obituaries", sectId);
        if (obituaries.m_128441_(memberId.toString())) {
            CompoundTag row = obituaries.m_128469_(memberId.toString());
            if (!row.m_128471_("Tree") && !row.m_128471_("Card")) return false;
            row.m_128379_("Card", false);
            row.m_128379_("Tree", false);
            m_77762_();
            return true;
        }
        boolean removed = record.memorial.removeIf(entry -> entry.id().equals(memberId));
        if (removed) m_77762_();
        return removed;
    }

    /** The movement-safety schema of sect saves; older saves may hold corpses of guards' early falls. */
    static final int MOVEMENT_SAFETY_SCHEMA_VERSION = 1;

    /**
     * Old corpses of guards that fell from their posts before falls were made safe: such a corpse
     * (both it and the sect's save older than the movement-safety schema, its obituary a true fall
     * with no killer) of a still-registered member is discarded, its obituary retired and its loot
     * put in the warehouse (or the durable overflow); the member keeps its place. True when it was removed.
     */
    public boolean repairLegacyEarlyGuardFallCorpse(ServerLevel level, com.teldavo.cultivation.entity.npc.CorpseEntity corpse) {
        UUID owner = corpse.getOwnerUuid();
        if (owner == null || !corpse.hasLegacyMovementProvenance()) return false;
        String sectId = memberIndex.get(owner);
        if (sectId == null || !hasDurableGuardPost(sectId, owner) || level.m_8791_(owner) == null) return false;
        SectRecord record = sects.get(sectId);
        CompoundTag obituaries = extra("obituaries", sectId);
        CompoundTag obituary = obituaries.m_128469_(owner.toString());
        if (record.movementSafetySchemaVersion >= MOVEMENT_SAFETY_SCHEMA_VERSION
                || !"fall".equals(obituary.m_128461_("Cause")) || !obituary.m_128461_("Killer").isEmpty()) return false;
        while (corpse.hasLoot()) insertOrOverflow(record, corpse.takeLootStack());
        obituaries.m_128473_(owner.toString());
        corpse.m_146870_();
        m_77762_();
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
            // The demon armies besiege human towns: a demon or half-demon town is no siege site.
            if (record.population == SectPopulation.DEMON || record.population == SectPopulation.HALF_DEMON) continue;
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
                || isSectDissolved(record.id)) return false;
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

    /** The journeys' data layer, every tick in every level (see journeyDataLayerPass). */
    public static void tickJourneys(MinecraftServer server) {
        SectSavedData data = get(server);
        if (data.journeys().m_128456_()) return;
        for (ServerLevel level : server.m_129785_()) data.journeyDataLayerPass(level);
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
        if (server.m_129783_().m_46467_() % com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.CHECK_INTERVAL_TICKS == 0L) {
            data.tickAmbientScenes(server);
        }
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
        // Once a minute the contacted sects live on: members age and cultivate, the sect keeps
        // itself up (hall chiefs, recruitment), its members work the task board, and succession,
        // halls and departments settle.
        for (SectRecord record : new ArrayList<>(data.sects.values())) {
            if (record.destroyed || !record.interacted) continue;
            ServerLevel level = data.homeLevel(server, record);
            if (level == null) continue;
            data.tickSectLifeForGameTest(level, record.id, 1200.0D / DAY_TICKS, null);
            data.runSectMaintenanceForGameTest(level, record.id, false);
            data.tickTaskWork(level, record);
        }
        for (ServerLevel level : server.m_129785_()) {
            data.tickSectISystemsForGameTest(level);
            data.tickDefenseIncidentsForGameTest(level);
        }
    }

    /** Drops in-memory state that must not outlive the server (housing censuses of this data). */
    public static void clearJourneyTicketRegistryForServerStop() {
        // The sect data of a stopped server is not reused; its housings go with it. The journey
        // chunk-ticket windows are kept in memory only.
        SectJourneyChunkTickets.clearAllForServerStop();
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

    /**
     * A member died or became a soul: its journey, if any, fails once as actor_died (its body is
     * not brought back), and the roster keeps the member marked as a soul. True when the member is
     * on a roster or had a journey.
     */
    public boolean markJourneyActorDead(ServerLevel level, UUID actor, long gameTime) {
        if (actor == null) return false;
        CompoundTag journey = journey(actor);
        boolean ended = journey != null && settleJourney(level, journey.m_128461_("Sect"), actor, "actor_died", false, 0);
        String sectId = memberIndex.get(actor);
        if (sectId != null) {
            extra("rosterSoul").m_128379_(actor.toString(), true);
            m_77762_();
        }
        return ended || sectId != null;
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

    /**
     * Counts of deferred sect work for the capacity log: incomplete, parked, completed, orphaned
     * completed, verified (this ledger keeps no parked, orphaned or verified rows: those stay 0).
     */
    public int[] deferredSectWorkStateCountsForTelemetry() {
        int[] counts = new int[5];
        for (DeferredSectWorkSnapshot work : deferredSectWork.values()) {
            if (work.state() == DeferredSectWorkState.INCOMPLETE) counts[0]++;
            else counts[2]++;
        }
        return counts;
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

    // ================================================================ member life (h5)
    // The roster keeps each NPC member's cultivation and life so that members age, cultivate,
    // break through and die on the sect's own ledger. One row per member under "memberLife".

    /** The life row of a member, created with defaults on first use; null when not on the roster. */
    private CompoundTag lifeRow(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        if (member == null) return null;
        CompoundTag rows = extra("memberLife", sectId);
        String key = id.toString();
        if (!rows.m_128441_(key)) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Realm", Realm.QI_REFINING.id());
            row.m_128359_("SubStage", SubStage.EARLY.id());
            row.m_128347_("Progress", 0.0D);
            row.m_128347_("AgeDays", 18.0D);
            row.m_128405_("Lifespan", Realm.QI_REFINING.baseLifespan());
            row.m_128359_("Race", com.teldavo.cultivation.cultivation.race.Race.HUMAN.id());
            rows.m_128365_(key, row);
        }
        return rows.m_128469_(key);
    }

    private static Realm rowRealm(CompoundTag row) {
        return Realm.byId(row.m_128461_("Realm"));
    }

    private static SubStage rowSubStage(CompoundTag row) {
        return SubStage.byId(row.m_128461_("SubStage"));
    }

    /** Copies a loaded body's cultivation into its row the first time the row is seen with it. */
    private void adoptBodyCultivation(CompoundTag row, WanderingCultivatorEntity body) {
        if (row.m_128471_("BodySynced") || body == null) return;
        row.m_128359_("Realm", body.getRealm().id());
        row.m_128359_("SubStage", body.getSubStage().id());
        row.m_128405_("LooseTribulations", body.getLooseImmortalTribulations());
        row.m_128359_("Race", body.race().id());
        if (!body.race().hasBeastBloodline()) row.m_128473_("Bloodline");
        else if (body.bloodline() != null) row.m_128359_("Bloodline", body.bloodline().id());
        row.m_128405_("Lifespan", Math.max(row.m_128451_("Lifespan"), realmLifespan(row, body.getRealm())));
        row.m_128379_("BodySynced", true);
    }

    public void setMemberLifeForGameTest(String sectId, UUID id, double ageDays, double progress) {
        CompoundTag row = lifeRow(sectId, id);
        if (row == null) return;
        row.m_128347_("AgeDays", Math.max(0.0D, ageDays));
        row.m_128347_("Progress", Math.max(0.0D, Math.min(1.0D, progress)));
        m_77762_();
    }

    /** Sets a member's cultivation; its lifespan becomes that realm's, scaled by its race. */
    public void setMemberCultivationForGameTest(String sectId, UUID id, Realm realm, SubStage subStage) {
        CompoundTag row = lifeRow(sectId, id);
        if (row == null || realm == null) return;
        row.m_128359_("Realm", realm.id());
        row.m_128359_("SubStage", (subStage == null ? SubStage.EARLY : subStage).id());
        row.m_128405_("Lifespan", realmLifespan(row, realm));
        row.m_128379_("BodySynced", true);
        m_77762_();
    }

    private static com.teldavo.cultivation.cultivation.race.Race rowRace(CompoundTag row) {
        com.teldavo.cultivation.cultivation.race.Race race = com.teldavo.cultivation.cultivation.race.Race.fromId(row.m_128461_("Race"));
        return race == null ? com.teldavo.cultivation.cultivation.race.Race.HUMAN : race;
    }

    /** A realm's lifespan for this member: the realm's base times its race's multiplier. */
    private static int realmLifespan(CompoundTag row, Realm realm) {
        long days = (long) realm.baseLifespan()
                * com.teldavo.cultivation.cultivation.race.RaceBonusHelper.lifespanMultiplier(rowRace(row));
        return (int) Math.min(Integer.MAX_VALUE, days);
    }

    public void setMemberLifespanForGameTest(String sectId, UUID id, int days) {
        CompoundTag row = lifeRow(sectId, id);
        if (row == null) return;
        row.m_128405_("Lifespan", Math.max(0, days));
        m_77762_();
    }

    public double memberCultivationProgressForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? 0.0D : row.m_128459_("Progress");
    }

    public String memberRealmIdForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? Realm.MORTAL.id() : rowRealm(row).id();
    }

    public String memberSubStageIdForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? SubStage.EARLY.id() : rowSubStage(row).id();
    }

    public int memberLooseImmortalTribulationsForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? 0 : row.m_128451_("LooseTribulations");
    }

    public int memberLifespanDaysForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? 0 : row.m_128451_("Lifespan");
    }

    public double memberAgeDaysForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? 0.0D : row.m_128459_("AgeDays");
    }

    /** The member's personal bag (goods it owns apart from the warehouse). */
    private List<ItemStack> personalItems(CompoundTag row) {
        List<ItemStack> out = new ArrayList<>();
        ListTag list = row.m_128437_("Personal", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) out.add(stack);
        }
        return out;
    }

    private static void storePersonalItems(CompoundTag row, List<ItemStack> items) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) if (!stack.m_41619_()) list.add(stack.m_41739_(new CompoundTag()));
        row.m_128365_("Personal", list);
    }

    private int personalCount(CompoundTag row, Item item) {
        int total = 0;
        for (ItemStack stack : personalItems(row)) if (stack.m_150930_(item)) total += stack.m_41613_();
        return total;
    }

    /** Takes count of item from the member's bag; false (and nothing taken) when it holds fewer. */
    private boolean takePersonal(CompoundTag row, Item item, int count) {
        if (personalCount(row, item) < count) return false;
        List<ItemStack> items = personalItems(row);
        for (ItemStack stack : items) {
            if (count <= 0) break;
            if (!stack.m_150930_(item)) continue;
            int moved = Math.min(count, stack.m_41613_());
            stack.m_41774_(moved);
            count -= moved;
        }
        storePersonalItems(row, items);
        return true;
    }

    public int memberPersonalItemCountForGameTest(String sectId, UUID id, Item item) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? 0 : personalCount(row, item);
    }

    public void addMemberPersonalStackForGameTest(String sectId, UUID id, ItemStack stack) {
        CompoundTag row = lifeRow(sectId, id);
        if (row == null || stack == null || stack.m_41619_()) return;
        List<ItemStack> items = personalItems(row);
        items.add(stack.m_41777_());
        storePersonalItems(row, items);
        m_77762_();
    }

    /** Drops the roster row (and its life row) without obituary, event or any other bookkeeping. */
    public boolean removeMemberRecordOnlyForGameTest(String sectId, UUID id) {
        SectRecord record = sects.get(sectId);
        if (record == null || id == null || record.members.remove(id) == null) return false;
        memberIndex.remove(id, sectId);
        extra("memberLife", sectId).m_128473_(id.toString());
        extra("rosterSoul").m_128473_(id.toString());
        m_77762_();
        return true;
    }

    /** A beast bloodline derived from the member's UUID, so it is the same every time. */
    private static String derivedBloodline(UUID id) {
        com.teldavo.cultivation.cultivation.beast.BeastLineage[] lineages =
                com.teldavo.cultivation.cultivation.beast.BeastLineage.initialValues();
        if (lineages.length == 0) return "";
        long mixed = id.getMostSignificantBits() * 31L + id.getLeastSignificantBits();
        return lineages[(int) Math.floorMod(mixed, (long) lineages.length)].id();
    }

    public void setMemberRaceForGameTest(String sectId, UUID id, com.teldavo.cultivation.cultivation.race.Race race) {
        CompoundTag row = lifeRow(sectId, id);
        if (row == null || race == null) return;
        // The lifespan keeps any bonus above the realm's share; only the race's share changes.
        int before = realmLifespan(row, rowRealm(row));
        long bonus = (long) row.m_128451_("Lifespan") - before;
        row.m_128359_("Race", race.id());
        if (row.m_128451_("Lifespan") != Integer.MAX_VALUE) {
            row.m_128405_("Lifespan", (int) Math.max(0L, Math.min(Integer.MAX_VALUE, realmLifespan(row, rowRealm(row)) + bonus)));
        }
        if (!race.hasBeastBloodline()) {
            row.m_128473_("Bloodline");
        } else if (row.m_128461_("Bloodline").isEmpty()) {
            row.m_128359_("Bloodline", derivedBloodline(id));
        }
        m_77762_();
    }

    public String memberRaceIdForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? "" : row.m_128461_("Race");
    }

    public String memberBloodlineIdForGameTest(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? "" : row.m_128461_("Bloodline");
    }

    /** A member whose body died and who stays on the roster as a soul row. */
    public boolean memberSoulStateForGameTest(String sectId, UUID id) {
        return id != null && member(sectId, id) != null && extra("rosterSoul").m_128471_(id.toString());
    }

    /** Marks a roster member as a soul row (its body died; the row stays until the soul is settled). */
    public void markMemberSoul(String sectId, UUID id) {
        if (id == null || member(sectId, id) == null || extra("rosterSoul").m_128471_(id.toString())) return;
        extra("rosterSoul").m_128379_(id.toString(), true);
        m_77762_();
    }

    /** NPC members that are not soul rows. */
    public int livingMemberCountForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return 0;
        int count = 0;
        for (SectMember member : record.members.values()) {
            if (!member.player && !memberSoulStateForGameTest(sectId, member.id)) count++;
        }
        return count;
    }

    public String memberDepartmentIdForGameTest(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        if (member == null || member.hall == null) return null;
        for (SectDepartmentType type : SectDepartmentType.values()) {
            if (type.hall() == member.hall) return type.id();
        }
        return null;
    }

    public String memberHallIdForGameTest(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        return member == null || member.hall == null ? null : member.hall.id();
    }

    public boolean memberOnExpeditionForGameTest(String sectId, UUID id) {
        return isMemberOnExpedition(sectId, id) || (isRegisteredMemberOfSect(sectId, id) && journey(sectId, id) != null);
    }

    public void setMemberCurrentNeedForGameTest(String sectId, UUID id, ItemStack need) {
        CompoundTag row = lifeRow(sectId, id);
        if (row == null) return;
        if (need == null || need.m_41619_()) row.m_128473_("Need");
        else row.m_128365_("Need", need.m_41739_(new CompoundTag()));
        m_77762_();
    }

    private ItemStack memberNeed(CompoundTag row) {
        return row == null || !row.m_128441_("Need") ? ItemStack.f_41583_ : ItemStack.m_41712_(row.m_128469_("Need"));
    }

    public String memberCurrentNeedItemIdForGameTest(String sectId, UUID id) {
        ItemStack need = memberNeed(lifeRow(sectId, id));
        if (need.m_41619_()) return "";
        net.minecraft.resources.ResourceLocation key =
                net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(need.m_41720_());
        return key == null ? "" : key.toString();
    }

    /** Disciples on the roster whose mentor is this member. */
    public int mentoredDiscipleCountForGameTest(String sectId, UUID mentor) {
        SectRecord record = sects.get(sectId);
        if (record == null || mentor == null) return 0;
        int count = 0;
        for (SectMember member : record.members.values()) if (mentor.equals(member.mentorId)) count++;
        return count;
    }

    /** Pushes the roster's cultivation onto the loaded body (the roster is the authority). */
    public void refreshNpcCultivationForGameTest(String sectId, WanderingCultivatorEntity npc) {
        refreshNpcCultivation(sectId, npc);
    }

    private void refreshNpcCultivation(String sectId, WanderingCultivatorEntity npc) {
        if (npc == null) return;
        CompoundTag row = lifeRow(sectId, npc.m_20148_());
        if (row == null) return;
        if (!row.m_128471_("BodySynced")) {
            adoptBodyCultivation(row, npc);
            m_77762_();
            return;
        }
        npc.applySectCultivationSnapshot(rowRealm(row), rowSubStage(row),
                (long) (row.m_128459_("Progress") * 1000.0D));
    }

    // ---------------------------------------------------------------- sect life tick

    /** Daily qi income of a member at an ordinary sect (fraction of a sub-stage per day). */
    private static final double DAILY_CULTIVATION = 0.05D;

    /** How much richer the qi of a sect is than the open land: an array adds, scale adds. */
    public double sectQiEnvironmentCoefficientForGameTest(String sectId) {
        return sectQiEnvironmentCoefficient(sectId);
    }

    private double sectQiEnvironmentCoefficient(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return 1.0D;
        double coefficient = 1.0D;
        if (record.hasProtectionArray) coefficient += 0.5D;
        coefficient += 0.1D * Math.max(0, sectScaleLevel(sectId));
        return coefficient;
    }

    /** Forces the outcome of the next NPC tribulations of the sect (null success = natural). */
    public void setNpcTribulationOutcomeForGameTest(String sectId, Boolean success, boolean deadly) {
        CompoundTag forced = extra("tribulationOutcome", sectId);
        if (success == null) {
            forced.m_128473_("Success");
            forced.m_128473_("Deadly");
        } else {
            forced.m_128379_("Success", success);
            forced.m_128379_("Deadly", deadly);
        }
        m_77762_();
    }

    /** Breakthrough materials of each major realm, lowest (survival) route first. */
    private static List<Item> breakthroughRoute(Realm realm, boolean best) {
        if (realm == Realm.QI_REFINING) {
            // The heavenly foundation route: nine foundation pills, the dao fruit and the secret.
            // Each entry is one item to use up.
            if (!best) return List.of(com.teldavo.cultivation.registry.ModItems.ZHUJI_DAN.get());
            List<Item> route = new ArrayList<>(java.util.Collections.nCopies(9, com.teldavo.cultivation.registry.ModItems.ZHUJI_DAN.get()));
            route.add(com.teldavo.cultivation.registry.ModItems.DAO_FOUNDATION_FRUIT.get());
            route.add(com.teldavo.cultivation.registry.ModItems.FOUNDATION_SECRET.get());
            return route;
        }
        return List.of();
    }

    /**
     * Advances one sect's life by the given days: loaded members age, every living member
     * cultivates by the sect's qi, peak members attempt their breakthrough (forceBreakthrough true
     * tries at once, false never, null by progress), and members past their lifespan die.
     * True when anything changed.
     */
    public boolean tickSectLifeForGameTest(ServerLevel level, String sectId, double days, Boolean forceBreakthrough) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.destroyed || days <= 0.0D) return false;
        boolean changed = false;
        long now = level.m_46467_();
        double qi = sectQiEnvironmentCoefficient(sectId);
        for (SectMember member : record.members.values()) assignNearestMentor(record, member);
        for (SectMember member : new ArrayList<>(record.members.values())) {
            if (member.player) continue;
            CompoundTag row = lifeRow(sectId, member.id);
            if (row == null || memberSoulStateForGameTest(sectId, member.id)) continue;
            Entity loaded = level.m_8791_(member.id);
            // A loaded body that now serves another sect is not this row's to age or settle: deferred.
            if (loaded instanceof WanderingCultivatorEntity other && other.m_6084_() && !sectId.equals(other.getSectId())) continue;
            WanderingCultivatorEntity body = loaded instanceof WanderingCultivatorEntity npc && npc.m_6084_() ? npc : null;
            // A body playing its death is settled by that performance.
            if (body != null && body.isTerminalSectPerformanceActive()) continue;
            adoptBodyCultivation(row, body);
            // Only a body that is there lives through the days; an unseen member does not age.
            if (body != null) {
                row.m_128347_("AgeDays", row.m_128459_("AgeDays") + days);
                changed = true;
            }
            // A loaded body cultivates on its own ticks, so the slow clock pays only members whose body is away;
            // a forced tick (forceBreakthrough given) pays every member.
            if (body == null || forceBreakthrough != null) {
                double progress = row.m_128459_("Progress") + DAILY_CULTIVATION * qi * days;
                row.m_128347_("Progress", Math.min(1.0D, progress));
                changed = true;
            }
            Realm realm = rowRealm(row);
            SubStage stage = rowSubStage(row);
            if (row.m_128459_("Progress") >= 1.0D && stage != SubStage.PEAK) {
                row.m_128359_("SubStage", stage.next().id());
                row.m_128347_("Progress", 0.0D);
                stage = stage.next();
            }
            boolean attempt = stage == SubStage.PEAK && (Boolean.TRUE.equals(forceBreakthrough)
                    || (forceBreakthrough == null && row.m_128459_("Progress") >= BREAKTHROUGH_READY_PROGRESS));
            if (attempt && realm.next() != realm) {
                changed |= attemptNpcBreakthrough(level, record, member, row, body, now);
            }
            int lifespan = row.m_128451_("Lifespan");
            if (lifespan > 0 && row.m_128459_("AgeDays") >= lifespan) {
                changed |= lifespanDeath(level, record, member, row, body, now);
                continue;
            }
            changed |= updateCultivationNeed(row);
        }
        // Needs nobody can meet from stock become purchase tasks.
        ensureSystemPurchaseTasksForGameTest(level, sectId);
        if (changed) m_77762_();
        return changed;
    }

    /** Below half a stage a member wants the cultivation pill of its realm when its bag has none. */
    private boolean updateCultivationNeed(CompoundTag row) {
        Item pill = SectDepartmentType.ALCHEMY.outputForRealm(rowRealm(row));
        boolean wants = row.m_128459_("Progress") < 0.5D && personalCount(row, pill) == 0;
        ItemStack need = memberNeed(row);
        if (wants && (need.m_41619_() || !need.m_150930_(pill))) {
            row.m_128365_("Need", new ItemStack(pill).m_41739_(new CompoundTag()));
            return true;
        }
        if (!wants && !need.m_41619_() && need.m_150930_(pill)) {
            row.m_128473_("Need");
            return true;
        }
        return false;
    }

    /** One breakthrough attempt of a peak member; materials come from its bag, then (elders) the warehouse. */
    private boolean attemptNpcBreakthrough(ServerLevel level, SectRecord record, SectMember member, CompoundTag row,
            WanderingCultivatorEntity body, long now) {
        Realm realm = rowRealm(row);
        List<Item> best = breakthroughRoute(realm, true);
        List<Item> survival = breakthroughRoute(realm, false);
        double reserve = row.m_128451_("Lifespan") - row.m_128459_("AgeDays");
        List<Item> route = null;
        if (!best.isEmpty() && hasMaterials(record, member, row, best)) route = best;
        else if (!survival.isEmpty() && reserve <= 0.5D * Math.max(1, row.m_128451_("Lifespan"))
                && hasMaterials(record, member, row, survival)) route = survival;
        else if (best.isEmpty() && survival.isEmpty()) route = List.of();
        if (route == null) return false;
        boolean withdrew = false;
        for (Item item : route) withdrew |= consumeMaterial(record, member, row, item);
        if (withdrew) addEvent(record, SectEventType.WAREHOUSE_EXPENSE, now, member.id, "breakthrough");
        // As for the player, a Qi Refining peak always faces its foundation tribulation.
        boolean tribulation = realm.tribulationCount(SubStage.PEAK) > 0
                || com.teldavo.cultivation.cultivation.CultivationProgressionRules.tribulationProfile(realm, SubStage.PEAK, null, null).requiresTribulation();
        CompoundTag forced = extra("tribulationOutcome", record.id);
        boolean success = !forced.m_128441_("Success") || forced.m_128471_("Success");
        settleNpcBreakthrough(level, record, member, row, body, now, tribulation, success, forced.m_128471_("Deadly"));
        return true;
    }

    /**
     * How a member's breakthrough plays out in the sect's record: the tribulation (if any) starts;
     * on success the member enters the next realm, else a deadly tribulation kills him and any
     * other failure leaves him at the late stage. A body that is there takes on the outcome.
     */
    private void settleNpcBreakthrough(ServerLevel level, SectRecord record, SectMember member, CompoundTag row,
            WanderingCultivatorEntity body, long now, boolean tribulation, boolean success, boolean deadly) {
        Realm realm = rowRealm(row);
        if (tribulation) addEvent(record, SectEventType.TRIBULATION_START, now, member.id, realm.id());
        if (success) {
            Realm next = realm.next();
            row.m_128359_("Realm", next.id());
            row.m_128359_("SubStage", SubStage.EARLY.id());
            row.m_128347_("Progress", 0.0D);
            row.m_128405_("Lifespan", Math.max(row.m_128451_("Lifespan"), realmLifespan(row, next)));
            if (tribulation) addEvent(record, SectEventType.TRIBULATION_SUCCESS, now, member.id, next.id());
            addEvent(record, SectEventType.BREAKTHROUGH, now, member.id, next.id());
            if (body != null) body.applySectCultivationSnapshot(next, SubStage.EARLY, 0L);
        } else if (deadly) {
            memberDeath(level, record, member, row, body, now, SectEventType.TRIBULATION_DEATH, "tribulation");
        } else {
            row.m_128359_("SubStage", SubStage.LATE.id());
            row.m_128347_("Progress", 0.0D);
            addEvent(record, SectEventType.TRIBULATION_FAILURE, now, member.id, realm.id());
            if (body != null) body.applySectCultivationSnapshot(realm, SubStage.LATE, 0L);
        }
    }

    /** Elders and above may draw breakthrough materials from the warehouse; everyone uses their own bag first. */
    private boolean hasMaterials(SectRecord record, SectMember member, CompoundTag row, List<Item> items) {
        boolean warehouse = member.role.rank() >= SectRole.ELDER.rank();
        Map<Item, Integer> wanted = new LinkedHashMap<>();
        for (Item item : items) wanted.merge(item, 1, Integer::sum);
        for (Map.Entry<Item, Integer> entry : wanted.entrySet()) {
            int have = personalCount(row, entry.getKey()) + (warehouse ? warehouseCount(record, new ItemStack(entry.getKey())) : 0);
            if (have < entry.getValue()) return false;
        }
        return true;
    }

    /** Uses one of the item, from the member's bag first; true when it came out of the warehouse. */
    private boolean consumeMaterial(SectRecord record, SectMember member, CompoundTag row, Item item) {
        if (takePersonal(row, item, 1)) return false;
        ItemStack sample = new ItemStack(item);
        if (warehouseCount(record, sample) < 1) return false;
        takeFromWarehouse(record, sample, 1);
        return true;
    }

    /** A member past its lifespan dies: obituary, event, its bag goes to the warehouse, it leaves the roster. */
    private boolean lifespanDeath(ServerLevel level, SectRecord record, SectMember member, CompoundTag row,
            WanderingCultivatorEntity body, long now) {
        return memberDeath(level, record, member, row, body, now, SectEventType.LIFESPAN_DEATH, "lifespan");
    }

    /** A body that is there plays its death first (terminal performance); the data settles when that completes. */
    private boolean memberDeath(ServerLevel level, SectRecord record, SectMember member, CompoundTag row,
            WanderingCultivatorEntity body, long now, SectEventType type, String cause) {
        if (body == null) return settleMemberDeath(level, record, member, row, null, now, type, cause);
        return body.isTerminalSectPerformanceActive() || body.startTerminalSectPerformance(
                () -> settleMemberDeath(level, record, member, row, body, level.m_46467_(), type, cause));
    }

    private boolean settleMemberDeath(ServerLevel level, SectRecord record, SectMember member, CompoundTag row,
            WanderingCultivatorEntity body, long now, SectEventType type, String cause) {
        if (!record.members.containsKey(member.id)) return false;
        member = record.members.get(member.id);
        recordObituaryForGameTest(record.id, member.id, now, cause, "");
        addEvent(record, type, now, member.id, member.name);
        // What the dead leaves (its bag and, for a body that is there, what it carries) goes to the warehouse as relics.
        List<ItemStack> relics = new ArrayList<>(personalItems(row));
        if (body != null) {
            for (int slot = 0; slot < body.m_35311_().m_6643_(); slot++) {
                ItemStack stack = body.m_35311_().m_8020_(slot);
                if (!stack.m_41619_()) relics.add(stack.m_41777_());
                body.m_35311_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        for (ItemStack stack : relics) insert(record, stack);
        if (!relics.isEmpty()) addEvent(record, SectEventType.WAREHOUSE_INCOME, now, member.id, "relics");
        boolean master = member.role == SectRole.MASTER;
        succeedMentoredDisciple(level, record, member.id, member.role, now);
        removeMember(member.id);
        extra("memberLife", record.id).m_128473_(member.id.toString());
        extra("rosterSoul").m_128473_(member.id.toString());
        if (body != null) {
            // The body leaves its corpse where it stood, with what it still wears.
            com.teldavo.cultivation.entity.npc.CorpseEntity corpse = com.teldavo.cultivation.registry.ModEntities.CORPSE.get().m_20615_(level);
            if (corpse != null) {
                corpse.m_7678_(body.m_20185_(), body.m_20186_(), body.m_20189_(), body.m_146908_(), body.m_146909_());
                corpse.setupNpcCorpse(body);
                if (level.m_7967_(corpse)) body.moveDeathLootToCorpse(corpse);
            }
            body.m_146870_();
        }
        if (master) succeedMaster(level, record, now);
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- succession, halls, population

    /** The pending initial master of a freshly generated sect holds the seat open for worldgen. */
    public boolean initialGeneratedMasterPendingForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        return record != null && initialMasterPending(record);
    }

    /** The current profile schema of generated sects. */
    static final int GENERATED_PROFILE_VERSION = 1;

    /** Whether the seat still waits for the worldgen master; a registered master ends the wait for good. */
    private boolean initialMasterPending(SectRecord record) {
        if (record.initialGeneratedMasterPending && record.master() != null) {
            record.initialGeneratedMasterPending = false;
            m_77762_();
        }
        return record.initialGeneratedMasterPending;
    }

    /** The version of the generated cultivation profile a sect was published with (0 before profiles). */
    public int generatedCultivationProfileVersion(String sectId) {
        SectRecord record = sects.get(sectId);
        return record == null ? 0 : record.generatedCultivationProfileVersion;
    }

    /** An initial master that will never arrive gives up the seat to ordinary succession. */
    public boolean releaseInitialGeneratedMasterAfterPermanentFailure(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return false;
        boolean was = initialMasterPending(record);
        record.initialGeneratedMasterPending = false;
        m_77762_();
        // True when the seat is now open to ordinary succession.
        return was || record.master() == null;
    }

    /** The power score generated profiles are drawn with: an array counts two, a wide and a very wide radius one each. */
    private static int sectPowerScore(SectRecord record) {
        int score = record.hasProtectionArray ? 2 : 0;
        if (record.radius >= 130) score++;
        if (record.radius >= 175) score++;
        return score;
    }

    /**
     * Sects saved before profiles existed get the current profile: leaders weaker than their
     * role's floor are raised to it; everyone else keeps the cultivation they have.
     */
    private void migrateGeneratedProfiles() {
        for (SectRecord record : sects.values()) {
            if (!record.profileMigrationDue) continue;
            record.profileMigrationDue = false;
            int power = sectPowerScore(record);
            for (SectMember member : record.members.values()) {
                if (member.player || (member.role != SectRole.MASTER && member.role != SectRole.GRAND_ELDER
                        && member.role != SectRole.ELDER && member.role != SectRole.ANCESTOR)) continue;
                CompoundTag row = lifeRow(record.id, member.id);
                if (row == null) continue;
                GeneratedSectCultivationProfile.Profile floor = GeneratedSectCultivationProfile.forRole(record.id, power, member.role);
                if (rowRealm(row).progressIndex(rowSubStage(row)) >= floor.progressIndex()) continue;
                row.m_128359_("Realm", floor.realm().id());
                row.m_128359_("SubStage", floor.subStage().id());
                row.m_128405_("LooseTribulations", floor.looseImmortalTribulations());
                row.m_128405_("Lifespan", Math.max(row.m_128451_("Lifespan"), realmLifespan(row, floor.realm())));
            }
            record.generatedCultivationProfileVersion = GENERATED_PROFILE_VERSION;
            record.initialGeneratedMasterPending = false;
        }
    }

    /** Progress of a member on the realm ladder, for picking successors. */
    private int ladderProgress(String sectId, UUID id) {
        CompoundTag row = lifeRow(sectId, id);
        return row == null ? 0 : rowRealm(row).progressIndex(rowSubStage(row));
    }

    /** Fills a vacant master seat with the strongest living elder (grand elders first); cultivation is kept. */
    private boolean succeedMaster(ServerLevel level, SectRecord record, long now) {
        if (record.master() != null || initialMasterPending(record)) return false;
        SectMember best = null;
        for (SectMember member : record.members.values()) {
            if (member.player || memberSoulStateForGameTest(record.id, member.id)) continue;
            if (member.role != SectRole.ELDER && member.role != SectRole.GRAND_ELDER) continue;
            if (best == null || member.role.rank() > best.role.rank()
                    || (member.role == best.role && ladderProgress(record.id, member.id) > ladderProgress(record.id, best.id))) {
                best = member;
            }
        }
        if (best == null) return false;
        SectRole vacated = best.role;
        best.role = SectRole.MASTER;
        addEvent(record, SectEventType.SUCCESSION, now, best.id, best.name);
        if (level != null && level.m_8791_(best.id) instanceof WanderingCultivatorEntity body) {
            body.assignSectMembership(record.id, record.name, SectRole.MASTER, body.getSectHome(), null, null,
                    body.getSectCorePos(), false);
        }
        succeedMentoredDisciple(level, record, best.id, vacated, now);
        m_77762_();
        return true;
    }

    /** A vacated elder or grand elder seat goes to the strongest living NPC disciple its holder mentored; cultivation is kept. */
    private boolean succeedMentoredDisciple(ServerLevel level, SectRecord record, UUID mentor, SectRole seat, long now) {
        if (seat != SectRole.ELDER && seat != SectRole.GRAND_ELDER) return false;
        SectMember best = null;
        for (SectMember member : record.members.values()) {
            if (member.player || !mentor.equals(member.mentorId) || memberSoulStateForGameTest(record.id, member.id)) continue;
            if (best == null || member.role.rank() > best.role.rank()
                    || (member.role == best.role && ladderProgress(record.id, member.id) > ladderProgress(record.id, best.id))) {
                best = member;
            }
        }
        if (best == null) return false;
        best.role = seat;
        best.mentorId = null;
        addEvent(record, SectEventType.SUCCESSION, now, best.id, best.name);
        if (level != null && level.m_8791_(best.id) instanceof WanderingCultivatorEntity body) {
            body.assignSectMembership(record.id, record.name, seat, body.getSectHome(), null, null, body.getSectCorePos(), false);
        }
        m_77762_();
        return true;
    }

    public String masterNameForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        SectMember master = record == null ? null : record.master();
        return master == null ? "" : master.name;
    }

    /** The chief of a hall: the highest-ranked living NPC member placed in it, recorded under "hallChiefs". */
    public UUID hallChiefUuidForGameTest(String sectId, String hallId) {
        CompoundTag chiefs = extra("hallChiefs", sectId);
        return chiefs.m_128403_(hallId) ? chiefs.m_128342_(hallId) : null;
    }

    public String hallChiefNameForGameTest(String sectId, String hallId) {
        UUID chief = hallChiefUuidForGameTest(sectId, hallId);
        SectMember member = chief == null ? null : member(sectId, chief);
        return member == null ? null : member.name;
    }

    /**
     * Seats hall chiefs: a hall keeps a chief while the chief stays on the roster; a vacant hall
     * takes the highest-ranked elder not yet leading another hall (the master leads none). A chief
     * belongs to the hall he leads, and a disciple without a hall follows his mentor's.
     */
    private boolean settleHallChiefs(SectRecord record) {
        CompoundTag chiefs = extra("hallChiefs", record.id);
        boolean changed = false;
        java.util.Set<UUID> seated = new java.util.HashSet<>();
        for (String hall : new ArrayList<>(chiefs.m_128431_())) {
            UUID chief = chiefs.m_128342_(hall);
            SectMember member = record.member(chief);
            if (member == null || member.role == SectRole.MASTER || memberSoulStateForGameTest(record.id, chief)) {
                chiefs.m_128473_(hall);
                changed = true;
            } else {
                seated.add(chief);
                SectHall led = SectHall.byId(hall);
                if (led != null && member.hall != led) {
                    member.hall = led;
                    changed = true;
                }
            }
        }
        for (SectHall hall : SectHall.values()) {
            if (chiefs.m_128441_(hall.id())) continue;
            SectMember best = null;
            for (SectMember member : record.members.values()) {
                if (member.player || seated.contains(member.id) || memberSoulStateForGameTest(record.id, member.id)) continue;
                // Halls are led by elders; grand elders and the master stand above the halls.
                if (member.role != SectRole.ELDER) continue;
                if (member.hall != null && member.hall != hall && member.hall != SectHall.RECRUITMENT) continue;
                if (best == null) best = member;
            }
            if (best == null) continue;
            chiefs.m_128362_(hall.id(), best.id);
            seated.add(best.id);
            best.hall = hall;
            changed = true;
        }
        for (SectMember member : record.members.values()) {
            SectMember mentor = member.hall != null || member.mentorId == null ? null : record.member(member.mentorId);
            if (mentor != null && mentor.hall != null) {
                member.hall = mentor.hall;
                changed = true;
            }
        }
        return changed;
    }

    /** The number of living members the sect tries to keep. */
    public void setPopulationBaselineForGameTest(String sectId, int baseline) {
        if (!sects.containsKey(sectId)) return;
        extra("population", sectId).m_128405_("Baseline", Math.max(0, baseline));
        m_77762_();
    }

    /** Below this many living members the recruitment hall goes looking (half the baseline, at least 1). */
    public int populationFloorForGameTest(String sectId) {
        CompoundTag population = extra("population", sectId);
        int baseline = population.m_128441_("Baseline") ? population.m_128451_("Baseline") : 10;
        return Math.max(1, (baseline + 1) / 2);
    }

    /**
     * Sect upkeep: hall chiefs are seated and, while the sect is below its baseline, the loaded
     * recruitment chief takes in one real unaffiliated wanderer near it. Nobody is ever minted.
     * True when anything changed.
     */
    public boolean runSectMaintenanceForGameTest(ServerLevel level, String sectId, boolean force) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.destroyed) return false;
        boolean changed = settleHallChiefs(record);
        // A servant NPC at the disciple gate (Qi Refining late) is apprenticed to its nearest elder as an outer disciple.
        for (SectMember member : new ArrayList<>(record.members.values())) {
            CompoundTag row = member.player || member.role != SectRole.SERVANT ? null : lifeRow(sectId, member.id);
            if (row == null || memberSoulStateForGameTest(sectId, member.id) || rowRealm(row).ordinal() < Realm.QI_REFINING.ordinal()
                    || rowRealm(row) == Realm.QI_REFINING && rowSubStage(row).ordinal() < SubStage.LATE.ordinal()) continue;
            member.role = SectRole.OUTER_DISCIPLE;
            assignNearestMentor(record, member);
            if (member.mentorId == null) { member.role = SectRole.SERVANT; continue; }
            addEvent(record, SectEventType.MENTORSHIP, level.m_46467_(), member.id, member.mentorId.toString());
            if (level.m_8791_(member.id) instanceof WanderingCultivatorEntity body) {
                body.assignSectMembership(record.id, record.name, SectRole.OUTER_DISCIPLE, body.getSectHome(), null, null, body.getSectCorePos(), false);
            }
            changed = true;
        }
        if (livingMemberCountForGameTest(sectId) == 0) {
            if (changed) m_77762_();
            return changed;
        }
        CompoundTag population = extra("population", sectId);
        int baseline = population.m_128441_("Baseline") ? population.m_128451_("Baseline") : 10;
        UUID chiefId = hallChiefUuidForGameTest(sectId, SectHall.RECRUITMENT.id());
        boolean recruited = false;
        if (chiefId != null && (force || livingMemberCountForGameTest(sectId) < baseline)
                && level.m_8791_(chiefId) instanceof WanderingCultivatorEntity chief && chief.m_6084_()
                && !chief.isNpcSoulState()) {
            net.minecraft.world.phys.AABB around = chief.m_20191_().m_82400_(16.0D);
            for (WanderingCultivatorEntity wanderer : level.m_6443_(WanderingCultivatorEntity.class, around,
                    candidate -> candidate.m_6084_() && !candidate.hasSectMembership() && !candidate.isNpcSoulState())) {
                BlockPos home = wanderer.m_20183_();
                if (registerNpcMember(wanderer, record.id, SectRole.OUTER_DISCIPLE, home, SectHall.RECRUITMENT, chiefId, null)) {
                    wanderer.assignSectMembership(record.id, record.name, SectRole.OUTER_DISCIPLE, home, null, null, null, false);
                    recruited = true;
                    changed = true;
                }
                break;
            }
            // Nobody to take in nearby: the chief goes out on a recruiting journey when journeys are on.
            if (!recruited && com.teldavo.cultivation.config.ModCommonConfig.sectJourneysEnabled()
                    && journey(sectId, chiefId) == null
                    && beginJourney(level, sectId, chiefId, JourneyKind.RECRUIT, ItemStack.f_41583_)) {
                changed = true;
            }
        }
        if (changed) m_77762_();
        return changed;
    }

    /**
     * The periodic sect systems of every sect: succession into a vacant master seat, hall chiefs,
     * departments (the mining hall's members learn Ore Refining).
     */
    public void tickSectISystemsForGameTest(ServerLevel level) {
        long now = level.m_46467_();
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (record.destroyed) continue;
            boolean changed = succeedMaster(level, record, now);
            changed |= settleHallChiefs(record);
            changed |= tickDepartments(level, record);
            tickMiningProductionForGameTest(level, record.id);
            changed |= reconcileGuardPosts(record, now);
            changed |= releaseTreasuryThieves(level, record);
            if (changed) m_77762_();
        }
    }

    // ---------------------------------------------------------------- interaction catch-up

    /** At most this many unseen days are settled when a sect is first contacted. */
    private static final int DISTANT_CATCH_UP_DAY_CAP = 300;

    public int distantCatchUpDayCapForGameTest() {
        return DISTANT_CATCH_UP_DAY_CAP;
    }

    public boolean sectInteractedForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        return record != null && record.interacted;
    }

    /**
     * First contact in the world: after the lineage summary, each member whose body is there lives
     * through the settled days (an unseen member does not age); one past its lifespan leaves stasis
     * and plays its death.
     */
    public boolean markSectInteractedForGameTest(ServerLevel level, String sectId, long gameTime) {
        if (!markSectInteractedForGameTest(sectId, gameTime)) return false;
        SectRecord record = sects.get(sectId);
        int days = lineageSummarySettledDaysForGameTest(sectId);
        if (days > 0) for (SectMember member : new ArrayList<>(record.members.values())) {
            CompoundTag row = lifeRow(sectId, member.id);
            if (member.player || row == null || memberSoulStateForGameTest(sectId, member.id)) continue;
            if (!(level.m_8791_(member.id) instanceof WanderingCultivatorEntity body) || !body.m_6084_()
                    || !sectId.equals(body.getSectId())) continue;
            row.m_128347_("AgeDays", row.m_128459_("AgeDays") + days);
            int lifespan = row.m_128451_("Lifespan");
            if (lifespan <= 0 || row.m_128459_("AgeDays") < lifespan) continue;
            com.teldavo.cultivation.event.TimeStasisHandler.clearStoppedTarget(body);
            lifespanDeath(level, record, member, row, body, gameTime);
        }
        m_77762_();
        return true;
    }

    /**
     * First contact with a sect: the days it lived unseen are settled into a lineage summary
     * (capped at {@link #DISTANT_CATCH_UP_DAY_CAP}, the rest compressed). Nobody ages, nobody is
     * recruited; the result only depends on the sect and the two times. True when it ran.
     */
    public boolean markSectInteractedForGameTest(String sectId, long gameTime) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.interacted) return false;
        record.interacted = true;
        CompoundTag lineage = extra("lineage", sectId);
        if (record.createdGameTime < 0L) {
            // An old save without a generated time: contacted, but nothing to settle.
            m_77762_();
            return false;
        }
        long days = Math.max(0L, (gameTime - record.createdGameTime) / DAY_TICKS);
        int settled = (int) Math.min(DISTANT_CATCH_UP_DAY_CAP, days);
        lineage.m_128405_("SettledDays", settled);
        lineage.m_128405_("CompressedDays", (int) Math.max(0L, days - settled));
        lineage.m_128359_("Fingerprint", record.id + "|" + record.seed + "|" + record.createdGameTime / DAY_TICKS
                + "|" + gameTime / DAY_TICKS + "|" + settled);
        if (days > 0) {
            lineage.m_128379_("Summary", true);
            lineage.m_128405_("Retrospective", 1);
        }
        m_77762_();
        return true;
    }

    public int lineageSummarySettledDaysForGameTest(String sectId) {
        return extra("lineage", sectId).m_128451_("SettledDays");
    }

    public int lineageSummaryCompressedDaysForGameTest(String sectId) {
        return extra("lineage", sectId).m_128451_("CompressedDays");
    }

    public boolean hasRetrospectiveLineageSummaryForGameTest(String sectId) {
        return extra("lineage", sectId).m_128471_("Summary");
    }

    public int retrospectiveEventCountForGameTest(String sectId) {
        return extra("lineage", sectId).m_128451_("Retrospective");
    }

    public String distantCatchUpFingerprintForGameTest(String sectId) {
        return extra("lineage", sectId).m_128461_("Fingerprint");
    }

    // ---------------------------------------------------------------- obituaries

    /** Cards the sect screen shows at most. */
    private static final int OBITUARY_CARD_LIMIT = 5;
    /** The organisation tree shows the dead for three days. */
    private static final long OBITUARY_TREE_TICKS = 3 * DAY_TICKS;

    /** Writes an obituary for a member (cause, killer); true when written. */
    public boolean recordObituaryForGameTest(String sectId, UUID id, long gameTime, String cause, String killer) {
        SectRecord record = sects.get(sectId);
        if (record == null || id == null) return false;
        SectMember member = record.member(id);
        CompoundTag all = extra("obituaries", sectId);
        CompoundTag row = new CompoundTag();
        row.m_128359_("Name", member == null ? "" : member.name);
        row.m_128359_("Role", member == null ? SectRole.NONE.id() : member.role.id());
        // The department the member served in: the tree keeps its cards per department.
        row.m_128359_("Department", member == null || member.hall == null ? "" : member.hall.id());
        row.m_128356_("Time", gameTime);
        row.m_128359_("Cause", cause == null ? "" : cause);
        row.m_128359_("Killer", killer == null ? "" : killer);
        row.m_128379_("Card", true);
        row.m_128379_("Tree", true);
        all.m_128365_(id.toString(), row);
        trimObituaryCards(all);
        m_77762_();
        return true;
    }

    /** The death of a member's body, with the cause and killer read from the damage. */
    public boolean recordMemberObituary(ServerLevel level, WanderingCultivatorEntity npc,
            net.minecraft.world.damagesource.DamageSource source) {
        if (npc == null) return false;
        String sectId = sectIdOf(npc);
        if (sectId == null) return false;
        String cause = source == null ? "unknown" : source.m_19385_();
        Entity killer = source == null ? null : source.m_7639_();
        return recordObituaryForGameTest(sectId, npc.m_20148_(), level.m_46467_(), cause,
                killer == null ? "" : nameOf(killer));
    }

    /**
     * Only the newest cards of each department stay on the tree: a further death of the same
     * department pushes its oldest card into the memorial history (the row itself stays).
     */
    private static void trimObituaryCards(CompoundTag all) {
        Map<String, List<String>> visible = new HashMap<>();
        for (String key : all.m_128431_()) {
            CompoundTag row = all.m_128469_(key);
            if (row.m_128471_("Tree")) visible.computeIfAbsent(row.m_128461_("Department"), d -> new ArrayList<>()).add(key);
        }
        for (List<String> cards : visible.values()) {
            cards.sort(java.util.Comparator.<String>comparingLong(key -> all.m_128469_(key).m_128454_("Time")).thenComparing(key -> key));
            for (int i = 0; i < cards.size() - OBITUARY_CARD_LIMIT; i++) {
                all.m_128469_(cards.get(i)).m_128379_("Card", false);
                all.m_128469_(cards.get(i)).m_128379_("Tree", false);
            }
        }
    }

    /** treeOnly: the obituaries still shown on the organisation tree; otherwise the whole memorial history. */
    public int obituaryCountForGameTest(String sectId, boolean treeOnly) {
        CompoundTag all = extra("obituaries", sectId);
        if (!treeOnly) return all.m_128431_().size();
        int count = 0;
        for (String key : all.m_128431_()) if (all.m_128469_(key).m_128471_("Tree")) count++;
        return count;
    }

    /** One line per obituary, oldest first: "uuid|name|role|department|time|cause|killer|card". */
    public String obituaryDigestForGameTest(String sectId) {
        CompoundTag all = extra("obituaries", sectId);
        List<String> keys = new ArrayList<>(all.m_128431_());
        keys.sort(java.util.Comparator.<String>comparingLong(key -> all.m_128469_(key).m_128454_("Time")).thenComparing(key -> key));
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            CompoundTag row = all.m_128469_(key);
            out.append(key).append('|').append(row.m_128461_("Name")).append('|').append(row.m_128461_("Role"))
                    .append('|').append(row.m_128461_("Department")).append('|').append(row.m_128454_("Time"))
                    .append('|').append(row.m_128461_("Cause")).append('|').append(row.m_128461_("Killer"))
                    .append('|').append(row.m_128471_("Card")).append(';');
        }
        return out.toString();
    }

    /** Drops the organisation-tree projection of obituaries three days old (inclusive); true when any changed. */
    public boolean maintainObituariesForGameTest(String sectId, long now) {
        CompoundTag all = extra("obituaries", sectId);
        boolean changed = false;
        for (String key : all.m_128431_()) {
            CompoundTag row = all.m_128469_(key);
            if (row.m_128471_("Tree") && now - row.m_128454_("Time") >= OBITUARY_TREE_TICKS) {
                row.m_128379_("Tree", false);
                changed = true;
            }
        }
        trimObituaryCards(all);
        if (changed) m_77762_();
        return changed;
    }

    public void hideObituaryForGameTest(String sectId, UUID id) {
        CompoundTag all = extra("obituaries", sectId);
        if (id == null || !all.m_128441_(id.toString())) return;
        all.m_128469_(id.toString()).m_128379_("Card", false);
        all.m_128469_(id.toString()).m_128379_("Tree", false);
        m_77762_();
    }

    // ---------------------------------------------------------------- events

    public void addEventForGameTest(String sectId, SectEventType type, long gameTime) {
        recordEvent(sectId, type, gameTime, null, "");
    }

    /** The group a kind of event is shown under on the sect screen. */
    public String eventCategoryForGameTest(SectEventType type) {
        return eventCategory(type);
    }

    static String eventCategory(SectEventType type) {
        if (type == null) return "other";
        // The categories of the sect screen's event filter (SectScreen's fallback for rows without one).
        return switch (type) {
            case BREAKTHROUGH, TRIBULATION_START, TRIBULATION_SUCCESS, TRIBULATION_FAILURE -> "breakthrough";
            case LIFESPAN_DEATH, TRIBULATION_DEATH -> "death";
            case SUCCESSION -> "succession";
            case LEAVE, MENTORSHIP -> "join";
            case RECRUITMENT, JOURNEY_DEPARTED, JOURNEY_COMPLETED, JOURNEY_FAILED -> "expedition_recruitment";
            case DEPARTMENT_FOUNDED, DEPARTMENT_DISSOLVED, DEPARTMENT_PRODUCTION -> "department";
            case WAREHOUSE_INCOME, WAREHOUSE_EXPENSE, TREASURY_CONTAINER_BROKEN -> "warehouse";
            case MEMBER_MURDERED, REVENGE_SWORN -> "revenge";
            case DEFENSE_STARTED -> "defense";
            case SPARRING -> "interaction";
            default -> "task";
        };
    }

    public int eventLimitForGameTest() {
        return MAX_EVENTS;
    }

    /** The sect's events, newest first: type, category, gameTime, actor and text. */
    public ListTag eventsSnapshotForGameTest(String sectId) {
        ListTag out = new ListTag();
        SectRecord record = sects.get(sectId);
        if (record == null) return out;
        for (int i = record.events.size() - 1; i >= 0; i--) {
            SectEvent event = record.events.get(i);
            CompoundTag row = new CompoundTag();
            row.m_128359_("type", event.type().id());
            row.m_128359_("category", eventCategory(event.type()));
            row.m_128356_("gameTime", event.gameTime());
            if (event.actor() != null) row.m_128362_("actor", event.actor());
            row.m_128359_("text", event.text());
            out.add(row);
        }
        return out;
    }

    // ---------------------------------------------------------------- departments (h5)
    // Each department of a sect has a row under "departments": when it was founded, its work
    // cores, its production credit and what it produced today.

    private CompoundTag departments(String sectId) {
        return extra("departments", sectId);
    }

    public boolean departmentActiveForGameTest(String sectId, SectDepartmentType type) {
        return type != null && departments(sectId).m_128441_(type.id());
    }

    /** Founds a department (once); true when it was founded now. */
    public boolean foundDepartmentForGameTest(String sectId, SectDepartmentType type) {
        SectRecord record = sects.get(sectId);
        return record != null && foundDepartment(record, type, record.createdGameTime);
    }

    private boolean foundDepartment(SectRecord record, SectDepartmentType type, long now) {
        CompoundTag all = departments(record.id);
        if (type == null || all.m_128441_(type.id())) return false;
        CompoundTag row = new CompoundTag();
        row.m_128356_("Founded", now);
        all.m_128365_(type.id(), row);
        addEvent(record, SectEventType.DEPARTMENT_FOUNDED, now, null, type.id());
        m_77762_();
        return true;
    }

    /** Dissolves a department: its staff go back to the halls they had before. */
    private boolean dissolveDepartment(SectRecord record, SectDepartmentType type, long now) {
        CompoundTag all = departments(record.id);
        if (!all.m_128441_(type.id())) return false;
        all.m_128473_(type.id());
        // Its shortage order goes with it while no one has taken it up.
        CompoundTag demand = type.hasProduction() ? systemTaskFor(record.id, type.inputItem()) : null;
        if (demand != null && !demand.m_128403_("NpcWorker") && demand.m_128469_("Accepted").m_128456_()) retireSystemTask(record, demand);
        for (SectMember member : record.members.values()) {
            if (member.player || member.hall != type.hall()) continue;
            CompoundTag row = lifeRow(record.id, member.id);
            String original = row == null ? "" : row.m_128461_("OriginalHall");
            member.hall = original.isEmpty() ? null : hallById(original);
            if (row != null) row.m_128473_("OriginalHall");
        }
        addEvent(record, SectEventType.DEPARTMENT_DISSOLVED, now, null, type.id());
        m_77762_();
        return true;
    }

    public int departmentEventCountForGameTest(String sectId, SectDepartmentType type, SectEventType eventType) {
        SectRecord record = sects.get(sectId);
        if (record == null || type == null) return 0;
        int count = 0;
        for (SectEvent event : record.events) if (event.type() == eventType && type.id().equals(event.text())) count++;
        return count;
    }

    public int departmentCoreCountForGameTest(String sectId, SectDepartmentType type) {
        if (!departmentActiveForGameTest(sectId, type)) return 0;
        return departments(sectId).m_128469_(type.id()).m_128467_("Cores").length;
    }

    public void tickDepartmentsForGameTest(ServerLevel level) {
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (!record.destroyed && tickDepartments(level, record)) m_77762_();
        }
    }

    /**
     * Founds and dissolves the sect's departments from what stands in the world (permanent halls
     * always, workshops while a complete structure stands, the herbal hall with alchemy, the
     * treasury with a treasury building) and staffs the new ones.
     */
    private boolean tickDepartments(ServerLevel level, SectRecord record) {
        if (!isSectHomeDimension(record.id, level)) return false;
        long now = level.m_46467_();
        boolean changed = flushOverflow(record);
        for (SectDepartmentType type : SectDepartmentType.values()) {
            boolean standing = switch (type.foundationMode()) {
                case ALWAYS -> type == SectDepartmentType.ENFORCEMENT;
                case STRUCTURE -> {
                    List<Long> cores = new ArrayList<>();
                    for (BlockPos core : workshopSites(record.id, type)) {
                        if (type.structureComplete(level, core)) cores.add(core.m_121878_());
                    }
                    if (!cores.isEmpty()) {
                        foundDepartment(record, type, now);
                        departments(record.id).m_128469_(type.id())
                                .m_128388_("Cores", cores.stream().mapToLong(Long::longValue).toArray());
                    }
                    yield !cores.isEmpty() || (type != SectDepartmentType.ALCHEMY && type != SectDepartmentType.REFINING
                            && departmentActiveForGameTest(record.id, type));
                }
                case DERIVED -> type.parent() != null && departmentActiveForGameTest(record.id, type.parent());
                case BUILDING -> departmentActiveForGameTest(record.id, type) || !record.treasuryContainers.isEmpty()
                        || treasuryBuilding(record) != null;
            };
            if (standing) changed |= foundDepartment(record, type, now);
            else changed |= dissolveDepartment(record, type, now);
            if (standing && type != SectDepartmentType.ENFORCEMENT) changed |= staffDepartment(record, type);
        }
        // The permanent Enforcement Hall takes its staff from those the working departments left.
        if (departmentActiveForGameTest(record.id, SectDepartmentType.ENFORCEMENT)) {
            changed |= staffDepartment(record, SectDepartmentType.ENFORCEMENT);
        }
        changed |= postDepartmentDemands(record, now);
        return changed;
    }

    /**
     * Staffs a department: every department has one elder at its head; working departments
     * (production and the herbal hall) also take a quarter (at least one) of each lower rank's
     * free members.
     */
    private boolean staffDepartment(SectRecord record, SectDepartmentType type) {
        boolean changed = false;
        boolean working = type.hasProduction() || type.foundationMode() == SectDepartmentType.FoundationMode.DERIVED;
        for (SectRole role : SectRole.values()) {
            if (role == SectRole.NONE || role == SectRole.MASTER || role == SectRole.ANCESTOR || role == SectRole.GRAND_ELDER) continue;
            if (role != SectRole.ELDER && !working) continue;
            List<SectMember> free = new ArrayList<>();
            int staffed = 0;
            for (SectMember member : record.members.values()) {
                if (member.player || member.role != role || memberSoulStateForGameTest(record.id, member.id)) continue;
                if (member.hall == type.hall()) staffed++;
                else if (memberDepartmentIdForGameTest(record.id, member.id) == null) free.add(member);
            }
            int eligible = staffed + free.size();
            if (eligible == 0) continue;
            int wanted = role == SectRole.ELDER ? 1 : Math.max(1, (int) Math.floor(eligible * SectDepartmentType.ROLE_ASSIGNMENT_RATIO));
            for (int i = 0; staffed < wanted && i < free.size(); i++, staffed++) {
                SectMember member = free.get(i);
                CompoundTag row = lifeRow(record.id, member.id);
                if (row != null) row.m_128359_("OriginalHall", member.hall == null ? "" : member.hall.id());
                member.hall = type.hall();
                changed = true;
            }
        }
        return changed;
    }

    public int departmentRoleCountForGameTest(String sectId, SectDepartmentType type, SectRole role) {
        SectRecord record = sects.get(sectId);
        if (record == null || type == null) return 0;
        int count = 0;
        for (SectMember member : record.members.values()) {
            if (!member.player && member.hall == type.hall() && member.role == role) count++;
        }
        return count;
    }

    public UUID firstDepartmentMemberForGameTest(String sectId, SectDepartmentType type, SectRole role) {
        SectRecord record = sects.get(sectId);
        if (record == null || type == null) return null;
        for (SectMember member : record.members.values()) {
            if (!member.player && member.hall == type.hall() && member.role == role) return member.id;
        }
        return null;
    }

    /** The mean realm of a department's staff (the production tier follows it). */
    public Realm averageDepartmentRealmForGameTest(String sectId, SectDepartmentType type) {
        SectRecord record = sects.get(sectId);
        if (record == null || type == null) return Realm.QI_REFINING;
        int total = 0;
        int count = 0;
        for (SectMember member : record.members.values()) {
            if (member.player || member.hall != type.hall()) continue;
            CompoundTag row = lifeRow(sectId, member.id);
            if (row == null) continue;
            total += rowRealm(row).ordinal();
            count++;
        }
        return count == 0 ? Realm.QI_REFINING : Realm.values()[Math.round((float) total / count)];
    }

    public double departmentProductionCreditForGameTest(String sectId, SectDepartmentType type) {
        return departmentActiveForGameTest(sectId, type) ? departments(sectId).m_128469_(type.id()).m_128459_("Credit") : 0.0D;
    }

    public int departmentProducedTodayForGameTest(String sectId, SectDepartmentType type) {
        return departmentActiveForGameTest(sectId, type) ? departments(sectId).m_128469_(type.id()).m_128451_("Produced") : 0;
    }

    /**
     * A worker's cycles of work credited to a production department: each cycle adds the
     * worker's realm-weighted points to the department's production credit. Credit is only a
     * measure of work; it never makes goods by itself (production happens at the furnace).
     */
    public void addDepartmentWorkCreditsForGameTest(ServerLevel level, String sectId, SectDepartmentType type, UUID worker,
            int cycles) {
        SectRecord record = sects.get(sectId);
        if (record == null || type == null || !type.hasProduction() || !departmentActiveForGameTest(sectId, type) || cycles <= 0) return;
        SectMember member = record.member(worker);
        CompoundTag life = lifeRow(sectId, worker);
        if (member == null || member.hall != type.hall() || life == null) return;
        CompoundTag row = departments(sectId).m_128469_(type.id());
        long day = level.m_46467_() / DAY_TICKS;
        if (row.m_128454_("Day") != day) {
            row.m_128356_("Day", day);
            row.m_128405_("Produced", 0);
        }
        row.m_128347_("Credit", row.m_128459_("Credit") + (double) cycles * SectDepartmentType.workerPoints(rowRealm(life)));
        m_77762_();
    }

    /** The department screen: every member with rank, hall and department, and every active department. */
    public CompoundTag departmentUiSnapshotForGameTest(ServerLevel level, String sectId) {
        CompoundTag out = new CompoundTag();
        SectRecord record = sects.get(sectId);
        ListTag members = new ListTag();
        ListTag departmentRows = new ListTag();
        if (record != null) {
            long dayTime = level.m_46468_();
            for (SectMember member : record.members.values()) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("uuid", member.id);
                row.m_128359_("name", member.name);
                row.m_128359_("role", member.role.id());
                row.m_128359_("hall", member.hall == null ? "" : member.hall.id());
                String department = memberDepartmentIdForGameTest(sectId, member.id);
                row.m_128359_("departmentId", department == null ? "headquarters" : department);
                String activity;
                if (!member.player && (journey(sectId, member.id) != null || expeditionBusy(member.id))) activity = "journey";
                else if (memberSoulStateForGameTest(sectId, member.id)) activity = "soul";
                else activity = com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.scheduledActivity(dayTime,
                        department != null && SectDepartmentType.byId(department).hasProduction(), false).id();
                row.m_128359_("activityId", activity);
                members.add(row);
            }
            CompoundTag headquarters = new CompoundTag();
            headquarters.m_128359_("id", "headquarters");
            headquarters.m_128405_("staff", (int) record.members.values().stream()
                    .filter(m -> memberDepartmentIdForGameTest(sectId, m.id) == null).count());
            departmentRows.add(headquarters);
            for (SectDepartmentType type : SectDepartmentType.values()) {
                if (!departmentActiveForGameTest(sectId, type)) continue;
                CompoundTag row = new CompoundTag();
                row.m_128359_("id", type.id());
                row.m_128405_("produced", departmentProducedTodayForGameTest(sectId, type));
                row.m_128405_("staff", (int) record.members.values().stream().filter(m -> m.hall == type.hall()).count());
                departmentRows.add(row);
            }
        }
        out.m_128365_("members", members);
        out.m_128365_("departments", departmentRows);
        return out;
    }

    // ---------------------------------------------------------------- system purchase tasks (h5)
    // The sect posts "system" tasks for goods it lacks: a refining hall keeps demon materials at a
    // stock floor, and a member's planned need the warehouse cannot meet becomes a purchase task.

    private static final String DEMON_BOUNTY_TITLE = "sect.teldavo_cultivation.task.demon_bounty";
    /** Contribution-free reward escrowed per bounty, in low spirit stones. */
    private static final int DEMON_BOUNTY_REWARD = 3;

    /** Stock floors kept by the refining hall: the task market's demon material stock targets. */
    private static Map<Item, Integer> demonStockFloors() {
        Map<Item, Integer> floors = new LinkedHashMap<>();
        for (ItemStack target : SectTaskMarketRules.demonMaterialStockTargets()) floors.put(target.m_41720_(), target.m_41613_());
        return floors;
    }

    private static boolean requires(CompoundTag task, Item item) {
        return ItemStack.m_41712_(task.m_128469_("Required")).m_150930_(item);
    }

    private CompoundTag systemTaskFor(String sectId, Item item) {
        CompoundTag all = tasks(sectId);
        for (String id : all.m_128431_()) {
            CompoundTag task = all.m_128469_(id);
            if ("system".equals(task.m_128461_("Source")) && requires(task, item)) return task;
        }
        return null;
    }

    /** Posts a system task for count items; its id. */
    public String addSystemPurchaseTaskForGameTest(String sectId, Item item, int count, long now) {
        SectRecord record = sects.get(sectId);
        if (record == null || item == null || count < 1) return "";
        return postSystemTask(record, item, count, now, DEMON_BOUNTY_TITLE, ItemStack.f_41583_);
    }

    private String postSystemTask(SectRecord record, Item item, int count, long now, String title, ItemStack escrow) {
        String id = UUID.nameUUIDFromBytes((record.id + "|system|" + item.m_5524_()).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        CompoundTag task = new CompoundTag();
        task.m_128359_("Id", id);
        task.m_128359_("Source", "system");
        task.m_128359_("Title", title);
        task.m_128359_("Condition", title + ".condition");
        task.m_128365_("Required", new ItemStack(item).m_41739_(new CompoundTag()));
        task.m_128405_("RequiredCount", count);
        task.m_128365_("Reward", escrow.m_41739_(new CompoundTag()));
        task.m_128359_("RewardKind", escrow.m_41619_() ? "contribution" : "item");
        task.m_128405_("Contribution", count);
        task.m_128356_("Posted", now);
        task.m_128356_("Expires", now + 7 * DAY_TICKS);
        task.m_128365_("Accepted", new CompoundTag());
        tasks(record.id).m_128365_(id, task);
        addEvent(record, SectEventType.TASK_POSTED, now, null, id);
        m_77762_();
        return id;
    }

    /** A retired system task gives its escrow back to the warehouse (what does not fit waits in the overflow). */
    private void retireSystemTask(SectRecord record, CompoundTag task) {
        ItemStack escrow = ItemStack.m_41712_(task.m_128469_("Reward"));
        if (!escrow.m_41619_()) insertOrOverflow(record, escrow);
        tasks(record.id).m_128473_(task.m_128461_("Id"));
        m_77762_();
    }

    /** Puts stack in the warehouse; what does not fit is kept, by item, in the sect's durable overflow. */
    private void insertOrOverflow(SectRecord record, ItemStack stack) {
        if (insert(record, stack)) return;
        CompoundTag overflow = extra("systemRefunds", record.id);
        String key = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        overflow.m_128405_(key, overflow.m_128451_(key) + stack.m_41613_());
    }

    /** Moves what the durable overflow holds into the warehouse as far as it fits. */
    private boolean flushOverflow(SectRecord record) {
        CompoundTag overflow = extra("systemRefunds", record.id);
        boolean changed = false;
        for (String key : new ArrayList<>(overflow.m_128431_())) {
            Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(key));
            int before = overflow.m_128451_(key);
            int count = before;
            while (count > 0 && item != null) {
                ItemStack stack = new ItemStack(item, Math.min(count, new ItemStack(item).m_41741_()));
                int size = stack.m_41613_();
                boolean whole = insert(record, stack);
                count -= size - stack.m_41613_();
                if (!whole) break;
            }
            if (count > 0) overflow.m_128405_(key, count);
            else overflow.m_128473_(key);
            changed |= count != before;
        }
        return changed;
    }

    /**
     * Keeps the sect's system tasks in step with its stock (the warehouse plus its linked physical
     * storage): each refining-hall floor with a deficit has one bounty for exactly the deficit (its
     * reward escrowed from the stock when there), a met floor retires its bounty and refunds the
     * escrow to the warehouse; members' needs no shop visit meets get purchase tasks. False, with
     * nothing changed, while linked storage cannot be read.
     */
    public boolean ensureSystemPurchaseTasksForGameTest(ServerLevel level, String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.destroyed) return false;
        // With linked physical storage the stock is only known while that storage answers.
        List<net.minecraftforge.items.IItemHandler> linked = record.linkedStoragePlate == null ? List.of() : laborStorage(level, sectId);
        // A link whose loaded plate position holds no formation plate any more leaves only the
        // warehouse; a plate that is there but asleep, or out of reach, pauses the bookkeeping.
        if (record.linkedStoragePlate != null && linked.isEmpty()
                && (technologyWarehouse(sectId) || !SectLabor.loadedHalo(level, record.linkedStoragePlate, 0)
                || level.m_7702_(record.linkedStoragePlate) instanceof com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity)) {
            return false;
        }
        long now = level.m_46467_();
        if (departmentActiveForGameTest(sectId, SectDepartmentType.REFINING)) {
            for (Map.Entry<Item, Integer> floor : demonStockFloors().entrySet()) {
                int deficit = Math.max(0, floor.getValue() - stockCount(record, linked, floor.getKey()));
                CompoundTag task = systemTaskFor(sectId, floor.getKey());
                if (deficit == 0) {
                    if (task != null) retireSystemTask(record, task);
                } else if (task == null) {
                    Item stone = com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get();
                    ItemStack escrow = ItemStack.f_41583_;
                    if (stockCount(record, linked, stone) >= DEMON_BOUNTY_REWARD) {
                        takeStock(record, linked, stone, DEMON_BOUNTY_REWARD);
                        escrow = new ItemStack(stone, DEMON_BOUNTY_REWARD);
                    }
                    postSystemTask(record, floor.getKey(), deficit, now, DEMON_BOUNTY_TITLE, escrow);
                } else if (task.m_128451_("RequiredCount") != deficit) {
                    task.m_128405_("RequiredCount", deficit);
                    m_77762_();
                }
            }
        }
        CompoundTag visits = extra("shopVisits", sectId);
        for (SectMember member : record.members.values()) {
            if (member.player || visits.m_128441_(member.id.toString())) continue;
            // A need no shop visit will meet (out of stock, or the member cannot pay) goes to the task market.
            ItemStack need = memberNeed(lifeRow(sectId, member.id));
            if (need.m_41619_()) continue;
            if (systemTaskFor(sectId, need.m_41720_()) == null) {
                postSystemTask(record, need.m_41720_(), need.m_41613_(), now,
                        "sect.teldavo_cultivation.task.purchase", ItemStack.f_41583_);
            }
        }
        return true;
    }

    public int systemPurchaseTaskCountForGameTest(String sectId) {
        CompoundTag all = tasks(sectId);
        int count = 0;
        for (String id : all.m_128431_()) if ("system".equals(all.m_128469_(id).m_128461_("Source"))) count++;
        return count;
    }

    /** Items still wanted by the sect's open tasks for this item. */
    public int taskRequiredItemCountForGameTest(String sectId, Item item) {
        CompoundTag all = tasks(sectId);
        int count = 0;
        for (String id : all.m_128431_()) {
            CompoundTag task = all.m_128469_(id);
            if (requires(task, item)) count += task.m_128451_("RequiredCount");
        }
        return count;
    }

    public String taskTitleKeyForRequiredItemForGameTest(String sectId, Item item) {
        CompoundTag task = systemTaskFor(sectId, item);
        return task == null ? "" : task.m_128461_("Title");
    }

    public String taskConditionKeyForRequiredItemForGameTest(String sectId, Item item) {
        CompoundTag task = systemTaskFor(sectId, item);
        return task == null ? "" : task.m_128461_("Condition");
    }

    /** A wanted count fits one identity (item without tags) whatever its size; legacy loads keep counts up to the cap. */
    public boolean legacyIdentityCountsLoadForGameTest(Item item, int count) {
        CompoundTag saved = new ItemStack(item).m_41739_(new CompoundTag());
        saved.m_128405_("RequiredCount", count);
        return ItemStack.m_41712_(saved).m_150930_(item) && saved.m_128451_("RequiredCount") == count;
    }

    /** The task's wanted identity is a plain, single item (no count or tag folded into it). */
    public boolean taskRequiredIdentityLegalForGameTest(String sectId, Item item) {
        CompoundTag all = tasks(sectId);
        for (String id : all.m_128431_()) {
            CompoundTag task = all.m_128469_(id);
            if (!requires(task, item)) continue;
            ItemStack identity = ItemStack.m_41712_(task.m_128469_("Required"));
            return identity.m_41613_() == 1 && !identity.m_41782_() && task.m_128451_("RequiredCount") > 0;
        }
        return false;
    }

    /** Escrowed rewards of retired system tasks that went back to the warehouse. */
    public int systemEscrowRefundItemCountForGameTest(String sectId, Item item) {
        return extra("systemRefunds", sectId).m_128451_(String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item)));
    }

    public int durableWarehouseItemCountForGameTest(String sectId, Item item) {
        return warehouseItemCountForGameTest(sectId, item) + systemEscrowRefundItemCountForGameTest(sectId, item);
    }

    /** The durable warehouse plus the sect's linked physical storage. */
    public int durableWarehouseItemCountForGameTest(ServerLevel level, String sectId, Item item) {
        SectRecord record = sects.get(sectId);
        if (record == null) return 0;
        return stockCount(record, record.linkedStoragePlate == null ? List.of() : laborStorage(level, sectId), item);
    }

    /** What the warehouse and the linked storage hold of an item together. */
    private int stockCount(SectRecord record, List<net.minecraftforge.items.IItemHandler> linked, Item item) {
        int total = warehouseCount(record, new ItemStack(item));
        for (net.minecraftforge.items.IItemHandler handler : linked) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                if (handler.getStackInSlot(slot).m_150930_(item)) total += handler.getStackInSlot(slot).m_41613_();
            }
        }
        return total;
    }

    /** Takes count of an item, linked storage first, then the warehouse; the caller checked the stock. */
    private void takeStock(SectRecord record, List<net.minecraftforge.items.IItemHandler> linked, Item item, int count) {
        for (net.minecraftforge.items.IItemHandler handler : linked) {
            for (int slot = 0; slot < handler.getSlots() && count > 0; slot++) {
                if (!handler.getStackInSlot(slot).m_150930_(item)) continue;
                count -= handler.extractItem(slot, count, false).m_41613_();
            }
        }
        if (count > 0) takeFromWarehouse(record, new ItemStack(item), Math.min(count, warehouseCount(record, new ItemStack(item))));
    }

    /** Every warehouse stack is a real, non-empty stack within its own size limit. */
    public boolean warehouseAuthorityStacksLegalForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return false;
        for (ItemStack stack : record.warehouse) {
            if (stack.m_41619_() || stack.m_41613_() > stack.m_41741_()) return false;
        }
        return record.warehouse.size() <= WAREHOUSE_CAPACITY;
    }

    /** Takes up to count of item out of the warehouse; how many were taken. */
    public int removeWarehouseItemsForGameTest(String sectId, Item item, int count) {
        SectRecord record = sects.get(sectId);
        if (record == null || count <= 0) return 0;
        ItemStack sample = new ItemStack(item);
        int taken = Math.min(count, warehouseCount(record, sample));
        if (taken > 0) {
            takeFromWarehouse(record, sample, taken);
            m_77762_();
        }
        return taken;
    }

    /** Open board tasks a player posted and nobody finished yet. */
    public int activePublishedTaskCountForGameTest(String sectId, UUID poster) {
        return playerPostTaskCountForGameTest(sectId, poster);
    }

    /** Player tasks past their deadline are refunded to their posters; true when any expired. */
    public boolean expirePlayerTasksForGameTest(String sectId, long now) {
        CompoundTag all = tasks(sectId);
        boolean changed = false;
        for (String id : new ArrayList<>(all.m_128431_())) {
            CompoundTag task = all.m_128469_(id);
            if (!"player".equals(task.m_128461_("Source")) || now < task.m_128454_("Expires")) continue;
            refund(sectId, task, "expired");
            all.m_128473_(id);
            changed = true;
        }
        if (changed) m_77762_();
        return changed;
    }

    /** NPC-issued tasks whose issuer left the roster are dropped; true when any was. */
    public boolean pruneOrphanedIssuerTasksForGameTest(String sectId) {
        CompoundTag all = tasks(sectId);
        boolean changed = false;
        for (String id : new ArrayList<>(all.m_128431_())) {
            CompoundTag task = all.m_128469_(id);
            if (!"npc".equals(task.m_128461_("Source")) || !task.m_128403_("Issuer")) continue;
            if (member(sectId, task.m_128342_("Issuer")) != null) continue;
            all.m_128473_(id);
            changed = true;
        }
        if (changed) m_77762_();
        return changed;
    }

    /** An NPC elder's task asking members for a stack, paid in contribution. */
    public boolean addNpcIssuerTaskForGameTest(String sectId, WanderingCultivatorEntity issuer, ItemStack wanted) {
        SectRecord record = sects.get(sectId);
        if (record == null || issuer == null || wanted == null || wanted.m_41619_()
                || !isRegisteredMemberOfSect(sectId, issuer.m_20148_())) return false;
        long now = issuer.m_9236_().m_46467_();
        String id = UUID.randomUUID().toString();
        CompoundTag task = new CompoundTag();
        task.m_128359_("Id", id);
        task.m_128359_("Source", "npc");
        task.m_128362_("Issuer", issuer.m_20148_());
        task.m_128359_("IssuerName", issuer.getCultivatorNameStorage());
        task.m_128359_("IssuerRole", roleIn(sectId, issuer.m_20148_()).id());
        task.m_128365_("Required", new ItemStack(wanted.m_41720_()).m_41739_(new CompoundTag()));
        task.m_128405_("RequiredCount", wanted.m_41613_());
        task.m_128365_("Reward", new CompoundTag());
        task.m_128359_("RewardKind", "contribution");
        task.m_128405_("Contribution", wanted.m_41613_());
        task.m_128356_("Posted", now);
        task.m_128356_("Expires", now + 3 * DAY_TICKS);
        task.m_128365_("Accepted", new CompoundTag());
        tasks(sectId).m_128365_(id, task);
        addEvent(record, SectEventType.TASK_POSTED, now, issuer.m_20148_(), id);
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- NPC shop visits (h5)

    /** The outcome of an NPC's visit to the sect shop. */
    public enum NpcShopPurchaseResult {
        SUCCESS,
        NO_VISIT,
        OUT_OF_STOCK,
        NOT_MEMBER
    }

    /** Members whose need the warehouse can meet are sent to the shop; true when any visit was planned. */
    public boolean planNpcShopVisitsForGameTest(ServerLevel level, String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return false;
        CompoundTag visits = extra("shopVisits", sectId);
        boolean planned = false;
        for (SectMember member : record.members.values()) {
            if (member.player || visits.m_128441_(member.id.toString())) continue;
            ItemStack need = memberNeed(lifeRow(sectId, member.id));
            if (need.m_41619_() || warehouseCount(record, need) < need.m_41613_()) continue;
            // The shop price is paid in contribution; a member who cannot pay makes no visit.
            if (member.contribution < SectShopPricing.buyContribution(need, need.m_41613_())) continue;
            visits.m_128365_(member.id.toString(), need.m_41739_(new CompoundTag()));
            planned = true;
        }
        if (planned) m_77762_();
        return planned;
    }

    public boolean hasNpcShopVisitForGameTest(String sectId, UUID id) {
        return id != null && extra("shopVisits", sectId).m_128441_(id.toString());
    }

    /** The visiting member takes its need from the warehouse into its own bag. */
    public NpcShopPurchaseResult completeNpcShopVisit(ServerLevel level, String sectId, UUID id) {
        SectRecord record = sects.get(sectId);
        CompoundTag row = lifeRow(sectId, id);
        if (record == null || row == null) return NpcShopPurchaseResult.NOT_MEMBER;
        CompoundTag visits = extra("shopVisits", sectId);
        if (!visits.m_128441_(id.toString())) return NpcShopPurchaseResult.NO_VISIT;
        ItemStack need = ItemStack.m_41712_(visits.m_128469_(id.toString()));
        visits.m_128473_(id.toString());
        m_77762_();
        if (need.m_41619_() || warehouseCount(record, need) < need.m_41613_()) return NpcShopPurchaseResult.OUT_OF_STOCK;
        SectMember buyer = record.member(id);
        int price = SectShopPricing.buyContribution(need, need.m_41613_());
        if (buyer.contribution < price) return NpcShopPurchaseResult.OUT_OF_STOCK;
        buyer.contribution -= price;
        takeFromWarehouse(record, need, need.m_41613_());
        List<ItemStack> items = personalItems(row);
        items.add(need.m_41777_());
        storePersonalItems(row, items);
        row.m_128473_("Need");
        addEvent(record, SectEventType.WAREHOUSE_INCOME, level.m_46467_(), id, "shop");
        return NpcShopPurchaseResult.SUCCESS;
    }

    // ---------------------------------------------------------------- defense incidents (h5)
    // An attack on a member opens one incident per attacker under "defenseIncidents": the guards
    // answering it, when it started and when it was last renewed.

    /** An incident lapses when nobody renewed it for this long. */
    private static final long DEFENSE_INCIDENT_TTL = 300L;
    /** Guards sent to a critical emergency; a member's death widens it to this many. */
    private static final int EMERGENCY_RESPONDERS = 2;
    private static final int DEATH_RESPONDERS = 3;
    private static final double EMERGENCY_RANGE = 24.0D;

    /** The saved layout of a defense incident: one incident per attacker, its responders by name. */
    static final int DEFENSE_INCIDENT_SCHEMA = 2;

    private CompoundTag defenseIncidents(String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        return record == null ? new CompoundTag() : record.defenseIncidents;
    }

    /** An incident ends when its attacker gets this far from where it began. */
    private static final double DEFENSE_INCIDENT_RANGE = 48.0D;

    /**
     * A member is in mortal danger (or died, when death is true): the attacker becomes an enemy of
     * the sect and one incident is opened against it; the nearest free guards (then other members)
     * answer it, two for an emergency and three once a member died. Repeated calls are idempotent.
     */
    public boolean handleSectMemberEmergency(ServerLevel level, WanderingCultivatorEntity victim, ServerPlayer attacker,
            boolean death) {
        if (victim == null || attacker == null) return false;
        String sectId = sectIdOf(victim);
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed || sectId.equals(sectIdOf(attacker))) return false;
        long now = level.m_46467_();
        CompoundTag incidents = defenseIncidents(sectId);
        String key = attacker.m_20148_().toString();
        boolean opened = !incidents.m_128441_(key);
        if (opened) {
            CompoundTag incident = new CompoundTag();
            incident.m_128356_("Started", now);
            incident.m_128362_("Victim", victim.m_20148_());
            incident.m_128365_("Responders", new ListTag());
            incidents.m_128365_(key, incident);
            addEvent(record, SectEventType.DEFENSE_STARTED, now, attacker.m_20148_(), nameOf(attacker));
        }
        CompoundTag incident = incidents.m_128469_(key);
        incident.m_128356_("lastAggressionGameTime", now);
        if (!incident.m_128441_("Origin")) incident.m_128356_("Origin", victim.m_20183_().m_121878_());
        ListTag responders = incident.m_128437_("Responders", Tag.TAG_COMPOUND);
        java.util.Set<UUID> answering = new java.util.HashSet<>();
        for (int i = 0; i < responders.size(); i++) answering.add(responders.m_128728_(i).m_128342_("Id"));
        int wanted = death ? DEATH_RESPONDERS : EMERGENCY_RESPONDERS;
        if (answering.size() < wanted) {
            List<WanderingCultivatorEntity> candidates = level.m_6443_(WanderingCultivatorEntity.class,
                    victim.m_20191_().m_82400_(EMERGENCY_RANGE), npc -> npc != victim && npc.m_6084_()
                            && !npc.isNpcSoulState() && sectId.equals(sectIdOf(npc)) && !answering.contains(npc.m_20148_())
                            && npc.m_5448_() == null && !expeditionBusy(npc.m_20148_()) && !npc.isOnSectJourney()
                            && Math.abs(npc.m_20186_() - victim.m_20186_()) <= 8.0D);
            candidates.sort(java.util.Comparator
                    .comparingInt((WanderingCultivatorEntity npc) -> roleIn(sectId, npc.m_20148_()) == SectRole.GUARD_DISCIPLE ? 0 : 1)
                    .thenComparingDouble(npc -> npc.m_20280_(victim)));
            for (WanderingCultivatorEntity npc : candidates) {
                if (answering.size() >= wanted) break;
                if (!npc.assignSectEmergencySupport(attacker)) continue;
                CompoundTag row = new CompoundTag();
                row.m_128362_("Id", npc.m_20148_());
                responders.add(row);
                answering.add(npc.m_20148_());
            }
            incident.m_128365_("Responders", responders);
        }
        if (!record.enemies.containsKey(attacker.m_20148_())) {
            record.enemies.put(attacker.m_20148_(), new EnemyMark(death ? "murder" : "attack", now));
        }
        m_77762_();
        return opened;
    }

    /**
     * An ordinary hit on a member: only a hit that leaves it at a quarter of its health or less
     * is an emergency; anything lighter opens nothing.
     */
    public void handleSectMemberAttacked(ServerLevel level, WanderingCultivatorEntity victim, ServerPlayer attacker) {
        if (victim == null || attacker == null) return;
        if (victim.m_21223_() <= victim.m_21233_() * 0.25F) handleSectMemberEmergency(level, victim, attacker, false);
    }

    /**
     * A landed hit on a registered member by an outsider: every other loaded member of its roster
     * borrows the attacker as its whole-sect target (no incident, enemy mark or revenge).
     */
    public void rallySectCollectiveDefense(ServerLevel level, WanderingCultivatorEntity victim, net.minecraft.world.entity.LivingEntity attacker) {
        String sectId = memberIndex.get(victim.m_20148_());
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || attacker == null || sectId.equals(memberIndex.get(attacker.m_20148_()))) return;
        for (SectMember member : new ArrayList<>(record.members.values())) {
            WanderingCultivatorEntity npc = member.player || member.id.equals(victim.m_20148_()) ? null
                    : findLoadedNpcMember(level, sectId, member.id);
            if (npc != null) npc.assignSectCollectiveDefense(attacker);
        }
    }

    public int defenseIncidentCountForGameTest(String sectId) {
        return defenseIncidents(sectId).m_128431_().size();
    }

    public int defenseResponderCountForGameTest(String sectId, UUID attacker) {
        if (attacker == null || !defenseIncidents(sectId).m_128441_(attacker.toString())) return 0;
        return defenseIncidents(sectId).m_128469_(attacker.toString()).m_128437_("Responders", Tag.TAG_COMPOUND).size();
    }

    public boolean isDefenseResponderForGameTest(String sectId, UUID attacker, UUID responder) {
        if (attacker == null || responder == null || !defenseIncidents(sectId).m_128441_(attacker.toString())) return false;
        ListTag responders = defenseIncidents(sectId).m_128469_(attacker.toString()).m_128437_("Responders", Tag.TAG_COMPOUND);
        for (int i = 0; i < responders.size(); i++) if (responder.equals(responders.m_128728_(i).m_128342_("Id"))) return true;
        return false;
    }

    /** Lapsed incidents and incidents whose attacker is gone are closed; their responders stand down. */
    public void tickDefenseIncidentsForGameTest(ServerLevel level) {
        long now = level.m_46467_();
        for (String sectId : new ArrayList<>(sects.keySet())) {
            if (!isSectHomeDimension(sectId, level)) continue;
            CompoundTag incidents = defenseIncidents(sectId);
            for (String key : new ArrayList<>(incidents.m_128431_())) {
                CompoundTag incident = incidents.m_128469_(key);
                UUID attacker = UUID.fromString(key);
                Entity body = level.m_8791_(attacker);
                boolean gone = body == null || !body.m_6084_();
                boolean left = !gone && incident.m_128441_("Origin")
                        && body.m_20183_().m_123331_(BlockPos.m_122022_(incident.m_128454_("Origin")))
                        > DEFENSE_INCIDENT_RANGE * DEFENSE_INCIDENT_RANGE;
                long last = Math.max(incident.m_128454_("Started"), incident.m_128454_("lastAggressionGameTime"));
                if (gone || left || now - last >= DEFENSE_INCIDENT_TTL) {
                    closeIncident(level, sectId, attacker);
                    continue;
                }
                // A responder now fighting someone else (a personal retaliation) leaves the incident.
                ListTag responders = incident.m_128437_("Responders", Tag.TAG_COMPOUND);
                ListTag kept = new ListTag();
                for (int i = 0; i < responders.size(); i++) {
                    UUID id = responders.m_128728_(i).m_128342_("Id");
                    if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc && npc.m_5448_() != null
                            && !attacker.equals(npc.m_5448_().m_20148_())) {
                        npc.clearSectEmergencySupport(attacker);
                        m_77762_();
                        continue;
                    }
                    kept.add(responders.m_128728_(i));
                }
                incident.m_128365_("Responders", kept);
            }
        }
    }

    private void closeIncident(ServerLevel level, String sectId, UUID attacker) {
        CompoundTag incidents = defenseIncidents(sectId);
        if (!incidents.m_128441_(attacker.toString())) return;
        ListTag responders = incidents.m_128469_(attacker.toString()).m_128437_("Responders", Tag.TAG_COMPOUND);
        for (int i = 0; i < responders.size(); i++) {
            if (level != null && level.m_8791_(responders.m_128728_(i).m_128342_("Id")) instanceof WanderingCultivatorEntity npc) {
                // Only the target the incident gave is taken back; personal and newer targets stay.
                if (npc.isSectEmergencySupportForGameTest(attacker) && npc.m_5448_() != null
                        && attacker.equals(npc.m_5448_().m_20148_())) {
                    npc.m_6710_(null);
                }
                npc.clearSectEmergencySupport(attacker);
            }
        }
        incidents.m_128473_(attacker.toString());
        m_77762_();
    }

    /** The attacker died: every defense incident against it closes now (its enemy marks stay). */
    public void closeDefenseIncidentsOf(ServerLevel level, UUID attacker) {
        if (attacker == null) return;
        for (String sectId : new ArrayList<>(sects.keySet())) closeIncident(level, sectId, attacker);
    }

    /** A player's hostility ends (death, pardon): its incidents close and it stops being an enemy. */
    public void clearPlayerHostility(UUID player) {
        if (player == null) return;
        for (SectRecord record : sects.values()) {
            defenseIncidents(record.id).m_128473_(player.toString());
            record.enemies.remove(player);
            record.enemyRetaliationRoles.remove(player);
        }
        extra("sameSectCombat").m_128473_(player.toString());
        m_77762_();
    }

    /**
     * The nearest living enemy of the sect within range of the seeker that a member of this role
     * may fight, or null.
     */
    public net.minecraft.world.entity.LivingEntity findNearestEnemyOfSect(ServerLevel level, String sectId, SectRole role,
            WanderingCultivatorEntity seeker, double range) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || seeker == null || record.enemies.isEmpty()) return null;
        net.minecraft.world.entity.LivingEntity best = null;
        double bestDistance = range * range;
        for (UUID enemy : record.enemies.keySet()) {
            SectRole wanted = record.enemyRetaliationRoles.get(enemy);
            if (wanted != null && role != null && role.rank() < wanted.rank()) continue;
            if (!(level.m_8791_(enemy) instanceof net.minecraft.world.entity.LivingEntity living) || !living.m_6084_()) continue;
            double distance = living.m_20280_(seeker);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = living;
            }
        }
        return best;
    }

    /** Two members of one sect who chose to fight each other (sparring is not recorded). */
    public void recordSameSectCombatPair(Entity first, Entity second) {
        if (first == null || second == null || !sameSect(first, second)) return;
        CompoundTag pairs = extra("sameSectCombat");
        pairs.m_128379_(first.m_20148_() + "|" + second.m_20148_(), true);
        m_77762_();
    }

    public boolean hasSameSectCombatPair(Entity first, Entity second) {
        if (first == null || second == null) return false;
        CompoundTag pairs = extra("sameSectCombat");
        return pairs.m_128471_(first.m_20148_() + "|" + second.m_20148_())
                || pairs.m_128471_(second.m_20148_() + "|" + first.m_20148_());
    }

    // ---------------------------------------------------------------- duties and performances (h5)

    /** A member's standing duty and where it is carried out (null target when it has no fixed place). */
    public record SectDuty(SectDutyKind kind, BlockPos target) {
    }

    /** A request for a member to perform (meditate, mourn ...), optionally naming the actor shown. */
    public record SectPerformanceRequest(SectPerformanceKind kind, String sectId, UUID memberId, String actor) {
        public static SectPerformanceRequest of(SectPerformanceKind kind, String sectId, UUID memberId) {
            return new SectPerformanceRequest(kind, sectId == null ? "" : sectId, memberId, "");
        }

        public SectPerformanceRequest withActor(String actor) {
            return new SectPerformanceRequest(kind, sectId, memberId, actor == null ? "" : actor);
        }
    }

    // ---- generated protection arrays ---------------------------------------------------------

    /**
     * The parts a generated protection array puts into its four slots (three blocks from the core
     * plate on each horizontal axis), in claim order: the n-th slot claimed for a sect becomes
     * the n-th part.
     */
    public enum ArrayReplacement {
        SPIRIT_CORE(false),
        SECT_PROTECTION_FLAG(true),
        MAZE_FLAG(true),
        SECOND_SPIRIT_CORE(false);

        private final boolean flag;

        ArrayReplacement(boolean flag) {
            this.flag = flag;
        }

        public boolean isFlag() {
            return flag;
        }

        /** How many of the parts are formation flags (protection and maze). */
        public static int flagCount() {
            int count = 0;
            for (ArrayReplacement part : values()) {
                if (part.flag) count++;
            }
            return count;
        }

        /** The part taken by the claim at this index, or null past the last part. */
        public static ArrayReplacement forClaim(int index) {
            return index >= 0 && index < values().length ? values()[index] : null;
        }

        /** The block of this part at the tier (HIGH for a natural-tier array, else IMMORTAL). */
        public net.minecraft.world.level.block.state.BlockState state(boolean high) {
            net.minecraft.world.level.block.Block block = switch (this) {
                case SPIRIT_CORE, SECOND_SPIRIT_CORE -> high
                        ? com.teldavo.cultivation.registry.ModBlocks.HIGH_SPIRIT_VEIN_CORE.get()
                        : com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get();
                case SECT_PROTECTION_FLAG -> high
                        ? com.teldavo.cultivation.registry.ModBlocks.HIGH_SECT_PROTECTION_FLAG.get()
                        : com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get();
                case MAZE_FLAG -> high
                        ? com.teldavo.cultivation.registry.ModBlocks.HIGH_MAZE_FLAG.get()
                        : com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_MAZE_FLAG.get();
            };
            return block.m_49966_();
        }
    }

    /** Claims an array slot for the sect (the next part in {@link ArrayReplacement} order); false when already claimed or full. */
    public boolean claimArrayReplacement(String sectId, BlockPos pos) {
        SectRecord record = sects.get(sectId);
        if (record == null || pos == null) return false;
        BlockPos key = pos.m_7949_();
        if (record.arrayClaims.contains(key) || record.arrayClaims.size() >= ArrayReplacement.values().length) return false;
        record.arrayClaims.add(key);
        m_77762_();
        return true;
    }

    /** The claimed array slots that hold the sect's formation flags, in claim order. */
    public List<BlockPos> arrayFlagPositions(String sectId) {
        SectRecord record = sects.get(sectId);
        List<BlockPos> out = new ArrayList<>();
        if (record == null) return out;
        for (int i = 0; i < record.arrayClaims.size(); i++) {
            ArrayReplacement part = ArrayReplacement.forClaim(i);
            if (part != null && part.isFlag()) out.add(record.arrayClaims.get(i));
        }
        return out;
    }

    /** Whether the block entity there carries the natural-tier processor's array placeholder mark. */
    public static boolean markedNaturalPlaceholder(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity != null && blockEntity.getPersistentData()
                .m_128471_(com.teldavo.cultivation.worldgen.WorldNaturalTierProcessor.PLACEHOLDER);
    }

    /** A template placeholder: a raw supreme spirit vein core, or a block the processor marked as one. */
    private static boolean isArrayPlaceholder(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60713_(com.teldavo.cultivation.registry.ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get())
                || markedNaturalPlaceholder(level, pos);
    }

    /** The four array slots around a core plate: west, north, south, east, three blocks out. */
    private static List<BlockPos> arraySlots(BlockPos corePos) {
        return List.of(corePos.m_122025_(3), corePos.m_122013_(3), corePos.m_122020_(3), corePos.m_122030_(3));
    }

    /**
     * Turns the template placeholders left in the sect's unclaimed array slots into the parts
     * still missing (claimed in order, at the sect's birth tier). A placeholder that already is the
     * wanted block keeps its block entity and only loses its mark. Slots outside loaded chunks
     * and blocks outside the four slots are never touched. True when anything was claimed.
     */
    public boolean repairGeneratedProtectionArray(ServerLevel level, String sectId) {
        SectRecord record = sects.get(sectId);
        if (level == null || record == null || record.corePos == null || record.destroyed) return false;
        boolean changed = false;
        for (BlockPos slot : arraySlots(record.corePos)) {
            ArrayReplacement part = ArrayReplacement.forClaim(record.arrayClaims.size());
            if (part == null) break;
            if (record.arrayClaims.contains(slot) || !level.m_46805_(slot) || !isArrayPlaceholder(level, slot)) continue;
            net.minecraft.world.level.block.state.BlockState wanted = part.state(record.birthArrayHigh);
            if (level.m_8055_(slot).m_60734_() == wanted.m_60734_()) {
                net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(slot);
                if (blockEntity != null) {
                    blockEntity.getPersistentData().m_128473_(com.teldavo.cultivation.worldgen.WorldNaturalTierProcessor.PLACEHOLDER);
                    blockEntity.m_6596_();
                }
            } else {
                level.m_7731_(slot, wanted, 3);
            }
            // A HIGH spirit vein core claimed for the array keeps the natural site's immortal supply.
            com.teldavo.cultivation.worldgen.NaturalStructureQi.bindGroundSource(level.m_7702_(slot));
            record.arrayClaims.add(slot.m_7949_());
            changed = true;
        }
        if (changed) m_77762_();
        return changed;
    }

    /**
     * Sets up a generated sect's array on its core plate from the saved data. The plate's sect is
     * the one registered at its position; a plate without one inside a coreless sect's
     * protection-array building is adopted as that sect's core. Leftover placeholders are
     * repaired first, then the plate is named and links the two flags, the protection flag at
     * the sect radius and the maze flag two blocks inside it. An active plate is recalibrated to
     * the saved radii (unless a player edited it); a configured plate that was switched off stays
     * off. True when the plate ends up active with the saved layout.
     */
    public boolean configureGeneratedArrayCoreIfReady(ServerLevel level,
            com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity core) {
        if (level == null || core == null) return false;
        BlockPos pos = core.m_58899_();
        SectRecord record = findGeneratedSectByCore(level, pos);
        if (record == null) record = adoptOrphanArrayCore(level, pos);
        if (record == null || record.destroyed) return false;
        recalibrateGeneratedArrayRadius(record.id);
        repairGeneratedProtectionArray(level, record.id);
        Map<BlockPos, Integer> radii = generatedFlagRadii(record);
        if (radii.size() < ArrayReplacement.flagCount()) return false;
        if (core.isActive()) {
            if (core.isGeneratedArrayPlayerEdited()) return false;
            boolean linked = true;
            boolean same = true;
            for (Map.Entry<BlockPos, Integer> e : radii.entrySet()) {
                int current = core.getFlagEffectRadius(e.getKey());
                if (current == 0) linked = false;
                if (current != com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity.clampFlagEffectRadius(e.getValue())) same = false;
            }
            if (linked && core.scanFlagsCount() == radii.size()) {
                return same || core.resizeGeneratedArray(radii);
            }
            return core.configureGeneratedSectArray(record.name, radii, record.radius);
        }
        // A configured plate that was switched off is not switched back on behind the owner's back.
        if (core.hasStoredLinkedFlags()) return false;
        return core.configureGeneratedSectArray(record.name, radii, record.radius);
    }

    /** The sect's array flags with their radii: protection at the sect radius, maze two blocks less. */
    private Map<BlockPos, Integer> generatedFlagRadii(SectRecord record) {
        Map<BlockPos, Integer> radii = new LinkedHashMap<>();
        for (int i = 0; i < record.arrayClaims.size(); i++) {
            ArrayReplacement part = ArrayReplacement.forClaim(i);
            if (part == ArrayReplacement.SECT_PROTECTION_FLAG) {
                radii.put(record.arrayClaims.get(i), record.radius);
            } else if (part == ArrayReplacement.MAZE_FLAG) {
                radii.put(record.arrayClaims.get(i), Math.max(1, record.radius - 2));
            }
        }
        return radii;
    }

    /** Registers a plate standing in a coreless sect's protection-array building as that sect's core. */
    private SectRecord adoptOrphanArrayCore(ServerLevel level, BlockPos pos) {
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (record.corePos != null || record.destroyed || !dimension.equals(record.dimension)) continue;
            for (SectBuilding building : record.buildings) {
                if ("sect_protection_array".equals(building.type()) && building.contains(pos)) {
                    record.hasProtectionArray = true;
                    registerCore(record.id, pos.m_7949_(), record.radius);
                    // The new array sect takes in the outer-disciple origins still waiting for one.
                    for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
                        claimPendingOriginOuterDisciple(level, player, record.id);
                    }
                    return record;
                }
            }
        }
        return null;
    }

    // ================================================================ sect journeys
    //
    // A journey takes one NPC member out of the sect to gather, hunt, mine or recruit and brings it
    // home again. Each journey is one compound under extra("journeys"), keyed by the member's UUID:
    //   Sect, Kind, Phase (queued, departing, outbound, executing, returning, arriving), Physical,
    //   Item (the wanted item, one-item identity stack), Required, Cargo (identity stack + int Count),
    //   TargetPos / TargetId (the gate, resource, prey, candidate or boundary being walked to),
    //   Deadline, ReturnStart (the return clock), Reason, Recovery (bit 1 micro-teleport, bit 2
    //   deadline, bit 4 missing-body fallback), WorkTicks, LastProgress / ProgressAt (the stuck
    //   clock), Snapshot (the exact body saved at departure), DepartureLogged, Ticket* (the chunk
    //   ticket window), ObserverLostAt, MissingSince, ObjectiveDone, Recruit* (the escorted
    //   candidate's last place). A journey is "physical" while its body walks in the world with a
    //   chunk ticket; otherwise it advances in data only until observed again. Settling ends the
    //   journey once: cargo goes to the warehouse, one completion or failure event is logged, the
    //   outcome is kept under extra("journeyOutcomes") and the body is brought home.

    /** At most this many physical journeys per sect; later ones wait QUEUED. */
    private static final int JOURNEY_PHYSICAL_PER_SECT = 3;
    /** At most this many physical journeys on the whole server. */
    private static final int JOURNEY_PHYSICAL_GLOBAL_DEFAULT = 24;
    private static volatile int physicalJourneysGlobalCap = JOURNEY_PHYSICAL_GLOBAL_DEFAULT;
    /** A journey must be home within a day. */
    private static final long JOURNEY_DEADLINE_TICKS = DAY_TICKS;
    /** A returning journey that has not arrived a minute after its return began is settled at home. */
    private static final long JOURNEY_RETURN_TIMEOUT = 1_200L;
    /** No progress for thirty seconds counts as stuck. */
    private static final long JOURNEY_STUCK_TICKS = 600L;
    private static final int JOURNEY_MICRO_TELEPORT = 4;
    /** How long a physical journey may go unobserved before it is demoted to data. */
    private static final long JOURNEY_OBSERVER_GRACE = 200L;
    /** How long a physical journey's body may be missing before the data layer settles it. */
    private static final long JOURNEY_MISSING_GRACE = 100L;
    /** Data-only journeys leave the grounds after this long, and give up searching after the next. */
    private static final long JOURNEY_DATA_DEPART_TICKS = 60L;
    private static final long JOURNEY_DATA_OUTBOUND_TICKS = 1_200L;
    private static final int JOURNEY_GATHER_WORK_TICKS = 10;
    private static final int JOURNEY_DIALOGUE_TICKS = 30;
    private static final int JOURNEY_MINE_DEFAULT_REQUIRED = 8;
    private static final int JOURNEY_MINE_PICK_TIER = 1;
    private static final int JOURNEY_SCAN_RADIUS = 16;
    private static final double JOURNEY_WORK_REACH = 3.0D;
    private static final double JOURNEY_TALK_RANGE = 4.0D;
    private static final double JOURNEY_WAYPOINT_REACH = 2.5D;
    private static final double JOURNEY_HOME_REACH = 2.0D;
    /** A recruit counts as home within this distance of the member's home. */
    private static final double JOURNEY_ESCORT_HOME_RANGE = 9.0D;
    /** A recruit this far behind may be brought up unseen, when that is allowed. */
    private static final double JOURNEY_HIDDEN_CATCHUP = 18.0D;
    private static final double JOURNEY_WITNESS_RANGE = 48.0D;
    private static final double JOURNEY_SPEED = 1.0D;
    private static final double JOURNEY_ESCORT_SPEED = 1.08D;
    public static final String JOURNEY_GATE_DISABLED = "sect journeys disabled by config";

    private CompoundTag journeys() {
        return extra("journeys");
    }

    /** The member's journey in that sect, or null. */
    private CompoundTag journey(String sectId, UUID id) {
        if (sectId == null || id == null || !journeys().m_128441_(id.toString())) return null;
        CompoundTag journey = journeys().m_128469_(id.toString());
        return sectId.equals(journey.m_128461_("Sect")) ? journey : null;
    }

    private CompoundTag journey(UUID id) {
        return id == null || !journeys().m_128441_(id.toString()) ? null : journeys().m_128469_(id.toString());
    }

    private static String journeyKindId(JourneyKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    private static JourneyKind journeyKindOf(CompoundTag journey) {
        for (JourneyKind kind : JourneyKind.values()) if (journeyKindId(kind).equals(journey.m_128461_("Kind"))) return kind;
        return JourneyKind.GATHER;
    }

    private static BlockPos journeyPos(CompoundTag journey, String key) {
        return journey.m_128441_(key) ? BlockPos.m_122022_(journey.m_128454_(key)) : null;
    }

    private static void putJourneyPos(CompoundTag journey, String key, BlockPos pos) {
        if (pos == null) journey.m_128473_(key);
        else journey.m_128356_(key, pos.m_121878_());
    }

    private static UUID journeyTargetId(CompoundTag journey) {
        return journey.m_128403_("TargetId") ? journey.m_128342_("TargetId") : null;
    }

    private static void setJourneyPhase(CompoundTag journey, String phase, long now) {
        journey.m_128359_("Phase", phase);
        journey.m_128356_("PhaseAt", now);
    }

    private static boolean journeyReturnLeg(CompoundTag journey) {
        String phase = journey.m_128461_("Phase");
        return "returning".equals(phase) || "arriving".equals(phase);
    }

    private static Item journeyItem(CompoundTag journey) {
        ItemStack stack = ItemStack.m_41712_(journey.m_128469_("Item"));
        return stack.m_41619_() ? null : stack.m_41720_();
    }

    private static int journeyCargoTotal(CompoundTag journey) {
        ListTag cargo = journey.m_128437_("Cargo", Tag.TAG_COMPOUND);
        int total = 0;
        for (int i = 0; i < cargo.size(); i++) total += cargo.m_128728_(i).m_128451_("Count");
        return total;
    }

    /** Adds count items like stack to the cargo, kept as a one-item identity stack and an int count. */
    private static void addJourneyCargo(CompoundTag journey, ItemStack stack, int count) {
        if (stack == null || stack.m_41619_() || count <= 0) return;
        ListTag cargo = journey.m_128437_("Cargo", Tag.TAG_COMPOUND);
        ItemStack identity = stack.m_41777_();
        identity.m_41764_(1);
        for (int i = 0; i < cargo.size(); i++) {
            CompoundTag row = cargo.m_128728_(i);
            if (ItemStack.m_150942_(ItemStack.m_41712_(row.m_128469_("Id")), identity)) {
                row.m_128405_("Count", row.m_128451_("Count") + count);
                return;
            }
        }
        CompoundTag row = new CompoundTag();
        row.m_128365_("Id", identity.m_41739_(new CompoundTag()));
        row.m_128405_("Count", count);
        cargo.add(row);
        journey.m_128365_("Cargo", cargo);
    }

    private ServerLevel journeyLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null) return null;
        for (ServerLevel level : server.m_129785_()) if (dimensionId(level).equals(dimension)) return level;
        return null;
    }

    /** The level a sect's journeys start from and end in. */
    private ServerLevel journeyHomeLevel(ServerLevel context, SectRecord record) {
        if (context == null || record == null) return context;
        if (record.dimension == null || record.dimension.isEmpty() || dimensionId(context).equals(record.dimension)) return context;
        ServerLevel home = journeyLevel(context.m_7654_(), record.dimension);
        return home == null ? context : home;
    }

    /** Where the member lives: its post, else the sect center. */
    private BlockPos journeyHome(String sectId, UUID id) {
        SectMember member = member(sectId, id);
        if (member != null && member.post != null) return member.post;
        SectRecord record = sects.get(sectId);
        return record == null ? null : record.center;
    }

    /** The member's living body loaded in any level, or null. */
    private static WanderingCultivatorEntity journeyBody(MinecraftServer server, ServerLevel first, UUID id) {
        if (first != null && first.m_8791_(id) instanceof WanderingCultivatorEntity npc && !npc.m_213877_()) return npc;
        if (server == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            if (level == first) continue;
            if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc && !npc.m_213877_()) return npc;
        }
        return null;
    }

    private static boolean journeyFrozen(Entity entity) {
        return entity != null && com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(entity);
    }

    /** A member enrolled in a demon siege belongs to the siege, not to its journey. */
    private static boolean journeySiegeOwned(MinecraftServer server, UUID id) {
        if (server == null || id == null) return false;
        return com.teldavo.cultivation.cultivation.siege.DemonSiegeData.get(server).units.containsKey(id);
    }

    private static double journeyFlatDistance(Entity entity, BlockPos pos) {
        double dx = entity.m_20185_() - (pos.m_123341_() + 0.5D);
        double dz = entity.m_20189_() - (pos.m_123343_() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean journeyAt(Entity entity, BlockPos pos, double reach) {
        return pos != null && journeyFlatDistance(entity, pos) <= reach && Math.abs(entity.m_20186_() - pos.m_123342_()) <= 3.0D;
    }

    private static void journeyWalk(WanderingCultivatorEntity npc, BlockPos pos, double speed) {
        if (pos != null) npc.m_21573_().m_26519_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, speed);
    }

    private boolean journeySectObserved(String sectId) {
        return !extra("journeyUnobserved").m_128471_(sectId);
    }

    private int physicalJourneyCount(String sectId) {
        int count = 0;
        CompoundTag all = journeys();
        for (String key : all.m_128431_()) {
            CompoundTag journey = all.m_128469_(key);
            if (journey.m_128471_("Physical") && (sectId == null || sectId.equals(journey.m_128461_("Sect")))) count++;
        }
        return count;
    }

    // ---------------------------------------------------------------- chunk tickets

    private void journeyMoveTicket(ServerLevel level, UUID id, CompoundTag journey, BlockPos at) {
        if (level == null || at == null) return;
        int x = at.m_123341_() >> 4;
        int z = at.m_123343_() >> 4;
        boolean held = journey.m_128471_("Ticket");
        if (held && dimensionId(level).equals(journey.m_128461_("TicketDim"))
                && journey.m_128451_("TicketX") == x && journey.m_128451_("TicketZ") == z) return;
        int oldX = held ? journey.m_128451_("TicketX") : SectJourneyChunkTickets.UNSET_CHUNK;
        int oldZ = held ? journey.m_128451_("TicketZ") : SectJourneyChunkTickets.UNSET_CHUNK;
        if (held && !dimensionId(level).equals(journey.m_128461_("TicketDim"))) {
            oldX = SectJourneyChunkTickets.UNSET_CHUNK;
            oldZ = SectJourneyChunkTickets.UNSET_CHUNK;
        }
        SectJourneyChunkTickets.move(level, id, oldX, oldZ, x, z);
        journey.m_128379_("Ticket", true);
        journey.m_128359_("TicketDim", dimensionId(level));
        journey.m_128405_("TicketX", x);
        journey.m_128405_("TicketZ", z);
    }

    private void journeyReleaseTicket(ServerLevel context, UUID id, CompoundTag journey) {
        if (!journey.m_128471_("Ticket")) return;
        ServerLevel level = context == null ? null : journeyLevel(context.m_7654_(), journey.m_128461_("TicketDim"));
        if (level == null) level = context;
        if (level != null) SectJourneyChunkTickets.release(level, id, journey.m_128451_("TicketX"), journey.m_128451_("TicketZ"));
        journey.m_128473_("Ticket");
        journey.m_128473_("TicketDim");
        journey.m_128473_("TicketX");
        journey.m_128473_("TicketZ");
    }

    // ---------------------------------------------------------------- departure

    /** Why the member cannot leave on a journey now; empty when it can. */
    public String journeyBlocker(ServerLevel level, String sectId, UUID id) {
        if (!com.teldavo.cultivation.config.ModCommonConfig.sectJourneysEnabled()) return JOURNEY_GATE_DISABLED;
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed) return "sect missing or destroyed";
        if (id == null || !isRegisteredNpcMember(sectId, id)) return "not a registered npc member";
        if (journeys().m_128441_(id.toString())) return "already on a journey";
        if (level == null || !(level.m_8791_(id) instanceof WanderingCultivatorEntity npc) || npc.m_213877_() || !npc.m_6084_()) {
            return "body not loaded in this level";
        }
        if (npc.isNpcSoulState()) return "member is a soul";
        if (crisisLevel(sectId, level.m_46467_()) != SectCrisisLevel.NONE) return "sect in crisis";
        if (expedition.busy(id)) return "on an expedition";
        if (journeySiegeOwned(level.m_7654_(), id)) return "enrolled in a demon siege";
        return "";
    }

    /**
     * Sends a loaded NPC member on a journey for the wanted item (empty: whatever the kind finds).
     * The exact body is saved, one departure is logged, and the journey walks physically when the
     * sect is observed and the physical budgets allow; otherwise it waits QUEUED (budget full) or
     * advances in data (unobserved).
     */
    public boolean beginJourney(ServerLevel level, String sectId, UUID id, JourneyKind kind, ItemStack wanted) {
        if (kind == null || !journeyBlocker(level, sectId, id).isEmpty()) return false;
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) level.m_8791_(id);
        SectRecord record = sects.get(sectId);
        long now = level.m_46467_();
        CompoundTag journey = new CompoundTag();
        journey.m_128359_("Sect", sectId);
        journey.m_128359_("Kind", journeyKindId(kind));
        ItemStack identity = wanted == null ? ItemStack.f_41583_ : wanted.m_41777_();
        int required = kind == JourneyKind.RECRUIT ? 1
                : identity.m_41619_() ? (kind == JourneyKind.MINE ? JOURNEY_MINE_DEFAULT_REQUIRED : 1)
                : Math.max(1, identity.m_41613_());
        if (!identity.m_41619_()) identity.m_41764_(1);
        journey.m_128365_("Item", identity.m_41739_(new CompoundTag()));
        journey.m_128405_("Required", required);
        journey.m_128365_("Cargo", new ListTag());
        journey.m_128356_("Began", now);
        journey.m_128356_("Deadline", now + JOURNEY_DEADLINE_TICKS);
        putJourneyPos(journey, "LastProgress", npc.m_20183_());
        journey.m_128356_("ProgressAt", now);
        CompoundTag snapshot = new CompoundTag();
        npc.m_20223_(snapshot);
        journey.m_128365_("Snapshot", snapshot);
        setJourneyPhase(journey, "departing", now);
        journeys().m_128365_(id.toString(), journey);
        npc.setSectJourneyState(true, journeyKindId(kind));
        addEvent(record, SectEventType.JOURNEY_DEPARTED, now, id, journeyKindId(kind));
        journey.m_128379_("DepartureLogged", true);
        if (!journeyAdmit(level, sectId, id, journey)) {
            if (journeySectObserved(sectId)) setJourneyPhase(journey, "queued", now);
        }
        m_77762_();
        return true;
    }

    /**
     * Makes a data-only or queued journey physical: the gate must be open, the sect observed, the
     * body loaded in the level and both budgets (three per sect, the global cap) must have room.
     */
    private boolean journeyAdmit(ServerLevel level, String sectId, UUID id, CompoundTag journey) {
        if (journey == null) return false;
        if (journey.m_128471_("Physical")) return true;
        if (!com.teldavo.cultivation.config.ModCommonConfig.sectJourneysEnabled() || !journeySectObserved(sectId)
                || journey.m_128441_("ObserverLostAt")) return false;
        if (physicalJourneyCount(null) >= physicalJourneysGlobalCap || physicalJourneyCount(sectId) >= JOURNEY_PHYSICAL_PER_SECT) return false;
        if (!(level.m_8791_(id) instanceof WanderingCultivatorEntity npc) || npc.m_213877_() || !npc.m_6084_() || npc.isNpcSoulState()) return false;
        if (journeySiegeOwned(level.m_7654_(), id)) return false;
        journey.m_128379_("Physical", true);
        journey.m_128473_("MissingSince");
        if ("queued".equals(journey.m_128461_("Phase"))) setJourneyPhase(journey, "departing", level.m_46467_());
        journey.m_128356_("ProgressAt", level.m_46467_());
        putJourneyPos(journey, "LastProgress", npc.m_20183_());
        journeyMoveTicket(level, id, journey, npc.m_20183_());
        npc.setSectJourneyState(true, journey.m_128461_("Kind"));
        m_77762_();
        return true;
    }

    /** A physical journey becomes data-only: its slot and ticket are released, its progress kept. */
    private void journeyDemote(ServerLevel level, UUID id, CompoundTag journey, long now) {
        WanderingCultivatorEntity body = journeyBody(level.m_7654_(), level, id);
        if (body != null) putJourneyPos(journey, "LastProgress", body.m_20183_());
        journey.m_128473_("Physical");
        journeyReleaseTicket(level, id, journey);
        if (!journey.m_128441_("ObserverLostAt")) journey.m_128356_("ObserverLostAt", now);
        m_77762_();
    }

    /** Heads home: the common way out of every active phase. */
    private void journeyStartReturn(CompoundTag journey, String reason, long now) {
        if (journeyReturnLeg(journey)) return;
        if (reason != null && !reason.isEmpty() && journey.m_128461_("Reason").isEmpty()) journey.m_128359_("Reason", reason);
        setJourneyPhase(journey, "returning", now);
        journey.m_128356_("ReturnStart", now);
        journey.m_128473_("TargetPos");
        journey.m_128473_("ReturnLeg");
        journey.m_128405_("WorkTicks", 0);
        m_77762_();
    }

    /** A point on the sect's edge on the side of from (the gate a traveller leaves or comes in by). */
    private BlockPos journeyBoundary(ServerLevel level, SectRecord record, BlockPos from, CompoundTag journey) {
        if (record == null || record.center == null) return null;
        double dx = from == null ? 0 : from.m_123341_() - record.center.m_123341_();
        double dz = from == null ? 0 : from.m_123343_() - record.center.m_123343_();
        double angle;
        if (dx * dx + dz * dz < 4.0D) {
            angle = journey.m_128441_("GateAngle") ? journey.m_128459_("GateAngle") : 0.0D;
        } else {
            angle = Math.atan2(dz, dx);
        }
        journey.m_128347_("GateAngle", angle);
        int r = Math.max(16, record.radius + 4);
        int x = record.center.m_123341_() + (int) Math.round(Math.cos(angle) * r);
        int z = record.center.m_123343_() + (int) Math.round(Math.sin(angle) * r);
        int y = SectGround.feetY(level, x, z, record.center.m_123342_());
        return new BlockPos(x, y, z);
    }

    // ---------------------------------------------------------------- targets

    /** The item a natural block yields to a journey: the gather item it is the source of, else itself. */
    private static Item journeyYield(net.minecraft.world.level.block.state.BlockState state) {
        for (Item item : List.of(net.minecraft.world.item.Items.f_41837_, net.minecraft.world.item.Items.f_41838_,
                net.minecraft.world.item.Items.f_41839_, net.minecraft.world.item.Items.f_42413_,
                net.minecraft.world.item.Items.f_151050_, net.minecraft.world.item.Items.f_151051_,
                net.minecraft.world.item.Items.f_151053_, net.minecraft.world.item.Items.f_42404_,
                com.teldavo.cultivation.registry.ModItems.XUAN_IRON_ORE.get(),
                com.teldavo.cultivation.registry.ModItems.COLD_IRON_ORE.get(),
                com.teldavo.cultivation.registry.ModItems.RED_COPPER_ORE.get(),
                com.teldavo.cultivation.registry.ModItems.HERB.get())) {
            if (SectJourneyRules.isNaturalGatherTarget(state, item)) return item;
        }
        return state.m_60734_().m_5456_();
    }

    /** Whether journey work must leave the block alone: placed by a player, or refused by protection. */
    private boolean journeyBlockProtected(ServerLevel level, String sectId, BlockPos pos) {
        return isJourneyPlayerPlacedBlock(level, pos) || extra("journeyProtected", sectId).m_128471_(blockKey(level, pos));
    }

    /** Whether the block may be worked by this journey. */
    private boolean journeyBlockValid(ServerLevel level, String sectId, CompoundTag journey, BlockPos pos) {
        if (pos == null || journeyBlockProtected(level, sectId, pos)) return false;
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        Item wanted = journeyItem(journey);
        if (journeyKindOf(journey) == JourneyKind.MINE) {
            return SectJourneyRules.hasNaturalMiningContext(level, pos, state, JOURNEY_MINE_PICK_TIER)
                    && (wanted == null || journeyYield(state) == wanted);
        }
        return wanted != null && SectJourneyRules.hasNaturalContext(level, pos, state, wanted);
    }

    /** A candidate the elder may recruit: a living, sectless cultivator that is not a soul. */
    private boolean journeyRecruitValid(Entity entity, UUID actor) {
        return entity instanceof WanderingCultivatorEntity npc && !npc.m_213877_() && npc.m_6084_() && !npc.isNpcSoulState()
                && !npc.m_20148_().equals(actor) && !npc.hasSectMembership() && !memberIndex.containsKey(npc.m_20148_());
    }

    /**
     * The OUTBOUND scanner: the nearest natural resource (gather, mine), prey (hunt) or sectless
     * cultivator (recruit) around the body. The found target is locked and the journey executes.
     */
    private boolean journeyAcquire(ServerLevel level, String sectId, UUID id, CompoundTag journey, WanderingCultivatorEntity body) {
        if (journey == null || body == null || journeyReturnLeg(journey) || "queued".equals(journey.m_128461_("Phase"))) return false;
        JourneyKind kind = journeyKindOf(journey);
        BlockPos origin = body.m_20183_();
        long now = level.m_46467_();
        if (kind == JourneyKind.HUNT || kind == JourneyKind.RECRUIT) {
            Item wanted = journeyItem(journey);
            AABB area = new AABB(origin).m_82400_(JOURNEY_SCAN_RADIUS);
            Entity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (net.minecraft.world.entity.LivingEntity candidate : level.m_6443_(net.minecraft.world.entity.LivingEntity.class, area,
                    e -> e != body && e.m_6084_())) {
                boolean ok = kind == JourneyKind.HUNT ? SectJourneyRules.isHuntTarget(candidate, wanted) : journeyRecruitValid(candidate, id);
                double distance = candidate.m_20280_(body);
                if (ok && distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            if (best == null) return false;
            journey.m_128362_("TargetId", best.m_20148_());
            putJourneyPos(journey, "TargetPos", best.m_20183_());
        } else {
            BlockPos best = null;
            int bestPriority = Integer.MIN_VALUE;
            double bestDistance = Double.MAX_VALUE;
            for (BlockPos scan : BlockPos.m_121940_(origin.m_7918_(-JOURNEY_SCAN_RADIUS, -6, -JOURNEY_SCAN_RADIUS),
                    origin.m_7918_(JOURNEY_SCAN_RADIUS, 6, JOURNEY_SCAN_RADIUS))) {
                if (!journeyBlockValid(level, sectId, journey, scan)) continue;
                int priority = kind == JourneyKind.MINE ? SectJourneyRules.miningPriority(level.m_8055_(scan)) : 0;
                double distance = scan.m_123331_(origin);
                if (priority > bestPriority || (priority == bestPriority && distance < bestDistance)) {
                    best = scan.m_7949_();
                    bestPriority = priority;
                    bestDistance = distance;
                }
            }
            if (best == null) return false;
            journey.m_128473_("TargetId");
            putJourneyPos(journey, "TargetPos", best);
        }
        journey.m_128405_("WorkTicks", 0);
        journey.m_128473_("Killed");
        setJourneyPhase(journey, "executing", now);
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- the physical state machine

    /**
     * One step of the NPC's own journey. True while a journey owns this NPC (also when it only
     * waits: queued, data-only, frozen by time stasis); false for an NPC without a journey or one
     * that a demon siege has taken over.
     */
    public boolean tickNpcJourney(WanderingCultivatorEntity npc) {
        if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        UUID id = npc.m_20148_();
        CompoundTag journey = journey(id);
        if (journey == null) return false;
        String sectId = journey.m_128461_("Sect");
        SectRecord record = sects.get(sectId);
        if (journeySiegeOwned(level.m_7654_(), id)) {
            journeyReleaseTicket(level, id, journey);
            return false;
        }
        long now = level.m_46467_();
        if (!npc.m_6084_() || npc.isNpcSoulState()) {
            settleJourney(level, sectId, id, "actor_died", false, 0);
            return false;
        }
        if (record == null || record.destroyed) {
            settleJourney(level, sectId, id, "sect_lost", false, 0);
            return false;
        }
        if (!journey.m_128471_("Physical") || journeyFrozen(npc)) return true;
        ServerLevel home = journeyHomeLevel(level, record);
        if (home != level) return true;
        journeyMoveTicket(level, id, journey, npc.m_20183_());
        BlockPos last = journeyPos(journey, "LastProgress");
        if (last == null || last.m_123331_(npc.m_20183_()) >= 1.0D) {
            putJourneyPos(journey, "LastProgress", npc.m_20183_());
            journey.m_128356_("ProgressAt", now);
        }
        String phase = journey.m_128461_("Phase");
        if (!journeyReturnLeg(journey) && !"queued".equals(phase) && now >= journey.m_128454_("Deadline")) {
            journey.m_128405_("Recovery", journey.m_128451_("Recovery") | 2);
            journeyStartReturn(journey, "deadline", now);
            return true;
        }
        if (journeyReturnLeg(journey)) {
            if (!journey.m_128441_("ReturnStart")) {
                journey.m_128356_("ReturnStart", now);
                m_77762_();
            } else if (now - journey.m_128454_("ReturnStart") >= JOURNEY_RETURN_TIMEOUT) {
                settleJourney(level, sectId, id, "", true, 0);
                return true;
            }
        }
        if (journeyRecoverStuck(level, npc, journey, now)) return true;
        switch (phase) {
            case "departing" -> {
                BlockPos gate = journeyPos(journey, "TargetPos");
                if (gate == null) {
                    putJourneyPos(journey, "TargetPos", journeyBoundary(level, record, npc.m_20183_(), journey));
                    m_77762_();
                } else if (journeyAt(npc, gate, JOURNEY_WAYPOINT_REACH)) {
                    journey.m_128473_("TargetPos");
                    setJourneyPhase(journey, "outbound", now);
                    m_77762_();
                } else {
                    journeyWalk(npc, gate, JOURNEY_SPEED);
                }
            }
            case "outbound" -> {
                if (journeyPos(journey, "TargetPos") != null || journeyTargetId(journey) != null) {
                    setJourneyPhase(journey, "executing", now);
                } else if (now >= journey.m_128454_("ScanAt")) {
                    journey.m_128356_("ScanAt", now + 20L);
                    journeyAcquire(level, sectId, id, journey, npc);
                }
            }
            case "executing" -> journeyExecute(level, sectId, id, journey, npc, now);
            case "returning" -> {
                journeyEscort(level, id, journey, npc);
                BlockPos boundary = journeyPos(journey, "TargetPos");
                if (boundary == null || !journey.m_128471_("ReturnLeg")) {
                    putJourneyPos(journey, "TargetPos", journeyBoundary(level, record, npc.m_20183_(), journey));
                    journey.m_128379_("ReturnLeg", true);
                    m_77762_();
                } else if (journeyAt(npc, boundary, JOURNEY_WAYPOINT_REACH)) {
                    setJourneyPhase(journey, "arriving", now);
                    putJourneyPos(journey, "TargetPos", journeyHome(sectId, id));
                    journeyEscort(level, id, journey, npc);
                    m_77762_();
                } else {
                    journeyWalk(npc, boundary, JOURNEY_SPEED);
                }
            }
            case "arriving" -> {
                BlockPos homeTarget = journeyHome(sectId, id);
                putJourneyPos(journey, "TargetPos", homeTarget);
                if (journeyAt(npc, homeTarget, JOURNEY_HOME_REACH)) {
                    if (journeyKindOf(journey) == JourneyKind.RECRUIT && journey.m_128471_("ObjectiveDone")) {
                        Entity candidate = journeyTargetId(journey) == null ? null : level.m_8791_(journeyTargetId(journey));
                        boolean candidateHome = journeyRecruitValid(candidate, id)
                                && journeyFlatDistance(candidate, homeTarget) <= JOURNEY_ESCORT_HOME_RANGE;
                        if (!candidateHome && journeyRecruitStillPossible(level, journey)) {
                            journeyEscort(level, id, journey, npc);
                            return true;
                        }
                    }
                    settleJourney(level, sectId, id, "", false, 0);
                } else {
                    journeyWalk(npc, homeTarget, JOURNEY_SPEED);
                    journeyEscort(level, id, journey, npc);
                }
            }
            default -> {
            }
        }
        return true;
    }

    /** The escorted candidate is still alive somewhere (so the elder waits for it at home). */
    private boolean journeyRecruitStillPossible(ServerLevel level, CompoundTag journey) {
        UUID target = journeyTargetId(journey);
        if (target == null) return false;
        WanderingCultivatorEntity candidate = journeyBody(level.m_7654_(), level, target);
        return candidate != null && candidate.m_6084_() && !candidate.isNpcSoulState();
    }

    /** Work at the locked target: harvest a block, fight the prey and pick up its drop, or talk. */
    private void journeyExecute(ServerLevel level, String sectId, UUID id, CompoundTag journey, WanderingCultivatorEntity npc, long now) {
        JourneyKind kind = journeyKindOf(journey);
        BlockPos target = journeyPos(journey, "TargetPos");
        UUID targetId = journeyTargetId(journey);
        if (kind == JourneyKind.RECRUIT) {
            Entity candidate = targetId == null ? null : level.m_8791_(targetId);
            if (!journeyRecruitValid(candidate, id)) {
                journeyLoseTarget(journey, now);
                return;
            }
            if (journeyFrozen(candidate)) {
                npc.m_21573_().m_26573_();
                return;
            }
            if (npc.m_20270_(candidate) > JOURNEY_TALK_RANGE) {
                npc.m_21573_().m_5624_(candidate, JOURNEY_SPEED);
                return;
            }
            npc.m_21573_().m_26573_();
            int work = journey.m_128451_("WorkTicks") + 1;
            journey.m_128405_("WorkTicks", work);
            if (work >= JOURNEY_DIALOGUE_TICKS) {
                journey.m_128379_("ObjectiveDone", true);
                journeyRecordRecruit(journey, candidate);
                journeyStartReturn(journey, "", now);
            }
            m_77762_();
            return;
        }
        if (kind == JourneyKind.HUNT) {
            Item wanted = journeyItem(journey);
            if (journey.m_128471_("Killed")) {
                BlockPos center = journeyPos(journey, "DropCenter");
                int remaining = journey.m_128451_("Required") - journeyCargoTotal(journey);
                // While the body lies there, the goods its death left on it (for its corpse) are taken first.
                if (targetId != null && level.m_8791_(targetId) instanceof net.minecraft.world.entity.LivingEntity body) {
                    for (ItemStack drop : com.teldavo.cultivation.event.BeastCorpseHandler.claimHuntDrops(body, wanted, remaining)) {
                        addJourneyCargo(journey, drop, drop.m_41613_());
                        remaining -= drop.m_41613_();
                    }
                }
                java.util.Set<UUID> baseline = new java.util.HashSet<>();
                ListTag seen = journey.m_128437_("DropBaseline", Tag.TAG_STRING);
                for (int i = 0; i < seen.size(); i++) baseline.add(UUID.fromString(seen.m_128778_(i)));
                for (ItemStack drop : SectJourneyRules.collectNewMatchingDrops(level, center, wanted, remaining, baseline)) {
                    addJourneyCargo(journey, drop, drop.m_41613_());
                }
                if (journeyCargoTotal(journey) >= journey.m_128451_("Required")) {
                    journeyStartReturn(journey, "", now);
                } else {
                    int waited = journey.m_128451_("WorkTicks") + 1;
                    journey.m_128405_("WorkTicks", waited);
                    if (waited > 100) journeyLoseTarget(journey, now);
                }
                m_77762_();
                return;
            }
            Entity prey = targetId == null ? null : level.m_8791_(targetId);
            if (!(prey instanceof net.minecraft.world.entity.LivingEntity living) || !SectJourneyRules.isHuntTarget(living, wanted)) {
                journeyLoseTarget(journey, now);
                return;
            }
            if (npc.m_20270_(prey) > JOURNEY_WORK_REACH) {
                npc.m_21573_().m_5624_(prey, JOURNEY_SPEED);
                return;
            }
            BlockPos at = prey.m_20183_();
            ListTag baseline = new ListTag();
            for (UUID seen : SectJourneyRules.matchingDropIds(level, at, wanted)) baseline.add(net.minecraft.nbt.StringTag.m_129297_(seen.toString()));
            npc.m_7327_(prey);
            if (!prey.m_6084_() || living.m_21224_()) {
                journey.m_128379_("Killed", true);
                journey.m_128365_("DropBaseline", baseline);
                putJourneyPos(journey, "DropCenter", at);
                journey.m_128405_("WorkTicks", 0);
            }
            m_77762_();
            return;
        }
        if (target == null || !journeyBlockValid(level, sectId, journey, target)) {
            journeyLoseTarget(journey, now);
            return;
        }
        if (journeyFlatDistance(npc, target) > JOURNEY_WORK_REACH || Math.abs(npc.m_20186_() - target.m_123342_()) > 3.0D) {
            BlockPos stand = SectJourneyRules.gatherWorkPos(level, target);
            journeyWalk(npc, stand == null ? target : stand, JOURNEY_SPEED);
            return;
        }
        int work = journey.m_128451_("WorkTicks") + 1;
        journey.m_128405_("WorkTicks", work);
        if (work < JOURNEY_GATHER_WORK_TICKS) return;
        journey.m_128405_("WorkTicks", 0);
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(target);
        net.minecraftforge.common.util.FakePlayer worker = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new com.mojang.authlib.GameProfile(UUID.nameUUIDFromBytes("teldavo_cultivation:sect_journey".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                        "[SectJourney]"));
        net.minecraftforge.event.level.BlockEvent.BreakEvent event = new net.minecraftforge.event.level.BlockEvent.BreakEvent(level, target, state, worker);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            extra("journeyProtected", sectId).m_128379_(blockKey(level, target), true);
            journeyLoseTarget(journey, now);
            return;
        }
        Item yield = journeyYield(state);
        level.m_7731_(target, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        if (yield != null && yield != net.minecraft.world.item.Items.f_41852_) addJourneyCargo(journey, new ItemStack(yield), 1);
        journey.m_128473_("TargetPos");
        if (journeyCargoTotal(journey) >= journey.m_128451_("Required")) {
            journeyStartReturn(journey, "", now);
        } else {
            setJourneyPhase(journey, "outbound", now);
        }
        m_77762_();
    }

    /** The target is gone or refused: back to searching. */
    private void journeyLoseTarget(CompoundTag journey, long now) {
        journey.m_128473_("TargetPos");
        journey.m_128473_("TargetId");
        journey.m_128473_("Killed");
        journey.m_128405_("WorkTicks", 0);
        setJourneyPhase(journey, "outbound", now);
        m_77762_();
    }

    private static void journeyRecordRecruit(CompoundTag journey, Entity candidate) {
        putJourneyPos(journey, "RecruitPos", candidate.m_20183_());
        journey.m_128359_("RecruitDim", candidate.m_9236_() instanceof ServerLevel l ? dimensionId(l) : "");
    }

    /**
     * Escorts a recruit whose dialogue is done: it is told to follow the elder, its place is
     * recorded, and (when allowed) a recruit far behind is brought up. A frozen recruit, or one in
     * another level, is left alone. Returns the recruit, or null.
     */
    private WanderingCultivatorEntity journeyEscort(ServerLevel level, UUID id, CompoundTag journey, WanderingCultivatorEntity npc) {
        if (journeyKindOf(journey) != JourneyKind.RECRUIT || !journey.m_128471_("ObjectiveDone")) return null;
        UUID target = journeyTargetId(journey);
        if (target == null || !(level.m_8791_(target) instanceof WanderingCultivatorEntity candidate) || !journeyRecruitValid(candidate, id)) return null;
        if (journeyFrozen(candidate) || journeyFrozen(npc)) return candidate;
        if (journey.m_128471_("HiddenCatchup") && candidate.m_20270_(npc) > JOURNEY_HIDDEN_CATCHUP && !journeyWitnessed(level, candidate.m_20183_())) {
            candidate.m_6021_(npc.m_20185_() + 1.0D, npc.m_20186_(), npc.m_20189_());
        }
        candidate.m_21573_().m_5624_(npc, JOURNEY_ESCORT_SPEED);
        journeyRecordRecruit(journey, candidate);
        m_77762_();
        return candidate;
    }

    /** A player is near enough to see the spot. */
    private static boolean journeyWitnessed(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D)
                    <= JOURNEY_WITNESS_RANGE * JOURNEY_WITNESS_RANGE) return true;
        }
        return false;
    }

    /**
     * A body without progress for thirty seconds is moved four blocks toward its target, unseen
     * and only onto a dry, safe column. True when it moved.
     */
    private boolean journeyRecoverStuck(ServerLevel level, WanderingCultivatorEntity npc, CompoundTag journey, long now) {
        BlockPos target = journeyPos(journey, "TargetPos");
        if (target == null || now - journey.m_128454_("ProgressAt") < JOURNEY_STUCK_TICKS) return false;
        if (journey.m_128471_("ForcedObserver") || journeyWitnessed(level, npc.m_20183_())) return false;
        BlockPos from = npc.m_20183_();
        double dx = target.m_123341_() - from.m_123341_();
        double dz = target.m_123343_() - from.m_123343_();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0D) return false;
        BlockPos landing = new BlockPos(from.m_123341_() + (int) Math.round(dx / length * JOURNEY_MICRO_TELEPORT), from.m_123342_(),
                from.m_123343_() + (int) Math.round(dz / length * JOURNEY_MICRO_TELEPORT));
        if (!journeySafeColumn(level, landing)) return false;
        npc.m_21573_().m_26573_();
        npc.m_6021_(landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D);
        journey.m_128405_("Recovery", journey.m_128451_("Recovery") | 1);
        journey.m_128356_("ProgressAt", now);
        putJourneyPos(journey, "LastProgress", landing);
        m_77762_();
        return true;
    }

    /** Feet and head free of fluid and hazards, on a solid, safe floor. */
    private static boolean journeySafeColumn(ServerLevel level, BlockPos feet) {
        BlockPos floor = feet.m_7495_();
        net.minecraft.world.level.block.state.BlockState floorState = level.m_8055_(floor);
        net.minecraft.world.level.block.state.BlockState feetState = level.m_8055_(feet);
        net.minecraft.world.level.block.state.BlockState headState = level.m_8055_(feet.m_7494_());
        return floorState.m_60783_(level, floor, Direction.UP) && !SectJourneyRules.isHazard(floorState)
                && level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7494_()).m_76178_()
                && !SectJourneyRules.isHazard(feetState) && !SectJourneyRules.isHazard(headState)
                && feetState.m_60795_() && headState.m_60795_();
    }

    /** A safe place near pos for a body (pos itself when none is found within three blocks). */
    private static BlockPos journeySafeNear(ServerLevel level, BlockPos pos) {
        if (journeySafeColumn(level, pos)) return pos;
        for (int r = 1; r <= 3; r++) {
            for (BlockPos scan : BlockPos.m_121940_(pos.m_7918_(-r, -r, -r), pos.m_7918_(r, r, r))) {
                if (journeySafeColumn(level, scan)) return scan.m_7949_();
            }
        }
        return pos;
    }

    // ---------------------------------------------------------------- settlement

    /**
     * Ends a journey once. Cargo goes to the sect warehouse; an escorted recruit that is alive is
     * brought home and enrolled with the elder as its mentor; one completion (something was
     * achieved) or failure event is logged and the outcome kept. The ticket is released and the
     * living body is brought home; a missing body is rebuilt at home from its departure snapshot
     * when restoreMissing. False when there was no journey.
     */
    private boolean settleJourney(ServerLevel context, String sectId, UUID id, String reason, boolean restoreMissing, int recoveryBits) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || context == null) return false;
        SectRecord record = sects.get(sectId);
        ServerLevel home = journeyHomeLevel(context, record);
        MinecraftServer server = context.m_7654_();
        long now = home.m_46467_();
        WanderingCultivatorEntity body = journeyBody(server, home, id);
        boolean died = "actor_died".equals(reason) || (body != null && (!body.m_6084_() || body.isNpcSoulState()));
        if (died) reason = "actor_died";
        if (reason != null && !reason.isEmpty() && journey.m_128461_("Reason").isEmpty()) journey.m_128359_("Reason", reason);
        BlockPos homePos = journeyHome(sectId, id);
        JourneyKind kind = journeyKindOf(journey);
        boolean success;
        if (kind == JourneyKind.RECRUIT) {
            success = !died && journey.m_128471_("ObjectiveDone") && journeyEnrollRecruit(home, record, id, journey, homePos);
        } else {
            success = !died && journeyCargoTotal(journey) > 0;
        }
        if (record != null && tasks(sectId).m_128441_(journey.m_128461_("TaskId"))) {
            CompoundTag taken = tasks(sectId).m_128469_(journey.m_128461_("TaskId"));
            // The task is free for another taker unless this journey fulfils it below.
            if (taken.m_128403_("Worker") && id.equals(taken.m_128342_("Worker"))) taken.m_128473_("Worker");
        }
        if (record != null && !died && tasks(sectId).m_128441_(journey.m_128461_("TaskId"))) {
            // A task journey delivers what it brought against the task; a met task is retired.
            CompoundTag task = tasks(sectId).m_128469_(journey.m_128461_("TaskId"));
            Item wantedByTask = ItemStack.m_41712_(task.m_128469_("Required")).m_41720_();
            ListTag brought = journey.m_128437_("Cargo", Tag.TAG_COMPOUND);
            int delivered = 0;
            for (int i = 0; i < brought.size(); i++) {
                if (ItemStack.m_41712_(brought.m_128728_(i).m_128469_("Id")).m_150930_(wantedByTask)) delivered += brought.m_128728_(i).m_128451_("Count");
            }
            int still = task.m_128451_("RequiredCount") - Math.min(delivered, task.m_128451_("RequiredCount"));
            if (delivered > 0 && still <= 0) {
                addEvent(record, SectEventType.TASK_COMPLETED, now, id, journey.m_128461_("TaskId"));
                if ("system".equals(task.m_128461_("Source"))) retireSystemTask(record, task);
                else tasks(sectId).m_128473_(journey.m_128461_("TaskId"));
            } else if (delivered > 0) {
                task.m_128405_("RequiredCount", still);
            }
        }
        if (record != null) {
            ListTag cargo = journey.m_128437_("Cargo", Tag.TAG_COMPOUND);
            for (int i = 0; i < cargo.size(); i++) {
                CompoundTag row = cargo.m_128728_(i);
                ItemStack identity = ItemStack.m_41712_(row.m_128469_("Id"));
                int left = row.m_128451_("Count");
                while (left > 0 && !identity.m_41619_()) {
                    ItemStack stack = identity.m_41777_();
                    int moved = Math.min(left, stack.m_41741_());
                    stack.m_41764_(moved);
                    insertOrOverflow(record, stack);
                    left -= moved;
                }
            }
        }
        journey.m_128365_("Cargo", new ListTag());
        int recovery = journey.m_128451_("Recovery") | recoveryBits;
        String outcome = success ? "completed" : journey.m_128461_("Reason").isEmpty() ? "no_result" : journey.m_128461_("Reason");
        if (record != null) {
            addEvent(record, success ? SectEventType.JOURNEY_COMPLETED : SectEventType.JOURNEY_FAILED, now, id,
                    success ? journey.m_128461_("Kind") : outcome);
            if (!success) extra("journeyLastFailure").m_128359_(sectId, outcome);
        }
        CompoundTag result = new CompoundTag();
        result.m_128359_("Sect", sectId);
        result.m_128359_("Kind", journey.m_128461_("Kind"));
        result.m_128379_("Success", success);
        result.m_128359_("Outcome", outcome);
        result.m_128405_("Recovery", recovery);
        result.m_128356_("At", now);
        extra("journeyOutcomes").m_128365_(id.toString(), result);
        journeyReleaseTicket(home, id, journey);
        journeys().m_128473_(id.toString());
        if (body != null && !died) {
            body.setSectJourneyState(false, null);
            body.m_21573_().m_26573_();
            if (homePos != null) {
                if (body.m_9236_() != home) {
                    body.changeDimensionForSectJourneyRecovery(home, homePos);
                } else if (journeyFlatDistance(body, homePos) > JOURNEY_ESCORT_HOME_RANGE) {
                    body.m_6021_(homePos.m_123341_() + 0.5D, homePos.m_123342_(), homePos.m_123343_() + 0.5D);
                }
            }
        } else if (body == null && !died && restoreMissing && homePos != null && isRegisteredNpcMember(sectId, id)) {
            journeyMaterialize(home, id, journey.m_128469_("Snapshot"), journeySafeNear(home, homePos), false);
        }
        m_77762_();
        return true;
    }

    /** Brings the escorted recruit home (from any level) and enrolls it; false when it cannot be. */
    private boolean journeyEnrollRecruit(ServerLevel home, SectRecord record, UUID elder, CompoundTag journey, BlockPos homePos) {
        UUID target = journeyTargetId(journey);
        if (record == null || record.destroyed || target == null || homePos == null) return false;
        WanderingCultivatorEntity candidate = journeyBody(home.m_7654_(), home, target);
        if (!journeyRecruitValid(candidate, elder)) return false;
        if (candidate.m_9236_() != home) {
            Entity moved = candidate.changeDimensionForSectJourneyRecovery(home, journeySafeNear(home, homePos.m_122024_()));
            if (!(moved instanceof WanderingCultivatorEntity arrived) || arrived.m_9236_() != home) return false;
            candidate = arrived;
        } else if (journeyFlatDistance(candidate, homePos) > JOURNEY_ESCORT_HOME_RANGE) {
            BlockPos beside = journeySafeNear(home, homePos.m_122024_());
            candidate.m_6021_(beside.m_123341_() + 0.5D, beside.m_123342_(), beside.m_123343_() + 0.5D);
        }
        candidate.m_21573_().m_26573_();
        candidate.assignSectMembership(record.id, record.name, SectRole.OUTER_DISCIPLE, homePos, null, null, null, false);
        return registerNpcMember(candidate, record.id, SectRole.OUTER_DISCIPLE, homePos, null, elder, null);
    }

    /** Rebuilds a member's body from its saved snapshot at pos; null when the level refuses it. */
    private WanderingCultivatorEntity journeyMaterialize(ServerLevel level, UUID id, CompoundTag snapshot, BlockPos pos, boolean onJourney) {
        if (snapshot == null || snapshot.m_128456_() || level.m_8791_(id) != null) return null;
        Entity made = net.minecraft.world.entity.EntityType.m_20645_(snapshot.m_6426_(), level, e -> e);
        if (!(made instanceof WanderingCultivatorEntity npc)) return null;
        npc.m_20084_(id);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, npc.m_146908_(), npc.m_146909_());
        npc.setSectJourneyState(onJourney, onJourney ? journey(id) == null ? "" : journey(id).m_128461_("Kind") : null);
        return level.m_7967_(npc) ? npc : null;
    }

    // ---------------------------------------------------------------- the data layer

    /**
     * The data-layer pass over the journeys of sects at home in this level: a closed gate recalls
     * them; dead actors end theirs; missing bodies are settled after a grace; unobserved bodies are
     * demoted and observed data journeys re-materialize; data journeys advance by time; return
     * clocks are kept and time out; queued journeys take free physical slots.
     */
    private void journeyDataLayerPass(ServerLevel level) {
        CompoundTag all = journeys();
        if (all.m_128456_()) return;
        if (!com.teldavo.cultivation.config.ModCommonConfig.sectJourneysEnabled()) {
            journeyRecallAll(level);
            return;
        }
        MinecraftServer server = level.m_7654_();
        long now = level.m_46467_();
        String dimension = dimensionId(level);
        boolean playersOnline = server != null && !server.m_6846_().m_11314_().isEmpty();
        List<String> queued = new ArrayList<>();
        for (String key : new ArrayList<>(all.m_128431_())) {
            CompoundTag journey = all.m_128469_(key);
            UUID id = UUID.fromString(key);
            String sectId = journey.m_128461_("Sect");
            SectRecord record = sects.get(sectId);
            if (record != null && record.dimension != null && !record.dimension.isEmpty() && !record.dimension.equals(dimension)) continue;
            if (journeySiegeOwned(server, id)) {
                journeyReleaseTicket(level, id, journey);
                continue;
            }
            WanderingCultivatorEntity body = journeyBody(server, level, id);
            if (body != null && journeyFrozen(body)) continue;
            if (body != null && (!body.m_6084_() || body.isNpcSoulState())) {
                settleJourney(level, sectId, id, "actor_died", false, 0);
                continue;
            }
            if (record == null || record.destroyed) {
                settleJourney(level, sectId, id, "sect_lost", false, 0);
                continue;
            }
            String phase = journey.m_128461_("Phase");
            if ("queued".equals(phase)) {
                queued.add(key);
                continue;
            }
            if (journeyReturnLeg(journey)) {
                if (!journey.m_128441_("ReturnStart")) {
                    journey.m_128356_("ReturnStart", now);
                    m_77762_();
                } else if (now - journey.m_128454_("ReturnStart") >= JOURNEY_RETURN_TIMEOUT) {
                    settleJourney(level, sectId, id, "", true, 0);
                    continue;
                }
            }
            // Everybody logged out: the observer-loss clock starts; it stops when somebody is back.
            if (!playersOnline && !net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
                if (!journey.m_128441_("ObserverLostAt")) {
                    journey.m_128356_("ObserverLostAt", now);
                    journey.m_128379_("EmptyServer", true);
                }
            } else if (playersOnline && journey.m_128471_("EmptyServer")) {
                journey.m_128473_("ObserverLostAt");
                journey.m_128473_("EmptyServer");
            }
            if (journey.m_128471_("Physical")) {
                if (body == null) {
                    if (!journey.m_128441_("MissingSince")) {
                        journey.m_128356_("MissingSince", now);
                        m_77762_();
                    } else if (now - journey.m_128454_("MissingSince") >= JOURNEY_MISSING_GRACE) {
                        settleJourney(level, sectId, id, "", true, 4);
                    }
                    continue;
                }
                journey.m_128473_("MissingSince");
                if (journey.m_128441_("ObserverLostAt") && now - journey.m_128454_("ObserverLostAt") >= JOURNEY_OBSERVER_GRACE) {
                    journeyDemote(level, id, journey, now);
                }
                continue;
            }
            // A data-only journey.
            if (!journeyReturnLeg(journey) && now >= journey.m_128454_("Deadline")) {
                journey.m_128405_("Recovery", journey.m_128451_("Recovery") | 2);
                journeyStartReturn(journey, "deadline", now);
            } else if ("departing".equals(phase) && now - journey.m_128454_("PhaseAt") >= JOURNEY_DATA_DEPART_TICKS) {
                journey.m_128473_("TargetPos");
                setJourneyPhase(journey, "outbound", now);
                m_77762_();
            } else if (("outbound".equals(phase) || "executing".equals(phase))
                    && now - journey.m_128454_("PhaseAt") >= JOURNEY_DATA_OUTBOUND_TICKS) {
                journeyStartReturn(journey, "target_missing", now);
            }
            if (!journey.m_128441_("ObserverLostAt") && journeySectObserved(sectId)) journeyRehydrate(level, id, journey, body);
        }
        for (String key : queued) {
            CompoundTag journey = all.m_128469_(key);
            journeyAdmit(level, journey.m_128461_("Sect"), UUID.fromString(key), journey);
        }
    }

    /** An observed data journey takes its body back: the loaded one, else one rebuilt near its progress. */
    private void journeyRehydrate(ServerLevel level, UUID id, CompoundTag journey, WanderingCultivatorEntity body) {
        if (physicalJourneyCount(null) >= physicalJourneysGlobalCap
                || physicalJourneyCount(journey.m_128461_("Sect")) >= JOURNEY_PHYSICAL_PER_SECT) return;
        if (body == null) {
            BlockPos at = journeyPos(journey, "LastProgress");
            if (at == null) at = journeyHome(journey.m_128461_("Sect"), id);
            if (at == null) return;
            body = journeyMaterialize(level, id, journey.m_128469_("Snapshot"), journeySafeNear(level, at), true);
            if (body == null) return;
        } else if (body.m_9236_() != level) {
            return;
        }
        journeyAdmit(level, journey.m_128461_("Sect"), id, journey);
    }

    /** With the gate closed every journey of this level's sects is brought home and settled. */
    private void journeyRecallAll(ServerLevel level) {
        CompoundTag all = journeys();
        String dimension = dimensionId(level);
        for (String key : new ArrayList<>(all.m_128431_())) {
            CompoundTag journey = all.m_128469_(key);
            UUID id = UUID.fromString(key);
            SectRecord record = sects.get(journey.m_128461_("Sect"));
            if (record != null && record.dimension != null && !record.dimension.isEmpty() && !record.dimension.equals(dimension)) continue;
            if (journeySiegeOwned(level.m_7654_(), id)) {
                journeyReleaseTicket(level, id, journey);
                continue;
            }
            settleJourney(level, journey.m_128461_("Sect"), id, "recalled", false, 0);
        }
    }

    // ---------------------------------------------------------------- production entry points

    /** Drives a journey NPC wherever it stands (the data is shared by every level). */
    public static boolean tickNpcJourneyAcrossDimensions(WanderingCultivatorEntity npc) {
        if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        SectSavedData data = get(level);
        CompoundTag journey = data.journey(npc.m_20148_());
        if (journey == null) return false;
        SectRecord record = data.sects.get(journey.m_128461_("Sect"));
        if (record == null || record.dimension == null || record.dimension.isEmpty() || record.dimension.equals(dimensionId(level))) {
            return data.tickNpcJourney(npc);
        }
        if (journeySiegeOwned(level.m_7654_(), npc.m_20148_())) {
            data.journeyReleaseTicket(level, npc.m_20148_(), journey);
            return false;
        }
        if (!npc.m_6084_() || npc.isNpcSoulState()) {
            data.settleJourney(level, journey.m_128461_("Sect"), npc.m_20148_(), "actor_died", false, 0);
            return false;
        }
        return true;
    }

    /** Whether sect data holds a journey for this NPC (in whatever level it stands). */
    public static boolean hasDurableJourneyOwnerAcrossDimensions(WanderingCultivatorEntity npc) {
        if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        return get(level).journey(npc.m_20148_()) != null;
    }

    /**
     * The home stronghold fell: every traveller of the sect is settled out of the roster (it has no
     * home to come back to) and the sect is destroyed once no NPC member is left. True only when
     * this call destroyed it.
     */
    public boolean markDestroyedSettlingAwayJourneys(ServerLevel level, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed) return false;
        CompoundTag all = journeys();
        for (String key : new ArrayList<>(all.m_128431_())) {
            CompoundTag journey = all.m_128469_(key);
            if (!sectId.equals(journey.m_128461_("Sect"))) continue;
            UUID id = UUID.fromString(key);
            journeyReleaseTicket(level, id, journey);
            addEvent(record, SectEventType.JOURNEY_FAILED, level.m_46467_(), id, "stronghold_fell");
            all.m_128473_(key);
            if (level.m_8791_(id) instanceof WanderingCultivatorEntity body) {
                body.setSectJourneyState(false, null);
                body.clearSectMembership();
            }
            removeMember(id);
        }
        m_77762_();
        return markDestroyedIfNoNpcMembers(sectId);
    }

    /** A protected or player-placed block that journey work must not break. */
    public boolean journeyBlockProtectedForGameTest(ServerLevel level, String sectId, BlockPos pos) {
        return journeyBlockProtected(level, sectId, pos);
    }

    // ---------------------------------------------------------------- game-test hooks

    public boolean beginJourneyForGameTest(ServerLevel level, String sectId, UUID id, JourneyKind kind, ItemStack wanted) {
        return beginJourney(level, sectId, id, kind, wanted);
    }

    public String journeyBlockerForGameTest(ServerLevel level, String sectId, UUID id) {
        return journeyBlocker(level, sectId, id);
    }

    /** Clears the sect's forced-unobserved dispatch override, so only the real blockers remain. */
    public void clearJourneyBlockersForGameTest(String sectId, UUID id) {
        extra("journeyUnobserved").m_128473_(sectId == null ? "" : sectId);
        m_77762_();
    }

    /** The phase name, or "none" when the member has no journey. */
    public String journeyPhaseForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? "none" : journey.m_128461_("Phase");
    }

    /** The kind name, or "none" when the member has no journey. */
    public String journeyKindForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? "none" : journey.m_128461_("Kind");
    }

    public boolean journeyPhysicalForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey != null && journey.m_128471_("Physical");
    }

    public boolean journeyHasTicketForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey != null && journey.m_128471_("Ticket");
    }

    /** The member holds the whole radius-one (3 x 3 chunk) ticket window in this level. */
    public boolean journeyHasFullTicketWindowForGameTest(ServerLevel level, String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey != null && journey.m_128471_("Ticket") && dimensionId(level).equals(journey.m_128461_("TicketDim"))
                && SectJourneyChunkTickets.hasFullWindowForGameTest(level, id, journey.m_128451_("TicketX"), journey.m_128451_("TicketZ"));
    }

    public BlockPos journeyTargetPosForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? null : journeyPos(journey, "TargetPos");
    }

    public UUID journeyTargetIdForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? null : journeyTargetId(journey);
    }

    /** Locks an execution target (a block, or an entity by UUID) and starts executing on it. */
    public boolean setJourneyExecutionTargetForGameTest(String sectId, UUID id, BlockPos pos, UUID targetId) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || journeyReturnLeg(journey) || "queued".equals(journey.m_128461_("Phase")) || (pos == null && targetId == null)) return false;
        putJourneyPos(journey, "TargetPos", pos == null ? null : pos.m_7949_());
        if (targetId == null) journey.m_128473_("TargetId");
        else journey.m_128362_("TargetId", targetId);
        journey.m_128405_("WorkTicks", 0);
        journey.m_128473_("Killed");
        setJourneyPhase(journey, "executing", journey.m_128454_("PhaseAt"));
        m_77762_();
        return true;
    }

    public boolean acquireJourneyTargetForGameTest(ServerLevel level, String sectId, UUID id) {
        return journeyAcquire(level, sectId, id, journey(sectId, id), journeyBody(level.m_7654_(), level, id));
    }

    public boolean acquireJourneyTargetForGameTest(ServerLevel level, String sectId, WanderingCultivatorEntity actor) {
        return actor != null && journeyAcquire(level, sectId, actor.m_20148_(), journey(sectId, actor.m_20148_()), actor);
    }

    public boolean forceJourneyReturnForGameTest(ServerLevel level, String sectId, UUID id, String reason) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return false;
        journeyStartReturn(journey, reason, level.m_46467_());
        return true;
    }

    /** Settles the journey now from data (bringing the body home). False when there is none. */
    public boolean settleJourneyDataLayerForGameTest(ServerLevel level, String sectId, UUID id) {
        return settleJourney(level, sectId, id, "", false, 0);
    }

    /** Settles a journey loaded from disk (no body needed). */
    public boolean settleLoadedJourneyForGameTest(ServerLevel level, String sectId, UUID id) {
        return settleJourney(level, sectId, id, "", false, 0);
    }

    public boolean lastJourneySuccessForGameTest(String sectId, UUID id) {
        CompoundTag outcome = id == null ? null : extra("journeyOutcomes").m_128469_(id.toString());
        return outcome != null && sectId != null && sectId.equals(outcome.m_128461_("Sect")) && outcome.m_128471_("Success");
    }

    public String lastJourneyOutcomeForGameTest(String sectId, UUID id) {
        CompoundTag outcome = id == null ? new CompoundTag() : extra("journeyOutcomes").m_128469_(id.toString());
        return sectId != null && sectId.equals(outcome.m_128461_("Sect")) ? outcome.m_128461_("Outcome") : "";
    }

    public int lastJourneyRecoveryMaskForGameTest(String sectId, UUID id) {
        CompoundTag outcome = id == null ? new CompoundTag() : extra("journeyOutcomes").m_128469_(id.toString());
        return sectId != null && sectId.equals(outcome.m_128461_("Sect")) ? outcome.m_128451_("Recovery") : 0;
    }

    public String lastJourneyFailureReasonForGameTest(String sectId) {
        return extra("journeyLastFailure").m_128461_(sectId == null ? "" : sectId);
    }

    public int journeyCargoCountForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? 0 : journeyCargoTotal(journey);
    }

    public void addJourneyCargoForGameTest(String sectId, UUID id, ItemStack stack) {
        addJourneyCargoForGameTest(sectId, id, stack, stack == null ? 0 : stack.m_41613_());
    }

    public void addJourneyCargoForGameTest(String sectId, UUID id, ItemStack stack, int count) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return;
        addJourneyCargo(journey, stack, count);
        m_77762_();
    }

    public int journeyRequiredCountForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? 0 : journey.m_128451_("Required");
    }

    public void setJourneyRequiredCountForGameTest(String sectId, UUID id, int count) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return;
        journey.m_128405_("Required", Math.max(1, count));
        m_77762_();
    }

    /** Every stored stack (wanted item and cargo identities) is a legal stack of at most its max size. */
    public boolean journeyIdentityStacksLegalForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return false;
        ItemStack item = ItemStack.m_41712_(journey.m_128469_("Item"));
        if (!item.m_41619_() && item.m_41613_() > item.m_41741_()) return false;
        ListTag cargo = journey.m_128437_("Cargo", Tag.TAG_COMPOUND);
        for (int i = 0; i < cargo.size(); i++) {
            ItemStack identity = ItemStack.m_41712_(cargo.m_128728_(i).m_128469_("Id"));
            if (identity.m_41619_() || identity.m_41613_() > identity.m_41741_()) return false;
        }
        return true;
    }

    public boolean startTaskJourneyForGameTest(ServerLevel level, String sectId, UUID id, String taskId) {
        return beginTaskJourney(level, sectId, id, taskId);
    }

    /**
     * Sends the member after what an open task of the sect asks for (hunted when huntable, else
     * gathered), for the task's whole count; the cargo is delivered against the task at home.
     */
    public boolean beginTaskJourney(ServerLevel level, String sectId, UUID id, String taskId) {
        CompoundTag all = tasks(sectId);
        if (taskId == null || !all.m_128441_(taskId)) return false;
        CompoundTag task = all.m_128469_(taskId);
        ItemStack wanted = ItemStack.m_41712_(task.m_128469_("Required"));
        if (wanted.m_41619_()) return false;
        JourneyKind kind = SectJourneyRules.isHuntable(wanted.m_41720_()) ? JourneyKind.HUNT : JourneyKind.GATHER;
        if (!beginJourney(level, sectId, id, kind, wanted)) return false;
        CompoundTag journey = journey(sectId, id);
        journey.m_128405_("Required", Math.max(1, task.m_128441_("RequiredCount") ? task.m_128451_("RequiredCount") : wanted.m_41613_()));
        journey.m_128359_("TaskId", taskId);
        m_77762_();
        return true;
    }

    public long journeyDeadlineForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? 0L : journey.m_128454_("Deadline");
    }

    public boolean forceJourneyDeadlineForGameTest(ServerLevel level, String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return false;
        journey.m_128356_("Deadline", level.m_46467_() - 1L);
        m_77762_();
        return true;
    }

    public boolean clearJourneyReturnTimerForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || !journeyReturnLeg(journey)) return false;
        journey.m_128473_("ReturnStart");
        m_77762_();
        return true;
    }

    public boolean journeyReturnTimerStartedForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey != null && journey.m_128441_("ReturnStart");
    }

    public boolean ageJourneyReturnStartForGameTest(String sectId, UUID id, long ticks) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || !journey.m_128441_("ReturnStart")) return false;
        journey.m_128356_("ReturnStart", journey.m_128454_("ReturnStart") - ticks);
        m_77762_();
        return true;
    }

    public void tickJourneyDataLayerPassForGameTest(ServerLevel level) {
        journeyDataLayerPass(level);
    }

    public boolean forceJourneyStuckForGameTest(ServerLevel level, String sectId, UUID id, BlockPos target) {
        return journeyForceStuck(level, sectId, id, target, false);
    }

    public boolean forceObservedJourneyStuckForGameTest(ServerLevel level, String sectId, UUID id, BlockPos target) {
        return journeyForceStuck(level, sectId, id, target, true);
    }

    private boolean journeyForceStuck(ServerLevel level, String sectId, UUID id, BlockPos target, boolean observed) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || target == null) return false;
        putJourneyPos(journey, "TargetPos", target);
        journey.m_128356_("ProgressAt", level.m_46467_() - JOURNEY_STUCK_TICKS - 1L);
        journey.m_128379_("ForcedObserver", observed);
        m_77762_();
        return true;
    }

    public boolean demoteJourneyForGameTest(ServerLevel level, String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return false;
        journeyDemote(level, id, journey, level.m_46467_());
        return true;
    }

    public boolean admitPhysicalJourneyForGameTest(ServerLevel level, String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || journey.m_128471_("Physical")) return false;
        return journeyAdmit(level, sectId, id, journey);
    }

    public int physicalJourneyCountForGameTest(String sectId) {
        return physicalJourneyCount(sectId == null ? "" : sectId);
    }

    public int queuedJourneyCountForGameTest(String sectId) {
        int count = 0;
        CompoundTag all = journeys();
        for (String key : all.m_128431_()) {
            CompoundTag journey = all.m_128469_(key);
            if (journey.m_128461_("Sect").equals(sectId) && "queued".equals(journey.m_128461_("Phase"))) count++;
        }
        return count;
    }

    public static void setPhysicalJourneysGlobalCapForGameTest(int cap) {
        physicalJourneysGlobalCap = Math.max(0, cap);
    }

    public void forceSectDispatchUnobservedForGameTest(String sectId, boolean unobserved) {
        if (unobserved) extra("journeyUnobserved").m_128379_(sectId, true);
        else extra("journeyUnobserved").m_128473_(sectId);
        m_77762_();
    }

    public void runDisabledGateRecallNowForGameTest(ServerLevel level) {
        if (!com.teldavo.cultivation.config.ModCommonConfig.sectJourneysEnabled()) journeyRecallAll(level);
    }

    public boolean journeyHasActorSnapshotForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey != null && !journey.m_128469_("Snapshot").m_128456_();
    }

    public boolean journeyDepartureLoggedForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey != null && journey.m_128471_("DepartureLogged");
    }

    public BlockPos journeyLastProgressPosForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? null : journeyPos(journey, "LastProgress");
    }

    /** Starts the observer-loss clock already past its grace. */
    public boolean forceJourneyObserverLogoutForGameTest(ServerLevel level, String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return false;
        journey.m_128356_("ObserverLostAt", level.m_46467_() - JOURNEY_OBSERVER_GRACE);
        m_77762_();
        return true;
    }

    /** An observer is back: the data journey may re-materialize on the next pass. */
    public boolean forceJourneyObserverReturnForGameTest(ServerLevel level, String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null) return false;
        journey.m_128473_("ObserverLostAt");
        m_77762_();
        return true;
    }

    public int journeyWorkTicksForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? 0 : journey.m_128451_("WorkTicks");
    }

    public BlockPos journeyRecruitLastPosForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? null : journeyPos(journey, "RecruitPos");
    }

    public String journeyRecruitDimensionForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        return journey == null ? "" : journey.m_128461_("RecruitDim");
    }

    public boolean allowJourneyHiddenEscortCatchupForGameTest(String sectId, UUID id) {
        CompoundTag journey = journey(sectId, id);
        if (journey == null || journeyKindOf(journey) != JourneyKind.RECRUIT || !journey.m_128471_("ObjectiveDone")) return false;
        journey.m_128379_("HiddenCatchup", true);
        m_77762_();
        return true;
    }

    public WanderingCultivatorEntity tickJourneyRecruitEscortForGameTest(ServerLevel level, String sectId, UUID id, WanderingCultivatorEntity actor) {
        CompoundTag journey = journey(sectId, id);
        return journey == null || actor == null ? null : journeyEscort(level, id, journey, actor);
    }

    /**
     * Lays the guaranteed refuge at the sect's journey home: a supported 3 x 3 floor with two
     * clear blocks above it. Returns the refuge's feet position, or null.
     */
    public BlockPos carveGuaranteedJourneyHomeForGameTest(ServerLevel level, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.center == null) return null;
        BlockPos home = record.center;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.m_7731_(home.m_7918_(x, -1, z), net.minecraft.world.level.block.Blocks.f_50222_.m_49966_(), 3);
                level.m_7731_(home.m_7918_(x, 0, z), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                level.m_7731_(home.m_7918_(x, 1, z), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
        }
        return home;
    }

    /** Records a player-placed block in the sect's home dimension (the overworld for dimensionless callers). */
    public void recordJourneyPlayerPlacedBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        String key = "minecraft:overworld|" + pos.m_121878_();
        if (state == null || state.m_60795_()) {
            forgetJourneyPlayerPlacedBlock(pos);
            return;
        }
        extra("placedBlocks").m_128379_(key, true);
        m_77762_();
    }

    public void forgetJourneyPlayerPlacedBlock(BlockPos pos) {
        String key = "minecraft:overworld|" + pos.m_121878_();
        if (extra("placedBlocks").m_128441_(key)) {
            extra("placedBlocks").m_128473_(key);
            m_77762_();
        }
    }

    // ---------------------------------------------------------------- daily schedule and ambient scenes (h5)

    /**
     * Where a member should be for its schedule at that day time: the morning assembly slot
     * before the main hall, its department's workshop or the main hall by day, its own post at
     * night. Null for members away on a journey or expedition, or not on the roster.
     */
    public BlockPos dailyScheduleTarget(ServerLevel level, String sectId, UUID id, long dayTime, boolean patrolMember) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        SectMember member = record == null ? null : record.member(id);
        if (member == null || member.player || record.center == null || expeditionBusy(id)
                || memberSoulStateForGameTest(sectId, id)) return null;
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity body && body.isOnSectJourney()) return null;
        BlockPos hall = record.corePos != null ? record.corePos : record.center;
        String department = memberDepartmentIdForGameTest(sectId, id);
        com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity activity =
                com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.scheduledActivity(dayTime,
                        department != null && !workshopSites(sectId, SectDepartmentType.byId(department)).isEmpty(), patrolMember);
        return switch (activity) {
            case MORNING_ASSEMBLY -> {
                int slots = Math.max(1, record.members.size());
                int slot = com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.formationSlot(id, slots);
                yield hall.m_7918_(slot % 5 * 2 - 4, 0, 3 + slot / 5 * 2);
            }
            case DEPARTMENT_WORK -> workshopSites(sectId, SectDepartmentType.byId(department)).get(0);
            case NIGHT_MEDITATION -> member.post != null ? member.post : hall;
            default -> hall;
        };
    }

    private CompoundTag ambient(String sectId) {
        return extra("ambient", sectId);
    }

    /** Scene participants whose bodies still play their part. */
    private List<WanderingCultivatorEntity> ambientParticipants(ServerLevel level, String sectId) {
        List<WanderingCultivatorEntity> out = new ArrayList<>();
        ListTag scene = ambient(sectId).m_128437_("Scene", Tag.TAG_COMPOUND);
        for (int i = 0; i < scene.size(); i++) {
            if (level.m_8791_(scene.m_128728_(i).m_128342_("Id")) instanceof WanderingCultivatorEntity npc
                    && npc.m_6084_() && npc.isSectAmbientInteractionActive()) out.add(npc);
        }
        return out;
    }

    /**
     * A contacted sect's ambient scenes, at every check interval: a scene that has run its kind's
     * duration releases its actors, and once the sect's cooldown is over it starts the scene its
     * roll picks (the roll's seed is the game time mixed with the sect id, chosen).
     */
    private void tickAmbientScenes(MinecraftServer server) {
        for (SectRecord record : new ArrayList<>(sects.values())) {
            if (record.destroyed || !record.interacted) continue;
            ServerLevel level = homeLevel(server, record);
            if (level == null) continue;
            long now = level.m_46467_();
            CompoundTag state = ambient(record.id);
            if (state.m_128441_("Scene")) {
                long duration = 0L;
                for (com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.Kind kind
                        : com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.Kind.values()) {
                    if (kind.id().equals(state.m_128461_("Kind"))) duration = kind.durationTicks();
                }
                if (now < state.m_128454_("Started") + duration) continue;
                for (WanderingCultivatorEntity npc : ambientParticipants(level, record.id)) npc.cancelSectAmbientInteraction();
                state.m_128473_("Scene");
                m_77762_();
                continue;
            }
            long seed = now ^ record.id.hashCode();
            if (now >= state.m_128454_("Next") && startAmbientInteractionForGameTest(level, record.id,
                    com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.selectKind(seed))) {
                state.m_128356_("Next", now + com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.nextSectCooldown(seed));
            }
        }
    }

    public int ambientSceneCountForGameTest(ServerLevel level, String sectId) {
        return ambientParticipants(level, sectId).size() >= 2 ? 1 : 0;
    }

    public int ambientParticipantCountForGameTest(ServerLevel level, String sectId) {
        List<WanderingCultivatorEntity> participants = ambientParticipants(level, sectId);
        return participants.size() >= 2 ? participants.size() : 0;
    }

    /**
     * Starts one ambient scene (greeting, conversation, sparring) between two free loaded members
     * close to each other, during day duties, when the sect has no scene running and both
     * members' cooldowns are over. True when a scene started.
     */
    public boolean startAmbientInteractionForGameTest(ServerLevel level, String sectId,
            com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.Kind kind) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || kind == null || kind == com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.Kind.NONE) return false;
        long now = level.m_46467_();
        CompoundTag state = ambient(sectId);
        CompoundTag cooldowns = state.m_128469_("Cooldowns");
        List<WanderingCultivatorEntity> eligible = new ArrayList<>();
        for (SectMember member : record.members.values()) {
            if (member.player || memberSoulStateForGameTest(sectId, member.id) || cooldowns.m_128454_(member.id.toString()) > now) continue;
            if (level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc && npc.m_6084_() && !npc.isNpcSoulState()
                    && !npc.isSectAmbientInteractionActive() && npc.m_5448_() == null && !npc.isOnSectJourney()) {
                eligible.add(npc);
            }
        }
        int activeScenes = ambientSceneCountForGameTest(level, sectId);
        if (!com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.canStart(
                com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.phaseAt(level.m_46468_()),
                activeScenes == 0 ? 0 : com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.MAX_ACTIVE_SCENES_PER_LEVEL,
                eligible.size(), now, 0L)) return false;
        for (int i = 0; i < eligible.size(); i++) {
            for (int j = i + 1; j < eligible.size(); j++) {
                WanderingCultivatorEntity first = eligible.get(i);
                WanderingCultivatorEntity second = eligible.get(j);
                if (!com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.withinPairSearchDistance(first.m_20280_(second))) continue;
                com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity activity =
                        com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity.valueOf(kind.name());
                ListTag scene = new ListTag();
                long until = now + kind.durationTicks() + com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.NPC_COOLDOWN_TICKS;
                for (WanderingCultivatorEntity npc : List.of(first, second)) {
                    npc.beginSectAmbientInteraction();
                    npc.setSectDailyActivity(activity);
                    CompoundTag row = new CompoundTag();
                    row.m_128362_("Id", npc.m_20148_());
                    scene.add(row);
                    cooldowns.m_128356_(npc.m_20148_().toString(), until);
                }
                state.m_128365_("Cooldowns", cooldowns);
                state.m_128365_("Scene", scene);
                state.m_128359_("Kind", kind.id());
                state.m_128356_("Started", now);
                if (kind == com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.Kind.SPARRING) {
                    addEvent(record, SectEventType.SPARRING, now, first.m_20148_(), "");
                }
                m_77762_();
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- guard posts (h5)
    // Durable guard posts under "guardPosts": two per gatehouse building and two at the treasury
    // door, each holding one guard; a post whose guard left stays vacant for a cooldown.

    /** A vacated post waits this long before another guard takes it. */
    private static final long GUARD_POST_REFILL_TICKS = 200L;

    private CompoundTag guardPosts(String sectId) {
        return extra("guardPosts", sectId);
    }

    /** Creates the posts the sect's buildings call for (idempotent). */
    private boolean planGuardPosts(SectRecord record) {
        CompoundTag posts = guardPosts(record.id);
        boolean changed = false;
        for (SectBuilding building : record.buildings) {
            if (!building.type().contains("gatehouse")) continue;
            int count = building.width() >= 5 ? 2 : 1;
            for (int i = 0; i < count; i++) {
                String key = "gatehouse|" + building.origin().m_121878_() + "|" + i;
                if (posts.m_128441_(key)) continue;
                CompoundTag post = new CompoundTag();
                post.m_128359_("Kind", "gatehouse");
                post.m_128356_("Gate", building.origin().m_121878_());
                post.m_128356_("Pos", building.origin().m_7918_(i == 0 ? 0 : building.width() - 1, 0, building.depth() / 2).m_121878_());
                posts.m_128365_(key, post);
                changed = true;
            }
        }
        SectBuilding pavilion = treasuryBuilding(record);
        BlockPos door = pavilion != null ? pavilion.origin().m_7918_(pavilion.width() / 2, 0, pavilion.depth())
                : record.linkedStoragePlate != null ? record.linkedStoragePlate
                : record.treasuryContainers.isEmpty() ? null : record.treasuryContainers.iterator().next();
        if (door != null) {
            for (int i = 0; i < 2; i++) {
                String key = "treasury_door|" + i;
                if (posts.m_128441_(key)) continue;
                CompoundTag post = new CompoundTag();
                post.m_128359_("Kind", "treasury_door");
                post.m_128356_("Pos", door.m_7918_(i == 0 ? -1 : 1, 0, 2).m_121878_());
                posts.m_128365_(key, post);
                changed = true;
            }
        }
        return changed;
    }

    private java.util.Set<UUID> postedGuards(String sectId) {
        java.util.Set<UUID> out = new java.util.HashSet<>();
        CompoundTag posts = guardPosts(sectId);
        for (String key : posts.m_128431_()) if (posts.m_128469_(key).m_128403_("Guard")) out.add(posts.m_128469_(key).m_128342_("Guard"));
        return out;
    }

    /**
     * Vacates posts whose guard left the roster (starting the refill cooldown) and gives free
     * guards the posts that are ready.
     */
    public void reconcileGuardPostsForGameTest(ServerLevel level, String sectId, long now) {
        SectRecord record = sects.get(sectId);
        if (record != null && reconcileGuardPosts(record, now)) m_77762_();
    }

    private boolean reconcileGuardPosts(SectRecord record, long now) {
        boolean changed = planGuardPosts(record);
        CompoundTag posts = guardPosts(record.id);
        for (String key : posts.m_128431_()) {
            CompoundTag post = posts.m_128469_(key);
            if (post.m_128403_("Guard")) {
                SectMember guard = record.member(post.m_128342_("Guard"));
                if (guard == null || memberSoulStateForGameTest(record.id, guard.id)) {
                    post.m_128362_("Former", post.m_128342_("Guard"));
                    post.m_128473_("Guard");
                    post.m_128356_("VacantSince", now);
                    changed = true;
                }
            }
        }
        java.util.Set<UUID> posted = postedGuards(record.id);
        List<String> keys = new ArrayList<>(posts.m_128431_());
        java.util.Collections.sort(keys);
        for (String key : keys) {
            CompoundTag post = posts.m_128469_(key);
            if (post.m_128403_("Guard")) continue;
            if (post.m_128441_("VacantSince") && now - post.m_128454_("VacantSince") < GUARD_POST_REFILL_TICKS) continue;
            UUID former = post.m_128403_("Former") ? post.m_128342_("Former") : null;
            for (SectMember member : record.members.values()) {
                if (member.player || member.role != SectRole.GUARD_DISCIPLE || posted.contains(member.id)
                        || member.id.equals(former) || memberSoulStateForGameTest(record.id, member.id)) continue;
                post.m_128362_("Guard", member.id);
                post.m_128473_("VacantSince");
                posted.add(member.id);
                changed = true;
                break;
            }
        }
        return changed;
    }

    public int guardPostCountForGameTest(String sectId, String kind, boolean assignedOnly) {
        CompoundTag posts = guardPosts(sectId);
        int count = 0;
        for (String key : posts.m_128431_()) {
            CompoundTag post = posts.m_128469_(key);
            if (post.m_128461_("Kind").equals(kind) && (!assignedOnly || post.m_128403_("Guard"))) count++;
        }
        return count;
    }

    public int gatehouseGuardPostCountForGameTest(String sectId, BlockPos gate, boolean assignedOnly) {
        CompoundTag posts = guardPosts(sectId);
        int count = 0;
        for (String key : posts.m_128431_()) {
            CompoundTag post = posts.m_128469_(key);
            if ("gatehouse".equals(post.m_128461_("Kind")) && gate != null && post.m_128454_("Gate") == gate.m_121878_()
                    && (!assignedOnly || post.m_128403_("Guard"))) count++;
        }
        return count;
    }

    public UUID firstAssignedGuardForGameTest(String sectId, String kind) {
        CompoundTag posts = guardPosts(sectId);
        List<String> keys = new ArrayList<>(posts.m_128431_());
        java.util.Collections.sort(keys);
        for (String key : keys) {
            CompoundTag post = posts.m_128469_(key);
            if (post.m_128461_("Kind").equals(kind) && post.m_128403_("Guard")) return post.m_128342_("Guard");
        }
        return null;
    }

    /** Puts the two given guards on the treasury door posts. */
    public boolean assignTreasuryDoorPostsForGameTest(String sectId, UUID first, UUID second) {
        SectRecord record = sects.get(sectId);
        if (record == null || first == null || second == null || first.equals(second)) return false;
        planGuardPosts(record);
        CompoundTag posts = guardPosts(sectId);
        if (!posts.m_128441_("treasury_door|0") || !posts.m_128441_("treasury_door|1")) return false;
        for (String key : posts.m_128431_()) {
            CompoundTag post = posts.m_128469_(key);
            if (post.m_128403_("Guard") && (first.equals(post.m_128342_("Guard")) || second.equals(post.m_128342_("Guard")))) {
                post.m_128473_("Guard");
            }
        }
        posts.m_128469_("treasury_door|0").m_128362_("Guard", first);
        posts.m_128469_("treasury_door|1").m_128362_("Guard", second);
        m_77762_();
        return true;
    }

    public boolean isTreasuryDoorPostAssigneeForGameTest(String sectId, UUID id) {
        CompoundTag posts = guardPosts(sectId);
        for (String key : posts.m_128431_()) {
            CompoundTag post = posts.m_128469_(key);
            if ("treasury_door".equals(post.m_128461_("Kind")) && post.m_128403_("Guard") && post.m_128342_("Guard").equals(id)) return true;
        }
        return false;
    }

    public String treasuryDoorPostsDebugForGameTest(String sectId) {
        CompoundTag posts = guardPosts(sectId);
        StringBuilder out = new StringBuilder();
        for (String key : posts.m_128431_()) {
            CompoundTag post = posts.m_128469_(key);
            if (!"treasury_door".equals(post.m_128461_("Kind"))) continue;
            out.append(key).append('=').append(post.m_128403_("Guard") ? post.m_128342_("Guard").toString() : "vacant").append(' ');
        }
        return out.toString().trim();
    }

    /** A guard on a treasury door post (or the treasury elder) answering a thief of its own sect's treasury. */
    public boolean isTreasuryTheftResponse(WanderingCultivatorEntity responder, ServerPlayer thief) {
        if (responder == null || thief == null) return false;
        String sectId = sectIdOf(responder);
        if (sectId == null || !isTreasuryThiefForGameTest(sectId, thief.m_20148_())) return false;
        return responder.m_5448_() == thief && (isTreasuryDoorPostAssigneeForGameTest(sectId, responder.m_20148_())
                || isTreasuryElder(sectId, responder.m_20148_()) || roleIn(sectId, responder.m_20148_()).rank() >= SectRole.ELDER.rank());
    }

    // ---------------------------------------------------------------- treasury keys, receipts, tasks (h5)

    /** A treasury transaction under a one-time key: a key already used reports a duplicate and moves nothing. */
    public TreasuryTransactionResult applyIssuedTreasuryTransactionForGameTest(ServerLevel level, String sectId,
            TreasuryTransactionKey key, List<ItemStack> withdrawals, List<?> deposits) {
        CompoundTag used = extra("treasuryKeys", sectId);
        if (key == null || used.m_128471_(key.id().toString())) {
            return new TreasuryTransactionResult(true, 0, 0, List.of(), List.of());
        }
        List<ItemStack> in = new ArrayList<>();
        for (Object o : deposits) if (o instanceof ItemStack stack) in.add(stack);
        TreasuryTransactionResult result = applyTreasuryMenuTransaction(level, sectId, withdrawals, in);
        used.m_128379_(key.id().toString(), true);
        m_77762_();
        return result;
    }

    /**
     * Commits an NPC's sect-warehouse death receipt once: what it left goes into its sect's
     * warehouse and the receipt is remembered as applied. It counts as committed (true) only once
     * a saved image holding the application is on disk; until then every attempt answers false
     * without moving anything again.
     */
    public boolean reconcileNpcDeathReceipt(ServerLevel level, WanderingCultivatorEntity npc,
            com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData.Receipt receipt) {
        if (receipt == null || receipt.kind() != com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData.Kind.SECT_WAREHOUSE) return false;
        CompoundTag proofs = extra("deathReceipts");
        String key = receipt.receiptId().toString();
        // Applied once; it counts as committed only when a saved image holding it reached the disk.
        if (proofs.m_128441_(key)) return proofs.m_128469_(key).m_128471_("Durable");
        SectRecord record = sects.get(receipt.sectId());
        if (record == null) return false;
        List<ItemStack> loot = receipt.remainingLoot() == null ? List.of() : receipt.remainingLoot();
        for (ItemStack stack : loot) if (!stack.m_41619_() && !fits(record, stack)) return false;
        for (ItemStack stack : loot) if (!stack.m_41619_()) insert(record, stack.m_41777_());
        if (!loot.isEmpty()) addEvent(record, SectEventType.WAREHOUSE_INCOME, level.m_46467_(), receipt.ownerUuid(), "relics");
        CompoundTag proof = new CompoundTag();
        proof.m_128359_("Sect", record.id);
        proof.m_128356_("Applied", level.m_46467_());
        proofs.m_128365_(key, proof);
        markMemberSoul(record.id, receipt.ownerUuid());
        m_77762_();
        return false;
    }

    public boolean hasNpcDeathReceiptProofForGameTest(UUID receiptId) {
        return receiptId != null && extra("deathReceipts").m_128441_(receiptId.toString());
    }

    public void removeNpcDeathReceiptProofForGameTest(UUID receiptId) {
        if (receiptId == null) return;
        extra("deathReceipts").m_128473_(receiptId.toString());
        m_77762_();
    }

    /** The starter task an elder keeps on the board: eight low spirit stones for its own reward item and two contribution. */
    public void ensureBasicTask(String sectId, WanderingCultivatorEntity issuer) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || issuer == null || !isRegisteredMemberOfSect(sectId, issuer.m_20148_())) return;
        CompoundTag all = tasks(sectId);
        for (String id : all.m_128431_()) {
            CompoundTag task = all.m_128469_(id);
            if ("basic".equals(task.m_128461_("Source")) && task.m_128403_("Issuer") && task.m_128342_("Issuer").equals(issuer.m_20148_())) return;
        }
        ItemStack reward = ItemStack.f_41583_;
        for (int i = 0; i < issuer.m_35311_().m_6643_(); i++) {
            if (!issuer.m_35311_().m_8020_(i).m_41619_()) {
                reward = issuer.m_35311_().m_8020_(i).m_255036_(1);
                break;
            }
        }
        long now = issuer.m_9236_().m_46467_();
        String id = UUID.randomUUID().toString();
        CompoundTag task = new CompoundTag();
        task.m_128359_("Id", id);
        task.m_128359_("Source", "basic");
        task.m_128362_("Issuer", issuer.m_20148_());
        task.m_128359_("IssuerName", issuer.getCultivatorNameStorage());
        task.m_128365_("Required", new ItemStack(com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get()).m_41739_(new CompoundTag()));
        task.m_128405_("RequiredCount", 8);
        task.m_128365_("Reward", reward.m_41739_(new CompoundTag()));
        task.m_128359_("RewardKind", reward.m_41619_() ? "contribution" : "issuer_item");
        task.m_128405_("Contribution", 2);
        task.m_128356_("Posted", now);
        task.m_128356_("Expires", now + 3 * DAY_TICKS);
        task.m_128365_("Accepted", new CompoundTag());
        all.m_128365_(id, task);
        addEvent(record, SectEventType.TASK_POSTED, now, issuer.m_20148_(), id);
        m_77762_();
    }

    private static int containerCount(net.minecraft.world.Container container, Item item) {
        int total = 0;
        for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_150930_(item)) total += container.m_8020_(i).m_41613_();
        return total;
    }

    private static void containerTake(net.minecraft.world.Container container, Item item, int count) {
        for (int i = 0; i < container.m_6643_() && count > 0; i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_150930_(item)) continue;
            int moved = Math.min(count, stack.m_41613_());
            stack.m_41774_(moved);
            count -= moved;
            if (stack.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
        }
    }

    /**
     * One step of an NPC's task work. A worker carrying what an open basic task wants takes it and
     * sets out for the board; an issuer whose worker came back from that trip settles it: the
     * goods move to the issuer, the issuer's reward item to the worker, contribution to the worker.
     */
    public boolean tickNpcTaskAutomation(WanderingCultivatorEntity npc) {
        if (npc == null) return false;
        String sectId = sectIdOf(npc);
        if (sectId == null || memberSoulStateForGameTest(sectId, npc.m_20148_())) return false;
        CompoundTag all = tasks(sectId);
        long now = npc.m_9236_().m_46467_();
        for (String id : new ArrayList<>(all.m_128431_())) {
            CompoundTag task = all.m_128469_(id);
            if ("player".equals(task.m_128461_("Source")) && takePlayerTask(npc, sectId, id, task)) return true;
            if (!"basic".equals(task.m_128461_("Source"))) continue;
            ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
            int count = task.m_128451_("RequiredCount");
            UUID issuerId = task.m_128342_("Issuer");
            if (npc.m_20148_().equals(issuerId)) {
                if (!task.m_128403_("Worker")) continue;
                UUID workerId = task.m_128342_("Worker");
                if (expedition.busy(workerId) || !(npc.m_9236_() instanceof ServerLevel level)
                        || !(level.m_8791_(workerId) instanceof WanderingCultivatorEntity worker)
                        || containerCount(worker.m_35311_(), required.m_41720_()) < count) continue;
                ItemStack reward = ItemStack.m_41712_(task.m_128469_("Reward"));
                if (!reward.m_41619_() && containerCount(npc.m_35311_(), reward.m_41720_()) < reward.m_41613_()) continue;
                containerTake(worker.m_35311_(), required.m_41720_(), count);
                npc.m_35311_().m_19173_(required.m_255036_(count));
                if (!reward.m_41619_()) {
                    containerTake(npc.m_35311_(), reward.m_41720_(), reward.m_41613_());
                    worker.m_35311_().m_19173_(reward.m_41777_());
                }
                addMemberContribution(sectId, workerId, task.m_128451_("Contribution"));
                all.m_128473_(id);
                addEvent(sects.get(sectId), SectEventType.TASK_COMPLETED, now, workerId, id);
                m_77762_();
                return true;
            }
            if (task.m_128403_("Worker") || containerCount(npc.m_35311_(), required.m_41720_()) < count) continue;
            // The goods are already in hand: the trip starts in its return phase, carrying no
            // cargo, and the issuer takes the goods from the worker once it is back at the board.
            if (!expedition.adoptTaskReturn(npc, sectId, id, List.of(), true)) continue;
            task.m_128362_("Worker", npc.m_20148_());
            addEvent(sects.get(sectId), SectEventType.TASK_ACCEPTED, now, npc.m_20148_(), id);
            m_77762_();
            return true;
        }
        return false;
    }

    /**
     * A worker takes an open player task (nobody took it, not his own) on a task expedition: only
     * when the goods are at most one tier above his realm and the escrow sells for at least a
     * quarter of what the goods cost in the shop. The goods are settled at the board on his return.
     */
    private boolean takePlayerTask(WanderingCultivatorEntity npc, String sectId, String id, CompoundTag task) {
        if (task.m_128403_("NpcWorker") || !task.m_128469_("Accepted").m_128456_()
                || task.m_128403_("Poster") && task.m_128342_("Poster").equals(npc.m_20148_())) return false;
        ItemStack required = ItemStack.m_41712_(task.m_128469_("Required"));
        int count = task.m_128451_("RequiredCount");
        CompoundTag row = lifeRow(sectId, npc.m_20148_());
        String realm = row == null ? npc.getRealm().id() : rowRealm(row).id();
        if (SectTaskMarketRules.tierIndex(SectTaskMarketRules.tierRealmFor(required.m_41720_()))
                > SectTaskMarketRules.tierIndex(realm) + 1) return false;
        ItemStack reward = ItemStack.m_41712_(task.m_128469_("Reward"));
        if (reward.m_41619_() || (long) SectShopPricing.sellContribution(reward, reward.m_41613_()) * 4L
                < (long) SectShopPricing.buyContribution(required, count)) return false;
        if (!expedition.startTask(npc, sectId, id, required, count)) return false;
        task.m_128362_("NpcWorker", npc.m_20148_());
        task.m_128359_("IssuerName", npc.getCultivatorNameStorage());
        addEvent(sects.get(sectId), SectEventType.TASK_ACCEPTED, npc.m_9236_().m_46467_(), npc.m_20148_(), id);
        m_77762_();
        return true;
    }

    /**
     * The sect's task work, on its minute: each loaded elder keeps his starter task on the board,
     * and each loaded NPC member takes a step of task work.
     */
    private void tickTaskWork(ServerLevel level, SectRecord record) {
        for (SectMember member : new ArrayList<>(record.members.values())) {
            if (member.player || !(level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_()) continue;
            if (member.role.rank() >= SectRole.ELDER.rank()) ensureBasicTask(record.id, npc);
            tickNpcTaskAutomation(npc);
        }
    }

    /** Names handed out to generated cultivators so far (each is used once in the world). */
    public int usedCultivatorNameCountForGameTest() {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        return server == null ? 0 : CultivatorNameSavedData.get(server).size();
    }

    // ---------------------------------------------------------------- crisis work (h5)

    /** While a crisis lasts, members may only work this far from the centre without an array. */
    private static final int CRISIS_WORK_RADIUS_NO_ARRAY = 32;

    /** During a crisis members stay inside the array (its radius) or, without one, a fixed emergency radius. */
    public boolean crisisWorkPositionAllowedForGameTest(String sectId, BlockPos pos, long now) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.center == null || pos == null) return false;
        int radius = record.hasProtectionArray ? record.radius : CRISIS_WORK_RADIUS_NO_ARRAY;
        long dx = pos.m_123341_() - record.center.m_123341_();
        long dz = pos.m_123343_() - record.center.m_123343_();
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /** Ends a sect's crisis: the annihilation flight and the recorded defense deaths are cleared. */
    public void clearCrisisForGameTest(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return;
        record.annihilationUntil = 0L;
        CompoundTag incidents = defenseIncidents(sectId);
        for (String key : new ArrayList<>(incidents.m_128431_())) incidents.m_128473_(key);
        // Deaths before this moment no longer count toward the crisis (the memorial keeps them).
        long last = 0L;
        for (MemorialEntry entry : record.memorial) last = Math.max(last, entry.diedGameTime());
        extra("crisis", sectId).m_128356_("ClearedAt", last + 1L);
        m_77762_();
    }

    /**
     * The role a deferred (worldgen-queued) NPC spawn really takes: a master spawn whose seat is
     * already held by another member becomes an elder; every other role stays as asked.
     */
    public SectRole resolveDeferredNpcSpawnRole(String sectId, SectRole requested) {
        return resolveDeferredNpcSpawnRole(sectId, requested, null);
    }

    /**
     * Like {@link #resolveDeferredNpcSpawnRole(String, SectRole)}, for a spawn replayed with its
     * saved UUID: the registered master replaying its own row keeps the seat.
     */
    public SectRole resolveDeferredNpcSpawnRole(String sectId, SectRole requested, UUID spawnId) {
        if (requested != SectRole.MASTER) return requested;
        SectRecord record = sects.get(sectId);
        SectMember master = record == null ? null : record.master();
        if (master == null || master.id.equals(spawnId)) return requested;
        return SectRole.ELDER;
    }

    /** Hostility source bit: the enemy broke a part of the sect's protection array. */
    public static final int HOSTILITY_SOURCE_ARRAY_SABOTAGE = 1;

    /**
     * The sect whose generated protection array the block is part of: its registered core plate,
     * or one of its claimed array slots holding a flag or spirit vein core. Null otherwise.
     */
    public SectRecord findSectByArrayBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (pos == null || state == null) return null;
        net.minecraft.world.level.block.Block block = state.m_60734_();
        boolean plate = block instanceof com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
        boolean part = block instanceof com.teldavo.cultivation.block.formation.FormationFlagBlock
                || block instanceof com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
        if (!plate && !part) return null;
        for (SectRecord record : sects.values()) {
            if (record.destroyed || !record.hasProtectionArray) continue;
            if (plate && pos.equals(record.corePos)) return record;
            if (part && record.arrayClaims.contains(pos)) return record;
        }
        return null;
    }

    /**
     * Someone broke (or is breaking) a block of a sect's protection array: they become the sect's
     * enemy with array sabotage recorded as the cause, and the sect's guard disciples nearby turn
     * on them. Returns the sect, or null when the block belongs to no sect's array.
     */
    public SectRecord markArrayBlockSaboteur(ServerLevel level, BlockPos pos, Entity saboteur,
            net.minecraft.world.level.block.state.BlockState state) {
        SectRecord record = findSectByArrayBlock(pos, state);
        if (record == null || saboteur == null || record.id.equals(memberIndex.get(saboteur.m_20148_()))) return null;
        markEnemyAndRetaliate(level, record, saboteur, SectRole.GUARD_DISCIPLE, true);
        record.hostilityProvenance.merge(saboteur.m_20148_(), HOSTILITY_SOURCE_ARRAY_SABOTAGE, (a, b) -> a | b);
        m_77762_();
        if (level != null && saboteur instanceof net.minecraft.world.entity.LivingEntity living) {
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(pos).m_82400_(32.0D);
            for (WanderingCultivatorEntity guard : level.m_6443_(WanderingCultivatorEntity.class, area,
                    npc -> npc.m_6084_() && record.id.equals(npc.getSectId()) && npc.getSectRole() == SectRole.GUARD_DISCIPLE)) {
                guard.m_6710_(living);
            }
        }
        return record;
    }

    // ---------------------------------------------------------------- herbal plots (h5)
    // A sect farms one to three natural plots (under "herbalPlots"); each work step tills one
    // cell into a spirit field or harvests one mature crop, replanting it at age zero.

    /** The most plots a sect keeps. */
    private static final int HERBAL_PLOT_CAP = 3;

    private CompoundTag herbalPlots(String sectId) {
        return extra("herbalPlots", sectId);
    }

    /** Natural soil: wild soil nobody placed by hand. */
    private boolean naturalSoil(ServerLevel level, BlockPos pos) {
        return com.teldavo.cultivation.block.SpiritPlantCropBlock.isWildSoil(level.m_8055_(pos))
                && !isJourneyPlayerPlacedBlock(level, pos);
    }

    /** Registers a size x size plot whose every cell is natural soil; false when any cell is not or the cap is reached. */
    public boolean addHerbalPlotForGameTest(ServerLevel level, String sectId, BlockPos origin, int size) {
        if (!sects.containsKey(sectId) || origin == null || size < 1) return false;
        CompoundTag state = herbalPlots(sectId);
        ListTag plots = state.m_128437_("Plots", Tag.TAG_COMPOUND);
        if (plots.size() >= HERBAL_PLOT_CAP) return false;
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                if (!naturalSoil(level, origin.m_7918_(x, 0, z))) return false;
            }
        }
        CompoundTag plot = new CompoundTag();
        plot.m_128356_("Origin", origin.m_121878_());
        plot.m_128405_("Size", size);
        plot.m_128405_("Cursor", 0);
        plots.add(plot);
        state.m_128365_("Plots", plots);
        if (!state.m_128441_("Target")) state.m_128405_("Target", Math.min(HERBAL_PLOT_CAP, plots.size()));
        m_77762_();
        return true;
    }

    public int herbalPlotCountForGameTest(String sectId) {
        return herbalPlots(sectId).m_128437_("Plots", Tag.TAG_COMPOUND).size();
    }

    public int herbalPlotTargetForGameTest(String sectId) {
        return herbalPlots(sectId).m_128451_("Target");
    }

    /** One work step on a plot: harvest and replant the first mature crop, else till the next untilled cell. */
    public void workHerbalPlotForGameTest(ServerLevel level, String sectId, int index) {
        SectRecord record = sects.get(sectId);
        ListTag plots = herbalPlots(sectId).m_128437_("Plots", Tag.TAG_COMPOUND);
        if (record == null || index < 0 || index >= plots.size()) return;
        CompoundTag plot = plots.m_128728_(index);
        BlockPos origin = BlockPos.m_122022_(plot.m_128454_("Origin"));
        int size = plot.m_128451_("Size");
        net.minecraft.world.level.block.Block field = com.teldavo.cultivation.registry.ModBlocks.LOW_SPIRIT_FIELD.get();
        for (int cell = 0; cell < size * size; cell++) {
            BlockPos soil = origin.m_7918_(cell % size, 0, cell / size);
            net.minecraft.world.level.block.state.BlockState above = level.m_8055_(soil.m_7494_());
            if (above.m_60734_() instanceof com.teldavo.cultivation.block.SpiritPlantCropBlock crop && crop.m_52307_(above)) {
                ItemStack produce = crop.m_7397_(level, soil.m_7494_(), above);
                level.m_7731_(soil.m_7494_(), crop.m_52289_(0), 3);
                if (!produce.m_41619_()) {
                    insert(record, produce);
                    addEvent(record, SectEventType.WAREHOUSE_INCOME, level.m_46467_(), null, "herbal");
                }
                m_77762_();
                return;
            }
        }
        int cursor = plot.m_128451_("Cursor");
        while (cursor < size * size) {
            BlockPos soil = origin.m_7918_(cursor % size, 0, cursor / size);
            cursor++;
            if (level.m_8055_(soil).m_60713_(field)) continue;
            if (naturalSoil(level, soil)) level.m_7731_(soil, field.m_49966_(), 3);
            break;
        }
        plot.m_128405_("Cursor", cursor);
        m_77762_();
    }

    /** Whether a farm plot and the cells around it (halo) are loaded, so work there touches no cold chunk. */
    public static boolean isFarmPlotResidentForGameTest(ServerLevel level, BlockPos plot, int halo) {
        return level != null && plot != null && SectLabor.loadedHalo(level, plot, Math.max(0, halo));
    }

    // ---------------------------------------------------------------- mining hall (h5)

    /** Pick tiers a mining worker climbs: the material each costs (three) and the pick it gets. */
    private static final Item[] MINING_PICK_MATERIALS = {
            net.minecraft.world.item.Items.f_42594_, net.minecraft.world.item.Items.f_42416_, net.minecraft.world.item.Items.f_42415_};
    private static final Item[] MINING_PICKS = {
            net.minecraft.world.item.Items.f_42427_, net.minecraft.world.item.Items.f_42385_, net.minecraft.world.item.Items.f_42390_};

    private static int miningPickTier(ItemStack held) {
        for (int i = MINING_PICKS.length - 1; i >= 0; i--) if (held.m_150930_(MINING_PICKS[i])) return i + 1;
        return 0;
    }

    /**
     * Upgrades a loaded mining worker's pick one tier with three of the tier's material and two
     * sticks from the warehouse; the worker's tier after the attempt.
     */
    public int upgradeMiningPickForGameTest(ServerLevel level, String sectId, UUID workerId) {
        SectRecord record = sects.get(sectId);
        if (record == null || !(level.m_8791_(workerId) instanceof WanderingCultivatorEntity worker)) return 0;
        int tier = miningPickTier(worker.m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND));
        if (tier >= MINING_PICKS.length) return tier;
        ItemStack material = new ItemStack(MINING_PICK_MATERIALS[tier]);
        ItemStack sticks = new ItemStack(net.minecraft.world.item.Items.f_42398_);
        if (warehouseCount(record, material) < 3 || warehouseCount(record, sticks) < 2) return tier;
        takeFromWarehouse(record, material, 3);
        takeFromWarehouse(record, sticks, 2);
        worker.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(MINING_PICKS[tier]));
        worker.setSectOverheadBubbleLineId(SectNpcOverheadBubbleRules.selectContextLine(
                SectNpcOverheadBubbleRules.Context.MINING_HALL, level.m_46467_() ^ workerId.getLeastSignificantBits(),
                worker.getSectOverheadBubbleLineId()));
        addEvent(record, SectEventType.WAREHOUSE_EXPENSE, level.m_46467_(), workerId, "mining_pick");
        m_77762_();
        return tier + 1;
    }

    /** The mining hall's loaded members learn Ore Refining and each refines once if it can. */
    public void tickMiningProductionForGameTest(ServerLevel level, String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return;
        for (SectMember member : new ArrayList<>(record.members.values())) {
            if (member.player || member.hall != SectHall.MINING) continue;
            if (level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc && npc.m_6084_()) {
                npc.learnSectHallSpell(com.teldavo.cultivation.cultivation.spell.Spell.ORE_REFINING);
            }
        }
    }

    /**
     * A mining NPC that knows Ore Refining spends eight qi to refine one ore: from its own bag
     * first, else from the sect warehouse (the result goes back into the warehouse).
     */
    public boolean tryRefineMiningNpc(ServerLevel level, WanderingCultivatorEntity npc) {
        if (npc == null || !npc.getSpellIds().contains(com.teldavo.cultivation.cultivation.spell.Spell.ORE_REFINING.id())) return false;
        long cost = com.teldavo.cultivation.cultivation.spell.OreRefiningHelper.QI_COST;
        if (npc.getCurrentQi() < cost) return false;
        boolean refined = com.teldavo.cultivation.cultivation.spell.OreRefiningHelper.refineOne(level, npc.m_35311_(), left -> {
            String sectId = sectIdOf(npc);
            SectRecord record = sectId == null ? null : sects.get(sectId);
            if (record != null) insert(record, left);
        });
        if (!refined) {
            String sectId = sectIdOf(npc);
            SectRecord record = sectId == null ? null : sects.get(sectId);
            if (record == null) return false;
            for (ItemStack slot : new ArrayList<>(record.warehouse)) {
                ItemStack result = com.teldavo.cultivation.cultivation.spell.OreRefiningHelper.smeltingResult(level, slot);
                if (result.m_41619_()) continue;
                ItemStack ore = slot.m_255036_(1);
                takeFromWarehouse(record, ore, 1);
                if (!insert(record, result.m_41777_())) npc.m_35311_().m_19173_(result);
                refined = true;
                break;
            }
        }
        if (!refined) return false;
        npc.setCurrentQi(npc.getCurrentQi() - cost);
        m_77762_();
        return true;
    }

    // ---------------------------------------------------------------- infrastructure and treasury projection (h5)

    /** What an older generated sect still lacks of its infrastructure. */
    public record SectInfrastructureRequest(String sectId, boolean needsTreasury, int missingGatehouses) {
    }

    /** Generated sects in this level that lack a treasury pavilion or a gatehouse. */
    public List<SectInfrastructureRequest> sectIBackfillRequests(ServerLevel level) {
        List<SectInfrastructureRequest> out = new ArrayList<>();
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (record.destroyed || record.id.startsWith("player:") || !dimension.equals(record.dimension)) continue;
            boolean treasury = false;
            int gatehouses = 0;
            for (SectBuilding building : record.buildings) {
                if (building.type().contains("treasure") || building.type().contains("treasury")) treasury = true;
                if (building.type().contains("gatehouse")) gatehouses++;
            }
            int missing = Math.max(0, 1 - gatehouses);
            if (!treasury || missing > 0) out.add(new SectInfrastructureRequest(record.id, !treasury, missing));
        }
        return out;
    }

    /**
     * The compatibility projection: the warehouse is shown only through its virtual slots, so the
     * treasury containers (physical props) are left as they are.
     */
    public void projectTreasury(ServerLevel level, String sectId) {
    }

    /** Whether a workshop core of the department is valid there: "ok" or the reason it is not. */
    public String workshopValidationForGameTest(ServerLevel level, String sectId, SectDepartmentType type, BlockPos core) {
        SectRecord record = sects.get(sectId);
        if (record == null) return "unknown_sect";
        if (type == null || !type.isStructureDriven()) return "not_a_workshop";
        if (!isSectHomeDimension(sectId, level)) return "wrong_dimension";
        if (!record.contains(dimensionId(level), core)) return "outside_sect";
        if (!type.coreMatches(level.m_8055_(core))) return "core_mismatch";
        if (!type.structureComplete(level, core)) return "incomplete_structure";
        return "ok";
    }

    // ---------------------------------------------------------------- corpse recovery, market, bodies (h5)

    /** A member died in defense: its body's loot waits at the death site for the treasury staff. */
    private void addCorpseRecovery(SectRecord record, UUID dead, BlockPos site, long now) {
        if (site == null) return;
        CompoundTag job = new CompoundTag();
        job.m_128356_("Pos", site.m_121878_());
        job.m_128356_("Died", now);
        extra("corpseRecoveries", record.id).m_128365_(dead.toString(), job);
    }

    /** The oldest open recovery job of the sect, or null. */
    private CompoundTag oldestCorpseRecovery(String sectId) {
        CompoundTag jobs = extra("corpseRecoveries", sectId);
        CompoundTag oldest = null;
        for (String key : jobs.m_128431_()) {
            CompoundTag job = jobs.m_128469_(key);
            if (oldest == null || job.m_128454_("Died") < oldest.m_128454_("Died")) {
                oldest = job;
                oldest.m_128359_("Key", key);
            }
        }
        return oldest;
    }

    public int corpseRecoveryCountForGameTest(String sectId) {
        return extra("corpseRecoveries", sectId).m_128431_().size();
    }

    /**
     * A treasury member standing at a death site takes the corpse's loot into the warehouse (all
     * of it or nothing) and closes the job; true when it did.
     */
    public boolean completeCorpseRecovery(ServerLevel level, String sectId, UUID collectorId) {
        SectRecord record = sects.get(sectId);
        SectMember collector = record == null ? null : record.member(collectorId);
        CompoundTag job = oldestCorpseRecovery(sectId);
        if (collector == null || job == null || collector.hall != SectHall.TREASURY) return false;
        BlockPos site = BlockPos.m_122022_(job.m_128454_("Pos"));
        if (!(level.m_8791_(collectorId) instanceof WanderingCultivatorEntity body) || body.m_20183_().m_123331_(site) > 9.0D) return false;
        UUID dead = UUID.fromString(job.m_128461_("Key"));
        boolean[] moved = {false};
        for (com.teldavo.cultivation.entity.npc.CorpseEntity corpse : level.m_6443_(com.teldavo.cultivation.entity.npc.CorpseEntity.class,
                new net.minecraft.world.phys.AABB(site).m_82400_(3.0D), corpse -> dead.equals(corpse.getOwnerUuid()))) {
            moved[0] |= corpse.transferLootForRecovery(stacks -> {
                for (ItemStack stack : stacks) if (!fits(record, stack)) return false;
                for (ItemStack stack : stacks) insert(record, stack.m_41777_());
                return true;
            });
        }
        extra("corpseRecoveries", sectId).m_128473_(dead.toString());
        if (moved[0]) addEvent(record, SectEventType.WAREHOUSE_INCOME, level.m_46467_(), collectorId, "corpse_recovery");
        body.setSectOverheadBubbleLineId(SectNpcOverheadBubbleRules.selectContextLine(
                SectNpcOverheadBubbleRules.Context.TREASURE_HALL, level.m_46467_() ^ collectorId.getLeastSignificantBits(),
                body.getSectOverheadBubbleLineId()));
        m_77762_();
        return true;
    }

    /**
     * The department market: the first open system demand without a taker is accepted by the
     * highest-ranked free loaded NPC member, who sets out on a journey for it. True when taken.
     */
    public boolean runDepartmentMarketForGameTest(ServerLevel level, String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return false;
        CompoundTag all = tasks(sectId);
        for (String id : new ArrayList<>(all.m_128431_())) {
            CompoundTag task = all.m_128469_(id);
            if (!"system".equals(task.m_128461_("Source")) || task.m_128403_("Worker")) continue;
            List<SectMember> candidates = new ArrayList<>();
            for (SectMember member : record.members.values()) {
                if (member.player || member.role == SectRole.MASTER || member.role == SectRole.ANCESTOR
                        || memberSoulStateForGameTest(sectId, member.id) || memberOnExpeditionForGameTest(sectId, member.id)) continue;
                if (level.m_8791_(member.id) instanceof WanderingCultivatorEntity npc && npc.m_6084_()) candidates.add(member);
            }
            candidates.sort(java.util.Comparator.comparingInt((SectMember member) -> member.hall == null ? 1 : 0)
                    .thenComparingInt(member -> -member.role.rank()));
            for (SectMember member : candidates) {
                if (!startTaskJourneyForGameTest(level, sectId, member.id, id)) continue;
                task.m_128362_("Worker", member.id);
                addEvent(record, SectEventType.TASK_ACCEPTED, level.m_46467_(), member.id, id);
                m_77762_();
                return true;
            }
        }
        return false;
    }

    /** An active production department short of its input posts one demand for the shortfall. */
    private boolean postDepartmentDemands(SectRecord record, long now) {
        boolean changed = false;
        for (SectDepartmentType type : SectDepartmentType.values()) {
            if (!type.hasProduction() || !departmentActiveForGameTest(record.id, type)) continue;
            int have = warehouseCount(record, new ItemStack(type.inputItem()));
            if (have >= type.inputBufferTarget() || systemTaskFor(record.id, type.inputItem()) != null) continue;
            ItemStack stone = new ItemStack(com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get(), DEMON_BOUNTY_REWARD);
            ItemStack escrow = ItemStack.f_41583_;
            if (warehouseCount(record, stone) >= DEMON_BOUNTY_REWARD) {
                takeFromWarehouse(record, stone, DEMON_BOUNTY_REWARD);
                escrow = stone;
            }
            postSystemTask(record, type.inputItem(), type.inputBufferTarget() - have, now,
                    "sect.teldavo_cultivation.task.department_demand", escrow);
            changed = true;
        }
        return changed;
    }

    /**
     * Builds a body for a roster member from its row (race, bloodline, cultivation, rank) at the
     * position; the roster is not changed. Null when the member is unknown or already has a body.
     */
    public WanderingCultivatorEntity materializeMemberBodyForGameTest(ServerLevel level, String sectId, UUID id, BlockPos pos) {
        SectRecord record = sects.get(sectId);
        SectMember member = record == null ? null : record.member(id);
        CompoundTag row = lifeRow(sectId, id);
        if (member == null || member.player || row == null || pos == null) return null;
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity existing && existing.m_6084_()) existing.m_146870_();
        WanderingCultivatorEntity body = com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (body == null) return null;
        body.m_20084_(id);
        body.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        body.setCultivatorNameStorage(member.name);
        body.assignSectMembership(record.id, record.name, member.role, member.post == null ? pos : member.post,
                member.hall, null, member.corePos, hasDurableGuardPost(sectId, id));
        com.teldavo.cultivation.cultivation.race.Race race = com.teldavo.cultivation.cultivation.race.Race.HUMAN;
        for (com.teldavo.cultivation.cultivation.race.Race candidate : com.teldavo.cultivation.cultivation.race.Race.values()) {
            if (candidate.id().equals(row.m_128461_("Race"))) race = candidate;
        }
        body.setNpcRace(race, race.hasBeastBloodline()
                ? com.teldavo.cultivation.cultivation.beast.BeastLineage.byId(row.m_128461_("Bloodline")) : null, true);
        body.applySectCultivationSnapshot(rowRealm(row), rowSubStage(row), (long) (row.m_128459_("Progress") * 1000.0D));
        if (!level.m_7967_(body)) return null;
        return body;
    }

    /** Marks a treasury container whose contents must still be taken back into the warehouse when its chunk loads. */
    public void stageUnreleasedTreasuryRecoveryForGameTest(String sectId, BlockPos pos) {
        if (!sects.containsKey(sectId) || pos == null) return;
        extra("treasuryUnreleased", sectId).m_128379_(String.valueOf(pos.m_121878_()), true);
        m_77762_();
    }

    /** Staged containers in a loaded chunk give their whole contents back to the warehouse (all or nothing). */
    private boolean importUnreleasedTreasury(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk) {
        boolean changed = false;
        String dimension = dimensionId(level);
        for (SectRecord record : sects.values()) {
            if (!dimension.equals(record.dimension)) continue;
            CompoundTag staged = extra("treasuryUnreleased", record.id);
            for (String key : new ArrayList<>(staged.m_128431_())) {
                BlockPos pos = BlockPos.m_122022_(Long.parseLong(key));
                if ((pos.m_123341_() >> 4) != chunk.m_7697_().f_45578_ || (pos.m_123343_() >> 4) != chunk.m_7697_().f_45579_) continue;
                if (!(level.m_7702_(pos) instanceof net.minecraft.world.Container container)) {
                    staged.m_128473_(key);
                    changed = true;
                    continue;
                }
                List<ItemStack> payload = new ArrayList<>();
                for (int slot = 0; slot < container.m_6643_(); slot++) if (!container.m_8020_(slot).m_41619_()) payload.add(container.m_8020_(slot).m_41777_());
                List<ItemStack> backup = new ArrayList<>();
                for (ItemStack stack : record.warehouse) backup.add(stack.m_41777_());
                boolean all = true;
                for (ItemStack stack : payload) all &= insert(record, stack.m_41777_());
                if (!all) {
                    record.warehouse.clear();
                    record.warehouse.addAll(backup);
                    continue;
                }
                for (int slot = 0; slot < container.m_6643_(); slot++) container.m_6836_(slot, ItemStack.f_41583_);
                container.m_6596_();
                staged.m_128473_(key);
                changed = true;
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- personal tokens and origin claims (h5)

    public boolean personalTokenIssuedForGameTest(String sectId, UUID player) {
        return player != null && extra("personalTokens", sectId).m_128471_(player.toString());
    }

    /**
     * A player admitted to a sect with a registered core gets one personal token for it (held by
     * that player), once: into the inventory, else the pending-return ledger, else the world.
     */
    private void issuePersonalToken(ServerPlayer player, String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.corePos == null || personalTokenIssuedForGameTest(sectId, player.m_20148_())) return;
        // The token opens the core in the sect's home level, wherever the player stands.
        ServerLevel level = java.util.Objects.requireNonNullElse(homeLevel(player.m_20194_(), record), player.m_284548_());
        ItemStack token = com.teldavo.cultivation.item.SectTokenItem.createLinked(level, record.corePos, record.name,
                player.m_36316_().getName(), false, 1);
        if (token.m_41619_()) return;
        // An office holder's token is his term's office token, stamped once a term.
        SectMember member = member(sectId, player.m_20148_());
        if (member != null && SectOfficeToken275.office(member.role) && !member.officeReceipt.issued) {
            SectOfficeToken275.stamp(token, sectId, player.m_20148_(), member.officeReceipt);
            member.officeReceipt.issued = true;
        }
        extra("personalTokens", sectId).m_128379_(player.m_20148_().toString(), true);
        m_77762_();
        com.teldavo.cultivation.inventory.PlayerItemReturn.deliverOrQueue(player, token);
    }

    /**
     * A player whose origin names a sect to be claimed joins this generated sect as an outer
     * disciple, provided the sect was not created before the origin was chosen. The origin token
     * it carries (or has pending) is turned in place into its personal token for the sect's core.
     */
    public boolean claimPendingOriginOuterDisciple(ServerLevel level, ServerPlayer player, String sectId) {
        SectRecord record = sectId == null ? null : sects.get(sectId);
        if (record == null || record.destroyed || player == null || memberIndex.containsKey(player.m_20148_())) return false;
        com.teldavo.cultivation.cultivation.CultivationData cultivation =
                com.teldavo.cultivation.cultivation.CultivationCapability.get(player).orElse(null);
        if (cultivation == null) return false;
        String pending = cultivation.getPendingOriginSectId();
        if (pending == null || pending.isEmpty()) return false;
        long claimTick = cultivation.serializeNBT().m_128454_("pendingOriginSectClaimTick");
        if (record.createdGameTime < claimTick) return false;
        boolean upgraded = false;
        if (record.corePos != null) {
            String holder = player.m_36316_().getName();
            java.util.function.Predicate<ItemStack> origin = stack -> com.teldavo.cultivation.item.SectTokenItem.isPendingOriginToken(stack, pending);
            net.minecraft.world.entity.player.Inventory inventory = player.m_150109_();
            for (int slot = 0; slot < inventory.m_6643_() && !upgraded; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (!origin.test(stack)) continue;
                com.teldavo.cultivation.item.SectTokenItem.linkToCore(stack, level, record.corePos, record.name, holder, false);
                upgraded = true;
            }
            if (!upgraded) {
                upgraded = com.teldavo.cultivation.inventory.PlayerItemReturn.mutateFirstPending(player, origin,
                        stack -> com.teldavo.cultivation.item.SectTokenItem.linkToCore(stack, level, record.corePos, record.name, holder, false));
            }
            if (upgraded) extra("personalTokens", sectId).m_128379_(player.m_20148_().toString(), true);
        }
        if (!joinPlayer(player, sectId, SectRole.OUTER_DISCIPLE)) {
            if (upgraded) extra("personalTokens", sectId).m_128473_(player.m_20148_().toString());
            return false;
        }
        cultivation.setSectDisplay(sectId, record.name, SectRole.OUTER_DISCIPLE.id());
        cultivation.markPendingOriginSectClaim("", 0L);
        m_77762_();
        return true;
    }

    // ---- deferred sect work ------------------------------------------------------------------

    /**
     * One piece of sect work queued by world generation (placing, initializing, spawning) and
     * kept here until it is done and verified. Its payload is frozen when staged: the saved
     * image never shares the caller's mutable tag, and a save writes the frozen tag as it is.
     */
    public record DeferredSectWorkSnapshot(String key, CompoundTag payload, String dimension, long chunk,
            DeferredSectWorkState state, int attempts, java.util.Set<String> completedSteps, long lastAttemptTick,
            long nextEligibleTick) {
        public DeferredSectWorkSnapshot {
            completedSteps = completedSteps == null ? java.util.Set.of() : java.util.Set.copyOf(completedSteps);
        }

        /** A fresh row: INCOMPLETE-style bookkeeping with no steps done and no attempt made. */
        public DeferredSectWorkSnapshot(String key, CompoundTag payload, String dimension, long chunk,
                DeferredSectWorkState state, int attempts) {
            this(key, payload, dimension, chunk, state, attempts, java.util.Set.of(), Long.MAX_VALUE, Long.MAX_VALUE);
        }

        /**
         * The saved row. Attempt ticks are process-local, so a save writes them as sentinels:
         * lastAttemptTick is "never", and nextEligibleTick is "on the next arming" for INCOMPLETE
         * work and "never again" for every other state.
         */
        public CompoundTag save() {
            CompoundTag row = new CompoundTag();
            row.m_128359_("key", key);
            row.m_128365_("payload", payload);
            row.m_128359_("dimension", dimension);
            row.m_128356_("chunkPos", chunk);
            row.m_128359_("state", state.name());
            row.m_128405_("attempts", attempts);
            row.m_128356_("lastAttemptTick", Long.MAX_VALUE);
            row.m_128356_("nextEligibleTick", state == DeferredSectWorkState.INCOMPLETE ? Long.MAX_VALUE : Long.MIN_VALUE);
            ListTag steps = new ListTag();
            for (String step : new java.util.TreeSet<>(completedSteps)) steps.add(net.minecraft.nbt.StringTag.m_129297_(step));
            row.m_128365_("completedSteps", steps);
            return row;
        }

        public static DeferredSectWorkSnapshot load(CompoundTag row) {
            String key = row.m_128461_("key");
            if (key.isEmpty()) return null;
            DeferredSectWorkState state;
            try {
                state = DeferredSectWorkState.valueOf(row.m_128461_("state"));
            } catch (IllegalArgumentException e) {
                state = DeferredSectWorkState.INCOMPLETE;
            }
            java.util.Set<String> steps = new java.util.LinkedHashSet<>();
            ListTag stepRows = row.m_128437_("completedSteps", 8);
            for (int i = 0; i < stepRows.size(); i++) steps.add(stepRows.m_128778_(i));
            long chunk = row.m_128441_("chunkPos") ? row.m_128454_("chunkPos") : row.m_128454_("chunk");
            long last = row.m_128441_("lastAttemptTick") ? row.m_128454_("lastAttemptTick") : Long.MAX_VALUE;
            long next = row.m_128441_("nextEligibleTick") ? row.m_128454_("nextEligibleTick")
                    : state == DeferredSectWorkState.INCOMPLETE ? Long.MAX_VALUE : Long.MIN_VALUE;
            return new DeferredSectWorkSnapshot(key, row.m_128469_("payload").m_6426_(), row.m_128461_("dimension"),
                    chunk, state, Math.max(0, row.m_128451_("attempts")), steps, last, next);
        }

        public DeferredSectWorkSnapshot with(DeferredSectWorkState newState, int newAttempts) {
            return new DeferredSectWorkSnapshot(key, payload, dimension, chunk, newState, newAttempts, completedSteps,
                    lastAttemptTick, nextEligibleTick);
        }

        /** This row with one more finished step. */
        public DeferredSectWorkSnapshot withStep(String step) {
            java.util.Set<String> steps = new java.util.LinkedHashSet<>(completedSteps);
            steps.add(step);
            return new DeferredSectWorkSnapshot(key, payload, dimension, chunk, state, attempts, steps,
                    lastAttemptTick, nextEligibleTick);
        }

        /** This row after one more try at tick now, not to be tried again before nextEligible. */
        public DeferredSectWorkSnapshot withAttempt(long now, long nextEligible) {
            return new DeferredSectWorkSnapshot(key, payload, dimension, chunk, state, attempts + 1, completedSteps,
                    now, nextEligible);
        }
    }

    /** Puts the row in the ledger as it is (a flushed outbox row, or one recovered from a chunk). */
    public void putDeferredSectWork(DeferredSectWorkSnapshot row) {
        if (row == null) return;
        deferredSectWork.put(row.key(), row);
        m_77762_();
    }

    /** Records a finished step of the work (kept across completion, for crash images). */
    public boolean markDeferredSectWorkStep(String key, String step) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        if (work == null) return false;
        if (!work.completedSteps().contains(step)) {
            deferredSectWork.put(key, work.withStep(step));
            m_77762_();
        }
        return true;
    }

    /** Counts one more try at the work at tick now; it may not run again before nextEligible. */
    public boolean recordDeferredSectWorkAttempt(String key, long now, long nextEligible) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        if (work == null) return false;
        deferredSectWork.put(key, work.withAttempt(now, nextEligible));
        m_77762_();
        return true;
    }

    /** Every piece of deferred work, in staging order (a copy). */
    public List<DeferredSectWorkSnapshot> deferredSectWorkRows() {
        return new ArrayList<>(deferredSectWork.values());
    }

    /** The generated sect under exactly this id, made (from the seed, at the centre) when missing. */
    public SectRecord getOrCreateGeneratedSectWithId(ServerLevel level, String id, long seed, BlockPos center,
            boolean hasProtectionArray, int radius) {
        SectRecord existing = sects.get(id);
        return existing != null ? existing : createSect(level, id, seed, center, hasProtectionArray, radius);
    }

    /** The deferred sect work by key ("sectId|workId"), in staging order. */
    private final Map<String, DeferredSectWorkSnapshot> deferredSectWork = new LinkedHashMap<>();

    /** The key of a sect's piece of deferred work. */
    public static String deferredSectWorkKey(String sectId, String workId) {
        return sectId + "|" + workId;
    }

    /**
     * Stages (or restages) a piece of deferred work of the sect for the chunk: the payload is
     * copied now, and the work starts INCOMPLETE with no attempts.
     */
    public void stageDeferredSectWork(String sectId, String workId, CompoundTag payload,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.world.level.ChunkPos chunk) {
        String key = deferredSectWorkKey(sectId, workId);
        CompoundTag frozen = payload == null ? new CompoundTag() : payload.m_6426_();
        deferredSectWork.put(key, new DeferredSectWorkSnapshot(key, frozen,
                dimension == null ? "" : dimension.m_135782_().toString(), chunk == null ? 0L : chunk.m_45588_(),
                DeferredSectWorkState.INCOMPLETE, 0));
        m_77762_();
    }

    /** The deferred work under the key, or null. */
    public DeferredSectWorkSnapshot deferredSectWorkSnapshot(String key) {
        return deferredSectWork.get(key);
    }

    public boolean isDeferredSectWorkIncomplete(String key) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        return work != null && work.state() == DeferredSectWorkState.INCOMPLETE;
    }

    public boolean isDeferredSectWorkCompleted(String key) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        return work != null && work.state() == DeferredSectWorkState.COMPLETED;
    }

    /** Counts one more try at the work (it stays INCOMPLETE); false when there is no such work. */
    public boolean recordDeferredSectWorkAttempt(String key) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        if (work == null) return false;
        deferredSectWork.put(key, work.with(work.state(), work.attempts() + 1));
        m_77762_();
        return true;
    }

    /** The work was done: it is kept as COMPLETED until its results are verified and it is pruned. */
    public boolean completeDeferredSectWork(String key) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        if (work == null) return false;
        if (work.state() != DeferredSectWorkState.COMPLETED) {
            deferredSectWork.put(key, work.with(DeferredSectWorkState.COMPLETED, work.attempts()));
            m_77762_();
        }
        return true;
    }

    /** Drops finished (or abandoned) work. */
    public boolean pruneDeferredSectWork(String key) {
        if (deferredSectWork.remove(key) == null) return false;
        m_77762_();
        return true;
    }

    /** Game tests: the state of the work under the key (null when there is none). */
    public DeferredSectWorkState deferredSectWorkStateForGameTest(String key) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        return work == null ? null : work.state();
    }

    /** Game tests: how many tries the work has had. */
    public int deferredSectWorkAttemptsForGameTest(String key) {
        DeferredSectWorkSnapshot work = deferredSectWork.get(key);
        return work == null ? 0 : work.attempts();
    }

    /** Game tests: how many pieces of deferred work have keys starting with the prefix. */
    public int deferredSectWorkCountForGameTest(String prefix) {
        int count = 0;
        for (String key : deferredSectWork.keySet()) {
            if (key.startsWith(prefix)) count++;
        }
        return count;
    }

    /** Game tests: drops every piece of deferred work whose key starts with the prefix. */
    public int clearDeferredSectWorkForGameTest(String prefix) {
        int before = deferredSectWork.size();
        deferredSectWork.keySet().removeIf(key -> key.startsWith(prefix));
        int removed = before - deferredSectWork.size();
        if (removed > 0) m_77762_();
        return removed;
    }

    /** Game tests: the deferred work as it would be saved. */
    public CompoundTag deferredSectWorkSnapshotForGameTest() {
        CompoundTag tag = new CompoundTag();
        saveDeferredSectWork(tag);
        return tag;
    }

    /** Game tests: replaces the deferred work with the saved image (as a reload from disk would). */
    public void restoreDeferredSectWorkSnapshotForGameTest(CompoundTag image) {
        deferredSectWork.clear();
        loadDeferredSectWork(image);
        m_77762_();
    }

    private void saveDeferredSectWork(CompoundTag tag) {
        ListTag rows = new ListTag();
        for (DeferredSectWorkSnapshot work : deferredSectWork.values()) rows.add(work.save());
        tag.m_128365_("deferredSectWork", rows);
    }

    private void loadDeferredSectWork(CompoundTag tag) {
        ListTag rows = tag.m_128437_("deferredSectWork", 10);
        for (int i = 0; i < rows.size(); i++) {
            DeferredSectWorkSnapshot work = DeferredSectWorkSnapshot.load(rows.m_128728_(i));
            if (work != null) deferredSectWork.put(work.key(), work);
        }
    }

    /** Whether the sect has already made the deterministic spawn of that claim. */
    public boolean hasSpawnClaim(String sectId, String claim) {
        SectRecord record = sects.get(sectId);
        return record != null && claim != null && record.spawnClaims.contains(claim);
    }

    /** Claims a deterministic spawn for the sect; false when it was claimed before (or the sect is unknown). */
    public boolean claimSpawn(String sectId, String claim) {
        SectRecord record = sects.get(sectId);
        if (record == null || record.destroyed || claim == null || !record.spawnClaims.add(claim)) return false;
        m_77762_();
        return true;
    }

    /** The outcome of refitting a generated sect's array radius to its registered buildings. */
    public record GeneratedArrayRadiusRecalibration(boolean changed, boolean sufficient, int radius) {
    }

    /**
     * Refits a generated sect's protection radius to its registered buildings (the pillared
     * gatehouses stay outside). A record needs both the protection array and the main hall for
     * the fit to count; with less, a legacy radius is kept as it is. Once fitted, the record
     * follows its buildings: a later building moves the radius once, a repeat changes nothing.
     */
    GeneratedArrayRadiusRecalibration recalibrateGeneratedArrayRadius(String sectId) {
        SectRecord record = sects.get(sectId);
        if (record == null) return new GeneratedArrayRadiusRecalibration(false, false, 0);
        if (record.arrayRadiusFitVersion >= GeneratedSectArrayRadiusRules.SCHEMA_VERSION && !record.arrayRadiusTracksBuildings) {
            return new GeneratedArrayRadiusRecalibration(false, true, record.radius);
        }
        List<GeneratedSectArrayRadiusRules.BuildingBounds> bounds = new ArrayList<>();
        for (SectBuilding building : record.buildings) {
            bounds.add(new GeneratedSectArrayRadiusRules.BuildingBounds(building.type(), building.origin(),
                    building.width(), building.depth()));
        }
        GeneratedSectArrayRadiusRules.FitResult fit = GeneratedSectArrayRadiusRules.fit(record.center, bounds);
        if (!fit.sufficientForLegacyRecalibration()) {
            return new GeneratedArrayRadiusRecalibration(false, false, record.radius);
        }
        boolean changed = record.radius != fit.radius();
        record.radius = fit.radius();
        if (changed || record.arrayRadiusFitVersion < GeneratedSectArrayRadiusRules.SCHEMA_VERSION) {
            record.arrayRadiusFitVersion = GeneratedSectArrayRadiusRules.SCHEMA_VERSION;
            record.arrayRadiusTracksBuildings = true;
            territoryIndex = null;
            m_77762_();
        }
        return new GeneratedArrayRadiusRecalibration(changed, true, record.radius);
    }

    /** Game tests: one recalibration of the sect's array radius. */
    public GeneratedArrayRadiusRecalibration recalibrateGeneratedArrayRadiusForGameTest(ServerLevel level, String sectId) {
        return recalibrateGeneratedArrayRadius(sectId);
    }

    /** A sect in crisis calls its travellers home: every journey of the sect starts returning. */
    public void recallSectJourneys(String sectId, String reason, long now) {
        CompoundTag all = journeys();
        for (String key : all.m_128431_()) {
            CompoundTag journey = all.m_128469_(key);
            if (sectId != null && sectId.equals(journey.m_128461_("Sect"))) journeyStartReturn(journey, reason, now);
        }
    }

    /** The sect's treasury pavilion, or null. */
    private static SectBuilding treasuryBuilding(SectRecord record) {
        for (SectBuilding building : record.buildings) {
            if (building.type().contains("treasure") || building.type().contains("treasury")) return building;
        }
        return null;
    }

    /** A peak member this far through its stage is ready to attempt the breakthrough. */
    private static final double BREAKTHROUGH_READY_PROGRESS = 0.99D;

    /** Open task-board publications a member of this role may hold at once: none for a servant, three otherwise. */
    public static int taskPublishLimit(SectRole role) {
        return role == SectRole.SERVANT ? 0 : 3;
    }

    /** A fallen member's row on the sect screen, read from its obituary. */
    private static CompoundTag obituaryRow(UUID id, CompoundTag obituary) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("uuid", id);
        row.m_128359_("name", obituary.m_128461_("Name"));
        row.m_128359_("role", obituary.m_128461_("Role"));
        row.m_128359_("hallId", obituary.m_128461_("Department"));
        row.m_128379_("player", false);
        row.m_128379_("deceased", true);
        row.m_128359_("cause", obituary.m_128461_("Cause"));
        row.m_128359_("killer", obituary.m_128461_("Killer"));
        row.m_128356_("deathGameTime", obituary.m_128454_("Time"));
        return row;
    }

    /** The UUID an obituary is kept under, or null for a malformed key. */
    private static UUID obituaryUuid(String key) {
        try {
            return UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
