/*
 * Enderman render layer that queues the eye flames as custom geometry in the head's space. It is
 * skipped for invisible endermen, for those farther than 48 blocks (2304 is 48²), while shadow
 * meshes are being captured, and once the per-frame budget is spent.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class EndFlameFeature extends RenderLayer<EndermanRenderState,
		EndermanModel<EndermanRenderState>> {
	public EndFlameFeature(RenderLayerParent<EndermanRenderState,
			EndermanModel<EndermanRenderState>> context) {
		super(context);
	}

	@Override
	public void submit(PoseStack matrices, SubmitNodeCollector queue, int light,
			EndermanRenderState state, float yaw, float pitch) {
		// The budget check comes last, so only endermen that pass the other tests use up a slot.
		if (state.isInvisible || state.distanceToCameraSq > 2304.0
				|| EntityShadowMeshes.capturing || !EndEyeFlames.endermanBudget()) {
			return;
		}
		// Posing the model first makes `translateAndRotate` reflect this state's head rotation.
		getParentModel().setupAnim(state);
		matrices.pushPose();
		getParentModel().head.translateAndRotate(matrices);
		// The seed comes from position and truncates toward zero, e.g. x = 10 and z = 2 give 130 +
		// 34 = 164.
		int seed = (int) (state.x * 13.0 + state.z * 17.0);
		queue.submitCustomGeometry(matrices, RenderTypes.eyes(Identifier.fromNamespaceAndPath(
				"brimevo", "textures/end/crystal_white.png")),
				(entry, vertices) -> {
					var stack = new PoseStack();
					stack.last().pose().set(entry.pose());
					stack.last().normal().set(entry.normal());
					EndEyeFlames.eyes(stack, layer -> vertices, state.ageInTicks, seed, false);
				});
		matrices.popPose();
	}
}
