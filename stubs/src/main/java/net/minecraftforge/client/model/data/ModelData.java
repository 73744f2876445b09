// Stand-in for Forge's ModelData: extra per-block data handed to a model when it is drawn; EMPTY holds none.
package net.minecraftforge.client.model.data;

public final class ModelData {
    /** No data. */
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
