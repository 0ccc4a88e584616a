// Stand-in for IntelliJ IDEA: the builder of a balloon (its balloon prints its text when shown).
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

public class BalloonBuilder {
    private final String text;

    BalloonBuilder(String text) {
        this.text = text;
    }

    public BalloonBuilder setCloseButtonEnabled(boolean enabled) {
        return this;
    }

    public BalloonBuilder setHideOnAction(boolean hide) {
        return this;
    }

    public BalloonBuilder setHideOnClickOutside(boolean hide) {
        return this;
    }

    public BalloonBuilder setHideOnCloseClick(boolean hide) {
        return this;
    }

    public BalloonBuilder setHideOnKeyOutside(boolean hide) {
        return this;
    }

    public BalloonBuilder setHideOnFrameResize(boolean hide) {
        return this;
    }

    public BalloonBuilder setFadeoutTime(long fadeoutTime) {
        return this;
    }

    /**
     * Builder settings are ignored; the balloon prints its text instead of appearing, and its
     * listeners are never called.
     */
    public Balloon createBalloon() {
        return new Balloon() {
            @Override
            public void show(RelativePoint target, Position preferredPosition) {
                System.out.println("[balloon] " + text);
            }

            @Override
            public void addListener(JBPopupListener listener) {
            }
        };
    }

    public BalloonBuilder setAnimationCycle(int time) {
        return this;
    }

    public BalloonBuilder setBlockClicksThroughBalloon(boolean block) {
        return this;
    }
}
