#version 150

// End portal surface (POSITION format): only the position; the pattern is laid out in screen
// space by the fragment stage.

#moj_import <blazma_fog.glsl>

in vec3 Position;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

out vec4 portalClip;
out vec3 portalPosition;
out float vertexDistance;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    portalClip = gl_Position;
    portalPosition = Position;
    vertexDistance = blazma_fog_distance(Position, FogShape);
}
