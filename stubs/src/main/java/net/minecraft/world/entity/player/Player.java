// Stand-in for Minecraft's Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(new EntityType<Player>(), level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getScoreboardName: a player's scores are kept under the profile name. */
    @Override
    public String m_6302_() {
        return profile.getName();
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }

    private final Inventory inventory = new Inventory(this);

    /**
     * inventoryMenu: the player's own inventory menu (menu id 0), which stays valid and moves
     * nothing on shift-click.
     */
    public final net.minecraft.world.inventory.AbstractContainerMenu f_36095_ =
            new net.minecraft.world.inventory.AbstractContainerMenu(null, 0) {
                @Override
                public net.minecraft.world.item.ItemStack m_7648_(Player player, int index) {
                    return net.minecraft.world.item.ItemStack.f_41583_;
                }

                @Override
                public boolean m_6875_(Player player) {
                    return true;
                }
            };

    /** containerMenu: the menu the player has open; the inventory menu when no other is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_ = f_36095_;

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    private final Abilities abilities = new Abilities();

    private final net.minecraft.world.item.ItemCooldowns cooldowns =
            new net.minecraft.world.item.ItemCooldowns(() -> m_9236_() == null ? 0L : m_9236_().m_46467_());

    /** getCooldowns */
    public net.minecraft.world.item.ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** drop: throws the stack into the level in front of the player; the item entity, or null for an empty stack. */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity entity = new net.minecraft.world.entity.item.ItemEntity(m_9236_(),
                m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        m_9236_().m_7967_(entity);
        return entity;
    }

    /** canHarmPlayer(other): whether this player may hurt the other (no teams forbid it here) */
    public boolean m_7099_(Player other) {
        return true;
    }

    /** onUpdateAbilities: sends the abilities to the client (nothing to send here). */
    public void m_6885_() {
    }

    /** isCreative: creative players may build instantly. */
    public boolean m_7500_() {
        return m_150110_().f_35937_;
    }

    /** closeContainer: the open menu is told it was closed and the player's own inventory menu is open again */
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    /** getFoodData */
    public net.minecraft.world.food.FoodData m_36324_() {
        return foodData;
    }
}
