// Stand-in for Minecraft's VoxelShape: a block-space shape kept as the list of boxes it is made of.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    /** toAabbs: the boxes of the shape */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** optimize: the stand-in keeps its boxes as they are */
    public VoxelShape m_83296_() {
        return this;
    }
}
