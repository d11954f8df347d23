#version 150

// Native terrain, SOLID layer: texture x vertex colour x lightmap, opaque, with fog.

#moj_import <blazma_fog.glsl>
#moj_import <blazma_terrain_material.glsl>

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
// Receiver mask (LocalReceiverMask): 0 not captured, 1 local shadows active, 2 coverage only.
uniform int NahrLocalReceiverEnabled;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;
out vec4 nahrLocalLight;

void main() {
    vec4 color = texture(Sampler0, blazma_atlas_uv(texCoord0)) * vertexColor * ColorModulator;
    color.rgb = blazma_material(color.rgb, texCoord0);
    // Alpha: this pixel receives shadows and AO; red: it takes the local lights' share.
    nahrLocalLight = vec4(NahrLocalReceiverEnabled == 1 ? 1.0 : 0.0, 0.0, 0.0, 1.0);
    fragColor = blazma_apply_fog(vec4(color.rgb, 1.0), vertexDistance, FogStart, FogEnd, FogColor);
}
