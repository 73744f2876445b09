/*
 * Gives each item stack a numeric grade rank and bans ranks of 3 or more in the overworld
 * (Level.f_46428_). The bans reach loot lists, container slots, death drops and starting
 * equipment; equipment is downgraded when possible instead of being removed. Death drops are
 * capped only when capsDeathLoot judges the dead entity weak enough. mark and filterNewContainer
 * work as a pair: mark saves the generating world's id in a container's persistent data, so
 * filterNewContainer can tell it is in the overworld before the block entity has a level.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.DemonMaterialItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

/**
 * Caps naturally found loot in the overworld: stacks of rank 3 or higher are removed from
 * chests, ordinary death drops and newly generated containers.
 */
public final class WorldNaturalLoot {
    /**
     * Persistent-data key written by mark and read back by filterNewContainer.
     */
    private static final String WORLD = "NaturalLootWorld277";
    private WorldNaturalLoot() {}

    /** Returns the stack's grade rank, or -1 when it has none. */
    public static int rank(ItemStack stack) {
        // A rank of -1 is below 3, so stacks with no rank are always allowed.
        if (stack == null || stack.m_41619_()) {
            return -1;
        }
        Item item = stack.m_41720_();
        // The checks run in order and the first match wins. A TieredWeapon that is also a treasure
        // gets its artifact grade rank, not its tier ordinal.
        if (item instanceof SpellBookItem book) {
            return book.spell().grade().rank();
        }
        if (item instanceof TechniqueBookItem book) {
            return book.technique().grade().rank();
        }
        // A demon material with a null displayTier falls through to the later checks.
        if (item instanceof DemonMaterialItem demon && demon.displayTier() != null) {
            return demon.displayTier().ordinal();
        }
        if (TreasureItemPredicate.isTreasure(stack)) {
            CultivationGrade grade = item instanceof TieredWeapon weapon
                    ? ArtifactGradeData.grade(stack, weapon.tier())
                    : ArtifactGradeData.grade(stack);
            return grade.rank();
        }
        // A negative result means no companion grade, so the chain goes on.
        int companionRank = CompanionIntimacy.grade(stack);
        if (companionRank >= 0) {
            return companionRank;
        }
        if (item instanceof TieredWeapon weapon) {
            return weapon.tier().ordinal();
        }
        if (item instanceof StorageBagItem bag) {
            return bag.tier().ordinal();
        }
        if (item instanceof HumanBloodEssenceItem blood) {
            // This returns the suppression grade directly, not an enum ordinal.
            return blood.suppressionGrade();
        }
        if (item instanceof BeastBloodEssenceItem beast) {
            return beast.tier().ordinal();
        }
        if (item instanceof TalismanBrushItem brush) {
            // A brush with no tier returns -1 here and stops the chain, so the registry lookups
            // below are never reached.
            return brush.tier() == null ? -1 : brush.tier().ordinal();
        }
        if (item instanceof CultivationFruitItem) {
            return CultivationFruitItem.tierForYears(CultivationFruitItem.getYears(stack)).ordinal();
        }
        // An item found in neither registry ranks -1 and is therefore allowed.
        ItemTier legacyTier = ArtifactUpgradeRegistry.tierOf(item);
        if (legacyTier != null) {
            return legacyTier.ordinal();
        }
        ItemTier arrayTier = ArrayItemTiers.tierOf(item);
        return arrayTier == null ? -1 : arrayTier.ordinal();
    }

    public static boolean allowed(ResourceKey<Level> world, ItemStack stack) {
        // Outside the overworld every stack passes. Inside it, ranks -1, 0, 1 and 2 pass, and rank
        // 3 fails.
        return !Level.f_46428_.equals(world) || rank(stack) < 3;
    }

    public static List<ItemStack> newDrops(ResourceKey<Level> world, List<ItemStack> stacks) {
        // Outside the overworld the same list object comes back. Inside it, Stream.toList builds a
        // new unmodifiable list.
        return Level.f_46428_.equals(world) ? stacks.stream().filter(stack -> allowed(world, stack)).toList() : stacks;
    }

    /**
     * In the overworld, a non-living entity, a living one with no cultivation data, or one with a
     * null realm is always capped.
     */
    public static boolean capsDeathLoot(ResourceKey<Level> world, Entity entity) {
        if (!Level.f_46428_.equals(world)) {
            return false;
        }
        if (!(entity instanceof LivingEntity living)) {
            return true;
        }
        Realm realm;
        SubStage stage;
        if (living instanceof CultivatorLike like) {
            realm = like.getRealm();
            stage = like.getSubStage();
        } else {
            CultivationData data = WorldRealmPressure.data(living);
            if (data == null) {
                return true;
            }
            realm = data.getRealm();
            stage = data.getSubStage();
        }
        // LOOSE_IMMORTAL is never capped, whatever its majorRank. A Soul Formation body with no
        // substage counts as early and is capped.
        if (realm == null) {
            return true;
        }
        // Only bodies up to early Soul Formation have their drops capped.
        return (realm == Realm.LOOSE_IMMORTAL || realm.majorRank() > Realm.SOUL_FORMATION.majorRank())
                ? false
                : realm != Realm.SOUL_FORMATION || stage == null || stage == SubStage.EARLY;
    }

    public static boolean allowsDeathDrop(LivingEntity entity, ItemStack stack) {
        // The || short-circuits, so the rank is computed only when the entity's loot is capped.
        return !capsDeathLoot(entity.m_9236_().m_46472_(), entity) || allowed(entity.m_9236_().m_46472_(), stack);
    }

    public static List<ItemStack> deathDrops(LivingEntity entity, List<ItemStack> stacks) {
        ResourceKey<Level> world = entity.m_9236_().m_46472_();
        return capsDeathLoot(world, entity) ? newDrops(world, stacks) : stacks;
    }

    /**
     * Returns the same stack if it is allowed. Otherwise it returns a downgraded stack, or
     * ItemStack.f_41583_ when no downgrade passes the cap.
     */
    public static ItemStack birthEquipment(ResourceKey<Level> world, ItemStack stack) {
        if (allowed(world, stack)) {
            return stack;
        }
        // Downgrade to the HIGH-tier item, or cap the grade when no such item exists.
        Optional<Item> safe = ArtifactUpgradeRegistry.targetItem(stack.m_41720_(), ItemTier.HIGH);
        // With no HIGH-tier counterpart item, a copy gets a legacy HIGH grade. It is dropped if
        // setGrade reports failure or the copy still ranks 3 or more, which can happen when its
        // rank comes from something other than the grade.
        if (safe.isEmpty()) {
            ItemStack capped = stack.m_41777_();
            if (!ArtifactGradeData.setGrade(capped, CultivationGrade.legacy(ItemTier.HIGH)) || !allowed(world, capped)) {
                return ItemStack.f_41583_;
            }
            return capped;
        }
        // The replacement keeps the stack count. The original's tag is put on first, so clearGrade
        // then acts on the inherited data; the final allowed check still rejects a replacement
        // that ranks too high.
        ItemStack replacement = new ItemStack(safe.get(), stack.m_41613_());
        if (stack.m_41782_()) {
            replacement.m_41751_(stack.m_41783_().m_6426_());
        }
        ArtifactGradeData.clearGrade(replacement);
        return allowed(world, replacement) ? replacement : ItemStack.f_41583_;
    }

    public static void filter(ResourceKey<Level> world, Container container) {
        if (!Level.f_46428_.equals(world)) {
            return;
        }
        // Empty slots rank -1 and are left alone; only over-cap stacks are set to
        // ItemStack.f_41583_.
        for (int index = 0; index < container.m_6643_(); index++) {
            if (!allowed(world, container.m_8020_(index))) {
                container.m_6836_(index, ItemStack.f_41583_);
            }
        }
    }

    public static void mark(WorldGenLevel level, RandomizableContainerBlockEntity container) {
        // Must run while the container has no level yet, for example during world generation, so
        // filterNewContainer has a world id to read.
        container.getPersistentData().m_128359_(WORLD, level.m_6018_().m_46472_().m_135782_().toString());
    }

    /** Uses the container's level, or the world stored by {@link #mark} when it has none yet. */
    public static void filterNewContainer(RandomizableContainerBlockEntity container) {
        boolean overworld = container.m_58904_() != null
                ? Level.f_46428_.equals(container.m_58904_().m_46472_())
                : Level.f_46428_.m_135782_().toString().equals(container.getPersistentData().m_128461_(WORLD));
        if (overworld) {
            // The overworld key is passed explicitly because filter's own guard needs a world key,
            // which a container without a level cannot supply.
            filter(Level.f_46428_, container);
        }
    }
}
