
// Pre-rain prelude (text spliced at the top of the cloud shader): up to three storm cells gather
// before rain. Clouds near a cell darken towards storm grey and light up with its distant flashes.
// NahrPreludeCells[i] = (world x, world z, 1/radius^2, weight); NahrPreludeFlash holds each cell's
// flash, NahrPreludeStrength how far the prelude has built up (0 = off).

uniform float NahrPreludeStrength;
uniform vec4 NahrPreludeCells[3];
uniform vec3 NahrPreludeFlash;

vec3 nahrPreludeColour(vec3 color, vec3 position) {
    if (NahrPreludeStrength <= 0.001) return color;
    float storm = 0.0;
    float flash = 0.0;
    for (int i = 0; i < 3; i++) {
        vec2 offset = position.xz - NahrPreludeCells[i].xy;
        float near = exp(-dot(offset, offset) * NahrPreludeCells[i].z) * NahrPreludeCells[i].w;
        storm = max(storm, near);
        flash += near * NahrPreludeFlash[i];
    }
    storm *= NahrPreludeStrength;
    vec3 dark = color * vec3(0.45, 0.48, 0.55);
    return mix(color, dark, storm) + vec3(0.75, 0.8, 1.0) * min(flash, 1.0) * NahrPreludeStrength * 0.8;
}
