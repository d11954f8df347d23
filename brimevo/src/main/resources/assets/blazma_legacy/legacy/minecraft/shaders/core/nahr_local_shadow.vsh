#version 150

// Local light shadow caster (BLOCK format): one cube face of a torch, lantern or held light.
// ChunkOffset places the section relative to the light, LightMat is the face's 90 degree view.

in vec3 Position;
in vec4 Color;
in vec2 UV0;

uniform mat4 LightMat;
uniform vec3 ChunkOffset;

out vec2 texCoord0;
flat out float markerAlpha;
out vec3 lightRelative;

void main() {
    lightRelative = Position + ChunkOffset;
    gl_Position = LightMat * vec4(lightRelative, 1.0);
    texCoord0 = UV0;
    markerAlpha = Color.a;
}
