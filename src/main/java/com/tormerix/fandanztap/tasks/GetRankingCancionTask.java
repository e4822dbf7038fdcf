/*
 * Fetches one song's ranking among the user's friends and hands it to a listener, tagged with the
 * caller's id. The constructor stores the id, song, pack and session user. onPreExecute registers
 * the task with the application and starts a GetMedallasTask alongside it. doInBackground posts
 * the friend list, credentials and song and pack ids. onPostExecute builds a Clasificacion from
 * the "amigos" array on success and passes it to the listener, and it hides the loading indicator
 * through that same listener.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.clasificacion.Clasificacion;
import com.tormerix.fandanztap.util.JSON;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea asincrona (en segundo plano) que obtiene la clasificacion entre los amigos
 * de una canción determinada y la entrega al listener.
 */
public class GetRankingCancionTask extends AsyncTask<Void, Void, String> {

	private HttpManager httpManager;
	private Activity activity;
	private URL urlConexion;
	private ClasificacionListener clasificacionListener;
	private FandanzTapApplication app;

	/**
	 * The caller's tag, echoed back on both listener calls so one listener can tell several
	 * rankings apart.
	 */
	private int id;
	private int idCancion;
	private int idPack;
	private Usuario usuario;
	private String parametros;

	public GetRankingCancionTask(int id, int idCancion, int idPack, Activity activity) {
		super();
		this.id = id;
		this.activity = activity;
		httpManager = new HttpManager(activity);
		usuario = SesionHelper.getInstance().getUsuario();

		try {
			urlConexion = new URL("https://juego.example/get/song/ranking");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		this.idCancion = idCancion;
		this.idPack = idPack;

		app = (FandanzTapApplication) activity.getApplication();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		app.nuevoAsyncTaskEnCurso(this);
		
		// Started here and not awaited; it runs independently of this task's request.
		new GetMedallasTask().execute();
	}

	@Override
	protected String doInBackground(Void... params) {
		return getRankingCancion();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		app.asyncTaskFinalizado(this, result);

		// Success, failure (successNumber 0 or missing), an unreadable reply and a null or "null"
		// reply all hide the loading indicator.
		if (result != null && !result.equals("null")) {
			try {
				JSONObject jsonRespuesta = new JSONObject(result);
				if (jsonRespuesta != null) {
					if (jsonRespuesta.has("successNumber")) {
						int exito = jsonRespuesta.getInt("successNumber");
						if (exito == 1) {
							// On success the amigos array is required. If it is missing, the
							// JSONException path hides the loading indicator without delivering a
							// ranking.
							JSONArray jsonArrayAmigos = jsonRespuesta.getJSONArray("amigos");
							crearRanking(jsonArrayAmigos);
							ocultarCargandoRanking();
						} else if (exito == 0) {
							if (jsonRespuesta.has("error")) {
								String errorMsg = jsonRespuesta.getString("error");
								app.mostrarMsgServidor(activity, errorMsg);
							}
							ocultarCargandoRanking();
						}
					} else {
						app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
						ocultarCargandoRanking();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ocultarCargandoRanking();
			}
		} else {
			ocultarCargandoRanking();
		}
	}

	private String getRankingCancion() {
		String s = null;
		
		// When no friend array can be built, no request is sent and null is returned.
		// onPostExecute then only hides the loading indicator.
		JSONArray jsonArrayAmigos = JSON.generarJSONArrayAmigos(usuario);
		if (jsonArrayAmigos != null) {
			// The friends JSON is URL-encoded (UTF-8) into the form body.
			try {
				parametros = "amigos=" + URLEncoder.encode(jsonArrayAmigos.toString(), "UTF-8")
						+ "&idusuario=" + usuario.getId()
						+ "&token=" + usuario.getToken() 
						+ "&idcancion=" + idCancion
						+ "&idpack=" + idPack;

				s = httpManager.conectar(urlConexion, parametros);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return s;
	}
	
	private void ocultarCargandoRanking() {
		if (clasificacionListener != null) {
			clasificacionListener.ocultarCargandoClasificacion(id);
		}
	}
	
	private void crearRanking(JSONArray jsonArrayRanking) {
		// JSON.generarClasificacion converts the friend entries. If no listener is set, the result
		// is dropped.
		Clasificacion clasificacion = JSON.generarClasificacion(jsonArrayRanking);
		
		if (clasificacionListener != null) {
			clasificacionListener.actualizarClasificacion(id, clasificacion);
		}
	}
	
	/**
	 * The listener must be set before the reply arrives, or both callbacks are skipped.
	 */
	public void setClasificacionListener(ClasificacionListener clasificacionListener) {
		this.clasificacionListener = clasificacionListener;
	}
	
	public interface ClasificacionListener {
		public void actualizarClasificacion(int id, Clasificacion clasificacion);
		public void ocultarCargandoClasificacion(int id);
	}
}
