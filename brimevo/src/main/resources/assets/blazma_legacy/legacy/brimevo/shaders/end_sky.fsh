#version 150

// End sky, drawn opaque over the whole screen (no blend, no depth): a deep violet dome, slow
// nebula bands from the noise texture turning once per Phase cycle, sparse stars, and the cosmic
// event of the moment: a flare (kind 0) or a rift (kind 1) in its direction, growing with its
// progress and fading with its strength.

uniform vec4 Viewport;              // x, y, width, height in pixels
uniform mat4 InverseProjection;
uniform mat4 InverseView;
uniform float Phase;                // 0..2 pi per 6400 ticks
uniform sampler2D NoiseTex;
uniform vec4 CosmicEvent;           // direction xyz, strength 0..1
uniform float CosmicProgress;       // 0..1 through the event
uniform float CosmicKind;           // 0 flare, 1 rift

out vec4 fragColor;

void main() {
    vec2 uv = (gl_FragCoord.xy - Viewport.xy) / Viewport.zw;
    vec4 view = InverseProjection * vec4(uv * 2.0 - 1.0, 0.5, 1.0);
    vec3 direction = normalize(mat3(InverseView) * (view.xyz / view.w));

    float height = direction.y;
    vec3 color = mix(vec3(0.035, 0.025, 0.07), vec3(0.09, 0.05, 0.16), smoothstep(-0.3, 0.6, height));

    // Nebula: the noise read on the dome (direction projected from below), turning with Phase.
    float c = cos(Phase), s = sin(Phase);
    vec2 dome = direction.xz / (abs(direction.y) + 0.6);
    dome = vec2(c * dome.x - s * dome.y, s * dome.x + c * dome.y);
    vec4 noise = texture(NoiseTex, dome * 0.35 + 0.5);
    float nebula = smoothstep(0.45, 0.85, noise.r * 0.7 + noise.g * 0.3);
    color += nebula * mix(vec3(0.16, 0.05, 0.22), vec3(0.06, 0.10, 0.24), noise.b);

    // Stars: the brightest noise texels on a finer grid.
    float star = texture(NoiseTex, dome * 2.7 + vec2(0.31, 0.17)).a;
    color += vec3(0.8, 0.75, 1.0) * smoothstep(0.93, 0.99, star);

    // The cosmic event: a round flare, or a rift drawn out across its direction.
    vec3 toward = normalize(CosmicEvent.xyz);
    float strength = CosmicEvent.w;
    if (strength > 0.0) {
        float angle = acos(clamp(dot(direction, toward), -1.0, 1.0));
        float size = 0.06 + 0.25 * CosmicProgress;
        float glow;
        if (CosmicKind < 0.5) {
            glow = exp(-angle * angle / (size * size));
        } else {
            vec3 across = normalize(cross(toward, vec3(0.0, 1.0, 0.0)));
            float along = dot(direction - toward, across);
            float off = length(direction - toward - across * along);
            glow = exp(-off * off / (0.002 + 0.01 * size)) * exp(-along * along / (size * size * 4.0));
        }
        color += strength * glow * vec3(0.85, 0.55, 1.0);
    }

    fragColor = vec4(color, 1.0);
}
