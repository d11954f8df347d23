// Stand-in for Minecraft's FeatureRenderDispatcher (host class): prepares a frame's submissions for drawing.
package net.minecraft.client.renderer.feature;

import java.util.List;
import java.util.Locale;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;

public class FeatureRenderDispatcher implements AutoCloseable {
    private final RenderTypeFeatureRenderer renderTypeRenderer;

    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font,
                                   GameRenderState gameRenderState) {
        // Only render-type submissions are drawn in this stub, and the other arguments are
        // ignored; the game's dispatcher also renders models and text.
        renderTypeRenderer = new RenderTypeFeatureRenderer(buffers);
    }

    /**
     * Turns everything queued in the storage into staged draws and empties the storage. The
     * staged buffers live until the RenderBuffers' stagedVertexBuffer().endFrame().
     */
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        List<PreparedFrame.Draw> draws = renderTypeRenderer.render(storage.nodes());
        storage.clear();
        return new PreparedFrame(draws);
    }

    @Override
    public void close() {}

    /** The staged draws of one frame. */
    public static class PreparedFrame implements AutoCloseable {
        private final List<Draw> draws;

        public PreparedFrame(List<Draw> draws) {
            this.draws = List.copyOf(draws);
        }

        public List<Draw> draws() { return draws; }

        /**
         * Draws each range with its own pipeline. With skipTranslucent, entity_translucent ranges
         * are left for executeOit.
         */
        public void execute(RenderPass pass, boolean skipTranslucent) {
            for (Draw draw : draws)
                if (!(skipTranslucent && isTranslucent(draw)))
                    draw.type().draw(draw.info(), pass, draw.type().pipeline());
        }

        /** Draws the entity_translucent ranges with the stage's pipeline, minecraft:pipeline/oit_<stage>_entity_translucent. */
        public void executeOit(OitStage stage, RenderPass pass) {
            for (Draw draw : draws)
                if (isTranslucent(draw))
                    draw.type().draw(draw.info(), pass, RenderTypes.pipeline(
                            "oit_" + stage.name().toLowerCase(Locale.ROOT) + "_entity_translucent"));
        }

        private static boolean isTranslucent(Draw draw) {
            return draw.type().pipeline().getLocation().getPath().endsWith("/entity_translucent");
        }

        @Override
        public void close() {}

        public record Draw(PreparedRenderType type, StagedVertexBuffer.ExecuteInfo info) {}
    }
}
