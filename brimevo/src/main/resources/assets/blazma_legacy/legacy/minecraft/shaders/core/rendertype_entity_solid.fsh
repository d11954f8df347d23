#version 150

// Native entities, solid: texture x colour x overlay x lightmap, opaque, with fog.

#moj_import <blazma_light.glsl>
#moj_import <blazma_fog.glsl>

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
// Receiver mask (LocalReceiverMask): 0 not captured, 1 local shadows active, 2 coverage only.
uniform int NahrLocalReceiverEnabled;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;
out vec4 nahrLocalLight;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    color.rgb = blazma_apply_overlay(color.rgb, overlayColor) * lightColor.rgb;
    // Alpha: this pixel receives shadows and AO; red: it takes the local lights' share.
    nahrLocalLight = vec4(NahrLocalReceiverEnabled == 1 ? 1.0 : 0.0, 0.0, 0.0, 1.0);
    fragColor = blazma_apply_fog(vec4(color.rgb, 1.0), vertexDistance, FogStart, FogEnd, FogColor);
}
