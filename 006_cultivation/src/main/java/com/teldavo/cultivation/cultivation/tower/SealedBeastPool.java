/*
 * Builds the list of beast types eligible for the sealed tower and draws nine floor profiles from
 * it. entries scans every registered entity type and filters by the include and exclude tags or by
 * this mod's non-MISC types. It instantiates a prototype to check the BeastCombatant role and
 * size, then takes the realm range, strength and weight from a data-pack JSON, reflected fields or
 * fixed tables. refreshGenerationPool caches that list in a volatile field that generationRoster
 * reads and clearGenerationPool empties. select turns an entry list and a seed into nine
 * SealedBeastProfile values in rising strength.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BeastCombatant;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

public final class SealedBeastPool {
    /**
     * Size limits shared with create, which rechecks the instantiated body against them.
     */
    public static final float MAX_WIDTH = 42.0F, MAX_HEIGHT = 80.0F; public static final String MOD = "teldavo_cultivation";
    public static final TagKey<EntityType<?>> INCLUDED = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(MOD, "tower_sealable_beasts"));
    public static final TagKey<EntityType<?>> EXCLUDED = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(MOD, "tower_sealable_excluded"));
    /**
     * Realm order behind every range index: 0 is MORTAL and 10 is LOOSE_IMMORTAL, and every
     * accepted range must fall inside it.
     */
    public static final List<Realm> LADDER = List.of(Realm.MORTAL, Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION, Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA, Realm.TRIBULATION_TRANSCENDENCE, Realm.LOOSE_IMMORTAL);
    /**
     * variant is -1 for single-form types, min and max are LADDER indices, weight drives the draw
     * and strength the floor order.
     */
    public record Entry(ResourceLocation type, int variant, int min, int max, double strength, int weight) {}
    /**
     * Swapped whole and never mutated; it stays empty until refreshGenerationPool runs, so
     * generationRoster returns an empty roster before then.
     */
    private static volatile List<Entry> generationPool = List.of();
    private SealedBeastPool() {}
    public static void refreshGenerationPool(ServerLevel level) { generationPool = entries(level); }
    public static List<SealedBeastProfile> generationRoster(long seed) { return select(generationPool, seed); }
    public static void clearGenerationPool() { generationPool = List.of(); }
    public static List<Entry> entries(ServerLevel level) {
        List<Entry> output = new ArrayList<>();
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            // The excluded tag always wins. Otherwise a type passes if it carries the included
            // tag, or if it belongs to this mod's namespace and is not MobCategory.MISC.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type); if (id == null || type.m_204039_(EXCLUDED) || (!type.m_204039_(INCLUDED) && !(id.m_135827_().equals(MOD) && type.m_20674_() != MobCategory.MISC))) continue;
            // A type whose construction throws is logged and skipped instead of aborting the scan.
            Entity prototype; try { prototype = type.m_20615_(level); } catch (RuntimeException | LinkageError ex) { TeldavoCultivationMod.LOGGER.warn("Tower pool skips {}: {}", id, ex.toString()); continue; }
            if (!(prototype instanceof BeastCombatant combatant) || type.m_20678_() > MAX_WIDTH || type.m_20679_() > MAX_HEIGHT) continue;
            // By default weight is the range top with a floor of 1, and strength equals that top;
            // a range {1,3} gives weight 3 and strength 3.0.
            int[] range = naturalRange(id.m_135815_(), combatant); int weight = Math.max(1, range[1]); double strength = range[1];
            // An optional data-pack file may override the realm range, strength and weight
            ResourceLocation file = new ResourceLocation(id.m_135827_(), "tower_beasts/" + id.m_135815_() + ".json"); Optional<Resource> json = level.m_7654_().m_177941_().m_213713_(file);
            // Only keys that are present override the defaults. A given strength without weight
            // yields ceil(strength) with a floor of 1, so 2.4 gives 3. An unknown realm id becomes
            // -1, and any read or parse error skips the type.
            if (json.isPresent()) try (BufferedReader reader = json.get().m_215508_()) { JsonObject object = JsonParser.parseReader(reader).getAsJsonObject(); if (object.has("min_realm")) range[0] = realmIndex(object.get("min_realm").getAsString()); if (object.has("max_realm")) range[1] = realmIndex(object.get("max_realm").getAsString()); strength = object.has("strength") ? object.get("strength").getAsDouble() : range[1]; weight = object.has("weight") ? object.get("weight").getAsInt() : Math.max(1, (int) Math.ceil(strength)); } catch (Exception ex) { TeldavoCultivationMod.LOGGER.warn("Invalid tower profile {}: {}", file, ex.toString()); continue; }
            // Rejects ranges that are inverted or outside LADDER, weights outside 1 to 1000, and
            // strengths that are negative or not finite.
            if (range[0] < 0 || range[1] < range[0] || range[1] >= LADDER.size() || weight < 1 || weight > 1000 || !Double.isFinite(strength) || strength < 0.0D) continue;
            int variants = id.m_135815_().equals("mowu") ? MowuSpecies.IDS.length : 1;
            // mowu yields one entry per species whose own width and height fit the limits; every
            // other type yields one entry with variant -1.
            for (int variant = 0; variant < variants; variant++) if (variants <= 1 || (MowuSpecies.WIDTH[variant] <= MAX_WIDTH && MowuSpecies.HEIGHT[variant] <= MAX_HEIGHT)) output.add(new Entry(id, variants == 1 ? -1 : variant, range[0], range[1], strength, weight));
        }
        // Sorting by type id and then variant makes the list independent of registry order, so a
        // seed always selects the same roster from the same types.
        output.sort(Comparator.comparing((Entry entry) -> entry.type.toString()).thenComparingInt(Entry::variant)); return List.copyOf(output);
    }
    /**
     * Returns -1 for an id not on LADDER.
     */
    private static int realmIndex(String id) { for (int i = 0; i < LADDER.size(); i++) if (LADDER.get(i).id().equals(id)) return i; return -1; }
    /**
     * Resolution order: the three full-range paths, then a public INNATE_REALMS field, then known
     * superclass simple names, then the path table, and finally the entity's current realm.
     */
    private static int[] naturalRange(String path, BeastCombatant entity) {
        if (path.equals("xuanting_suanni") || path.equals("qingqiu_fox") || path.equals("mowu")) return new int[] {0, 10};
        // The span of a non-empty Realm[] field becomes the range, so {QI_REFINING, GOLDEN_CORE}
        // gives {1,3}. A realm missing from LADDER returns {-1,-1}, which entries rejects, and a
        // missing field falls through.
        try { Object value = entity.getClass().getField("INNATE_REALMS").get(entity); if (value instanceof Realm[] realms && realms.length > 0) { int min = 10, max = 0; for (Realm realm : realms) { int i = LADDER.indexOf(realm); if (i < 0) return new int[] {-1, -1}; min = Math.min(min, i); max = Math.max(max, i); } return new int[] {min, max}; } } catch (ReflectiveOperationException ignored) { }
        // Matching on simple class names lets subclasses inherit their parent's range.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) { int[] inherited = switch (type.getSimpleName()) { case "QingxiaoYulinEntity" -> new int[] {3, 7}; case "ShuangyaXuelangEntity" -> new int[] {1, 3}; case "TaibeiLingheEntity" -> new int[] {1, 2}; case "XuanGuiEntity" -> new int[] {1, 1}; default -> null; }; if (inherited != null) return inherited; }
        switch (path) { case "xuanting_suanni", "qingqiu_fox", "mowu" -> { return new int[] {0, 10}; } case "jinyu_xuanhuang", "xuanyuan_longgui" -> { return new int[] {1, 6}; } case "qingxiao_yulin" -> { return new int[] {3, 7}; } case "shuangya_xuelang" -> { return new int[] {1, 3}; } case "taibei_linghe" -> { return new int[] {1, 2}; } case "xuan_gui" -> { return new int[] {1, 1}; } case "jiangshi" -> { return new int[] {0, 2}; } case "maoyao", "huangshulang", "taotie" -> { return new int[] {0, 1}; } default -> { }
        }
        // As a last resort both ends are the current realm's index, or 0 when that realm is not on
        // LADDER.
        return new int[] {Math.max(0, LADDER.indexOf(entity.getRealm())), Math.max(0, LADDER.indexOf(entity.getRealm()))};
    }
    /**
     * Rescans the registry instead of reading the cached generation pool.
     */
    public static List<SealedBeastProfile> select(ServerLevel level, long seed) { return select(entries(level), seed); }
    // Draws nine weighted entries without replacement, orders them by strength and scales each floor's realm band along its range
    public static List<SealedBeastProfile> select(List<Entry> entries, long seed) {
        // An empty list gives an empty roster; otherwise the result always has nine profiles, and
        // one RandomSource drives every draw in a fixed order.
        if (entries.isEmpty()) return List.of(); var random = RandomSource.m_216335_(seed); List<Entry> available = new ArrayList<>(entries), selected = new ArrayList<>();
        // Drawn entries are removed and the pool refills once emptied, so fewer than nine entries
        // repeat types. For weights 3, 1, 2 (total 6), a roll of 4 skips 3, then 1, and lands on
        // index 2.
        for (int floor = 0; floor < 9; floor++) { if (available.isEmpty()) available.addAll(entries); int total = available.stream().mapToInt(Entry::weight).sum(), roll = random.m_188503_(total), index = 0; while (roll >= available.get(index).weight) roll -= available.get(index++).weight; selected.add(available.remove(index)); }
        // Floors rise in strength, with ties broken by type id and then variant so the order stays
        // deterministic.
        selected.sort(Comparator.comparingDouble(Entry::strength).thenComparing(entry -> entry.type.toString()).thenComparingInt(Entry::variant));
        List<SealedBeastProfile> profiles = new ArrayList<>();
        // Floor f (0 to 8) picks a band between min+span*f/8 rounded down and rounded up. For min
        // 1, max 6 and floor 3, low is 2, high is 3, and the band is 2 or 3, while floors 0 and 8
        // always get min and max. Bands 0 and 10 are always EARLY, and floor numbers are stored as
        // 1 to 9.
        for (int floor = 0; floor < 9; floor++) { Entry entry = selected.get(floor); int span = entry.max - entry.min, low = entry.min + span * floor / 8, high = entry.min + (span * floor + 7) / 8, band = low + (high > low ? random.m_188503_(high - low + 1) : 0); Realm realm = LADDER.get(band); SubStage stage = band == 0 || band == 10 ? SubStage.EARLY : SubStage.values()[random.m_188503_(4)]; profiles.add(new SealedBeastProfile(entry.type, entry.variant, realm, stage, random.m_188505_(), floor + 1)); }
        return List.copyOf(profiles);
    }
}
