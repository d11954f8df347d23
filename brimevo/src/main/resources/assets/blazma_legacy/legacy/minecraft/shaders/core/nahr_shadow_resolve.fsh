#version 150

// Shadow resolve: rewrites the scene colour with sun/moon shadows, ambient occlusion, local light
// shadows and colours, and moon light shafts, all rebuilt from the scene depth.
// Positions are camera-relative world positions; shadow maps use classic GL depth.

#moj_import <nahr_shadow_pack.glsl>

uniform sampler2D LocalReceiver;
uniform sampler2D OpaqueDepth;
uniform sampler2D NearOpaqueDepth;
uniform sampler2DShadow NearShadowDepth;
uniform sampler2D NoiseTex;
uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2DShadow ShadowDepth;
uniform sampler2DShadow LocalShadowDepth;

uniform mat4 InvViewProjection;
uniform vec2 TargetSize;
uniform vec3 AnchorOffset;

// Sun/moon maps.
uniform int DirectionalReady;
uniform mat4 LightMat;
uniform int NearReady;
uniform mat4 NearLightMat;
uniform float ShadowPower;
uniform float GrassOpacity;
uniform float Daylight;

// Ambient occlusion.
uniform float AOStrength;
uniform float AORadius;
uniform float AOScale;

// Moon light shafts.
uniform float MoonVolumeStrength;
uniform float MoonNoiseHeight;
uniform vec3 NoiseOrigin;
uniform float NahrDayWeight;
uniform float NahrNightWeight;
uniform vec3 NahrDayDirect;

// Local lights: slot i, cube face f has its view-projection in LocalMatrices[i * 6 + f] and its
// depth tile at ((f % 3) * 512, (2 * i + f / 3) * 512) of the 1536x4096 atlas.
uniform int LocalEnabled;
uniform float LocalPower;
uniform float LocalColorStrength;
uniform float LocalHeld[4];
uniform vec3 LocalColor[4];
uniform float LocalActive[4];
uniform vec4 LocalPosition[4];
uniform float LocalSky[4];
uniform mat4 LocalMatrices[24];

// Receiver mask: 0 not captured, 1 valid (alpha = receiver coverage, red = local light share),
// 2 legacy (every pixel is a receiver).
uniform int LocalReceiverReady;

// Nether portals (nearest first), camera-relative; origins.w: 0 along X, 1 along Z.
uniform int PortalEnabled;
uniform int PortalAirEnabled;
uniform int PortalAirDebug;
uniform int PortalCount;
uniform vec4 PortalOrigins[8];
uniform vec4 PortalExtents[8];
uniform float PortalTime;
uniform vec3 PortalPhaseOrigin;

in vec2 texCoord;

out vec4 fragColor;

vec3 worldRelative(vec2 uv, float depth) {
    vec4 p = InvViewProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

// Light through one directional map: 1 lit, 0 in shadow. Where only grass stands between the
// point and the light (solid depth says lit, the map's grass flag is set) the shadow is lighter.
float directionalLight(vec3 anchored, bool near, float bias) {
    vec4 clip = (near ? NearLightMat : LightMat) * vec4(anchored, 1.0);
    vec3 s = clip.xyz * 0.5 + 0.5;
    if (any(lessThan(s, vec3(0.0))) || any(greaterThan(s, vec3(1.0)))) return 1.0;
    float ref = s.z - bias;
    float lit;
    vec4 solid;
    if (near) {
        lit = textureLod(NearShadowDepth, vec3(s.xy, ref), 0.0);
        ivec2 size = textureSize(NearOpaqueDepth, 0);
        solid = texelFetch(NearOpaqueDepth, min(ivec2(s.xy * vec2(size)), size - 1), 0);
    } else {
        lit = textureLod(ShadowDepth, vec3(s.xy, ref), 0.0);
        ivec2 size = textureSize(OpaqueDepth, 0);
        solid = texelFetch(OpaqueDepth, min(ivec2(s.xy * vec2(size)), size - 1), 0);
    }
    float shadow = 1.0 - lit;
    if (solid.a < 0.5 && ref <= nahr_unpack_depth(solid.rgb)) shadow *= GrassOpacity;
    return 1.0 - shadow;
}

float sunMoonShadow(vec3 rel, vec3 normal) {
    vec3 anchored = rel + AnchorOffset;
    // One wide texel is 0.094 blocks, one near texel 0.031; one block of light depth is 1/359.
    float wide = directionalLight(anchored + normal * 0.08, false, 0.0006);
    float lit = wide;
    if (NearReady != 0) {
        vec4 clip = NearLightMat * vec4(anchored, 1.0);
        vec2 edge = abs(clip.xy);
        float inside = 1.0 - smoothstep(0.8, 0.95, max(edge.x, edge.y));
        if (inside > 0.0) lit = mix(wide, directionalLight(anchored + normal * 0.03, true, 0.0003), inside);
    }
    return 1.0 - lit;
}

float ambientOcclusion(vec2 uv, vec3 rel, vec3 normal) {
    ivec2 noiseSize = textureSize(NoiseTex, 0);
    float turn = texelFetch(NoiseTex, ivec2(gl_FragCoord.xy) % noiseSize, 0).r * 6.2831853;
    float radius = min(AORadius * AOScale / max(length(rel), 0.05), 0.1);
    vec2 aspect = vec2(TargetSize.y / TargetSize.x, 1.0);
    float occlusion = 0.0;
    for (int i = 0; i < 8; i++) {
        float angle = turn + float(i) * 2.3999632;
        vec2 sampleUv = uv + vec2(cos(angle), sin(angle)) * aspect * radius * sqrt((float(i) + 0.5) / 8.0);
        float depth = textureLod(SceneDepth, sampleUv, 0.0).r;
        if (depth >= 1.0) continue;
        vec3 toSample = worldRelative(sampleUv, depth) - rel;
        float dist = length(toSample);
        if (dist < 0.001) continue;
        float facing = max(dot(toSample / dist, normal) - 0.1, 0.0);
        occlusion += facing * (1.0 - smoothstep(AORadius, 2.0 * AORadius, dist));
    }
    return clamp(occlusion / 8.0, 0.0, 1.0);
}

// Local light shadows darken what a nearby light cannot see, and the light's colour tints what
// it can; both fade out towards the light's radius and where the sky is lit. A held light is in
// no light map, so it also adds its own light to what it sees and faces.
vec3 localLight(vec3 colour, vec3 rel, vec3 normal, float share) {
    vec3 result = colour;
    for (int i = 0; i < 4; i++) {
        if (LocalActive[i] < 0.5) continue;
        // A held light does not act on the hand and item that hold it.
        if (LocalHeld[i] > 0.5 && length(rel) < 1.0) continue;
        vec3 toPoint = rel - LocalPosition[i].xyz;
        float dist = length(toPoint);
        float radius = LocalPosition[i].w;
        if (dist >= radius || dist < 0.001) continue;
        vec3 a = abs(toPoint);
        int face = a.x >= a.y && a.x >= a.z ? (toPoint.x > 0.0 ? 0 : 1)
            : a.y >= a.z ? (toPoint.y > 0.0 ? 2 : 3) : (toPoint.z > 0.0 ? 4 : 5);
        vec4 clip = LocalMatrices[i * 6 + face] * vec4(toPoint + normal * (0.02 + 0.01 * dist), 1.0);
        vec3 ndc = clip.xyz / clip.w;
        vec2 tile = vec2(float(face % 3), float(2 * i + face / 3)) * 512.0;
        vec2 inTile = clamp(ndc.xy * 0.5 + 0.5, 0.5 / 512.0, 511.5 / 512.0) * 512.0;
        float lit = textureLod(LocalShadowDepth, vec3((tile + inTile) / vec2(1536.0, 4096.0), ndc.z * 0.5 + 0.5 - 0.0004), 0.0);
        float falloff = 1.0 - dist / radius;
        falloff *= falloff * share;
        float unlitSky = 1.0 - LocalSky[i] * Daylight;
        result *= 1.0 - LocalPower * (1.0 - lit) * falloff * unlitSky;
        vec3 tint = LocalColor[i] / max(max(LocalColor[i].r, LocalColor[i].g), max(LocalColor[i].b, 0.001));
        result *= mix(vec3(1.0), tint, LocalColorStrength * lit * falloff);
        if (LocalHeld[i] > 0.5) result += 0.4 * LocalColor[i] * lit * falloff * unlitSky * max(dot(normal, -toPoint / dist), 0.0);
    }
    return result;
}

// In-scattered moon light along the view ray, through the wide map, over noisy air that thins
// with height.
vec3 moonShafts(vec3 rel, bool sky) {
    float far = sky ? 96.0 : min(length(rel), 96.0);
    vec3 dir = normalize(rel);
    float jitter = texelFetch(NoiseTex, ivec2(gl_FragCoord.xy) % textureSize(NoiseTex, 0), 0).g;
    float gathered = 0.0;
    for (int k = 0; k < 12; k++) {
        vec3 anchored = dir * (far * (float(k) + jitter) / 12.0) + AnchorOffset;
        vec4 clip = LightMat * vec4(anchored, 1.0);
        vec3 s = clip.xyz * 0.5 + 0.5;
        float lit = all(greaterThan(s, vec3(0.0))) && all(lessThan(s, vec3(1.0)))
            ? textureLod(ShadowDepth, vec3(s.xy, s.z - 0.001), 0.0) : 1.0;
        vec3 air = anchored + NoiseOrigin;
        float height = anchored.y + MoonNoiseHeight;
        float density = (0.6 + 0.8 * textureLod(NoiseTex, air.xz / 64.0 + air.y / 256.0, 0.0).r)
            * exp(-max(height - 62.0, 0.0) / 40.0);
        gathered += lit * density;
    }
    vec3 colour = vec3(0.62, 0.74, 1.0);
    float brightest = max(NahrDayDirect.r, max(NahrDayDirect.g, NahrDayDirect.b));
    if (NahrDayWeight + NahrNightWeight > 0.0 && brightest > 0.0001) colour = NahrDayDirect / brightest;
    return colour * MoonVolumeStrength * 0.35 * (gathered / 12.0) * (far / 96.0);
}

// Looking through a portal bends the view a little; with portal air on, so does the air right
// around it. Returns the screen offset; debug marks the air region.
vec2 portalBend(vec3 rel, float sceneDistance, out float airMark) {
    airMark = 0.0;
    if (PortalEnabled == 0) return vec2(0.0);
    vec3 dir = normalize(rel);
    for (int i = 0; i < min(PortalCount, 8); i++) {
        vec4 origin = PortalOrigins[i];
        vec2 extent = PortalExtents[i].xy;
        bool alongZ = origin.w > 0.5;
        float across = alongZ ? dir.x : dir.z;
        if (abs(across) < 0.0001) continue;
        float t = (alongZ ? origin.x : origin.z) / across;
        if (t <= 0.0 || t >= sceneDistance) continue;
        vec3 hit = dir * t;
        vec2 onPlane = vec2((alongZ ? hit.z - origin.z : hit.x - origin.x), hit.y - origin.y);
        vec2 outside = max(max(-onPlane, onPlane - extent), 0.0);
        float edge = max(outside.x, outside.y);
        float strength = edge <= 0.0 ? 1.0 : PortalAirEnabled != 0 ? max(1.0 - edge, 0.0) * 0.5 : 0.0;
        if (strength <= 0.0) continue;
        if (edge > 0.0) airMark = strength;
        vec3 phase = hit + PortalPhaseOrigin;
        return vec2(sin(phase.y * 3.1 + onPlane.x * 1.7 + PortalTime * 2.3),
                    cos(phase.y * 2.3 - onPlane.x * 2.9 + PortalTime * 1.9)) * 0.004 * strength;
    }
    return vec2(0.0);
}

void main() {
    vec2 uv = texCoord;
    float depth = texture(SceneDepth, uv).r;
    vec3 rel = worldRelative(uv, depth);
    float airMark = 0.0;
    if (PortalCount > 0) {
        uv = clamp(uv + portalBend(rel, depth >= 1.0 ? 1e9 : length(rel), airMark), 0.0, 1.0);
        depth = texture(SceneDepth, uv).r;
        rel = worldRelative(uv, depth);
    }
    vec4 scene = texture(SceneColor, uv);
    vec3 colour = scene.rgb;
    bool sky = depth >= 1.0;

    vec4 mask = texture(LocalReceiver, uv);
    bool receiver = LocalReceiverReady != 1 || mask.a > 0.0;
    float localShare = LocalReceiverReady == 1 ? mask.r : 1.0;

    vec3 normal = normalize(cross(dFdx(rel), dFdy(rel)));
    if (dot(normal, rel) > 0.0) normal = -normal;

    if (!sky && receiver) {
        if (DirectionalReady != 0 && ShadowPower > 0.0) colour *= 1.0 - ShadowPower * sunMoonShadow(rel, normal);
        if (AOStrength > 0.0) colour *= 1.0 - AOStrength * ambientOcclusion(uv, rel, normal);
        if (LocalEnabled != 0) colour = localLight(colour, rel, normal, localShare);
    }
    if (MoonVolumeStrength > 0.0 && DirectionalReady != 0) colour += moonShafts(rel, sky);
    if (PortalAirDebug != 0) colour = mix(colour, vec3(1.0, 0.0, 1.0), 0.5 * airMark);
    fragColor = vec4(colour, scene.a);
}
