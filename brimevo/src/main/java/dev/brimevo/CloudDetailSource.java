/*
 * Rewrites cloud GLSL text to add the `NahrCloudDetail` uniform and finer surface erosion. Nothing
 * changes unless the `density` signature is present. The two return statements used as anchors
 * must exist, or an exception is thrown. The other substitutions are plain `replace` calls that do
 * nothing when their text is absent. Each edit uses `mix` or a `> .5` test, so a uniform of 0
 * keeps the shader's original numbers.
 */
package dev.brimevo;

public final class CloudDetailSource {
	public static String extend(String source) {
		if (!source.contains("float density(vec3 p,vec3 weather,float lod){")) return source;
		source = source.replace("#version 150", "#version 150\nuniform float NahrCloudDetail;\n");

		String old = "return max(n.r-coverage-vertical*vertical*.27-(1.-n.g)*.07,0.)*boundary*cluster*4.;";
		if (!source.contains(old)) throw new IllegalStateException("Cloud detail boundary anchor missing");
		// Fine noise is subtracted only when the surface value lies in the band from -.01 to .16,
		// fading with `smoothstep`. At a body of .02 or less the full `.055*(1-fine)` is removed,
		// and toward .16 the amount falls to zero.
		source = source.replace(old, "float body=n.r-coverage-vertical*vertical*.27-(1.-n.g)*.07;\nif(NahrCloudDetail>.5&&body>-.01&&body<.16){float fine=textureLod(noiseVolume,q*3.7+vec3(.31,.17,.61),lod+.65).g;body-=(1.-fine)*.055*(1.-smoothstep(.02,.16,body));}\nreturn max(body,0.)*boundary*cluster*4.;");
		// `mix(.035,.075,x)` gives .035 when detail is off and .075 when it is on.
		source = source.replace("(1.-lobes.g)*.035", "(1.-lobes.g)*mix(.035,.075,NahrCloudDetail)");
		source = source.replace("(1.-lobes.g)*.025", "(1.-lobes.g)*mix(.025,.06,NahrCloudDetail)");
		source = source.replace("(1.-detail.g)*.035", "(1.-detail.g)*mix(.035,.07,NahrCloudDetail)");
		source = source.replace("(1.-puffs.g)*.045", "(1.-puffs.g)*mix(.045,.08,NahrCloudDetail)");
		// Drop the extra LOD bias while detail is on.
		source = source.replace("min(lod+.4,3.)", "min(lod+.4*(1.-NahrCloudDetail),3.)");

		// This anchor already contains the `mix` inserted for `lobes.g` above, so it is only found
		// after that replacement has run.
		String tower = "return max(body-threshold-vertical*vertical*.24-(1.-lobes.g)*mix(.035,.075,NahrCloudDetail),0.)*region*edge*4.2;";
		if (!source.contains(tower)) throw new IllegalStateException("Tower detail anchor missing");
		source = source.replace(tower, "float surface=body-threshold-vertical*vertical*.24-(1.-lobes.g)*mix(.035,.075,NahrCloudDetail);\nif(NahrCloudDetail>.5&&surface>-.01&&surface<.18){float fine=textureLod(noiseVolume,detailQ*2.17+vec3(.53,.23,.19),min(lod+.8,3.)).g;surface-=(1.-fine)*.04*(1.-smoothstep(.02,.18,surface));}\nreturn max(surface,0.)*region*edge*4.2;");

		// With detail on and no thunder, ambient drops from .72 to .65, and full thunder keeps
		// .72. Style 4 is left at .58.
		source = source.replace("float ambient=cloudStyle==4?.58:.72;", "float ambient=cloudStyle==4?.58:mix(.72,.65,NahrCloudDetail*(1.-thunder));");
		return source;
	}
}
