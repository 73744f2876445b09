// Stand-in for Minecraft's LootItemCondition: a test a loot roll must pass.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends java.util.function.Predicate<LootContext> {
}
