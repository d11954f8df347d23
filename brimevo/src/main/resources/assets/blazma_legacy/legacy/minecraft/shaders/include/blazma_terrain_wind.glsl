// Vertex part of the cinematic materials for the native terrain programs (rendertype_solid,
// rendertype_cutout): plant wind and block warmth from CinematicMaterials.bind, and the surface
// that blazma_terrain_material.glsl answers the light with. Needs blazma_light.glsl and
// blazma_terrain_markers.glsl.

uniform vec3 NahrWindOrigin;
uniform float NahrWindTime;
uniform float NahrWindStrength;
uniform float NahrBlockWarmth;

out vec3 nahrPosition;
out vec3 nahrNormal;
out float nahrSkyLight;
flat out int nahrMarker;

// How far a vertex sways, 0..1: leaves (250) fully, grass (208..223) and other plants (224..239)
// by the sway weight in the marker's low four bits, which grows with height in the plant.
float blazma_sway_weight(int marker) {
    if (marker == 250) return 1.0;
    if (marker >= 208 && marker <= 239) return float((marker - 208) & 15) / 15.0;
    return 0.0;
}

// Sways a camera-relative vertex with the wind and hands the surface on to the fragment. The
// phase follows the world position (NahrWindOrigin is the camera's), so a corner shared by
// neighbouring blocks moves with both.
vec3 blazma_terrain_vertex(vec3 position, vec3 normal, ivec2 light, float vertexAlpha) {
    nahrMarker = blazma_terrain_marker(vertexAlpha);
    vec3 world = position + NahrWindOrigin;
    float phase = NahrWindTime * 1.8 + dot(world, vec3(0.43, 0.31, 0.27));
    vec2 sway = vec2(sin(phase) + 0.3 * sin(phase * 2.3), 0.5 * cos(phase * 1.3)) * 0.1;
    position.xz += sway * NahrWindStrength * blazma_sway_weight(nahrMarker);
    nahrPosition = position;
    nahrNormal = normal;
    nahrSkyLight = clamp(float(light.y) / 240.0, 0.0, 1.0);
    return position;
}

// Block light turns warmer by NahrBlockWarmth, in the share of the light that comes from blocks
// rather than from the sky (both read from the lightmap above its dark corner, so the time of day
// counts).
vec3 blazma_block_warmth(sampler2D lightmap, ivec2 light, vec3 color) {
    float dark = blazma_lightmap(lightmap, ivec2(0)).g;
    float block = max(blazma_lightmap(lightmap, ivec2(light.x, 0)).g - dark, 0.0);
    float sky = max(blazma_lightmap(lightmap, ivec2(0, light.y)).g - dark, 0.0);
    float share = block / max(block + sky, 1e-4);
    return color * (vec3(1.0) + NahrBlockWarmth * share * vec3(0.6, 0.0, -0.6));
}
