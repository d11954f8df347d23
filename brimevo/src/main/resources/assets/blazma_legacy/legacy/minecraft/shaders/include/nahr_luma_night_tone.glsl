// Day and night light tone for lit surfaces, and how visible the night sky is. No #version:
// this text is spliced into other sources, vertex or fragment.
//
// Daylighting.bind (none of them is set unless NahrDayWeight is declared):
//   NahrDayWeight     0..1, how much daylight lighting applies (0 at night, when off, under water)
//   NahrNightWeight   0..1, the night envelope
//   NahrMoonPhaseLoss 0 at full moon .. 1 at new moon
//   NahrDaySun        sun direction in the world (its z is 0)
//   NahrDayDirect, NahrDaySky, NahrDayGround: sunlight, sky fill and ground bounce (may pass 1)
// LumaNight.bindTone, only while the night weight is above 0 (none is set unless NahrNightTime
// is declared):
//   NahrNightTime 0..23999, NahrNightRain 0..1, NahrNightEye (0, sky light at the eye x 16),
//   NahrNightVision, NahrNightBlindness, NahrNightDarkness, NahrNightDarknessLight 0..1,
//   NahrNightSubmersion 1 while the camera is under water
// The gates are the compiled program's active uniforms: a program that reads NahrNightWeight or
// NahrMoonPhaseLoss must also read NahrDayWeight, and the tone set needs NahrNightTime in use.
// nahr_day_night_tone below reads all of them.

uniform float NahrDayWeight;
uniform float NahrNightWeight;
uniform float NahrMoonPhaseLoss;
uniform vec3 NahrDaySun;
uniform vec3 NahrDayDirect;
uniform vec3 NahrDaySky;
uniform vec3 NahrDayGround;

uniform int NahrNightTime;
uniform float NahrNightRain;
uniform ivec2 NahrNightEye;
uniform float NahrNightVision;
uniform float NahrNightBlindness;
uniform float NahrNightDarkness;
uniform float NahrNightDarknessLight;
uniform int NahrNightSubmersion;

// Daylight arriving at a face: sunlight by the cosine to the sun, plus the sky above blended with
// the ground below by how far the face turns up. A zero normal counts as a level, half-lit face.
vec3 nahr_daylight_light(vec3 normal) {
    float sunSize = length(NahrDaySun);
    vec3 sun = sunSize > 1e-4 ? NahrDaySun / sunSize : vec3(0.0, 1.0, 0.0);
    bool known = dot(normal, normal) > 1e-6;
    vec3 n = known ? normalize(normal) : vec3(0.0, 1.0, 0.0);
    float facing = known ? max(dot(n, sun), 0.0) : 0.5;
    return NahrDayDirect * facing + mix(NahrDayGround, NahrDaySky, n.y * 0.5 + 0.5);
}

// Daylight lighting: the sky-lit part of a lightmap-lit colour is scaled by the daylight at the
// face, compressed as 2L / (1 + L) so that a light of 1 leaves the colour as it was, and applied
// at half strength (at noon: tops x1.2, sides x0.67, bottoms x0.6). skyLight is 0..1.
vec3 nahr_daylight(vec3 color, vec3 normal, float skyLight) {
    if (NahrDayWeight <= 0.0) {
        return color;
    }
    vec3 light = nahr_daylight_light(normal);
    vec3 scale = 2.0 * light / (vec3(1.0) + light);
    return color * mix(vec3(1.0), scale, 0.5 * NahrDayWeight * clamp(skyLight, 0.0, 1.0));
}

// How deep into the night the clock is: 1 at midnight (tick 18000), 0.5 at noon. (LumaNight
// uploads the tone only to programs where NahrNightTime is in use.)
float nahr_night_depth() {
    return 0.75 + 0.25 * cos(float(NahrNightTime - 18000) * 6.28318531 / 24000.0);
}

// How well the night can be seen: best at midnight; rain, blindness and darkness dim it, night
// vision lifts it.
float nahr_night_visibility() {
    return nahr_night_depth() * (1.0 - 0.6 * NahrNightRain) * (1.0 - NahrNightBlindness)
        * (1.0 - 0.8 * NahrNightDarkness) * (1.0 + NahrNightVision);
}

// Night tone: the sky-lit part of a colour turns to grey-blue moonlight, most of all at midnight,
// dimmer under a thin moon and in rain. Less of it while the eye itself sees little sky, none
// with night vision or under water. night is the night weight (NahrNightWeight for surfaces);
// skyLight is 0..1.
vec3 nahr_night_tone(vec3 color, float night, float skyLight) {
    float eye = clamp(float(NahrNightEye.y) / 240.0, 0.0, 1.0);
    float amount = clamp(night, 0.0, 1.0) * clamp(skyLight, 0.0, 1.0) * (0.5 + 0.5 * eye) * (1.0 - NahrNightVision);
    if (NahrNightSubmersion != 0 || amount <= 0.0) {
        return color;
    }
    float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
    vec3 moonlit = luma * vec3(0.72, 0.82, 1.05) * (1.0 - 0.45 * NahrMoonPhaseLoss) * (1.0 - 0.3 * NahrNightRain);
    return mix(color, moonlit, 0.85 * amount * nahr_night_depth());
}

// Daylight lighting and then the night tone, for a surface: the one call a terrain or entity
// program needs. skyLight is 0..1.
vec3 nahr_day_night_tone(vec3 color, vec3 normal, float skyLight) {
    return nahr_night_tone(nahr_daylight(color, normal, skyLight), NahrNightWeight, skyLight);
}
