// Stand-in for Forge's ModelProperty: a typed key for a value in ModelData.
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
