/*
 * Keeps a static ledger of how NPC combat treats every Spell constant and every entity type
 * registered in ModEntities, and audits that ledger against the live enum and registry. Spell
 * classification is computed on each call. Charge semantics from NpcCombatChannelController are
 * checked first, then membership in NpcSpellCaster.SUPPORTED, then a hand-written exclusion table
 * with reasons. Entity classification is a fixed table keyed by registry id and built once during
 * class initialisation; threat and exempt both feed register, which rejects duplicates. audit
 * checks in both directions, reporting items that are unclassified or lack a reason, exclusions
 * made stale by a newer supported path, and table ids that are no longer registered.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.qingyuan.QingyuanContent;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NPC 戰鬥同構覆蓋登記簿。
 *
 * <p>每個法術列舉都必須由 {@link #spellRegistration(Spell)} 分類（支援、玩家同構蓄力或排除並附理由），
 * 每個模組實體都必須在 {@link #entityThreatRegistrations()} 登記為投射物威脅或豁免並附理由；
 * {@link #audit()} 以反向稽核找出未登記、過期排除、缺少理由或已移除的項目。</p>
 */
public final class NpcCombatCoverage {
    /**
     * Appended to audit and unclassified messages, so a reader of any failure is pointed to the
     * written contract behind these rules.
     */
    public static final String CONTRACT_PATH =
            "claude_rules/07-cultivation-mechanics.md -> NPC combat isomorphism contract";

    /**
     * Both tables are filled by static initialisers. A duplicate entity id makes register throw
     * during class initialisation, so the class fails to load rather than running with an
     * ambiguous table.
     */
    private static final Map<Spell, String> EXCLUDED_SPELL_REASONS = buildSpellExclusions();
    private static final Map<ResourceLocation, ThreatRegistration> ENTITY_THREATS = buildEntityThreats();

    /**
     * Holds only static data and helpers, so it is never instantiated.
     */
    private NpcCombatCoverage() {}

    /**
     * UNCLASSIFIED is never stored in a table. spellRegistration returns it when no source
     * recognises the spell, and audit treats it as an error.
     */
    public enum SpellMode {
        SUPPORTED,
        PLAYER_ISOMORPHIC_CHANNEL,
        EXCLUDED,
        UNCLASSIFIED
    }

    public record SpellRegistration(SpellMode mode, String reason) {}

    /**
     * The result depends on the current caster and controller support, so a spell's mode can
     * change when either gains a path without any edit here.
     */
    public static SpellRegistration spellRegistration(Spell spell) {
        // A null spell gets UNCLASSIFIED with a non-empty reason rather than throwing.
        if (spell == null) return new SpellRegistration(SpellMode.UNCLASSIFIED, "null spell");
        NpcCombatChannelController.ChargeSemantics charge =
                NpcCombatChannelController.chargeSemantics(spell);
        // Order matters: a spell with charge semantics is reported as a channel even if it is also
        // in SUPPORTED, and either path hides any exclusion for the same spell. audit's second
        // loop reports such hidden exclusions as stale.
        if (charge != NpcCombatChannelController.ChargeSemantics.UNSUPPORTED) {
            // The reason embeds the charge constant's name, so two channel spells with different
            // semantics give different reasons.
            return new SpellRegistration(SpellMode.PLAYER_ISOMORPHIC_CHANNEL,
                    "PlayerChargeTimeline / " + charge.name());
        }
        if (NpcSpellCaster.SUPPORTED.contains(spell)) {
            return new SpellRegistration(SpellMode.SUPPORTED, "NpcSpellCaster.SUPPORTED production cast path");
        }
        String reason = EXCLUDED_SPELL_REASONS.get(spell);
        // An empty reason marks the case where no source knows the spell. audit tests the mode
        // first, so it reports this through unclassifiedSpellMessage rather than the
        // missing-reason branch.
        if (reason == null) return new SpellRegistration(SpellMode.UNCLASSIFIED, "");
        return new SpellRegistration(SpellMode.EXCLUDED, reason);
    }

    public enum ThreatMode { PROJECTILE_THREAT, EXEMPT }

    public record ThreatRegistration(ThreatMode mode, String reason) {}

    /**
     * Returns null for a null entity, for a type with no registry key, and for any id absent from
     * the table. Callers must handle null.
     */
    public static ThreatRegistration threatRegistration(Entity entity) {
        if (entity == null) return null;
        // The lookup goes through ForgeRegistries.ENTITY_TYPES, so the key matches the ids that
        // register stores from each RegistryObject.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? null : ENTITY_THREATS.get(id);
    }

    /**
     * Only PROJECTILE_THREAT counts; EXEMPT entities and unlisted entities both give false.
     */
    public static boolean isRegisteredProjectileThreat(Entity entity) {
        ThreatRegistration registration = threatRegistration(entity);
        return registration != null && registration.mode() == ThreatMode.PROJECTILE_THREAT;
    }

    /** 靜態覆蓋稽核；回傳不可變錯誤摘要。 */
    public static List<String> audit() {
        // Collects every problem instead of stopping at the first, so one run lists all the gaps.
        List<String> errors = new ArrayList<>();
        for (Spell spell : Spell.values()) {
            SpellRegistration registration = spellRegistration(spell);
            // SUPPORTED and channel reasons are fixed non-blank strings, so the blank-reason
            // branch can fire only for an exclusion given an empty or blank reason.
            if (registration.mode() == SpellMode.UNCLASSIFIED) errors.add(unclassifiedSpellMessage(spell));
            else if (registration.reason() == null || registration.reason().isBlank())
                errors.add("NPC 戰鬥分類缺少理由：" + spell.name() + "；請閱讀 " + CONTRACT_PATH);
        }
        // Reverse check on spells: an exclusion is stale once its spell has a SUPPORTED or charge
        // path, because spellRegistration would never reach the exclusion.
        for (Map.Entry<Spell, String> entry : EXCLUDED_SPELL_REASONS.entrySet()) {
            if (NpcSpellCaster.SUPPORTED.contains(entry.getKey())
                    || NpcCombatChannelController.chargeSemantics(entry.getKey())
                    != NpcCombatChannelController.ChargeSemantics.UNSUPPORTED)
                errors.add("NPC spell exclusion is stale: " + entry.getKey().name()
                        + " now has a supported path; update NpcCombatCoverage");
        }
        // Records every id seen in ModEntities so the later loop can find table entries that have
        // no matching registration.
        Set<ResourceLocation> registeredIds = new LinkedHashSet<>();
        // Each registered entity must have exactly one table entry with a non-blank reason.
        for (var entry : ModEntities.ENTITIES.getEntries()) {
            ResourceLocation id = entry.getId();
            registeredIds.add(id);
            ThreatRegistration registration = ENTITY_THREATS.get(id);
            // Example: a newly added entity with no threat or exempt call makes ENTITY_THREATS.get
            // return null, which adds unclassifiedEntityMessage for its id.
            if (registration == null) errors.add(unclassifiedEntityMessage(id));
            else if (registration.reason() == null || registration.reason().isBlank())
                errors.add("NPC 威脅分類缺少理由：" + id + "；請閱讀 " + CONTRACT_PATH);
        }
        // Iterates the LinkedHashMap in insertion order, so removed-entity messages follow the
        // order of declaration below.
        for (ResourceLocation classifiedId : ENTITY_THREATS.keySet()) {
            if (!registeredIds.contains(classifiedId))
                errors.add("NPC threat classification points to a removed entity: " + classifiedId
                        + "; update NpcCombatCoverage");
        }
        // Returns an unmodifiable copy. An empty list means the ledger matches both the enum and
        // the registry.
        return List.copyOf(errors);
    }

    /**
     * Recomputes each spell's mode, so the count follows current caster support. It equals
     * Spell.values().length only when audit finds no unclassified spell.
     */
    public static int classifiedSpellCount() {
        int count = 0;
        for (Spell spell : Spell.values()) {
            if (spellRegistration(spell).mode() != SpellMode.UNCLASSIFIED) count++;
        }
        return count;
    }

    /**
     * Counts table entries, including any whose entity is no longer registered, so it can exceed
     * the number of live ModEntities registrations.
     */
    public static int classifiedEntityCount() {
        return ENTITY_THREATS.size();
    }

    /**
     * A null spell yields "<null>" in the text instead of throwing.
     */
    public static String unclassifiedSpellMessage(Spell spell) {
        String id = spell == null ? "<null>" : spell.name();
        return "New spell " + id + " is unclassified; read " + CONTRACT_PATH
                + ", then update NpcCombatCoverage";
    }

    /**
     * A null id is likewise rendered as "<null>", so the message never throws.
     */
    public static String unclassifiedEntityMessage(ResourceLocation id) {
        return "New projectile/attack entity " + (id == null ? "<null>" : id)
                + " is unclassified; read " + CONTRACT_PATH + ", then update NpcCombatCoverage";
    }

    /**
     * Hands out the unmodifiable table itself, so callers can read it but not change it.
     */
    public static Map<Spell, String> excludedSpellReasons() { return EXCLUDED_SPELL_REASONS; }
    public static Map<ResourceLocation, ThreatRegistration> entityThreatRegistrations() { return ENTITY_THREATS; }

    private static Map<Spell, String> buildSpellExclusions() {
        // EnumMap keys iterate in Spell declaration order, which fixes the order in which audit
        // checks exclusions.
        EnumMap<Spell, String> map = new EnumMap<>(Spell.class);
        // Each call gives one shared reason to every spell it lists.
        exclude(map, "Learned committed-death passives are handled by MowuArts on the server, not the NPC active-cast pool",
                Spell.MOWU_DEATH_CONVERT, Spell.MOWU_SPLIT);
        exclude(map, "White-snake lineage form toggle; resolved by BaisheForms",
                Spell.BAISHE_HALF_FORM);
        exclude(map, "Wine/Snow maid-exclusive arts use the optional maid Brain and MaidSpellService; ordinary cultivators cannot learn these lineages",
                Spell.MAID_FOX_PUNCH, Spell.MAID_SCATTER_FIRE, Spell.MAID_SCATTER_ICE, Spell.MAID_EVASIVE_BLINK,
                Spell.MAID_RED_FIRE_DOMAIN, Spell.MAID_WINE_IMMORTAL_FIRE_RAIN, Spell.MAID_SNOW_IMMORTAL_GLACIER);
        exclude(map, "Player public interdimensional passage; NPC combat never opens public afterlife entrances",
                Spell.NETHER_RIFT);
        exclude(map, "Meng Po authored melee and landing passive use MengPoCombatHooks, never an active spell cast",
                Spell.POWER_LAW);
        exclude(map, "Player discovery directory and explicit destination selection have no NPC combat target semantics",
                Spell.FORMATION_TELEPORT);
        exclude(map, "被動防禦/感知由既有 entity event 處理，不是 NPC 主動施放行為",
                Spell.RIGHTEOUS_PROTECTION, Spell.SENLUO_FAVOR, Spell.QI_SHIELD, Spell.SPIRIT_VISION,
                Spell.YIN_YANG_EYE, Spell.SLOW_REGEN, Spell.POISON_IMMUNITY, Spell.FROST_WALKER,
                Spell.CLEAR_MIND_INCANTATION, Spell.IMMORTAL_INCANTATION, Spell.SOUL_MARK,
                Spell.BLOODTHIRST_CURSE, Spell.BIGU, Spell.QI_MENDING, Spell.ITEM_ATTRACTION,
                Spell.ORE_REFINING, Spell.TREASURE_SEIZING);
        exclude(map, "NPC 法身由戰鬥事件或成功施法交易自律限時觸發，不走玩家主動切換入口",
                Spell.DHARMA_BODY_MANIFESTATION);
        exclude(map, "Beast-form basic attack/leap/pounce are driven by DemonBeastCombatGoal and native beast controllers, not random spell casting",
                Spell.BEAST_BASIC_ATTACK, Spell.BEAST_LEAP, Spell.BEAST_LEAP_ATTACK);
        exclude(map, "NPC 被動戰鬥由 PASSIVE_COMBAT/命中事件同構，不進主動施法器",
                Spell.FIRE_LOTUS_PROTECTION, Spell.LOTUS_STEPS, Spell.PARASITE_SPIRIT_SEED, Spell.SWORD_AURA,
                Spell.PERSONAL_SPIRIT_SHIELD);
        exclude(map, "v0.1.1635 劍隨心動（本命劍被動）：NPC 端由 NpcPassiveSpellHandler.tick → NatalSwordSortieHandler.tickNpc 跑同一支劍位掃描與出擊（目標＝NPC 戰鬥目標），在 NpcSpellCaster.PASSIVE_COMBAT 內、不進主動施法器",
                Spell.NATAL_SWORD_RESONANCE);
        exclude(map, "NPC 移動 AI 已有獨立同構能力；此玩家切換技不建立第二套施放路徑",
                Spell.SHADOW_STEP, Spell.QI_FLIGHT, Spell.GHOST_FLIGHT, Spell.SWORD_FLIGHT, Spell.VOID_STEP);
        exclude(map, "玩家身分/離體生命週期專用，NPC 目前明確不具合法施放語意",
                Spell.NASCENT_SOUL_OUT_OF_BODY);
        exclude(map, "妖血被動：玄玉為甲是擋死鏈的最後一道（XuantingJadeArmorHandler），妖族／半妖 NPC 與玩家共用同一份狀態機，不是可施放的主動",
                Spell.XUANYU_JADE_ARMOR);
        exclude(map, "妖血被動：苔玉護身（MossJadeGuardHandler）與琥瞳覓息（AmberEyeSeekHandler）由事件端觸發，妖族／半妖 NPC 與玩家、妖獸共用同一份實作，不進主動施法器",
                Spell.MOSS_JADE_GUARD, Spell.AMBER_EYE_SEEK);
        exclude(map, "化形：妖族 NPC 的形態開關（被動），由形態規則切換，不是可施放的戰鬥行為",
                Spell.DEMON_TRANSFORMATION);
        exclude(map, "妖血被動：涅槃火翎（JinyuDivineArts.tryNirvanaPlume）是擋死鏈的一道，妖獸／妖族 NPC 與玩家共用同一份狀態機，不進主動施法器",
                Spell.NIRVANA_PLUME);
        exclude(map, "對遺體的非戰鬥引導法術（改寫施法者自身資質），NPC 無施放路徑亦不可學；玩家權威在 CorpseChannelHandler／CorpseChoiceSession",
                Spell.DUO_JI_SHU, Spell.HUAN_XUE_DA_FA, Spell.TUN_SHI_BEN_YUAN);
        exclude(map, "神識御劍：玩家準星操控模式（Y 進出／左鍵定／右鍵護／劍反／滾輪距離），輸入源是玩家視線與按鍵，NPC 無對應輸入；NPC 端以四門主動絕招＋劍隨心動同構",
                Spell.NATAL_SWORD_COMMAND);
        return Collections.unmodifiableMap(map);
    }

    /**
     * A spell listed in two calls is silently overwritten by the later reason, unlike entity
     * registration, which throws on a duplicate.
     */
    private static void exclude(EnumMap<Spell, String> map, String reason, Spell... spells) {
        for (Spell spell : spells) map.put(spell, reason);
    }

    private static Map<ResourceLocation, ThreatRegistration> buildEntityThreats() {
        // LinkedHashMap keeps declaration order, which audit's removed-entity loop relies on for
        // stable output.
        Map<ResourceLocation, ThreatRegistration> map = new LinkedHashMap<>();
        // Only threat calls mark entries as PROJECTILE_THREAT. Every other group below is exempt,
        // and isRegisteredProjectileThreat treats exempt entries the same as unlisted ones.
        threat(map, "Owner-attributed maid fire/ice projectiles and falling red-lotus spheres use the shared shield sweep",
                ModEntities.MAID_ART_PROJECTILE);
        exempt(map, "Stationary bounded domain/terrain cast authority; moving attack bodies are separately registered",
                ModEntities.MAID_ART_CONTROLLER);
        threat(map, "可接近 NPC 的敵對飛行載體", ModEntities.YU_JIAN_SWORD, ModEntities.FENG_REN_SHU_BLADE,
                ModEntities.TELDAVO_FIREBALL, ModEntities.SWORD_PROJECTILE, ModEntities.STONE_BULLET,
                ModEntities.HEAVEN_PIERCING_CONE, ModEntities.BUDDHA_FIRE_LOTUS, ModEntities.PALM_THUNDER_ORB,
                ModEntities.GREAT_FIREBALL, ModEntities.METEOR, ModEntities.SWORD_AURA,
                ModEntities.SKY_SPLITTING_SWORD_AURA, ModEntities.ICE_SWORD_PROJECTILE,
                ModEntities.SURGING_WAVE_PROJECTILE, ModEntities.BLOOD_SPIKE, ModEntities.FROST_MIRROR_SHARD,
                ModEntities.TALISMAN_PROJECTILE, ModEntities.BINDING_ROPE, ModEntities.MOSS_SEED,
                ModEntities.FIRE_FEATHER, ModEntities.JADE_LANCE, ModEntities.JIAO_PEARL,
                ModEntities.MAOYAO_GHOSTFIRE, ModEntities.QINGQIU_FOXFIRE, ModEntities.NATAL_SWORD,
                ModEntities.MENGPO_POWER, ModEntities.MOWU_ACID);
        // This entry comes from QingyuanContent rather than ModEntities. audit reports it as
        // removed unless its id also appears among the ModEntities.ENTITIES entries.
        exempt(map, "Qingyuan owner-attached cast clock; swept virtual swords have their own collision and bounded lifetime, not an approaching carrier",
                QingyuanContent.CAST);
        exempt(map, "Public non-damaging passage; player collision is handled by NetherRiftHandler",
                ModEntities.NETHER_RIFT);
        exempt(map, "Attached support or restraint controller; no approaching projectile",
                ModEntities.INK_SEAL, ModEntities.FIRE_LOTUS_SHIELD, ModEntities.ZHEN_YUE_JIN_ZHANG);
        exempt(map, "環境靈氣資源，沒有攻擊或碰撞傷害", ModEntities.QI_ORB);
        exempt(map, "命中後的視覺發射器，不是可閃避的攻擊載體", ModEntities.MUSHROOM_CLOUD);
        exempt(map, "附著式冰封控制；威脅在命中前的原投射物裁定", ModEntities.ICE_SHELL);
        exempt(map, "純視覺天痕，沒有攻擊判定", ModEntities.SKY_TRAIL);
        exempt(map, "命中後擴張效果，生成前的隕石已由投射物威脅裁定", ModEntities.SHOCKWAVE);
        exempt(map, "Living/Mob 戰鬥者由碰撞與目標分支掃描，不當作投射物", ModEntities.WANDERING_CULTIVATOR,
                ModEntities.MENG_PO, ModEntities.GOLDEN_CORE_TRIAL_BOSS, ModEntities.VOID_TRIAL_SHADOW,
                ModEntities.WOODEN_GUARDIAN, ModEntities.MIRROR_WATER_CLONE, ModEntities.XUAN_GUI,
                ModEntities.XUANTING_SUANNI, ModEntities.SHUANGYA_XUELANG, ModEntities.TAIBEI_LINGHE,
                ModEntities.JINYU_XUANHUANG, ModEntities.XUANYUAN_LONGGUI, ModEntities.JIAOREN,
                ModEntities.QINGXIAO_YULIN, ModEntities.HUANGSHULANG, ModEntities.MAOYAO, ModEntities.MOWU,
                ModEntities.TAOTIE, ModEntities.QINGQIU_FOX, ModEntities.QINGLONG, ModEntities.BAISHE,
                ModEntities.BAI_SUZHEN, ModEntities.JIANGSHI, ModEntities.SHIYUAN_GUYAN,
                ModEntities.XIANJIN_BINGYONG, ModEntities.XIANJIN_BINGYONG_WINGED);
        exempt(map, "退役相容實體，不再執行戰鬥 AI", ModEntities.SOUL_REAPER);
        exempt(map, "非戰鬥保存/乘坐實體", ModEntities.CORPSE, ModEntities.SEAT);
        exempt(map, "目標附著控制，生成後已無可攔截飛行路徑", ModEntities.VERDANT_BIND,
                ModEntities.WATER_PRISON, ModEntities.PARASITE_SPIRIT_SEED, ModEntities.TALISMAN_ATTACHMENT);
        exempt(map, "靜態硬構造，由導航/碰撞處理而非投射物閃避", ModEntities.GLACIAL_WALL_SEGMENT);
        exempt(map, "下墜式廣域地形控制由區域裁決處理，不是可閃避投射物",
                ModEntities.FIVE_PEAKS_SEAL);
        exempt(map, "防禦/反制場，不是敵對攻擊威脅", ModEntities.MAGNETIC_REVERSAL_FIELD,
                ModEntities.SPELL_REFLECTION_FIELD, ModEntities.FROST_MIRROR_ARMOR);
        exempt(map, "施法者位移或近身招式演出，沒有獨立可閃避投射物路徑",
                ModEntities.FLAME_DASH, ModEntities.BLOOD_SHADOW_DASH, ModEntities.BLOOD_DEMON_BLADE_ART);
        exempt(map, "施法者附身增益，不是空間威脅", ModEntities.BLOOD_FLAME_RAIMENT);
        exempt(map, "瞬時命中標記；沒有反應時間可供投射物閃避",
                ModEntities.THUNDER_BLINK_STRIKE, ModEntities.NINE_HEAVENS_THUNDER_STRIKE);
        exempt(map, "靜態陷阱/領域由戰術腦避免重疊，不作移動投射物掃描",
                ModEntities.SPIRIT_ALTAR, ModEntities.RUNE_THUNDER_TRAP, ModEntities.PERMAFROST_DOMAIN,
                ModEntities.NINE_HEAVENS_THUNDER_PRISON, ModEntities.KUNLUN_SACRED_TREE,
                ModEntities.MYRIAD_BLOOD_REVERSION, ModEntities.SEA_OF_OVERWHELMING_BLOOD,
                ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT);
        exempt(map, "非傷害部署種子；飛行反制沿用 Projectile 管線，命中只建立 loaded-only 控制器",
                ModEntities.KUNLUN_SACRED_TREE_SEED);
        exempt(map, "自身前垂直升空的引爆載體；可閃避威脅是炸裂後的符籙火彈（已登記）",
                ModEntities.LI_FIRE_ORB);
        exempt(map, "友方治療載體，不得觸發敵對閃避", ModEntities.TIDE_OF_RENEWAL);
        exempt(map, "寬域推場/地形控制不是單一接近載體；由區域戰術規則處理",
                ModEntities.GLACIER_BURIAL);
        exempt(map, "突破試煉控制器，沒有直接攻擊載體", ModEntities.VOID_TRIAL_CONTROLLER);
        return Collections.unmodifiableMap(map);
    }

    @SafeVarargs
    private static void threat(Map<ResourceLocation, ThreatRegistration> map, String reason,
                               net.minecraftforge.registries.RegistryObject<? extends EntityType<?>>... entries) {
        register(map, ThreatMode.PROJECTILE_THREAT, reason, entries);
    }

    @SafeVarargs
    private static void exempt(Map<ResourceLocation, ThreatRegistration> map, String reason,
                               net.minecraftforge.registries.RegistryObject<? extends EntityType<?>>... entries) {
        register(map, ThreatMode.EXEMPT, reason, entries);
    }

    @SafeVarargs
    private static void register(Map<ResourceLocation, ThreatRegistration> map, ThreatMode mode, String reason,
                                 net.minecraftforge.registries.RegistryObject<? extends EntityType<?>>... entries) {
        for (var entry : entries) {
            // Keyed by registry id, so threatRegistration can match entities by their type's
            // registry key.
            ResourceLocation id = entry.getId();
            ThreatRegistration previous = map.put(id, new ThreatRegistration(mode, reason));
            // A second classification of the same id throws during static initialisation of this
            // class, so each entity ends up with exactly one mode and reason.
            if (previous != null) throw new IllegalStateException("Duplicate NPC threat classification: " + id);
        }
    }
}
