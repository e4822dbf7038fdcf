package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.AppSharedPreferencesHelper;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea Asíncrona que se encarga de enviar al servidor el ID de GCM para poder
 * recibir notificaciones.
 *
 */
public class UpdateUserGCMTokenTask extends AsyncTask<Void, Void, String> {

	private static final String		TAG			= UpdateUserGCMTokenTask.class
														.getSimpleName();

	private FandanzTapApplication	app			= FandanzTapApplication
														.getInstance();

	/**
	 * The user is read from the session when the task is created, not when it runs, so a later
	 * change of session is not seen.
	 */
	private Usuario					usuario		= SesionHelper.getInstance()
														.getUsuario();

	private HttpManager				httpManager	= new HttpManager(app);

	private URL						u;

	private String					parametros;

	private String					gcmToken;

	/**
	 * Constructor de la tarea con el token
	 * 
	 * @param gcmToken
	 */
	public UpdateUserGCMTokenTask(String gcmToken) {

		this.gcmToken = gcmToken;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// anadir el asynctask a la lista
		app.nuevoAsyncTaskEnCurso(this);
	}

	@Override
	protected String doInBackground(Void... params) {
		return enviarGCMToken();
	}

	@Override
	protected void onPostExecute(String respuesta) {
		super.onPostExecute(respuesta);

		// quitar el asynctask de la lista
		app.asyncTaskFinalizado(this, respuesta);

		// An answer equal to the text "null" is handled like no answer at all.
		if (respuesta != null && !respuesta.equals("null")) {

			try {

				JSONObject jsonRespuesta = new JSONObject(respuesta);

				if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
					int exito = jsonRespuesta.getInt("successNumber");

					if (exito == 1) {

						// The gcm_token_enviado flag is only set to true after the server returns
						// successNumber equal to 1, so on failure it stays as it was.
						AppSharedPreferencesHelper.getInstance().putBoolean(
								"gcm_token_enviado",
								true);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Envia el token al servidor
	 * 
	 * @return respuesta del servidor
	 */
	private String enviarGCMToken() {

		try {
			u = new URL("https://servidor.example/tap/update/user/gcm/token");

			// The GCM token is appended without URL encoding, together with the user's id and
			// session token.
			parametros = "idusuario=" + usuario.getId() + "&token="
					+ usuario.getToken() + "&gcm_token=" + gcmToken;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpManager.conectar(u, parametros);
	}

}
