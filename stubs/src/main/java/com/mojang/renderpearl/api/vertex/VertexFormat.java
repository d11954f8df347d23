// Stand-in for the host's VertexFormat (host class): an ordered, packed list of vertex attributes.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    /** The int argument is accepted for the call shape only; it does not change the layout. */
    public static Builder builder(int unused) {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** The element of that name, or null. */
    public VertexFormatElement getElement(String name) {
        for (VertexFormatElement element : elements)
            if (element.name().equals(name)) return element;
        return null;
    }

    public boolean contains(String name) {
        return getElement(name) != null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("VertexFormat[");
        for (VertexFormatElement e : elements)
            text.append(e.name()).append('@').append(e.offset()).append(':').append(e.format()).append(", ");
        return text.append(vertexSize).append(" bytes]").toString();
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int offset;

        Builder() {
        }

        /** Adds an attribute taking exactly the format's byte size. */
        public Builder addAttribute(String name, GpuFormat format) {
            return addAttribute(name, format.byteSize(), format);
        }

        /** Adds an attribute occupying byteSize bytes (at least the format's size; the rest is padding). */
        public Builder addAttribute(String name, int byteSize, GpuFormat format) {
            if (byteSize < format.byteSize())
                throw new IllegalArgumentException(name + ": " + byteSize + " bytes cannot hold " + format);
            for (VertexFormatElement e : elements)
                if (e.name().equals(name)) throw new IllegalArgumentException("Duplicate attribute " + name);
            elements.add(new VertexFormatElement(name, format, offset));
            offset += byteSize;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, offset);
        }
    }
}
