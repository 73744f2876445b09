// Stand-in for Minecraft's Brain: a mob's memories by kind. The stand-in brain has every memory kind registered.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /** setMemory: a null value erases it */
    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, value);
        }
    }

    /** eraseMemory */
    public <U> void m_21936_(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    /** getMemory */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    /** hasMemoryValue */
    public boolean m_21874_(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    /** checkMemory: REGISTERED always holds; otherwise whether a value is present or absent as asked */
    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        return switch (status) {
            case REGISTERED -> true;
            case VALUE_PRESENT -> memories.containsKey(type);
            case VALUE_ABSENT -> !memories.containsKey(type);
        };
    }
}
