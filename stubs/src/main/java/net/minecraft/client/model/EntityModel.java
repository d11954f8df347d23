// Stand-in for Minecraft's EntityModel (host class): a model posed from an entity render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class EntityModel<S> extends Model<S> {
    protected EntityModel(ModelPart root) {
        super(root);
    }
}
