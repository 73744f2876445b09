// Stand-in for Touhou Little Maid's IModelRenderer: a maid model part that animation scripts can rotate.
package com.github.tartaricacid.touhoulittlemaid.api.animation;

import com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart;

public interface IModelRenderer {
    void setRotateAngleX(float angle);

    void setRotateAngleY(float angle);

    void setRotateAngleZ(float angle);

    float getRotateAngleX();

    float getRotateAngleY();

    float getRotateAngleZ();

    /** The bedrock part behind this renderer. */
    BedrockPart getModelRenderer();
}
