#version 150

// End portal rim: one box per instance (36 vertices from gl_VertexID), its corners from
// EdgeMin/EdgeMax (camera-relative blocks). The fragment stage works out what the view ray sees
// inside the box, so the vertex stage only places the box and hands on which one it is.

uniform mat4 ViewProjection;
uniform vec4 EdgeMin[64];           // xyz min corner, w fade
uniform vec4 EdgeMax[64];           // xyz max corner

flat out int box;

// The 8 corners of a unit box (bit 0 x, bit 1 y, bit 2 z), two triangles per face.
const int CORNERS[36] = int[36](0, 2, 3, 0, 3, 1,  4, 5, 7, 4, 7, 6,  0, 1, 5, 0, 5, 4,
                                2, 6, 7, 2, 7, 3,  0, 4, 6, 0, 6, 2,  1, 3, 7, 1, 7, 5);

void main() {
    int corner = CORNERS[gl_VertexID];
    vec3 pick = vec3(corner & 1, (corner >> 1) & 1, (corner >> 2) & 1);
    box = gl_InstanceID;
    gl_Position = ViewProjection * vec4(mix(EdgeMin[box].xyz, EdgeMax[box].xyz, pick), 1.0);
}
