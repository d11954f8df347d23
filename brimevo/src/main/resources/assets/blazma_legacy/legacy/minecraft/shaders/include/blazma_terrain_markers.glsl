// Block vertices carry a marker in the alpha byte of their colour: fluids 254 (water), 246
// (lava), 255 (others); tagged blocks 208..252 (materials, vegetation sway weights, portals, fire).
// Values from 208 up name a kind of block, not a transparency: such a vertex is opaque and the
// texture alone decides its alpha. Lower values are a real vertex alpha.

int blazma_terrain_marker(float vertexAlpha) {
    return int(vertexAlpha * 255.0 + 0.5);
}

float blazma_terrain_alpha(float vertexAlpha) {
    return blazma_terrain_marker(vertexAlpha) >= 208 ? 1.0 : vertexAlpha;
}
