#version 150

// Terrain mirrored at a water plane (BLOCK format), for the planar reflection maps. ModelViewMat
// already holds the mirror; clip distance 0 keeps only what lies above the plane. Fog is measured
// from the mirrored eye (NahrEye), i.e. along the reflected line of sight.

#moj_import <blazma_light.glsl>
#moj_import <blazma_fog.glsl>
#moj_import <blazma_terrain_markers.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;
uniform float CameraY;
uniform float WaterPlane;
uniform vec3 NahrEye;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    vec3 position = Position + ChunkOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    gl_ClipDistance[0] = position.y + CameraY - WaterPlane;
    vertexDistance = blazma_fog_distance(position - NahrEye, FogShape);
    vec4 light = blazma_lightmap(Sampler2, UV2);
    vertexColor = vec4(Color.rgb * light.rgb, blazma_terrain_alpha(Color.a));
    texCoord0 = UV0;
}
