#version 150

// Native terrain (BLOCK format): camera-relative section vertices, lit by the lightmap.

#moj_import <blazma_light.glsl>
#moj_import <nahr_luma_night_tone.glsl>
#moj_import <nahr_atmosphere.glsl>
#moj_import <nahr_nether.glsl>
#moj_import <nahr_meteor.glsl>
#moj_import <blazma_fog.glsl>
#moj_import <blazma_terrain_markers.glsl>
#moj_import <blazma_terrain_wind.glsl>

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

out float vertexDistance;
out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    vec3 position = Position + ChunkOffset;
    position = blazma_terrain_vertex(position, Normal, UV2, Color.a);
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    // No distance fog of its own while the horizon pass fogs the finished frame.
    vertexDistance = nahr_horizon_fog_active() ? 0.0 : blazma_fog_distance(position, FogShape);
    vec4 light = blazma_lightmap(Sampler2, UV2);
    light.rgb = blazma_block_warmth(Sampler2, UV2, light.rgb);
    vertexColor = vec4(Color.rgb * light.rgb, blazma_terrain_alpha(Color.a));
    // Day and night tone, the air's light, the Nether's light and a meteor's light on the lit colour.
    float sky = UV2.y / 240.0;
    vertexColor.rgb = nahr_nether_lighting(nahr_air_lighting(nahr_day_night_tone(vertexColor.rgb, Normal, sky), Normal, sky), UV2.x / 240.0)
        + Color.rgb * nahr_meteor_radiance(position) * sky;
    texCoord0 = UV0;
}
