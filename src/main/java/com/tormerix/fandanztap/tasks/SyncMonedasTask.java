/*
 * Adds coins to or subtracts coins from the user's balance on the server. The constructor copies
 * the user's id and token and the amount, and picks the add or the substract endpoint from
 * sumarMonedas. doInBackground posts them. onPostExecute reports the task's end to the
 * application, then calls monedasSincronizadas on successNumber 1. It calls
 * errorSincronizandoMonedas on successNumber 0, a missing successNumber, unreadable JSON, or no
 * reply. The listener is optional.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tarea asincrona (en segundo plano) que sincroniza las monedas del usuario actual con el servidor.
 */
public class SyncMonedasTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = SyncResultado.class.getSimpleName();

	private URL u;
	private HttpManager httpManager;
	private FandanzTapApplication app;
	private SyncMonedasListener syncMonedasListener;
	private Activity activity;
	
	/**
	 * Copied at construction, so later changes to the Usuario object do not affect the request.
	 */
	private int idusuario;
	private String token;
	private int quantity;
	
	public interface SyncMonedasListener {
		public void monedasSincronizadas();
		public void errorSincronizandoMonedas();
	}

	public SyncMonedasTask(Activity activity, Usuario usuario, boolean sumarMonedas, int cantidadMonedas) {
		super();
		this.idusuario = usuario.getId();
		this.token = usuario.getToken();
		// Always sent as given; the direction comes only from the endpoint. For example,
		// sumarMonedas false with 50 posts quantity=50 to the substract URL.
		this.quantity = cantidadMonedas;
		this.activity = activity;
		
		app = (FandanzTapApplication) activity.getApplication();

		try {
			if (sumarMonedas) {
				u = new URL("https://juego.example/update/coins/add");
			} else {
				u = new URL("https://juego.example/update/coins/substract");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		httpManager = new HttpManager(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		app.nuevoAsyncTaskEnCurso(this);
	}

	@Override
	protected String doInBackground(Void... params) {
		return syncMonedas();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		app.asyncTaskFinalizado(this, result);
		
		if (result != null && !result.equals("null")) {
			try {
				JSONObject jsonRespuesta = new JSONObject(result);
				if (jsonRespuesta != null) {
					if (jsonRespuesta.has("successNumber")) {
						int exito = jsonRespuesta.getInt("successNumber");
						if (exito == 1) {
							if (syncMonedasListener != null) {
								syncMonedasListener.monedasSincronizadas();
							}
						} else if (exito == 0) {
							// The server's message is shown before the failure callback fires.
							if (jsonRespuesta.has("error")) {
								String errorMsg = jsonRespuesta.getString("error");
								app.mostrarMsgServidor(activity, errorMsg);
							}
							if (syncMonedasListener != null) {
								syncMonedasListener.errorSincronizandoMonedas();
							}
						}
					} else {
						// Replies without successNumber show api_error and count as a failed sync.
						app.mostrarMsgServidor(activity, activity.getString(R.string.api_error));
						if (syncMonedasListener != null) {
							syncMonedasListener.errorSincronizandoMonedas();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (syncMonedasListener != null) {
					syncMonedasListener.errorSincronizandoMonedas();
				}
			}
		} else if (syncMonedasListener != null) {
			// No reply at all (no network, for example) is a failed sync too.
			syncMonedasListener.errorSincronizandoMonedas();
		}
	}

	private String syncMonedas() {
		String parametros = "idusuario=" + idusuario
						  + "&token=" + token
						  + "&quantity=" + quantity;
		
		return httpManager.conectar(u, parametros);
	}
	
	/**
	 * Must be set before the reply arrives, or no outcome is reported.
	 */
	public void setSyncMonedasListener(SyncMonedasListener syncMonedasListener) {
		this.syncMonedasListener = syncMonedasListener;
	}
}
