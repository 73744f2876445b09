/*
 * Finds the grade to show for an item stack by trying rules in a fixed order: the item's own
 * GradedItem declaration, the fruit's age, per-stack artifact grades, then a per-item lookup that
 * is cached. Every result comes from a table of prebuilt Entry records, one per domain and
 * applicable grade, so equal domain/grade pairs resolve to the same instance. Tier-based items
 * pass through legacy, which converts an ItemTier to a CultivationGrade before the table lookup. A
 * null result means the stack has no grade.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.DemonMaterialItem;
import com.teldavo.cultivation.item.DivinationCompassItem;
import com.teldavo.cultivation.item.FormationInscriptionKnifeItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.QingqiuTailItem;
import com.teldavo.cultivation.item.RealmTokenItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.loot.ArrayItemTiers;
import com.teldavo.cultivation.siege.SiegeBlock;
import com.teldavo.cultivation.technology.StorageDiskItem;
import com.teldavo.cultivation.technology.TechBlock;
import com.teldavo.cultivation.tianku.TiankuArmorItem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Query-time item-domain resolver. */
public final class ItemGradeResolver {

    public record Entry(CultivationGrade.Domain domain, CultivationGrade grade) {
        public Entry {
            // ALL and MERIT_ARTIFACT are rejected because an entry must name one concrete item
            // domain; merit grades are stored under ARTIFACT instead.
            if (domain == null || domain == CultivationGrade.Domain.ALL
                    || domain == CultivationGrade.Domain.MERIT_ARTIFACT
                    || grade == null || !grade.appliesTo(domain)) {
                throw new IllegalArgumentException("Invalid item grade: " + domain + "/" + grade);
            }
        }

        /**
         * Ranking depends on the domain, so the same grade may rank differently under ARTIFACT and
         * ITEM.
         */
        public int rank() {
            return grade.rank(domain);
        }
    }

    /**
     * Indexed by domain ordinal, then grade ordinal; cells for unfilled domains or grades that do
     * not apply stay null, which is how entry reports an invalid pair.
     */
    private static final Entry[][] ENTRIES = new Entry[CultivationGrade.Domain.values().length]
            [CultivationGrade.values().length];
    /**
     * Optional lets a "no grade" result be cached, since ConcurrentHashMap cannot hold null
     * values. The key is the Item alone, so only rules that ignore the stack may feed this cache.
     */
    private static final Map<Item, Optional<Entry>> FIXED = new ConcurrentHashMap<>();
    /**
     * Cached once so index lookups such as TIERS[disk.tier] do not copy the values array each
     * call.
     */
    private static final ItemTier[] TIERS = ItemTier.values();

    static {
        // Only these four domains get entries, matching the domains the Entry constructor accepts.
        for (CultivationGrade.Domain domain : new CultivationGrade.Domain[]{CultivationGrade.Domain.ARTIFACT,
                CultivationGrade.Domain.TECHNIQUE, CultivationGrade.Domain.SPELL,
                CultivationGrade.Domain.ITEM}) {
            for (CultivationGrade grade : CultivationGrade.values()) {
                if (grade.appliesTo(domain)) {
                    ENTRIES[domain.ordinal()][grade.ordinal()] = new Entry(domain, grade);
                }
            }
        }
    }

    private ItemGradeResolver() {
    }

    /**
     * Returns the typed grade for this stack, or null when the stack/item has no registered grade.
     */
    @Nullable
    public static Entry resolve(@Nullable ItemStack stack) {
        // Empty stacks are treated as ungraded even when their item has a grade.
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        Item item = stack.m_41720_();
        // 0. Item-owned declaration wins before subclass ownership.
        if (item instanceof GradedItem graded) {
            return entry(graded.itemGradeDomain(), graded.itemGrade(stack));
        }
        // 1. Runtime aging grade (CultivationFruitItem.tierForYears — recomputed live).
        if (item instanceof CultivationFruitItem) {
            // Not cached, because the grade follows the stored years and can change on the same
            // stack.
            return legacy(CultivationGrade.Domain.ITEM,
                    CultivationFruitItem.tierForYears(CultivationFruitItem.getYears(stack)));
        }
        // 2. Artifacts resolve their grade per stack.
        if (item instanceof TreasureEquipment eq) {
            return entry(CultivationGrade.Domain.ARTIFACT, eq.equipmentGrade(stack));
        }
        if (item instanceof MoyuanArmorItem armor) {
            return entry(CultivationGrade.Domain.ARTIFACT, armor.equipmentGrade(stack));
        }
        // A grade stored on the stack overrides any fixed grade its item would get below.
        if (ArtifactGradeData.hasExplicitGrade(stack)) {
            return entry(CultivationGrade.Domain.ARTIFACT, ArtifactGradeData.grade(stack));
        }
        // Reached only after every stack-dependent rule has failed, so caching by item cannot hide
        // a per-stack grade.
        return FIXED.computeIfAbsent(item, ItemGradeResolver::fixed).orElse(null);
    }

    @Nullable
    private static Entry entry(CultivationGrade.Domain domain, @Nullable CultivationGrade grade) {
        if (grade == null || domain == null) {
            return null;
        }
        // A merit grade is redirected to the ARTIFACT entry; a non-merit grade under
        // MERIT_ARTIFACT resolves to nothing.
        if (domain == CultivationGrade.Domain.MERIT_ARTIFACT) {
            return grade.isMerit() ? entry(CultivationGrade.Domain.ARTIFACT, grade) : null;
        }
        return ENTRIES[domain.ordinal()][grade.ordinal()];
    }

    @Nullable
    private static Entry legacy(CultivationGrade.Domain domain, @Nullable ItemTier tier) {
        // A null tier yields null, so items without a tier simply have no grade.
        return tier == null ? null : entry(domain, CultivationGrade.legacy(tier));
    }

    private static Entry bloodGrade(int sourceRank) {
        CultivationGrade.Domain domain = CultivationGrade.Domain.ITEM;
        CultivationGrade grade;
        // Blood essence maps source rank 0, 1 and 2 to MORTAL, HIGH and IMMORTAL. Any other rank
        // throws, and because this runs inside computeIfAbsent, resolve rethrows it and nothing is
        // cached for that item.
        switch (sourceRank) {
            case 0 -> grade = CultivationGrade.MORTAL;
            case 1 -> grade = CultivationGrade.HIGH;
            case 2 -> grade = CultivationGrade.IMMORTAL;
            default -> throw new IllegalArgumentException("Unknown essence source " + sourceRank);
        }
        return entry(domain, grade);
    }

    private static Optional<Entry> fixed(Item item) {
        return Optional.ofNullable(fixedEntry(item));
    }

    @Nullable
    private static Entry fixedEntry(Item item) {
        // Checks run in this order and the first matching type wins, so an item that is several of
        // these types gets the earliest one's grade.
        if (item instanceof SpellBookItem book) return entry(CultivationGrade.Domain.SPELL, book.spell().grade());
        if (item instanceof TechniqueBookItem book) return entry(CultivationGrade.Domain.TECHNIQUE, book.technique().grade());
        if (item instanceof AccessoryEquipment eq) return legacy(CultivationGrade.Domain.ARTIFACT, eq.equipmentTier());
        if (item instanceof SetArmorItem armor) return legacy(CultivationGrade.Domain.ARTIFACT, armor.equipmentTier());
        if (item instanceof LegacySetArmorItem armor) return legacy(CultivationGrade.Domain.ARTIFACT, armor.equipmentTier());
        if (item instanceof TiankuArmorItem armor) return legacy(CultivationGrade.Domain.ARTIFACT, armor.equipmentTier());
        if (item instanceof RealmTokenItem) return legacy(CultivationGrade.Domain.ITEM, RealmTokenItem.DISPLAY_TIER);
        if (item instanceof FormationInscriptionKnifeItem) return legacy(CultivationGrade.Domain.ITEM, FormationInscriptionKnifeItem.DISPLAY_TIER);
        if (item instanceof DivinationCompassItem) return legacy(CultivationGrade.Domain.ITEM, DivinationCompassItem.DISPLAY_TIER);
        // The pill's tier is converted to ItemTier by position, so its ordinal must be a valid
        // index into TIERS.
        if (item instanceof TieredPill pill) return legacy(CultivationGrade.Domain.ITEM, TIERS[pill.tier().ordinal()]);
        if (item instanceof SpiritStoneItem stone) return legacy(CultivationGrade.Domain.ITEM, stone.tier());
        if (item instanceof StorageBagItem bag) return legacy(CultivationGrade.Domain.ITEM, bag.tier());
        if (item instanceof DemonMaterialItem material) return legacy(CultivationGrade.Domain.ITEM, material.displayTier());
        if (item instanceof QingqiuTailItem tail) return legacy(CultivationGrade.Domain.ITEM, tail.tier());
        if (item instanceof TalismanBrushItem brush) return legacy(CultivationGrade.Domain.ITEM, brush.tier());
        if (item instanceof BeastBloodEssenceItem blood) return bloodGrade(BloodEssenceRules.rank(blood.tier()));
        if (item instanceof HumanBloodEssenceItem human) return bloodGrade(human.rank());
        if (item instanceof StorageDiskItem disk) return legacy(CultivationGrade.Domain.ITEM, TIERS[disk.tier]);
        if (item instanceof BlockItem block) {
            if (block.m_40614_() instanceof SiegeBlock siege) {
                // Non-spirit siege blocks return null here directly and never reach the array-tier
                // or ore checks below.
                return siege.kind.spirit ? legacy(CultivationGrade.Domain.ITEM, TIERS[siege.tier]) : null;
            }
            if (block.m_40614_() instanceof TechBlock tech) {
                // Only these four machine kinds carry a grade; other tech blocks stop here with
                // none.
                return switch (tech.kind) {
                    case RESERVOIR, MECHANISM, FURNACE, FABRICATOR ->
                            legacy(CultivationGrade.Domain.ITEM, TIERS[tech.tier]);
                    default -> null;
                };
            }
            ItemTier tier = ArrayItemTiers.tierOf(item);
            if (tier != null) {
                return legacy(CultivationGrade.Domain.ITEM, tier);
            }
            // Ore blocks match by registry path in this mod's namespace: for a tier with id X,
            // both "X_spirit_stone_ore" and "deepslate_X_spirit_stone_ore" map to tier X.
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && "teldavo_cultivation".equals(id.m_135827_())) {
                for (ItemTier ore : TIERS) {
                    String name = ore.id() + "_spirit_stone_ore";
                    if (id.m_135815_().equals(name) || id.m_135815_().equals("deepslate_" + name)) {
                        return legacy(CultivationGrade.Domain.ITEM, ore);
                    }
                }
            }
        }
        // Anything unmatched, including block items that passed the checks above, falls back to
        // the artifact upgrade registry; a null tier there leaves the item ungraded, and that
        // empty result is cached.
        return legacy(CultivationGrade.Domain.ARTIFACT, ArtifactUpgradeRegistry.tierOf(item));
    }

}
