#version 150

// Translucent terrain group with the custom water material (BLOCK format). Water vertices carry
// the alpha marker 254; their top faces get a small height wave. Every vertex is also tested
// against the Nether portal rectangles, so the fragment stage knows portal surfaces.

#moj_import <blazma_light.glsl>
#moj_import <blazma_fog.glsl>
#moj_import <blazma_terrain_markers.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;

uniform vec3 CameraWorld;
uniform float Time;
uniform float WaveSpeed;
uniform float WaveStrength;

uniform int PortalCount;
uniform vec4 PortalOrigins[8];
uniform vec4 PortalExtents[8];

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;
out vec3 relativePos;
out vec3 viewPos;
out vec3 faceNormal;
out float skyLight;
out float water;
out float portal;

// Height of the geometric wave at a world position; its slope is added to the shading normal.
float waveHeight(vec2 world, float t) {
    return WaveStrength * 0.5 * (sin(0.9 * world.x + 0.6 * world.y + 1.1 * t)
                                 + sin(-0.5 * world.x + 1.1 * world.y + 1.6 * t));
}

// 1 when the camera-relative point lies on one of the portal rectangles (the portal block is a
// slab a quarter block thick around the rectangle's plane).
float onPortal(vec3 p) {
    for (int i = 0; i < PortalCount && i < 8; i++) {
        vec3 local = p - PortalOrigins[i].xyz;
        bool alongX = PortalOrigins[i].w < 0.5;
        float across = alongX ? local.z : local.x;
        float along = alongX ? local.x : local.z;
        if (abs(across) < 0.2 && along > -0.01 && along < PortalExtents[i].x + 0.01
                && local.y > -0.01 && local.y < PortalExtents[i].y + 0.01) {
            return 1.0;
        }
    }
    return 0.0;
}

void main() {
    vec3 position = Position + ChunkOffset;
    vec3 normal = dot(Normal, Normal) > 0.25 ? normalize(Normal) : vec3(0.0, 1.0, 0.0);
    water = blazma_terrain_marker(Color.a) == 254 ? 1.0 : 0.0;
    if (water > 0.5 && normal.y > 0.5) {
        position.y += waveHeight(position.xz + CameraWorld.xz, Time * WaveSpeed);
    }
    portal = onPortal(position);

    vec4 view = ModelViewMat * vec4(position, 1.0);
    gl_Position = ProjMat * view;
    vertexDistance = blazma_fog_distance(position, FogShape);
    vec4 light = blazma_lightmap(Sampler2, UV2);
    vertexColor = vec4(Color.rgb * light.rgb, blazma_terrain_alpha(Color.a));
    texCoord0 = UV0;
    relativePos = position;
    viewPos = view.xyz;
    faceNormal = normal;
    skyLight = clamp(float(UV2.y) / 240.0, 0.0, 1.0);
}
