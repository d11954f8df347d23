#version 150

// Sun/moon shadow caster. Depth goes to the depth attachment; the colour target gets the packed
// depth of solid casters (see nahr_shadow_pack.glsl).
// AlphaCutoff: 0 keeps every fragment (solid), .1 / .5 cut away clear texels (cutout layers).
// GrassPass: 0 grass casts like any block; 1 grass is left out here (it is drawn in the grass
// pass); 2 the grass pass itself, with only alpha writable: grass writes 0 there, nothing else
// is drawn.

#moj_import <blazma_terrain_markers.glsl>
#moj_import <nahr_shadow_pack.glsl>

uniform sampler2D Sampler0;

uniform float AlphaCutoff;
uniform int GrassPass;

in vec2 texCoord0;
flat in float markerAlpha;

out vec4 fragColor;

void main() {
    float alpha = texture(Sampler0, texCoord0).a * blazma_terrain_alpha(markerAlpha);
    if (AlphaCutoff > 0.0 && alpha < AlphaCutoff) {
        discard;
    }
    // Grass and ferns carry the markers 208..223 (208 + sway weight).
    int marker = blazma_terrain_marker(markerAlpha);
    bool grass = marker >= 208 && marker <= 223;
    if (GrassPass == 2) {
        if (!grass) discard;
        fragColor = vec4(0.0);
        return;
    }
    if (GrassPass == 1 && grass) {
        discard;
    }
    fragColor = vec4(nahr_pack_depth(gl_FragCoord.z), 1.0);
}
