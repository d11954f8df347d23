// Fragment part of the cinematic materials for the native terrain programs: metal (252), polished
// (251), wood (249) and stone-like (248) blocks reflect the sun or moon (NahrSunDirection,
// NahrSunColor) by NahrMaterialStrength. Where a resource pack gives a sprite `_n`/`_s` maps
// (MaterialAtlas, NahrMapsEnabled), the normal map tilts the surface and the specular map's red
// sets how much it reflects. AtlasSpriteBounds keeps atlas reads inside their sprite. The surface
// comes from blazma_terrain_wind.glsl.

uniform float NahrMaterialStrength;
uniform vec3 NahrSunDirection;
uniform vec3 NahrSunColor;
uniform int NahrMapsEnabled;
uniform sampler2D NahrNormalMap;
uniform sampler2D NahrSpecularMap;
uniform usampler2D NahrAtlasBounds;
uniform int NahrAtlasFilteringEnabled;

in vec3 nahrPosition;
in vec3 nahrNormal;
in float nahrSkyLight;
flat in int nahrMarker;

// NahrAtlasBounds holds, for each atlas texel, its sprite's rectangle in texels (x0, y0, x1, y1,
// the far edges exclusive; all zero where no sprite lies). The UV is kept half a texel inside it,
// so filtering never reads the neighbouring sprite.
vec2 blazma_atlas_uv(vec2 uv) {
    if (NahrAtlasFilteringEnabled != 1) return uv;
    ivec2 size = textureSize(NahrAtlasBounds, 0);
    uvec4 bounds = texelFetch(NahrAtlasBounds, clamp(ivec2(uv * vec2(size)), ivec2(0), size - 1), 0);
    if (bounds.z <= bounds.x) return uv;
    return clamp(uv, (vec2(bounds.xy) + 0.5) / vec2(size), (vec2(bounds.zw) - 0.5) / vec2(size));
}

vec3 blazma_material(vec3 color, vec2 uv) {
    vec3 face = normalize(nahrNormal);
    // The face's frame on the sprite (u along the tangent, v along the bitangent), from how the
    // position and the UV change across the screen.
    vec3 dpx = dFdx(nahrPosition), dpy = dFdy(nahrPosition);
    vec2 dux = dFdx(uv), duy = dFdy(uv);
    float det = dux.x * duy.y - duy.x * dux.y;
    vec3 tangent = (dpx * duy.y - dpy * dux.y) * sign(det);
    vec3 bitangent = (dpy * dux.x - dpx * duy.x) * sign(det);
    // How much of the light each kind reflects, and how tight its highlight is.
    float reflectance = nahrMarker == 252 ? 1.0 : nahrMarker == 251 ? 0.6
        : nahrMarker == 249 ? 0.12 : nahrMarker == 248 ? 0.18 : 0.0;
    float shininess = nahrMarker == 252 ? 12.0 : nahrMarker == 251 ? 32.0 : 6.0;
    vec3 n = face;
    if (NahrMapsEnabled == 1) {
        vec4 normalMap = texture(NahrNormalMap, uv);
        // The alpha says which maps the sprite has: 0x55 a normal map, 0xAA a specular map.
        int maps = int(normalMap.a * 255.0 + 0.5);
        if ((maps & 0x55) == 0x55 && det != 0.0) {
            // Red along u, green up the image (against v), blue out of the face.
            vec3 m = normalMap.rgb * 2.0 - 1.0;
            vec3 t = normalize(tangent - face * dot(face, tangent));
            vec3 b = normalize(bitangent - face * dot(face, bitangent));
            n = normalize(t * m.x - b * m.y + face * m.z);
        }
        if ((maps & 0xAA) == 0xAA) reflectance = texture(NahrSpecularMap, uv).r;
    }
    vec3 l = NahrSunDirection;
    vec3 h = normalize(l + normalize(-nahrPosition));
    // Only faces turned to the light answer it; a mapped normal changes how much they catch, and
    // metal reflects in its own colour.
    float facing = step(0.0, dot(face, l));
    float diffuse = max(dot(n, l), 0.0) - max(dot(face, l), 0.0);
    float highlight = reflectance * pow(max(dot(n, h), 0.0), shininess);
    vec3 tint = nahrMarker == 252 ? color : vec3(1.0);
    return color + NahrMaterialStrength * nahrSkyLight * facing * NahrSunColor
        * (color * diffuse + tint * highlight);
}
