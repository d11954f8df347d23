// Air and horizon fog shared by the horizon pass and the native programs. No #version: this
// text is spliced into other sources, vertex or fragment.
//
// NahrFogMode (HorizonAtmosphere.bindFogUniform): 0 the horizon pass is off, 1 the horizon pass
// fogs the finished frame, 2 it also lays the air mist over it.
// NahrAir* (AtmosphereLighting.bind; none of them is set unless NahrAirState is declared):
//   NahrAirState     x on (0/1), y mist density per block, z camera height, w sky light at the camera 0..1
//   NahrAirSun       x, y sun direction in the world (its z is 0), w daylight 0..1
//   NahrAirAmbient   colour of the air lit by the sky
//   NahrAirSolar     colour of the sunlight
//   NahrAirInverseVP inverse of projection x rotation-only view: screen to camera-relative
//   NahrAirViewport  (0, 0, 1 / window width, 1 / window height)

uniform float NahrFogMode;
uniform vec4 NahrAirState;
uniform vec4 NahrAirSun;
uniform vec3 NahrAirAmbient;
uniform vec3 NahrAirSolar;
uniform mat4 NahrAirInverseVP;
uniform vec4 NahrAirViewport;

// True while the horizon pass fogs the finished frame.
bool nahr_horizon_fog_active() {
    return NahrFogMode > 0.5;
}

// The fog colour a program should use for its own distance fog: while the horizon pass fogs the
// frame, its alpha (the fog amount) is 0, so the fog is not laid on twice.
vec4 nahr_program_fog_color(vec4 fogColor) {
    return nahr_horizon_fog_active() ? vec4(fogColor.rgb, 0.0) : fogColor;
}

// Unit sun direction in the world.
vec3 nahr_air_sun_direction() {
    float size = length(NahrAirSun.xy);
    return size > 1e-4 ? vec3(NahrAirSun.xy / size, 0.0) : vec3(0.0, 1.0, 0.0);
}

// Mist density at a world height: NahrAirState.y up to sea level (y 63), thinning above it with
// a scale height of 48 blocks.
float nahr_air_density(float worldY) {
    return NahrAirState.y * exp(-max(worldY - 63.0, 0.0) / 48.0);
}

// Mist along a straight path of the given length between two world heights: the density taken
// exactly, constant under y 63 and falling off exponentially above.
float nahr_air_optical_depth(float fromY, float toY, float pathLength) {
    float low = min(fromY, toY);
    float high = max(fromY, toY);
    if (high - low < 0.5) {
        return pathLength * nahr_air_density(0.5 * (low + high));
    }
    float perHeight = pathLength / (high - low);
    float below = max(min(high, 63.0) - low, 0.0);
    float start = max(low, 63.0);
    float above = 48.0 * (exp(-(start - 63.0) / 48.0) - exp(-(max(high, 63.0) - 63.0) / 48.0));
    return NahrAirState.y * (below + above) * perHeight;
}

// Share of the light lost in the mist between the camera and a camera-relative point. Less sky
// at the camera, less mist.
float nahr_air_mist_amount(vec3 relative) {
    float depth = nahr_air_optical_depth(NahrAirState.z, NahrAirState.z + relative.y, length(relative));
    return (1.0 - exp(-depth)) * clamp(NahrAirState.w, 0.0, 1.0);
}

// Colour of the mist seen along a direction: the sky-lit air, brighter toward the sun by day.
vec3 nahr_air_mist_color(vec3 direction) {
    float toward = max(dot(normalize(direction), nahr_air_sun_direction()), 0.0);
    return NahrAirAmbient + NahrAirSolar * NahrAirSun.w * 0.35 * pow(toward, 6.0);
}

// Atmospheric light on a surface: the part of its light that comes from the sky takes the hue of
// the air (ambient, plus sunlight on faces turned to the sun). skyLight is 0..1; a zero normal
// counts as half turned to the sun.
vec3 nahr_air_lighting(vec3 color, vec3 normal, float skyLight) {
    if (NahrAirState.x < 0.5) {
        return color;
    }
    float facing = dot(normal, normal) > 1e-6 ? max(dot(normalize(normal), nahr_air_sun_direction()), 0.0) : 0.5;
    vec3 light = NahrAirAmbient + NahrAirSolar * NahrAirSun.w * facing;
    float level = max(dot(light, vec3(0.2126, 0.7152, 0.0722)), 1e-4);
    return color * mix(vec3(1.0), light / level, 0.25 * clamp(skyLight, 0.0, 1.0));
}

// Camera-relative view direction through a window pixel (pass gl_FragCoord.xy), for programs
// without matrices of their own.
vec3 nahr_air_view_direction(vec2 windowPixel) {
    vec2 ndc = (windowPixel - NahrAirViewport.xy) * NahrAirViewport.zw * 2.0 - 1.0;
    vec4 far = NahrAirInverseVP * vec4(ndc, 1.0, 1.0);
    return normalize(far.xyz / far.w);
}
