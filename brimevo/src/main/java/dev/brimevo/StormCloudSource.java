/*
 * Patches cloud shader source text only when the density signature is present. It inserts the
 * NahrStormFlow uniform and a swirl function after "#version 150", then warps p.xz at the start of
 * density and skyBillowDensity. The swirl rotates points within 1500 units of the centre and
 * rescales them so their distance is kept.
 */
package dev.brimevo;

public final class StormCloudSource {
  public static String extend(String source) {
    String marker = "float density(vec3 p,vec3 weather,float lod){";
    if (!source.contains(marker)) {
      return source;
    }
    String shared = "\nuniform vec4 NahrStormFlow;\n"
        + "vec2 nahrStormWarp(vec2 p){"
        + "if(NahrStormFlow.z<=0.)return p;"
        + "vec2 v=p-NahrStormFlow.xy;"
        + "float w=1.-clamp(dot(v,v)/2250000.,0.,1.);"
        + "float a=NahrStormFlow.z*w*w;"
        + "return NahrStormFlow.xy+(v+vec2(-v.y,v.x)*a)*inversesqrt(1.+a*a);"
        + "}\n";
    source = source.replace("#version 150", "#version 150" + shared);
    source = source.replace(marker, marker + "\np.xz=nahrStormWarp(p.xz);\n");
    source = source.replace("float skyBillowDensity(vec3 p){",
        "float skyBillowDensity(vec3 p){\np.xz=nahrStormWarp(p.xz);\n");
    return source;
  }
}
