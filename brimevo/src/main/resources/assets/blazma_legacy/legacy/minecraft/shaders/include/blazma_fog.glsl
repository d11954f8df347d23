// Distance fog for the native terrain and entity programs.

// FogShape 0: straight distance from the camera (a sphere).
// FogShape 1: the larger of the horizontal distance and the height difference (a cylinder).
float blazma_fog_distance(vec3 cameraRelative, int shape) {
    if (shape == 1) {
        return max(length(cameraRelative.xz), abs(cameraRelative.y));
    }
    return length(cameraRelative);
}

// Linear fog: none before start, all of fogColor from end on; fogColor.a scales the amount.
// The alpha of the surface is kept.
vec4 blazma_apply_fog(vec4 color, float dist, float start, float end, vec4 fogColor) {
    float amount = end > start ? clamp((dist - start) / (end - start), 0.0, 1.0) : step(end, dist);
    return vec4(mix(color.rgb, fogColor.rgb, amount * fogColor.a), color.a);
}
