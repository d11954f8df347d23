/*
 * A settings screen for picking a cloud style in one of two sections, volume or pixel, and tuning
 * that style's opacity, coverage or density, edge softness, edge anti-aliasing and enabled flag.
 * Each change is written to the shared CloudConfig at once and saved. init lays out fixed tabs, a
 * scrollable column of controls and a fixed Done button. Switching section or style calls
 * rebuildWidgets, which clears the widgets and runs init again. Each control keeps its unscrolled
 * Y in origins, so scrolling, keyboard focus and clicks can shift or filter controls against the
 * contentTop–contentBottom band. Rendering draws a hand-built cloud panel, clips the column to
 * that band and adds a scrollbar when the column overflows.
 */
package dev.cynevo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public final class CloudSettingsScreen extends Screen
{
    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * contentTop and contentBottom bound the band in which the scrolling controls are visible and
     * clickable.
     */
    private int contentTop;
    private int contentBottom;
    /**
     * Scroll offset in pixels, kept within 0..maxScroll by every code path that sets it.
     */
    private int scroll;
    private int maxScroll;
    /**
     * controls and origins are parallel lists: origins.get(i) is the unscrolled Y of
     * controls.get(i), and addControl is the only place that appends to either.
     */
    private final List<AbstractWidget> controls = new ArrayList<>();
    private final List<Integer> origins = new ArrayList<>();
    private Button done;
    private Button volumeTab;
    private Button pixelTab;
    /**
     * Null outside the pixel section; refreshStyles checks for this before touching it.
     */
    private ValueSlider edgeSlider;

    private final CloudConfig config = CloudConfig.get();
    /**
     * Starts from whether the saved style id has the pixel_ prefix. It is a field that init never
     * resets, so the chosen section survives rebuilds.
     */
    private boolean pixelSection = config.cloudStyle.startsWith("pixel_");
    private final List<Button> styles = new ArrayList<>();
    private Component status = Component.translatable("cynevo.live");

    /**
     * Left and right insets for each 12-pixel band of the cloud panel outline; cloudPanel cycles
     * through them with modulo.
     */
    private static final int[] CLOUD_LEFT = { 4, 0, 0, 4, 8, 4, 0, 4, 4, 0, 8, 4, 0, 0 };
    private static final int[] CLOUD_RIGHT = { 0, 4, 8, 4, 0, 0, 4, 8, 4, 0, 0, 4, 8, 4 };

    public CloudSettingsScreen(Screen parent)
    {
        super(Component.translatable("cynevo.title"));
        this.parent = parent;
    }

    /**
     * Saves the config and turns the result into the footer status text. Every handler calls this
     * right after changing a setting.
     */
    private boolean save()
    {
        boolean ok = config.save();
        status = Component.translatable(ok ? "cynevo.live" : "cynevo.save_failed");
        return ok;
    }

    @Override
    protected void init()
    {
        // init runs again on every rebuild, so the lists must be emptied first, or origins would
        // drift out of step with controls. edgeSlider is reset so a slider from the previous
        // layout is never updated.
        styles.clear();
        controls.clear();
        origins.clear();
        edgeSlider = null;
        // Width is a quarter of the screen, clamped to 164–212 but never wider than the screen
        // minus 48. At width 640, 160 rises to 164. At 1000, 250 falls to 212. At 200, the cap
        // gives 152.
        panelWidth = Math.min(width - 48, Math.min(212, Math.max(164, width / 4)));
        panelHeight = height - 28;
        // Right-aligned with a 24-pixel margin, e.g. 640 - 24 - 164 = 452.
        panelX = width - 24 - panelWidth;
        panelY = 14;
        // The column starts below the tabs, which span panelY+62 to +84. The bottom leaves 54
        // pixels for the Done button and the status line.
        contentTop = panelY + 94;
        contentBottom = panelY + panelHeight - 54;
        int w = panelWidth - 28;
        int x = panelX + 12;
        int y = contentTop;
        // Two tabs share the inner width with a 6-pixel gap; panelWidth 164 gives w 136 and
        // tabWidth 65.
        int tabWidth = (w - 6) / 2;
        // Tabs use addRenderableWidget rather than addControl, so they never scroll. Their handler
        // resets scroll because the other section's column has a different length.
        volumeTab = addRenderableWidget(new FlatButton(
                x,
                panelY + 62,
                tabWidth,
                22,
                Component.translatable("cynevo.group.volume"),
                b ->
                {
                    config.selectCategory(false);
                    save();
                    pixelSection = false;
                    scroll = 0;
                    rebuildWidgets();
                },
                0
        ));
        pixelTab = addRenderableWidget(new FlatButton(
                x + tabWidth + 6,
                panelY + 62,
                tabWidth,
                22,
                Component.translatable("cynevo.group.pixel"),
                b ->
                {
                    config.selectCategory(true);
                    save();
                    pixelSection = true;
                    scroll = 0;
                    rebuildWidgets();
                },
                0
        ));
        // The tab for the current section is inactive, which keeps it from being pressed again and
        // makes FlatButton kind 0 draw it as selected.
        volumeTab.active = pixelSection;
        pixelTab.active = !pixelSection;
        String[] ids = pixelSection
                ? new String[] { "pixel_cumulus", "pixel_softblocks", "pixel_billows", "pixel_terraces", "pixel_painted", "pixel_ink" }
                : new String[] { "cumulus", "cumulus_towers", "stratocumulus", "cumulonimbus", "altocumulus", "cirrus" };
        // Style buttons are 22 pixels tall on a 27-pixel pitch. Pressing one rebuilds the screen
        // so the sliders read the newly selected style's settings.
        for (String id : ids)
        {
            FlatButton button = new FlatButton(
                    x,
                    y,
                    w,
                    22,
                    Component.translatable("cynevo.style." + id),
                    b ->
                    {
                        config.selectStyle(id);
                        save();
                        rebuildWidgets();
                    },
                    0
            );
            styles.add(addControl(button));
            y += 27;
        }
        refreshStyles(ids);
        // The boolean constructor maps true to target 0 (opacity) and false to target 1
        // (coverage). Density and coverage share one settings field but have different ranges per
        // section.
        addControl(new ValueSlider(x, y, w, pixelSection ? "cynevo.pixel.opacity" : "cynevo.opacity", config.current().opacity, 0.15, 1.0, true));
        y += 28;
        addControl(new ValueSlider(
                x, y, w, pixelSection ? "cynevo.pixel.density" : "cynevo.coverage",
                config.current().coverage, pixelSection ? 0.10 : 0.20, pixelSection ? 0.80 : 0.90, false));
        y += 28;
        if (pixelSection)
        {
            // Edge softness uses target 2 with a range of 0–3. It is enabled for every pixel style
            // except pixel_cumulus.
            edgeSlider = addControl(new ValueSlider(x, y, w, "cynevo.pixel.edges", config.current().edgeSoftness, 0.0, 3.0, 2));
            edgeSlider.active = config.cloudStyle.equals("pixel_softblocks") || config.cloudStyle.equals("pixel_billows")
                    || config.cloudStyle.equals("pixel_terraces") || config.cloudStyle.equals("pixel_painted") || config.cloudStyle.equals("pixel_ink");
            y += 28;
        }
        // The anti-aliasing toggle relabels itself in place and saves, without a rebuild.
        if (pixelSection)
        {
            addControl(new FlatButton(
                    x,
                    y,
                    w,
                    22,
                    Component.translatable(config.current().edgeAA ? "cynevo.pixel.aa_on" : "cynevo.pixel.aa_off"),
                    b ->
                    {
                        config.current().edgeAA = !config.current().edgeAA;
                        b.setMessage(Component.translatable(config.current().edgeAA ? "cynevo.pixel.aa_on" : "cynevo.pixel.aa_off"));
                        save();
                    },
                    2
            ));
            y += 27;
        }
        // kind 1 makes FlatButton draw a switch that reads the enabled flag on every frame.
        addControl(new FlatButton(
                x,
                y,
                w,
                22,
                Component.translatable(config.current().enabled ? "cynevo.enabled" : "cynevo.disabled"),
                b ->
                {
                    config.current().enabled = !config.current().enabled;
                    b.setMessage(Component.translatable(config.current().enabled ? "cynevo.enabled" : "cynevo.disabled"));
                    save();
                },
                1
        ));
        // y is now the column's bottom edge. For the volume section with panelY 14, y ends at 108
        // + 162 + 56 + 26 = 352. At screen height 400, contentBottom is 332, so maxScroll is 20.
        y += 26;
        maxScroll = Math.max(0, y - contentBottom);
        // A scroll carried over from before a rebuild is clamped in case the new column is
        // shorter.
        scroll = Math.min(scroll, maxScroll);
        positionControls();
        // Done is not a control, so it stays fixed below the scrolling band.
        done = addRenderableWidget(new FlatButton(x, panelY + panelHeight - 48, w, 22, Component.translatable("gui.done"), b -> onClose(), 2));
        LoggerFactory.getLogger("CyneVo").info("Cloud settings screen initialized");
    }

    /**
     * Records the widget's construction Y as its unscrolled origin, then registers it for
     * rendering and input.
     */
    private <T extends AbstractWidget> T addControl(T widget)
    {
        controls.add(widget);
        origins.add(widget.getY());
        return addRenderableWidget(widget);
    }

    /**
     * Sets each Y absolutely from its origin, so repeated calls never accumulate offset.
     */
    private void positionControls()
    {
        for (int i = 0; i < controls.size(); i++)
        {
            controls.get(i).setY(origins.get(i) - scroll);
        }
    }

    /**
     * Only the panel's content band takes wheel input. Each notch of 1.0 moves 24 pixels, and
     * scrolling up lowers scroll. For example, scroll 10 with vertical -1 becomes 34, clamped to
     * 20.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical)
    {
        if (mouseX < panelX || mouseX > panelX + panelWidth || mouseY < contentTop || mouseY > contentBottom)
        {
            return false;
        }
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(vertical * 24.0)));
        positionControls();
        return true;
    }

    /**
     * Controls scrolled out of the band keep their positions and are only clipped when drawn.
     * Outside the band, only the tabs and Done may take a click, so hidden controls cannot be
     * pressed.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled)
    {
        double mouseY = click.y();
        if (mouseY < contentTop || mouseY >= contentBottom)
        {
            if (volumeTab.mouseClicked(click, doubled))
            {
                setFocused(volumeTab);
                return true;
            }
            if (pixelTab.mouseClicked(click, doubled))
            {
                setFocused(pixelTab);
                return true;
            }
            if (done.mouseClicked(click, doubled))
            {
                setFocused(done);
                return true;
            }
            return false;
        }
        return super.mouseClicked(click, doubled);
    }

    /**
     * Scrolls just far enough to bring the focused control fully into the band. With Y 100,
     * contentTop 108 and scroll 30, scroll becomes 22 and the widget lands at 108. Tabs and Done
     * are ignored.
     */
    private void revealFocused()
    {
        GuiEventListener element = getFocused();
        if (!(element instanceof AbstractWidget widget) || !controls.contains(widget))
        {
            return;
        }
        if (widget.getY() < contentTop)
        {
            scroll = Math.max(0, scroll + widget.getY() - contentTop);
            positionControls();
        }
        else if (widget.getY() + widget.getHeight() > contentBottom)
        {
            scroll = Math.min(maxScroll, scroll + widget.getY() + widget.getHeight() - contentBottom);
            positionControls();
        }
    }

    /**
     * Expects styles to hold one button per id, in the same order. The button for the active style
     * is disabled, which draws it as selected.
     */
    private void refreshStyles(String[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            styles.get(i).active = !config.cloudStyle.equals(ids[i]);
        }
        if (edgeSlider != null)
        {
            edgeSlider.active = config.cloudStyle.equals("pixel_softblocks") || config.cloudStyle.equals("pixel_billows")
                    || config.cloudStyle.equals("pixel_terraces") || config.cloudStyle.equals("pixel_painted") || config.cloudStyle.equals("pixel_ink");
        }
    }

    /**
     * Left empty, so no background is drawn behind the panel.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta)
    {
    }

    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    /**
     * super is not called, so every widget is drawn here in order: panel, tabs, clipped controls,
     * Done, scrollbar and status.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta)
    {
        // Drop shadow first, then the cloud-shaped panel on top.
        cloudPanel(context, panelX + 3, panelY + 4, panelWidth, panelHeight, true);
        cloudPanel(context, panelX, panelY, panelWidth, panelHeight, false);
        context.fill(panelX + 20, panelY + 54, panelX + panelWidth - 20, panelY + 55, 0xFFBDD8E8);
        int center = panelX + panelWidth / 2;
        int iconY = panelY + 12;
        context.fill(center - 5, iconY, center + 5, iconY + 4, 0xFF88B7CF);
        context.fill(center - 10, iconY + 3, center + 9, iconY + 7, 0xFF88B7CF);
        context.fill(center - 13, iconY + 6, center + 13, iconY + 12, 0xFF88B7CF);
        context.fill(center - 3, iconY + 2, center + 3, iconY + 6, 0xFFFFFFFF);
        context.fill(center - 8, iconY + 5, center + 7, iconY + 8, 0xFFFFFFFF);
        context.fill(center - 11, iconY + 8, center + 11, iconY + 10, 0xFFFFFFFF);
        // Fits the title into panelWidth - 32, capped at 1.25. Math.max avoids division by zero
        // for an empty title. At panelWidth 164, a title 100 wide gives 1.32, which is capped to
        // 1.25.
        float titleScale = Math.min(1.25F, (panelWidth - 32.0F) / Math.max(1, font.width(title)));
        context.pose().pushMatrix();
        context.pose().translate(center, panelY + 32);
        context.pose().scale(titleScale, titleScale);
        context.text(font, title, -font.width(title) / 2, 0, 0xFF315B73, false);
        context.pose().popMatrix();
        volumeTab.extractRenderState(context, mouseX, mouseY, delta);
        pixelTab.extractRenderState(context, mouseX, mouseY, delta);
        // Clips the controls to the band with a 10-pixel side inset.
        context.enableScissor(panelX + 10, contentTop, panelX + panelWidth - 10, contentBottom);
        for (AbstractWidget widget : controls)
        {
            // Outside the band, the pointer is passed at x -1000 so a clipped control is not drawn
            // as hovered.
            widget.extractRenderState(context, mouseY >= contentTop && mouseY < contentBottom ? mouseX : -1000, mouseY, delta);
        }
        context.disableScissor();
        done.extractRenderState(context, mouseX, mouseY, delta);
        // Thumb length is rail² / (rail + maxScroll), at least 20. Rail 224 with maxScroll 20
        // gives 205, and the thumb travels 19 pixels as scroll goes from 0 to 20.
        if (maxScroll > 0)
        {
            int rail = contentBottom - contentTop;
            int thumb = Math.max(20, rail * rail / (rail + maxScroll));
            int sy = contentTop + (rail - thumb) * scroll / maxScroll;
            context.fill(panelX + panelWidth - 11, contentTop, panelX + panelWidth - 9, contentBottom, 0xFFC4DCE9);
            context.fill(panelX + panelWidth - 11, sy, panelX + panelWidth - 9, sy + thumb, 0xFF72AAC8);
        }
        context.text(font, status, panelX + 12, panelY + panelHeight - 22, 0xFF44667D, false);
    }

    @Override
    public void onClose()
    {
        // Saves before leaving, so the status text and the file reflect the final state.
        save();
        if (minecraft != null)
        {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent input)
    {
        // The A key closes and saves before any default key handling.
        if (input.key() == GLFW.GLFW_KEY_A)
        {
            onClose();
            return true;
        }
        boolean handled = super.keyPressed(input);
        // Runs after the default handling so focus moved by the keyboard is scrolled into view.
        revealFocused();
        return handled;
    }

    /**
     * Fills the panel in 4-pixel rows, taking insets from the tables per 12-pixel band. The top 12
     * pixels taper from insets 16/12 to 8/8, and the bottom 12 pixels widen the insets by 4 per
     * row. The bottom rule runs after the top rule, so it wins on very short panels. The shadow is
     * a single fill; the panel gets an edge fill plus an inner fill inset by 2.
     */
    private static void cloudPanel(GuiGraphicsExtractor context, int x, int y, int w, int h, boolean shadow)
    {
        for (int row = 0; row < h; row += 4)
        {
            int band = row / 12;
            int left = CLOUD_LEFT[band % CLOUD_LEFT.length];
            int right = CLOUD_RIGHT[band % CLOUD_RIGHT.length];
            if (row < 12)
            {
                left = 16 - row;
                right = 12 - row / 2;
            }
            if (row >= h - 12)
            {
                left = 4 + (row - (h - 12));
                right = 4 + (row - (h - 12));
            }
            // Clamps the last row so it never extends past h.
            int bottom = Math.min(y + row + 4, y + h);
            context.fill(x + left, y + row, x + w - right, bottom, shadow ? 0x38314B64 : 0xFF93B9D1);
            if (!shadow)
            {
                context.fill(x + left + 2, y + row, x + w - right - 2, bottom, row < h - 16 ? 0xFFEAF5FB : 0xFFD2E7F2);
            }
        }
        if (!shadow)
        {
            context.fill(x + 24, y + 4, x + 52, y + 7, 0xFFFFFFFF);
            context.fill(x + 18, y + 7, x + 64, y + 10, 0xFFFFFFFF);
            context.fill(x + w - 50, y + 10, x + w - 24, y + 13, 0xFFF9FDFF);
            context.fill(x + 5, y + 52, x + 9, y + 64, 0xFFFFFFFF);
            context.fill(x + w - 9, y + 124, x + w - 5, y + 140, 0xFFFFFFFF);
        }
    }

    /**
     * Five fills make a rectangle whose corners are cut by 4, then 2 pixels, in 2-pixel steps. It
     * needs h of at least 8.
     */
    private static void rounded(GuiGraphicsExtractor context, int x, int y, int w, int h, int color)
    {
        context.fill(x + 4, y, x + w - 4, y + 2, color);
        context.fill(x + 2, y + 2, x + w - 2, y + 4, color);
        context.fill(x, y + 4, x + w, y + h - 4, color);
        context.fill(x + 2, y + h - 4, x + w - 2, y + h - 2, color);
        context.fill(x + 4, y + h - 2, x + w - 4, y + h, color);
    }

    /**
     * Linearly interpolates each RGB channel and forces full alpha. For example, channel 183
     * toward 246 at 0.5 gives 214.
     */
    private static int blend(int from, int to, float amount)
    {
        int r = (int) (((from >> 16) & 255) * (1 - amount) + ((to >> 16) & 255) * amount);
        int g = (int) (((from >> 8) & 255) * (1 - amount) + ((to >> 8) & 255) * amount);
        int b = (int) ((from & 255) * (1 - amount) + (to & 255) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Holds a normalized 0..1 value mapped linearly onto min..max. It writes to the field chosen
     * by target: 0 is opacity, 1 is coverage, 2 is edgeSoftness.
     */
    private final class ValueSlider extends AbstractSliderButton
    {
        private final String label;
        private final double min;
        private final double max;
        private final int target;
        private final CloudConfig.StyleSettings settings;

        ValueSlider(int x, int y, int width, String label, double initial, double min, double max, boolean opacity)
        {
            this(x, y, width, label, initial, min, max, opacity ? 0 : 1);
        }

        ValueSlider(int x, int y, int width, String label, double initial, double min, double max, int target)
        {
            // Normalizes the starting value: opacity 0.6 in 0.15–1.0 gives 0.45 / 0.85 ≈ 0.53.
            super(x, y, width, 20, Component.empty(), (initial - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.target = target;
            // Captures the style that was current when the slider was built. A style change
            // rebuilds the screen and so makes new sliders.
            settings = config.current();
            updateMessage();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta)
        {
            int x = getX(), y = getY(), w = getWidth();
            rounded(context, x, y, w, getHeight(), 0xFFDCECF5);
            context.text(font, getMessage(), x + 7, y + 2, 0xFF3A6079, false);
            int left = x + 8, right = x + w - 8, trackY = y + 16;
            // The knob sits at the same fraction of the track, 8 pixels inside each edge.
            int knob = left + (int) Math.round(value * (right - left));
            context.fill(left, trackY - 1, right, trackY + 1, 0xFFA7C6D9);
            context.fill(left, trackY - 1, knob, trackY + 1, 0xFF72B5D5);
            context.fill(knob - 4, trackY - 3, knob + 4, trackY + 4, 0xFF6496B2);
            context.fill(knob - 3, trackY - 3, knob + 3, trackY + 2, isHovered() || isFocused() ? 0xFFFFFFFF : 0xFFF1F9FD);
        }

        @Override
        protected void updateMessage()
        {
            // Shows the real value times 100, rounded, so edge softness 1.5 reads as 150.
            setMessage(Component.translatable(label, (int) Math.round((min + value * (max - min)) * 100.0)));
        }

        @Override
        protected void applyValue()
        {
            // Writes and saves on every value change; onRelease saves once more when the drag
            // ends.
            float v = (float) (min + value * (max - min));
            if (target == 2)
            {
                settings.edgeSoftness = v;
            }
            else if (target == 0)
            {
                settings.opacity = v;
            }
            else
            {
                settings.coverage = v;
            }
            save();
        }

        @Override
        public void onRelease(MouseButtonEvent click)
        {
            super.onRelease(click);
            save();
        }
    }

    private final class FlatButton extends Button
    {
        /**
         * kind 0 is a tab or style button drawn as selected when inactive. kind 1 adds the enabled
         * switch. kind 2 uses the alternate base fill.
         */
        private final int kind;
        private float hover;
        FlatButton(int x, int y, int w, int h, Component text, OnPress action, int kind)
        {
            super(x, y, w, h, text, action, DEFAULT_NARRATION);
            this.kind = kind;
        }

        @Override
        public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta)
        {
            // Eases hover 22% of the way toward 1 or 0 each frame, so 0 becomes 0.22, then about
            // 0.39.
            hover += ((isHovered() || isFocused() ? 1.0F : 0.0F) - hover) * 0.22F;
            boolean selected = kind == 0 && !this.active;
            int fill = selected ? 0xFFFAFDFF : blend(kind == 2 ? 0xFFB7DCED : 0xFFC7E1EF, 0xFFF6FCFF, hover);
            rounded(context, getX(), getY() + 1, getWidth(), getHeight(), selected ? 0xFF669EBC : 0xFF91B6CB);
            rounded(context, getX(), getY(), getWidth(), getHeight() - 2, fill);
            context.fill(getX() + 5, getY() + 1, getX() + getWidth() - 5, getY() + 2, 0xFFF8FDFF);
            if (selected)
            {
                context.fill(getX() + 2, getY() + 5, getX() + 4, getY() + getHeight() - 5, 0xFF599DC0);
            }
            if (isFocused())
            {
                context.fill(getX() + 4, getY() + getHeight() - 2, getX() + getWidth() - 4, getY() + getHeight() - 1, 0xFF599DC0);
            }
            int textColor = selected ? 0xFF285775 : 0xFF3A6079;
            if (kind == 1)
            {
                // The switch knob sits right when enabled and left when disabled.
                context.text(font, getMessage(), getX() + 9, getY() + (getHeight() - 9) / 2, textColor, false);
                int sx = getX() + getWidth() - 35, sy = getY() + 5;
                rounded(context, sx, sy, 26, 10, config.current().enabled ? 0xFF83BAD4 : 0xFFB4CAD6);
                context.fill(sx + (config.current().enabled ? 16 : 2), sy + 2, sx + (config.current().enabled ? 24 : 10), sy + 8, config.current().enabled ? 0xFFFFFFFF : 0xFFE8F0F5);
            }
            else if (font.width(getMessage()) > getWidth() - 10)
            {
                // Text too wide to fit is left-aligned at 4 pixels, because centering would start
                // it left of the button.
                context.text(font, getMessage(), getX() + 4, getY() + (getHeight() - 9) / 2, textColor, false);
            }
            else
            {
                context.text(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2, getY() + (getHeight() - 9) / 2, textColor, false);
            }
        }
    }
}
