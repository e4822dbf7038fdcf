/*
 * Tells the server that the session user accepted the legal documents. The constructor builds an
 * HttpManager from the application instance and fixes the endpoint. doInBackground posts the
 * user's id and token. The reply is parsed and its successNumber read, but the outcome changes no
 * state and shows nothing. Unlike the other tasks, this one needs no Activity and is not
 * registered with the application.
 */
package com.tormerix.fandanztap.tasks;

import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.helper.SesionHelper;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea asincrona (en segundo plano) que notifica al servidor que el usuario actual
 * ha aceptado los documentos legales.
 */
public class SyncLegalesAceptadosTask extends AsyncTask<Void, Void, String> {

	private URL u;
	private HttpManager httpManager;

	public SyncLegalesAceptadosTask() {
		super();
		
		// Uses the application context, so the task can run with no screen attached.
		httpManager = new HttpManager(FandanzTapApplication.getInstance());

		try {
			u = new URL("https://juego.example/sync/eula/accepted");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		return syncLegalesAceptados();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null reply is ignored. A non-JSON reply only prints a stack trace.
		if (result != null) {
			try {
				JSONObject jsonRespuesta = new JSONObject(result);
				if (jsonRespuesta != null) {
					if (jsonRespuesta.has("successNumber")) {
						jsonRespuesta.getInt("successNumber");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String syncLegalesAceptados() {
		// The session user is read at request time on the background thread, so the session must
		// still hold a user then.
		String parametros = "idusuario=" + SesionHelper.getInstance().getUsuario().getId() + "&token=" + SesionHelper.getInstance().getUsuario().getToken();
		return httpManager.conectar(u, parametros);
	}
}
