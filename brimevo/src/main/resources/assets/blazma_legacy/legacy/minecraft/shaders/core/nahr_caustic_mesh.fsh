#version 150

// Caustic mesh slice: adds its light where it lies in front of the scene.

uniform sampler2D SceneDepth;

uniform mat4 InvProjMat;
uniform mat4 InvViewMat;
uniform vec2 TargetSize;

in vec3 meshRelative;
flat in float meshLight;

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / TargetSize;
    float depth = texture(SceneDepth, uv).r;
    if (depth < 1.0) {
        vec4 view = InvProjMat * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
        vec3 scene = (InvViewMat * vec4(view.xyz / view.w, 1.0)).xyz;
        if (length(meshRelative) > length(scene) + 0.05) discard;
    }
    fragColor = vec4(vec3(meshLight), meshLight);
}
