package com.teldavo.cultivation.item;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The sect token: the credential of a sect member, linked to the sect's formation core plate
 * (position and dimension). A linked token names its sect site and may name its holder; only
 * that holder can use it (an unnamed token serves anyone who carries it). A temporary token is a
 * visitor's pass. A pending origin token waits for its sect's core to exist and names only the
 * sect id.
 */
public class SectTokenItem extends Item {
    public static final String TAG = "SectToken";
    public static final String TAG_CORE = "Core";
    public static final String TAG_DIMENSION = "Dimension";
    public static final String TAG_NAME = "Name";
    public static final String TAG_HOLDER = "Holder";
    public static final String TAG_TEMPORARY = "Temporary";
    public static final String TAG_PENDING_SECT = "PendingSect";

    public SectTokenItem(Item.Properties properties) {
        super(properties);
    }

    /** The registry id of the sect token item. */
    public static String sectTokenRegistryId() {
        return TeldavoCultivationMod.MODID + ":sect_token";
    }

    private static ItemStack newToken(int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(TeldavoCultivationMod.MODID, "sect_token"));
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, Math.max(1, count));
    }

    /**
     * getName: a linked token names its sect and its holder, each shown from its stored token (key {@code .linked},
     * chosen); an office token's key is its office's.
     */
    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        CompoundTag tag = data(stack);
        if (tag == null || !tag.m_128441_(TAG_NAME)) return super.m_7626_(stack);
        return net.minecraft.network.chat.Component.m_237110_(com.teldavo.cultivation.cultivation.sect.SectOfficeToken275.credential(stack)
                        ? com.teldavo.cultivation.cultivation.sect.SectOfficeToken275.nameKey(stack) : m_5671_(stack) + ".linked",
                com.teldavo.cultivation.cultivation.sect.StoredNameResolver.displayArguments(
                        tag.m_128461_(TAG_NAME), tag.m_128461_(TAG_HOLDER)));
    }

    /** {@code count} tokens linked to the core, with the site name, holder ("" = anyone) and temporary flag. */
    public static ItemStack createLinked(Level level, BlockPos core, String name, @Nullable String holder,
                                         boolean temporary, int count) {
        ItemStack stack = newToken(count);
        if (!stack.m_41619_()) linkToCore(stack, level, core, name, holder, temporary);
        return stack;
    }

    /** Links an existing token stack to the core (replacing any earlier link or pending sect). */
    public static void linkToCore(ItemStack stack, Level level, BlockPos core, String name, @Nullable String holder,
                                  boolean temporary) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_(TAG_CORE, core.m_121878_());
        tag.m_128359_(TAG_DIMENSION, level.m_46472_().m_135782_().toString());
        tag.m_128359_(TAG_NAME, name == null ? "" : name);
        tag.m_128359_(TAG_HOLDER, holder == null ? "" : holder);
        tag.m_128379_(TAG_TEMPORARY, temporary);
        stack.m_41784_().m_128365_(TAG, tag);
    }

    /** A token for a sect whose core is not known yet; it only names the sect. */
    public static ItemStack createPendingOriginToken(String sectId) {
        ItemStack stack = newToken(1);
        if (!stack.m_41619_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(TAG_PENDING_SECT, sectId == null ? "" : sectId);
            stack.m_41784_().m_128365_(TAG, tag);
        }
        return stack;
    }

    @Nullable
    private static CompoundTag data(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof SectTokenItem)) return null;
        CompoundTag root = stack.m_41783_();
        return root != null && root.m_128441_(TAG) ? root.m_128469_(TAG) : null;
    }

    public static boolean isPendingOriginToken(ItemStack stack, String sectId) {
        CompoundTag tag = data(stack);
        return tag != null && tag.m_128441_(TAG_PENDING_SECT) && tag.m_128461_(TAG_PENDING_SECT).equals(sectId);
    }

    public static boolean isTemporaryLinked(ItemStack stack) {
        CompoundTag tag = data(stack);
        return tag != null && tag.m_128441_(TAG_CORE) && tag.m_128471_(TAG_TEMPORARY);
    }

    /** Whether the token is linked to this core in this level's dimension. */
    public static boolean isLinkedToCore(ItemStack stack, Level level, BlockPos core) {
        CompoundTag tag = data(stack);
        return tag != null && level != null && core != null && tag.m_128441_(TAG_CORE)
                && tag.m_128454_(TAG_CORE) == core.m_121878_()
                && tag.m_128461_(TAG_DIMENSION).equals(level.m_46472_().m_135782_().toString());
    }

    /** The name a token's holder field is compared with. */
    private static String holderName(Entity entity) {
        if (entity instanceof Player player) return player.m_36316_().getName();
        if (entity instanceof WanderingCultivatorEntity npc) return npc.getCultivatorNameStorage();
        return entity.m_20148_().toString();
    }

    /** A token with no holder serves anyone; a named one only its holder. */
    public static boolean isUsableBy(ItemStack stack, @Nullable Entity entity) {
        CompoundTag tag = data(stack);
        if (tag == null || entity == null) return false;
        String holder = tag.m_128461_(TAG_HOLDER);
        return holder.isEmpty() || holder.equals(holderName(entity));
    }

    /** The token opens this core's formation to this bearer; an office token only in its holder's current office term. */
    public static boolean grantsPassageToCore(ItemStack stack, @Nullable Entity bearer, Level level, BlockPos core) {
        if (!isLinkedToCore(stack, level, core) || !isUsableBy(stack, bearer)) return false;
        if (level instanceof net.minecraft.server.level.ServerLevel home
                && !com.teldavo.cultivation.cultivation.sect.SectOfficeToken275.valid(stack, bearer, home)) return false;
        // A generated sect's permanent named token serves its holder only while the holder is on the sect's roll.
        com.teldavo.cultivation.cultivation.sect.SectSavedData.SectRecord sect = isTemporaryLinked(stack) || data(stack).m_128461_(TAG_HOLDER).isEmpty()
                || !(level instanceof net.minecraft.server.level.ServerLevel server) ? null
                : com.teldavo.cultivation.cultivation.sect.SectSavedData.get(server).findGeneratedSectByCore(server, core);
        return sect == null || com.teldavo.cultivation.cultivation.sect.SectSavedData.get((net.minecraft.server.level.ServerLevel) level)
                .isRegisteredMemberOfSect(sect.id, bearer);
    }

    /**
     * Whether the player carries a token that grants passage to this core: in the inventory, the
     * equipment slots or on the cursor (answered at once), else one level inside a carried storage
     * bag or item-handler container (that answer is cached, {@link SectTokenAccessCache}).
     */
    public static boolean playerHasTokenForCore(@Nullable Player player, Level level, BlockPos core) {
        if (player == null) return false;
        java.util.List<ItemStack> carried = new java.util.ArrayList<>();
        Container inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) carried.add(inventory.m_8020_(i));
        com.teldavo.cultivation.cultivation.CultivationCapability.get(player).ifPresent(data -> {
            for (int i = 0; i < com.teldavo.cultivation.cultivation.CultivationData.equipmentSlotCount(); i++) {
                carried.add(data.getEquipmentSlot(i));
            }
        });
        if (player.f_36096_ != null) carried.add(player.f_36096_.m_142621_());
        for (ItemStack stack : carried) {
            if (grantsPassageToCore(stack, player, level, core)) return true;
        }
        Boolean cached = SectTokenAccessCache.lookup(player, level, core);
        if (cached != null) return cached;
        boolean nested = false;
        for (ItemStack stack : carried) {
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof StorageBagItem bag) {
                Container contents = StorageBagItem.loadContainer(stack, bag.tier());
                for (int i = 0; i < contents.m_6643_() && !nested; i++) nested = grantsPassageToCore(contents.m_8020_(i), player, level, core);
            } else {
                net.minecraftforge.items.IItemHandler handler = stack.getCapability(
                        net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
                for (int i = 0; handler != null && i < handler.getSlots() && !nested; i++) {
                    nested = grantsPassageToCore(handler.getStackInSlot(i), player, level, core);
                }
            }
            if (nested) break;
        }
        SectTokenAccessCache.store(player, level, core, nested);
        return nested;
    }

    /** The same check, answered at once for a query packet. */
    public static boolean playerHasTokenForCoreNow(@Nullable Player player, Level level, BlockPos core) {
        return playerHasTokenForCore(player, level, core);
    }

    /** Players: their inventory; other living entities: the items in their hands. */
    public static boolean entityHasTokenForCore(@Nullable Entity entity, Level level, BlockPos core) {
        if (entity instanceof Player player) return playerHasTokenForCore(player, level, core);
        if (entity instanceof LivingEntity living) {
            return grantsPassageToCore(living.m_21205_(), living, level, core)
                    || grantsPassageToCore(living.m_21206_(), living, level, core);
        }
        return false;
    }

    // ---- guide ---------------------------------------------------------------------------------

    /** How long a token's guide lasts after a right-click, in ticks. */
    static final int GUIDE_TICKS = 200;

    /** A player's active guide: where it points and the game time it ends at. */
    private record Guide(String dimension, BlockPos target, long expiresAt) {
    }

    /** The server-side guides by player id. */
    private static final java.util.Map<java.util.UUID, Guide> GUIDES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Right-clicking a linked token its holder may use starts a guide toward its sect: the centre
     * of the generated sect the token's core belongs to (the core itself when no sect is known).
     */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag tag = data(stack);
        if (tag == null || !tag.m_128441_(TAG_CORE) || !isUsableBy(stack, player)
                || !tag.m_128461_(TAG_DIMENSION).equals(level.m_46472_().m_135782_().toString())) {
            return net.minecraft.world.InteractionResultHolder.m_19098_(stack);
        }
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            BlockPos target = resolveGuideTarget(serverLevel, BlockPos.m_122022_(tag.m_128454_(TAG_CORE)));
            GUIDES.put(player.m_20148_(), new Guide(level.m_46472_().m_135782_().toString(), target,
                    level.m_46467_() + GUIDE_TICKS));
            // The player's client draws the guide line toward the target.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new com.teldavo.cultivation.network.SectTokenGuidePacket(target, GUIDE_TICKS));
            }
        }
        return net.minecraft.world.InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /** The centre of the generated sect whose core is at the position, or the core itself. */
    static BlockPos resolveGuideTarget(net.minecraft.server.level.ServerLevel level, BlockPos core) {
        com.teldavo.cultivation.cultivation.sect.SectSavedData.SectRecord record =
                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).findGeneratedSectByCore(level, core);
        return record != null && record.center != null ? record.center : core;
    }

    /** Game tests: where a token linked to the core guides. */
    public static BlockPos resolveGuideTargetForGameTest(net.minecraft.server.level.ServerLevel level, BlockPos core) {
        return resolveGuideTarget(level, core);
    }

    /** The whole-block distance from the player to the target's centre, as the guide shows it. */
    static int guideDistanceBlocks(Player player, BlockPos target) {
        return (int) Math.round(player.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82512_(target)));
    }

    /** Game tests: the guide's shown distance. */
    public static int guideDistanceBlocksForGameTest(net.minecraft.server.level.ServerPlayer player, BlockPos target) {
        return guideDistanceBlocks(player, target);
    }

    /** Game tests: whether the player has a guide toward the target that has not run out. */
    public static boolean hasActiveGuideForGameTest(net.minecraft.server.level.ServerPlayer player, BlockPos target) {
        Guide guide = GUIDES.get(player.m_20148_());
        return guide != null && guide.target().equals(target)
                && guide.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())
                && player.m_9236_().m_46467_() < guide.expiresAt();
    }
}
