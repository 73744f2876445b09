// Stand-in for Minecraft's NbtUtils: converts UUIDs, positions and the like to and from tags.
package net.minecraft.nbt;

import java.util.Optional;
import java.util.Locale;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** createUUID: an int array tag of the four 32-bit words, most significant first. */
    public static IntArrayTag m_129226_(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** loadUUID: reads a four-int array tag back into a UUID. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.values().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with 4 entries, but found " + tag);
        }
        int[] v = array.values();
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }

    /** writeBlockPos: a compound with X, Y and Z. */
    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    /** readBlockPos: the X, Y and Z of a compound. */
    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    /** writeBlockState: {Name: the block's registry id, Properties: {property: value}}. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        tag.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
        if (!state.m_61147_().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.m_61147_()) {
                properties.m_128359_(property.m_61708_(), valueName(state.m_61143_(property)));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    /** readBlockState: the state written by writeBlockState (air for an unknown block; unknown values are skipped). */
    public static BlockState m_247651_(HolderLookup<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) {
            return Blocks.f_50016_.m_49966_();
        }
        ResourceLocation id = new ResourceLocation(tag.m_128461_("Name"));
        Optional<Holder.Reference<Block>> block = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (block.isEmpty()) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.get().m_203334_().m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            for (Property<?> property : state.m_61147_()) {
                if (properties.m_128425_(property.m_61708_(), Tag.TAG_STRING)) {
                    state = withValue(state, property, properties.m_128461_(property.m_61708_()));
                }
            }
        }
        return state;
    }

    /** readBlockState(getter, tag): as the lookup form, for any holder getter */
    public static BlockState m_247651_(net.minecraft.core.HolderGetter<Block> blocks, CompoundTag tag) {
        if (blocks instanceof HolderLookup<Block> lookup) {
            return m_247651_(lookup, tag);
        }
        HolderLookup<Block> lookup = blocks::m_254902_;
        return m_247651_(lookup, tag);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        for (T value : property.m_6908_()) {
            if (valueName(value).equals(text)) {
                return state.m_61124_(property, value);
            }
        }
        return state;
    }

    private static String valueName(Comparable<?> value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** readGameProfile: "Name" and "Id" (a UUID) from the tag; null when neither is there */
    public static com.mojang.authlib.GameProfile m_129228_(CompoundTag tag) {
        String name = tag.m_128425_("Name", 8) ? tag.m_128461_("Name") : null;
        java.util.UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        if (name == null && id == null) {
            return null;
        }
        return new com.mojang.authlib.GameProfile(id, name);
    }

    /** writeGameProfile: puts the profile's "Name" and "Id" into the tag and returns it */
    public static CompoundTag m_129230_(CompoundTag tag, com.mojang.authlib.GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) {
            tag.m_128359_("Name", profile.getName());
        }
        if (profile.getId() != null) {
            tag.m_128362_("Id", profile.getId());
        }
        return tag;
    }
}
