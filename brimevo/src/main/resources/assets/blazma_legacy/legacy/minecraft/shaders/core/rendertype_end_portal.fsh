#version 150

// End portal surface: a dim backdrop (Sampler0) under stacked layers of the portal pattern
// (Sampler1). Each layer lies deeper than the one before: a finer pattern, a slower drift in its
// own direction, a colour running from teal to violet and fading with depth. Opaque, with fog.
// With EndPortalDesign's noise (NahrEndNoiseReady), each layer is the noise on a plane that deep
// below the surface, where the view ray meets it: the layers shift against each other as the
// eye moves (NahrEndEye: the camera mod 256) and drift with NahrEndPhase.

#moj_import <blazma_fog.glsl>

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform vec4 ColorModulator;
uniform float GameTime;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform sampler2D NahrEndNoise;
uniform vec3 NahrEndEye;
uniform float NahrEndPhase;
uniform int NahrEndNoiseReady;

in vec4 portalClip;
in vec3 portalPosition;
in float vertexDistance;

out vec4 fragColor;

const int PORTAL_LAYERS = 12;

void main() {
    vec2 screen = portalClip.xy / portalClip.w * 0.5 + 0.5;
    vec3 color = texture(Sampler0, screen).rgb * 0.2;
    for (int i = 0; i < PORTAL_LAYERS; ++i) {
        float depth = float(i) / float(PORTAL_LAYERS - 1);
        // Texture widths per day, in whole numbers: when GameTime wraps at the end of a day every
        // layer has moved by whole repeats, so the wrap does not show. Deeper layers move slower.
        vec2 velocity = vec2(float((i * 7) % 11) - 5.0, float((i * 5) % 9) - 4.0);
        if (velocity == vec2(0.0)) {
            velocity = vec2(1.0, 2.0);
        }
        velocity *= float(PORTAL_LAYERS + 4 - i);
        vec2 uv = screen * mix(1.0, 3.0, depth) + velocity * GameTime + vec2(0.37, 0.61) * float(i);
        vec3 tint = mix(vec3(0.10, 0.55, 0.50), vec3(0.35, 0.15, 0.60), depth) * (1.0 - 0.6 * depth);
        if (NahrEndNoiseReady != 0) {
            vec3 ray = normalize(portalPosition);
            vec3 below = portalPosition + ray * ((0.3 + 0.6 * float(i)) / max(-ray.y, 0.08));
            vec2 drift = vec2(cos(NahrEndPhase + float(i)), sin(NahrEndPhase + float(i))) * 0.2;
            uv = (below.xz + NahrEndEye.xz) * mix(0.09, 0.03, depth) + drift + vec2(0.37, 0.61) * float(i);
            color += textureGrad(NahrEndNoise, fract(uv), dFdx(uv), dFdy(uv)).rgb * tint * 0.5;
            continue;
        }
        // fract repeats the pattern whatever the texture's wrap mode; the gradients of the
        // unwrapped coordinate keep the repeat seams free of mip jumps.
        color += textureGrad(Sampler1, fract(uv), dFdx(uv), dFdy(uv)).rgb * tint;
    }
    fragColor = blazma_apply_fog(vec4(color, 1.0) * ColorModulator, vertexDistance, FogStart, FogEnd, FogColor);
}
