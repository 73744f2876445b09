// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced entity values the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * These serializers only copy values, while Minecraft's also write and read values on the wire and
 * are registered by id, which none here are.
 */
public final class EntityDataSerializers {
    private EntityDataSerializers() {
    }

    /** BYTE */
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() { };
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() { };
    /** LONG */
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() { };
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() { };
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() { };
    /** ITEM_STACK: a copy is kept */
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>() {
        @Override
        public ItemStack m_7020_(ItemStack value) {
            // A null stack gives the empty stack here, whereas Minecraft copies it directly and so
            // fails on null.
            return value == null ? ItemStack.f_41583_ : value.m_41777_();
        }
    };
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() { };
    /** BLOCK_POS */
    public static final EntityDataSerializer<BlockPos> f_135038_ = new EntityDataSerializer<>() { };
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new EntityDataSerializer<>() { };
    /** COMPOUND_TAG: a copy is kept */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        @Override
        public CompoundTag m_7020_(CompoundTag value) {
            // A null tag likewise gives a new empty tag instead of failing.
            return value == null ? new CompoundTag() : value.m_6426_();
        }
    };
    /** VECTOR3 */
    public static final EntityDataSerializer<Vector3f> f_268676_ = new EntityDataSerializer<>() {
        @Override
        public Vector3f m_7020_(Vector3f value) {
            return value == null ? null : new Vector3f(value);
        }
    };

    // Readable names of the same kinds.
    public static final EntityDataSerializer<Byte> BYTE = f_135027_;
    public static final EntityDataSerializer<Integer> INT = f_135028_;
    public static final EntityDataSerializer<Long> LONG = f_244073_;
    public static final EntityDataSerializer<Float> FLOAT = f_135029_;
    public static final EntityDataSerializer<String> STRING = f_135030_;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = f_135033_;
    public static final EntityDataSerializer<Boolean> BOOLEAN = f_135035_;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = f_135038_;
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = f_135041_;
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = f_135042_;
}
