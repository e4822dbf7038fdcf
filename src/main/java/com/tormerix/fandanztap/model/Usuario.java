package com.tormerix.fandanztap.model;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.MedallasHelper;
import com.tormerix.fandanztap.util.Utils;

import java.util.ArrayList;

/**
 * Clase que contendrá la información del jugador
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Usuario extends Entidad implements MedallasHelper.MedallasInterface {
    //region Atributos
    private static final long serialVersionUID = 7346260789170463893L;
    //Datos de la cuenta de Facebook (si la hay)
    @JsonProperty("facebook")
    private PersonaFacebook facebook;
    //Datos de la cuenta de Google+ (si la hay)
    @JsonProperty("google")
    private PersonaGoogle google;
    //Identificador del usuario
    @JsonProperty("id")
    private int id = 0;
    //Puntuación del jugador
    @JsonProperty("puntos")
    private int puntos = 0;
    //Monedas del jugador
    @JsonProperty("monedas")
    private int monedas = 0;
    //Monedas que ha conseguido comprando
    @JsonProperty("monedas_compradas")
    private int cantidadMonedasCompradas = 0;
    @JsonProperty("packs_comprados")
    private int cantidadPacksComprados = 0;
    //Powerups de combo que tiene el usuario
    @JsonProperty("combos")
    private int combos = 0;
    //Código de amigo único
    @JsonProperty("codigo_amigo")
    private int codigoAmigo = 0;
    //Nivel del usuario
    @JsonProperty("nivel")
    private int nivel = 0;
    //Número de canciones que ha superado
    @JsonProperty("num_canciones_superadas")
    private int numCancionesSuperadas = 0;
    //Número de packs que ha superado
    @JsonProperty("num_packs_superados")
    private int numPacksSuperados = 0;
    /**
     * These counts have no JsonProperty, so they are filled only through actualizarNumMedallas or
     * the setters.
     */
    private int numMedallasOro = 0, numMedallasPlata = 0, numMedallasBronce = 0;

    @JsonProperty("con_publi")
    private boolean conPublicidad = true;
    @JsonProperty("easter_hecho")
    private boolean easterEggHecho = false;
    //Indica si el usuario ha respondido la encuesta de más hits o no
    @JsonProperty("encuesta_mas_hits_respondida")
    private boolean encuestaMasHitsRespondida = true;
    //Indica cuál fue el último acceso del usuario
    @JsonProperty("acceso_diario")
    private AccesoDiario accesoDiario;
    //Para gestionar el inicio/cierre de sesión
    private Sesion sesion;
    /**
     * Server session token; it is set during server login and read to tell whether the user is
     * logged in.
     */
    @JsonProperty("token")
    private String token;
    //Para notificaciones Push
    @JsonProperty("gcm_token")
    private String gcmToken;
    @JsonProperty("acepto_legales")
    private boolean legalesAceptado;
    @JsonProperty("tutorial_hecho")
    private boolean tutorialHecho;
    @JsonProperty("idioma")
    private String idioma;

    //Lista de amigos del usuario (no se serializa)
    private transient ArrayList<Amigo> listaAmigos;
    //endregion
    //region Constructores

    public Usuario() {
        // The list must exist before addAmigo runs, since addAmigo adds to it without a null
        // check.
        inicializarListas();
        sesion = new Sesion();

        //Seteo una interfaz para saber cuándo ha terminado de actualizarse las medallas
        MedallasHelper.getInstance().setMedallasListener(this);
    }
    //endregion
    //region Métodos propios del Usuario

    /**
     * Método que se encarga de inicializar la lista de Amigos
     */
    private void inicializarListas() {
        // Deserialization can leave the transient list null, so it is created only when missing
        // and an existing list is kept.
        if (listaAmigos == null) {
            listaAmigos = new ArrayList<>();
        }
    }

    public int getId() {
        return id;
    }

    //Getters y Setters

    /**
     * Devuelve los puntos que acumula el usuario
     *
     * @return
     */
    public int getPuntos() {
        return puntos;
    }

    public void setPuntos(int puntos) {
        this.puntos = puntos;
    }

    /**
     * Devuelve las monedas que acumula el usuario
     *
     * @return
     */
    public int getMonedas() {
        return monedas;
    }

    /**
     * Suma la cantidad de monedas indicada
     *
     * @param monedasASumar
     */
    public void sumarMonedas(int monedasASumar) {
        //Animación de texto de monedas
        animarCantidadMonedas(this.monedas, this.monedas + monedasASumar);

        // No upper bound is checked, so a large enough sum wraps past Integer.MAX_VALUE.
        this.monedas += monedasASumar;
    }

    /**
     * Resta la cantidad de monedas que se quieren restar del total de las que tiene el usuario
     *
     * @param monedasARestar
     */
    public void restarMonedas(int monedasARestar) {
        // With 100 coins and 30 taken it animates 100 to 70; callers check tieneMonedasDisponibles
        // first, because the total is allowed to go negative here.
        animarCantidadMonedas(this.monedas, this.monedas - monedasARestar);

        this.monedas -= monedasARestar;
    }

    /**
     * Actualiza el valor de monedas por el que se le ha pasado
     *
     * @param monedasNuevas
     */
    public void actualizarMonedas(int monedasNuevas) {
        //Animación de texto de monedas
        animarCantidadMonedas(this.monedas, monedasNuevas);

        // Replaces the total outright, for example with a value from the server, and animates from
        // the old value to the new one.
        this.monedas = monedasNuevas;
    }

    public int getCodigoAmigo() {
        return codigoAmigo;
    }

    public void setCodigoAmigo(int codigoAmigo) {
        this.codigoAmigo = codigoAmigo;
    }

    public int getNivel() {
        return nivel;
    }

    public void setNivel(int nivel) {
        this.nivel = nivel;
    }

    /**
     * Devuelve las propiedades de Facebook en forma de Objeto
     *
     * @return
     */
    public PersonaFacebook getFacebook() {
        return facebook;
    }

    /**
     * Establece el objeto de Facebook con los valores recibidos
     *
     * @param facebook
     */
    public void setFacebook(PersonaFacebook facebook) {
        this.facebook = facebook;
    }

    /**
     * Devuelve las propiedades de Google+ en forma de Objeto
     *
     * @return
     */
    public PersonaGoogle getGoogle() {
        return google;
    }

    /**
     * Establece el objeto de Google+ con los valores recibidos
     *
     * @param google
     */
    public void setGoogle(PersonaGoogle google) {
        this.google = google;
    }

    /**
     * Devuelve el nombre del usuario
     *
     * @return
     */
    public String getNombre() {
        // Each branch needs the matching profile object to be non-null for its login type; mixed
        // types read the network named first. Any other type, including guest, returns "Invitado".
        return sesion.getTipoLogin() == Sesion.TIPO.GOOGLE ? google.getNombre() :
                sesion.getTipoLogin() == Sesion.TIPO.FACEBOOK ? facebook.getNombre() :
                        sesion.getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK ? google.getNombre() :
                                sesion.getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE ? facebook.getNombre() : "Invitado";
    }

    /**
     * Devuelve el email del usuario
     *
     * @return
     */
    public String getEmail() {
        // Uses the same login-type rules as getNombre; for a guest it returns "invitado".
        return sesion.getTipoLogin() == Sesion.TIPO.GOOGLE ? google.getEmail() :
                sesion.getTipoLogin() == Sesion.TIPO.FACEBOOK ? facebook.getEmail() :
                        sesion.getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK ? google.getEmail() :
                                sesion.getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE ? facebook.getEmail() : "invitado";
    }

    /**
     * Devuelve la URL de la foto del usuario
     *
     * @return
     */
    public String getFotoUrl() {
        // Uses the same login-type rules as getNombre; a guest gets a fixed default image URL.
        return sesion.getTipoLogin() == Sesion.TIPO.GOOGLE ? google.getFotoUrl() :
                sesion.getTipoLogin() == Sesion.TIPO.FACEBOOK ? facebook.getFotoUrl() :
                        sesion.getTipoLogin() == Sesion.TIPO.GOOGLE_FACEBOOK ? google.getFotoUrl() :
                                sesion.getTipoLogin() == Sesion.TIPO.FACEBOOK_GOOGLE ? facebook.getFotoUrl() :
                                        "http://www.lcfc.com/images/common/bg_player_profile_default_big.png";
    }

    /**
     * Añade puntos al usuario
     *
     * @param puntosASumar
     */
    public void sumarPuntos(int puntosASumar) {
        this.puntos += puntosASumar;
    }

    /**
     * Resta puntos al usuario
     *
     * @param puntosARestar
     */
    public void restarPuntos(int puntosARestar) {
        this.puntos -= puntosARestar;
    }


    /**
     * Indica si el usuario es invitado o no
     *
     * @return
     */
    public boolean esInvitado() {
        return sesion.esInvitado();
    }

    /**
     * Establece si estás como invitado o no
     *
     * @param isInvitado
     */
    public void setIsInvitado(boolean isInvitado) {
        // Passing false changes nothing, so this method never leaves guest mode. Becoming a guest
        // resets the coins to 75.
        if (isInvitado) {
            this.sesion.setTipoLogin(Sesion.TIPO.INVITADO);
            this.monedas = 75;
        }
    }

    /**
     * Devuelve el Token del usuario en el servidor (para saber que estás logado)
     *
     * @return
     */
    public String getToken() {
        return token;
    }

    /**
     * Sirve para guardar el token de caso de que estés haciendo el proceso de iniciar sesión en el Servidor
     *
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Devuelve la lista de los Amigos del jugador
     *
     * @return
     */
    public ArrayList<Amigo> getListaAmigos() {
        // Callers receive the result of removing duplicates from the stored list; adding to that
        // result does not change the stored list.
        return Utils.getListaAmigosSinRepetir(listaAmigos);
    }

    /**
     * Añade un Amigo a la lista de amigos del usuario
     *
     * @param amigo
     */
    public void addAmigo(Amigo amigo) {
        listaAmigos.add(amigo);
    }

    /**
     * Devuelve el número de canciones que ha superado el jugador
     *
     * @return
     */
    public int getNumCancionesSuperadas() {
        return numCancionesSuperadas;
    }

    /**
     * Aumenta el número de canciones superadas
     */
    public void aumentarCancionSuperada() {
        numCancionesSuperadas++;
    }

    /**
     * Devuelve el número de packs que ha superado el jugador
     *
     * @return
     */
    public int getNumPacksSuperados() {
        return numPacksSuperados;
    }

    /**
     * Aumenta el número de Packs superados en 1
     */
    public void aumentarPackSuperado() {
        numPacksSuperados++;
    }

    /**
     * Devuelve los combos que tiene en posesión el usuario
     *
     * @return
     */
    public int getCombos() {
        return combos;
    }

    /**
     * Suma los combos que hayan
     *
     * @param combosASumar
     */
    public void sumarCombos(int combosASumar) {
        this.combos += combosASumar;
    }

    /**
     * Indica si el usuario ve publicidad o no
     *
     * @return
     */
    public boolean isConPublicidad() {
        return conPublicidad;
    }

    /**
     * Indica si damos publicidad al usuario
     *
     * @param conPublicidad
     */
    public void setIsConPublicidad(boolean conPublicidad) {
        this.conPublicidad = conPublicidad;
    }

    /**
     * Realizamos una animación según la cantidad de monedas que tenía el usuario y la que ha conseguido
     *
     * @param cantidadActual   Cantidad actual de monedas
     * @param nuevaCantidad Nueva cantidad de monedas
     */
    private void animarCantidadMonedas(int cantidadActual, int nuevaCantidad) {
        //Animación número de monedas
        FandanzTapApplication app = FandanzTapApplication.getInstance();
        // Coins change even when no screen is showing; the animation only runs when the current
        // activity is the menu.
        Activity activity = app.getActivityActual();
        if (activity != null) {
            if (activity instanceof MenuFragmentActivity) {
                ((MenuFragmentActivity) activity).animarCantidadMonedas(cantidadActual, nuevaCantidad);
            }
        }
    }

    /**
     * Devuelve el GCM Token del actual usuario
     *
     * @return
     */
    public String getGCMToken() {
        return gcmToken;
    }

    /**
     * Establece el GCM Token del usuario
     *
     * @param gcmToken
     */
    public void setGCMToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public Sesion getSesion() {
        return sesion;
    }

    public Sesion.TIPO getTipoLogin() {
        return sesion.getTipoLogin();
    }

    public int getCantidadMonedasCompradas() {
        return cantidadMonedasCompradas;
    }

    public void sumarMonedasCompradas(int numMonedasCompradas) {
        this.cantidadMonedasCompradas += numMonedasCompradas;
    }

    public int getCantidadPacksComprados() {
        return cantidadPacksComprados;
    }

    public void sumarPackComprado() {
        this.cantidadPacksComprados++;
    }

    public int getNumMedallasBronce() {
        return numMedallasBronce;
    }

    public void setNumMedallasBronce(int numMedallasBronce) {
        this.numMedallasBronce = numMedallasBronce;
    }

    public int getNumMedallasOro() {
        return numMedallasOro;
    }

    public void setNumMedallasOro(int numMedallasOro) {
        this.numMedallasOro = numMedallasOro;
    }

    public int getNumMedallasPlata() {
        return numMedallasPlata;
    }

    public void setNumMedallasPlata(int numMedallasPlata) {
        this.numMedallasPlata = numMedallasPlata;
    }

    public int getNumMedallasTotal() {
        return (numMedallasOro + numMedallasPlata + numMedallasBronce);
    }

    /**
     * Intentionally empty; the user does nothing when a medal refresh starts.
     */
    public void empiezaActualizacionMedallas() {

    }

    /**
     * Called by MedallasHelper; it overwrites all three counts at once instead of adding to them.
     */
    @Override
    public void actualizarNumMedallas(int num_medallas_oro, int num_medallas_plata, int num_medallas_bronce) {
        this.numMedallasOro = num_medallas_oro;
        this.numMedallasPlata = num_medallas_plata;
        this.numMedallasBronce = num_medallas_bronce;
    }

    @Override
    public void medallasActualizadas() {

    }

    public boolean isEasterEggHecho() {
        return easterEggHecho;
    }

    public void setEasterEggHecho(boolean easterEggHecho) {
        this.easterEggHecho = easterEggHecho;
    }

    /**
     * Indica si el usuario tiene monedas suficientes para pagar el precio pasado como parámetro
     *
     * @param cantidadPrecio
     * @return
     */
    public boolean tieneMonedasDisponibles(int cantidadPrecio) {
        // True when the price equals the balance exactly, for example 50 coins and a price of 50.
        return (this.monedas - cantidadPrecio) >= 0 ? true : false;
    }

    public String getPais(Context context) {
        // The country comes from the device locale and not from stored account data, so it can
        // change with the system settings.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public boolean isEncuestaMasHitsRespondida() {
        return encuestaMasHitsRespondida;
    }

    public void setEncuestaMasHitsRespondida(boolean encuestaMasHitsRespondida) {
        this.encuestaMasHitsRespondida = encuestaMasHitsRespondida;
    }

    public AccesoDiario getAccesoDiario() {
        return accesoDiario;
    }

    public void setAccesoDiario(AccesoDiario accesoDiario) {
        this.accesoDiario = accesoDiario;
    }

    public String getIdioma() {
        return idioma;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public boolean isLegalesAceptado() {
        return legalesAceptado;
    }

    public void setLegalesAceptado(boolean legalesAceptado) {
        this.legalesAceptado = legalesAceptado;
    }

    public boolean isTutorialHecho() {
        return tutorialHecho;
    }

    public void setTutorialHecho(boolean tutorialHecho) {
        this.tutorialHecho = tutorialHecho;
    }
    //endregion
}
