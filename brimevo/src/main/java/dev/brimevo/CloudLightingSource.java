/*
 * Injects a colour function into cloud shaders and calls it at four places. The header is built
 * from two GLSL classpath resources plus the new uniforms and `nahrCloudColour`, and is inserted
 * after `#version 150`. Source without the expected uniform line is returned unchanged. A missing
 * resource or a missing hook throws.
 */
package dev.brimevo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class CloudLightingSource {
	public static String extend(String source) {
		if (!source.contains("uniform vec3 camera, cloudColor, sunDirection;")) return source;
		String prelude;
		try (InputStream in = CloudLightingSource.class.getResourceAsStream(
				"/assets/blazma_legacy/legacy/brimevo/shaders/pre_rain_clouds.glsl")) {
			if (in == null) throw new IllegalStateException("Missing pre-rain cloud source");
			prelude = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) { throw new IllegalStateException(e); }
		String meteor;
		try (InputStream in = CloudLightingSource.class.getResourceAsStream(
				"/assets/blazma_legacy/legacy/minecraft/shaders/include/nahr_meteor.glsl")) {
			if (in == null) throw new IllegalStateException("Missing meteor light source");
			meteor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) { throw new IllegalStateException(e); }
		// GLSL needs functions declared before use, so the loaded resource text comes ahead of
		// `nahrCloudColour`, which calls into it.
		String header = meteor + prelude + """

				uniform float NahrCloudHarmony,NahrCloudFlash;
				uniform vec3 NahrCloudShade,NahrCloudSunDelta;
				vec3 nahrCloudColour(vec3 original,float light,vec3 position){vec3 color=original;if(NahrCloudHarmony>=.5)color=original*(NahrCloudShade+clamp(light,0.,1.)*NahrCloudSunDelta)+NahrCloudFlash*vec3(.12,.14,.18);return nahrPreludeColour(color,position)+nahr_meteor_radiance(position-NahrMeteorOrigin)*.24; }
				""";
		source = source.replace("#version 150", "#version 150\n" + header);

		// Each hook inserts the call before an existing statement. It passes that style's own
		// light term and a sample position.
		source = replace(source, "lit*=mix(1.,.80,rain)*mix(1.,.76,thunder);",
				"lit=nahrCloudColour(lit,lighting*(.35+.65*h)+forward*lighting*.35,p);lit*=mix(1.,.80,rain)*mix(1.,.76,thunder);");
		source = replace(source, "cloudDistance=enter;fragColor=vec4(lit*alpha,alpha);return;",
				"lit=nahrCloudColour(lit,.8*max(dot(shadedNormal,sunDirection),0.)+.2*max(shadedNormal.y,0.),hit-wind);cloudDistance=enter;fragColor=vec4(lit*alpha,alpha);return;");
		source = replace(source, "float extinction=cloudStyle==1?.014:.035;",
				"lit=nahrCloudColour(lit,light*.70+rim*.50,p);float extinction=cloudStyle==1?.014:.035;");
		return replace(source, "return vec4(col, alpha);", "col=nahrCloudColour(col,faceLight,hitPos);return vec4(col, alpha);");
	}

	/**
	 * Unlike `String.replace`, this throws when the anchor is absent, so a changed shader fails
	 * loudly instead of silently losing the hook.
	 */
	private static String replace(String s, String before, String after) {
		if (!s.contains(before)) throw new IllegalStateException("Cloud color hook missing: " + before);
		return s.replace(before, after);
	}
}
