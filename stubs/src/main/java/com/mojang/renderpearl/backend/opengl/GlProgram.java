// Stand-in for the host's GlProgram (host class): a linked GL program name.
package com.mojang.renderpearl.backend.opengl;

public class GlProgram {
    private final int programId;

    public GlProgram(int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        return programId;
    }
}
