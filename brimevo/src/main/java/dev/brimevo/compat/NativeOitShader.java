/*
 * Turns a surface fragment shader into a program for one OIT stage. It renames the surface's
 * output and main, then appends the stage defines and the include-expanded oit.glsl engine. A new
 * main runs the surface code and then the stage step.
 */
package dev.brimevo.compat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

final class NativeOitShader {
	static String adapt(ResourceProvider resources,String surface,OitStage stage)throws IOException {
		if(!surface.contains("out vec4 fragColor;")||!surface.contains("void main("))throw new IOException("Unsupported OIT surface output contract");
		// Only a #version 150 at the start of a line is raised to 330. fragColor is renamed on
		// word boundaries, so longer names that contain it stay intact. Only the first main is
		// renamed.
		surface=surface.replaceAll("(?m)^#version 150","#version 330").replace("out vec4 nahrLocalLight;","vec4 nahrLocalLight;").replace("out vec4 fragColor;","vec4 blazmaSurfaceColor;").replaceAll("\\bfragColor\\b","blazmaSurfaceColor")
			.replaceFirst("void\\s+main\\s*\\(","void blazmaSurfaceMain(");
		// ProjMat is redirected to BlazmaOitProjection while the engine is included and is
		// undefined right after it.
		var defines="\n#define OIT\n#define OIT_"+stage.name()+"\n#define OIT_WAVELET_RANK 2\n#define OIT_COEFF_COUNT "+LevelRenderer.OIT_COEFFICIENT_COUNT+"\n#define OIT_COEFF_ATTACHMENT_COUNT "+LevelRenderer.OIT_TRANSMITTANCE_TARGET_COUNT
			+(com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()?"\n#define RENDERPEARL_DEPTH_IS_ZERO_TO_ONE":"")
			+"\n#define MINECRAFT_PROJECTION_GLSL\nuniform mat4 BlazmaOitProjection;\n#define ProjMat BlazmaOitProjection\n";
		var engine=expand(resources,"minecraft:oit.glsl",new HashSet<>());
		// Only the accumulate stage declares a color output. The other stages pass depth and alpha
		// to executeAlphaOnlyPhase instead.
		var output=stage==OitStage.ACCUMULATE?"layout(location=0) out vec4 fragColor;\n":"";
		var execute=stage==OitStage.ACCUMULATE?"fragColor=sampleColorForAccumulation(blazmaSurfaceColor);":"executeAlphaOnlyPhase(gl_FragCoord.z,blazmaSurfaceColor.a);";
		var fast=stage!=OitStage.ACCUMULATE&&surface.contains("portalRelative")?"if(BlazmaOitFastAlpha!=0&&water>=.5&&!(portal>.5&&PortalEnabled!=0)&&ReflectionPass==0){executeAlphaOnlyPhase(gl_FragCoord.z,1.);return;}":"";
		return surface+defines+engine+"\n#undef ProjMat\nuniform int BlazmaOitFastAlpha;\n"+output+"void main(){"+fast+"blazmaSurfaceMain();"+execute+"}\n";
	}
	private static String expand(ResourceProvider resources,String name,Set<String> seen)throws IOException {
		// Includes resolve under shaders/include/, so minecraft:oit.glsl becomes
		// minecraft:shaders/include/oit.glsl. An id already in seen expands to an empty string,
		// which stops repeats and cycles.
		var id=Identifier.parse(name);id=Identifier.fromNamespaceAndPath(id.getNamespace(),"shaders/include/"+id.getPath());if(!seen.add(id.toString()))return"";
		String source;try(var input=resources.getResource(id).orElseThrow(()->new IOException("Missing native OIT API "+name)).open()){source=new String(input.readAllBytes(),StandardCharsets.UTF_8);}
		// quoteReplacement keeps $ and backslashes in included source from being read as group
		// references.
		var matcher=Pattern.compile("#include\\s*[<\"]([^>\"]+)[>\"]").matcher(source);var result=new StringBuffer();
		while(matcher.find())matcher.appendReplacement(result,Matcher.quoteReplacement(expand(resources,matcher.group(1),seen)));matcher.appendTail(result);
		return result.toString().replaceAll("(?m)^#version.*$","");
	}
}
