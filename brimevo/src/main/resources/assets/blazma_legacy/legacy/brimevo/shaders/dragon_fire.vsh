#version 150

// Dragon fire: one box per volume (36 vertices from gl_VertexID), the unit box -1..1 placed in
// view space by Pose. The fragment stage marches the view ray through the box.

uniform mat4 Projection;
uniform mat4 Pose[22];

flat out int volume;

// The 8 corners of the box (bit 0 x, bit 1 y, bit 2 z), two triangles per face.
const int CORNERS[36] = int[36](0, 2, 3, 0, 3, 1,  4, 5, 7, 4, 7, 6,  0, 1, 5, 0, 5, 4,
                                2, 6, 7, 2, 7, 3,  0, 4, 6, 0, 6, 2,  1, 3, 7, 1, 7, 5);

void main() {
    int corner = CORNERS[gl_VertexID];
    vec3 local = vec3(corner & 1, (corner >> 1) & 1, (corner >> 2) & 1) * 2.0 - 1.0;
    volume = gl_InstanceID;
    gl_Position = Projection * Pose[volume] * vec4(local, 1.0);
}
