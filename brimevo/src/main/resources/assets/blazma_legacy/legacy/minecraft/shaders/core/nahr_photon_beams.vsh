#version 150

// Underwater light shafts (BLOCK format, packed): one screen-space box per beam.
// Position: box corner in NDC xy, z = beam source z relative to the camera.
// UV0: source x, y relative to the camera. UV2.y: beam length * 32.
// Color: r = grid scale / 255, g = weight, b = spread * 128 / 255. Normal: beam direction.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

flat out vec3 beamSource;
flat out vec3 beamDirection;
flat out float beamLength;
flat out float beamWidth;
flat out float beamWeight;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    beamSource = vec3(UV0, Position.z);
    beamDirection = normalize(Normal);
    beamLength = float(UV2.y) / 32.0;
    beamWidth = Color.r * 255.0 * (Color.b * 255.0 / 128.0);
    beamWeight = Color.g;
}
