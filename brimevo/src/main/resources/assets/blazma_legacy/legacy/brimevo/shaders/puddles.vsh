#version 330

// Rain puddles: one instance per puddle patch, drawn as the top face of its block lifted a hair
// above it. Instance attribute 0: camera-relative x, height of the face, z, and 1 for soft ground
// (0 for hard ground).

layout(location = 0) in vec4 Patch;

uniform mat4 View;
uniform mat4 Projection;

out vec3 relativePos;
flat out float mud;

const vec2 CORNERS[6] = vec2[6](vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(1.0, 1.0),
                                vec2(0.0, 0.0), vec2(1.0, 1.0), vec2(0.0, 1.0));

void main() {
    vec2 corner = CORNERS[gl_VertexID];
    relativePos = Patch.xyz + vec3(corner.x, 0.002, corner.y);
    mud = Patch.w;
    gl_Position = Projection * View * vec4(relativePos, 1.0);
}
