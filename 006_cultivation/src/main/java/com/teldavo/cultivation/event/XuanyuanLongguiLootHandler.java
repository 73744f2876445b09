package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds beast-only drops to the
 * {@link net.minecraft.world.entity.item.ItemEntity ItemEntities}
 * produced by Forge's LivingDropsEvent when a Xuan Yuan Longgui (玄渊龙龟)
 * dies:
 * <ul>
 *   <li>a void crystal, if the turtle was rolled to hold one</li>
 *   <li>spell books the turtle knows at its realm</li>
 *   <li>an abyss pearl from Nascent Soul realm on</li>
 * </ul>
 * Gated by {@code doMobLoot} and committed once per turtle.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuanyuanLongguiLootHandler {
    // Per-roll spawn chance for each beast-exclusive spell book the
    // turtle actually knows.
    public static final float BOOK_CHANCE = 0.1f;
    // Per-roll spawn chance for the abyss pearl.
    public static final float PEARL_CHANCE = 0.08f;

    /**
     * Realms are compared by enum ordinal, so the declaration order of Realm decides which realms
     * qualify.
     */
    public static final Realm PEARL_MIN_REALM = Realm.NASCENT_SOUL;

    // Mixed into the drop seed together with the turtle's UUID and the world time.
    public static final long SEED_NONCE = 0x5C7A11E60D3L;
    // Per-turtle persistent flags for the one-time drop commit and the void crystal roll.
    private static final String COMMITTED = "teldavo_cultivation:longgui_books_committed";
    /**
     * VOID_ROLLED marks that the roll has been made and VOID_HELD stores its result. Both live in
     * the entity's persistent data, so reloading the turtle never rerolls.
     */
    private static final String VOID_ROLLED = "teldavo_cultivation:void_crystal_rolled";
    private static final String VOID_HELD = "teldavo_cultivation:void_crystal_held";

    // Spell books only come from spells the turtle knows at its realm
    // (BeastKnowledgeRules.beastExclusiveSpellsFor).
    private static final Spell[] BOOKS = {
            Spell.TIDAL_BURST,
            Spell.MOUNTAIN_SEAL,
            Spell.JADE_LANCES,
    };

    private XuanyuanLongguiLootHandler() {
    }

    public static boolean holdsVoidCrystal(XuanyuanLongguiEntity turtle) {
        CompoundTag persistent = turtle.getPersistentData();
        // Babies and turtles below SOUL_FORMATION never roll; they only report a stored result.
        // Such a turtle rolls once it reaches SOUL_FORMATION as an adult.
        if (turtle.m_9236_().f_46443_ || turtle.m_6162_()
                || turtle.getRealm().ordinal() < Realm.SOUL_FORMATION.ordinal()) {
            return persistent.m_128471_(VOID_HELD);
        }
        // The roll happens once per turtle. After that, only onLivingDrops changes VOID_HELD,
        // clearing it when the crystal drops.
        if (!persistent.m_128471_(VOID_ROLLED)) {
            persistent.m_128379_(VOID_ROLLED, true);
            persistent.m_128379_(VOID_HELD, turtle.m_217043_().m_188501_() < BreakthroughMaterialLoot.VOID_CRYSTAL.naturalDeathChance());
        }
        return persistent.m_128471_(VOID_HELD);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Runs every 20th tick so the crystal is decided while the turtle is alive, not first at
        // death.
        if (event.getEntity() instanceof XuanyuanLongguiEntity turtle
                && !turtle.m_9236_().f_46443_ && turtle.f_19797_ % 20 == 0) {
            holdsVoidCrystal(turtle);
        }
    }

    // LOWEST so these drops are added after the other drop listeners.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof XuanyuanLongguiEntity turtle)) {
            return;
        }
        if (!(turtle.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!level.m_46469_().m_46207_(GameRules.f_46135_)) {
            return;
        }
        if (turtle.getPersistentData().m_128471_(COMMITTED)) {
            return;
        }
        // The flag is set before any drops are added, so a second drops event for the same turtle
        // adds nothing.
        turtle.getPersistentData().m_128379_(COMMITTED, true);
        if (holdsVoidCrystal(turtle)) {
            event.getDrops().add(new ItemEntity(level, turtle.m_20185_(), turtle.m_20227_(0.5D), turtle.m_20189_(),
                    new ItemStack(ModItems.VOID_CRYSTAL.get())));
            // Cleared so the same crystal cannot drop a second time.
            turtle.getPersistentData().m_128379_(VOID_HELD, false);
        }
        // The seed is the UUID's low bits XOR the game time XOR SEED_NONCE. The same turtle dying
        // at the same game time rolls the same drops.
        RandomSource random = RandomSource.m_216335_(turtle.m_20148_().getLeastSignificantBits()
                ^ level.m_46467_() ^ SEED_NONCE);
        List<ItemStack> drops = WorldNaturalLoot.deathDrops(turtle,
                rollDrops(turtle.m_6162_(), turtle.getRealm(), random));
        for (ItemStack stack : drops) {
            ItemEntity drop = new ItemEntity(level, turtle.m_20185_(), turtle.m_20227_(0.5D), turtle.m_20189_(), stack);
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    // Flat, independent per-spell rolls; only books the turtle currently
    // knows can drop. The abyss pearl is gated at NASCENT_SOUL+.
    public static List<ItemStack> rollDrops(boolean baby, Realm realm, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        // Babies and a null realm produce an empty list.
        if (baby || realm == null) return out;
        for (Spell spell : BOOKS) {
            // Unknown spells are skipped before rolling and consume no random value. This shifts
            // every later roll, including the pearl, in the seeded stream.
            if (!knowsAtRealm(realm, spell)) continue;
            // Each book rolls independently at 10%. A turtle that knows all three drops at least
            // one with chance 1 − 0.9³ ≈ 27.1%.
            if (random.m_188501_() < BOOK_CHANCE) out.add(new ItemStack(ModItems.spellBookItem(spell)));
        }
        // The pearl is rolled after the books, at 8%, and only at PEARL_MIN_REALM or higher.
        if (realm.ordinal() >= PEARL_MIN_REALM.ordinal() && random.m_188501_() < PEARL_CHANCE) {
            out.add(new ItemStack(ModItems.ABYSS_PEARL.get()));
        }
        return out;
    }

    // Single source of truth: BeastKnowledgeRules.
    public static boolean knowsAtRealm(Realm realm, Spell spell) {
        return BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_YUAN, realm)
                .contains(spell);
    }

    // Rolls the drops and passes them through WorldNaturalLoot.newDrops for the given world.
    public static List<ItemStack> rollDrops(boolean baby,
                                            Realm realm,
                                            RandomSource random,
                                            ResourceKey<Level> world) {
        return WorldNaturalLoot.newDrops(world, rollDrops(baby, realm, random));
    }
}
