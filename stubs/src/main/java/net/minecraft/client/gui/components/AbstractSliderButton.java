// Stand-in for Minecraft's AbstractSliderButton (host class): a slider holding a value in [0,1], set by click, drag or arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Called after every value change to refresh the message. */
    protected abstract void updateMessage();

    /** Called when the value really changed. */
    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    /** Clamps to [0,1]; applyValue runs only on a change, updateMessage always. */
    protected void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (double) (getWidth() - 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    /** Left/right arrows step the value by one pixel of track. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive()) return false;
        int key = event.key();
        if (key == 263 || key == 262) {
            double step = 1.0 / Math.max(1, getWidth() - 8);
            setValue(value + (key == 263 ? -step : step));
            return true;
        }
        return false;
    }

    /** Plain look: a dark track, a light handle at the value, the message centred. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF303030);
        int handle = getX() + (int) (value * (getWidth() - 8));
        graphics.fill(handle, getY(), handle + 8, getY() + getHeight(), isHovered() || isFocused() ? 0xFFFFFFFF : 0xFFC0C0C0);
        Minecraft mc = Minecraft.getInstance();
        Font font = mc != null ? mc.font : new Font();
        graphics.text(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2, getY() + (getHeight() - 8) / 2,
                0xFFFFFFFF, true);
    }
}
