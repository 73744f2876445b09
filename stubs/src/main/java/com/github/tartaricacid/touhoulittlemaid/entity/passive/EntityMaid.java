// Stand-in for Touhou Little Maid's EntityMaid: a tamable maid that runs one task at a time, can work from a home point and shows chat bubbles.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class EntityMaid extends TamableAnimal {
    /** True while a player has the maid's screen open. */
    public boolean guiOpening;
    private IMaidTask task = TaskManager.getIdleTask();
    private boolean homeModeEnable;
    private boolean inSittingPose;
    private final SchedulePos schedulePos;
    private final ChatBubbleManager chatBubbleManager = new ChatBubbleManager();

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
        this.schedulePos = new SchedulePos(m_20183_());
    }

    /** The maid entity kind (Touhou Little Maid registers it; the stand-in keeps it here). */
    public static final EntityType<EntityMaid> TYPE = new EntityType<>(EntityMaid::new);

    /** A maid of the standard kind in the level (used for client-side proxies). */
    public EntityMaid(Level level) {
        this(TYPE, level);
    }

    private final java.util.Map<com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<?>, Object> taskData =
            new java.util.HashMap<>();

    /** The extra data stored under the key, or null when none was set. */
    @SuppressWarnings("unchecked")
    public <T> T getData(com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<T> key) {
        return (T) taskData.get(key);
    }

    public <T> void setData(com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<T> key, T value) {
        taskData.put(key, value);
    }

    /** addAdditionalSaveData: also the extra data, each under its key's id in MaidTaskDataMaps */
    @Override
    @SuppressWarnings("unchecked")
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        net.minecraft.nbt.CompoundTag maps = new net.minecraft.nbt.CompoundTag();
        taskData.forEach((key, value) -> maps.m_128365_(key.getKey().toString(),
                ((com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<Object>) key).writeSaveData(value)));
        tag.m_128365_("MaidTaskDataMaps", maps);
    }

    /** readAdditionalSaveData: also the extra data whose keys are registered */
    @Override
    @SuppressWarnings("unchecked")
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        net.minecraft.nbt.CompoundTag maps = tag.m_128469_("MaidTaskDataMaps");
        for (String id : maps.m_128431_()) {
            var key = (com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<Object>)
                    com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister.byKey(new net.minecraft.resources.ResourceLocation(id));
            if (key != null) {
                taskData.put(key, key.readSaveData(maps.m_128469_(id)));
            }
        }
    }

    /**
     * mobInteract: a cake given to a maid with no owner makes the giver her owner (one cake used up unless creative); her
     * owner's use, not sneaking, opens her main page; anything else is the mob's.
     */
    @Override
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack held = player.m_21120_(hand);
        boolean client = m_9236_().f_46443_;
        if (m_21805_() == null && held.m_150930_(net.minecraft.world.item.Items.f_42502_)) {
            if (!client) {
                if (!player.m_7500_()) {
                    held.m_41774_(1);
                }
                m_21828_(player);
            }
            return net.minecraft.world.InteractionResult.m_19078_(client);
        }
        if (m_21830_(player) && !player.m_6144_()) {
            if (player instanceof net.minecraft.server.level.ServerPlayer server) {
                net.minecraftforge.network.NetworkHooks.openScreen(server, new net.minecraft.world.SimpleMenuProvider(
                        (id, inventory, opener) -> new com.github.tartaricacid.touhoulittlemaid.inventory.container.maid.MaidMainContainer(id, inventory, m_19879_()),
                        m_5446_()), buf -> buf.writeInt(m_19879_()));
            }
            return net.minecraft.world.InteractionResult.m_19078_(client);
        }
        return super.m_6071_(player, hand);
    }

    /** Stores the data and sends it to watching clients (the stand-in server has none to send to). */
    public <T> void setAndSyncData(com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey<T> key, T value) {
        setData(key, value);
    }

    // Appearance: either a built-in model by id, or a YSM model with its texture and display name.
    private boolean ysmModel;
    private String modelId = "";
    private String ysmModelId = "";
    private String ysmModelTexture = "";
    private net.minecraft.network.chat.Component ysmModelName = net.minecraft.network.chat.Component.m_237119_();

    public boolean isYsmModel() {
        return ysmModel;
    }

    public void setIsYsmModel(boolean ysmModel) {
        this.ysmModel = ysmModel;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getYsmModelId() {
        return ysmModelId;
    }

    public String getYsmModelTexture() {
        return ysmModelTexture;
    }

    public net.minecraft.network.chat.Component getYsmModelName() {
        return ysmModelName;
    }

    public void setYsmModel(String id, String texture, net.minecraft.network.chat.Component name) {
        this.ysmModelId = id;
        this.ysmModelTexture = texture;
        this.ysmModelName = name;
    }

    /** The maid's own backpack slots. */
    private final net.minecraftforge.items.ItemStackHandler backpack = new net.minecraftforge.items.ItemStackHandler(6);

    /** The backpack slots the maid can use now. */
    public net.minecraftforge.items.IItemHandler getAvailableBackpackInv() {
        return backpack;
    }

    /** Whether a picked-up stack may go into a maid's inventory (any non-empty stack). */
    public static boolean canInsertItem(net.minecraft.world.item.ItemStack stack) {
        return !stack.m_41619_();
    }

    /** Plays the pickup sound; the stand-in server plays no sounds. */
    public void tryPlayMaidPickupSound() {
    }

    public IMaidTask getTask() {
        return task;
    }

    public void setTask(IMaidTask task) {
        this.task = task == null ? TaskManager.getIdleTask() : task;
    }

    /** Home mode: the maid stays and works around her schedule's work point. */
    public boolean isHomeModeEnable() {
        return homeModeEnable;
    }

    public void setHomeModeEnable(boolean homeModeEnable) {
        this.homeModeEnable = homeModeEnable;
    }

    public SchedulePos getSchedulePos() {
        return schedulePos;
    }

    public boolean isMaidInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean inSittingPose) {
        this.inSittingPose = inSittingPose;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    /** getBrain: the maid's brain, typed to the maid */
    @Override
    @SuppressWarnings("unchecked")
    public net.minecraft.world.entity.ai.Brain<EntityMaid> m_6274_() {
        return (net.minecraft.world.entity.ai.Brain<EntityMaid>) super.m_6274_();
    }
}
