// Host part: the game's loot tables as the data packs give them (data/NS/loot_tables/PATH.json): pools rolled their number
// of times, item entries picked by weight, and the functions and conditions that the shipped tables use.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

final class HostLoot {
    private HostLoot() {
    }

    /** The table a loot-table file declares: its kind ("type") and its pools. */
    static LootTable table(ResourceLocation id, JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        LootContextParamSet set = switch (type) {
            case "minecraft:entity" -> LootContextParamSets.f_81415_;
            case "minecraft:block" -> LootContextParamSets.f_81421_;
            case "minecraft:chest" -> LootContextParamSets.f_81411_;
            default -> null;
        };
        JsonArray pools = array(json, "pools");
        return new LootTable(id, set, context -> roll(pools, context));
    }

    /**
     * One roll: each pool whose conditions pass rolls its number of times; each time one of its entries whose conditions
     * pass is picked (the only one as it is, else by weight) and made into a stack, which the pool's functions then change.
     */
    private static List<ItemStack> roll(JsonArray pools, LootContext context) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement element : pools) {
            JsonObject pool = element.getAsJsonObject();
            if (!conditions(pool, context)) {
                continue;
            }
            int rolls = intValue(pool.get("rolls"), context.m_230907_());
            for (int i = 0; i < rolls; i++) {
                List<JsonObject> entries = new ArrayList<>();
                int total = 0;
                for (JsonElement entry : array(pool, "entries")) {
                    if (conditions(entry.getAsJsonObject(), context)) {
                        entries.add(entry.getAsJsonObject());
                        total += weight(entry.getAsJsonObject());
                    }
                }
                if (entries.isEmpty()) {
                    continue;
                }
                JsonObject picked = entries.get(0);
                if (entries.size() > 1) {
                    int left = context.m_230907_().m_188503_(total);
                    for (JsonObject entry : entries) {
                        left -= weight(entry);
                        if (left < 0) {
                            picked = entry;
                            break;
                        }
                    }
                }
                ItemStack stack = functions(pool, functions(picked, create(picked), context), context);
                if (!stack.m_41619_()) {
                    out.add(stack);
                }
            }
        }
        return out;
    }

    /** An entry's stack: minecraft:item (its "name"), or nothing (minecraft:empty). */
    private static ItemStack create(JsonObject entry) {
        String type = entry.get("type").getAsString();
        if (type.equals("minecraft:empty")) {
            return ItemStack.f_41583_;
        }
        if (!type.equals("minecraft:item")) {
            throw new IllegalArgumentException("Loot entry type not modelled: " + type);
        }
        ResourceLocation name = new ResourceLocation(entry.get("name").getAsString());
        if (!ForgeRegistries.ITEMS.containsKey(name)) {
            throw new IllegalArgumentException("Unknown loot item " + name);
        }
        return new ItemStack(ForgeRegistries.ITEMS.getValue(name));
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    /**
     * The functions of an entry or pool, in order, each only where its own conditions pass: set_count (the count),
     * looting_enchant (the killer's Looting level times the count, rounded, added; at most "limit" when above 0),
     * copy_nbt (from the block entity's full save: each op's key put, a copy, at its dotted target path), apply_bonus
     * (binomial_with_bonus_count).
     */
    private static ItemStack functions(JsonObject holder, ItemStack stack, LootContext context) {
        for (JsonElement element : array(holder, "functions")) {
            JsonObject function = element.getAsJsonObject();
            if (stack.m_41619_() || !conditions(function, context)) {
                continue;
            }
            switch (function.get("function").getAsString()) {
                case "minecraft:set_count" -> stack.m_41764_(intValue(function.get("count"), context.m_230907_()));
                case "minecraft:looting_enchant" -> {
                    int looting = context.m_78953_(LootContextParams.f_81458_) instanceof LivingEntity killer
                            ? net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(
                                    net.minecraft.world.item.enchantment.Enchantments.f_44982_, killer.m_21205_()) : 0;
                    if (looting > 0) {
                        stack.m_41769_(Math.round(looting * floatValue(function.get("count"), context.m_230907_())));
                        int limit = function.has("limit") ? function.get("limit").getAsInt() : 0;
                        if (limit > 0 && stack.m_41613_() > limit) {
                            stack.m_41764_(limit);
                        }
                    }
                }
                case "minecraft:copy_nbt" -> {
                    BlockEntity blockEntity = context.m_78953_(LootContextParams.f_81462_);
                    if (blockEntity == null) {
                        continue;
                    }
                    CompoundTag source = blockEntity.m_187480_();
                    for (JsonElement op : array(function, "ops")) {
                        Tag value = source.m_128423_(op.getAsJsonObject().get("source").getAsString());
                        if (value == null) {
                            continue;
                        }
                        String[] path = op.getAsJsonObject().get("target").getAsString().split("\\.");
                        CompoundTag target = stack.m_41784_();
                        for (int i = 0; i < path.length - 1; i++) {
                            if (!target.m_128425_(path[i], Tag.TAG_COMPOUND)) {
                                target.m_128365_(path[i], new CompoundTag());
                            }
                            target = target.m_128469_(path[i]);
                        }
                        target.m_128365_(path[path.length - 1], value.m_6426_());
                    }
                }
                case "minecraft:apply_bonus" -> {
                    // binomial_with_bonus_count: one more for each of "extra" draws under "probability" (the host's
                    // tools carry no Fortune, so it adds no draws).
                    if (!function.get("formula").getAsString().equals("minecraft:binomial_with_bonus_count")) {
                        throw new IllegalArgumentException("Loot bonus formula not modelled: " + function.get("formula"));
                    }
                    JsonObject parameters = function.getAsJsonObject("parameters");
                    for (int i = 0; i < parameters.get("extra").getAsInt(); i++) {
                        if (context.m_230907_().m_188501_() < parameters.get("probability").getAsFloat()) {
                            stack.m_41769_(1);
                        }
                    }
                }
                default -> throw new IllegalArgumentException("Loot function not modelled: " + function.get("function"));
            }
        }
        return stack;
    }

    /** Whether every condition of the holder passes. */
    private static boolean conditions(JsonObject holder, LootContext context) {
        for (JsonElement condition : array(holder, "conditions")) {
            if (!condition(condition.getAsJsonObject(), context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One condition: random_chance (a draw below the chance), inverted (its term fails), entity_properties (the entity's
     * is_baby flag), block_state_property (the broken state's block and property values), location_check (the block at
     * the roll's origin moved by the offsets is one of the predicate's blocks).
     */
    private static boolean condition(JsonObject condition, LootContext context) {
        switch (condition.get("condition").getAsString()) {
            case "minecraft:random_chance":
                return context.m_230907_().m_188501_() < condition.get("chance").getAsFloat();
            case "minecraft:inverted":
                return !condition(condition.getAsJsonObject("term"), context);
            case "minecraft:entity_properties": {
                Entity entity = context.m_78953_(switch (condition.get("entity").getAsString()) {
                    case "killer" -> LootContextParams.f_81458_;
                    case "direct_killer" -> LootContextParams.f_81459_;
                    default -> LootContextParams.f_81455_;
                });
                JsonObject flags = condition.getAsJsonObject("predicate").getAsJsonObject("flags");
                return entity != null && (flags == null || !flags.has("is_baby")
                        || entity instanceof LivingEntity living && living.m_6162_() == flags.get("is_baby").getAsBoolean());
            }
            case "minecraft:block_state_property": {
                BlockState state = context.m_78953_(LootContextParams.f_81461_);
                if (state == null || !new ResourceLocation(condition.get("block").getAsString())
                        .equals(ForgeRegistries.BLOCKS.getKey(state.m_60734_()))) {
                    return false;
                }
                JsonObject properties = condition.has("properties") ? condition.getAsJsonObject("properties") : new JsonObject();
                for (String name : properties.keySet()) {
                    Property<?> property = state.m_61147_().stream().filter(p -> p.m_61708_().equals(name)).findFirst().orElse(null);
                    if (property == null || !String.valueOf(state.m_61143_(property)).equals(properties.get(name).getAsString())) {
                        return false;
                    }
                }
                return true;
            }
            case "minecraft:location_check": {
                Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
                if (origin == null) {
                    return false;
                }
                BlockPos pos = BlockPos.m_274561_(origin.f_82479_ + offset(condition, "offsetX"),
                        origin.f_82480_ + offset(condition, "offsetY"), origin.f_82481_ + offset(condition, "offsetZ"));
                ResourceLocation block = ForgeRegistries.BLOCKS.getKey(context.m_78952_().m_8055_(pos).m_60734_());
                for (JsonElement id : array(condition.getAsJsonObject("predicate").getAsJsonObject("block"), "blocks")) {
                    if (new ResourceLocation(id.getAsString()).equals(block)) {
                        return true;
                    }
                }
                return false;
            }
            default:
                throw new IllegalArgumentException("Loot condition not modelled: " + condition.get("condition"));
        }
    }

    private static double offset(JsonObject condition, String key) {
        return condition.has(key) ? condition.get(key).getAsDouble() : 0.0D;
    }

    /** A number provider as a whole number: a plain number, or uniform between "min" and "max" (both included). */
    private static int intValue(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) {
            return (int) Math.floor(value.getAsFloat());
        }
        int min = (int) Math.floor(value.getAsJsonObject().get("min").getAsFloat());
        int max = (int) Math.floor(value.getAsJsonObject().get("max").getAsFloat());
        return min + random.m_188503_(max - min + 1);
    }

    /** A number provider as a number: a plain number, or uniform between "min" and "max". */
    private static float floatValue(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) {
            return value.getAsFloat();
        }
        float min = value.getAsJsonObject().get("min").getAsFloat();
        return min + random.m_188501_() * (value.getAsJsonObject().get("max").getAsFloat() - min);
    }

    private static JsonArray array(JsonObject holder, String key) {
        return holder != null && holder.has(key) ? holder.getAsJsonArray(key) : new JsonArray();
    }
}
