// Stand-in for Minecraft's CollectFields: reads only the selected fields of a stored tag into a result compound.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = List.of(selectors);
    }

    /** getResult: the compound of the fields found (null until a tag was read). */
    public Tag m_197713_() {
        return result;
    }

    @Override
    public void visitRoot(CompoundTag root) {
        CompoundTag out = new CompoundTag();
        for (FieldSelector selector : selectors) {
            CompoundTag from = root;
            CompoundTag to = out;
            boolean found = true;
            for (String step : selector.path()) {
                if (!from.m_128425_(step, Tag.TAG_COMPOUND)) {
                    found = false;
                    break;
                }
                from = from.m_128469_(step);
                if (!to.m_128425_(step, Tag.TAG_COMPOUND)) {
                    to.m_128365_(step, new CompoundTag());
                }
                to = to.m_128469_(step);
            }
            Tag value = found ? from.m_128423_(selector.name()) : null;
            if (value != null && sameType(value, selector)) {
                to.m_128365_(selector.name(), value.m_6426_());
            }
        }
        result = out;
    }

    /**
     * A selector whose type is not an IdType, such as one from TagTypes.m_129397_, takes a field
     * of any type here; Minecraft selects only fields of the given type.
     */
    private static boolean sameType(Tag value, FieldSelector selector) {
        return !(selector.type() instanceof net.minecraft.nbt.TagTypes.IdType id) || id.id() == value.m_7060_();
    }
}
