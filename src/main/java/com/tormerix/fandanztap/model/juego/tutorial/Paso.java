/*
 * Models one step of the game's tutorial. Its id, from 0 to 6, picks the strings each message
 * getter loads and whether the step needs one perfect tap or two. Callers report each finished tap
 * through aumentarNumTapsTerminados and each perfect one through setPerfecto. The step turns these
 * into an attempt count and a max-attempts flag, which isMaxIntentosAlcanzado reads and, once the
 * flag is set, answers by clearing the perfect-tap counters. The static mensajePerfectoMostrado is
 * shared by every step, so the text given for steps 1 and 2 depends on what step 0 has already
 * returned, while animarIndicador animates the progress line when a step is reached.
 */
package com.tormerix.fandanztap.model.juego.tutorial;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.tormerix.fandanztap.R;

public class Paso
{
    /**
     * Step ids; Tutorial adds one step per id in this order, so each id equals that step's index
     * in its list.
     */
    public static final int NORMAL_1 = 0;
    public static final int NORMAL_2 = 1;
    public static final int NORMAL_3 = 2;
    public static final int PUNTOS_EXTRA = 3;
    public static final int TRAMPA = 4;
    public static final int MONEDA = 5;
    public static final int MULTIPLE = 6;

    /**
     * Attempt limit: comprobarMaxIntentos raises the flag once numIntentos reaches 3.
     */
    private static final int MAX_INTENTOS = 3;
    /**
     * Length in milliseconds of the line-width animation in animarIndicador.
     */
    public static final int DURACION_ANIMACION = 1000;

    private Context context;
    /**
     * Perfect taps counted by setPerfecto since the last reiniciarValores; checked against 1, or
     * against 2 for MULTIPLE.
     */
    private int tapsPulsadosPerfecto = 0;
    /**
     * Finished taps in the current pair of a MULTIPLE step; it returns to 0 after every second
     * tap, so between calls it is 0 or 1.
     */
    private int numTapsTerminados = 0;

    /**
     * Static and package-visible, so all steps share one value: step 0's getMensajeBien sets it
     * and the Tutorial constructor clears it.
     */
    static boolean mensajePerfectoMostrado = false;
    private boolean maxIntentosAlcanzado = false;
    private boolean realizado = false;
    private boolean perfecto = false;
    private boolean animar= true;
    private boolean todosTapsPulsadosPerfecto = false;

    private int id= -1;

    /**
     * Starts at 1, not 0, so an ordinary step reaches the limit after two finished taps the first
     * time round.
     */
    private int numIntentos = 1;

    /**
     * A null context is accepted; every message getter then returns an empty string.
     */
    public Paso(Context context, int id){
        this.context = context;
        this.id = id;
        this.tapsPulsadosPerfecto =  0;
    }

    public int getId(){
        return this.id;
    }

    public int getNumIntentos(){
        return numIntentos;
    }
    public void setNumIntentos(int numIntentos){
        this.numIntentos = numIntentos;
    }

    /**
     * This recomputes the flag from the counter every time, so the value set in
     * aumentarNumTapsTerminados is overwritten. MULTIPLE needs exactly 2 perfect taps and any
     * other id exactly 1.
     */
    public boolean isTodosTapsPulsadosPerfecto(){
        todosTapsPulsadosPerfecto = false;
        if(id!=MULTIPLE){
            if(tapsPulsadosPerfecto==1){
                todosTapsPulsadosPerfecto = true;
            }
        }else{
            if(tapsPulsadosPerfecto==2){
                todosTapsPulsadosPerfecto = true;
            }
        }
        return todosTapsPulsadosPerfecto;
    }

    /**
     * Counts one finished tap. An ordinary step spends an attempt on every tap, and a MULTIPLE
     * step spends one on every second tap. At the end of each pair it records whether both taps
     * were perfect, then restarts the pair. Traced for MULTIPLE from numIntentos 1: tap 1 makes
     * the count 1, and tap 2 makes the count 2 and numIntentos 2, then resets the count to 0.
     */
    public void aumentarNumTapsTerminados(){
        if(id!=MULTIPLE){
            numIntentos++;
        }else{
            this.numTapsTerminados++;
            if(numTapsTerminados%2==0){
                numIntentos++;
            }

            if(numTapsTerminados>=2){
                //Comprobar si ha conseguido perfecto en los 2
                if(tapsPulsadosPerfecto>=2){
                    todosTapsPulsadosPerfecto = true;
                }else {
                    todosTapsPulsadosPerfecto = false;
                }
                //Volver a empezar
                numTapsTerminados = 0;
            }
        }

        // Runs for both kinds of step, right after numIntentos may have grown.
        comprobarMaxIntentos();
    }
    /**
     * Sets the flag and resets numIntentos to 0 rather than 1, so later rounds take three
     * attempts. Ordinary step traced: start at 1, tap to 2, tap to 3, which flags and sets 0, then
     * tap to 1, tap to 2, and tap to 3 flags again.
     */
    private void comprobarMaxIntentos(){
        if(numIntentos>=MAX_INTENTOS){
            maxIntentosAlcanzado = true;
            numIntentos = 0;
        }
    }
    public int getTapsPulsadosPerfecto(){
        return tapsPulsadosPerfecto;
    }
    /**
     * While the flag is true, each call also clears the perfect-tap counters. The flag itself
     * stays set until setMaxIntentosAlcanzado(false), so every call made before then clears them
     * again.
     */
    public boolean isMaxIntentosAlcanzado() {
        if(maxIntentosAlcanzado){
            reiniciarValores();
        }
        return maxIntentosAlcanzado;
    }

    public void setMaxIntentosAlcanzado(boolean maxIntentosAlcanzado) {
        this.maxIntentosAlcanzado = maxIntentosAlcanzado;
    }

    public boolean isPerfecto() {
        return perfecto;
    }

    /**
     * Each true call adds to tapsPulsadosPerfecto; reiniciarValores sets it back to 0 for a new try.
     */
    public void setPerfecto(boolean perfecto) {
        this.perfecto = perfecto;
        if(perfecto){
            tapsPulsadosPerfecto++;
        }
    }

    public boolean isRealizado() {
        return realizado;
    }

    public void setRealizado(boolean realizado) {
        this.realizado = realizado;
    }

    /**
     * Uses the context passed in, not the stored one, and does nothing if either view is null. It
     * colors the line, then grows its layout width from 0 to 45 dp in pixels (90 px at density 2)
     * over DURACION_ANIMACION. When the animation ends, the indicator gets the tutorial indicator
     * background.
     */
    public void animarIndicador(Context context, final View linea, final View indicador){
        if(linea!=null&&indicador!=null) {
            linea.setBackgroundColor(ContextCompat.getColor(context, R.color.encarnadoPerfecto));
            float tamanoFinal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
            ValueAnimator anim = ValueAnimator.ofFloat(0, tamanoFinal);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // ofFloat produces Float values, so this cast holds; the width is truncated to
                    // whole pixels.
                    float val = (float) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = linea.getLayoutParams();
                    layoutParams.width = (int) val;
                    linea.setLayoutParams(layoutParams);
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (indicador != null) {
                        indicador.setBackgroundResource(R.drawable.indicador_tutorial);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setDuration(DURACION_ANIMACION);
            anim.start();
        }
    }

    /**
     * This returns "" when there is no context or the id is unknown. For steps 1 and 2 the text
     * depends on whether step 0's message was shown in this tutorial: the flag is shared by the
     * steps and set back to false when a Tutorial is built.
     */
    public String getMensajeBien(){
        String mensajeBien ="";
        if(context!=null){
            switch (id){
                case NORMAL_1:
                    mensajeBien = context.getResources().getString(R.string.paso_0_bien);
                    // Fetching step 0's text is what marks the perfect message as shown for steps
                    // 1 and 2.
                    mensajePerfectoMostrado =true;
                    break;
                case NORMAL_2:
                    // If step 0's text was not fetched in this tutorial, the player is asked for a
                    // perfect tap instead.
                    if(mensajePerfectoMostrado){
                        mensajeBien = context.getResources().getString(R.string.paso_1_bien);
                    }else{
                        mensajeBien = context.getResources().getString(R.string.pulsar_perfecto);
                    }
                    break;
                case NORMAL_3:
                    if(mensajePerfectoMostrado){
                        mensajeBien = context.getResources().getString(R.string.paso_2_bien);
                    }else{
                        mensajeBien = context.getResources().getString(R.string.pulsar_perfecto);
                    }
                    break;
                case PUNTOS_EXTRA:
                    mensajeBien = context.getResources().getString(R.string.paso_3_bien);
                    break;
                case TRAMPA:
                    mensajeBien = context.getResources().getString(R.string.paso_4_pulsado);
                    break;
                case MONEDA:
                    mensajeBien = context.getResources().getString(R.string.paso_5_correcto);
                    break;
                case MULTIPLE:
                    mensajeBien = context.getResources().getString(R.string.paso_6_mal);
                    break;
                default:
                    break;
            }
        }
        return mensajeBien;
    }

    /**
     * Like the other getters, it returns an empty string when there is no context or the id is
     * unknown.
     */
    public String getMensajePerfecto(){
        String mensajePerfecto="";
        if(context!=null){
            switch (id){
                case NORMAL_1:
                    mensajePerfecto = context.getResources().getString(R.string.paso_0_perfecto);
                    break;
                case NORMAL_2:
                    mensajePerfecto = context.getResources().getString(R.string.paso_1_perfecto);
                    break;
                case NORMAL_3:
                    mensajePerfecto = context.getResources().getString(R.string.paso_2_perfecto);
                    break;
                case PUNTOS_EXTRA:
                    mensajePerfecto = context.getResources().getString(R.string.paso_3_correcto);
                    break;
                case TRAMPA:
                    mensajePerfecto = context.getResources().getString(R.string.paso_4_pulsado);
                    break;
                case MONEDA:
                    mensajePerfecto = context.getResources().getString(R.string.paso_5_correcto);
                    break;
                case MULTIPLE:
                    // MULTIPLE gets text only with exactly two counted perfect taps; any other
                    // count leaves the result empty.
                    if(tapsPulsadosPerfecto==2){
                        mensajePerfecto = context.getResources().getString(R.string.paso_6);
                    }
                    break;
                default:
                    break;
            }
        }
        return mensajePerfecto;
    }
    public String getMensajeNoRealizado(){
        String mensajeNoRealizado="";
        if(context!=null){
            switch (id){
                case NORMAL_1:
                    mensajeNoRealizado = context.getResources().getString(R.string.intentalo_de_nuevo);
                    break;
                case NORMAL_2:
                    mensajeNoRealizado = context.getResources().getString(R.string.otra_vez);
                    break;
                case NORMAL_3:
                    mensajeNoRealizado = context.getResources().getString(R.string.un_poco_mas_complicado);
                    break;
                case PUNTOS_EXTRA:
                    mensajeNoRealizado = context.getResources().getString(R.string.intentalo_de_nuevo);
                    break;
                case TRAMPA:
                    mensajeNoRealizado = context.getResources().getString(R.string.paso_4_correcto);
                    break;
                case MONEDA:
                    mensajeNoRealizado = context.getResources().getString(R.string.paso_5_mal);
                    break;
                case MULTIPLE:
                    mensajeNoRealizado = context.getResources().getString(R.string.paso_6_mal);
                    break;
                default:
                    break;
            }
        }
        return mensajeNoRealizado;
    }
    /**
     * Instruction text shown for the step, chosen by id.
     */
    public String getMensaje(){
        String msg ="";
        if(context!=null){
            switch (id){
                case NORMAL_1:
                    msg = context.getResources().getString(R.string.paso_0);
                    break;
                case NORMAL_2:
                    msg = context.getResources().getString(R.string.paso_1);
                    break;
                case NORMAL_3:
                    msg = context.getResources().getString(R.string.paso_2);
                    break;
                case PUNTOS_EXTRA:
                    msg = context.getResources().getString(R.string.paso_3);
                    break;
                case TRAMPA:
                    msg = context.getResources().getString(R.string.paso_3_correcto);
                    break;
                case MONEDA:
                    msg = context.getResources().getString(R.string.paso_5);
                    break;
                case MULTIPLE:
                    msg = context.getResources().getString(R.string.paso_6);
                    break;
                default:
                    break;
            }
        }

        return msg;
    }
    public void setAnimar(boolean animar){
        this.animar = animar;
    }
    public boolean debeAnimar(){
        return animar;
    }

    /**
     * Clears only the perfect-tap state; numIntentos, numTapsTerminados and the max-attempts flag
     * keep their values. Tutorial calls it on each step it moves to.
     */
    public void reiniciarValores(){
        tapsPulsadosPerfecto = 0;
        todosTapsPulsadosPerfecto = false;
    }
}
