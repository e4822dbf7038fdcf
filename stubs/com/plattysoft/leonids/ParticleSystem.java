// Sustituto de com.plattysoft.leonids.ParticleSystem (librería Leonids), solo con lo que llama la app.
package com.plattysoft.leonids;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Efecto sencillo en lugar de las partículas: oneShot muestra el drawable centrado sobre el
 * emisor, dentro de la vista padre con el id dado, a la escala media del rango, se desvanece en
 * los últimos milisegundos de fadeOut y se quita al acabar el tiempo de vida.
 */
public class ParticleSystem {

    private final Activity activity;
    private final int idDrawable;
    private final long tiempoVida;
    private final int idVistaPadre;
    private float escala = 1f;
    private long desvanecer;

    public ParticleSystem(Activity activity, int maxParticulas, int idDrawable, long tiempoVida, int idVistaPadre) {
        this.activity = activity;
        this.idDrawable = idDrawable;
        this.tiempoVida = tiempoVida;
        this.idVistaPadre = idVistaPadre;
    }

    /** Las partículas no se mueven en este efecto. */
    public ParticleSystem setSpeedRange(float velocidadMin, float velocidadMax) {
        return this;
    }

    public ParticleSystem setScaleRange(float escalaMin, float escalaMax) {
        escala = (escalaMin + escalaMax) / 2;
        return this;
    }

    public ParticleSystem setFadeOut(long milisegundosAntesDelFinal) {
        desvanecer = milisegundosAntesDelFinal;
        return this;
    }

    /**
     * One image is shown whatever numParticulas and maxParticulas say, unlike Leonids, which emits
     * that many particles.
     */
    public void oneShot(View emisor, int numParticulas) {
        final ViewGroup padre = (ViewGroup) activity.findViewById(idVistaPadre);
        final ImageView particula = new ImageView(activity);
        particula.setImageResource(idDrawable);
        padre.addView(particula, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int[] posEmisor = new int[2];
        int[] posPadre = new int[2];
        emisor.getLocationInWindow(posEmisor);
        padre.getLocationInWindow(posPadre);
        int ancho = particula.getDrawable().getIntrinsicWidth();
        int alto = particula.getDrawable().getIntrinsicHeight();
        particula.setX(posEmisor[0] - posPadre[0] + (emisor.getWidth() - ancho) / 2f);
        particula.setY(posEmisor[1] - posPadre[1] + (emisor.getHeight() - alto) / 2f);
        particula.setScaleX(escala);
        particula.setScaleY(escala);

        particula.animate().alpha(0f).setStartDelay(tiempoVida - desvanecer).setDuration(desvanecer);
        new Handler(Looper.getMainLooper()).postDelayed(() -> padre.removeView(particula), tiempoVida);
    }
}
