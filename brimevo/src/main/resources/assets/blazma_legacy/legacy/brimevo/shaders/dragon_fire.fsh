#version 150

// Dragon fire, premultiplied (ONE, 1 - SRC_ALPHA), no depth test: the view ray is marched
// through the volume's unit box (InversePose takes view space to it) and stops at the scene
// (SceneDepth). The flame's shape depends on its kind (Info.y):
//   0 tail: a tongue rising from the bottom of the box (local y -1 up to 1), its tip pushed by Bend;
//   1 wing: flames licking up off the membrane's trailing edge, read from ContourTex (row Info.z,
//     the span position from Fit.xy, the membrane depth from Fit.zw; -1 where there is no membrane);
//   2 mouth: a cone of breath widening from local y -1 out to 1.
// Noise moves through each flame with its phase (Info.x).

uniform sampler2D SceneDepth;
uniform sampler2D NoiseTex;
uniform sampler2D ContourTex;
uniform vec2 TargetSize;
uniform mat4 InverseProjection;
uniform mat4 InversePose[22];
uniform vec4 Info[22];              // phase, kind, contour row, 0
uniform vec3 Bend[22];              // view-space push of the flame tips
uniform vec4 Fit[22];               // span start, span width, contour centre, contour radius

flat in int volume;

out vec4 fragColor;

const int STEPS = 12;
// The membrane sits at this local height in a wing box (its y runs 1.09 above to 0.31 below).
const float MEMBRANE = 0.556;

float density(vec3 p, vec3 bend) {
    vec4 info = Info[volume];
    float kind = info.y;
    float h;
    float shape;
    if (kind < 0.5) {
        h = (p.y + 1.0) * 0.5;
        vec2 across = p.xz - bend.xz * h * h;
        float radius = 0.55 * pow(1.0 - h, 0.7);
        shape = 1.0 - smoothstep(radius * 0.3, radius, length(across));
    } else if (kind < 1.5) {
        vec4 fit = Fit[volume];
        float span = fit.x + (p.x + 1.0) * 0.5 * fit.y;
        float edge = texture(ContourTex, vec2(span, (info.z + 0.5) * 0.25)).r;
        if (edge <= -1.0) return 0.0;
        h = clamp((MEMBRANE - p.y) / (MEMBRANE + 1.0), 0.0, 1.0);
        float depth = fit.z + (p.z - bend.z * h) * fit.w;
        float off = (depth - edge) / (0.12 + 0.2 * h);
        shape = exp(-off * off) * step(0.0, MEMBRANE - p.y + 0.1);
    } else {
        h = (p.y + 1.0) * 0.5;
        // Breath is small and dense: a thin box would otherwise hardly show.
        float radius = 0.45 + 0.55 * h;
        shape = 4.0 * (1.0 - smoothstep(radius * 0.4, radius, length(p.xz)));
    }
    vec2 flow = vec2(p.x * 0.21 + p.z * 0.17 + float(volume) * 0.13, p.y * 0.19 - info.x * 0.35);
    float flicker = texture(NoiseTex, flow).r * 0.7 + texture(NoiseTex, flow * 2.3 + 0.5).g * 0.3;
    return shape * (1.0 - h) * smoothstep(0.25, 0.75, flicker + 0.35 * (1.0 - h));
}

void main() {
    vec2 uv = gl_FragCoord.xy / TargetSize;
    vec4 far = InverseProjection * vec4(vec3(uv, 0.5) * 2.0 - 1.0, 1.0);
    vec3 ray = normalize(far.xyz / far.w);
    vec4 scene = InverseProjection * vec4(vec3(uv, texture(SceneDepth, uv).r) * 2.0 - 1.0, 1.0);
    float sceneDistance = length(scene.xyz / scene.w);

    mat4 toLocal = InversePose[volume];
    vec3 origin = (toLocal * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
    vec3 direction = mat3(toLocal) * ray;
    vec3 t0 = (vec3(-1.0) - origin) / direction, t1 = (vec3(1.0) - origin) / direction;
    float enter = max(max(max(min(t0.x, t1.x), min(t0.y, t1.y)), min(t0.z, t1.z)), 0.0);
    float leave = min(min(min(max(t0.x, t1.x), max(t0.y, t1.y)), max(t0.z, t1.z)), sceneDistance);
    if (leave <= enter) discard;

    vec3 bend = mat3(toLocal) * Bend[volume];
    float stride = (leave - enter) / float(STEPS);
    float amount = 0.0;
    float heat = 0.0;
    for (int i = 0; i < STEPS; i++) {
        vec3 p = origin + direction * (enter + (float(i) + 0.5) * stride);
        float d = density(p, bend);
        amount += d * stride;
        heat = max(heat, d);
    }
    float alpha = 1.0 - exp(-amount * 2.2);
    if (alpha < 0.003) discard;
    vec3 color = mix(vec3(0.30, 0.06, 0.55), vec3(0.95, 0.55, 1.0), heat * heat);
    fragColor = vec4(color * alpha, alpha);
}
