#version 150

// Horizon atmosphere: one full-screen pass over the finished frame (and over the sky of the
// planar reflection) that lays, far to near, a rainbow, distance fog toward the horizon colour,
// air mist, weather mist patches and light shafts through the clouds. Blended SRC_ALPHA,
// 1 - SRC_ALPHA; the target's alpha is kept.

#moj_import <nahr_atmosphere.glsl>
#moj_import <nahr_nether.glsl>

uniform sampler2D SceneDepth;   // unit 0: depth of the frame, 1 where only sky is
uniform sampler2D NoiseTex;     // unit 1, valid when HasNoise is 1
uniform int HasNoise;
uniform sampler2D CloudColor;   // unit 2: cloud colour, premultiplied, alpha = cover; valid when HasClouds is 1
uniform int HasClouds;
uniform vec2 FogInterval;       // fog start and end in blocks
uniform int CheckDepth;         // 0: the depth is not read and every pixel is sky
uniform vec3 HorizonColor;
uniform vec4 Viewport;          // x, y, width, height in pixels
uniform float MoonRayWeight;    // 1 when the shafts come from the moon
uniform vec3 SunDirection;      // the sun in the world (z is 0)
uniform vec2 SunUV;             // screen position of the light, -10 when it is off screen
uniform float CloudRayStrength;
uniform float HorizonRain;
uniform float AirMist;
uniform mat4 InverseVP;         // inverse of projection x rotation-only view
uniform vec3 MistOrigin;        // camera position (x and z wrapped)
uniform vec4 MistFlow;          // two drifting offsets for the mist noise
uniform int MistCount;
uniform float MistStrength;
uniform vec4 MistPatches[25];   // camera-relative centre, radius
uniform float RainbowStrength;

out vec4 fragColor;

// Sky pixels count as this far away.
const float SKY_DISTANCE = 1024.0;

// Puts a layer of the given colour and cover over what is gathered so far (premultiplied).
vec4 over(vec4 below, vec3 color, float cover) {
    cover = clamp(cover, 0.0, 1.0);
    return vec4(color * cover + below.rgb * (1.0 - cover), cover + below.a * (1.0 - cover));
}

// Rainbow hue from the inner edge (x = 0, violet) to the outer edge (x = 1, red).
vec3 rainbow_hue(float x) {
    float h = (1.0 - x) * 0.75;
    return clamp(vec3(abs(h * 6.0 - 3.0) - 1.0, 2.0 - abs(h * 6.0 - 2.0), 2.0 - abs(h * 6.0 - 4.0)), 0.0, 1.0);
}

// Path length of the view ray, from the camera up to maxDistance, inside a mist patch: an
// ellipsoid round the patch centre, three times flatter than it is wide.
float mist_path(vec3 direction, float maxDistance, vec4 mistPatch) {
    vec3 squash = vec3(1.0, 3.0, 1.0);
    vec3 d = direction * squash;
    vec3 c = mistPatch.xyz * squash;
    float a = dot(d, d);
    float b = dot(d, c);
    float k = dot(c, c) - mistPatch.w * mistPatch.w;
    float disc = b * b - a * k;
    if (disc <= 0.0) {
        return 0.0;
    }
    float root = sqrt(disc);
    float enter = max((b - root) / a, 0.0);
    float leave = min((b + root) / a, maxDistance);
    return max(leave - enter, 0.0);
}

// Mist noise at a world position, 0.5..1 (1 without noise).
float mist_noise(vec3 world) {
    if (HasNoise == 0) {
        return 1.0;
    }
    float a = textureLod(NoiseTex, world.xz / 96.0 + MistFlow.xy, 0.0).r;
    float b = textureLod(NoiseTex, world.xz / 57.0 + MistFlow.zw, 0.0).g;
    return 0.5 + 0.5 * a * b;
}

void main() {
    vec2 uv = (gl_FragCoord.xy - Viewport.xy) / Viewport.zw;
    float depth = CheckDepth != 0 ? texture(SceneDepth, uv).r : 1.0;
    bool sky = depth > 0.999999;
    vec4 point = InverseVP * vec4(uv * 2.0 - 1.0, (sky ? 1.0 : depth) * 2.0 - 1.0, 1.0);
    vec3 relative = point.xyz / point.w;
    vec3 direction = normalize(relative);
    float range = sky ? SKY_DISTANCE : length(relative);
    vec3 fogColor = nahr_nether_fog_color(HorizonColor);

    // Distance fog: linear over the fog interval on geometry; on the sky, a haze that thickens
    // toward the horizon and in rain.
    float fog;
    if (sky) {
        fog = pow(1.0 - clamp(direction.y, 0.0, 1.0), 6.0) * (0.55 + 0.45 * HorizonRain);
    } else {
        fog = clamp((range - FogInterval.x) / max(FogInterval.y - FogInterval.x, 1.0), 0.0, 1.0);
    }

    vec4 layers = vec4(0.0);

    // Rainbow: a band from 40.5 to 42.5 degrees round the point opposite the sun, in the sky and
    // over far geometry.
    if (RainbowStrength > 0.0) {
        float angle = acos(clamp(dot(direction, -normalize(SunDirection)), -1.0, 1.0));
        float x = (angle - 0.7069) / 0.0349;
        if (x > 0.0 && x < 1.0) {
            float above = smoothstep(-0.02, 0.08, direction.y);
            layers = over(layers, rainbow_hue(x), RainbowStrength * 0.35 * sin(3.14159265 * x) * above * (sky ? 1.0 : fog));
        }
    }

    layers = over(layers, fogColor, fog);

    // Air mist over everything, up to the sky distance.
    if (AirMist > 0.5) {
        layers = over(layers, nahr_air_mist_color(direction), nahr_air_mist_amount(direction * range));
    }

    // Weather mist patches: the ray's path through each patch, thinned by the drifting noise.
    if (MistCount > 0 && MistStrength > 0.0) {
        float thickness = 0.0;
        for (int i = 0; i < MistCount && i < 25; i++) {
            float path = mist_path(direction, range, MistPatches[i]);
            if (path > 0.0) {
                vec3 middle = direction * (dot(direction, MistPatches[i].xyz));
                thickness += path * mist_noise(MistOrigin + middle);
            }
        }
        layers = over(layers, fogColor * 1.1 + 0.04, (1.0 - exp(-0.015 * thickness)) * MistStrength);
    }

    // Light shafts: along the line from this pixel to the light, the share of open sky seen
    // between clouds, where clouds are about; fading away from the light and on near geometry.
    if (HasClouds != 0 && CloudRayStrength > 0.0 && SunUV.x > -5.0) {
        const int STEPS = 24;
        vec2 toLight = SunUV - uv;
        float start = HasNoise != 0 ? textureLod(NoiseTex, gl_FragCoord.xy / 64.0, 0.0).r : 0.5;
        float open = 0.0;
        float cover = 0.0;
        for (int i = 0; i < STEPS; i++) {
            vec2 at = clamp(uv + toLight * ((float(i) + start) / float(STEPS)), 0.0, 1.0);
            float cloud = textureLod(CloudColor, at, 0.0).a;
            open += 1.0 - cloud;
            cover = max(cover, cloud);
        }
        open /= float(STEPS);
        float away = length(toLight * vec2(Viewport.z / Viewport.w, 1.0));
        float near = sky ? 1.0 : clamp(range / max(FogInterval.y, 1.0), 0.2, 1.0);
        vec3 light = mix(vec3(1.0, 0.92, 0.78), vec3(0.55, 0.65, 0.85), MoonRayWeight);
        layers = over(layers, light, 2.0 * CloudRayStrength * open * cover * exp(-2.5 * away) * near);
    }

    fragColor = layers.a > 0.0 ? vec4(layers.rgb / layers.a, layers.a) : vec4(0.0);
}
