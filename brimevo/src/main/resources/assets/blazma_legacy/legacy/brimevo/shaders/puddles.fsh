#version 330

// Rain puddles: where the basin noise lies below the water line for the current moisture (the
// same field the CPU uses for footsteps), the floor is darkened as wet and mirrors the sky and the
// sun or moon. Rain drops and footsteps ring the water; a fresh footstep presses a darker mark.

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D Noise;
uniform sampler2D Planar0;
uniform sampler2D Planar1;
uniform sampler2D Planar2;
uniform sampler2D Planar3;
uniform sampler2D PlanarSkyDepth;

uniform mat4 InvProjection;
uniform vec2 Size;
uniform vec2 OriginA;
uniform vec2 OriginB;
uniform vec4 Weather;    // moisture, time in seconds, rain level, camera y
uniform vec2 RainA;
uniform vec2 RainB;
uniform vec3 Sky;
uniform vec3 LightDirection;
uniform vec4 Lighting;   // daylight, night light, fog start, fog end
uniform vec4 Fog;
uniform int FootCount;
uniform vec4 Feet[8];    // camera-relative x, z, y, age in seconds
uniform int PlanarCount;
uniform vec4 Heights;

in vec3 relativePos;
flat in float mud;

out vec4 fragColor;

// Share of the block covered by water: a basin height from two noise tiles (R over 67 blocks, G
// over 91 blocks in a rotated frame) against a water line that rises with the moisture.
float coverage(vec2 rel) {
    float basin = 0.7 * texture(Noise, OriginA + rel / 67.0).r
                + 0.3 * texture(Noise, OriginB + vec2(rel.x * 0.8 - rel.y * 0.6, rel.x * 0.6 + rel.y * 0.8) / 91.0).g;
    float edge = 0.56 + 0.23 * (1.0 - Weather.x);
    return smoothstep(0.0, 1.0, (basin - edge) / 0.055) * smoothstep(0.0, 1.0, (Weather.x - 0.002) / 0.118);
}

vec2 hash2(vec2 cell) {
    return fract(sin(vec2(dot(cell, vec2(127.1, 311.7)), dot(cell, vec2(269.5, 183.3)))) * 43758.5453);
}

// One drop per cell of a rotated grid (offset and scale per layer), each ringing out once a
// second at its own moment. Returns the tilt of the water in camera-relative x/z.
vec2 rainTilt(vec2 origin, float scale, vec2 rel) {
    vec2 p = origin + vec2(rel.x * 0.8 + rel.y * 0.6, -rel.x * 0.6 + rel.y * 0.8) * scale;
    vec2 cell = floor(p);
    vec2 h = hash2(cell);
    vec2 offset = p - (cell + 0.25 + 0.5 * h);
    float dist = length(offset);
    if (dist < 1e-4) return vec2(0.0);
    float age = fract(Weather.y + h.x * 7.0 + h.y);
    float x = dist - age * 0.45;
    vec2 g = 0.4 * cos(x * 40.0) * exp(-x * x * 200.0) * (1.0 - age) * offset / dist;
    return -scale * vec2(0.8 * g.x - 0.6 * g.y, 0.6 * g.x + 0.8 * g.y);
}

vec3 viewFromDepth(vec2 uv, float depth) {
    vec4 p = InvProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

vec3 planar(int slot, vec2 uv) {
    if (slot == 1) return texture(Planar1, uv).rgb;
    if (slot == 2) return texture(Planar2, uv).rgb;
    if (slot == 3) return texture(Planar3, uv).rgb;
    return texture(Planar0, uv).rgb;
}

void main() {
    float cover = coverage(relativePos.xz);
    if (cover < 0.01) discard;
    vec2 uv = gl_FragCoord.xy / Size;

    vec2 tilt = Weather.z * (rainTilt(RainA, 1.05, relativePos.xz) + rainTilt(RainB, 1.36, relativePos.xz));
    float mark = 0.0;
    for (int i = 0; i < FootCount && i < 8; i++) {
        vec4 foot = Feet[i];
        if (abs(relativePos.y - foot.z) > 0.2) continue;
        vec2 offset = relativePos.xz - foot.xy;
        float dist = length(offset);
        float fade = max(1.0 - foot.w / 2.1, 0.0);
        mark = max(mark, (1.0 - smoothstep(0.1, 0.18, dist)) * fade);
        float x = dist - 0.1 - foot.w * 0.35;
        if (dist > 1e-4) tilt -= 0.5 * cos(x * 25.0) * exp(-x * x * 150.0) * fade * offset / dist;
    }
    vec3 normal = normalize(vec3(tilt.x, 1.0, tilt.y));
    vec3 ray = normalize(relativePos);
    vec3 dir = reflect(ray, normal);

    // The floor under the film, shifted with the ripples where the shifted lookup still lands on
    // the same floor; darkened as wet, browner and dimmer on soft ground and in a footstep.
    vec2 shifted = clamp(uv + tilt * 0.01, vec2(0.001), vec2(0.999));
    float here = viewFromDepth(uv, texture(SceneDepth, uv).r).z;
    if (abs(viewFromDepth(shifted, texture(SceneDepth, shifted).r).z - here) > 0.25) shifted = uv;
    vec3 wet = texture(SceneColor, shifted).rgb * mix(0.62, 0.5, mud);
    wet = mix(wet, wet * vec3(0.85, 0.72, 0.55), mud * 0.6) * (1.0 - 0.3 * mark);

    // The mirror: a planar map made at this very height, else the sky of the first planar map
    // (the sky is the same in a mirror at any height), else the sky colour.
    vec2 mirrorUv = clamp(uv + tilt * 0.03, vec2(0.001), vec2(0.999));
    float height = relativePos.y + Weather.w;
    vec3 mirrored = Sky;
    bool found = false;
    for (int i = 0; i < PlanarCount && i < 4; i++) {
        if (!found && abs(Heights[i] - height) < 0.05) { mirrored = planar(i, mirrorUv); found = true; }
    }
    if (!found && PlanarCount > 0 && texture(PlanarSkyDepth, mirrorUv).r >= 0.9999) mirrored = texture(Planar0, mirrorUv).rgb;
    mirrored += vec3(1.0, 0.95, 0.85) * 2.0 * (Lighting.x + 0.3 * Lighting.y) * pow(max(dot(dir, LightDirection), 0.0), 250.0);

    float dist = length(relativePos);
    float fog = clamp((dist - Lighting.z) / max(Lighting.w - Lighting.z, 1.0), 0.0, 1.0);
    mirrored = mix(mirrored, Fog.rgb, fog * Fog.a);
    float fresnel = 0.02 + 0.98 * pow(1.0 - clamp(dot(-ray, normal), 0.0, 1.0), 5.0);
    vec3 color = mix(wet, mirrored, fresnel * (1.0 - 0.5 * mud));
    fragColor = vec4(color, cover * (1.0 - fog));
}
