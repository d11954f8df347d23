// Light terms for the native terrain and entity programs.

// The lightmap is 16x16: x is the block light level, y the sky light level. UV2 carries each
// level times 16 (0..240), so level n is read at the centre of texel n.
vec4 blazma_lightmap(sampler2D lightmap, ivec2 light) {
    return texture(lightmap, (clamp(vec2(light), 0.0, 240.0) + 8.0) / 256.0);
}

// The overlay texel at UV1 holds a tint colour; its alpha is how much of the surface colour
// stays (1 = untouched, lower = more of the tint, e.g. the red of a hurt entity).
vec4 blazma_overlay(sampler2D overlay, ivec2 coord) {
    return texelFetch(overlay, clamp(coord, ivec2(0), textureSize(overlay, 0) - 1), 0);
}

vec3 blazma_apply_overlay(vec3 color, vec4 overlay) {
    return mix(overlay.rgb, color, overlay.a);
}

// Entity shading from the two level light directions: a fixed ambient share plus Lambert terms.
// Before any light direction is known (both zero) the surface is left unshaded.
float blazma_directional_shade(vec3 normal, vec3 light0, vec3 light1) {
    if (dot(normal, normal) < 1e-8 || dot(light0, light0) + dot(light1, light1) < 1e-8) {
        return 1.0;
    }
    vec3 n = normalize(normal);
    float diffuse = 0.0;
    if (dot(light0, light0) > 1e-8) diffuse += max(dot(n, normalize(light0)), 0.0);
    if (dot(light1, light1) > 1e-8) diffuse += max(dot(n, normalize(light1)), 0.0);
    return min(1.0, 0.4 + 0.6 * diffuse);
}
