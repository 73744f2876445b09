// Stand-in for Minecraft's AttributeInstance: an entity's value of one attribute: a base value and modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<UUID, AttributeModifier> permanent = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** getAttribute */
    public Attribute m_22099_() {
        return attribute;
    }

    /** getBaseValue */
    public double m_22115_() {
        return baseValue;
    }

    /** setBaseValue */
    public void m_22100_(double value) {
        this.baseValue = value;
    }

    /** getModifier(id): null when none */
    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    /** getModifiers */
    public Collection<AttributeModifier> m_22122_() {
        return Collections.unmodifiableCollection(modifiers.values());
    }

    /** addTransientModifier: an id may be added once */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    /** addPermanentModifier: kept when the entity is saved */
    public void m_22125_(AttributeModifier modifier) {
        m_22118_(modifier);
        permanent.put(modifier.m_22209_(), modifier);
    }

    /** replaceFrom: the other value's base and modifiers (the permanent ones stay permanent) */
    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        permanent.clear();
        modifiers.putAll(other.modifiers);
        permanent.putAll(other.permanent);
    }

    /** removeModifier(id) */
    public void m_22120_(UUID id) {
        modifiers.remove(id);
        permanent.remove(id);
    }

    /** removeModifier(modifier) */
    public void m_22130_(AttributeModifier modifier) {
        m_22120_(modifier.m_22209_());
    }

    /**
     * getValue: additions go onto the base, then multiply-base modifiers add their share of that
     * sum, then multiply-total modifiers scale the result; a ranged attribute clamps it.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0D + m.m_22218_();
        }
        return attribute instanceof RangedAttribute ranged ? ranged.m_6740_(value) : value;
    }

    public Attribute getAttribute() { return m_22099_(); }
    public double getBaseValue() { return m_22115_(); }
    public void setBaseValue(double value) { m_22100_(value); }
    public double getValue() { return m_22135_(); }
    public AttributeModifier getModifier(UUID id) { return m_22111_(id); }
    public void addTransientModifier(AttributeModifier modifier) { m_22118_(modifier); }
    public void addPermanentModifier(AttributeModifier modifier) { m_22125_(modifier); }
    public void removeModifier(UUID id) { m_22120_(id); }
    public void removeModifier(AttributeModifier modifier) { m_22130_(modifier); }

    /** getModifiers(operation): the modifiers that use the operation */
    public java.util.Set<AttributeModifier> m_22104_(AttributeModifier.Operation operation) {
        java.util.Set<AttributeModifier> out = new java.util.LinkedHashSet<>();
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == operation) out.add(modifier);
        }
        return out;
    }

    /** save: the attribute's name ("Name"), base value ("Base") and permanent modifiers ("Modifiers") */
    public net.minecraft.nbt.CompoundTag m_22136_() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("Name", attribute.m_22087_());
        tag.m_128347_("Base", baseValue);
        net.minecraft.nbt.ListTag saved = new net.minecraft.nbt.ListTag();
        for (AttributeModifier modifier : permanent.values()) saved.add(modifier.m_22219_());
        if (!saved.isEmpty()) tag.m_128365_("Modifiers", saved);
        return tag;
    }
}
