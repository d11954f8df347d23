// Stand-in for the game's order-independent transparency include (minecraft:shaders/include/oit.glsl).
//
// The same transparent geometry is drawn three times; the includer defines which pass this is:
//   OIT_DEPTH_BOUNDS   nearest and farthest transparent distance per pixel. Target: float RG(BA),
//                      cleared to 0, blend MAX. r = 1 / nearest distance, g = farthest distance.
//   OIT_TRANSMITTANCE  each fragment's absorbance -ln(1 - alpha), a step at its depth, projected
//                      onto OIT_COEFF_COUNT Haar wavelets over [nearest, farthest]. Targets:
//                      OIT_COEFF_ATTACHMENT_COUNT signed float RGBA, cleared to 0, blend ONE/ONE
//                      (add). Coefficient i is component i % 4 of target i / 4.
//   OIT_ACCUMULATE     each fragment's colour weighted by its alpha and by the transmittance of what
//                      lies in front of it. Target: float RGBA, cleared to 0, added. rgb is the
//                      premultiplied colour, a the coverage; composite: scene * (1 - a) + rgb.
// OIT_WAVELET_RANK is the length of the wavelet filter; only 2 (Haar) is provided here.
// Depths are linear distances from the camera, recovered from window depth through ProjMat, which
// must be the projection that produced that window depth (RENDERPEARL_DEPTH_IS_ZERO_TO_ONE: window
// depth is the NDC depth; otherwise NDC depth runs -1..1).
//
// Provides: void executeAlphaOnlyPhase(float depth, float alpha)  (depth bounds, transmittance)
//           vec4 sampleColorForAccumulation(vec4 color)            (accumulate; straight alpha in)
// Reads: DepthBoundsSampler (transmittance, accumulate), Coeff0.. (accumulate).

#ifndef MINECRAFT_PROJECTION_GLSL
#define MINECRAFT_PROJECTION_GLSL
uniform mat4 ProjMat;
#endif

#ifdef OIT_WAVELET_RANK
#if OIT_WAVELET_RANK != 2
#error only Haar wavelets of rank 2 are provided
#endif
#endif
#if !defined(OIT_COEFF_COUNT) || !defined(OIT_COEFF_ATTACHMENT_COUNT)
#error OIT_COEFF_COUNT and OIT_COEFF_ATTACHMENT_COUNT must be defined
#endif
#if OIT_COEFF_ATTACHMENT_COUNT < 1 || OIT_COEFF_ATTACHMENT_COUNT > 4
#error one to four transmittance targets are supported
#endif
#if OIT_COEFF_COUNT < 1 || OIT_COEFF_COUNT > 4 * OIT_COEFF_ATTACHMENT_COUNT
#error the coefficients must fit the transmittance targets
#endif

// One fragment never absorbs more than this, so what lies behind it keeps a trace of weight.
const float OIT_MAX_ALPHA = 0.999;

// Linear distance from the camera. With w = -z (perspective), ndc = (P[2][2] z + P[3][2]) / -z.
float oitDistance(float windowDepth) {
#ifdef RENDERPEARL_DEPTH_IS_ZERO_TO_ONE
    float ndc = windowDepth;
#else
    float ndc = windowDepth * 2.0 - 1.0;
#endif
    float denominator = ndc + ProjMat[2][2];
    return ProjMat[3][2] / (abs(denominator) > 1e-8 ? denominator : 1e-8);
}

float oitAbsorbance(float alpha) {
    return -log(1.0 - clamp(alpha, 0.0, OIT_MAX_ALPHA));
}

// Haar basis on [0, 1): function 0 is 1; function i = 2^j + k (k < 2^j) is +2^(j/2) on the first
// half and -2^(j/2) on the second half of [k, k + 1) / 2^j, and 0 elsewhere.
int oitSupportCount(int i) {
    int count = 1;
    while (count * 2 <= i) {
        count *= 2;
    }
    return count;
}

float oitBasis(int i, float t) {
    if (i == 0) {
        return 1.0;
    }
    int count = oitSupportCount(i);
    float x = t * float(count) - float(i - count);
    if (x < 0.0 || x >= 1.0) {
        return 0.0;
    }
    return (x < 0.5 ? 1.0 : -1.0) * sqrt(float(count));
}

// Coefficient of basis function i for a unit step rising at t0 (0 before t0, 1 from t0 on).
float oitStepCoefficient(int i, float t0) {
    if (i == 0) {
        return 1.0 - t0;
    }
    int count = oitSupportCount(i);
    float x = t0 * float(count) - float(i - count);
    if (x <= 0.0 || x >= 1.0) {
        return 0.0;
    }
    return -(x < 0.5 ? x : 1.0 - x) / sqrt(float(count));
}

#ifndef OIT_DEPTH_BOUNDS
uniform sampler2D DepthBoundsSampler;

// Position of a window depth between this pixel's nearest and farthest transparent distance.
float oitPosition(float windowDepth) {
    vec4 bounds = texelFetch(DepthBoundsSampler, ivec2(gl_FragCoord.xy), 0);
    float nearest = bounds.r > 0.0 ? 1.0 / bounds.r : 0.0;
    float farthest = bounds.g;
    float position = (oitDistance(windowDepth) - nearest) / max(farthest - nearest, 1e-4);
    return clamp(position, 0.0, 0.99999);
}
#endif

#if defined(OIT_DEPTH_BOUNDS)

layout(location = 0) out vec4 oitDepthBounds;

void executeAlphaOnlyPhase(float depth, float alpha) {
    if (alpha <= 0.0) {
        oitDepthBounds = vec4(0.0);
        return;
    }
    float dist = max(oitDistance(depth), 1e-4);
    oitDepthBounds = vec4(1.0 / dist, dist, 0.0, 0.0);
}

#elif defined(OIT_TRANSMITTANCE)

layout(location = 0) out vec4 oitCoefficients[OIT_COEFF_ATTACHMENT_COUNT];

vec4 oitCoefficientTexel(int target, float absorbance, float t) {
    vec4 texel = vec4(0.0);
    for (int component = 0; component < 4; ++component) {
        int i = target * 4 + component;
        if (i < OIT_COEFF_COUNT) {
            texel[component] = absorbance * oitStepCoefficient(i, t);
        }
    }
    return texel;
}

void executeAlphaOnlyPhase(float depth, float alpha) {
    float absorbance = oitAbsorbance(alpha);
    float t = oitPosition(depth);
    oitCoefficients[0] = oitCoefficientTexel(0, absorbance, t);
#if OIT_COEFF_ATTACHMENT_COUNT > 1
    oitCoefficients[1] = oitCoefficientTexel(1, absorbance, t);
#endif
#if OIT_COEFF_ATTACHMENT_COUNT > 2
    oitCoefficients[2] = oitCoefficientTexel(2, absorbance, t);
#endif
#if OIT_COEFF_ATTACHMENT_COUNT > 3
    oitCoefficients[3] = oitCoefficientTexel(3, absorbance, t);
#endif
}

#elif defined(OIT_ACCUMULATE)

uniform sampler2D Coeff0;
#if OIT_COEFF_ATTACHMENT_COUNT > 1
uniform sampler2D Coeff1;
#endif
#if OIT_COEFF_ATTACHMENT_COUNT > 2
uniform sampler2D Coeff2;
#endif
#if OIT_COEFF_ATTACHMENT_COUNT > 3
uniform sampler2D Coeff3;
#endif

// Absorbance of everything in front of this fragment: the reconstructed absorbance at its depth,
// less its own step as the same basis reconstructs it.
float oitAbsorbanceInFront(float depth, float alpha) {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    vec4 texels[OIT_COEFF_ATTACHMENT_COUNT];
    texels[0] = texelFetch(Coeff0, pixel, 0);
#if OIT_COEFF_ATTACHMENT_COUNT > 1
    texels[1] = texelFetch(Coeff1, pixel, 0);
#endif
#if OIT_COEFF_ATTACHMENT_COUNT > 2
    texels[2] = texelFetch(Coeff2, pixel, 0);
#endif
#if OIT_COEFF_ATTACHMENT_COUNT > 3
    texels[3] = texelFetch(Coeff3, pixel, 0);
#endif
    float t = oitPosition(depth);
    float total = 0.0;
    float own = 0.0;
    for (int i = 0; i < OIT_COEFF_COUNT; ++i) {
        float basis = oitBasis(i, t);
        total += texels[i / 4][i % 4] * basis;
        own += oitStepCoefficient(i, t) * basis;
    }
    return max(total - oitAbsorbance(alpha) * own, 0.0);
}

vec4 sampleColorForAccumulation(vec4 color) {
    float alpha = clamp(color.a, 0.0, 1.0);
    float weight = alpha * exp(-oitAbsorbanceInFront(gl_FragCoord.z, alpha));
    return vec4(color.rgb * weight, weight);
}

#endif
