#version 150

// Translucent terrain group with the custom water material.
// Water (alpha marker 254): a normal from the normal field, the surface layers, the height wave
// and the ripples; the scene behind (SceneColor/SceneDepth) refracted and absorbed through the
// column; a reflection from the planar maps, from the screen-space reflection map or from the sky
// tint; written opaque, since it already holds what lies behind it.
// During the reflection pre-pass (ReflectionPass 1) water writes its screen-space reflection
// (colour, confidence) instead, and every other surface is dropped.
// Other translucent blocks: texture x colour x lightmap with fog; a Nether portal surface shows
// the swirled scene behind it.

#moj_import <blazma_fog.glsl>

uniform sampler2D Sampler0;
uniform sampler2D PlanarMap;
uniform sampler2D PlanarMap1;
uniform sampler2D PlanarMap2;
uniform sampler2D PlanarMap3;
uniform sampler2D DepthHierarchy;
uniform sampler2D NormalTex;
uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D NoiseTex;
uniform sampler2D ReflectionMap;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 InvProjMat;
uniform mat4 InvViewMat;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

uniform vec3 CameraWorld;
uniform vec2 ScreenSize;
uniform float Time;
uniform float WaveStrength;
uniform float WaveSpeed;
uniform float Clarity;
uniform float Caustics;
uniform float RefractionStrength;
uniform int ReflectionSteps;
uniform float Daylight;
uniform vec3 SkyTint;
uniform vec3 SunDirection;
uniform int Underwater;
uniform int ReflectionPass;

uniform int PlanarReady;
uniform int PlanarCount;
uniform float PlanarHeight0;
uniform float PlanarHeight1;
uniform float PlanarHeight2;
uniform float PlanarHeight3;

uniform vec2 HierarchySize;
uniform float NormalBlend;
uniform int NormalPattern;
uniform int SurfaceStyle;
uniform vec2 SurfaceOriginA;
uniform vec2 SurfaceOriginB;
uniform vec2 SurfaceWarpOrigin;
uniform vec2 NormalOriginA;
uniform vec2 NormalOriginB;

uniform int RippleCount;
uniform vec4 RippleData[32];
uniform float RipplePower[32];
uniform vec4 RippleShape[32];
uniform int RainCount;
uniform vec4 RainData[40];
uniform float RainSeed[40];

uniform float PortalTime;
uniform vec3 PortalPhaseOrigin;
uniform int PortalCount;
uniform vec4 PortalOrigins[8];
uniform vec4 PortalExtents[8];
uniform int PortalEnabled;
uniform int PortalAirEnabled;
uniform int PortalAirDebug;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 relativePos;
in vec3 viewPos;
in vec3 faceNormal;
in float skyLight;
in float water;
in float portal;

out vec4 fragColor;

// ---- Depth --------------------------------------------------------------------------------

// Window depth of the opaque scene (0 near, 1 far).
float sceneDepth(vec2 uv) {
    return texture(SceneDepth, uv).r;
}

vec3 viewFromDepth(vec2 uv, float depth) {
    vec4 p = InvProjMat * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

// The pyramid is built from the same raw depth copy that is bound as SceneDepth, so it is read
// in that copy's orientation. Each texel of level n is the minimum raw value of its 2^n x 2^n
// pixels, which in classic depth is the nearest (or, for a reversed copy, the farthest) surface.
float hierarchyDepth(vec2 uv, float footprint) {
    int levels = int(log2(max(HierarchySize.x, HierarchySize.y)));
    int level = clamp(int(log2(max(footprint, 1.0))), 0, levels);
    float raw = texelFetch(DepthHierarchy, ivec2(uv * ScreenSize) >> level, level).r;
    return BlazmaReverse_SceneDepth != 0 ? 1.0 - raw : raw;
}

// ---- Surface normal -----------------------------------------------------------------------
// A tilt t stands for the normal normalize(t.x, 1, t.y).

// Normal-map texel: R = x, G = z, B = up, each 0..1 for -1..1.
vec2 texelTilt(vec4 texel) {
    vec3 n = texel.rgb * 2.0 - 1.0;
    return n.xy / max(n.z, 0.1);
}

// The normal field chosen by NormalPattern, as the light beams see it: 2 = two blended layers of
// the normal texture (12 blocks per tile), 1 and 0 = sums of three travelling waves.
vec2 fieldTilt(vec2 rel, vec2 world, float t) {
    if (NormalPattern == 2) {
        vec2 a = texelTilt(texture(NormalTex, NormalOriginA + rel / 12.0));
        vec2 b = texelTilt(texture(NormalTex, NormalOriginB + rel / 12.0 * 1.73));
        return NormalBlend * a + (1.0 - NormalBlend) * b;
    }
    float x = world.x, z = world.y;
    if (NormalPattern == 1) {
        float a = 1.15 * x + 0.45 * z + t * 0.24, b = -0.65 * x + 1.37 * z - t * 0.19, c = 0.42 * x - 0.95 * z + t * 0.14;
        return -vec2(0.06325 * cos(a) - 0.026 * cos(b) + 0.0105 * cos(c),
                     0.02475 * cos(a) + 0.0548 * cos(b) - 0.02375 * cos(c));
    }
    float a = 3.7 * x + 2.1 * z + t * 0.55, b = -2.6 * x + 4.8 * z - t * 0.7, c = 4.2 * x - 3.4 * z + t * 0.31;
    return -vec2(0.0555 * cos(a) - 0.0312 * cos(b) + 0.042 * cos(c),
                 0.0315 * cos(a) + 0.0576 * cos(b) - 0.034 * cos(c));
}

// Surface style 1: two broad layers of the normal texture whose coordinates are bent by the noise.
vec2 surfaceTilt(vec2 rel) {
    if (SurfaceStyle == 0) return vec2(0.0);
    vec2 warp = texture(NoiseTex, SurfaceWarpOrigin + vec2(0.004 * rel.x - 0.003 * rel.y, 0.003 * rel.x + 0.004 * rel.y)).rg - 0.5;
    vec2 a = SurfaceOriginA + vec2(0.031 * rel.x - 0.014 * rel.y, 0.011 * rel.x + 0.023 * rel.y) + warp * 0.2;
    vec2 b = SurfaceOriginB + vec2(-0.057 * rel.x - 0.034 * rel.y, 0.041 * rel.x - 0.073 * rel.y) - warp * 0.2;
    return 0.2 * (texelTilt(texture(NormalTex, a)) + texelTilt(texture(NormalTex, b)));
}

// Slope of the vertex stage's height wave.
vec2 waveTilt(vec2 world, float t) {
    float a = 0.9 * world.x + 0.6 * world.y + 1.1 * t, b = -0.5 * world.x + 1.1 * world.y + 1.6 * t;
    return -WaveStrength * 0.5 * vec2(0.9 * cos(a) - 0.5 * cos(b), 0.6 * cos(a) + 1.1 * cos(b));
}

// Rings of the interaction ripples (stretched along the motion) and of the rain drops, as the
// slope of a travelling ring of height.
vec2 rippleTilt(vec2 rel, float worldY) {
    vec2 tilt = vec2(0.0);
    for (int i = 0; i < RippleCount && i < 32; i++) {
        vec4 data = RippleData[i];
        if (abs(worldY - data.y) > 0.3) continue;
        vec4 shape = RippleShape[i];
        vec2 axis = shape.xy, side = vec2(-shape.y, shape.x);
        vec2 offset = rel - data.xz;
        vec2 local = vec2(dot(offset, axis) / max(shape.z, 0.1), dot(offset, side));
        float dist = length(local);
        if (dist < 1e-4) continue;
        float x = dist - (0.15 + data.w * 0.9);
        float envelope = exp(-x * x * 10.0) * max(1.0 - data.w / 3.2, 0.0);
        float slope = RipplePower[i] * 12.0 * cos(x * 12.0 + shape.w * 6.2832) * envelope;
        vec2 gradient = (local.x / max(shape.z, 0.1) * axis + local.y * side) / dist;
        tilt -= slope * gradient;
    }
    for (int i = 0; i < RainCount && i < 40; i++) {
        vec4 data = RainData[i];
        if (abs(worldY - data.y) > 0.3) continue;
        float seed = RainSeed[i];
        vec2 offset = rel - (data.xz + (vec2(seed, fract(seed * 7.31)) - 0.5) * 0.7);
        float dist = length(offset);
        if (dist < 1e-4) continue;
        float x = dist - data.w * 0.55;
        float envelope = exp(-x * x * 60.0) * max(1.0 - data.w / 0.95, 0.0);
        tilt -= 0.6 * cos(x * 30.0) * envelope * offset / dist;
    }
    return tilt;
}

// ---- Portals ------------------------------------------------------------------------------

float portalPhase(int i) {
    return dot(PortalPhaseOrigin + PortalOrigins[i].xyz, vec3(0.37, 0.21, 0.29));
}

// A portal surface shows the scene behind it swirled about the rectangle's centre, under its own
// texture.
vec4 portalSurface(vec4 color, vec2 screenUv) {
    for (int i = 0; i < PortalCount && i < 8; i++) {
        vec3 portalRelative = relativePos - PortalOrigins[i].xyz;
        bool alongX = PortalOrigins[i].w < 0.5;
        vec2 face = vec2(alongX ? portalRelative.x : portalRelative.z, portalRelative.y) / max(PortalExtents[i].xy, vec2(1.0));
        if (any(lessThan(face, vec2(-0.02))) || any(greaterThan(face, vec2(1.02)))) continue;
        vec2 centred = face - 0.5;
        float angle = (1.0 - clamp(length(centred) * 2.0, 0.0, 1.0)) * 2.5 + 0.4 * sin(PortalTime * 0.9 + portalPhase(i));
        vec2 swirled = mat2(cos(angle), sin(angle), -sin(angle), cos(angle)) * centred;
        vec3 scene = texture(SceneColor, clamp(screenUv + (swirled - centred) * 0.05, vec2(0.001), vec2(0.999))).rgb;
        return vec4(mix(scene, color.rgb, clamp(color.a, 0.0, 1.0) * 0.6), 1.0);
    }
    return color;
}

// Air shimmer within two blocks of an active portal: xy is an offset for the refraction lookup,
// z how close the nearest portal is (0..1).
vec3 portalAir(vec3 p) {
    vec3 result = vec3(0.0);
    if (PortalAirEnabled == 0) return result;
    for (int i = 0; i < PortalCount && i < 8; i++) {
        vec3 portalRelative = p - PortalOrigins[i].xyz;
        bool alongX = PortalOrigins[i].w < 0.5;
        vec3 local = vec3(alongX ? portalRelative.x : portalRelative.z, portalRelative.y, alongX ? portalRelative.z : portalRelative.x);
        vec3 halfSize = vec3(PortalExtents[i].xy * 0.5, 0.125);
        float dist = length(max(abs(local - vec3(halfSize.xy, 0.0)) - halfSize, 0.0));
        float weight = 1.0 - smoothstep(0.0, 2.0, dist);
        float phase = portalPhase(i);
        result.xy += weight * 0.004 * vec2(sin(PortalTime * 3.1 + p.y * 4.0 + phase), cos(PortalTime * 2.7 + (p.x + p.z) * 4.0 + phase));
        result.z = max(result.z, weight);
    }
    return result;
}

// ---- Reflections --------------------------------------------------------------------------

// Screen-space reflection: the reflected ray is marched in view space, ReflectionSteps steps of
// growing length. A step counts as crossing when the ray lies behind the depth pyramid texel that
// the step spans, or behind the scene at its end; the crossing is then refined against the full
// depth and kept when the ray passed close behind the surface. Returns (colour, confidence).
vec4 traceReflection(vec3 origin, vec3 dir) {
    float stepLength = 0.15 + 0.02 * length(origin);
    vec3 previous = origin;
    vec2 previousUv = gl_FragCoord.xy / ScreenSize;
    for (int i = 0; i < 32 && i < ReflectionSteps; i++) {
        vec3 current = previous + dir * stepLength;
        vec4 clip = ProjMat * vec4(current, 1.0);
        if (clip.w <= 0.0) break;
        vec3 ndc = clip.xyz / clip.w;
        vec2 uv = ndc.xy * 0.5 + 0.5;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) break;
        float rayDepth = ndc.z * 0.5 + 0.5;
        bool crossed = rayDepth >= sceneDepth(uv);
        if (!crossed && HierarchySize.x >= 1.0) {
            crossed = rayDepth >= hierarchyDepth(uv, length((uv - previousUv) * ScreenSize));
        }
        if (crossed) {
            vec3 front = previous, back = current;
            for (int j = 0; j < 6; j++) {
                vec3 middle = 0.5 * (front + back);
                vec4 m = ProjMat * vec4(middle, 1.0);
                vec2 middleUv = m.xy / m.w * 0.5 + 0.5;
                if (m.z / m.w * 0.5 + 0.5 >= sceneDepth(middleUv)) back = middle; else front = middle;
            }
            vec4 hit = ProjMat * vec4(back, 1.0);
            vec2 hitUv = hit.xy / hit.w * 0.5 + 0.5;
            vec3 surface = viewFromDepth(hitUv, sceneDepth(hitUv));
            if (sceneDepth(hitUv) < 1.0 && abs(surface.z - back.z) < max(0.4, stepLength * 1.5)) {
                vec2 edge = min(hitUv, 1.0 - hitUv);
                float confidence = smoothstep(0.0, 0.08, min(edge.x, edge.y))
                                 * (1.0 - float(i) / float(max(ReflectionSteps, 1)));
                return vec4(texture(SceneColor, hitUv).rgb, confidence);
            }
        }
        previous = current;
        previousUv = uv;
        stepLength *= 1.3;
    }
    return vec4(0.0);
}

float planarHeight(int slot) {
    return slot == 0 ? PlanarHeight0 : slot == 1 ? PlanarHeight1 : slot == 2 ? PlanarHeight2 : PlanarHeight3;
}

vec3 planarColor(int slot, vec2 uv) {
    if (slot == 1) return texture(PlanarMap1, uv).rgb;
    if (slot == 2) return texture(PlanarMap2, uv).rgb;
    if (slot == 3) return texture(PlanarMap3, uv).rgb;
    return texture(PlanarMap, uv).rgb;
}

// What the surface mirrors: the planar map of the plane at this height, else the screen-space
// reflection where it found the scene, else the sky tint (dimmed where the sky is hidden).
vec3 reflection(vec2 screenUv, vec2 bend, vec3 dir, float worldY) {
    vec3 sky = SkyTint * (0.55 + 0.45 * clamp(dir.y, 0.0, 1.0)) * mix(0.15, 1.0, skyLight);
    if (PlanarReady != 0) {
        int slot = -1;
        float best = 0.5;
        for (int i = 0; i < PlanarCount && i < 4; i++) {
            float gap = abs(planarHeight(i) - worldY);
            if (gap < best) { best = gap; slot = i; }
        }
        return slot >= 0 ? planarColor(slot, clamp(screenUv + bend, vec2(0.001), vec2(0.999))) : sky;
    }
    // The reflection map exists only after a pre-pass; an unbound unit reads as size 0.
    if (ReflectionSteps > 0 && textureSize(ReflectionMap, 0).x > 1) {
        vec4 traced = texture(ReflectionMap, screenUv);
        return mix(sky, traced.rgb, clamp(traced.a, 0.0, 1.0));
    }
    return sky;
}

float fresnel(float cosine) {
    return 0.02 + 0.98 * pow(1.0 - clamp(cosine, 0.0, 1.0), 5.0);
}

// Bright lines where the normal field is flat: light focused on the floor under the water.
float causticLight(vec2 rel, vec2 world, float t) {
    return pow(clamp(1.0 - length(fieldTilt(rel, world, t)) * 3.0, 0.0, 1.0), 4.0);
}

// ---- Main ---------------------------------------------------------------------------------

void main() {
    vec2 screenUv = gl_FragCoord.xy / ScreenSize;
    if (water < 0.5) {
        if (ReflectionPass != 0) discard;
        vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
        if (portal > 0.5 && PortalEnabled != 0) color = portalSurface(color, screenUv);
        if (color.a < 1.0 / 255.0) discard;
        fragColor = blazma_apply_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
        return;
    }

    float t = Time * WaveSpeed;
    vec2 world = CameraWorld.xz + relativePos.xz;
    float worldY = CameraWorld.y + relativePos.y;
    vec3 normal = faceNormal;
    if (faceNormal.y > 0.5) {
        vec2 tilt = fieldTilt(relativePos.xz, world, t) + surfaceTilt(relativePos.xz)
                  + waveTilt(world, t) + rippleTilt(relativePos.xz, worldY);
        normal = normalize(vec3(tilt.x, 1.0, tilt.y));
    }
    vec3 ray = normalize(relativePos);
    float side = dot(ray, faceNormal) < 0.0 ? 1.0 : -1.0;
    vec3 facing = normal * side;
    vec3 viewNormal = mat3(ModelViewMat) * facing;

    if (ReflectionPass != 0) {
        fragColor = traceReflection(viewPos, reflect(normalize(viewPos), viewNormal));
        return;
    }

    // Refraction: the lookup into the scene behind follows the tilt of the normal away from the
    // flat face; a lookup that lands on something in front of the water falls back to straight.
    vec2 bend = (mat3(ModelViewMat) * (facing - faceNormal * side)).xy * RefractionStrength * 0.4;
    vec3 air = portalAir(relativePos);
    vec2 refractedUv = clamp(screenUv + bend + air.xy, vec2(0.001), vec2(0.999));
    float fragmentDepth = gl_FragCoord.z;
    float behindDepth = sceneDepth(refractedUv);
    if (behindDepth < fragmentDepth) {
        refractedUv = screenUv;
        behindDepth = sceneDepth(screenUv);
    }
    vec3 behind = texture(SceneColor, refractedUv).rgb;
    vec3 medium = vertexColor.rgb * mix(vec3(1.0), SkyTint, 0.3) * 0.45;
    float facingCos = dot(-ray, facing);

    vec3 color;
    if (Underwater != 0) {
        // Seen from below: past the critical angle the surface mirrors the water itself.
        if (dot(refract(ray, facing, 1.333), refract(ray, facing, 1.333)) < 1e-6) {
            color = medium;
        } else {
            color = mix(behind, medium, fresnel(facingCos));
        }
    } else {
        // Clarity: light through the column is absorbed per channel over its length.
        vec3 behindView = viewFromDepth(refractedUv, behindDepth);
        float thickness = behindDepth >= 1.0 ? 1000.0 : distance(behindView, viewPos);
        vec3 transmittance = exp(-thickness * vec3(0.30, 0.10, 0.07) / Clarity);
        if (behindDepth < 1.0) {
            vec3 floorRel = (InvViewMat * vec4(behindView, 1.0)).xyz;
            behind *= 1.0 + 2.0 * Caustics * Daylight * causticLight(floorRel.xz, CameraWorld.xz + floorRel.xz, t);
        }
        vec3 transmitted = behind * transmittance + medium * (1.0 - transmittance);
        vec3 dir = reflect(ray, facing);
        color = mix(transmitted, reflection(screenUv, bend * 0.5, dir, worldY), fresnel(facingCos));
        color += vec3(1.0, 0.95, 0.85) * 3.0 * Daylight * skyLight * pow(max(dot(dir, SunDirection), 0.0), 300.0);
    }
    if (PortalAirDebug != 0) color = mix(color, vec3(1.0, 0.0, 1.0), air.z * 0.5);
    fragColor = blazma_apply_fog(vec4(color, 1.0), vertexDistance, FogStart, FogEnd, FogColor);
}
