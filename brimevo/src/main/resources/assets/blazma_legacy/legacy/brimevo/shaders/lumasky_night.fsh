#version 150

// Night sky, drawn over the vanilla sky (its stars and moon stay): nebulae, a soft glow round the
// moon and the meteor streak, faded in by NightBlend. Blended SRC_ALPHA, 1 - SRC_ALPHA; the
// target's alpha is kept. LumaNight replaces the four import lines below with the files' text.

#moj_import <nahr_luma_night_tone.glsl>
#moj_import <nahr_meteor.glsl>
#moj_import <meteor_sky.glsl>
#moj_import <nebula_sky.glsl>

uniform vec3 sunPosition;               // the sun in view space, 100 units out
uniform mat4 gbufferProjectionInverse;
uniform mat4 gbufferModelViewInverse;
uniform vec4 NightViewport;             // x, y, width, height in pixels
uniform float NightBlend;               // night weight 0..1
uniform float rainStrength;
uniform int moonPhase;                  // 0 full .. 4 new .. 7

out vec4 fragColor;

// Puts a layer of the given colour and cover over what is gathered so far (premultiplied).
vec4 over(vec4 below, vec3 color, float cover) {
    cover = clamp(cover, 0.0, 1.0);
    return vec4(color * cover + below.rgb * (1.0 - cover), cover + below.a * (1.0 - cover));
}

void main() {
    vec2 uv = (gl_FragCoord.xy - NightViewport.xy) / NightViewport.zw;
    vec4 view = gbufferProjectionInverse * vec4(uv * 2.0 - 1.0, 1.0, 1.0);
    vec3 direction = normalize(mat3(gbufferModelViewInverse) * (view.xyz / view.w));
    vec3 sun = normalize(mat3(gbufferModelViewInverse) * sunPosition);
    float visibility = NightBlend * nahr_night_visibility();

    vec4 layers = vec4(0.0);

    vec4 nebula = nahr_nebula(direction, sun);
    layers = over(layers, nebula.rgb, nebula.a * visibility * smoothstep(-0.05, 0.15, direction.y));

    // Moon glow: opposite the sun, as bright as the lit part of the moon, washed out by rain.
    float lit = 0.5 + 0.5 * cos(float(moonPhase) * 3.14159265 / 4.0);
    float toMoon = max(dot(direction, -sun), 0.0);
    layers = over(layers, vec3(0.62, 0.70, 0.85), 0.25 * lit * pow(toMoon, 48.0) * (1.0 - rainStrength) * visibility);

    vec4 meteor = nahr_meteor_streak(direction);
    layers = over(layers, meteor.rgb, meteor.a * NightBlend);

    fragColor = layers.a > 0.0 ? vec4(layers.rgb / layers.a, layers.a) : vec4(0.0);
}
