#version 150

// The cloud pass, drawn at the reduced cloud resolution. Volume styles (0-5) march a noise
// density through the cloud layer; pixel styles (6-11) walk a grid of cloud blocks read from the
// sky-blocks map, or march it smoothly (billows, painted). Output: premultiplied colour, and the
// distance in blocks from the camera to the front of the cloud (EMPTY where there is none).

uniform sampler2D sceneDepth;
uniform sampler3D noiseVolume;
uniform sampler2D skyNoise;
uniform mat4 inverseVP;
uniform vec3 camera, cloudColor, sunDirection;
uniform vec3 skyColor;
uniform float sunAltitude, time, rain, thunder;
uniform float pixelEdgeSoftness, pixelDensity, pixelOpacity, pixelBlockSize;
uniform float cloudOpacity, cloudCoverage, cloudThickness, cloudScale, baseHeight;
uniform int cloudStyle;
uniform int steps;

in vec2 texCoord;

out vec4 fragColor;
out float cloudDistance;

// Clouds are drawn out to FAR blocks and fade out over its last third.
const float FAR = 3000.0;
const float EMPTY = 100000.0;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// The cloud field drifts with the wind; `time` is in seconds.
vec3 windOffset() {
    return vec3(time * 4.0, 0.0, time * 1.5);
}

// Height inside the cloud layer: 0 at its base, 1 at its top.
float layerHeight(float y) {
    return clamp((y - baseHeight) / max(cloudThickness, 1.0), 0.0, 1.0);
}

// Direct light is the sun by day and the (weaker) moon by night: sunDirection already points at
// whichever is above the horizon.
float sunPower() {
    return mix(0.3, 1.0, smoothstep(-0.1, 0.25, sunAltitude));
}

// KARMA_CLOUD_FUNCTIONS

// The stretch of the ray (from the camera) that lies between the heights bottom and top.
vec2 slab(float y, float dirY, float bottom, float top) {
    if (abs(dirY) < 1e-5) return y >= bottom && y <= top ? vec2(0.0, FAR) : vec2(1.0, 0.0);
    float a = (bottom - y) / dirY, b = (top - y) / dirY;
    return vec2(max(min(a, b), 0.0), max(a, b));
}

// Volume styles: `steps` jittered samples from t0 to t1, each lit by one probe towards the sun.
// Returns premultiplied colour and coverage; enter is the distance of the first cloudy sample.
vec4 marchVolume(vec3 dir, float t0, float t1, out float enter) {
    enter = -1.0;
    vec3 weather = vec3(cloudCoverage, rain, thunder);
    int count = max(steps, 1);
    float stepLength = (t1 - t0) / float(count);
    float jitter = hash(gl_FragCoord.xy);
    float forward = pow(max(dot(dir, sunDirection), 0.0), 6.0);
    float ambient=cloudStyle==4?.58:.72;
    float direct = sunPower();
    float transmittance = 1.0;
    vec3 colour = vec3(0.0);
    for (int i = 0; i < 128; i++) {
        if (i >= count || transmittance < 0.02) break;
        float t = t0 + (float(i) + jitter) * stepLength;
        vec3 p = camera + dir * t;
        // Noise level of detail from the size of a pixel (about 0.006 rad) at this distance.
        float lod = clamp(log2(max(t * 0.006 * 64.0 / (styleSize() * max(cloudScale, 0.05)), 1.0)), 0.0, 3.0);
        float d = density(p, weather, lod);
        if (d <= 0.0) continue;
        if (enter < 0.0) enter = t;
        float h = layerHeight(p.y);
        float towardSun = density(p + sunDirection * max(cloudThickness, 8.0) * 0.3, weather, lod + 1.0);
        vec3 lit;
        float absorbed;
        if (cloudStyle == 1 || cloudStyle == 5) {
            // Cirrus and altocumulus: thin layers, lit almost through, edges glowing towards the sun.
            float light = exp(-towardSun * 1.5) * direct;
            float rim = forward * (1.0 - clamp(d, 0.0, 1.0)) * direct;
            lit = cloudColor * (ambient + (1.0 - ambient) * light + rim * 0.5);
            float extinction=cloudStyle==1?.014:.035;
            absorbed = 1.0 - exp(-d * extinction * stepLength * 3.0);
        } else {
            // Thick styles: darker underneath and inside, brightest on top and towards the sun.
            float lighting = exp(-towardSun * 2.0) * direct;
            lit = cloudColor * (ambient * (0.55 + 0.45 * h) + (1.0 - ambient) * lighting + forward * lighting * 0.6);
            lit*=mix(1.,.80,rain)*mix(1.,.76,thunder);
            absorbed = 1.0 - exp(-d * 0.06 * stepLength);
        }
        colour += transmittance * absorbed * lit;
        transmittance *= 1.0 - absorbed;
    }
    float alpha = (1.0 - transmittance) * cloudOpacity;
    return vec4(colour * cloudOpacity, alpha);
}

// Pixel billows and painted: the sky-blocks map read smoothly, marched like a volume but shaded
// once, at the front surface. Returns straight (not premultiplied) colour and coverage.
vec4 skyBillows(vec3 dir, float t0, float t1, out float enter) {
    enter = -1.0;
    int count = max(steps, 1);
    float stepLength = (t1 - t0) / float(count);
    float jitter = hash(gl_FragCoord.xy);
    float transmittance = 1.0;
    vec3 hitPos = camera;
    for (int i = 0; i < 128; i++) {
        if (i >= count || transmittance < 0.02) break;
        float t = t0 + (float(i) + jitter) * stepLength;
        vec3 p = camera + dir * t;
        float d = skyBillowDensity(p);
        if (d <= 0.0) continue;
        if (enter < 0.0) { enter = t; hitPos = p; }
        transmittance *= exp(-d * stepLength * 0.25);
    }
    if (enter < 0.0) return vec4(0.0);
    // Surface normal from the density slope; light is the sun on that surface plus the sky above.
    float e = pixelBlockSize * max(cloudScale, 0.05) * 0.25;
    vec3 slope = vec3(skyBillowDensity(hitPos + vec3(e, 0.0, 0.0)) - skyBillowDensity(hitPos - vec3(e, 0.0, 0.0)),
            skyBillowDensity(hitPos + vec3(0.0, e, 0.0)) - skyBillowDensity(hitPos - vec3(0.0, e, 0.0)),
            skyBillowDensity(hitPos + vec3(0.0, 0.0, e)) - skyBillowDensity(hitPos - vec3(0.0, 0.0, e)));
    vec3 normal = dot(slope, slope) > 1e-8 ? -normalize(slope) : -dir;
    float faceLight = clamp(0.7 * max(dot(normal, sunDirection), 0.0) * sunPower() + 0.3 * max(normal.y, 0.0), 0.0, 1.0);
    // Painted clouds flatten the light into three bands.
    if (cloudStyle == 10) faceLight = floor(faceLight * 2.99) / 2.0;
    vec3 col = cloudColor * (0.68 + 0.32 * faceLight);
    col *= (1.0 - 0.2 * rain) * (1.0 - 0.24 * thunder);
    float alpha = (1.0 - transmittance) * pixelOpacity;
    return vec4(col, alpha);
}

void main() {
    vec2 ndc = texCoord * 2.0 - 1.0;
    vec4 farPoint = inverseVP * vec4(ndc, 1.0, 1.0);
    vec3 dir = normalize(farPoint.xyz / farPoint.w);
    // The scene in front stops the clouds; depth 1 is open sky.
    float limit = FAR;
    float depth = texture(sceneDepth, texCoord).r;
    if (depth < 1.0) {
        vec4 scene = inverseVP * vec4(ndc, depth * 2.0 - 1.0, 1.0);
        limit = min(limit, length(scene.xyz / scene.w));
    }
    fragColor = vec4(0.0);
    cloudDistance = EMPTY;
    vec2 span = slab(camera.y, dir.y, baseHeight, baseHeight + cloudThickness);
    span.y = min(span.y, limit);
    if (span.x >= span.y) return;
    vec3 wind = windOffset();

    if (cloudStyle < 6) {
        float enter;
        vec4 c = marchVolume(dir, span.x, span.y, enter);
        if (enter < 0.0) return;
        // Far clouds take on the sky colour and fade out.
        float haze = smoothstep(FAR * 0.2, FAR, enter) * 0.6;
        float fade = 1.0 - smoothstep(FAR * 0.65, FAR, enter);
        fragColor = vec4(mix(c.rgb, skyColor * c.a, haze), c.a) * fade;
        cloudDistance = enter;
        return;
    }

    if (cloudStyle == 8 || cloudStyle == 10) {
        float enter;
        vec4 c = skyBillows(dir, span.x, span.y, enter);
        if (enter < 0.0 || c.a <= 0.0) return;
        float haze = smoothstep(FAR * 0.2, FAR, enter) * 0.6;
        float fade = 1.0 - smoothstep(FAR * 0.65, FAR, enter);
        fragColor = vec4(mix(c.rgb, skyColor, haze) * c.a, c.a) * fade;
        cloudDistance = enter;
        return;
    }

    // Block styles: walk the cells the ray crosses (cells are pixelBlockSize wide; terraces stack
    // three levels in the layer) until the first filled one, then measure how far the ray stays
    // inside filled cells, which softens thin corners when edge softness is above 0.
    float soft = cloudStyle == 6 ? 0.0 : pixelEdgeSoftness;
    int levels = cloudStyle == 9 ? 3 : 1;
    vec3 size = vec3(pixelBlockSize * max(cloudScale, 0.05), max(cloudThickness, 1.0) / float(levels), pixelBlockSize * max(cloudScale, 0.05));
    vec3 origin = camera + wind - vec3(0.0, baseHeight, 0.0);
    ivec3 cell = ivec3(floor((origin + dir * (span.x + 1e-3)) / size));
    cell.y = clamp(cell.y, 0, levels - 1);
    vec3 s = vec3(dir.x >= 0.0 ? 1.0 : -1.0, dir.y >= 0.0 ? 1.0 : -1.0, dir.z >= 0.0 ? 1.0 : -1.0);
    vec3 invDir = 1.0 / max(abs(dir), vec3(1e-6));
    vec3 next = ((vec3(cell) + max(s, 0.0)) * size - origin) * s * invDir;
    vec3 delta = size * invDir;
    vec3 normal = vec3(0.0, -s.y, 0.0);
    vec3 faceNormal = normal;
    float t = span.x, enter = -1.0, inside = 0.0;
    float deepEnough = soft * size.x * 1.5;
    for (int i = 0; i < 192; i++) {
        float tNext = min(next.x, min(next.y, next.z));
        if (blockFilled(cell, levels)) {
            if (enter < 0.0) { enter = t; faceNormal = normal; }
            inside += min(tNext, span.y) - t;
            if (inside >= deepEnough) break;
        } else if (enter >= 0.0) break;
        if (tNext >= span.y) break;
        t = tNext;
        if (next.x <= next.y && next.x <= next.z) { cell.x += int(s.x); next.x += delta.x; normal = vec3(-s.x, 0.0, 0.0); }
        else if (next.y <= next.z) { cell.y += int(s.y); next.y += delta.y; normal = vec3(0.0, -s.y, 0.0); }
        else { cell.z += int(s.z); next.z += delta.z; normal = vec3(0.0, 0.0, -s.z); }
        if (cell.y < 0 || cell.y >= levels) break;
    }
    if (enter < 0.0) return;
    vec3 hit = camera + wind + dir * enter;
    // Tops are brightest, undersides darkest; soft styles round the shading normal upwards.
    vec3 shadedNormal = normalize(faceNormal + vec3(0.0, 0.4 * soft, 0.0));
    float face = faceNormal.y > 0.5 ? 1.0 : faceNormal.y < -0.5 ? 0.78 : 0.88;
    float light = face * (0.85 + 0.15 * max(dot(shadedNormal, sunDirection), 0.0) * sunPower());
    // Ink: two flat tones (the composite adds the outlines).
    if (cloudStyle == 11) light = light > 0.85 ? 1.0 : 0.78;
    vec3 lit = cloudColor * light;
    lit *= (1.0 - 0.2 * rain) * (1.0 - 0.24 * thunder);
    lit = mix(lit, skyColor, smoothstep(FAR * 0.2, FAR, enter) * 0.6);
    float alpha = pixelOpacity * (soft > 0.0 ? 1.0 - exp(-inside / (soft * size.x * 0.3)) : 1.0);
    alpha *= 1.0 - smoothstep(FAR * 0.65, FAR, enter);
    cloudDistance=enter;fragColor=vec4(lit*alpha,alpha);return;
}
