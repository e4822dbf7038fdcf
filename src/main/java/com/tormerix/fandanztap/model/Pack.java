/*
 * Models one song pack from the store, filled by Jackson from server JSON and then extended with
 * flags the client sets itself, such as comprado, gratuito and activo. Marking a pack as bought
 * with setComprado pushes that state down to every song and, if the pack's icon view is attached,
 * fades and shrinks that icon away. getCaratula picks the cover from the purchase state, so
 * comprado and gratuito should be set before covers are shown. precargarImagen blocks its thread
 * until Glide has fetched an image, and needs the app passed to the second constructor.
 */
package com.tormerix.fandanztap.model;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.logros.Logro;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Unknown JSON keys are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pack extends Entidad {

    public static final int ID_PACK_VACIO = -1;
    public static final int ID_PACK_MAS_HITS = -2;

    //Número de canciones de un pack que el jugador debe superar para considerar al pack como SUPERADO
    public static final int NUM_CANCIONES_SUPERADO = 5;

    @JsonProperty("nombre_categoria")
    private String nombreCategoria = "";
    @JsonProperty("id_categoria")
    private int idCategoria;
    @JsonProperty("id")
    private int id = 0;
    @JsonProperty("precio")
    private int precio = 0;
    @JsonProperty("nombre")
    private String nombre = "";
    @JsonProperty("canciones")
    private Canciones canciones;
    @JsonProperty("superado")
    private boolean superado = false; // el servidor configura si el pack es superado o no

    private boolean comprado = false; // configurado en el cliente

    /**
     * A free pack shows the bought cover in getCaratula even while comprado is false.
     */
    private boolean gratuito;

    //origen de las cartulas de tienda
    private boolean caratulaDeInternet = true;
    private boolean caratulaComprarDeInternet = true;

    /**
     * caratula is shown once the pack is bought or free; caratulaComprar is shown before that.
     */
    private String caratula, caratulaComprar, imagenFondoJuego;

    private boolean fondoDeInternet = true;

    //logro al que le corresponde el pack
    private transient Logro logro;
    private boolean activo; //indica si el logro al que le corresponde el pack ha sido superado (aparezca en la tienda)
    private boolean proximamente; // leido del servidor. Si esta a true no se puede comprar.
    /**
     * Only set by the constructor that takes the application; precargarImagen dereferences it, so
     * packs built with the no-argument constructor cannot preload.
     */
    private transient FandanzTapApplication app;
    /**
     * Attached by setIvPropiedadesPack; setComprado(true) animates it away once it is set.
     */
    private transient ImageView ivPropiedadesPack;

    /**
     * Jackson creates packs through this no-argument constructor, so deserialized packs start with
     * no app.
     */
    public Pack() {

    }

    public Pack(FandanzTapApplication app) {
        this.app = app;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrecio() {
        return precio;
    }

    public void setPrecio(int precio) {
        this.precio = precio;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public ArrayList<Cancion> getListaCanciones() {
        // Null when no Canciones object has been set, so callers must check before iterating.
        return canciones != null ? canciones.getListaCanciones() : null;
    }

    /**
     * Requires canciones to be set already; it only hands the list to the existing Canciones
     * object.
     */
    public void setlistaCanciones(ArrayList<Cancion> listaCanciones) {
        canciones.setListaCanciones(listaCanciones);
    }

    public boolean isComprado() {
        return comprado;
    }

    public void setComprado(boolean comprado) {
        // Passing false only clears the flag: songs are not locked again and the icon is left as
        // it is.
        this.comprado = comprado;
        if (comprado) {
            if (getListaCanciones() != null) {
                // Every song learns that its pack is bought; only the first is unlocked, the rest
                // keep their own availability. An empty song list throws here, since get(0) is
                // reached whenever the list is non-null.
                for (Cancion cancion : getListaCanciones()) {
                    cancion.setPackComprado(true);
                }
                getListaCanciones().get(0).setDisponible(true);
            }
            //Si estan en pantalla los iconos querremos quitarlos.
            if (ivPropiedadesPack != null)
                ocultarIconoPackDesbloqueadoAnimado();
        }
    }

    public String getCaratula() {
        // Example: comprado false and gratuito true returns caratula; both false returns
        // caratulaComprar.
        return comprado || gratuito ? caratula : caratulaComprar;
    }

    public void setCaratula(String caratula) {
        this.caratula = caratula;
    }

    public void setCaratulaComprar(String caratulaComprar) {
        this.caratulaComprar = caratulaComprar;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }

    public String getNombreCategoria() { return nombreCategoria; }

    public void setNombreCategoria(String nombreCategoria) { this.nombreCategoria = nombreCategoria; }

    public Canciones getCanciones() {
        return canciones;
    }

    public void setCanciones(Canciones canciones) {
        this.canciones = canciones;
    }

    public boolean isCaratulaDeInternet() {
        return caratulaDeInternet;
    }

    public void setCaratulaDeInternet(boolean caratulaDeInternet) {
        this.caratulaDeInternet = caratulaDeInternet;
    }

    public boolean isCaratulaComprarDeInternet() {
        return caratulaComprarDeInternet;
    }

    public void setCaratulaComprarDeInternet(boolean caratulaComprarDeInternet) {
        this.caratulaComprarDeInternet = caratulaComprarDeInternet;
    }

    public boolean isSuperado() {
        return superado;
    }

    public void setSuperado(boolean superado) {
        this.superado = superado;
    }

    public void setIvPropiedadesPack(ImageView ivPropiedadesPack) {
        this.ivPropiedadesPack = ivPropiedadesPack;
        // Only unbought packs get the locked drawable; a bought pack keeps whatever image the view
        // already has.
        if (!comprado) {
            this.ivPropiedadesPack.setImageResource(R.drawable.propiedades_pack_bloqueado);
        }

    }

    /**
     * Fades alpha from 255 to 0 between 500 ms and 2000 ms, and scales from 1.0 to 0.0 between
     * 1000 ms and 2000 ms, so both animations end together at 2 s.
     */
    private void ocultarIconoPackDesbloqueadoAnimado() {
        ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // setImageAlpha takes 0 to 255, which is why the fade uses an int animator rather
                // than a float one.
                ivPropiedadesPack.setImageAlpha((int) animation.getAnimatedValue());
            }
        });
        alphaAnimator.setStartDelay(500);
        alphaAnimator.setDuration(1500);
        alphaAnimator.start();

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ivPropiedadesPack.setScaleX((float) animation.getAnimatedValue());
                ivPropiedadesPack.setScaleY((float) animation.getAnimatedValue());
            }
        });
        scaleAnimator.setStartDelay(1000);
        scaleAnimator.setDuration(1000);
        scaleAnimator.start();
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public String getImagenFondoJuego() {
        return imagenFondoJuego;
    }

    public void setImagenFondoJuego(String imagenFondoJuego) {
        this.imagenFondoJuego = imagenFondoJuego;
    }

    public boolean isFondoDeInternet() {
        return fondoDeInternet;
    }

    public void precargarImagen(String url) throws ExecutionException, InterruptedException {
        // Glide's FutureTarget.get blocks until the download finishes and must run off the main
        // thread; failures come back as ExecutionException.
        FutureTarget<File> future = Glide.with(app.getApplicationContext())
                .load(url)
                .downloadOnly(500, 500);
        future.get();
    }

    public boolean isProximamente() {
        return proximamente;
    }

    public void setProximamente(boolean proximamente) {
        this.proximamente = proximamente;
    }

    public void setFondoDeInternet(boolean fondoDeInternet) {
        this.fondoDeInternet = fondoDeInternet;
    }

    public Logro getLogro() {
        return logro;
    }

    public void setLogro(Logro logro) {
        this.logro = logro;
    }

    public boolean isGratuito() {
        return gratuito;
    }

    public void setGratuito(boolean gratuito) {
        this.gratuito = gratuito;
    }

    /**
     * Counts songs whose isSuperada is true, giving 0 when canciones is unset; example: 3 cleared
     * songs out of 7 returns 3.
     */
    public int getNumCancionesSuperadas() {
        int cuenta = 0;

        if (canciones != null) {
            for (Cancion cancion : canciones.getListaCanciones()) {
                if (cancion.isSuperada())
                    ++cuenta;
            }
        }

        return cuenta;
    }
}
