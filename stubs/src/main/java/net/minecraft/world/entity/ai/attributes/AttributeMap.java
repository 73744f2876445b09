// Stand-in for Minecraft's AttributeMap: a creature's attribute values, made on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Function<Attribute, AttributeInstance> instances;
    private final Map<Attribute, AttributeInstance> made;

    /** made: the values made so far, by attribute; instances: makes (or finds) the value of an attribute */
    public AttributeMap(Map<Attribute, AttributeInstance> made, Function<Attribute, AttributeInstance> instances) {
        this.made = made;
        this.instances = instances;
    }

    /** getInstance */
    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.apply(attribute);
    }

    /** assignValues: takes over the other map's values (base and every modifier, the transient ones too) */
    public void m_22159_(AttributeMap other) {
        for (AttributeInstance theirs : new java.util.ArrayList<>(other.made.values())) {
            m_22146_(theirs.m_22099_()).m_22102_(theirs);
        }
    }

    /** hasAttribute: every attribute has a value in the stand-in */
    public boolean m_22171_(Attribute attribute) {
        return attribute != null;
    }

    /** load: base values from saved entries ("Name" = the attribute's name, "Base" = the value), for the attributes this creature has */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String name = entry.m_128461_("Name");
            for (Map.Entry<Attribute, AttributeInstance> value : made.entrySet()) {
                if (entry.m_128441_("Base") && (name.equals(value.getKey().m_22087_()) || name.equals(value.getKey().toString()))) {
                    value.getValue().m_22100_(entry.m_128459_("Base"));
                    // The saved permanent modifiers stand again, each replacing one of the same id.
                    ListTag modifiers = entry.m_128437_("Modifiers", 10);
                    for (int m = 0; m < modifiers.size(); m++) {
                        CompoundTag saved = modifiers.m_128728_(m);
                        AttributeModifier modifier = new AttributeModifier(saved.m_128342_("UUID"), saved.m_128461_("Name"),
                                saved.m_128459_("Amount"), AttributeModifier.Operation.values()[saved.m_128451_("Operation")]);
                        value.getValue().m_22120_(modifier.m_22209_());
                        value.getValue().m_22125_(modifier);
                    }
                }
            }
        }
    }

    /** save: every attribute's saved entry (name, base value, permanent modifiers) */
    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : made.values()) list.add(instance.m_22136_());
        return list;
    }
}
