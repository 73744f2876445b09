/*
 * Turns a player's own soldier entity into an inventory item that carries the soldier's saved
 * state, and rebuilds a soldier from such an item. `retrieve` checks the player and soldier, picks
 * a single token stack that matches the soldier's realm and winged flag, and writes the entity
 * data under the `BODY` key. It removes the entity only after the item has gone into the
 * inventory. `prepare` does the reverse: it reloads a stored body that passes its checks, or sets
 * up a fresh soldier, and then saves a cleaned single copy of the item on the soldier under
 * `TOKEN`, so a later retrieve gives back the same item.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BingyongRecall {
    /**
     * `BODY` keys the soldier's data on the item's tag, and `TOKEN` keys the item copy on the
     * entity's persistent data. `retrieve` and `prepare` both depend on these keys.
     */
    private static final String BODY = "BingyongBody100";
    private static final String TOKEN = "BingyongToken100";

    private BingyongRecall() {}

    public static void retrieve(ServerPlayer player, BingyongEntity soldier) {
        // Fails silently unless the player is alive, not spectating, sneaking, in the same level
        // and within 6 blocks (36 is the squared distance).
        if (!player.isAlive() || player.isSpectator() || !player.isShiftKeyDown()
                || !soldier.isAlive() || soldier.isRemoved() || player.level() != soldier.level()
                || player.distanceToSqr(soldier) > 36.0D) return;
        if (soldier.isCaveGuard() || !player.getUUID().equals(soldier.ownerUuid())) {
            tell(player, "not_owner");
            return;
        }
        if (soldier.isPassenger() || soldier.isVehicle() || soldier.isLeashed()) {
            tell(player, "occupied");
            return;
        }
        // Reuses the item that `prepare` saved. If that item is missing or no longer matches realm
        // and winged, the first registered item that matches is used instead.
        ItemStack tokenStack = ItemStack.of(soldier.getPersistentData().getCompound(TOKEN));
        if (!(tokenStack.getItem() instanceof BingyongItem token)
                || token.realm() != soldier.getRealm() || token.winged() != soldier.winged()) {
            tokenStack = ModItems.BINGYONG_ITEMS.stream().map(item -> item.get())
                    .filter(item -> item instanceof BingyongItem bingyong
                            && bingyong.realm() == soldier.getRealm()
                            && bingyong.winged() == soldier.winged())
                    .findFirst().map(ItemStack::new).orElse(ItemStack.EMPTY);
        }
        // When no registered item matches, nothing happens and no message is shown.
        if (tokenStack.isEmpty()) return;
        tokenStack.setCount(1);
        CompoundTag data = new CompoundTag();
        data.putInt("Schema", 1);
        // `Health`, `SoldierRealm` and the guard flags in this data are what `prepare` checks
        // later.
        data.put("Entity", soldier.saveWithoutId(new CompoundTag()));
        data.putInt("AttackCooldown", soldier.recallAttackCooldown());
        tokenStack.getOrCreateTag().put(BODY, data);
        // The soldier is discarded only after the item is in the inventory. With a full inventory
        // the soldier stays in the world.
        if (!player.getInventory().add(tokenStack)) {
            tell(player, "full");
            return;
        }
        soldier.discard();
        player.inventoryMenu.broadcastChanges();
        tell(player, "success");
    }

    /**
     * `stored` must hold a `BingyongItem`, otherwise the cast throws. Returns false, with the
     * soldier left unloaded, when the stored body fails validation.
     */
    public static boolean prepare(BingyongEntity soldier, LivingEntity owner,
                                   ItemStack stored, Vec3 launchPosition) {
        BingyongItem item = (BingyongItem) stored.getItem();
        if (stored.hasTag() && stored.getTag().contains(BODY)) {
            CompoundTag data = stored.getTag().getCompound(BODY);
            CompoundTag body = data.getCompound("Entity").copy();
            if (data.getInt("Schema") != 1 || !body.contains("Health", Tag.TAG_ANY_NUMERIC)
                    || body.getFloat("Health") <= 0.0F
                    || body.getInt("SoldierRealm") != item.realm().ordinal()
                    || body.getBoolean("RuinGuard") || body.getBoolean("CaveGuard")) return false;
            // Without the UUID the loaded soldier keeps its own UUID. Riders and leash are dropped
            // so that no links from the saved entity come back.
            body.remove("UUID");
            body.remove("Passengers");
            body.remove("Leash");
            soldier.load(body);
            soldier.resumeAfterRecall(owner, launchPosition, data.getInt("AttackCooldown"));
        } else {
            soldier.configure(owner, item.realm());
        }
        // The saved copy has the body and the launch and drop-owner keys removed, so the item
        // returned later starts clean.
        ItemStack original = stored.copy();
        original.setCount(1);
        if (original.hasTag()) {
            original.getTag().remove(BODY);
            original.getTag().remove("BingyongDropOwner");
            original.getTag().remove("BingyongLaunch");
        }
        soldier.getPersistentData().put(TOKEN, original.save(new CompoundTag()));
        return true;
    }

    private static void tell(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable("bingyong.recall." + key), true);
    }
}
