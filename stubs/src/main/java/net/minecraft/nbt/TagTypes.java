// Stand-in for Minecraft's TagTypes: the tag type for each NBT type id.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public class TagTypes {
    private TagTypes() {
    }

    /** getType: the reader of payloads with the id (unknown ids fail when read) */
    public static TagType<?> m_129397_(int id) {
        return new TagType<Tag>() {
            @Override
            public Tag m_7300_(DataInput in, int depth, NbtAccounter accounter) throws IOException {
                return NbtIo.readPayload((byte) id, in, depth);
            }

            @Override
            public void m_196159_(DataInput in) throws IOException {
                NbtIo.readPayload((byte) id, in, 0);
            }
        };
    }

    /** The type for one id, as the TYPE constants of the tag classes hold it. */
    @SuppressWarnings("unchecked")
    static <T extends Tag> TagType<T> typed(int id) {
        return (TagType<T>) new IdType(id);
    }

    /** A tag type that knows its id. */
    public record IdType(int id) implements TagType<Tag> {
        @Override
        public Tag m_7300_(DataInput in, int depth, NbtAccounter accounter) throws IOException {
            return NbtIo.readPayload((byte) id, in, depth);
        }

        @Override
        public void m_196159_(DataInput in) throws IOException {
            NbtIo.readPayload((byte) id, in, 0);
        }
    }
}
