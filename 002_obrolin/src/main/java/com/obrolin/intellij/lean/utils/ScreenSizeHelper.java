/*
 * Scales pixel sizes by the screen's resolution relative to 96 dots per inch, and caps the result
 * at the usable area of one display. That area is the display's bounds minus its insets, such as
 * task bars. The scale factor is computed once per instance, on first use. The usable area is
 * recomputed on every call from the graphics configuration given at construction.
 */
package com.obrolin.intellij.lean.utils;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import org.jetbrains.annotations.NotNull;

/**
 * To have consistency across display resolutions we use : scaleFactor = Resolution / 96 in order to properly display
 *
 * This helper class will help us adjust our display elements according to need
 */
public class ScreenSizeHelper {

    public static final float DEFAULT_WINDOWS_PPI = 96;

    private final GraphicsConfiguration graphicsConfiguration;

    public ScreenSizeHelper(GraphicsConfiguration graphicsConfiguration) {
        this.graphicsConfiguration = graphicsConfiguration;
    }


    public static ScreenSizeHelper createInstance(GraphicsConfiguration graphicsConfiguration){
          final ScreenSizeHelper instance = new ScreenSizeHelper(graphicsConfiguration);
          return instance;
    }

    /**
     * Float.MIN_VALUE is the not-yet-computed marker; getScaleFactor replaces it on its first call
     * and keeps the computed value afterwards.
     */
    private float scaleFactor = Float.MIN_VALUE;

    public float getScaleFactor(){

        if (scaleFactor == Float.MIN_VALUE){
           scaleFactor = (float) Toolkit.getDefaultToolkit().getScreenResolution() / DEFAULT_WINDOWS_PPI;
        }

        return scaleFactor;
    }


    /**
     * Example: at 144 dpi the factor is 1.5, so a width of 800 becomes 1200, then is capped at the
     * usable width if that is smaller; the int cast drops any fraction.
     */
    public int adjustDisplayElementWidth(int width){
        int calculatedWidth = (int)(width*getScaleFactor());
        Rectangle effectiveScreenArea = getEffectiveScreenArea();
        if(calculatedWidth>effectiveScreenArea.width)
        {
            return effectiveScreenArea.width;
        }
        else return calculatedWidth;

    }

    public int adjustDisplatElementHeight(int height){
        int calculatedHeight = (int)(height*getScaleFactor());
        Rectangle effectiveScreenArea = getEffectiveScreenArea();
        if(calculatedHeight>effectiveScreenArea.height)
        {
            return effectiveScreenArea.height;
        }
        else return calculatedHeight;
    }


    @NotNull
    public Rectangle getEffectiveScreenArea() {
        Rectangle bounds = graphicsConfiguration.getBounds();
        Insets sceenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
        Rectangle effectiveScreenArea = new Rectangle();
        effectiveScreenArea.x = bounds.x + sceenInsets.left;  //display from 0 if window starts at the primary display
        //                                                    else from x position of its display i.e for right display from (1920, 0)
        effectiveScreenArea.y = bounds.y + sceenInsets.top;
        // A 1920x1080 display with a 40-pixel bottom inset and no top inset yields a usable height
        // of 1040.
        effectiveScreenArea.height = bounds.height - sceenInsets.top - sceenInsets.bottom;
        effectiveScreenArea.width = bounds.width - sceenInsets.left - sceenInsets.right;
        return effectiveScreenArea;
    }


}
