#version 150

// Edge clean-up: where the picture has a hard edge (a jump in brightness, or in depth by more
// than a tenth of the distance), the pixel is blended with samples along the edge, which softens
// the stair steps; elsewhere it is left as it was. The pass replaces the frame (no blending).

uniform sampler2D SceneColor;   // unit 0: copy of the frame
uniform sampler2D SceneDepth;   // unit 1: copy of its depth
uniform vec2 ScreenSize;

in vec2 texCoord;

out vec4 fragColor;

float luma(vec2 uv) {
    return dot(texture(SceneColor, uv).rgb, vec3(0.299, 0.587, 0.114));
}

// Log of the distance behind a depth value, up to a constant: classic depth d lies about
// 1 / (1 - d) away.
float logDistance(vec2 uv) {
    return -log(max(1.0 - texture(SceneDepth, uv).r, 1e-6));
}

void main() {
    vec2 px = 1.0 / ScreenSize;
    vec4 center = texture(SceneColor, texCoord);
    float c = dot(center.rgb, vec3(0.299, 0.587, 0.114));
    float n = luma(texCoord + vec2(0.0, px.y));
    float s = luma(texCoord - vec2(0.0, px.y));
    float e = luma(texCoord + vec2(px.x, 0.0));
    float w = luma(texCoord - vec2(px.x, 0.0));
    float contrast = max(max(max(n, s), max(e, w)), c) - min(min(min(n, s), min(e, w)), c);

    vec2 depthGradient = vec2(logDistance(texCoord + vec2(px.x, 0.0)) - logDistance(texCoord - vec2(px.x, 0.0)),
        logDistance(texCoord + vec2(0.0, px.y)) - logDistance(texCoord - vec2(0.0, px.y)));
    float edge = max(smoothstep(0.06, 0.20, contrast), smoothstep(0.1, 0.3, length(depthGradient)));
    vec2 gradient = vec2(e - w, n - s);
    if (dot(gradient, gradient) < 1e-8) {
        gradient = depthGradient;
    }
    if (edge <= 0.0 || dot(gradient, gradient) < 1e-8) {
        fragColor = center;
        return;
    }

    // Along the edge is across the gradient.
    vec2 along = normalize(vec2(-gradient.y, gradient.x)) * px;
    vec3 smoothed = (textureLod(SceneColor, texCoord + 0.5 * along, 0.0).rgb + textureLod(SceneColor, texCoord - 0.5 * along, 0.0).rgb
        + textureLod(SceneColor, texCoord + 1.5 * along, 0.0).rgb + textureLod(SceneColor, texCoord - 1.5 * along, 0.0).rgb) * 0.25;
    fragColor = vec4(mix(center.rgb, smoothed, edge), center.a);
}
