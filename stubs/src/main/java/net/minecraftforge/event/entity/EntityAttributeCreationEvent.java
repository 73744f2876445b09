// Stand-in for Forge's EntityAttributeCreationEvent (mod bus): each mod gives the attribute sets of its living entity types.
package net.minecraftforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new LinkedHashMap<>();

    public EntityAttributeCreationEvent() {
    }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        map.put(type, attributes);
    }

    /** Host use: the attribute sets handed in. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes() {
        return map;
    }
}
