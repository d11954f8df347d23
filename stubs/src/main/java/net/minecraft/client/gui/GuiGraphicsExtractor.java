// Stand-in for Minecraft's GuiGraphicsExtractor (host class): records a screen's rectangles and text for the host to draw.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    /** A clip rectangle in GUI pixels (x0,y0 inclusive, x1,y1 exclusive). */
    public record Scissor(int x0, int y0, int x1, int y1) {
        Scissor intersect(Scissor o) {
            return new Scissor(Math.max(x0, o.x0), Math.max(y0, o.y0), Math.min(x1, o.x1), Math.min(y1, o.y1));
        }
    }

    /** Something to draw, in call order. */
    public sealed interface Element permits Fill, Text {
        Scissor scissor();
    }

    /** A rectangle in GUI pixels after the pose, ARGB colour; scissor null = unclipped. */
    public record Fill(float x0, float y0, float x1, float y1, int color, Scissor scissor) implements Element {
    }

    /** Text whose top-left is (x, y) after the pose, drawn {@code scale} times the font size. */
    public record Text(String text, float x, float y, float scale, int color, boolean shadow, Scissor scissor) implements Element {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Scissor> scissors = new ArrayDeque<>();
    private final List<Element> elements = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector2f a = pose.transformPosition(Math.min(x0, x1), Math.min(y0, y1), new Vector2f());
        Vector2f b = pose.transformPosition(Math.max(x0, x1), Math.max(y0, y1), new Vector2f());
        elements.add(new Fill(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), color, scissors.peek()));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        Vector2f unit = pose.transformDirection(0, 1, new Vector2f());
        elements.add(new Text(text, at.x, at.y, unit.length(), color, shadow, scissors.peek()));
    }

    /** Clips later drawing to the rectangle (after the pose), inside any clip already on. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        Scissor s = new Scissor((int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y)));
        Scissor outer = scissors.peek();
        scissors.push(outer == null ? s : outer.intersect(s));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** What was recorded so far, in draw order. */
    public List<Element> elements() {
        return elements;
    }

    /** Forgets the recorded elements and resets pose and clips, ready for the next frame. */
    public void clear() {
        elements.clear();
        scissors.clear();
        pose.clear();
    }
}
