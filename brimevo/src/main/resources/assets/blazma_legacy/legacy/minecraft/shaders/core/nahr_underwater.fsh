#version 150

// Underwater post pass: a gentle wobble of the view, caustics on lit surfaces, light absorbed
// with distance (red first) as set by Clarity, and the sun/moon light shafts added from the
// half-size photon map.

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D NoiseTex;
uniform sampler2D PhotonMap;

uniform mat4 InvProjMat;
uniform mat4 InvViewMat;
uniform vec3 CameraWorld;
uniform vec2 ScreenSize;
uniform float Time;
uniform float WaveSpeed;
uniform float Caustics;
uniform float Clarity;
uniform float Daylight;
uniform float Moonlight;
uniform vec3 BeamTint;
uniform int PhotonReady;

in vec2 texCoord;

out vec4 fragColor;

vec3 cameraRelative(vec2 uv, float depth) {
    vec4 view = InvProjMat * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return (InvViewMat * vec4(view.xyz / view.w, 1.0)).xyz;
}

void main() {
    float t = Time * WaveSpeed;
    // About one pixel of wobble at 1080 lines.
    vec2 wobble = vec2(sin(texCoord.y * 37.0 + t * 2.1), cos(texCoord.x * 29.0 + t * 1.7)) / ScreenSize.y;
    vec2 uv = clamp(texCoord + wobble, 0.0, 1.0);
    vec3 colour = texture(SceneColor, uv).rgb;
    float depth = texture(SceneDepth, uv).r;
    bool open = depth >= 1.0;
    vec3 rel = cameraRelative(uv, depth);
    float dist = open ? 96.0 : length(rel);
    float light = Daylight + 0.3 * Moonlight;

    // Two drifting layers of the noise; where they meet the bright lines of the caustics appear.
    // Only surfaces facing up catch them, and not the open water beyond the scene.
    vec3 world = rel + CameraWorld;
    float a = texture(NoiseTex, world.xz / 9.0 + vec2(t * 0.021, t * 0.013)).r;
    float b = texture(NoiseTex, world.xz / 7.0 - vec2(t * 0.017, t * 0.023)).r;
    float caustic = pow(1.0 - abs(a - b), 8.0);
    vec3 normal = normalize(cross(dFdx(rel), dFdy(rel)));
    if (dot(normal, rel) > 0.0) normal = -normal;
    float up = open ? 0.0 : max(normal.y, 0.0);
    colour *= 1.0 + Caustics * caustic * light * up * exp(-dist / 24.0);

    vec3 absorption = vec3(0.09, 0.035, 0.025) / max(Clarity, 0.05);
    vec3 transmitted = exp(-absorption * dist);
    vec3 water = vec3(0.02, 0.12, 0.18) * (light + 0.04);
    colour = colour * transmitted + water * (1.0 - transmitted);

    if (PhotonReady != 0) {
        colour += texture(PhotonMap, texCoord).rgb * BeamTint;
    }
    fragColor = vec4(colour, 1.0);
}
