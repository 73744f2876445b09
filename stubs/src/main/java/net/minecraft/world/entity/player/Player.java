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

    /** addAdditionalSaveData: also the inventory ("Inventory") */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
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
        // As Forge does: the toss is posted first, and a cancelled toss spawns nothing.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(entity, this))) {
            return null;
        }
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
        containerMenu = f_36095_;
    }

    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    /** getFoodData */
    public net.minecraft.world.food.FoodData m_36324_() {
        return foodData;
    }

    /** Forge PERSISTED_NBT_TAG: the key, inside getPersistentData, of the data kept across death */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress: 0..1 toward the next level */
    public float f_36080_;
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();
    private final java.util.Set<PlayerModelPart> hiddenModelParts = java.util.EnumSet.noneOf(PlayerModelPart.class);

    /** mayBuild: the abilities allow building */
    public boolean m_36326_() {
        return m_150110_().f_35938_;
    }

    /** mayUseItemAt(pos, face, stack): the player may change the block there */
    public boolean m_36204_(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) {
        return m_36326_();
    }

    /** stopFallFlying: the stand-in has no elytra flight */
    public void m_36321_() {
    }

    /** getEnderChestInventory */
    public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    /** addItem: into the inventory; false when it did not all fit */
    public boolean m_36356_(net.minecraft.world.item.ItemStack stack) {
        return m_150109_().m_36054_(stack);
    }

    /** interactOn(entity, hand): a mob answers through its interaction; other entities pass */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity entity, net.minecraft.world.InteractionHand hand) {
        if (entity instanceof net.minecraft.world.entity.Mob mob) {
            return mob.m_6071_(this, hand);
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** isModelPartShown: every part shows unless hidden */
    public boolean m_36170_(PlayerModelPart part) {
        return !hiddenModelParts.contains(part);
    }

    /** Forge getEntityReach: how far the player reaches entities (3 blocks, 6 in creative) */
    public double getEntityReach() {
        return m_7500_() ? 6.0D : 3.0D;
    }

    /** Forge getBlockReach: how far the player reaches blocks (4.5 blocks, 5 in creative) */
    public double getBlockReach() {
        return m_7500_() ? 5.0D : 4.5D;
    }

    // ---- Readable names (newer parts call these; each does what its SRG member does). ----
    /** inventoryMenu (readable name): the same menu as f_36095_ */
    public final net.minecraft.world.inventory.AbstractContainerMenu inventoryMenu = f_36095_;
    /** containerMenu (readable name): the open menu, as f_36096_ (kept equal by the host when it opens menus) */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = f_36095_;

    public GameProfile getGameProfile() { return m_36316_(); }
    public Inventory getInventory() { return m_150109_(); }
    public Abilities getAbilities() { return m_150110_(); }
    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return m_36335_(); }
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) { return m_36176_(stack, includeThrowerName); }
    public boolean isCreative() { return m_7500_(); }
    public void closeContainer() { m_6915_(); }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    public net.minecraft.world.food.FoodData getFoodData() { return m_36324_(); }
    public boolean addItem(net.minecraft.world.item.ItemStack stack) { return m_36356_(stack); }
    public boolean mayBuild() { return m_36326_(); }

    /** canEat(alwaysEdible): always-edible food, or the player is hungry (food level below 20) */
    public boolean m_36391_(boolean alwaysEdible) {
        return alwaysEdible || m_36324_().m_38702_() < 20;
    }

    private int menuCounter;

    /** openMenu: the provider's menu becomes the open menu; the menu id, or empty when the provider made none */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        menuCounter = menuCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(menuCounter, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        containerMenu = menu;
        if (this instanceof net.minecraft.server.level.ServerPlayer) {
            // With a client in this process, the open-screen packet reaches it (no extra data).
            host.HostClient.openMenu(menu, new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer()), provider.m_5446_());
        }
        return java.util.OptionalInt.of(menuCounter);
    }

    /** isScoping: looking through a spyglass (the stand-in never does) */
    public boolean m_150108_() {
        return false;
    }

    /** isLocalPlayer: the player this client controls (only the client's own player says yes) */
    public boolean m_7578_() {
        return false;
    }

    /** a swimming-like pose in which hand-held things are not shown docked (the stand-in player is never in it) */
    public boolean m_6067_() {
        return false;
    }

    /** attack: a melee hit on the target with this player's attack damage (Forge's attack event may cancel it). */
    public void m_5706_(net.minecraft.world.entity.Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) {
            return;
        }
        target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_));
    }

    /** getItemInHand: a player's main hand is the selected hotbar slot of its inventory, its off hand the off-hand slot */
    @Override
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.m_8020_(inventory.f_35977_) : inventory.f_35976_.get(0);
    }

    /** setItemInHand: into the selected hotbar slot (main hand) or the off-hand slot */
    @Override
    public void m_21008_(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            inventory.m_6836_(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }
}
