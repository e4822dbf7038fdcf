package com.tormerix.fandanztap.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout contenedor de la ventana central que animan los animator de entrada y salida
 * (propiedades normales de View: scaleX, scaleY).
 */
public class AnimationFrameLayout extends FrameLayout {

    /**
     * This two-argument constructor lets the view be inflated from XML layouts; the class has no
     * code-only constructor.
     */
    public AnimationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
