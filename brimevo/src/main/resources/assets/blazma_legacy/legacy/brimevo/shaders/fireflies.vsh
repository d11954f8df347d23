#version 150

// Fireflies: two triangles (6 vertices) per sprite, three sprites per habitat, so the habitat is
// gl_InstanceID / 3. Each sprite drifts round its habitat, 0.5 to 1.1 blocks up, and blinks.
// The quads face the camera. gl_ClipDistance[0] keeps them above the water plane in the planar
// reflection (ClipHeight is -1e6 elsewhere).

uniform mat4 ViewProjection;
uniform vec3 CameraRight;
uniform vec3 CameraUp;
uniform float FlyTime;          // seconds
uniform float FlyStrength;      // night and weather 0..1
uniform float ClipHeight;       // water plane, relative to the camera
uniform vec4 Habitats[48];      // camera-relative position, seed 0..500
uniform float HabitatFade[48];  // fade-in 0..1

out vec2 corner;
out float glow;

const vec2 CORNERS[6] = vec2[6](vec2(-1.0, -1.0), vec2(1.0, -1.0), vec2(1.0, 1.0),
    vec2(-1.0, -1.0), vec2(1.0, 1.0), vec2(-1.0, 1.0));

void main() {
    int habitat = gl_InstanceID / 3;
    int sprite = gl_InstanceID - habitat * 3;
    vec4 home = Habitats[habitat];
    float phase = home.w + float(sprite) * 2.1;
    float t = FlyTime * (0.35 + 0.1 * float(sprite));
    vec3 drift = vec3(1.2 * sin(t + phase), 0.8 + 0.3 * sin(1.7 * t + 1.3 * phase), 1.2 * cos(0.8 * t + 0.7 * phase));
    float blink = pow(0.5 + 0.5 * sin(2.3 * FlyTime + 3.7 * phase), 3.0);
    glow = blink * FlyStrength * HabitatFade[habitat];
    corner = CORNERS[gl_VertexID];
    vec3 position = home.xyz + drift + (CameraRight * corner.x + CameraUp * corner.y) * 0.12;
    gl_Position = ViewProjection * vec4(position, 1.0);
    gl_ClipDistance[0] = position.y - ClipHeight;
}
