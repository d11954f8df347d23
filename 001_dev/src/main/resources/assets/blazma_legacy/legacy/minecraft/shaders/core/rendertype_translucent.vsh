#version 150

// Native terrain (BLOCK format): camera-relative section vertices, lit by the lightmap.

#moj_import <blazma_light.glsl>
#moj_import <blazma_fog.glsl>
#moj_import <blazma_terrain_markers.glsl>
#moj_import <nahr_nether.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    vec3 position = Position + ChunkOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    vertexDistance = blazma_fog_distance(position, FogShape);
    vec4 light = blazma_lightmap(Sampler2, UV2);
    vertexColor = vec4(Color.rgb * light.rgb, blazma_terrain_alpha(Color.a));
    vertexColor.rgb = nahr_nether_lighting(vertexColor.rgb, float(UV2.x) / 240.0);
    texCoord0 = UV0;
}
