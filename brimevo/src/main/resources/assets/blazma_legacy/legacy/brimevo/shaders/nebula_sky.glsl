// Nebulae in the night sky (spliced into lumasky_night.fsh; no #version).
// NahrNebulaAtlas (unit 7, 1024x1024) holds four field masks, one in each of its R, G, B and A
// channels, laid over the whole star sphere by an octahedral map; the masks fade to 0 toward the
// atlas border, where the map folds. NahrNebulaState: x strength, y field shown now (0..3),
// z next field, w cross-fade to it 0..1. NahrNebulaMotion: four slow sines for the drift.

uniform sampler2D NahrNebulaAtlas;
uniform vec4 NahrNebulaState;
uniform vec4 NahrNebulaMotion;

// Atlas position of a direction: the octahedron round the z axis (the axis the sky turns
// about), its z < 0 half folded out to the corners.
vec2 nahr_nebula_atlas_position(vec3 d) {
    d /= abs(d.x) + abs(d.y) + abs(d.z);
    vec2 p = d.xy;
    if (d.z < 0.0) {
        vec2 away = vec2(d.x >= 0.0 ? 1.0 : -1.0, d.y >= 0.0 ? 1.0 : -1.0);
        p = (1.0 - abs(d.yx)) * away;
    }
    return p * 0.5 + 0.5;
}

// Picks one channel: 0 R, 1 G, 2 B, 3 A.
vec4 nahr_nebula_channel(float index) {
    return vec4(equal(vec4(0.0, 1.0, 2.0, 3.0), vec4(floor(index + 0.5))));
}

// Colour and cover of the nebula along a world view direction. The stars turn with the sun, so
// the direction is first turned about the z axis until the sun would stand at the top.
vec4 nahr_nebula(vec3 direction, vec3 sun) {
    if (NahrNebulaState.x <= 0.0) {
        return vec4(0.0);
    }
    vec3 star = vec3(direction.x * sun.y - direction.y * sun.x, direction.x * sun.x + direction.y * sun.y, direction.z);
    vec2 uv = nahr_nebula_atlas_position(star);
    vec4 field = 0.5 * (texture(NahrNebulaAtlas, uv + NahrNebulaMotion.xy * 0.004)
        + texture(NahrNebulaAtlas, uv + NahrNebulaMotion.zw * 0.004));
    float now = dot(field, nahr_nebula_channel(NahrNebulaState.y));
    float next = dot(field, nahr_nebula_channel(NahrNebulaState.z));
    float mask = mix(now, next, clamp(NahrNebulaState.w, 0.0, 1.0));
    vec3 color = mix(vec3(0.36, 0.20, 0.55), vec3(0.56, 0.66, 0.95), mask);
    return vec4(color, mask * NahrNebulaState.x * 0.45);
}
