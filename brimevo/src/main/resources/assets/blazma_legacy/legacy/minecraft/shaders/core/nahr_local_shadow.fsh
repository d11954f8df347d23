#version 150

// Local light shadow caster: depth only. The block that emits the light (SourceBlock is its
// corner relative to the light) is left out, or a torch or lantern would shadow itself.

#moj_import <blazma_terrain_markers.glsl>

uniform sampler2D Sampler0;

uniform float AlphaCutoff;
uniform vec3 SourceBlock;

in vec2 texCoord0;
flat in float markerAlpha;
in vec3 lightRelative;

out vec4 fragColor;

void main() {
    vec3 inBlock = lightRelative - SourceBlock;
    if (all(greaterThan(inBlock, vec3(-0.001))) && all(lessThan(inBlock, vec3(1.001)))) {
        discard;
    }
    float alpha = texture(Sampler0, texCoord0).a * blazma_terrain_alpha(markerAlpha);
    if (AlphaCutoff > 0.0 && alpha < AlphaCutoff) {
        discard;
    }
    fragColor = vec4(1.0);
}
