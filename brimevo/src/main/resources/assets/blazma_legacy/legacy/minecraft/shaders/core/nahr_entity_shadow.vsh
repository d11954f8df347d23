#version 150

// Entity and block-entity shadow caster (POSITION_TEX_COLOR): captured meshes, moved from their
// capture point to the map's origin by EntityOffset, into the light's view.

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 LightMat;
uniform vec3 EntityOffset;

out vec2 texCoord0;
out float vertexAlpha;

void main() {
    gl_Position = LightMat * vec4(Position + EntityOffset, 1.0);
    texCoord0 = UV0;
    vertexAlpha = Color.a;
}
