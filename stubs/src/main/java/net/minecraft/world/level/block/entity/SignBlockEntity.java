// Stand-in for Minecraft's SignBlockEntity: the text on both sides of a sign, and whether it is waxed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getText(front) */
    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    /** setText(text, front): true when it changed */
    public boolean setText(SignText text, boolean front) {
        SignText old = getText(front);
        if (front) frontText = text; else backText = text;
        if (old != text) m_6596_();
        return old != text;
    }

    /** Whether the sign is waxed (players cannot edit it). */
    public boolean isWaxed() {
        return waxed;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("front_text")) frontText = readText(tag.m_128469_("front_text"));
        if (tag.m_128441_("back_text")) backText = readText(tag.m_128469_("back_text"));
        waxed = tag.m_128471_("is_waxed");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("front_text", writeText(frontText));
        tag.m_128365_("back_text", writeText(backText));
        tag.m_128379_("is_waxed", waxed);
    }

    /** One side as saved: its four lines as JSON text, its colour's name and whether it glows. */
    private static CompoundTag writeText(SignText text) {
        net.minecraft.nbt.ListTag messages = new net.minecraft.nbt.ListTag();
        for (int line = 0; line < 4; line++) {
            messages.add(net.minecraft.nbt.StringTag.m_129297_(net.minecraft.network.chat.Component.Serializer.m_130703_(text.getMessage(line, false))));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("messages", messages);
        tag.m_128359_("color", text.getColor().name().toLowerCase(java.util.Locale.ROOT));
        tag.m_128379_("has_glowing_text", text.hasGlowingText());
        return tag;
    }

    /** One side read back from its save (missing lines are empty, an unknown colour is black). */
    private static SignText readText(CompoundTag tag) {
        net.minecraft.nbt.ListTag messages = tag.m_128437_("messages", 8);
        net.minecraft.network.chat.Component[] lines = new net.minecraft.network.chat.Component[4];
        for (int line = 0; line < 4; line++) {
            net.minecraft.network.chat.Component read = line < messages.size()
                    ? net.minecraft.network.chat.Component.Serializer.m_130701_(messages.m_128778_(line)) : null;
            lines[line] = read == null ? net.minecraft.network.chat.Component.m_237113_("") : read;
        }
        net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.BLACK;
        for (net.minecraft.world.item.DyeColor dye : net.minecraft.world.item.DyeColor.values()) {
            if (dye.name().equalsIgnoreCase(tag.m_128461_("color"))) color = dye;
        }
        return new SignText(lines, color, tag.m_128471_("has_glowing_text"));
    }

    /** getFrontText */
    public SignText m_277142_() {
        return frontText;
    }

    /** getBackText */
    public SignText m_277159_() {
        return backText;
    }

    /** setText(text, front) (SRG name): true when it changed */
    public boolean m_276956_(SignText text, boolean front) {
        return setText(text, front);
    }

    /** The type of these block entities (for the sign blocks f_50095_ and f_50158_). */
    public static final BlockEntityType<SignBlockEntity> TYPE = BlockEntityType.vanilla("sign", new BlockEntityType<>(SignBlockEntity::new,
            java.util.Set.of(net.minecraft.world.level.block.Blocks.f_50095_, net.minecraft.world.level.block.Blocks.f_50158_)));

    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(TYPE, pos, state);
    }
}
