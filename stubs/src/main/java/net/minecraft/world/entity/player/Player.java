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
        // A player walks at 0.1, as the game's player attributes give it.
        m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22100_(0.1D);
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
        if (this instanceof net.minecraft.server.level.ServerPlayer && f_36096_ != f_36095_) {
            // As the game's server player: Forge hears the menu close first.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, f_36096_));
        }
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
            // Forge hears the opened menu, as the game's server player posts it.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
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

    // ---- Movement: the player moves by its motion each tick on the side that controls it, as the game's travel does. ----
    /**
     * Host: whether this player's own tick moves it (the game moves a player on the side that controls it): the
     * launcher's player while no client plays it. The client's local player is moved by the client's tick.
     */
    public boolean movesItself;

    /** aiStep: a player that moves itself moves after the living step. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (movesItself && !m_213877_() && !m_20159_()) {
            aiStepMove(false);
        }
    }

    /**
     * The movement part of the game's aiStep: a jump from the ground when asked, then travel with the movement input
     * (sideways and forward, each cut by 0.98) at the movement speed.
     */
    public void aiStepMove(boolean jump) {
        if (jump && m_20096_() && !m_20069_()) {
            m_6135_();
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        m_7910_((float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_));
        m_7023_(new net.minecraft.world.phys.Vec3(f_20900_, f_20901_, f_20902_));
    }

    /** jumpFromGround: the jump's lift (0.42, more with Jump Boost), a sprint's push forward, then Forge's LivingJumpEvent. */
    protected void m_6135_() {
        double lift = 0.42D;
        net.minecraft.world.effect.MobEffectInstance boost = m_21124_(net.minecraft.world.effect.MobEffects.f_19603_);
        if (boost != null) {
            lift += 0.1D * (boost.m_19564_() + 1);
        }
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_20334_(v.f_82479_, lift, v.f_82481_);
        if (m_20142_()) {
            double yaw = Math.toRadians(m_146908_());
            m_20256_(m_20184_().m_82520_(-Math.sin(yaw) * 0.2D, 0.0D, Math.cos(yaw) * 0.2D));
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    /**
     * travel: in water the input pushes at 0.02 (times Forge's swim speed), the motion keeps 0.8 of itself (0.9
     * sprinting) and sinks by a sixteenth of gravity; elsewhere the input pushes at the speed scaled by the ground's
     * friction (0.02 in the air), the body moves, gravity (0.08, 0.01 falling with Slow Falling; Levitation lifts
     * instead) pulls, the fall keeps 0.98 and the sideways motion 0.91 (times the ground's 0.6 on the ground). A flying
     * player keeps 0.6 of its rise and falls no distance.
     */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) {
        boolean flying = m_150110_().f_35935_ && !m_20159_();
        double rise = m_20184_().f_82480_;
        double gravity = 0.08D;
        if (rise <= 0.0D && m_21023_(net.minecraft.world.effect.MobEffects.f_19591_)) {
            gravity = 0.01D;
            f_19789_ = 0.0F;
        }
        if (m_20069_() && !flying) {
            double swim = m_21051_(net.minecraftforge.common.ForgeMod.SWIM_SPEED.get()).m_22135_();
            m_19920_((float) (0.02D * swim), input);
            m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
            net.minecraft.world.phys.Vec3 v = m_20184_();
            double drag = m_20142_() ? 0.9D : 0.8D;
            double y = v.f_82480_ * 0.8D - (m_20068_() || m_20142_() ? 0.0D : gravity / 16.0D);
            m_20334_(v.f_82479_ * drag, y, v.f_82481_ * drag);
        } else {
            float ground = 0.6F;
            float friction = m_20096_() ? ground * 0.91F : 0.91F;
            float push = m_20096_() ? m_6113_() * (0.21600002F / (ground * ground * ground)) : (m_20142_() ? 0.026F : 0.02F);
            if (flying) {
                push = (float) (m_150110_().m_35942_() * (m_20142_() ? 2.0D : 1.0D));
            }
            m_19920_(push, input);
            m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
            net.minecraft.world.phys.Vec3 v = m_20184_();
            double y = v.f_82480_;
            net.minecraft.world.effect.MobEffectInstance levitation = m_21124_(net.minecraft.world.effect.MobEffects.f_19620_);
            if (levitation != null) {
                y += (0.05D * (levitation.m_19564_() + 1) - y) * 0.2D;
            } else if (!m_20068_()) {
                y -= gravity;
            }
            m_20334_(v.f_82479_ * friction, y * 0.98D, v.f_82481_ * friction);
        }
        if (flying) {
            net.minecraft.world.phys.Vec3 v = m_20184_();
            m_20334_(v.f_82479_, rise * 0.6D, v.f_82481_);
            f_19789_ = 0.0F;
        }
    }
}
