// Stand-in for Minecraft's WrittenBookItem: a signed book, which shows its title as its name.
package net.minecraft.world.item;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }

    /** getName: the book's title when it has one, else the item's own name. */
    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag != null && !tag.m_128461_("title").isEmpty()) {
            return net.minecraft.network.chat.Component.m_237113_(tag.m_128461_("title"));
        }
        return super.getName(stack);
    }
}
