#version 150

// Firefly sprite: a round yellow-green glow, brightest in the middle. Added to the frame
// (blend ONE, ONE), so only the colour counts.

in vec2 corner;
in float glow;

out vec4 fragColor;

void main() {
    float r2 = dot(corner, corner);
    float light = glow * (exp(-6.0 * r2) + 0.25 * exp(-1.5 * r2)) * (1.0 - smoothstep(0.64, 1.0, r2));
    fragColor = vec4(vec3(0.75, 1.0, 0.35) * light, 1.0);
}
