#version 150

// Native terrain, translucent layers: the colour keeps its alpha for blending. Texels with no
// alpha at all are dropped, so they write no depth.

#moj_import <blazma_fog.glsl>

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 1.0 / 255.0) {
        discard;
    }
    fragColor = blazma_apply_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
