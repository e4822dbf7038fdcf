package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea Asíncrona que se encarga de enviar al servidor un mensaje indicando que
 * el usuario ha obtenido un easter egg
 *
 */
public class UpdateUserEasterDoneTask extends AsyncTask<Void, Void, String> {

	@SuppressWarnings("unused")
	private static final String		TAG	= UpdateUserEasterDoneTask.class
			.getSimpleName();

	/**
	 * Taken once when the task is built, so the application instance must already exist at that
	 * moment.
	 */
	private FandanzTapApplication	app	= FandanzTapApplication.getInstance();

	private HttpManager				httpManager;

	private URL						u;

	private String					parametros;

	private Usuario					usuario;

	private int						numMonedas;

	/**
	 * Constructor de la tarea, inicializa los objetos necesarios
	 * 
	 * @param usuario
	 * @param numMonedas
	 */
	public UpdateUserEasterDoneTask(Usuario usuario, int numMonedas) {

		this.usuario = usuario;
		this.numMonedas = numMonedas;

		// Built in the constructor, which runs on the calling thread, and later used from
		// doInBackground.
		httpManager = new HttpManager(app);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// anadir el asynctask a la lista
		app.nuevoAsyncTaskEnCurso(this);
	}

	@Override
	protected String doInBackground(Void... params) {
		return enviarEasterHecho();
	}

	@Override
	protected void onPostExecute(String respuesta) {
		super.onPostExecute(respuesta);

		// quitar el asynctask de la lista
		app.asyncTaskFinalizado(this, respuesta);

		// The literal text "null" is treated like no answer, so neither a null nor that text
		// reaches the JSON parser.
		if (respuesta != null && !respuesta.equals("null")) {

			try {

				JSONObject jsonRespuesta = new JSONObject(respuesta);

				// The user is only marked as having the easter egg when the server returns
				// successNumber equal to 1; any other value or a missing key leaves the flag
				// unchanged.
				if (jsonRespuesta != null && jsonRespuesta.has("successNumber")) {
					int exito = jsonRespuesta.getInt("successNumber");

					// comprobar que el servidor ha recibido la informacion del
					// easter egg
					if (exito == 1) {
						// marcar la variable de easter egg a true
						usuario.setEasterEggHecho(true);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Envia al servidor los datos necesarios para que el servidor registre que
	 * el usuario a obtenido el easter egg
	 * 
	 * @return respuesta del servidor
	 */
	private String enviarEasterHecho() {

		try {
			// If building the URL or the parameters throws, u or parametros stay null and conectar
			// is still called with them.
			u = new URL("https://servidor.example/tap/update/user/easter/done");

			parametros = "idusuario=" + usuario.getId() + "&token="
					+ usuario.getToken() + "&monedas=" + numMonedas;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpManager.conectar(u, parametros);
	}

}
