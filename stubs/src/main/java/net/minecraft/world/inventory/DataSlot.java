// Stand-in for Minecraft's DataSlot: one int a menu keeps in step between server and client.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    /** standalone: a slot holding its own value. */
    public static DataSlot m_39401_() {
        return new DataSlot() {
            private int value;

            @Override
            public int m_6501_() {
                return value;
            }

            @Override
            public void m_6422_(int value) {
                this.value = value;
            }
        };
    }

    /** get */
    public abstract int m_6501_();

    /** set */
    public abstract void m_6422_(int value);
}
