// Stand-in for Forge's LivingDropsEvent: the items a dead creature is about to drop; handlers may add, remove or cancel.
package net.minecraftforge.event.entity.living;

import java.util.Collection;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingDropsEvent extends LivingEvent {
    private final DamageSource source;
    private final Collection<ItemEntity> drops;

    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        super(entity);
        this.source = source;
        this.drops = drops;
    }

    /** (entity, source, drops, lootingLevel, recentlyHit) */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel,
                            boolean recentlyHit) {
        this(entity, source, drops);
        this.lootingLevel = lootingLevel;
    }

    public DamageSource getSource() {
        return source;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }

    private int lootingLevel;

    /** The looting level of the killing blow (0 unless the host sets one). */
    public int getLootingLevel() {
        return lootingLevel;
    }

    /** Host use: sets the looting level. */
    public void setLootingLevel(int lootingLevel) {
        this.lootingLevel = lootingLevel;
    }
}
