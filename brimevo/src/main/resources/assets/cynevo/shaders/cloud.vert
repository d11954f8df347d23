#version 150

// Shared by the cloud, edge-AA and composite programs: one triangle that covers the viewport,
// drawn from three vertex ids with no vertex buffer. texCoord runs 0..1 across the viewport.

out vec2 texCoord;

void main() {
    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    texCoord = corner;
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
}
