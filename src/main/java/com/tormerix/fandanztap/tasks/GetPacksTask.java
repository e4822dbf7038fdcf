/*
 * Downloads the pack catalogue on a background thread, turns it into category, pack and song model
 * objects, stores them in the application, and then decides which screen to show. The constructor
 * reads the session user, picks the guest or the regular endpoint, and keeps the application
 * object. onPreExecute registers the task with the application. doInBackground posts the user id
 * and token, then parses the reply into app.setCategorias before returning the raw text.
 * onPostExecute reports the task as finished, then on success opens MenuFragmentActivity and/or
 * closes the login screen, or shows the server's error. Every image name goes through a helper
 * that prefers a bundled drawable over a server URL.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.activities.LoginActivity;
import com.tormerix.fandanztap.activities.MenuFragmentActivity;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Album;
import com.tormerix.fandanztap.model.Artista;
import com.tormerix.fandanztap.model.Cancion;
import com.tormerix.fandanztap.model.Canciones;
import com.tormerix.fandanztap.model.Categoria;
import com.tormerix.fandanztap.model.Categorias;
import com.tormerix.fandanztap.model.Genero;
import com.tormerix.fandanztap.model.Pack;
import com.tormerix.fandanztap.model.Packs;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.logros.Logro;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea asincrona (en segundo plano) que obtiene la información de los packs.
 * 
 * Se guarda esta información en Application.
 */
public class GetPacksTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = GetPacksTask.class.getSimpleName();
	
	/**
	 * Jackson reader used only to re-read the reply tree when pulling out the categorias array.
	 */
	private ObjectMapper mapper;
	/**
	 * Set once in the constructor from the user's guest status; it stays null if the URL cannot be
	 * built.
	 */
	private URL urlConexion;
	private Activity activity;
	private HttpManager httpManager;
	private FandanzTapApplication app;
	
	/**
	 * Captured at construction, so both the request and the guest check in onPostExecute use this
	 * user even if the session changes meanwhile.
	 */
	private Usuario usuario;

	public GetPacksTask(Activity activity) {
		super();
		// The session must already hold a user, because the next lines dereference it.
		this.usuario = SesionHelper.getInstance().getUsuario();
		this.activity = activity;

		try {
			if (usuario.esInvitado()) {
				urlConexion = new URL("https://juego.example/get/packs/guest");
			} else {
				urlConexion = new URL("https://juego.example/get/packs");
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		httpManager = new HttpManager(activity);
		mapper = new ObjectMapper();
		app = (FandanzTapApplication) activity.getApplication();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Paired with app.asyncTaskFinalizado in onPostExecute, so the application can track tasks
		// in progress.
		app.nuevoAsyncTaskEnCurso(this);
	}

	@Override
	protected String doInBackground(Void... params) {		
		// Parsing happens here on the background thread, so the categories are stored before
		// onPostExecute runs. Parse errors are caught inside, so the raw reply is still returned
		// for the UI step.
		String s = getPacksInfo();
		parsearRespuesta(s);
		return s;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Reported before the reply is inspected, so it happens for null and failed replies as
		// well.
		app.asyncTaskFinalizado(this, result);
		
		// An empty, null or "null" reply skips all UI handling, with no message shown.
		if (result != null && !result.equals("") && !result.equals("null")) {
			try {
				JSONObject jsonRespuesta = new JSONObject(result);
				if (jsonRespuesta != null) {
					if (jsonRespuesta.has("successNumber")) {
						int exito = jsonRespuesta.getInt("successNumber");
						// On success a guest opens the menu when the application flag allows it
						// and closes only a LoginActivity. A registered user gets both steps only
						// when the task was started from LoginActivity, so a refresh started from
						// any other screen neither navigates nor finishes.
						if (exito == 1) {
							if (usuario.esInvitado()) {
								if (app.getMostrarMenuFragmentActivity()) {
									app.iniciarActivity(MenuFragmentActivity.class, null, true);
								}
								if (activity instanceof LoginActivity) {
									activity.finish();
								}
							} else {
								if (activity != null && activity instanceof LoginActivity) {
									if (app.getMostrarMenuFragmentActivity()) {
										app.iniciarActivity(MenuFragmentActivity.class, null, true);
									}
									activity.finish();
								}
							}
						} else if (exito == 0) {
							if (jsonRespuesta.has("error")) {
								String errorMsg = jsonRespuesta.getString("error");
								app.mostrarMsgServidor(activity, errorMsg);
							}
						}
					} else {
						// A reply without successNumber shows the generic api_error message.
						app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Conexión al servidor para obtener la información de los packs.
	 * 
	 * @return La respuesta JSON del servidor en formato String.
	 */
	private String getPacksInfo() {
		// Form body sent by HttpManager; the id and token are concatenated without URL encoding.
		String parametros = "idusuario=" + usuario.getId() + "&token=" + usuario.getToken();
		return httpManager.conectar(urlConexion, parametros);
	}
	
	/**
	 * Coge la información de los packs que se ha recibido del servidor y la almacena en clases.
	 * 
	 * @param respuesta La respuesta JSON del servidor.
	 */
	private void parsearRespuesta(String respuesta) {
		if (respuesta != null) {
			try {
				// org.json is used first only to test for errorNumber and categorias.
				JSONObject jsonRespuesta = new JSONObject(respuesta);
				// Any reply that carries errorNumber, or has no categorias (such as a failure with
				// only successNumber and error), leaves the previously stored categories unchanged.
				if (!jsonRespuesta.has("errorNumber") && jsonRespuesta.has("categorias")) {
					JsonNode responseJSON = mapper.readTree(respuesta);
					// The categorias node is read with Jackson and then re-serialised into an
					// org.json array, which the loops below walk.
					JSONArray jaCategorias = new JSONArray(responseJSON.get("categorias").toString());
					
					// Built completely before being stored. Any missing or mistyped field throws
					// JSONException partway through, skips setCategorias, and leaves the old
					// categories in place.
					Categorias categorias = new Categorias();


					for (int i = 0; i < jaCategorias.length(); i++) {
						JSONObject joCat = jaCategorias.getJSONObject(i);
						
						Categoria cat = new Categoria();
						cat.setId(joCat.getInt("id"));
						cat.setNombre(joCat.getString("nombre"));

						JSONArray jaPacks = joCat.getJSONArray("packs");
						Packs packs = new Packs();
						for (int j = 0; j < jaPacks.length(); j++) {
							JSONObject joPack = jaPacks.getJSONObject(j);
							// Each pack receives the application object.
							Pack pack = new Pack(app);
							
							pack.setId(joPack.getInt("id"));
							pack.setNombre(joPack.getString("nombre"));
							pack.setComprado(joPack.getBoolean("desbloqueado"));
							pack.setIdCategoria(joPack.getInt("id_categoria"));
							String caratula = joPack.getString("caratula");
							// The three image names are rewritten by helpers that also set the
							// pack's matching "from internet" flag.
							pack.setCaratula(tratarNombreCaratula(caratula, pack));
							String caratulaComprar = joPack.getString("caratula_comprar");
							pack.setCaratulaComprar(tratarNombreCaratulaComprar(caratulaComprar, pack));
							pack.setNombreCategoria(joPack.getString("nombre_categoria"));
							pack.setPrecio(joPack.getInt("precio"));
							pack.setSuperado(joPack.getBoolean("superado"));
							pack.setActivo(joPack.getBoolean("activo"));
							pack.setImagenFondoJuego(tratarNombreImagenFondoJuego(joPack.getString("imagen_fondo_juego"), pack));
							pack.setProximamente(joPack.getBoolean("proximamente"));
							pack.setGratuito(joPack.getBoolean("gratuito"));
							
							// The pack's achievement is an ESPECIAL Logro whose id is the string
							// in idlogro.
							Logro logroPack = new Logro();
							logroPack.setTipo(Logro.TIPO.ESPECIAL);
							logroPack.setId(joPack.getString("idlogro"));
							pack.setLogro(logroPack);

							JSONArray jaCanciones = joPack.getJSONArray("canciones");
							Canciones canciones = new Canciones();

							for (int k = 0; k < jaCanciones.length(); k++) {
								JSONObject joCancion = jaCanciones.getJSONObject(k);
								
								Cancion cancion = new Cancion();

								// Each song copies its pack's purchase state, which has already
								// been set from desbloqueado.
								cancion.setPackComprado(pack.isComprado());
									
								cancion.setId(joCancion.getInt("id"));
								cancion.setDificultad(joCancion.getInt("dificultad"));
								cancion.setPuntuacionMinima(joCancion.getInt("puntuacion_minima"));
								cancion.setTitulo(joCancion.getString("titulo_cancion"));
								cancion.setEnlace(joCancion.getString("enlace"));
								cancion.setUrlGuion(joCancion.getString("urlguion"));
								cancion.setDisponible(joCancion.getBoolean("disponible"));
								cancion.setNumeroCancion(joCancion.getInt("numero"));
								cancion.setSuperada(joCancion.getBoolean("superada"));

								cancion.setNumeroMonedas(joCancion.getInt("num_monedas"));
								cancion.setNumeroTrampas(joCancion.getInt("num_trampas"));
								cancion.setNumeroCaritasExtra(joCancion.getInt("num_caritas_extra"));
								cancion.setPrecio(joCancion.getInt("precio"));
								
								cancion.setCancionJugada(joCancion.getBoolean("cancion_jugada"));
								
								cancion.setMaxPuntuacionUsuario(joCancion.getInt("max_puntuacion_usuario"));
								
								Logro logroCancion = new Logro();
								logroCancion.setTipo(Logro.TIPO.ESPECIAL);
								logroCancion.setId(joCancion.getString("idlogro"));
								cancion.setLogro(logroCancion);
								
								// The album and the genre are nested in the song, while the artist
								// is nested inside the album.
								JSONObject joAlbum = joCancion.getJSONObject("album");
								Album album = new Album();

								album.setId(joAlbum.getInt("id"));
								album.setTitulo(joAlbum.getString("titulo"));
								album.setCaratula(joAlbum.getString("caratula"));

								JSONObject joGenero = joCancion.getJSONObject("genero");
								Genero genero = new Genero();

								genero.setId(joGenero.getInt("id"));
								genero.setNombre(joGenero.getString("nombre"));
								cancion.setGenero(genero);

								JSONObject joArtista = joAlbum.getJSONObject("artista");
								Artista artista = new Artista();

								artista.setId(joArtista.getInt("id"));
								artista.setNombre(joArtista.getString("nombre"));
								
								album.setArtista(artista);
								cancion.setAlbum(album);

								canciones.add(cancion);
							}

							pack.setCanciones(canciones);
							packs.add(pack);
							// Runs on each pack iteration with the same Packs object, so a
							// category whose packs array is empty never has setPacks called.
							cat.setPacks(packs);
						}
						categorias.add(cat);
					}

					// Replaces the application's categories only after every category has parsed.
					app.setCategorias(categorias);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Usa el recurso local si existe; si no, devuelve la URL de la imagen en el servidor.
	 */
	private String tratarNombreCaratula(String caratula, Pack pack) {
		try {
			// Cuts the name at its first dot, for example "pack1.png" becomes "pack1". A name with
			// no dot makes substring throw; the catch below returns the name unchanged and marks
			// it as local.
			String caratulaSinExt = caratula.substring(0, caratula.indexOf("."));
			
			// getIdentifier returns 0 when no drawable of that name is bundled with the app.
			int idRecurso = FandanzTapApplication.getInstance().getResources().getIdentifier(caratulaSinExt, "drawable", FandanzTapApplication.getInstance().getPackageName());
			if (idRecurso == 0) {
				pack.setCaratulaDeInternet(true);
				// The full name, extension included, is appended to the server image folder, for
				// example ".../res/imgs/pack1.png".
				caratula = "https://juego.example/res/imgs/" + caratula;
			} else {
				pack.setCaratulaDeInternet(false);
				// A local image is returned without its extension, so it can be looked up as a
				// drawable.
				caratula = caratulaSinExt;
			}
		} catch (StringIndexOutOfBoundsException e) {
			pack.setCaratulaDeInternet(false);
		}
		
		return caratula;
	}
	
	/**
	 * Usa el recurso local si existe; si no, devuelve la URL de la imagen en el servidor.
	 */
	private String tratarNombreCaratulaComprar(String caratula, Pack pack) {
		try {
			// Same rule as tratarNombreCaratula, but it sets the purchase cover's flag.
			String caratulaSinExt = caratula.substring(0, caratula.indexOf("."));
			
			int idRecurso = FandanzTapApplication.getInstance().getResources().getIdentifier(caratulaSinExt, "drawable", FandanzTapApplication.getInstance().getPackageName());
			if (idRecurso == 0) {
				pack.setCaratulaComprarDeInternet(true);
				caratula = "https://juego.example/res/imgs/" + caratula;
			} else {
				pack.setCaratulaComprarDeInternet(false);
				caratula = caratulaSinExt;
			}
		} catch (StringIndexOutOfBoundsException e) {
			pack.setCaratulaComprarDeInternet(false);
		}
		
		return caratula;
	}
	
	/**
	 * Usa el recurso local si existe; si no, devuelve la URL de la imagen en el servidor.
	 */
	private String tratarNombreImagenFondoJuego(String imagenFondoJuego, Pack pack) {
		try {
			// Same rule as tratarNombreCaratula, applied to the in-game background, and it sets
			// the background flag.
			String imagenFondoJuegoSinExt = imagenFondoJuego.substring(0, imagenFondoJuego.indexOf("."));
			
			int idRecurso = FandanzTapApplication.getInstance().getResources().getIdentifier(imagenFondoJuegoSinExt, "drawable", FandanzTapApplication.getInstance().getPackageName());
			if (idRecurso == 0) {
				pack.setFondoDeInternet(true);
				imagenFondoJuego = "https://juego.example/res/imgs/" + imagenFondoJuego;
			} else {
				pack.setFondoDeInternet(false);
				imagenFondoJuego = imagenFondoJuegoSinExt;
			}
		} catch (StringIndexOutOfBoundsException e) {
			pack.setFondoDeInternet(false);
		}
		
		return imagenFondoJuego;
	}
}
