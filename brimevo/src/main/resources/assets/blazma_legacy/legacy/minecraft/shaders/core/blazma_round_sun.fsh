#version 150

// The sun drawn without a texture: with NahrRoundSun 1 a round disc with a soft halo, otherwise
// a plain square. ColorModulator.a fades it (rain). Blended SRC_ALPHA, ONE.

uniform vec4 ColorModulator;
uniform float NahrRoundSun;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 p = texCoord0 * 2.0 - 1.0;
    float shape;
    if (NahrRoundSun > 0.5) {
        float r = length(p);
        float disc = 1.0 - smoothstep(0.40, 0.44, r);
        float halo = 0.45 * exp(-6.0 * r * r) * (1.0 - smoothstep(0.8, 1.0, r));
        shape = max(disc, halo);
    } else {
        shape = max(abs(p.x), abs(p.y)) < 0.5 ? 1.0 : 0.0;
    }
    fragColor = vec4(1.0, 0.94, 0.80, shape) * ColorModulator;
}
