#version 150

// Entity shadow caster: clear texels cast nothing. In a sun/moon map the colour target gets the
// packed depth of a solid caster (see nahr_shadow_pack.glsl); a local light map only keeps depth.

#moj_import <nahr_shadow_pack.glsl>

uniform sampler2D Sampler0;

in vec2 texCoord0;
in float vertexAlpha;

out vec4 fragColor;

void main() {
    if (texture(Sampler0, texCoord0).a * vertexAlpha < 0.1) {
        discard;
    }
    fragColor = vec4(nahr_pack_depth(gl_FragCoord.z), 1.0);
}
