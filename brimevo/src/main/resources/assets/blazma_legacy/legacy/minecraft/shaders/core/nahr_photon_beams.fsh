#version 150

// One light shaft: a cylinder from its source along its direction. A pixel gathers light for the
// stretch of its view ray that runs inside the cylinder, up to the scene surface. Power already
// holds the beam's cross-section, the sun height, daylight and the configured strength.
// Looking up, the radius widens (ViewUpward, UpwardSmoothing) so the shafts blend smoothly.

uniform sampler2D SceneDepth;

uniform mat4 InvProjMat;
uniform mat4 InvViewMat;
uniform vec2 TargetSize;
uniform float ViewUpward;
uniform float Radius;
uniform float UpwardSmoothing;
uniform float Power;

flat in vec3 beamSource;
flat in vec3 beamDirection;
flat in float beamLength;
flat in float beamWidth;
flat in float beamWeight;

out vec4 fragColor;

vec3 cameraRelative(vec2 uv, float depth) {
    vec4 view = InvProjMat * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return (InvViewMat * vec4(view.xyz / view.w, 1.0)).xyz;
}

void main() {
    vec2 uv = gl_FragCoord.xy / TargetSize;
    float depth = texture(SceneDepth, uv).r;
    vec3 ray = normalize(cameraRelative(uv, 1.0));
    float reach = depth >= 1.0 ? 1e6 : length(cameraRelative(uv, depth));

    float upward = clamp((ViewUpward - 0.25) / 0.5, 0.0, 1.0);
    upward = upward * upward * (3.0 - 2.0 * upward) * UpwardSmoothing;
    float radius = Radius * (1.0 + upward) * beamWidth;

    // Closest points of the view ray (t along it) and the beam axis (s along it).
    float b = dot(ray, beamDirection);
    float d = dot(ray, -beamSource);
    float e = dot(beamDirection, -beamSource);
    float parallel = 1.0 - b * b;
    float t = parallel > 1e-5 ? (b * e - d) / parallel : 0.0;
    float s = clamp(e + t * b, 0.0, beamLength);
    t = clamp(dot(beamSource + beamDirection * s, ray), 0.0, reach);
    s = clamp(dot(ray * t - beamSource, beamDirection), 0.0, beamLength);
    float miss = length(ray * t - beamSource - beamDirection * s);
    if (miss >= radius) discard;

    // Path inside the cylinder, longer when the ray runs along the beam; the water takes up part
    // of the scattered light on its way back to the eye.
    float chord = 2.0 * sqrt(radius * radius - miss * miss);
    float path = min(chord / max(sqrt(parallel), 0.001), beamLength);
    float light = Power * beamWeight * 0.05 * path / (3.14159265 * radius * radius) * exp(-t / 24.0);
    fragColor = vec4(vec3(light), light);
}
