/*
 * Classifies every spell and every mod entity type for NPC combat and checks that the
 * classification stays complete. Spells resolve through spellRegistration, which asks
 * NpcCombatChannelController and NpcSpellCaster.SUPPORTED first and only then falls back to a
 * fixed exclusion table with one reason per spell. Entity types are keyed by registry id in a
 * table built once at class load, each marked either a projectile threat or exempt, with a reason.
 * audit cross-checks both tables against Spell.values() and ModEntities.ENTITIES in both
 * directions and returns readable error strings, while the lookup methods serve runtime checks
 * such as isRegisteredProjectileThreat.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.spell.Spell;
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
import net.minecraftforge.registries.RegistryObject;

/** NPC 戰鬥同構的雙向登記表：新法術/攻擊載具必須有分類，不允許靜默遺漏。 */
public final class NpcCombatCoverage {
    /**
     * Appended to the unclassified and missing-reason messages, so each one points at the rule
     * text to read before editing the tables.
     */
    public static final String CONTRACT_PATH =
            "claude_rules/07-cultivation-mechanics.md -> NPC combat isomorphism contract";

    /**
     * UNCLASSIFIED is never stored in a table; spellRegistration returns it when no check matches,
     * and audit reports it as an error.
     */
    public enum SpellMode { SUPPORTED, PLAYER_ISOMORPHIC_CHANNEL, EXCLUDED, UNCLASSIFIED }
    public enum ThreatMode { PROJECTILE_THREAT, EXEMPT }
    /**
     * The reason is expected to be non-blank for every classified entry; audit reports a blank or
     * null one.
     */
    public record SpellRegistration(SpellMode mode, String reason) {}
    public record ThreatRegistration(ThreatMode mode, String reason) {}

    /**
     * Both tables are built in field order during class initialization; a duplicate entity id
     * makes register throw, which fails loading of this class.
     */
    private static final Map<Spell, String> EXCLUDED_SPELL_REASONS = buildSpellExclusions();
    private static final Map<ResourceLocation, ThreatRegistration> ENTITY_THREATS = buildEntityThreats();

    private NpcCombatCoverage() {}

    /**
     * Precedence matters: a spell with any charge semantics other than UNSUPPORTED is a channel
     * spell even if it is also in SUPPORTED or the exclusion table, and SUPPORTED in turn beats an
     * exclusion. For example, a spell that fails both earlier checks but is listed under the
     * movement reason comes back EXCLUDED with that reason.
     */
    public static SpellRegistration spellRegistration(Spell spell) {
        // Null gets a non-empty reason, so callers never receive a null registration from this
        // method.
        if (spell == null) return new SpellRegistration(SpellMode.UNCLASSIFIED, "null spell");
        NpcCombatChannelController.ChargeSemantics charge =
                NpcCombatChannelController.chargeSemantics(spell);
        if (charge != NpcCombatChannelController.ChargeSemantics.UNSUPPORTED) {
            return new SpellRegistration(SpellMode.PLAYER_ISOMORPHIC_CHANNEL,
                    "PlayerChargeTimeline / " + charge.name());
        }
        if (NpcSpellCaster.SUPPORTED.contains(spell)) {
            return new SpellRegistration(SpellMode.SUPPORTED,
                    "NpcSpellCaster.SUPPORTED production cast path");
        }
        String reason = EXCLUDED_SPELL_REASONS.get(spell);
        // The empty reason marks an unclassified spell; audit reports it through
        // unclassifiedSpellMessage rather than the missing-reason message.
        return reason == null
                ? new SpellRegistration(SpellMode.UNCLASSIFIED, "")
                : new SpellRegistration(SpellMode.EXCLUDED, reason);
    }

    /**
     * Returns null in three cases: a null entity, a type with no registry key, or a key absent
     * from the threat table, so callers must null-check.
     */
    public static ThreatRegistration threatRegistration(Entity entity) {
        if (entity == null) return null;
        // Gets the entity type's registry id, the same kind of id the threat table is keyed by.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? null : ENTITY_THREATS.get(id);
    }

    /**
     * False for exempt, unclassified, null or unknown entities; only an explicit PROJECTILE_THREAT
     * entry counts.
     */
    public static boolean isRegisteredProjectileThreat(Entity entity) {
        ThreatRegistration registration = threatRegistration(entity);
        return registration != null && registration.mode == ThreatMode.PROJECTILE_THREAT;
    }

    /**
     * Runs four passes and returns an immutable list, where an empty list means both tables are
     * complete and current. Errors accumulate instead of stopping at the first, so one run shows
     * every gap.
     */
    public static List<String> audit() {
        List<String> errors = new ArrayList<>();
        for (Spell spell : Spell.values()) {
            SpellRegistration registration = spellRegistration(spell);
            if (registration.mode == SpellMode.UNCLASSIFIED) {
                errors.add(unclassifiedSpellMessage(spell));
            } else if (registration.reason == null || registration.reason.isBlank()) {
                errors.add("NPC 戰鬥分類缺少理由：" + spell.name() + "；請閱讀 " + CONTRACT_PATH);
            }
        }
        // An exclusion becomes stale once its spell gains a channel or SUPPORTED path;
        // spellRegistration already prefers that path, so the leftover entry has no effect and is
        // only reported here.
        for (Map.Entry<Spell, String> entry : EXCLUDED_SPELL_REASONS.entrySet()) {
            if (NpcSpellCaster.SUPPORTED.contains(entry.getKey())
                    || NpcCombatChannelController.chargeSemantics(entry.getKey())
                    != NpcCombatChannelController.ChargeSemantics.UNSUPPORTED) {
                errors.add("NPC spell exclusion is stale: " + entry.getKey().name()
                        + " now has a supported path; update NpcCombatCoverage");
            }
        }

        // Collects every id ModEntities registers so the reverse pass can find table entries whose
        // entity no longer exists.
        Set<ResourceLocation> registeredIds = new LinkedHashSet<>();
        for (RegistryObject<EntityType<?>> entry : ModEntities.ENTITIES.getEntries()) {
            ResourceLocation id = entry.getId();
            registeredIds.add(id);
            ThreatRegistration registration = ENTITY_THREATS.get(id);
            if (registration == null) {
                errors.add(unclassifiedEntityMessage(id));
            } else if (registration.reason == null || registration.reason.isBlank()) {
                errors.add("NPC 威脅分類缺少理由：" + id + "；請閱讀 " + CONTRACT_PATH);
            }
        }
        // Reverse direction; since the table is a LinkedHashMap, these messages follow the
        // declaration order in buildEntityThreats.
        for (ResourceLocation classifiedId : ENTITY_THREATS.keySet()) {
            if (!registeredIds.contains(classifiedId)) {
                errors.add("NPC threat classification points to a removed entity: "
                        + classifiedId + "; update NpcCombatCoverage");
            }
        }
        return List.copyOf(errors);
    }

    /**
     * Recomputes each spell's registration, so the count follows the current channel and SUPPORTED
     * sets as well as the exclusion table.
     */
    public static int classifiedSpellCount() {
        int count = 0;
        for (Spell spell : Spell.values()) {
            if (spellRegistration(spell).mode != SpellMode.UNCLASSIFIED) count++;
        }
        return count;
    }

    /**
     * Counts table entries, not ModEntities entries, so a stale id still counts here until it is
     * removed from the table.
     */
    public static int classifiedEntityCount() { return ENTITY_THREATS.size(); }

    public static String unclassifiedSpellMessage(Spell spell) {
        String id = spell == null ? "<null>" : spell.name();
        return "New spell " + id + " is unclassified; read " + CONTRACT_PATH
                + ", then update NpcCombatCoverage";
    }

    public static String unclassifiedEntityMessage(ResourceLocation id) {
        return "New projectile/attack entity " + (id == null ? "<null>" : id)
                + " is unclassified; read " + CONTRACT_PATH + ", then update NpcCombatCoverage";
    }

    /**
     * Both accessors return the unmodifiable maps built at class load, so callers cannot add or
     * change classifications at runtime.
     */
    public static Map<Spell, String> excludedSpellReasons() { return EXCLUDED_SPELL_REASONS; }
    public static Map<ResourceLocation, ThreatRegistration> entityThreatRegistrations() {
        return ENTITY_THREATS;
    }

    /**
     * EnumMap keeps entries in Spell declaration order; the map is wrapped unmodifiable only after
     * every group is added.
     */
    private static Map<Spell, String> buildSpellExclusions() {
        EnumMap<Spell, String> map = new EnumMap<>(Spell.class);
        exclude(map, "被動防禦/感知由既有 entity event 處理，不是 NPC 主動施放行為",
                Spell.QI_SHIELD, Spell.SPIRIT_VISION, Spell.YIN_YANG_EYE, Spell.SLOW_REGEN,
                Spell.POISON_IMMUNITY, Spell.FROST_WALKER, Spell.CLEAR_MIND_INCANTATION,
                Spell.IMMORTAL_INCANTATION, Spell.SOUL_MARK, Spell.BLOODTHIRST_CURSE,
                Spell.BIGU, Spell.QI_MENDING, Spell.ITEM_ATTRACTION,
                Spell.ORE_REFINING, Spell.TREASURE_SEIZING);
        exclude(map, "NPC 法身由戰鬥事件或成功施法交易自律限時觸發，不走玩家主動切換入口",
                Spell.DHARMA_BODY_MANIFESTATION);
        exclude(map, "NPC 被動戰鬥由 PASSIVE_COMBAT/命中事件同構，不進主動施法器",
                Spell.PARASITE_SPIRIT_SEED, Spell.SWORD_AURA, Spell.PERSONAL_SPIRIT_SHIELD);
        exclude(map, "NPC 移動 AI 已有獨立同構能力；此玩家切換技不建立第二套施放路徑",
                Spell.SHADOW_STEP, Spell.QI_FLIGHT, Spell.GHOST_FLIGHT,
                Spell.SWORD_FLIGHT, Spell.VOID_STEP);
        exclude(map, "玩家身分/離體生命週期專用，NPC 目前明確不具合法施放語意",
                Spell.NASCENT_SOUL_OUT_OF_BODY);
        exclude(map, "妖獸專屬法術：由 BeastSpellCaster 施放，人類 NPC 不可學亦不施放",
                Spell.MYSTIC_SHELL_GUARD, Spell.DEMON_BLOOD_SURGE, Spell.TIDAL_SHOCKWAVE);
        return Collections.unmodifiableMap(map);
    }

    /**
     * A spell passed twice keeps the last reason without any error, unlike register for entities.
     */
    private static void exclude(EnumMap<Spell, String> map, String reason, Spell... spells) {
        for (Spell spell : spells) map.put(spell, reason);
    }

    /**
     * Insertion-ordered; each call shares one reason across its group, and each id may appear in
     * only one group across all threat and exempt calls.
     */
    private static Map<ResourceLocation, ThreatRegistration> buildEntityThreats() {
        Map<ResourceLocation, ThreatRegistration> map = new LinkedHashMap<>();
        // This is the only PROJECTILE_THREAT group; every later call marks its entities exempt.
        threat(map, "可接近 NPC 的敵對飛行載體", ModEntities.TELDAVO_FIREBALL,
                ModEntities.SWORD_PROJECTILE, ModEntities.STONE_BULLET,
                ModEntities.HEAVEN_PIERCING_CONE, ModEntities.BUDDHA_FIRE_LOTUS,
                ModEntities.PALM_THUNDER_ORB, ModEntities.GREAT_FIREBALL,
                ModEntities.METEOR, ModEntities.SWORD_AURA,
                ModEntities.SKY_SPLITTING_SWORD_AURA, ModEntities.ICE_SWORD_PROJECTILE,
                ModEntities.SURGING_WAVE_PROJECTILE, ModEntities.BLOOD_SPIKE,
                ModEntities.FROST_MIRROR_SHARD, ModEntities.TALISMAN_PROJECTILE,
                ModEntities.BINDING_ROPE);
        exempt(map, "環境靈氣資源，沒有攻擊或碰撞傷害", ModEntities.QI_ORB);
        exempt(map, "命中後的視覺發射器，不是可閃避的攻擊載體", ModEntities.MUSHROOM_CLOUD);
        exempt(map, "附著式冰封控制；威脅在命中前的原投射物裁定", ModEntities.ICE_SHELL);
        exempt(map, "純視覺天痕，沒有攻擊判定", ModEntities.SKY_TRAIL);
        exempt(map, "命中後擴張效果，生成前的隕石已由投射物威脅裁定", ModEntities.SHOCKWAVE);
        exempt(map, "Living/Mob 戰鬥者由碰撞與目標分支掃描，不當作投射物", ModEntities.WANDERING_CULTIVATOR,
                ModEntities.GOLDEN_CORE_TRIAL_BOSS, ModEntities.VOID_TRIAL_SHADOW,
                ModEntities.WOODEN_GUARDIAN, ModEntities.MIRROR_WATER_CLONE,
                ModEntities.XUAN_GUI);
        exempt(map, "退役相容實體，不再執行戰鬥 AI", ModEntities.SOUL_REAPER);
        exempt(map, "非戰鬥保存/乘坐實體", ModEntities.CORPSE, ModEntities.SEAT);
        exempt(map, "目標附著控制，生成後已無可攔截飛行路徑", ModEntities.VERDANT_BIND,
                ModEntities.WATER_PRISON, ModEntities.PARASITE_SPIRIT_SEED,
                ModEntities.TALISMAN_ATTACHMENT);
        exempt(map, "靜態硬構造，由導航/碰撞處理而非投射物閃避", ModEntities.GLACIAL_WALL_SEGMENT);
        exempt(map, "下墜式廣域地形控制由區域裁決處理，不是可閃避投射物",
                ModEntities.FIVE_PEAKS_SEAL);
        exempt(map, "防禦/反制場，不是敵對攻擊威脅", ModEntities.MAGNETIC_REVERSAL_FIELD,
                ModEntities.SPELL_REFLECTION_FIELD, ModEntities.FROST_MIRROR_ARMOR);
        exempt(map, "施法者位移或近身招式演出，沒有獨立可閃避投射物路徑", ModEntities.FLAME_DASH,
                ModEntities.BLOOD_SHADOW_DASH, ModEntities.BLOOD_DEMON_BLADE_ART);
        exempt(map, "施法者附身增益，不是空間威脅", ModEntities.BLOOD_FLAME_RAIMENT);
        exempt(map, "瞬時命中標記；沒有反應時間可供投射物閃避",
                ModEntities.THUNDER_BLINK_STRIKE, ModEntities.NINE_HEAVENS_THUNDER_STRIKE);
        exempt(map, "靜態陷阱/領域由戰術腦避免重疊，不作移動投射物掃描",
                ModEntities.SPIRIT_ALTAR, ModEntities.RUNE_THUNDER_TRAP,
                ModEntities.PERMAFROST_DOMAIN, ModEntities.NINE_HEAVENS_THUNDER_PRISON,
                ModEntities.KUNLUN_SACRED_TREE, ModEntities.MYRIAD_BLOOD_REVERSION,
                ModEntities.SEA_OF_OVERWHELMING_BLOOD, ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT);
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

    /**
     * Thin wrapper that fixes the mode, so each group declaration reads as threat or exempt.
     */
    @SafeVarargs
    private static void threat(Map<ResourceLocation, ThreatRegistration> map,
            String reason, RegistryObject<? extends EntityType<?>>... entries) {
        register(map, ThreatMode.PROJECTILE_THREAT, reason, entries);
    }

    @SafeVarargs
    private static void exempt(Map<ResourceLocation, ThreatRegistration> map,
            String reason, RegistryObject<? extends EntityType<?>>... entries) {
        register(map, ThreatMode.EXEMPT, reason, entries);
    }

    /**
     * Keys by RegistryObject.getId, the same id audit reads from ModEntities entries, so the two
     * sides compare directly.
     */
    @SafeVarargs
    private static void register(Map<ResourceLocation, ThreatRegistration> map,
            ThreatMode mode, String reason,
            RegistryObject<? extends EntityType<?>>... entries) {
        for (RegistryObject<? extends EntityType<?>> entry : entries) {
            ResourceLocation id = entry.getId();
            // put returns the prior value, so non-null means the id was already classified in an
            // earlier group of either mode; throwing here during static initialization stops the
            // class from loading.
            ThreatRegistration previous = map.put(id, new ThreatRegistration(mode, reason));
            if (previous != null) throw new IllegalStateException("Duplicate NPC threat classification: " + id);
        }
    }
}
