/*
 * Runs one round of a tap-rhythm game, or its guided tutorial, inside the menu activity.
 * generarJuego starts GenerarJuego, which fetches a JSON song map (from the server, or
 * tutorial.json for the tutorial) and turns it into timed Jugadas of Taps, prepares the player and
 * bitmaps, and inflates the layout; onPostExecute binds the views and reiniciarFragment puts this
 * fragment on screen. A CuentaAtrasTask countdown reports to cuentaAtrasJuego, and when its
 * overlay fade ends the music starts with a 10 ms Timer whose ticks launch each Jugada on the
 * ButtonViews through animarBoton. The buttons report hits and misses back through the
 * JuegoInterface callbacks, which update points, combos, coins or tutorial steps. At second 31 the
 * header slides out, an end animation plays and ResultadoFragment opens; onPause saves the round
 * to the application and JuegoHelper, and onResume offers to continue it.
 */
package com.tormerix.fandanztap.fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.plattysoft.leonids.ParticleSystem;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.AnalyticsHelper;
import com.tormerix.fandanztap.helper.JuegoHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.interfaces.JuegoInterface;
import com.tormerix.fandanztap.model.Aviso;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.analiticas.Analytics;
import com.tormerix.fandanztap.model.juego.Juego;
import com.tormerix.fandanztap.model.juego.Jugada;
import com.tormerix.fandanztap.model.juego.Tap;
import com.tormerix.fandanztap.model.juego.tutorial.Paso;
import com.tormerix.fandanztap.model.juego.tutorial.Tutorial;
import com.tormerix.fandanztap.model.logros.Logro;
import com.tormerix.fandanztap.tasks.CuentaAtrasTask;
import com.tormerix.fandanztap.tasks.SyncTutorialHechoTask;
import com.tormerix.fandanztap.tasks.UpdateUserEasterDoneTask;
import com.tormerix.fandanztap.util.CircleTransform;
import com.tormerix.fandanztap.util.Dispositivo;
import com.tormerix.fandanztap.util.FragmentUtils;
import com.tormerix.fandanztap.util.JSON;
import com.tormerix.fandanztap.util.red.HttpManager;
import com.tormerix.fandanztap.views.ArcProgress;
import com.tormerix.fandanztap.views.ButtonView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JuegoFragment extends Fragment implements
        View.OnClickListener,
        MenuFragmentActivity.OnBackButtonPressedListener,
        JuegoInterface.JuegoListener,
        CuentaAtrasTask.CuentaAtrasListener {

    /**
     * Overlay bitmaps are static so crearTap can attach them while parsing; doInBackground creates
     * them before setGuionCancion runs.
     */
    public static Bitmap bmSumaPuntos;
    public static Bitmap bmRestaPuntos;
    public static Bitmap bmMoneda;
	/**
	 * Static flag that blocks scoring and stops new Jugadas from launching; it is set while a
	 * restart resets state and when the song ends.
	 */
	public static boolean movimientosTerminados = false;
    private View fragmentLayout;
    private FandanzTapApplication app = FandanzTapApplication.getInstance();
    private Activity activity;
    /**
     * Next frame index for the winning end animation; inicializarListaImgPulpito sets it to 0 only
     * when it loads the frames.
     */
    private int posThreadPulpito;
    private int posThreadFocaLose;
    private RelativeLayout rlBotonesReiniciarPausarJuego;
    private FrameLayout flBotonContinuarJugando;
    private TextView tvReanudarPausarJuego;
    private TextView tvJuegoPausado;
    private ImageButton imbtnReanudarPausarJuego;
    private ImageButton imbtnRepetirJuego;
    private ImageButton ibContinuarJugando;
    private RelativeLayout rlCapaTransparenciaBotonesJuego;
    private RelativeLayout rlCapaTransparenciaCuentaAtras;
    private RelativeLayout rlCapaTransparencia;
    private LinearLayout llCabeceraJuego;
    private CuentaAtrasTask cuentaAtrasTask;
    private TextView tvCancionCabeceraJuego;
    private TextView tvArtistaCabeceraJuego;
    private boolean isPauseAllowed;
    private boolean isPaused;
    private boolean cancionFinalizada;
    private Bitmap bmMarcaPuntuacionMinima;
    private ArcProgress circularProgressbarPuntos;
    private LinearLayout llAsistenteTutorial;
    private GenerarJuego generarJuegoTask;
    private Usuario usuario;
    private Cancion cancion;
    private View child;
    private MenuFragmentActivity menuFragmentActivity;
    private FrameLayout flResultado;
    private LinearLayout llFinJuego;
    private TextView tvNombreCancionAnimacion;
    private TextView tvNombreArtistaAnimacion;
    private Juego juegoActual;
    private View indicadorPaso1;
    private View indicadorPaso2;
    private View indicadorPaso3;
    private View indicadorPaso4;
    private View indicadorPaso5;
    private View indicadorPaso6;
    private View indicadorPaso7;
    private Drawable draw;
    private int songDuration = 30;
    private Timer timerMillis;
    /**
     * Mirrors timeInMillis in 10 ms steps for the song progress bar; reiniciarJuego zeroes it.
     */
    private int progressBarStatus = 0;
    private Tutorial tutorial;
    private LinearLayout llBotonesTutorial;
    private ImageButton imbtnSiguientePasoTutorial;
    private ImageButton imbtnReintentarPasoTutorial;
    private TextView tvAsistenteTutorial;
    private ProgressBar progressBar;
    private View lineaIndicadorPaso1;
    private View lineaIndicadorPaso2;
    private View lineaIndicadorPaso3;
    private View lineaIndicadorPaso4;
    private View lineaIndicadorPaso5;
    private View lineaIndicadorPaso6;
    private TextView tvSiguientePasoTutorial;
    private boolean comboSumado = false;
    private ImageView ivImgCabeceraJuego;
    private LinearLayout llBotones;
    /**
     * ButtonViews keyed from 1 in row-major order; a Tap's casilla selects its button here.
     */
    private HashMap<Integer, ButtonView> listaIdsBotones;
    /**
     * Streak length at which the next combo fires; it grows by 15 after each combo and
     * reiniciarCombo puts it back to 15.
     */
    private int proximoCombo = 15;
    /**
     * Number of taps that can feed a combo (lit, extra and trap), counted once in setGuionCancion
     * to work out the maximum combo points.
     */
    private int tapsTotalesCombo = 0;
    private int tapsTotales = 0;
    /**
     * Sum of normal and combo points, floored at 0 by restarPuntos; this is the score compared
     * against the song's minimum.
     */
    private int puntosTotales;
    private RelativeLayout popUpPuntos;
    private TextView tvContador;
    private int puntosNormales;
    private int puntosCombo = 0;
    /**
     * Value the next points animation starts from; sumarPuntosAnimado moves it to the target as
     * soon as an animation starts.
     */
    private int ultimaPuntuacion;
    /**
     * Two dp in pixels, handed to each ButtonView as its change distance.
     */
    private float distanciaCambioBoton;
    private float imageSize;
    private Vibrator vibrator = null;
    /**
     * Current tutorial loop volume, kept between 0 and 1 by startTimerTutorial.
     */
    private float volumenCancionTutorial = 1f;
    /**
     * Volume step per 10 ms tick of the tutorial loop; at 0.03 a full fade takes 34 ticks, about
     * 340 ms.
     */
    private float velocidadFadeCancionTutorial = 0.03f;
    private AudioManager.OnAudioFocusChangeListener amcListener = null;
    private MediaPlayer mainMediaPlayer = null;
	private MediaPlayer mpfx = null;
    private long intervaloCancion = 1000;
    private long intervaloActual = 0;
    /**
     * Game clock in ms, advanced 10 per unpaused tick and saved and restored with the game state.
     */
    private long timeInMillis = 0;
    /**
     * Index in listaJugadas of the next Jugada to launch.
     */
    private int pasoCancion = 0;
    /**
     * Jugadas in song order built by setGuionCancion; animarBoton walks it through pasoCancion.
     */
    private ArrayList<Jugada> listaJugadas;
    /**
     * Current streak of combo-eligible hits; comprobarCombo compares it with proximoCombo.
     */
    private int contadorCombo = 0;
	private int contadorMonedas = 0;
    private int numeroCasillasIluminadas = 0;
    private int numeroCasillasSuma = 0;
	/**
	 * Receives the launched Jugada once for each of its taps; saved and restored with the game
	 * state.
	 */
	private ArrayList<Jugada> listaMovsRealizados = new ArrayList<>();
    private int[] listaImgPulpito;
	private TextView tvSuperado;
	private JSONArray jsonArrayMovsEvent;
	private ImageView ivFondoJuego;
	private ImageView ivEstrellas;
	private TextView tvTextoCuentaAtras;
	private ImageView ivAnimacionPulpito;
	private int[] listaImgFocaLose;
	private RankingCancionesJugarFragment rankingCancionesJugarFragment;
	private ArcProgress circularProgressbarCuentaAtras;
	private JSONObject jsonMovimientosCancion;
	private Bitmap[] listaImgAnimacionMoneda;
	private Bitmap buttonFila1;
	private Bitmap buttonFila2;
	private Bitmap buttonFila3;
	private Bitmap[] listaImgExplosionMal;
	private Bitmap[] listaImgExplosionBien;
    private int[] listaImgCombo;
    private ImageView ivPasoCorrectoTutorial;
	private Drawable avdPlayToPause;
	private Drawable avdPauseToPlay;
	private JuegoHelper juegoHelper;
	private TextView tvPreguntaSiguientePasoTutorial;
	private ImageView ivMedalla;
	private Thread threadPulpito;
	private Thread threadFocaLose;
	/**
	 * True while the button shows its pause state; the two animar methods set it, and
	 * reiniciarJuego and recuperarJuegoUsuarioOk read it before swapping the icon back.
	 */
	private boolean botonReanudarPausarEnPausa = true;
	/**
	 * Duration of the last launched Jugada (end minus start); each points animation runs for half
	 * of it.
	 */
	private long tiempoDisponible = 0;
	/**
	 * True from restoring a saved game until its countdown reaches 0; while true the countdown
	 * seeks to the saved time and skips the intro animations.
	 */
	private boolean reanudarJuego = false;
	/**
	 * Separate clock for the looping tutorial song, moved back to 870 ms at each loop.
	 */
	private long timeInMillisControlCancionTutorial = 0;
	private boolean animarBoton = true;
	/**
	 * Guards mostrarResultado so the result fragment opens only once, even when PausaTask finishes
	 * twice.
	 */
	private boolean resultadoAbierto = false;
	private boolean juegoFinalizado = false;
	private int numCombos = 0;
	/**
	 * When true, the countdown replays the header and button intro and drains the points arc; an
	 * unpause sets it false.
	 */
	private boolean reiniciarElementos = true;
	private boolean esTutorial = false;
	private boolean esEasterEgg = false;

	/**
	 * Reads the game, easter-egg and tutorial flags from the arguments and clears any saved game
	 * so onResume does not resume an older round; inicializarRecursos reads juegoActual, so the
	 * arguments must carry "juego_actual".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			juegoActual = (Juego) getArguments().getSerializable("juego_actual");
			esEasterEgg = getArguments().getBoolean("es_easter_egg");
			esTutorial = getArguments().getBoolean("es_tutorial");
		}
		activity = this.getActivity();
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		app = ((FandanzTapApplication)activity.getApplication());
		app.eliminarEstadoJuegoGuardado();
		inicializarRecursos();
	}

	/**
	 * Returns the layout that reiniciarFragment stored just before putting this fragment on
	 * screen; it was inflated in GenerarJuego, not here, so fragmentLayout must be set first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return fragmentLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * A player already there is released first. On any failure mainMediaPlayer ends up null.
	 * Callers that use it without a null check will then fail.
	 */
	private void crearMediaPlayer(Uri laUri) {
		boolean falloAlCrearMediaPlayer = false;
		if (mainMediaPlayer != null) {
			mainMediaPlayer.release();
		}
		this.mainMediaPlayer = new MediaPlayer();
        try {
        	mainMediaPlayer.setDataSource(activity, laUri);
			mainMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	if (!esTutorial) {
        	}

            // When playback completes the player stops, resets and releases itself and clears the
            // field, so later calls see null rather than a released player.
            mainMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mainMediaPlayer = null;
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
			falloAlCrearMediaPlayer = true;
        } catch (SecurityException e) {
            e.printStackTrace();
			falloAlCrearMediaPlayer = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
			falloAlCrearMediaPlayer = true;
        } catch (IOException e) {
            e.printStackTrace();
			falloAlCrearMediaPlayer = true;
        }
		if (falloAlCrearMediaPlayer) {
			mainMediaPlayer = null;
		}
	}


	/**
	 * Enter animations and ordinary pops keep the default; when
	 * FragmentUtils.deshabilitarAnimacionPop is set, the exit animator is still loaded but runs
	 * with zero duration, so the pop happens with no visible motion.
	 */
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		Animator animation = null;
		if (enter || !FragmentUtils.deshabilitarAnimacionPop) {
			animation = super.onCreateAnimator(transit, enter, nextAnim);
		}else {
			animation = AnimatorInflater.loadAnimator(activity, nextAnim);
			// Poner Duration a 0 en la animación apropiada para no animar en los pops que correspondan
			animation.setDuration(0);
			animation.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					//do nothing
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
					//do nothing
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					//do nothing
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
					//do nothing
				}
			});
		}
		return animation;
	}

	/**
	 * Every pause snapshots the round into the application and JuegoHelper; onResume reads it back
	 * through recuperarEstadoJuego.
	 */
	@Override
	public void onPause() {
		super.onPause();
		guardarEstadoJuego();
	}

	/**
	 * Stops the shop from showing while the game is visible and, outside the tutorial, covers the
	 * board with the countdown layer at full opacity (255) until the player continues.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TiendaHelper.sePuedeMostrar = false;
		if(rlCapaTransparenciaCuentaAtras!=null && !esTutorial) {
			rlCapaTransparenciaCuentaAtras.getBackground().setAlpha(255);
			rlCapaTransparenciaCuentaAtras.setVisibility(View.VISIBLE);
		}
		recuperarEstadoJuego();
	}

	/**
	 * Each click first goes through app.manejarClickBoton. The next-step case has no break: after
	 * advancing the tutorial it falls into the retry case, which starts the same id-2 countdown
	 * whose end animates the new current step.
	 */
	@Override
	public void onClick(View v) {
		app.manejarClickBoton(v);
		switch (v.getId()) {
			case R.id.imbtnReanudarPausarJuego:
				reanudarPausarJuego();
				break;
			case R.id.imbtnRepetirJuego:
				reiniciarJuego();
				//Animacion boton refresh
				if (Dispositivo.getApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
					Animation animRotacion = new RotateAnimation(360.0f, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animRotacion.setDuration(250);
					imbtnRepetirJuego.startAnimation(animRotacion);
				}
				break;
			case R.id.imbtnSiguientePasoTutorial:
				tutorial.getPaso().setAnimar(true);
				tvAsistenteTutorial.setText(tutorial.getPaso().getMensaje());
				tutorial.siguientePaso(getLineaIndicadorTutorial(), getIndicadorTutorial());
				// continúa en el bloque de reintento
			case R.id.imbtnReintentarPasoTutorial: {
				tutorial.getPaso().setAnimar(true);
				CuentaAtrasTask cuentaAtrasTutorial = new CuentaAtrasTask(2, 3500);
				cuentaAtrasTutorial.setActualizaCuentaListener(this);
				cuentaAtrasTutorial.execute();
				llBotonesTutorial.setVisibility(View.GONE);
				tvAsistenteTutorial.setText(tutorial.getPaso().getMensaje());
				break;
			}
			// While a restored game waits (reanudarJuego), this button starts the countdown that
			// resumes it and swaps itself for the countdown text; otherwise it opens the result.
			case R.id.ibContinuarJugando:
				if (reanudarJuego) {
					recuperarJuegoUsuarioOk();
					flBotonContinuarJugando.setVisibility(View.GONE);
					tvTextoCuentaAtras.setVisibility(View.VISIBLE);
				} else {
					mostrarResultado();
				}
				break;
			default:
				//do nothing
				break;
		}
	}

	/**
	 * Restarts the round from zero. movimientosTerminados stays true during the reset so button
	 * callbacks arriving meanwhile do not score, and is cleared again at the end. Coins, traps and
	 * extras are cleared and placed again at random, so they land on new taps. The 10 ms timer is
	 * cancelled here; the countdown started below creates a new one when its overlay fade ends.
	 */
	private void reiniciarJuego() {
		reiniciarElementos = true;
		movimientosTerminados = true;
		circularProgressbarPuntos.setMarcaPuntuacionMinimaVisible(true);
		if (!botonReanudarPausarEnPausa) {
			animarPlayToPause();
		}
		ocultarCapaJuegoPausadoAnimada(350);
		rlCapaTransparenciaCuentaAtras.setVisibility(View.VISIBLE);
		circularProgressbarCuentaAtras.setProgress(0);
		// Passing true skips prepare because the player is already prepared; with
		// reiniciarElementos true, the countdown seeks to 0 and replays the header and button
		// intro.
		startCuentaAtras(true, false);
		vaciarDatosExtraJugadas();
		rellenarDatosExtraJugadas();
		JuegoInterface.notificarJuegoReiniciado();

		for(Jugada jugada : listaJugadas){
			jugada.setIniciado(false);
		}

		listaMovsRealizados.clear();
		progressBarStatus = 0;
		juegoActual.reiniciar();
		pasoCancion = 0;
		timeInMillis = 0;
		listaMovsRealizados = new ArrayList<Jugada>();
		reiniciarCombo();
		numCombos = 0;
		puntosTotales = 0;
		puntosCombo = 0;
		puntosNormales = 0;
		progressBar.setProgress(0);
		ultimaPuntuacion = 0;
		// The arc is refilled to the song maximum; the countdown then drains it to the minimum and
		// then to zero before play.
		circularProgressbarPuntos.setProgress(cancion.getPuntuacionMaxima());
		mainMediaPlayer.seekTo(0);
		mainMediaPlayer.pause();
		timerMillis.cancel();
		timerMillis.purge();
		juegoActual.setPausado(false);
		movimientosTerminados = false;
	}

	/**
	 * Pausing stops only the music and marks the game paused; the 10 ms timer keeps ticking but
	 * its ticks do nothing while paused. Resuming cancels the timer and runs the countdown with
	 * reiniciarElementos false, so cuentaAtrasJuego neither seeks nor replays the intro or the
	 * points drain, and the music goes on from where it stopped.
	 */
	private void reanudarPausarJuego() {
		if (!juegoActual.isPausado()) {
			animarPauseToPlay();
			tvReanudarPausarJuego.setText(getResources().getString(R.string.continuar));
			mostrarCapaJuegoPausadoAnimada();
			mainMediaPlayer.pause();
			juegoActual.setPausado(true);
		} else {
			animarPlayToPause();
			tvReanudarPausarJuego.setText(getResources().getString(R.string.pausar_juego));
			ocultarCapaJuegoPausadoAnimada(350);
			timerMillis.cancel();
			timerMillis.purge();
			reiniciarElementos = false;
			rlCapaTransparenciaCuentaAtras.setVisibility(View.VISIBLE);
			circularProgressbarCuentaAtras.setProgress(0);
			startCuentaAtras(false, true);
		}
	}

	/**
	 * Shows avdPauseToPlay with the continue label and clears botonReanudarPausarEnPausa; the
	 * drawable only animates from Lollipop on, while older devices show it static.
	 */
	private void animarPauseToPlay() {
		imbtnReanudarPausarJuego.setImageDrawable(avdPauseToPlay);
		if (Dispositivo.getApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			if (avdPauseToPlay instanceof Animatable) {
				((Animatable) avdPauseToPlay).start();
			}
		}
		tvReanudarPausarJuego.setText(activity.getResources().getString(R.string.continuar));
		botonReanudarPausarEnPausa = false;
	}

	/**
	 * Counterpart of animarPauseToPlay: shows avdPlayToPause with the pause label and sets
	 * botonReanudarPausarEnPausa back to true.
	 */
	private void animarPlayToPause() {
		imbtnReanudarPausarJuego.setImageDrawable(avdPlayToPause);
		if (Dispositivo.getApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			if (avdPlayToPause instanceof Animatable) {
				((Animatable) avdPlayToPause).start();
			}
		}
		tvReanudarPausarJuego.setText(activity.getResources().getString(R.string.pausar_juego));
		botonReanudarPausarEnPausa = true;
	}

	/**
	 * Undoes what the game took over: it clears the saved state and the static fragment reference,
	 * stops the music, lets the shop and achievement notices show again, detaches the countdown
	 * listener so a running task stops calling back, and removes the back-button listener added in
	 * onStart.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		app.eliminarEstadoJuegoGuardado();
		MenuFragmentActivity.setJuegoFragment(null);
		stopMusic();
		TiendaHelper.sePuedeMostrar = true;
		if(cuentaAtrasTask != null){
			cuentaAtrasTask.setActualizaCuentaListener(null);
		}
		Logro.sePuedeMostrarAviso = true;
		menuFragmentActivity.removeOnBackButtonPressedListener(this);
	}

	/**
	 * Blocks achievement notices and the side menu while the game is on screen, and registers for
	 * back presses, which lead to liberarRecursos.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logro.sePuedeMostrarAviso = false;
		MenuFragmentActivity.deshabilitarMenuLateral();
		menuFragmentActivity.mostrarContenedorAnimacionCombo();
		menuFragmentActivity.addOnBackButtonPressedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * isPauseAllowed is cleared on entry, so only forcePause = true can pause; onStop passes true.
	 * Setting isPaused makes stopMusic treat the paused player as active.
	 */
	public void playPauseButton(boolean forcePause) {
		isPauseAllowed = false;
		if (mainMediaPlayer != null && mainMediaPlayer.isPlaying() &&  
			  (isPauseAllowed || forcePause )) {
			isPaused = true;
			mainMediaPlayer.pause();
		}
	}

    /**
     * Builds a Tap with its time window and note; the type the Tap reports after setNota picks its
     * overlay bitmap. The static bitmaps must already exist, and the buttons' blank taps in
     * inicializarBotonesJuego use note "00".
     */
    private Tap crearTap(long tiempoInicio, long tiempoFin, String nota) {
    	Tap tap = new Tap();
    	tap.setTiempoInicio(tiempoInicio);
    	tap.setTiempoFin(tiempoFin);
		tap.setNota(nota);
		switch (tap.getTipoCasilla()) {
            case Tap.VACIO:
                tap.setTipoCasilla(Tap.VACIO);
                break;
            case Tap.SUMA:
                tap.setImagenExtra(bmSumaPuntos);
                break;
            case Tap.RESTA:
                tap.setImagenExtra(bmRestaPuntos);
                break;
            case Tap.MONEDA:
				tap.setImagenExtra(bmMoneda);
				break;
            default:
                //do nothing
                break;
        }
    	return tap;
    }
    
    /**
     * Turns an Absolute tick position into ms at 100 ticks per beat, where one beat lasts
     * 60000/bpm ms. At 120 bpm a beat is 500 ms, so Absolute 250 gives 500 × 2.5 = 1250 ms; the
     * cast drops any fraction.
     */
    private long getMsPorTempo(float bpm, int tempo) {
    	float valorAInstante = (60 * 1000) / bpm;
    	float valorNota = valorAInstante * (tempo / 100f);
    	return (long) valorNota;
    }
    
    /**
     * Maximum combo points: 30 for each full block of 15 combo-eligible taps. For example, 47 taps
     * give 47/15 = 3 combos, so 90 points, and 14 taps give none.
     */
    private int getTotalPuntosCombos() {
    	int numMaxCombos = tapsTotalesCombo / 15;
    	int puntosCombo = 0;
    	for (int i=0; i < numMaxCombos; i++) {
    		puntosCombo += 30; 
    	}
    	return puntosCombo;
    }
    
    /**
     * Maximum normal points, using the perfect-hit values: 10 for each lit tap and 20 for each
     * extra. For example, 40 lit and 5 extra give 400 + 100 = 500; traps and coins add nothing.
     */
    private int getTotalPuntosNormales() {
        int puntosIluminadas = numeroCasillasIluminadas * 10;
        int puntosSuma = numeroCasillasSuma * 20;
    	return puntosIluminadas + puntosSuma;
    }

    /**
     * Ends with both players released and both fields null in every case: the first check stops a
     * player that is playing or paused, and the second releases one that was neither.
     */
    public void stopMusic() {
    	if (mainMediaPlayer != null && (mainMediaPlayer.isPlaying() || isPaused)) {
            mainMediaPlayer.stop();
            mainMediaPlayer.reset();
            mainMediaPlayer.release();
            mainMediaPlayer = null;
        }
    	if (mainMediaPlayer != null) {
    		mainMediaPlayer.reset();
            mainMediaPlayer.release();
            mainMediaPlayer = null;
    	}
		if (mpfx != null && (mpfx.isPlaying() || isPaused)) {
			mpfx.stop();
			mpfx.reset();
			mpfx.release();
			mpfx = null;
		}
		if (mpfx != null) {
			mpfx.release();
			mpfx = null;
		}
    }

    /**
     * Starts playback and keeps the screen on while it plays; called when the countdown overlay
     * fade ends. A null player is skipped, and state errors are only printed.
     */
    public void iniciarCancion(boolean animationFinished) {
		isPauseAllowed = false;
		try {
			if (mainMediaPlayer != null) {
				mainMediaPlayer.start();
				mainMediaPlayer.setScreenOnWhilePlaying(true);
        	}
       	} catch (IllegalArgumentException e) {
       		e.printStackTrace();
       	} catch (SecurityException e) {
       		e.printStackTrace();
       	} catch (IllegalStateException e) {
       		e.printStackTrace();
       	}
	}

	/**
	 * Back-press teardown: it stops the timer and music, hides the combo container, drops the
	 * lists and JSON, and recycles the explosion and coin bitmaps. Those same arrays were handed
	 * to every ButtonView in inicializarBotonesJuego.
	 */
	public void liberarRecursos() {
		app.eliminarEstadoJuegoGuardado();
		if(timerMillis!=null){
			timerMillis.cancel();
			timerMillis = null;
		}
		stopMusic();
		if (menuFragmentActivity != null) {
			menuFragmentActivity.ocultarContenedorAnimacionCombo();
		}

		if (listaMovsRealizados != null) {
			listaMovsRealizados.clear();
			listaMovsRealizados = null;
		}
		if (listaJugadas != null) {
			listaJugadas.clear();
			listaJugadas = null;
		}
		if (listaIdsBotones != null) {
			listaIdsBotones.clear();
			listaIdsBotones = null;
		}
		if (threadPulpito != null) {
			threadPulpito = null;
		}
		if (threadFocaLose != null) {
			threadFocaLose = null;
		}
		if (mainMediaPlayer != null) {
			mainMediaPlayer.reset();
			mainMediaPlayer.release();
			mainMediaPlayer = null;
		}
		if (mpfx != null) {
			mpfx.reset();
			mpfx.release();
			mpfx = null;
		}
		if (amcListener != null) {
			amcListener = null;
		}
		if (jsonArrayMovsEvent != null) {
			jsonArrayMovsEvent = null;
		}
		if (jsonMovimientosCancion != null) {
			jsonMovimientosCancion = null;
		}
		if (listaImgPulpito != null) {
			listaImgPulpito = null;
		}
		if (listaImgFocaLose != null) {
			listaImgFocaLose = null;
		}

		if (listaImgCombo != null) {
			listaImgCombo = null;
		}

		if (listaImgExplosionBien != null) {
			for (Bitmap bm : listaImgExplosionBien) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
			listaImgExplosionBien = null;
		}

		if (listaImgExplosionMal != null) {
			for (Bitmap bm : listaImgExplosionMal) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
			listaImgExplosionMal = null;
		}

		if (listaImgAnimacionMoneda != null) {
			for (Bitmap bm : listaImgAnimacionMoneda) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
			listaImgAnimacionMoneda = null;
		}
	}



	private void startTimerMillisCounter() {
		// A timer started by an earlier countdown is cancelled, so only one advances the game.
		if (timerMillis != null) {
			timerMillis.cancel();
		}
		// Ticks every 10 ms and posts the work to the UI thread, so timeInMillis and the progress
		// bar move in 10 ms steps and animarBoton sees the clock reach second 31 after about 31 s
		// of unpaused ticks. Ticks in the tutorial, while paused, or after juegoFinalizado change
		// nothing.
		timerMillis = new Timer();
		timerMillis.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!esTutorial) {
							if (!juegoFinalizado && !juegoActual.isPausado()) {
								progressBarStatus = progressBarStatus + 10;
								progressBar.setProgress(progressBarStatus);
								timeInMillis += 10;
								if (!cancionFinalizada) {
									animarBoton(timeInMillis);
								}
							}
						}
					}
				});
			}
		}, 0, 10);
	}

    /**
     * Drives the looping tutorial song from its own 10 ms clock. From 29000 ms the volume drops
     * 0.03 per tick and reaches 0 after 34 ticks (about 340 ms). At 29500 the player and the clock
     * jump to 870 ms, and from there up to 29000 the volume climbs back to 1 at the same rate.
     */
    public void startTimerTutorial() {
    	
    	timerMillis = new Timer();
    	timerMillis.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						timeInMillisControlCancionTutorial += 10;
						if (timeInMillisControlCancionTutorial >= 29000) {
							volumenCancionTutorial = Math.max(0f, volumenCancionTutorial - velocidadFadeCancionTutorial);
							mainMediaPlayer.setVolume(volumenCancionTutorial, volumenCancionTutorial);
						}

						// Repite la canción del tutorial en bucle
						if (timeInMillisControlCancionTutorial >= 29500){
							mainMediaPlayer.seekTo(870);
							timeInMillisControlCancionTutorial = 870;
						}

						if (timeInMillisControlCancionTutorial >= 870 && timeInMillisControlCancionTutorial <= 29000) {
							if (volumenCancionTutorial < 1f) {
								volumenCancionTutorial = Math.min(1f, volumenCancionTutorial + velocidadFadeCancionTutorial);
								mainMediaPlayer.setVolume(volumenCancionTutorial, volumenCancionTutorial);
							}
						}
					}
				});
			}
			
		}, 0, 10);
	}

	/**
	 * Runs on each tick. In the second 31 (31000–31999 ms) it ends the song and slides out the
	 * header and buttons, and the header's exit leads on to the result. Otherwise it launches at
	 * most one Jugada per tick: the one at pasoCancion, once the clock reaches its start. For
	 * example, with Jugadas at 1000 and 1500 ms, tick 1000 launches the first and moves
	 * pasoCancion to 1, and tick 1500 launches the second. Past the last Jugada, get throws
	 * IndexOutOfBounds, which is swallowed.
	 */
	public void animarBoton(long songPosMillis) {
		if (!juegoActual.isPausado()) {
			if ((songPosMillis / 1000) == 31) {
				movimientosTerminados = true;
				cancionFinalizada = true;

				animarCabeceraSalir();
				animarBotonesReiniciarPausarJuegoSalir();
			}
			if (!cancionFinalizada) {
				if (!movimientosTerminados) {
					try {
						long tiempoInicio = 0;
						tiempoInicio = listaJugadas.get(pasoCancion).getInicio();
						if (songPosMillis >= tiempoInicio) {
							if (!listaJugadas.get(pasoCancion).isIniciado()) {
								long tiempoFin = listaJugadas.get(pasoCancion).getFin();
								ArrayList<Tap> listaMovs = listaJugadas.get(pasoCancion).getListaTaps();
								tiempoDisponible =  tiempoFin - tiempoInicio;
								// Each tap configures the button keyed by its casilla and gives it
								// the tap's own time window; the Jugada is added once per tap, so
								// a two-tap Jugada appears twice in listaMovsRealizados.
								for (Tap tap : listaMovs) {
									listaMovsRealizados.add(listaJugadas.get(pasoCancion));
									try {
										int idBoton = tap.getCasilla();
										ButtonView boton = listaIdsBotones.get(idBoton);
										boton.setBorderSizeChangeDelay(tap.getTiempoDisponible());
										boton.setTap(tap);
										boton.setBotonChangeDistance(distanciaCambioBoton);
										boton.setIsBiggerThanCircle(true);
										// Converts 0.0029 dp into pixels for the coin's jump step.
										boton.setSaltoMoneda(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
												0.0029f,
												activity.getResources().getDisplayMetrics()));

										if (!movimientosTerminados && !juegoActual.isPausado()) {
											boton.iniciarMovimiento();
										}
									} catch (IndexOutOfBoundsException e){
										e.printStackTrace();
									} catch (NumberFormatException e1) {
										e1.printStackTrace();
									}
								}
								// Marking the Jugada as started keeps later ticks from launching
								// it again; reiniciarJuego clears these marks.
								Jugada jugada = listaJugadas.get(pasoCancion);
								jugada.setIniciado(true);
								listaJugadas.set(pasoCancion, jugada);
								pasoCancion++;
							}
						}
					} catch (IndexOutOfBoundsException ioobe) {
						//do nothing
					} catch (NullPointerException npe) {
						//do nothing
					}
				}
			}
		}
	}

	/**
	 * Tutorial variant: it launches the Jugada at index posJugada at once, with no clock check,
	 * and finalizaCuenta passes the current step's id as that index. Each button is registered as
	 * a game listener again before it starts, and every error is swallowed.
	 */
	public void animarBoton(int posJugada) {
		try {
				long tiempoInicio = listaJugadas.get(posJugada).getInicio();
				long tiempoFin = listaJugadas.get(posJugada).getFin();
				ArrayList<Tap> listaMovs = listaJugadas.get(posJugada).getListaTaps();
				tiempoDisponible =  tiempoFin - tiempoInicio;
				for (Tap tap : listaMovs) {
					try {
						int idBoton = tap.getCasilla();
						ButtonView boton = listaIdsBotones.get(idBoton);
						JuegoInterface.addJuegoListener(boton);
						boton.setBorderSizeChangeDelay(tap.getTiempoDisponible());
						boton.setTap(tap);
						boton.setBotonChangeDistance(distanciaCambioBoton);
						boton.setIsBiggerThanCircle(true);
						boton.setSaltoMoneda(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								0.0029f,
								activity.getResources().getDisplayMetrics()));
						boton.iniciarMovimiento();
					} catch (IndexOutOfBoundsException e){
						//do nothing
					} catch (NumberFormatException e1) {
						//do nothing
					}
					catch (NullPointerException e) {
						//do nothing
					}
				}
		} catch (IndexOutOfBoundsException ioobe) {
			//do nothing
		} catch (NullPointerException npe) {
			//do nothing
		}
	}

	/**
	 * Starts a new game: it logs the analytics event and runs the countdown with a prepare;
	 * nothing starts if creating the player failed.
	 */
	public void iniciarCancion() {

		AnalyticsHelper.getInstance().nuevoEvento(Analytics.EVENTO.NUEVO_JUEGO);
		isPauseAllowed = false;
		if (mainMediaPlayer != null) {
			songDuration = 30;
			startCuentaAtras(false, false);
		}
	}

	/**
	 * Only a fresh start or a resumed saved game prepares the player; a restart or an unpause
	 * reuses the one already prepared. The game countdown is task id 1 with a span of 3500, and
	 * the task is kept so onDetach can detach its listener.
	 */
	private void startCuentaAtras(boolean vieneDeReiniciarJuego, boolean vieneDePausa) {
		if(!vieneDeReiniciarJuego && !vieneDePausa){
			try {
				mainMediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		cuentaAtrasTask = new CuentaAtrasTask(1, 3500);
		cuentaAtrasTask.setActualizaCuentaListener(this);
		cuentaAtrasTask.execute();
	}

	/**
	 * Forces a pause, then releases both players and clears every JuegoInterface listener, so the
	 * buttons and this fragment get no game events until they are registered again, as
	 * recuperarEstadoJuego does.
	 */
	@Override
	public void onStop() {
		super.onStop();
        app.setSePuedeMostrarPublicidad(true);
		playPauseButton(true);
		stopMusic();
        JuegoInterface.vaciarListenersJuego();
	}

	/**
	 * A restored game shows the continue button in place of the countdown text, and every other
	 * case shows the reverse.
	 */
	private void mostrarTextoOBotonReanudarJuego() {
		if (reanudarJuego) {
			flBotonContinuarJugando.setVisibility(View.VISIBLE);
			tvTextoCuentaAtras.setVisibility(View.GONE);
		} else {
			flBotonContinuarJugando.setVisibility(View.GONE);
			tvTextoCuentaAtras.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Coins go straight into the user's balance unless the moves have ended; callers count
	 * contadorMonedas separately for the result.
	 */
	private void sumarMonedas(int cantidad) {
		if (!movimientosTerminados) {
			usuario.sumarMonedas(cantidad);
		}
	}

	/**
	 * Subtracts from the total and normal points, floored at 0: with 30 points a 50-point trap
	 * leaves 0, not -20. Only contadorCombo is zeroed and proximoCombo is left as it is; the
	 * game-mode callers then call reiniciarCombo. It is ignored once the song or the moves have
	 * ended.
	 */
	private void restarPuntos(int cantidad) {
		if (!cancionFinalizada && !movimientosTerminados) {
			if (puntosTotales - cantidad > 0) {
				puntosTotales -= cantidad;
				puntosNormales -= cantidad;
			} else {
				puntosTotales = 0;
				puntosNormales = 0;
			}
			sumarPuntosAnimado(cantidad, tiempoDisponible, false);
			contadorCombo = 0;
		}
	}

    /**
     * Adds to both the total and normal points, then animates the arc over half of the current
     * Jugada's duration; ignored after the song ends.
     */
    private void sumarPuntos(int cantidad) {
    	if (!cancionFinalizada && !movimientosTerminados) {
    		puntosTotales += cantidad;
			puntosNormales += cantidad;
			sumarPuntosAnimado(cantidad, tiempoDisponible, true);
    	}
    }

    /**
     * Animates the arc from ultimaPuntuacion to puntosTotales over duration/2, so an 800 ms Jugada
     * gives a 400 ms animation. ultimaPuntuacion moves to the target at once, so a second hit
     * during the animation starts its own from the new total. In the tutorial the arc is never set
     * above the song maximum. Once the animated value reaches the minimum, the minimum marker is
     * hidden.
     */
    public void sumarPuntosAnimado(final int cantidad, long duration, boolean sumar) {
    	ValueAnimator puntosAnimation =
		        ValueAnimator.ofObject(new IntEvaluator(),
		            ultimaPuntuacion,
		            puntosTotales);
		puntosAnimation.setDuration(duration / 2);

		puntosAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		    @Override
		    public void onAnimationUpdate(ValueAnimator animator) {
		    	if((int)animator.getAnimatedValue() <= cancion.getPuntuacionMaxima() && esTutorial){
					circularProgressbarPuntos.setProgress((int)animator.getAnimatedValue());
		    	} else if(!esTutorial) {
					circularProgressbarPuntos.setProgress((int)animator.getAnimatedValue());
				}
		    	if ((int)animator.getAnimatedValue() >= cancion.getPuntuacionMinima()) {
		    		if (circularProgressbarPuntos != null) {
						circularProgressbarPuntos.setMarcaPuntuacionMinimaVisible(false);
					}
		    	}
		    }
		});
		puntosAnimation.start();
		ultimaPuntuacion = puntosTotales;
    }


    /**
     * Showing makes the layer visible and then fades it in; hiding only fades it, so the layer
     * stays VISIBLE at alpha 0.
     */
    private void mostrarOcultarCapaTransparencia(boolean mostrar, int tiempo) {
		if (mostrar) {
			rlCapaTransparencia.setVisibility(View.VISIBLE);
			mostrarCapaAnimada();
		} else {
			ocultarCapaAnimada(tiempo);
		}
	}

	/**
	 * Fades the layer's background alpha from 0 to 125 (about half of 255) in 700 ms.
	 */
	private void mostrarCapaAnimada() {
		ValueAnimator colorCapaAnimacion =
				ValueAnimator.ofObject(new IntEvaluator(),
						0,
						125);
		colorCapaAnimacion.setDuration(700);

		colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				rlCapaTransparencia.getBackground().setAlpha((int) animator.getAnimatedValue());
			}
		});

		colorCapaAnimacion.start();

	}

	/**
	 * Shows the paused label and layer, then fades the layer to alpha 125 in 500 ms.
	 */
	private void mostrarCapaJuegoPausadoAnimada() {
		tvJuegoPausado.setVisibility(View.VISIBLE);
		rlCapaTransparenciaBotonesJuego.setVisibility(View.VISIBLE);
		ValueAnimator colorCapaAnimacion =
				ValueAnimator.ofObject(new IntEvaluator(),
						0,
						125);
		colorCapaAnimacion.setDuration(500);

		colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				rlCapaTransparenciaBotonesJuego.getBackground().setAlpha((int) animator.getAnimatedValue());
			}
		});

		colorCapaAnimacion.start();

	}

	/**
	 * Fades the layer from alpha 125 to 0 over tiempo ms; ocultarCuentaAtras passes 0 to clear it
	 * at once.
	 */
	private void ocultarCapaAnimada(int tiempo) {
		ValueAnimator colorCapaAnimacion =
				ValueAnimator.ofObject(new IntEvaluator(),
						125,
						0);
		colorCapaAnimacion.setDuration(tiempo);

		colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				rlCapaTransparencia.getBackground().setAlpha((int) animator.getAnimatedValue());
			}
		});

		colorCapaAnimacion.start();
	}

	/**
	 * The paused label hides at once, but the layer is set GONE only when its fade ends, so it
	 * stays on screen until it is transparent.
	 */
	private void ocultarCapaJuegoPausadoAnimada(int tiempo) {
		tvJuegoPausado.setVisibility(View.GONE);
		ValueAnimator colorCapaAnimacion =
				ValueAnimator.ofObject(new IntEvaluator(),
						125,
						0);
		colorCapaAnimacion.setDuration(tiempo);

		colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				rlCapaTransparenciaBotonesJuego.getBackground().setAlpha((int) animator.getAnimatedValue());
			}
		});

		colorCapaAnimacion.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				rlCapaTransparenciaBotonesJuego.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		colorCapaAnimacion.start();

	}

	/**
	 * Also restores the combo threshold to 15.
	 */
	public void reiniciarCombo() {
		contadorCombo = 0;
		proximoCombo = 15;
	}

	/**
	 * Copies the scores and coins into juegoActual for the result. Normally it replaces the main
	 * fragment with ResultadoFragment; an easter-egg round instead saves the coins in the
	 * background and goes back. Both paths set juegoFinalizado, which stops the timer ticks from
	 * moving the clock.
	 */
	private void mostrarResultado() {
		if (!resultadoAbierto) {
			app.setLoadingVisible(false);
			final Bundle bundle = new Bundle();
			juegoActual.setPuntosTotales(puntosTotales);
			juegoActual.setPuntosJuego(puntosNormales);
			juegoActual.setPuntosCombo(puntosCombo);
			juegoActual.setMonedas(contadorMonedas);
			juegoActual.setNumCombos(numCombos);
			bundle.putSerializable("juego_actual", juegoActual);
			bundle.putBoolean("es_easter_egg", esEasterEgg);
			if (!esEasterEgg) {
				flResultado.setVisibility(View.VISIBLE);
				ResultadoFragment resultadoFragment = new ResultadoFragment();
				resultadoFragment.setJuegoFragment(this);
				FragmentUtils.mostrarCargandoJuegoMenu = true;
				menuFragmentActivity.reemplazarFragmentPrincipal(resultadoFragment, bundle, false);
				resultadoAbierto = true;
				AnalyticsHelper.getInstance().nuevoEvento(Analytics.EVENTO.FIN_JUEGO);
			} else {
				new UpdateUserEasterDoneTask(usuario, juegoActual.getMonedas()).execute();
				menuFragmentActivity.onBotonAtrasPresionado();
			}
		}
		juegoFinalizado = true;
		animarBoton = false;
	}
 
    /**
     * Highest reachable score, which it also stores in cancion as puntuacionMaxima for
     * reiniciarJuego and the tutorial clamp. With the examples above it gives 500 + 90 = 590.
     */
    private int getTotalPuntosJuego() {
    	int totalCombos = getTotalPuntosCombos();
    	int totalNormales = getTotalPuntosNormales();
    	int totalJuego = totalNormales + totalCombos;
    	cancion.setPuntuacionMaxima(totalJuego);
		return totalJuego;
    }

    public void sumarCombo() {
    	contadorCombo++;
    	comprobarCombo();
    }

    /**
     * Fires on an exact match: at a streak of 15 a 30-point combo is added and the threshold moves
     * to 30, then 45. No threshold is skipped, because sumarCombo raises the streak by one at a
     * time.
     */
    private void comprobarCombo() {
		if (contadorCombo == proximoCombo) {
			sumarPuntosCombo(30);
			proximoCombo += 15;
			numCombos++;
			menuFragmentActivity.mostrarComboCompletado(listaImgCombo, contadorCombo);
		}
	}

    /**
     * Combo points go into the combo and total points, not the normal points; unlike sumarPuntos,
     * only movimientosTerminados blocks them.
     */
    private void sumarPuntosCombo(int cantidad) {
    	if (!movimientosTerminados) {
    		puntosCombo += cantidad;
			puntosTotales += cantidad;
			sumarPuntosAnimado(cantidad, tiempoDisponible, true);
    	}
    }

	/**
	 * Only the game countdown (id 1) acts on its ticks; tutorial ids 2 and 3 act only when they
	 * finish, in finalizaCuenta.
	 */
	@Override
	public void actualizaCuenta(int id, int cuenta) {
		switch (id) {
			case 1:
				cuentaAtrasJuego(cuenta);
				break;
			default:
				//do nothing
				break;
		}
	}

	/**
	 * Acts on exact tick values, starting at 3500. At 3500 it seeks (to the saved time when
	 * resuming, to 0 for a start or restart, not at all for an unpause), starts the 3400 ms
	 * overlay fade whose end starts the music and clock, runs the ring and plays the sound, and
	 * for games not being resumed shows the header and, when reiniciarElementos, the buttons.
	 * 3000, 2000 and 1000 set the ring text, and 1500 and 0 drain the arc from the maximum to the
	 * minimum and then to 0.
	 */
	private void cuentaAtrasJuego(int cuenta) {
		if(cuenta== 3500){

			if(mainMediaPlayer != null){
				if(reanudarJuego){
					mainMediaPlayer.seekTo((int) juegoActual.getTiempoCancion());
				} else if(reiniciarElementos){
					mainMediaPlayer.seekTo(0);
				}

				ocultarCapaCuentaAtrasAnimada(3400);
				animarCuentaAtras();
				app.reproducirEfecto(R.raw.contador_inicial_juego);
				if(!reanudarJuego){
					animarCabecera();
					if(reiniciarElementos){
						animarBotonesReiniciarPausarJuego();
					}
				}
			}
		} else if(cuenta == 3000){
			circularProgressbarCuentaAtras.setProgressText("3");

		} else if(cuenta == 2400){

		} else if(cuenta == 2000){
			circularProgressbarCuentaAtras.setProgressText("2");

		} else if(cuenta == 1500){
			if(!reanudarJuego && reiniciarElementos){
				restarPuntosAnimadosCuentaAtrasHastaPuntuacionMinima();
			}

		} else if(cuenta == 1000){
			circularProgressbarCuentaAtras.setProgressText("1");

		} else if(cuenta == 900){

		} else if(cuenta == 0){
			juegoActual.setPausado(false);
			if(!reanudarJuego && reiniciarElementos){
				restarPuntosAnimadosCuentaAtrasHastaCero();
			}
			// The saved game has been resumed: later pauses and restarts use the current time.
			reanudarJuego = false;
		}
	}

	/**
	 * Id 2 closes a tutorial step countdown: it creates the Tutorial if needed, then animates the
	 * current step if it is marked to animate or, once volverAlMenu is set, marks the tutorial
	 * done, syncs that in the background and clears the back stack. Id 3 hides the correct-step
	 * tick after its 1000 span.
	 */
	@Override
	public void finalizaCuenta(int id) {
		switch (id) {
			case 2:
				if (tutorial == null) {
					tutorial = new Tutorial(activity);
				}
				if (!tutorial.debeVolverAlMenu()) {
					if (tutorial.getPaso().debeAnimar()) {
						animarBoton(tutorial.getPaso().getId());
					}
				} else {
					MenuFragmentActivity.tutorialEnCurso = false;
					SesionHelper.getInstance().getUsuario().setTutorialHecho(true);
					new SyncTutorialHechoTask().execute();
					((MenuFragmentActivity) activity).vaciarBackStack();
				}
				break;
			case 3:
				ocultarImagenPasoBienTutorial();
				break;
			default:
				//do nothing
				break;
		}
	}

	@Override
	public void juegoReiniciado() {
		//do nothing
	}

	/**
	 * In the tutorial, counts the finished taps of the current step; in a game it does nothing.
	 */
	@Override
	public void movimientoTapTerminado(ButtonView bv) {
		if (esTutorial) {
			if (tutorial != null) {
				if (tutorial.getPaso() != null) {
					tutorial.getPaso().aumentarNumTapsTerminados();
				}
			}
		}
	}

	@Override
	public void juegoPausado(boolean pausado) {
        //do nothing
	}

	/**
	 * Good but not perfect hit. In a game: a lit tap gives 5 and an extra 10 (half the perfect
	 * values) and both extend the streak, a trap costs 50 and breaks it, a coin adds one coin with
	 * no points or streak change, and an empty cell breaks the streak. In the tutorial the step is
	 * marked done but not perfect and is not advanced, except for the coin step, so the countdown
	 * started through iniciarCuentaSiguienteTutorial replays it.
	 */
	@Override
	public void botonPresionadoBien(ButtonView bv) {
			if (!esTutorial) {
				if (!movimientosTerminados) {
					switch (bv.getTipoCasilla()) {

						case Tap.VACIO:
							reiniciarCombo();
							break;

						case Tap.ILUMINADO:
							sumarPuntos(5);
							sumarCombo();
							break;

						case Tap.SUMA:
							app.reproducirEfecto(R.raw.extra_puntos_button);
							sumarPuntos(10);
							sumarCombo();
							break;

						case Tap.RESTA:
							app.reproducirEfecto(R.raw.resta_puntos_button);
							restarPuntos(50);
							reiniciarCombo();
							break;

						case Tap.MONEDA:
							app.reproducirEfecto(R.raw.moneda);
							sumarMonedas(1);
							contadorMonedas++;
							break;

						default:
							//do nothing
							break;
					}

				}
			} else {
				if (bv.getTipoCasilla() != Tap.VACIO) {
					if (tutorial != null) {
						switch (tutorial.getPaso().getId()) {
							case Paso.NORMAL_1:
								sumarPuntos(5);
								break;
							case Paso.NORMAL_2:
								sumarPuntos(5);
								break;
							case Paso.NORMAL_3:
								sumarPuntos(5);
								break;
							case Paso.PUNTOS_EXTRA:
								sumarPuntos(10);
								break;
							case Paso.TRAMPA:
								restarPuntos(50);
								break;
							case Paso.MONEDA:
								break;
							case Paso.MULTIPLE:
								sumarPuntos(5);
								break;
							default:
								//do nothing
								break;
						}
						// For example, pressing the trap in the trap step costs 50 and marks it
						// done, so mostrarTicPasoTutorialCorrecto shows no tick and the step
						// repeats.
						tutorial.getPaso().setRealizado(true);
						tutorial.getPaso().setPerfecto(false);
						mostrarTicPasoTutorialCorrecto();
						iniciarCuentaSiguienteTutorial();
						tvAsistenteTutorial.setText(tutorial.getPaso().getMensajeBien());
						if (tutorial.isPasoMoneda()) {
							tutorial.siguientePaso(getLineaIndicadorTutorial(), getIndicadorTutorial());
						} else if (tutorial.isPasoMultiple()) {
							tvAsistenteTutorial.setText(tutorial.getPaso().getMensajeBien());
						}
					}
				}
			}
	}

	/**
	 * Perfect hit, worth twice a good hit for lit (10) and extra (20) taps. In the tutorial a
	 * single-tap step advances after a perfect hit. The multiple step finishes only when all its
	 * taps are perfect: it then sets volverAlMenu and starts an id-2 countdown that leaves the
	 * tutorial. A perfect hit before then does nothing more.
	 */
	@Override
	public void botonPresionadoPerfecto(ButtonView bv) {
			if (!esTutorial) {
				if (!movimientosTerminados) {
					switch (bv.getTipoCasilla()) {

						case Tap.VACIO:
							reiniciarCombo();
							break;

						case Tap.ILUMINADO:
							sumarPuntos(10);
							sumarCombo();
							break;

						case Tap.SUMA:
							app.reproducirEfecto(R.raw.extra_puntos_button);
							sumarPuntos(20);
							sumarCombo();
							break;

						case Tap.RESTA:
							app.reproducirEfecto(R.raw.resta_puntos_button);
							restarPuntos(50);
							reiniciarCombo();
							break;

						case Tap.MONEDA:
							app.reproducirEfecto(R.raw.moneda);
							sumarMonedas(1);
							contadorMonedas++;
							break;

						default:
							//do nothing
							break;
					}

				}
			} else {
				if (bv.getTipoCasilla() != Tap.VACIO) {
					if (tutorial != null) {
						switch (tutorial.getPaso().getId()) {
							case Paso.NORMAL_1:
								sumarPuntos(10);
								break;
							case Paso.NORMAL_2:
								sumarPuntos(10);
								break;
							case Paso.NORMAL_3:
								sumarPuntos(10);
								break;
							case Paso.PUNTOS_EXTRA:
								sumarPuntos(20);
								break;
							case Paso.TRAMPA:
								restarPuntos(50);
								break;
							case Paso.MONEDA:
								break;
							case Paso.MULTIPLE:
								sumarPuntos(10);
								break;
							default:
								//do nothing
								break;
						}
						tutorial.getPaso().setRealizado(true);
						tutorial.getPaso().setPerfecto(true);
						// The message is set before siguientePaso, so it is the perfect message of
						// the step just completed.
						if (!tutorial.isPasoMultiple()) {
							mostrarTicPasoTutorialCorrecto();
							iniciarCuentaSiguienteTutorial();
							tvAsistenteTutorial.setText(tutorial.getPaso().getMensajePerfecto());
							tutorial.siguientePaso(getLineaIndicadorTutorial(), getIndicadorTutorial());
						}
						else if (tutorial.getPaso().isTodosTapsPulsadosPerfecto()) {
							mostrarTicPasoTutorialCorrecto();
							tutorial.setVolverAlMenu(true);
							CuentaAtrasTask cuentaAtrasTutorial = new CuentaAtrasTask(2, 3500);
							cuentaAtrasTutorial.setActualizaCuentaListener(JuegoFragment.this);
							cuentaAtrasTutorial.execute();
							tvAsistenteTutorial.setText(getResources().getString(R.string.terminar_tutorial_correcto));
						}
					}
				}
			}
	}

	/**
	 * Decides whether the tick appears: normal and extra steps need a perfect hit, the trap step
	 * needs the trap left untouched (not done), the coin step needs the coin taken, and the
	 * multiple step needs every tap perfect.
	 */
	private void mostrarTicPasoTutorialCorrecto() {
		if (esTutorial && tutorial != null && tutorial.getPaso() != null) {
			switch (tutorial.getPaso().getId()) {
				case Paso.NORMAL_1:
				case Paso.NORMAL_2:
				case Paso.NORMAL_3:
					if (tutorial.getPaso().isPerfecto()) {
						mostrarImagenPasoBienTutorial();
					}
					break;
				case Paso.PUNTOS_EXTRA:
					if (tutorial.getPaso().isPerfecto()) {
						mostrarImagenPasoBienTutorial();
					}
					break;
				case Paso.TRAMPA:
					if (!tutorial.getPaso().isRealizado() && !tutorial.getPaso().isPerfecto()) {
						mostrarImagenPasoBienTutorial();
					}
					break;
				case Paso.MONEDA:
					if (tutorial.getPaso().isRealizado()) {
						mostrarImagenPasoBienTutorial();
					}
					break;
				case Paso.MULTIPLE:
					if (tutorial.getPaso().isTodosTapsPulsadosPerfecto()) {
						mostrarImagenPasoBienTutorial();
					}
					break;
				default:
					//do nothing
					break;
			}
		}
	}

	/**
	 * Shows the tick and starts the id-3 countdown of 1000 whose end hides it again; the assistant
	 * text is hidden meanwhile. From Lollipop on the tick is an animated vector.
	 */
	private void mostrarImagenPasoBienTutorial() {
		iniciarCuentaAtrasPasoTutorialCorrecto();
		if (Dispositivo.getApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable avdPasoCorrectoTutorial = ContextCompat.getDrawable(activity, R.drawable.avd_tutorial);
			ivPasoCorrectoTutorial.setImageDrawable(avdPasoCorrectoTutorial);
			if (avdPasoCorrectoTutorial instanceof Animatable) {
				((Animatable) avdPasoCorrectoTutorial).start();
			}
		} else {
			Drawable dPasoCorrectoTutorial = ContextCompat.getDrawable(activity, R.drawable.icon_tic);
			ivPasoCorrectoTutorial.setImageDrawable(dPasoCorrectoTutorial);
		}
		ivPasoCorrectoTutorial.setVisibility(View.VISIBLE);
		tvAsistenteTutorial.setVisibility(View.INVISIBLE);
	}

	private void ocultarImagenPasoBienTutorial() {
		ivPasoCorrectoTutorial.setVisibility(View.INVISIBLE);
		tvAsistenteTutorial.setVisibility(View.VISIBLE);
	}

	private void iniciarCuentaAtrasPasoTutorialCorrecto() {
		CuentaAtrasTask cuentaAtrasTutorial = new CuentaAtrasTask(3, 1000);
		cuentaAtrasTutorial.setActualizaCuentaListener(this);
		cuentaAtrasTutorial.execute();
	}
	
	private void iniciarCuentaSiguienteTutorial() {
		comprobarNumIntentosPasoTutorial();
	}

	/**
	 * Returns the line under the current step; callers read it before siguientePaso. MULTIPLE,
	 * unknown ids and a null tutorial all give null.
	 */
	private View getLineaIndicadorTutorial() {
		if (tutorial != null) {
			switch (tutorial.getPaso().getId()) {
				case Paso.NORMAL_1:
					return lineaIndicadorPaso1;
				case Paso.NORMAL_2:
					return lineaIndicadorPaso2;
				case Paso.NORMAL_3:
					return lineaIndicadorPaso3;
				case Paso.PUNTOS_EXTRA:
					return lineaIndicadorPaso4;
				case Paso.TRAMPA:
					return lineaIndicadorPaso5;
				case Paso.MONEDA:
					return lineaIndicadorPaso6;
				default:
					return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the indicator of the step after the current one, so NORMAL_1 gives indicadorPaso2
	 * and MONEDA gives indicadorPaso7; MULTIPLE and unknown ids give null.
	 */
	private View getIndicadorTutorial() {
		if (tutorial != null) {
			switch (tutorial.getPaso().getId()) {
				case Paso.NORMAL_1:
					return indicadorPaso2;
				case Paso.NORMAL_2:
					return indicadorPaso3;
				case Paso.NORMAL_3:
					return indicadorPaso4;
				case Paso.PUNTOS_EXTRA:
					return indicadorPaso5;
				case Paso.TRAMPA:
					return indicadorPaso6;
				case Paso.MONEDA:
					return indicadorPaso7;
				default:
					return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * In a game, missing a lit or extra tap breaks the streak and letting a trap pass extends it,
	 * which is why traps count in tapsTotalesCombo. In the tutorial the step is marked not done;
	 * the trap and coin steps still advance (a trap left alone earns the tick), while other steps
	 * show the not-done message and repeat.
	 */
	@Override
	public void botonNoPresionado(ButtonView bv) {
		if (!esTutorial) {
			if (!movimientosTerminados) {
				if ((bv.getTipoCasilla() == Tap.ILUMINADO)
						|| (bv.getTipoCasilla() == Tap.SUMA)) {
					reiniciarCombo();
				} else if (bv.getTipoCasilla() == Tap.RESTA) {
					sumarCombo();
				}
			}
		} else {
			if (bv.getTipoCasilla() != Tap.VACIO) {
				if (tutorial != null) {
					tutorial.getPaso().setRealizado(false);
					tutorial.getPaso().setPerfecto(false);
					mostrarTicPasoTutorialCorrecto();
					iniciarCuentaSiguienteTutorial();
					if (tutorial.isPasoTrampa() || tutorial.isPasoMoneda()) {
						tutorial.siguientePaso(getLineaIndicadorTutorial(), getIndicadorTutorial());
						tvAsistenteTutorial.setText(tutorial.getPaso().getMensaje());
					} else if(tutorial.isPasoMultiple()){
						tvAsistenteTutorial.setText(tutorial.getPaso().getMensajeNoRealizado());
						comprobarNumIntentosPasoTutorial();
					}else {
						tvAsistenteTutorial.setText(tutorial.getPaso().getMensajeNoRealizado());
					}
				}
			}
		}
		
	}
	
	/**
	 * For the multiple step the question and button are relabelled to finishing. Once the maximum
	 * attempts are reached without the required result (perfect for a single step, all taps
	 * perfect for the multiple one), the retry and continue buttons are shown and no countdown
	 * starts. Otherwise an id-2 countdown of 3500 starts, and its end replays or starts the
	 * current step.
	 */
	private void comprobarNumIntentosPasoTutorial(){
		boolean iniciarCuenta = true; 
		if (tutorial.isPasoMultiple()) {
			tvPreguntaSiguientePasoTutorial.setText(activity.getResources().getString(R.string.pregunta_terminar_tutorial));
			tvSiguientePasoTutorial.setText(activity.getResources().getString(R.string.terminar));
		}
		if (tutorial.isMaxIntentosAlcanzado()) {
			if (!tutorial.isPasoMultiple()) {
				if (!tutorial.getPaso().isPerfecto()) {
					iniciarCuenta = false;
					mostrarBotonesReintentarContinuarPasoTutorial();
				}	else {
					iniciarCuenta = true;
				}
			} else {
				if (!tutorial.getPaso().isTodosTapsPulsadosPerfecto()) {
					iniciarCuenta = false;
					mostrarBotonesReintentarContinuarPasoTutorial();
				}	else {
					iniciarCuenta = true;
				}
			}
		}
		if (iniciarCuenta) {
			CuentaAtrasTask cuentaAtrasTutorial = new CuentaAtrasTask(2, 3500);
			cuentaAtrasTutorial.setActualizaCuentaListener(this);
			cuentaAtrasTutorial.execute();
		}
	}

	/**
	 * Clears the step's values and attempts so a retry starts over; animation is turned off until
	 * a click on retry or next sets it again.
	 */
	private void mostrarBotonesReintentarContinuarPasoTutorial() {
		if (tutorial != null) {
			tutorial.getPaso().reiniciarValores();
			ivPasoCorrectoTutorial.setVisibility(View.INVISIBLE);
			tutorial.getPaso().setAnimar(false);
			llBotonesTutorial.setVisibility(View.VISIBLE);
			tutorial.getPaso().setMaxIntentosAlcanzado(false);
			tutorial.getPaso().setNumIntentos(0);
		}
	}

	/**
	 * Reads the user and juegoActual's song and casts the activity, so juegoActual must be set and
	 * the host must be a MenuFragmentActivity. It is called from onCreate, onPreExecute and
	 * recuperarEstadoJuego.
	 */
	private void inicializarRecursos() {
		if (vibrator != null) {
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		usuario = SesionHelper.getInstance().getUsuario();
		cancion = juegoActual.getCancion();

		menuFragmentActivity = (MenuFragmentActivity) activity;
	}

	/**
	 * Walks llBotones row by row; every child must be a LinearLayout holding only ButtonViews, or
	 * the casts throw. Buttons are numbered from 1 in row-major order: 1–3 get buttonFila1, 4–6
	 * buttonFila2 and the rest buttonFila3. Each gets a blank tap and the shared animation frames
	 * and is registered as a game listener, and each call builds a new map.
	 */
	private void inicializarBotonesJuego() {
		listaIdsBotones = new HashMap<Integer, ButtonView>();
		int cuentaBotones = 1;
		for (int i = 0; i < llBotones.getChildCount(); i++) {
			LinearLayout ll = (LinearLayout) llBotones.getChildAt(i);
			for (int j = 0; j < ll.getChildCount(); j++) {
				ButtonView bv = (ButtonView) ll.getChildAt(j);
				JuegoInterface.addJuegoListener(bv);
				bv.setTap(crearTap(0, 0, "00"));
				bv.setBotonChangeDistance(distanciaCambioBoton);
				bv.setListaImgsExplosionBien(listaImgExplosionBien);
				bv.setListaImgsExplosionMal(listaImgExplosionMal);
				bv.setListaImgsAnimacionMoneda(listaImgAnimacionMoneda);
				bv.setSaltoMoneda(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						0.0029f,
						activity.getResources().getDisplayMetrics()));
				if (cuentaBotones <= 3) {
					bv.setButtonImg(buttonFila1);
				} else if (cuentaBotones > 3 && cuentaBotones <= 6) {
					bv.setButtonImg(buttonFila2);
				} else if (cuentaBotones > 6) {
					bv.setButtonImg(buttonFila3);
				}
				listaIdsBotones.put(cuentaBotones, bv);
				cuentaBotones++;
			}
		}
	}

	/**
	 * Reaching the minimum picks the winning frames, sound and text; falling short picks the
	 * losing set. Both show the medal and fade in the layer. A background thread posts one frame
	 * every 66 ms, 41 frames or about 2.7 s, then PausaTask waits 500 ms and opens the result.
	 */
	private void mostrarAnimacionFinJuego() {
		cancionFinalizada = true;
		if (puntosTotales >= cancion.getPuntuacionMinima()) {
			tvSuperado.setText(getResources().getString(R.string.superado));
			mostrarMedalla();
			app.reproducirEfecto(R.raw.pulpito_fin_juego);
			mostrarOcultarCapaTransparencia(true, 700);
			llFinJuego.setVisibility(View.VISIBLE);
			threadPulpito = new Thread() {
				@Override
				public void run() {
					// Steps 41 and 42 both reach the else branch, so PausaTask can run twice;
					// mostrarResultado only shows the result once, through resultadoAbierto.
					// Each posted frame keeps its own step, whenever the UI thread runs it.
					while (posThreadPulpito <= 42) {
						try {
							final int fotograma = posThreadPulpito;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (fotograma < 41) {
										ivAnimacionPulpito.setImageResource(listaImgPulpito[fotograma]);
									} else {
										new PausaTask(500).execute();
									}
									if (fotograma == 20) {
										animarTextoSuperado();
									}
								}
							});
							Thread.sleep(66);// Pausa entre fotogramas de la animación
							posThreadPulpito++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			threadPulpito.start();

		} else {
			mostrarMedalla();
			tvSuperado.setText(getResources().getString(R.string.no_superado));
			app.reproducirEfecto(R.raw.foca_fin_juego);
			mostrarOcultarCapaTransparencia(true, 700);
			llFinJuego.setVisibility(View.VISIBLE);
			// Same timing as the winning thread, without the text and star animation.
			threadFocaLose = new Thread() {
				@Override
				public void run() {
					while (posThreadFocaLose <= 42) {
						try {
							final int fotograma = posThreadFocaLose;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (fotograma < 41) {
										ivAnimacionPulpito.setImageResource(listaImgFocaLose[fotograma]);
									} else {
										new PausaTask(500).execute();
									}
								}
							});
							Thread.sleep(66);// Pausa entre fotogramas de la animación
							posThreadFocaLose++;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			threadFocaLose.start();
		}
	}
    /**
	 * Tarea asíncrona que descarga el guion de la canción, prepara los recursos
	 * y construye la vista del juego.
	*/
	class GenerarJuego extends AsyncTask<Void, Integer, View> {

		private Bundle bundle;

		/**
		 * listaJugadas is emptied here, on the calling thread, so setGuionCancion in
		 * doInBackground fills a fresh list; the bundle is passed on to reiniciarFragment.
		 */
		public GenerarJuego(Bundle bundle) {
			this.bundle = bundle;
			listaJugadas = new ArrayList<Jugada>();
		}

		/**
		 * Runs on the UI thread before the background work: it takes the JuegoHelper and refreshes
		 * the user and song that getGuion reads.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			juegoHelper = JuegoHelper.getInstance();
			inicializarRecursos();
		}

		/**
		 * background thread
		*/
		@Override
		protected View doInBackground(Void... args) {
			// Off the UI thread it inflates the layout once, publishes this fragment to
			// MenuFragmentActivity, reads the map, creates the player, loads the frames, scales
			// the bitmaps and parses the map. It returns null when there is no map or the JSON is
			// malformed, which onPostExecute treats as a load error. The static overlay bitmaps
			// are built before setGuionCancion because crearTap attaches them.
			View view = null;
			if (child == null) {
				child = activity.getLayoutInflater().inflate(R.layout.activity_juego, null);
			}
			MenuFragmentActivity.setJuegoFragment(JuegoFragment.this);

			if (getGuion() != null) {
				try {
					jsonMovimientosCancion = new JSONObject(getGuion());
				} catch (JSONException e) {
					e.printStackTrace();
					setGuionCancion(null);
					return view;
				}

				crearMediaPlayer(Uri.parse(cancion.getEnlace()));

				inicializarListasImgAnimaciones();

				imageSize = app.getTamanoImagenExtra();
				bmSumaPuntos = Bitmap.createScaledBitmap
						(BitmapFactory.decodeResource(activity.getResources(), R.drawable.hex_plus), (int) imageSize, (int) imageSize, true);
				bmRestaPuntos = Bitmap.createScaledBitmap
						(BitmapFactory.decodeResource(activity.getResources(), R.drawable.hex_minus), (int) imageSize, (int) imageSize, true);
				bmMoneda = Bitmap.createScaledBitmap
						(BitmapFactory.decodeResource(activity.getResources(), R.drawable.hex_money), (int) imageSize, (int) imageSize, true);

				// The minimum-score marker is drawn 10 dp square.
				float tamanoMarcaPuntuacionMinima = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				        10,
				        activity.getResources().getDisplayMetrics());

				bmMarcaPuntuacionMinima = Bitmap.createScaledBitmap(
				        BitmapFactory.decodeResource(activity.getResources(), R.drawable.contador_barra_vertical_negro),
				        (int) tamanoMarcaPuntuacionMinima,
				        (int) tamanoMarcaPuntuacionMinima,
				        true);

				// Buttons are scaled to 55 dp square.
				float tamanoBoton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, activity.getResources().getDisplayMetrics());
				distanciaCambioBoton = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());

				buttonFila1 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(activity.getResources(), R.drawable.button_green_copy), (int) tamanoBoton, (int) tamanoBoton, true);
				buttonFila2 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(activity.getResources(), R.drawable.button_blue), (int) tamanoBoton, (int) tamanoBoton, true);
				buttonFila3 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(activity.getResources(), R.drawable.button_orange), (int) tamanoBoton, (int) tamanoBoton, true);

				setGuionCancion(jsonMovimientosCancion);
				view = child;
			}
			return view;
		}

		/**
		 * after completing background task
		* */
		@Override
		protected void onPostExecute(View child) {
			// If the activity is finishing or destroyed, only the error is shown; a null view also
			// clears the back stack. Otherwise it binds the views and loads the background and
			// cover: a network background at 300×550 and the cover at 150×150, cropped to a
			// circle. It then fills the arc to the maximum, sets up the countdown ring (max 3500,
			// shown in units of 1000, inverted) and puts the fragment on screen, directly or
			// through the ranking fragment's exit animation.
			super.onPostExecute(child);

			if(!app.estaFinalizandoActivityODestruida()) {
				if (child == null) {
					menuFragmentActivity.vaciarBackStack();
					mostrarErrorCargandoJuego();
					return;
				}

				draw = ContextCompat.getDrawable(activity, R.drawable.progress_cancion);
				progressBar = (ProgressBar) child.findViewById(R.id.progressBar);
				progressBar.setProgressDrawable(draw);
				popUpPuntos = (RelativeLayout) child.findViewById(R.id.popUpPuntos);
				popUpPuntos.setOnClickListener(JuegoFragment.this);
				llFinJuego = (LinearLayout) child.findViewById(R.id.llFinJuego);
				llBotones = (LinearLayout) child.findViewById(R.id.llBotones);
				llCabeceraJuego = (LinearLayout) child.findViewById(R.id.llCabeceraJuego);
				llCabeceraJuego.setVisibility(View.GONE);
				llAsistenteTutorial = (LinearLayout) child.findViewById(R.id.llAsistenteTutorial);
				inicializarBotonesJuego();
				tvContador = (TextView) child.findViewById(R.id.tvContador);
				circularProgressbarPuntos = (ArcProgress) child.findViewById(R.id.circularProgressbarPuntos);
				circularProgressbarPuntos.setPuntuacionMinima(cancion.getPuntuacionMinima());
				circularProgressbarPuntos.setMarcaPuntuacionMinimaVisible(true);
				circularProgressbarPuntos.setImagenMarcaPuntuacionMinima(bmMarcaPuntuacionMinima);

				flResultado = (FrameLayout) child.findViewById(R.id.flResultado);
				rlCapaTransparencia = (RelativeLayout) child.findViewById(R.id.rlCapaTransparencia);
				rlCapaTransparenciaCuentaAtras = (RelativeLayout) child.findViewById(R.id.rlCapaTransparenciaCuentaAtras);
				rlCapaTransparenciaBotonesJuego = (RelativeLayout) child.findViewById(R.id.rlCapaTransparenciaBotonesJuego);
				rlBotonesReiniciarPausarJuego = (RelativeLayout) child.findViewById(R.id.rlReiniciarBotonesJuego);
				rlBotonesReiniciarPausarJuego.setVisibility(View.GONE);
				ivPasoCorrectoTutorial = (ImageView) child.findViewById(R.id.ivPasoCorrectoTutorial);

				tvArtistaCabeceraJuego = (TextView) child.findViewById(R.id.tvArtistaCabeceraJuego);
				tvArtistaCabeceraJuego.setText(juegoActual.getCancion().getAlbum().getArtista().getNombre());
				tvCancionCabeceraJuego = (TextView) child.findViewById(R.id.tvCancionCabeceraJuego);
				tvCancionCabeceraJuego.setText(juegoActual.getCancion().getTitulo());
				tvTextoCuentaAtras = (TextView) child.findViewById(R.id.tvTextoCuentaAtras);
				tvSuperado = (TextView) child.findViewById(R.id.tvSuperado);
				tvPreguntaSiguientePasoTutorial = (TextView) child.findViewById(R.id.tvPreguntaSiguientePasoTutorial);
				tvNombreArtistaAnimacion = (TextView) child.findViewById(R.id.tvNombreArtistaAnimacion);
				tvNombreArtistaAnimacion.setText(juegoActual.getCancion().getAlbum().getArtista().getNombre());
				tvNombreCancionAnimacion = (TextView) child.findViewById(R.id.tvNombreCancionAnimacion);
				tvNombreCancionAnimacion.setText(juegoActual.getCancion().getTitulo());
				tvJuegoPausado = (TextView) child.findViewById(R.id.tvJuegoPausado);
				tvReanudarPausarJuego = (TextView) child.findViewById(R.id.tvReanudarPausarJuego);
				tvAsistenteTutorial = (TextView) child.findViewById(R.id.tvAsistenteTutorial);
				tvSiguientePasoTutorial = (TextView) child.findViewById(R.id.tvSiguientePasoTutorial);
				ivMedalla = (ImageView) child.findViewById(R.id.ivMedalla);
				ivAnimacionPulpito = (ImageView) child.findViewById(R.id.ivAnimacionPulpito);
				ivEstrellas = (ImageView) child.findViewById(R.id.ivEstrellas);
				ivFondoJuego = (ImageView) child.findViewById(R.id.ivFondoJuego);
				ivImgCabeceraJuego = (ImageView) child.findViewById(R.id.ivImgCabeceraJuego);


				lineaIndicadorPaso1 = (View) child.findViewById(R.id.lineaIndicadorPaso1);
				lineaIndicadorPaso2 = (View) child.findViewById(R.id.lineaIndicadorPaso2);
				lineaIndicadorPaso3 = (View) child.findViewById(R.id.lineaIndicadorPaso3);
				lineaIndicadorPaso4 = (View) child.findViewById(R.id.lineaIndicadorPaso4);
				lineaIndicadorPaso5 = (View) child.findViewById(R.id.lineaIndicadorPaso5);
				lineaIndicadorPaso6 = (View) child.findViewById(R.id.lineaIndicadorPaso6);

				indicadorPaso1 = (View) child.findViewById(R.id.indicadorPaso1);
				indicadorPaso2 = (View) child.findViewById(R.id.indicadorPaso2);
				indicadorPaso3 = (View) child.findViewById(R.id.indicadorPaso3);
				indicadorPaso4 = (View) child.findViewById(R.id.indicadorPaso4);
				indicadorPaso5 = (View) child.findViewById(R.id.indicadorPaso5);
				indicadorPaso6 = (View) child.findViewById(R.id.indicadorPaso6);
				indicadorPaso7 = (View) child.findViewById(R.id.indicadorPaso7);

				if (!esTutorial) {
					if (juegoActual.getPack().isFondoDeInternet()) {
						Glide.with(activity).load(juegoActual.getPack().getImagenFondoJuego())
								.diskCacheStrategy(DiskCacheStrategy.ALL).override(300, 550)
								.into(ivFondoJuego);
					} else {
						ivFondoJuego.setImageResource(activity.getResources().getIdentifier(
								juegoActual.getPack().getImagenFondoJuego(), "drawable", activity.getPackageName()));
					}
					Glide.with(activity)
							.load(juegoActual.getCancion().getAlbum().getCaratula())
							.override(150, 150)
							.transform(new CircleTransform(activity))
							.into(ivImgCabeceraJuego);
				} else {
					ivFondoJuego.setImageResource(R.drawable.desert_tutorial_fondo);
					Glide.with(activity).load(R.drawable.normal)
							.centerCrop()
							.transform(new CircleTransform(activity))
							.into(ivImgCabeceraJuego);
				}

				// The arc starts full at the song maximum; both calls return the same value
				// because the tap counts do not change in between.
				circularProgressbarPuntos.setMax(getTotalPuntosJuego());
				circularProgressbarPuntos.setProgress(getTotalPuntosJuego());

				circularProgressbarPuntos = (ArcProgress) child.findViewById(R.id.circularProgressbarPuntos);
				circularProgressbarCuentaAtras = (ArcProgress) child.findViewById(R.id.circularProgressbarCuentaAtras);
				circularProgressbarCuentaAtras.setProgressDivision(1000);
				circularProgressbarCuentaAtras.setMax(3500);

				circularProgressbarCuentaAtras.setProgressInvertido(true);

				if (rankingCancionesJugarFragment != null) {
					rankingCancionesJugarFragment.ocultarAnimado(child);
				} else {
					reiniciarFragment(child, bundle);
				}

				flBotonContinuarJugando = (FrameLayout) child.findViewById(R.id.flBotonContinuarJugando);
				llBotonesTutorial = (LinearLayout) child.findViewById(R.id.llBotonesTutorial);
				ibContinuarJugando = (ImageButton) child.findViewById(R.id.ibContinuarJugando);
				ibContinuarJugando.setOnClickListener(JuegoFragment.this);

				imbtnRepetirJuego = (ImageButton) child.findViewById(R.id.imbtnRepetirJuego);
				imbtnRepetirJuego.setOnClickListener(JuegoFragment.this);

				imbtnReanudarPausarJuego = (ImageButton) child.findViewById(R.id.imbtnReanudarPausarJuego);
				imbtnReanudarPausarJuego.setOnClickListener(JuegoFragment.this);

				imbtnReintentarPasoTutorial = (ImageButton) child.findViewById(R.id.imbtnReintentarPasoTutorial);
				imbtnReintentarPasoTutorial.setOnClickListener(JuegoFragment.this);

				imbtnSiguientePasoTutorial = (ImageButton) child.findViewById(R.id.imbtnSiguientePasoTutorial);
				imbtnSiguientePasoTutorial.setOnClickListener(JuegoFragment.this);

				// From Lollipop on, the pause button uses animated vector drawables; older devices
				// get static icons.
				if (Dispositivo.getApiVersion() >= Build.VERSION_CODES.LOLLIPOP) {
					avdPlayToPause = ContextCompat.getDrawable(activity, R.drawable.avd_play_to_pause_pop_initialized);
					avdPauseToPlay = ContextCompat.getDrawable(activity, R.drawable.avd_pause_to_play);
					imbtnReanudarPausarJuego.setImageDrawable(avdPauseToPlay);
				} else {
					avdPlayToPause = ContextCompat.getDrawable(activity, R.drawable.ic_play);
					avdPauseToPlay = ContextCompat.getDrawable(activity, R.drawable.ic_pause);
					imbtnReanudarPausarJuego.setImageDrawable(avdPlayToPause);
				}

				app.inicializarImageButtonFeedback(ibContinuarJugando, imbtnRepetirJuego, imbtnReanudarPausarJuego,
						imbtnReintentarPasoTutorial, imbtnSiguientePasoTutorial);
				app.setLoadingVisible(false);
			} else {
				mostrarErrorCargandoJuego();
			}
		}
	}

	/**
	 * Shows a connection error notice with no button and keeps the side menu disabled.
	 */
	private void mostrarErrorCargandoJuego() {
		Aviso aviso = new Aviso();
		aviso.setConBoton(false);
		aviso.setHabilitarMenuLateral(false);
		aviso.setIdImagen(R.drawable.noinernet);
		aviso.setTituloAviso(activity.getResources().getString(R.string.titulo_sin_conexion));
		aviso.setTextoAviso(activity.getResources().getString(R.string.imposible_conectar));
		menuFragmentActivity.mostrarAviso(aviso, false);
	}

	/**
	 * The tutorial reads tutorial.json from the assets. A game asks the song-map service: guests
	 * send only the song id, while signed-in users send their id, token and the song's map
	 * reference. It returns whatever HttpManager.conectar returns, and null on a malformed URL.
	 */
	private String getGuion() {
		if (!esTutorial) {
			HttpManager httpManager = new HttpManager(activity);
				try {
                    String parametros;
                    URL url;
                    if (usuario.esInvitado()) {
                        parametros = "idcancion=" + cancion.getId();
                        url = new URL("https://api.example/get/song/map/guest");
                    } else {
                        parametros = "idusuario="+usuario.getId()+"&"+
                        "token="+usuario.getToken()+"&"+
                        "song_map="+cancion.getUrlGuion();

                        url = new URL("https://api.example/get/song/map");
                    }
					return httpManager.conectar(url, parametros);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

		} else {
			return JSON.readFromAssets(activity, "tutorial.json").toString();
		}
		return null;
	}
   
    /**
     * fragmentLayout must be set before the replace, because onCreateView returns it. A game hides
     * the assistant, clears the end flag and starts the countdown. The tutorial prepares the
     * player, starts its loop clock and playback once prepared, shows the assistant, drains the
     * arc, shows the header, starts the Tutorial at its first step, hides the countdown UI and
     * after an id-2 countdown animates the first step.
     */
    public void reiniciarFragment(final View child, Bundle bundle) {
		fragmentLayout = child;
		menuFragmentActivity.reemplazarFragmentPrincipal(this, bundle, false);
		JuegoInterface.addJuegoListener(this);
		if (!esTutorial) {
			llAsistenteTutorial.setVisibility(View.GONE);
			movimientosTerminados = false;
			iniciarCancion();
		} else {
			try {
				mainMediaPlayer.prepare();
	            mainMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
						@Override
					    public void onPrepared(MediaPlayer mp) {
							startTimerTutorial();
							mainMediaPlayer.start();
					    }
					});
				mainMediaPlayer.setScreenOnWhilePlaying(true);
				llAsistenteTutorial.setVisibility(View.VISIBLE);
				restarPuntosAnimadosCuentaAtrasHastaCero();
				animarCabecera();
				tutorial = new Tutorial(activity);
				if (tutorial.getPaso() != null) {
					tvAsistenteTutorial.setText(tutorial.getPaso().getMensaje());
				}
				ocultarCuentaAtras();
				CuentaAtrasTask cuentaAtrasTutorial = new CuentaAtrasTask(2, 3500);
				cuentaAtrasTutorial.setActualizaCuentaListener(this);
				cuentaAtrasTutorial.execute();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
	}

	/**
	 * Used only by the tutorial: it hides every countdown and pause layer at once. The zero-length
	 * fades set alpha 0, and the game start in the countdown fade's end listener is skipped
	 * because esTutorial is true.
	 */
	private void ocultarCuentaAtras() {
		tvTextoCuentaAtras.setVisibility(View.GONE);
		rlCapaTransparenciaCuentaAtras.setVisibility(View.GONE);
		rlCapaTransparencia.setVisibility(View.GONE);
		rlCapaTransparenciaBotonesJuego.setVisibility(View.GONE);
		ocultarCapaCuentaAtrasAnimada(0);
		ocultarProgresoCuentaAtras();
		ocultarCapaJuegoPausadoAnimada(0);
		ocultarCapaAnimada(0);
		ocultarTextoReanudarJuego();
		mostrarOcultarCapaTransparencia(false, 0);
	}

	/**
	 * Entry point: it must run with the host activity and a bundle holding the same keys as the
	 * arguments before the fragment is shown. The task is created only on the first call.
	 */
	public void generarJuego(Activity activity, Bundle bundle) {
		this.activity = activity;
		if (bundle != null) {
			juegoActual = (Juego) bundle.getSerializable("juego_actual");
			esEasterEgg = bundle.getBoolean("es_easter_egg");
			esTutorial = bundle.getBoolean("es_tutorial");
		}

		if (generarJuegoTask == null) {
			generarJuegoTask = new GenerarJuego(bundle);
		}

		generarJuegoTask.execute();
	}

    private void inicializarListasImgAnimaciones() {
		inicializarListaImgPulpito();
		inicializarListaImgFocaLose();
		inicializarListaImgCombo();
		inicializarListaImgExplosionBien();
		inicializarListaImgExplosionMal();
		inicializarListaImgMoneda();
	}

	/**
	 * Resolves the frame ids "win_0" to "win_40" by name and resets the frame position; nothing is
	 * reloaded when the frames are already there.
	 */
	private void inicializarListaImgPulpito() {
		if (listaImgPulpito == null || listaImgPulpito.length <= 0) {
			listaImgPulpito = new int[41];
			for (int pos = 0; pos < 41; pos++) {
				listaImgPulpito[pos] = activity.getResources().getIdentifier("win_"+pos, "drawable", activity.getPackageName());
			}
			posThreadPulpito = 0;
		}
	}

	/**
	 * Same as the winning frames, for "foca_lose_0" to "foca_lose_40".
	 */
	private void inicializarListaImgFocaLose() {
		if (listaImgFocaLose == null || listaImgFocaLose.length <= 0) {
			listaImgFocaLose = new int[41];
			for (int pos = 0; pos < 41; pos++) {
				listaImgFocaLose[pos] = activity.getResources().getIdentifier("foca_lose_"+pos, "drawable", activity.getPackageName());
			}
			posThreadFocaLose = 0;
		}
	}
    
    /**
     * Resolves 31 combo frame ids, which comprobarCombo passes to mostrarComboCompletado.
     */
    private void inicializarListaImgCombo() {
        if (listaImgCombo == null || listaImgCombo.length <= 0) {
            listaImgCombo = new int[31];
            for (int pos = 0; pos < 31; pos++) {
                listaImgCombo[pos] = activity.getResources().getIdentifier("combo_"+pos, "drawable", activity.getPackageName());
            }
        }
    }

	/**
	 * Decodes 15 frames named "explosion_1" to "explosion_15" (numbered from one) and scales them
	 * square to the application's size.
	 */
	private void inicializarListaImgExplosionBien() {
		if (listaImgExplosionBien == null || listaImgExplosionBien.length <= 0) {
			listaImgExplosionBien = new Bitmap[15];

			for (int i=0; i<listaImgExplosionBien.length; i++) {
				listaImgExplosionBien[i] = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								activity.getResources().getIdentifier(
										"explosion_"+(i+1), "drawable", activity.getPackageName())
						), (int)app.getTamanoImagenExplosionBien(), (int)app.getTamanoImagenExplosionBien(), true);
			}
		}
	}

	/**
	 * Decodes "explosion_mal_0" to "explosion_mal_14" (numbered from zero), scaled square.
	 */
	private void inicializarListaImgExplosionMal() {
		if (listaImgExplosionMal == null || listaImgExplosionMal.length <= 0) {
			listaImgExplosionMal = new Bitmap[15];

			for (int i=0; i<listaImgExplosionMal.length; i++) {
				listaImgExplosionMal[i] = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								activity.getResources().getIdentifier(
										"explosion_mal_"+i, "drawable", activity.getPackageName())
						), (int)app.getTamanoImagenExplosionMal(), (int)app.getTamanoImagenExplosionMal(), true);
			}
		}
	}

	/**
	 * Decodes 25 coin frames, "moneda_animacion_0" to "moneda_animacion_24", scaled square.
	 */
	private void inicializarListaImgMoneda() {
		if (listaImgAnimacionMoneda == null || listaImgAnimacionMoneda.length <= 0) {
			listaImgAnimacionMoneda = new Bitmap[25];

			for (int i=0; i<listaImgAnimacionMoneda.length; i++) {
				listaImgAnimacionMoneda[i] = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								activity.getResources().getIdentifier(
										"moneda_animacion_"+i, "drawable", activity.getPackageName())
						), (int)app.getTamanoImagenAnimacionMoneda(), (int)app.getTamanoImagenAnimacionMoneda(), true);
			}
		}
	}

	/**
	 * Waits tiempoPausa ms off the UI thread, then opens the result on it; used after the end
	 * animations and when resuming a song that had already ended. An interrupt only cuts the wait
	 * short.
	 */
	class PausaTask extends AsyncTask<Void, Void, Void> {

		private long tiempoPausa;

		public PausaTask(long tiempoPausa) {
			this.tiempoPausa = tiempoPausa;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				Thread.sleep(tiempoPausa);
			} catch (InterruptedException e) {
				//do nothing
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			mostrarResultado();
		}
	}

    /**
     * Expects MIDIFile.Track: event 1 of track 0 holds SetTempo, and the events of track 1 hold
     * NoteOn or NoteOff with Absolute ticks and a _Note. Times are converted to ms, each NoteOn is
     * paired with a NoteOff, the specials are placed at random and the taps are counted for the
     * maximum score. A JSON error is printed and skips the remaining steps.
     */
    public void setGuionCancion(JSONObject jsonGuion) {

        jsonMovimientosCancion = jsonGuion;
        try {
			ArrayList<Pair<Long, JSONObject>> listaNoteOn = new ArrayList<>();
			ArrayList<Pair<Long, JSONObject>> listaNoteOff = new ArrayList<>();
			if (jsonMovimientosCancion != null) {
				JSONArray jsonArrayTrack = jsonMovimientosCancion.getJSONObject("MIDIFile").getJSONArray("Track");

				JSONObject jsonObjectSongEvent  =  jsonArrayTrack.getJSONObject(0);
				JSONObject jsonObjectTempoEvent = jsonObjectSongEvent.getJSONArray("Event").getJSONObject(1);

				// SetTempo gives microseconds per beat, so 500000 gives 120 bpm.
				int tempo = jsonObjectTempoEvent.getJSONObject("SetTempo").getInt("_Value");
				float bpm = calcularBPM(tempo);

				JSONObject jsonObjectMovsEvent = jsonArrayTrack.getJSONObject(1);
				jsonArrayMovsEvent = jsonObjectMovsEvent.getJSONArray("Event");
				for (int i=0; i<jsonArrayMovsEvent.length(); i++) {
					JSONObject jsonObjectMovEvent = jsonArrayMovsEvent.getJSONObject(i);

					if (jsonObjectMovEvent.has("NoteOn")) {
						int movTempo = jsonObjectMovEvent.getInt("Absolute");

						long msInicio = getMsPorTempo(bpm, movTempo);
						JSONObject jsonNote = jsonObjectMovEvent.getJSONObject("NoteOn");
						Pair<Long, JSONObject> movNoteOn = new Pair<>(msInicio, jsonNote);
						listaNoteOn.add(movNoteOn);
					} else if (jsonObjectMovEvent.has("NoteOff")) {
						int movTempo = jsonObjectMovEvent.getInt("Absolute");

						long msFin = getMsPorTempo(bpm, movTempo);
						JSONObject jsonNote = jsonObjectMovEvent.getJSONObject("NoteOff");
						Pair<Long, JSONObject> movNoteOff = new Pair<>(msFin, jsonNote);
						listaNoteOff.add(movNoteOff);
					}
				}

				int indexNoteOn = 0;
				// The first pair starts at (-1, -1), so a first note that starts at 0 ms opens its own
				// Jugada.
				Pair<Long, Long> ultimoParInicioFin = new Pair<>((long) -1, (long) -1);
				// Empareja cada NoteOn con su NoteOff; las notas con el mismo inicio se agrupan en una jugada
				while (listaNoteOn.size() > 0) {
					Jugada jugada = new Jugada();
					ArrayList<Tap> listaTaps = new ArrayList<>();
					// For example, take NoteOn A@0 and B@0 with NoteOff A@480 and B@480 ms. A
					// pairs with the first NoteOff of the same _Note, (0,480), and opens a new
					// Jugada. B's pair also starts at 0, matching the previous pair, so B becomes
					// a second tap of the Jugada that starts at 0. Used NoteOffs are removed, so a
					// repeated note pairs with its next NoteOff; only the immediately preceding
					// pair's start is compared.
					int noteOn = listaNoteOn.get(indexNoteOn).second.getInt("_Note");
					for (int j=0; j<listaNoteOff.size(); j++) {
						int noteOff = listaNoteOff.get(j).second.getInt("_Note");
						if (noteOn == noteOff) {
							Pair<Long, Long> parInicioFin = new Pair<>(listaNoteOn.get(indexNoteOn).first, listaNoteOff.get(j).first);
							if (ultimoParInicioFin.first.longValue() == parInicioFin.first.longValue()) {
								for (int k=0; k<listaJugadas.size(); k++) {
									if (listaJugadas.get(k).getInicio() == ultimoParInicioFin.first.longValue()) {
										listaJugadas.get(k).getListaTaps().add(
												crearTap(parInicioFin.first,
														parInicioFin.second,
														listaNoteOn.get(indexNoteOn).second.getString("_Note"))
										);
									}
								}
							} else {
								// A Jugada's end is its first tap's end; taps grouped into it
								// later keep their own end times.
								jugada.setInicio(parInicioFin.first);
								jugada.setFin(parInicioFin.second);
								listaTaps.add(
										crearTap(parInicioFin.first,
												parInicioFin.second,
												listaNoteOn.get(indexNoteOn).second.getString("_Note"))
								);
								jugada.setListaTaps(listaTaps);
								listaJugadas.add(jugada);
							}
							ultimoParInicioFin = parInicioFin;
							listaNoteOff.remove(j);
							break;
						}
					}
					// A NoteOn with no matching NoteOff is dropped too, so the loop ends.
					listaNoteOn.remove(indexNoteOn);
					indexNoteOn = 0;
				}
			}

			// Specials are placed before counting, so the counts use the final types: lit and
			// extra taps count toward normal points, lit, extra and trap taps toward combos, and
			// coins toward neither.
			rellenarDatosExtraJugadas();

			for (Jugada jugada : listaJugadas) {
				for (Tap tap : jugada.getListaTaps()) {
					tapsTotales++;
					switch (tap.getTipoCasilla()) {
						case Tap.ILUMINADO:
							numeroCasillasIluminadas++;
							tapsTotalesCombo++;
							break;
						case Tap.SUMA:
							numeroCasillasSuma++;
							tapsTotalesCombo++;
							break;
						case Tap.RESTA:
							tapsTotalesCombo++;
							break;
						default:
							break;
					}
				}
			}
		} catch (JSONException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Turns every coin, trap and extra back into a lit tap without an overlay, so
     * rellenarDatosExtraJugadas can place them again.
     */
    private void vaciarDatosExtraJugadas() {
    	for (Jugada jugada : listaJugadas) {
    		for (Tap tap : jugada.getListaTaps()) {
    			if (tap.getTipoCasilla() == Tap.MONEDA || tap.getTipoCasilla() == Tap.RESTA || tap.getTipoCasilla() == Tap.SUMA) {
    				tap.setTipoCasilla(Tap.ILUMINADO);
    				tap.setImagenExtra(null);
    			}
    		}
    	}
    }

    /**
     * maxJugadas is the last index. Coins are placed first, then traps, then extras; each pass
     * converts only lit taps, so a later pass never overwrites an earlier one.
     */
    private void rellenarDatosExtraJugadas() {
    	int numMonedas = cancion.getNumeroMonedas();
    	int numTrampas = cancion.getNumeroTrampas();
		int numCaritasExtra = cancion.getNumeroCaritasExtra();

		int maxJugadas = listaJugadas.size() - 1;
		rellenarMonedas(numMonedas, maxJugadas);
		rellenarTrampas(numTrampas, maxJugadas);
		rellenarCaritasExtra(numCaritasExtra, maxJugadas);
	}

	/**
	 * Picks a random Jugada from 0 to maxJugadas inclusive (maxJugadas 9 gives nextInt(10), so
	 * 0–9) and a random tap in it. A lit tap becomes a coin; any other type steps i back and draws
	 * again, so exactly numMonedas lit taps are converted.
	 */
	private void rellenarMonedas(int numMonedas, int maxJugadas) {
		for (int i = 0; i < numMonedas; i++) {
			Random rand = new Random();
			int posicion = rand.nextInt((maxJugadas - 0) + 1) + 0;
			Jugada jugada = listaJugadas.get(posicion);
			int posicionTap = rand.nextInt((jugada.getListaTaps().size() - 0)) + 0;
			Tap tap = jugada.getListaTaps().get(posicionTap);
			if (tap.getTipoCasilla() == Tap.ILUMINADO) {
				tap.setTipoCasilla(Tap.MONEDA);
				tap.setImagenExtra(bmMoneda);
			} else {
				i--;
			}
		}
	}

	/**
	 * Same draw as rellenarMonedas, turning numTrampas lit taps into 50-point traps.
	 */
	private void rellenarTrampas(int numTrampas, int maxJugadas) {
		for (int i = 0; i < numTrampas; i++) {
			Random rand = new Random();
			int posicion = rand.nextInt((maxJugadas - 0) + 1) + 0;
			Jugada jugada = listaJugadas.get(posicion);
			int posicionTap = rand.nextInt((jugada.getListaTaps().size() - 0)) + 0;
			Tap tap = jugada.getListaTaps().get(posicionTap);
			if (tap.getTipoCasilla() == Tap.ILUMINADO) {
				tap.setTipoCasilla(Tap.RESTA);
				tap.setImagenExtra(bmRestaPuntos);
			} else {
				i--;
			}
		}
	}

	/**
	 * Same draw again, turning numCaritasExtra lit taps into extras worth 10 or 20.
	 */
	private void rellenarCaritasExtra(int numCaritasExtra, int maxJugadas) {
		for (int i = 0; i < numCaritasExtra; i++) {
			Random rand = new Random();
			int posicion = rand.nextInt((maxJugadas - 0) + 1) + 0;
			Jugada jugada = listaJugadas.get(posicion);
			int posicionTap = rand.nextInt((jugada.getListaTaps().size() - 0)) + 0;
			Tap tap = jugada.getListaTaps().get(posicionTap);
			if (tap.getTipoCasilla() == Tap.ILUMINADO) {
				tap.setTipoCasilla(Tap.SUMA);
				tap.setImagenExtra(bmSumaPuntos);
			} else {
				i--;
			}
		}
	}

	/**
	 * 60,000,000 µs per minute divided by µs per beat: 500000 gives 120 and 400000 gives 150.
	 */
	public float calcularBPM(int tempo) {
        // tempo en microsegundos por negra
        return 60000000 / (float)tempo;
    }

    /**
     * Called from onPause: it marks the game paused, copies the clock, step, flags and scores into
     * juegoActual, hands the lists and buttons to JuegoHelper, stops the timer and stores
     * juegoActual in the application. recuperarEstadoJuego reads the same fields back, so a field
     * saved here needs its counterpart there.
     */
    private void guardarEstadoJuego() {
		juegoActual.setPausado(true);
		juegoActual.setTiempoCancion(timeInMillis);
		juegoActual.setPasoCancion(pasoCancion);
		juegoActual.setCancionFinalizada(cancionFinalizada);
		juegoActual.setJuegoFinalizado(juegoFinalizado);
		juegoHelper.setListaMovsRealizados(listaMovsRealizados);
		juegoHelper.setListaMovsTiempos(listaJugadas);
		juegoActual.setPuntosJuego(puntosNormales);
		juegoActual.setPuntosCombo(puntosCombo);
		juegoActual.setPuntosTotales(puntosTotales);
		juegoActual.setContadorCombo(contadorCombo);
		juegoActual.setNumCombos(numCombos);
		if (timerMillis != null) {
			timerMillis.cancel();
			timerMillis.purge();
		}

		app.guardarEstadoJuego(juegoActual);
		juegoHelper.setListaIdsBotones(listaIdsBotones);
	}

	private void ocultarTextoReanudarJuego() {
		tvTextoCuentaAtras.setVisibility(View.GONE);
	}

	private void ocultarProgresoCuentaAtras() {
		circularProgressbarCuentaAtras.setVisibility(View.GONE);
	}

	/**
	 * Acts only when the application holds a saved game. A song that had ended hides the countdown
	 * UI and shows the result after 500 ms. Otherwise it restores the clock, step, lists and
	 * scores, creates a new player, sets the arc and the ring at "3" and shows the continue
	 * button; play resumes only when the player taps it. inicializarBotonesJuego then replaces the
	 * button map taken from JuegoHelper.
	 */
	private void recuperarEstadoJuego() {
		if (app.recuperarEstadoJuego() != null) {
			rlCapaTransparenciaBotonesJuego.setVisibility(View.GONE);
			juegoActual = app.recuperarEstadoJuego();

			cancionFinalizada = juegoActual.isCancionFinalizada();
			if (cancionFinalizada) {
				ocultarTextoReanudarJuego();
				ocultarProgresoCuentaAtras();
				reanudarJuego = false;
				resultadoAbierto = false;
				juegoFinalizado = true;
				new JuegoFragment.PausaTask(500).execute();
			} else {
				JuegoInterface.addJuegoListener(this);
				juegoActual.setPausado(false);
				juegoHelper = JuegoHelper.getInstance();
				listaIdsBotones = juegoHelper.getListaIdsBotones();

				reanudarJuego = true;
				mostrarTextoOBotonReanudarJuego();
				juegoActual = app.recuperarEstadoJuego();
				timeInMillis = juegoActual.getTiempoCancion();
				pasoCancion = juegoActual.getPasoCancion();
				juegoFinalizado = juegoActual.isJuegoFinalizado();
				listaJugadas = juegoHelper.getListaMovsTiempos();
				listaMovsRealizados = juegoHelper.getListaMovsRealizados();
				puntosTotales = juegoActual.getPuntosTotales();
				puntosNormales = juegoActual.getPuntosJuego();
				puntosCombo = juegoActual.getPuntosCombo();
				contadorCombo = juegoActual.getContadorCombo();
				numCombos = juegoActual.getNumCombos();
				crearMediaPlayer(Uri.parse(juegoActual.getCancion().getEnlace()));
				circularProgressbarPuntos.setProgress(puntosTotales);
				circularProgressbarCuentaAtras.setProgress(0);
				circularProgressbarCuentaAtras.setProgressText("3");
				inicializarBotonesJuego();
				inicializarRecursos();
			}
		}
	}

	/**
	 * Puts the icon back in its pause state if needed and runs the countdown with a prepare for
	 * the new player; cuentaAtrasJuego seeks to the saved time because reanudarJuego is still
	 * true.
	 */
	public void recuperarJuegoUsuarioOk() {
		if (!botonReanudarPausarEnPausa) {
			animarPlayToPause();
		}
		rlCapaTransparenciaCuentaAtras.setVisibility(View.VISIBLE);
		startCuentaAtras(false, false);
	}

	@Override
	public void backButtonPressed() {
		liberarRecursos();
	}

	/**
	 * Slides the header down only when reiniciarElementos is set, so an unpause leaves it as it
	 * is.
	 */
	private void animarCabecera() {
		if (reiniciarElementos) {
			llCabeceraJuego.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
			animation.setDuration(500);
			llCabeceraJuego.startAnimation(animation);
		}
	}

	/**
	 * Slides in the restart and pause buttons under the same reiniciarElementos rule.
	 */
	private void animarBotonesReiniciarPausarJuego() {
		if (reiniciarElementos) {
			rlBotonesReiniciarPausarJuego.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_top_);
			animation.setDuration(500);
			rlBotonesReiniciarPausarJuego.startAnimation(animation);
		}
	}

	/**
	 * A 300 ms slide-out whose end listener hides the header and goes on to the end animation, or
	 * straight to the result for an easter egg; the end of the round hangs on this listener.
	 */
	private void animarCabeceraSalir() {
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up_cabecera);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				llCabeceraJuego.setVisibility(View.GONE);
				if (!esEasterEgg) {
					mostrarAnimacionFinJuego();
				} else {
					mostrarResultado();
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
		animation.setDuration(300);
		llCabeceraJuego.startAnimation(animation);
	}

	/**
	 * Slides the restart and pause buttons out in 300 ms and sets them GONE when the slide ends.
	 */
	private void animarBotonesReiniciarPausarJuegoSalir() {
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				rlBotonesReiniciarPausarJuego.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
		animation.setDuration(300);
		rlBotonesReiniciarPausarJuego.startAnimation(animation);
	}

	/**
	 * Anima la barra de puntos desde la puntuacion minima hasta cero y,
	 * al terminar, pone los puntos a cero.
	 */
	public void restarPuntosAnimadosCuentaAtrasHastaCero(){
		ValueAnimator puntosAnimation =
				ValueAnimator.ofObject(new IntEvaluator(),
						cancion.getPuntuacionMinima(),
						0);
		puntosAnimation.setDuration(250);

		puntosAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				circularProgressbarPuntos.setProgress((int)animator.getAnimatedValue());
			}
		});
		puntosAnimation.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				puntosTotales = 0;
				puntosNormales = 0;
				puntosCombo = 0;
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		puntosAnimation.start();
		// ultimaPuntuacion takes puntosTotales at call time, before the end listener zeroes the
		// totals 250 ms later.
		ultimaPuntuacion = puntosTotales;
	}

	/**
	 * Anima la barra de puntos desde el total posible del juego hasta la
	 * puntuacion minima.
	 */
	public void restarPuntosAnimadosCuentaAtrasHastaPuntuacionMinima(){

		ValueAnimator puntosAnimationMinimos =
				ValueAnimator.ofObject(new IntEvaluator(),
						getTotalPuntosJuego(),
						cancion.getPuntuacionMinima());
		puntosAnimationMinimos.setDuration(250);

		puntosAnimationMinimos.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				circularProgressbarPuntos.setProgress((int)animator.getAnimatedValue());
			}
		});
		puntosAnimationMinimos.start();
	}

	/**
	 * Fills the countdown ring from 0 to 3500 over 3500 ms, the same span given to the countdown
	 * task.
	 */
	public void animarCuentaAtras(){
		ValueAnimator puntosAnimation =
				ValueAnimator.ofObject(new IntEvaluator(),
						0,
						3500);
		puntosAnimation.setDuration(3500);

		puntosAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				circularProgressbarCuentaAtras.setProgress((int)animator.getAnimatedValue());
			}
		});
		puntosAnimation.start();
	}

	public void setRankingCancionesJugarFragment(RankingCancionesJugarFragment rankingCancionesJugarFragment) {
		this.rankingCancionesJugarFragment = rankingCancionesJugarFragment;
	}

	/**
	 * For a game, the end of this fade is where play begins: it hides the layer, starts the music
	 * and the 10 ms clock and clears the pause. In the tutorial the end listener does nothing.
	 */
	private void ocultarCapaCuentaAtrasAnimada(int tiempo) {
		ValueAnimator colorCapaAnimacion =
				ValueAnimator.ofObject(new IntEvaluator(),
						125,
						0);
		colorCapaAnimacion.setDuration(tiempo);

		colorCapaAnimacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				rlCapaTransparenciaCuentaAtras.getBackground().setAlpha((int) animator.getAnimatedValue());
			}
		});

		colorCapaAnimacion.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if(!esTutorial){
					rlCapaTransparenciaCuentaAtras.setVisibility(View.GONE);
					iniciarCancion(true);
					startTimerMillisCounter();
					juegoActual.setPausado(false);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		colorCapaAnimacion.start();

	}

    /**
     * Bursts 100 star particles from ivEstrellas inside rlContenedorJuego; each lives 2000 ms and
     * fades at the end.
     */
    private void animarEstrellas() {
    	if (ivEstrellas != null) {
    		new ParticleSystem(activity, 100, R.drawable.star_pink, 2000, R.id.rlContenedorJuego)
			    .setSpeedRange(0.2f, 0.5f)
			    .setScaleRange(0.1f, 1.0f)
			    .setFadeOut(20)
			    .oneShot(ivEstrellas, 100);
    	}
    }
    
    /**
     * Shrinks the result text from size 40 to 0 in 100 ms, then bursts the stars; the winning
     * animation calls it at frame 20.
     */
    public void animarTextoSuperado() {
    	ValueAnimator textoSuperado =
				ValueAnimator.ofFloat(40,
						0.0f);
    	textoSuperado.setDuration(100);

    	textoSuperado.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				tvSuperado.setTextSize(((float) animator.getAnimatedValue()));
			}
		});
    	
    	textoSuperado.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				animarEstrellas();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
    	
    	textoSuperado.start();
    }

    public boolean esEasterEgg() {
		return esEasterEgg;
	}

	/**
	 * The user's rank for this score picks the image: ranks 1, 2 and 3 each have a passed and a
	 * not-passed drawable, and other ranks get the default emblem. With an empty ranking any
	 * positive score is treated as rank 1 and zero gets the emblem; a null ranking leaves the
	 * image unchanged.
	 */
	private void mostrarMedalla() {

		if (juegoActual.getClasificacion() != null) {
			if (juegoActual.getClasificacion().size() > 0) {
				switch (juegoActual.getClasificacion().getPosicionUsuario(usuario.getId(), puntosTotales)) {

					case 1:
						if (cancionSuperada()) {
							ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_gold_mobil_tap_resultado_congratulations));
						} else {
							ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_gold_mobil_no_superado));
						}
						break;
					case 2:
						if (cancionSuperada()) {
							ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_silver_mobil_tap_resultado_congratulations));
						} else {
							ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_silver_mobil_no_superado));
						}
						break;
					case 3:
						if (cancionSuperada()) {
							ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bronze_mobil_tap_resultado_congratulations));
						} else {
							ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_bronze_mobil_no_superado));
						}
						break;
					default:
						ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.emblema_nivel1));
						break;
				}
			} else if (puntosTotales > 0){
				if (cancionSuperada()) {
					ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_gold_mobil_tap_resultado_congratulations));
				} else {
					ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_gold_mobil_no_superado));
				}
			} else {
				ivMedalla.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.emblema_nivel1));
			}
		}
	}

	/**
	 * Passed means a total at or above the song's minimum, the same test mostrarAnimacionFinJuego
	 * uses.
	 */
	private boolean cancionSuperada() {
		return puntosTotales >= juegoActual.getCancion().getPuntuacionMinima();
	}

}
