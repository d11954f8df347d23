#version 150

// Sun/moon shadow caster (BLOCK format): section vertices, offset from the shadow anchor, into
// the light's orthographic view.

in vec3 Position;
in vec4 Color;
in vec2 UV0;

uniform mat4 LightMat;
uniform vec3 ChunkOffset;

out vec2 texCoord0;
flat out float markerAlpha;

void main() {
    gl_Position = LightMat * vec4(Position + ChunkOffset, 1.0);
    texCoord0 = UV0;
    markerAlpha = Color.a;
}
