#version 150

// Caustic mesh (no vertex attributes; 4-vertex strips, 18 instances per grid cell). Each grid
// cell between four water sources is carried down along the refracted sun rays in 18 slices
// through the water; a slice that the rays squeeze to a smaller area gets brighter.
// SourceData texel (x, z): source y relative to the camera, beam length, jitter x, jitter z
// (all zero where no beam starts).

uniform sampler2D SourceData;
uniform sampler2D NormalTex;

uniform mat4 BeamView;
uniform mat4 BeamProjection;
uniform vec2 SourceOrigin;
uniform vec2 EmissionCenter;
uniform vec2 NormalOriginA;
uniform vec2 NormalOriginB;
uniform vec3 SunDirection;
uniform vec3 PhaseOrigin;
uniform float Step;
uniform float OpticalAmplitude;
uniform float NormalBlend;
uniform float Power;
uniform int GridSize;
uniform int FarPatch;
uniform int OpticalPattern;

out vec3 meshRelative;
flat out float meshLight;

// Surface normal at a point given relative to the grid origin: the baked normal map (pattern 2,
// R = x, G = z, B = up) or one of the two sets of three waves (phases given at the origin).
vec3 surfaceNormal(vec2 local) {
    vec2 slope;
    if (OpticalPattern == 2) {
        vec3 a = texture(NormalTex, NormalOriginA + local / 12.0).rbg * 2.0 - 1.0;
        vec3 b = texture(NormalTex, NormalOriginB + local * 1.73 / 12.0).rbg * 2.0 - 1.0;
        slope = NormalBlend * a.xz / max(a.y, 0.1) + (1.0 - NormalBlend) * b.xz / max(b.y, 0.1);
    } else if (OpticalPattern == 1) {
        vec3 phase = PhaseOrigin + vec3(1.15 * local.x + 0.45 * local.y, -0.65 * local.x + 1.37 * local.y, 0.42 * local.x - 0.95 * local.y);
        slope = -vec2(0.06325 * cos(phase.x) - 0.026 * cos(phase.y) + 0.0105 * cos(phase.z),
                      0.02475 * cos(phase.x) + 0.0548 * cos(phase.y) - 0.02375 * cos(phase.z));
    } else {
        vec3 phase = PhaseOrigin + vec3(3.7 * local.x + 2.1 * local.y, -2.6 * local.x + 4.8 * local.y, 4.2 * local.x - 3.4 * local.y);
        slope = -vec2(0.0555 * cos(phase.x) - 0.0312 * cos(phase.y) + 0.042 * cos(phase.z),
                      0.0315 * cos(phase.x) + 0.0576 * cos(phase.y) - 0.034 * cos(phase.z));
    }
    return normalize(vec3(slope.x * OpticalAmplitude, 1.0, slope.y * OpticalAmplitude));
}

// Where the ray from grid point (x, z) is after the given fraction of its length; w = 0 when no
// beam starts there.
vec4 corner(ivec2 cell, float fraction) {
    vec4 data = texelFetch(SourceData, cell, 0);
    vec2 local = vec2(cell) * Step + data.zw;
    vec3 source = vec3(SourceOrigin.x + local.x, data.x, SourceOrigin.y + local.y);
    vec3 ray = refract(-normalize(SunDirection), surfaceNormal(local), 0.75);
    return vec4(source + ray * data.y * fraction, data.y > 0.0 ? 1.0 : 0.0);
}

void main() {
    int cells = GridSize - 1;
    int cellIndex = gl_InstanceID / 18;
    ivec2 cell = ivec2(cellIndex % cells, cellIndex / cells);
    float fraction = (float(gl_InstanceID % 18) + 0.5) / 18.0;
    vec4 c00 = corner(cell, fraction);
    vec4 c10 = corner(cell + ivec2(1, 0), fraction);
    vec4 c01 = corner(cell + ivec2(0, 1), fraction);
    vec4 c11 = corner(cell + ivec2(1, 1), fraction);
    int v = gl_VertexID;
    vec3 position = v == 0 ? c00.xyz : v == 1 ? c10.xyz : v == 2 ? c01.xyz : c11.xyz;

    // Area of the slice against the cell's area at the surface.
    float area = 0.5 * length(cross(c11.xyz - c00.xyz, c01.xyz - c10.xyz));
    float focus = min(Step * Step / max(area, 1e-4), 8.0);
    // Near and far patches hand over between 8 and 11 blocks; the far one fades out by 96.
    vec2 fromCentre = abs(position.xz - EmissionCenter);
    float range = max(fromCentre.x, fromCentre.y);
    float weight = FarPatch != 0 ? smoothstep(8.0, 11.0, range) * (1.0 - smoothstep(80.0, 96.0, range)) : 1.0 - smoothstep(8.0, 11.0, range);
    bool valid = c00.w * c10.w * c01.w * c11.w > 0.0;
    meshLight = valid ? Power * weight * focus / 18.0 : 0.0;
    meshRelative = position;
    gl_Position = valid ? BeamProjection * BeamView * vec4(position, 1.0) : vec4(2.0, 2.0, 2.0, 1.0);
}
