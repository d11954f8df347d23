
// Meteor light. Spliced as text into the cloud shader and the night sky (so it has no version
// line), or imported by name from other shaders.
// The meteor is a glowing segment from its tail to its head, both relative to the camera;
// NahrMeteorLight is its colour and power (power 0 when there is none), NahrMeteorOrigin the camera
// position in the world and NahrMeteorRadius the size of the head.

uniform vec4 NahrMeteorLight;
uniform vec3 NahrMeteorHead;
uniform vec3 NahrMeteorTail;
uniform vec3 NahrMeteorOrigin;
uniform float NahrMeteorRadius;

// Light that the meteor casts on a point given relative to the camera: strongest near the head,
// falling off with the square of the distance to the nearest point of the segment.
vec3 nahr_meteor_radiance(vec3 relative) {
    if (NahrMeteorLight.w <= 0.0) return vec3(0.0);
    vec3 segment = NahrMeteorHead - NahrMeteorTail;
    float along = clamp(dot(relative - NahrMeteorTail, segment) / max(dot(segment, segment), 1e-4), 0.0, 1.0);
    vec3 offset = relative - (NahrMeteorTail + segment * along);
    float reach = 220.0 * max(NahrMeteorRadius, 0.05);
    return NahrMeteorLight.rgb * NahrMeteorLight.w * mix(0.3, 1.0, along) * reach * reach / (reach * reach + dot(offset, offset));
}
