// Stand-in for Minecraft's AttributeModifier: an id, a name, an amount and how it is applied.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    /** How an amount combines with the base value. */
    public enum Operation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    /** getId */
    public UUID m_22209_() {
        return id;
    }

    /** getName */
    public String m_22214_() {
        return name;
    }

    /** getOperation */
    public Operation m_22217_() {
        return operation;
    }

    /** getAmount */
    public double m_22218_() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }

    public double getAmount() { return m_22218_(); }
    public UUID getId() { return m_22209_(); }
    public String getName() { return m_22214_(); }

    /** save: "Name", "Amount", "Operation" (its ordinal) and "UUID" */
    public net.minecraft.nbt.CompoundTag m_22219_() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("Name", m_22214_());
        tag.m_128347_("Amount", m_22218_());
        tag.m_128405_("Operation", m_22217_().ordinal());
        tag.m_128362_("UUID", m_22209_());
        return tag;
    }
}
