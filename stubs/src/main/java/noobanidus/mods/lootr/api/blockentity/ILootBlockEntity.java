// Stand-in for Lootr's ILootBlockEntity: marks a container block entity whose loot is rolled per player.
package noobanidus.mods.lootr.api.blockentity;

public interface ILootBlockEntity {
}
