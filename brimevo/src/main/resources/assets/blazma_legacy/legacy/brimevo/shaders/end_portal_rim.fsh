#version 150

// End portal rim glow, premultiplied (ONE, 1 - SRC_ALPHA), drawn on the back faces of each box
// with no depth test. The glow is the length of the view ray inside the box, cut short where the
// scene (SceneDepth) lies nearer. Edges (type 0/1) shimmer teal along their length; the twelve
// eyes (type 2) glow green, each in its own rhythm.

uniform sampler2D SceneDepth;
uniform sampler2D NoiseTex;
uniform vec2 TargetSize;
uniform mat4 InverseVP;
uniform float Phase;                // 0..2 pi per 6400 ticks
uniform float Strength;
uniform vec4 EdgeMin[64];
uniform vec4 EdgeMax[64];
uniform vec4 EdgeInfo[64];          // type (0/1 edge axis, 2 eye), index base, sign, portal offset

flat in int box;

out vec4 fragColor;

vec3 unproject(vec2 uv, float depth) {
    vec4 p = InverseVP * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

void main() {
    vec2 uv = gl_FragCoord.xy / TargetSize;
    vec3 scene = unproject(uv, texture(SceneDepth, uv).r);
    vec3 ray = normalize(unproject(uv, 0.5));
    vec3 lo = EdgeMin[box].xyz, hi = EdgeMax[box].xyz;
    vec3 t0 = lo / ray, t1 = hi / ray;
    float enter = max(max(max(min(t0.x, t1.x), min(t0.y, t1.y)), min(t0.z, t1.z)), 0.0);
    float leave = min(min(max(t0.x, t1.x), max(t0.y, t1.y)), max(t0.z, t1.z));
    leave = min(leave, length(scene));
    float inside = max(leave - enter, 0.0);
    if (inside <= 0.0) discard;

    vec4 info = EdgeInfo[box];
    vec3 middle = ray * (enter + leave) * 0.5;
    vec3 local = (middle - lo) / max(hi - lo, vec3(1e-3));
    float height = local.y;
    vec3 color;
    float glow;
    if (info.x < 1.5) {
        float along = info.x < 0.5 ? local.x : local.z;
        float n = texture(NoiseTex, vec2(along * 0.75 + info.y * 0.1 + info.w, height * 0.3 + Phase * info.z * 0.5)).r;
        glow = (0.4 + 0.9 * n) * (1.0 - height) * inside * 2.5;
        color = mix(vec3(0.10, 0.75, 0.65), vec3(0.45, 0.35, 0.95), n);
    } else {
        float beat = 0.65 + 0.35 * sin(Phase * 40.0 + info.y * 1.7 + info.w);
        vec2 centre = local.xz - 0.5;
        glow = beat * (1.0 - smoothstep(0.0, 0.5, length(centre))) * inside * 4.0 * info.z;
        color = vec3(0.30, 0.95, 0.55);
    }
    float alpha = clamp(glow * Strength * EdgeMin[box].w, 0.0, 1.0);
    fragColor = vec4(color * alpha, alpha * 0.5);
}
