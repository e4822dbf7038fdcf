/*
 * Downloads the shop's product list for a user and stores it in the TiendaHelper singleton. The
 * constructor keeps the user, activity and application. onPreExecute creates a fresh ObjectMapper
 * and registers the task with the application. doInBackground posts the credentials to the
 * products endpoint. onPostExecute reports the task's end; on successNumber 1 it clears the shop's
 * loading flag and maps the whole reply into Productos with Jackson, and on 0 it shows the
 * server's error.
 */
package com.tormerix.fandanztap.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.fragments.TiendaFragment;
import com.tormerix.fandanztap.helper.TiendaHelper;
import com.tormerix.fandanztap.model.Productos;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.util.red.HttpManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncProductsTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = SyncProductsTask.class.getSimpleName();
	
	private ObjectMapper mapper;
	private Activity activity;
	private Usuario usuario;
	private HttpManager httpManager;
	private FandanzTapApplication app;
	private TiendaHelper tiendaHelper;
	
	public SyncProductsTask(Activity activity, Usuario usuario) {
		super();
		this.usuario = usuario;
		this.activity = activity;
		httpManager = new HttpManager(activity);
		app = (FandanzTapApplication) activity.getApplication();
		tiendaHelper = TiendaHelper.getInstance();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Created on the UI thread and used only in onPostExecute.
		mapper = new ObjectMapper();
		app.nuevoAsyncTaskEnCurso(this);
	}

	@Override
	protected String doInBackground(Void... params) {
		return syncProducts();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		app.asyncTaskFinalizado(this, result);
		
		if (result != null && !result.equals("null")) {
			try {
				JSONObject jsonRespuesta = new JSONObject(result);
				if (jsonRespuesta != null) {
					// A reply without successNumber is ignored silently, with no message, unlike
					// the other tasks.
					if (jsonRespuesta.has("successNumber")) {
						try {
							int exito = jsonRespuesta.getInt("successNumber");
							if (exito == 1) {
								// Cleared before mapping, so a mapping failure leaves the flag
								// false while the stored products stay as they were.
								TiendaFragment.setMostrarCargandoTienda(false);
								// The full reply text is mapped, not a sub-node.
								Productos productos = mapper.readValue(result, Productos.class);
								tiendaHelper.setProductos(productos);
							} else if (exito == 0) {
								if (jsonRespuesta.has("error")) {
									String errorMsg = jsonRespuesta.getString("error");
									app.mostrarMsgServidor(activity, errorMsg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Dropped only after a non-null reply; a null reply leaves the mapper in place.
			mapper = null;
		}
	}

	private String syncProducts() {
		String s = null;
		
		String parametros = "idusuario=" + usuario.getId() + "&token=" + usuario.getToken();
		
		try {
			// Built on each call on the background thread. If it fails, null is returned and
			// onPostExecute only reports the task's end.
			URL url = new URL("https://juego.example/sync/products");
			s = httpManager.conectar(url, parametros);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return s;
	}
}
