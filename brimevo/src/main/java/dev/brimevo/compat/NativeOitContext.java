/*
 * Holds the OIT stage and pass parameters set by begin, stamped with the NativePasses frame
 * number, so require can hand them back.
 */
package dev.brimevo.compat;

import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

public final class NativeOitContext {
	private static long frame;
	private static OitStage stage;
	private static OitRenderPassProvider.Parameters parameters;

	public static void begin(OitStage current,OitRenderPassProvider.Parameters targets){
		stage=current;
		parameters=targets;
		frame=NativePasses.frameNumber;
	}

	static OitRenderPassProvider.Parameters require(OitStage expected){
		// Fails on a stage mismatch, after clear, or once the frame number has moved on since
		// begin.
		if(stage!=expected||parameters==null||frame!=NativePasses.frameNumber)throw new IllegalStateException("Native OIT entity has no matching pass context "+expected);
		return parameters;
	}

	public static void clear(){
		stage=null;
		parameters=null;
	}
}
