// Stand-in for the host's FrontendCommandEncoder (host class): wraps the backend encoder.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.backend.CommandEncoderBackend;

public class FrontendCommandEncoder implements CommandEncoder {
    private final CommandEncoderBackend backend;

    public FrontendCommandEncoder(CommandEncoderBackend backend) {
        this.backend = backend;
    }

    public CommandEncoderBackend backend() {
        return backend;
    }
}
