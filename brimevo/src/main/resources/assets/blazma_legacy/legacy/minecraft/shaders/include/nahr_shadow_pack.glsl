// Directional shadow maps keep, beside their depth attachment, an RGBA8 colour target: the
// casters write their window depth packed into RGB (24 bits), and alpha is 1 where a solid caster
// was drawn and 0 where grass was drawn in the grass pass. The target is cleared to white, which
// reads back as depth 1 (nothing in the way) and no grass.

vec3 nahr_pack_depth(float depth) {
    uint bits = uint(clamp(depth, 0.0, 1.0) * 16777215.0 + 0.5);
    return vec3(float((bits >> 16u) & 255u), float((bits >> 8u) & 255u), float(bits & 255u)) / 255.0;
}

float nahr_unpack_depth(vec3 rgb) {
    vec3 bytes = floor(rgb * 255.0 + 0.5);
    return dot(bytes, vec3(65536.0, 256.0, 1.0)) / 16777215.0;
}
