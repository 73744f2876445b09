// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        this.stack = stack;
        m_6034_(x, y, z);
    }

    /** getItem */
    public ItemStack m_32055_() {
        return stack;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.stack = stack;
    }

    private int pickupDelay;

    /** setDefaultPickUpDelay: 10 ticks */
    public void m_32060_() {
        this.pickupDelay = 10;
    }

    /** setPickUpDelay */
    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    /** hasPickUpDelay */
    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    /** getItem (readable name) */
    public ItemStack getItem() {
        return m_32055_();
    }

    /** setDefaultPickUpDelay (readable name) */
    public void setDefaultPickUpDelay() {
        m_32060_();
    }

    /** setNoPickUpDelay: can be picked up at once */
    public void m_32061_() {
        this.pickupDelay = 0;
    }

    /** setNeverPickUp: can never be picked up */
    public void m_32062_() {
        this.pickupDelay = Short.MAX_VALUE;
    }

    /** makeFakeItem: a display-only item that nobody can pick up */
    public void m_149678_() {
        m_32062_();
    }
}
