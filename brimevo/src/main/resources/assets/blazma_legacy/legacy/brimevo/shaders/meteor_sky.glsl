// Meteor streak in the night sky (spliced into lumasky_night.fsh after nahr_meteor.glsl; no
// #version). It reads the track MeteorEvents uploads, declared in nahr_meteor.glsl:
// NahrMeteorHead and NahrMeteorTail (camera-relative ends of the streak), NahrMeteorLight (rgb
// colour, w power) and NahrMeteorRadius (head size).

// Colour and cover of the meteor seen along a view direction: a thin line from the tail to the
// head that brightens toward the head, and a glow round the head. The line is never thinner than
// a pixel and the glow never narrower than two, so a far streak stays visible.
vec4 nahr_meteor_streak(vec3 direction) {
    float pixel = length(fwidth(direction));   // size of a pixel, in radians
    if (NahrMeteorLight.w <= 0.0) {
        return vec4(0.0);
    }
    // Closest approach of the view ray t * direction to the segment tail + s * axis.
    vec3 axis = NahrMeteorHead - NahrMeteorTail;
    float length2 = max(dot(axis, axis), 1e-4);
    float b = dot(direction, axis);
    float d = dot(direction, NahrMeteorTail);
    float e = dot(axis, NahrMeteorTail);
    float denominator = length2 - b * b;
    float s = clamp(denominator > 1e-6 ? (d * b - e) / denominator : 1.0, 0.0, 1.0);
    vec3 closest = NahrMeteorTail + s * axis;
    float t = dot(direction, closest);
    if (t <= 0.0) {
        return vec4(0.0);
    }
    float width = max(NahrMeteorRadius * 0.8, t * pixel);
    float line = exp(-pow(length(direction * t - closest) / width, 2.0)) * s * s;
    float headDistance = length(NahrMeteorHead);
    float toHead = dot(direction, NahrMeteorHead) > 0.0 ? length(cross(direction, NahrMeteorHead)) : 1e9;
    float head = exp(-pow(toHead / max(NahrMeteorRadius * 2.5, headDistance * 2.0 * pixel), 2.0));
    float glow = (0.8 * line + head) * NahrMeteorLight.w;
    return vec4(mix(NahrMeteorLight.rgb, vec3(1.0), 0.6 * head), clamp(glow, 0.0, 1.0));
}
