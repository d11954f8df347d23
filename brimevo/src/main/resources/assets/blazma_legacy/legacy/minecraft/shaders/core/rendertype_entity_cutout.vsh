#version 150

// Native entities (ENTITY format): camera-relative vertices, shaded by the two level light
// directions and lit by the lightmap; the overlay tint is looked up here and applied per pixel.

#moj_import <blazma_light.glsl>
#moj_import <nahr_luma_night_tone.glsl>
#moj_import <nahr_atmosphere.glsl>
#moj_import <nahr_nether.glsl>
#moj_import <nahr_meteor.glsl>
#moj_import <blazma_fog.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // No distance fog of its own while the horizon pass fogs the finished frame.
    vertexDistance = nahr_horizon_fog_active() ? 0.0 : blazma_fog_distance(Position, FogShape);
    float shade = blazma_directional_shade(Normal, Light0_Direction, Light1_Direction);
    vertexColor = vec4(Color.rgb * shade, Color.a);
    lightColor = blazma_lightmap(Sampler2, UV2);
    // Day and night tone, the air's light, the Nether's light and a meteor's light on the lit colour.
    float sky = UV2.y / 240.0;
    lightColor.rgb = nahr_nether_lighting(nahr_air_lighting(nahr_day_night_tone(lightColor.rgb, Normal, sky), Normal, sky), UV2.x / 240.0)
        + nahr_meteor_radiance(Position) * sky;
    overlayColor = blazma_overlay(Sampler1, UV1);
    texCoord0 = UV0;
}
