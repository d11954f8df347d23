#version 150

// Native entities, translucent: the colour keeps its alpha (blended, or weighted by the
// order-independent transparency passes). Texels with no alpha at all are dropped.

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
    if (color.a < 1.0 / 255.0) {
        discard;
    }
    color.rgb = blazma_apply_overlay(color.rgb, overlayColor) * lightColor.rgb;
    // Alpha: this pixel receives shadows and AO; red: it takes the local lights' share.
    nahrLocalLight = vec4(NahrLocalReceiverEnabled == 1 ? 1.0 : 0.0, 0.0, 0.0, 1.0);
    fragColor = blazma_apply_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
