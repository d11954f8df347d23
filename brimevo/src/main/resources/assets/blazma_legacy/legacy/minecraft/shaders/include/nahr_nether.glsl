// Nether atmosphere for the native programs. No #version: this text is spliced into other
// sources, vertex or fragment.
//
// NetherEnvironment.bind (none of them is set unless NahrNetherState is declared):
//   NahrNetherState   x on (0/1), y lava heat near the camera 0..1
//   NahrNetherAmbient ambient colour of the biomes round the camera
//   NahrNetherFog     fog colour of those biomes, warmed by lava

uniform vec4 NahrNetherState;
uniform vec3 NahrNetherAmbient;
uniform vec3 NahrNetherFog;

bool nahr_nether_active() {
    return NahrNetherState.x > 0.5;
}

// The biome fog colour while the Nether atmosphere is on, otherwise the given colour.
vec3 nahr_nether_fog_color(vec3 otherwise) {
    return nahr_nether_active() ? NahrNetherFog : otherwise;
}

// Nether light on a surface: the part not lit by blocks takes half of the biome ambient hue, and
// lava nearby warms everything. blockLight is 0..1.
vec3 nahr_nether_lighting(vec3 color, float blockLight) {
    if (!nahr_nether_active()) {
        return color;
    }
    float level = max(dot(NahrNetherAmbient, vec3(0.2126, 0.7152, 0.0722)), 1e-4);
    vec3 tinted = color * mix(vec3(1.0), NahrNetherAmbient / level, 0.5 * (1.0 - clamp(blockLight, 0.0, 1.0)));
    return tinted * (vec3(1.0) + NahrNetherState.y * vec3(0.22, 0.06, 0.0));
}
