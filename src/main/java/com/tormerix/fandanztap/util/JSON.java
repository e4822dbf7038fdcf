package com.tormerix.fandanztap.util;

import android.content.Context;

import com.tormerix.fandanztap.model.Amigo;
import com.tormerix.fandanztap.model.Usuario;
import com.tormerix.fandanztap.model.clasificacion.Clasificacion;
import com.tormerix.fandanztap.model.clasificacion.Posicion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase de utilidades para los objetos JSON
 * 
 */
public class JSON {

	/**
	 * Lee un fichero de la carpeta assets y lo devuelve como JSONObject
	 * 
	 * @param ctx
	 * @param json
	 * @return
	 */
	public static JSONObject readFromAssets(Context ctx, String json) {
		JSONObject output = null;
		try {
			// The name is resolved under the json folder inside assets.
			InputStream is = ctx.getAssets().open("json/" + json);
			// The buffer is sized with available(), and a single read call fills it.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			String jsonString = new String(buffer, "UTF-8");
			output = new JSONObject(jsonString);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null if the asset cannot be opened or its content is not a valid JSON object.
		return output;
	}

	/**
	 * Genera el JSONArray con la lista de amigos totales del usuario incluido
	 * 
	 * @param usuario
	 * @return
	 */
	public static JSONArray generarJSONArrayAmigos(Usuario usuario) {
		// The user's own list is changed below, so every call adds two more entries to it.
		ArrayList<Amigo> listaAmigos = usuario.getListaAmigos();

		// crear las instancias de los amigos para incluir en facebook y google
		Amigo usuarioPropioFacebook = new Amigo();
		// With no linked account the entry is still added, but with its id and name left unset.
		if(usuario.getFacebook()!=null){
			usuarioPropioFacebook.setId(usuario.getFacebook().getId());
			usuarioPropioFacebook.setNombre(usuario.getFacebook().getNombre());
		}
		Amigo usuarioPropioGoogle = new Amigo();
		if(usuario.getGoogle()!=null){
			usuarioPropioGoogle.setId(usuario.getGoogle().getId());
			usuarioPropioGoogle.setNombre(usuario.getGoogle().getNombre());
		}
		

		// The user's own Facebook and Google accounts are added so that they also appear among the
		// friends that are sent.
		listaAmigos.add(usuarioPropioFacebook);
		listaAmigos.add(usuarioPropioGoogle);

		JSONArray jsonArrayAmigos = new JSONArray();
		for (int i = 0; i < listaAmigos.size(); i++) {
			try {
				JSONObject jsonObjectAmigo = new JSONObject();
				jsonObjectAmigo.put("nombre", listaAmigos.get(i).getNombre());
				jsonObjectAmigo.put("id", listaAmigos.get(i).getId());

				jsonArrayAmigos.put(jsonObjectAmigo);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArrayAmigos;
	}

	/**
	 * Transforma una lista de amigos en un JSONArray que contiene los datos de
	 * todos los amigos. Si conIdApp es true, se incluira la id de la app, si es
	 * false se incluira la id de Google o Facebook.
	 * 
	 * @param listaAmigos
	 * @return
	 */
	public static JSONArray generarJSONArrayAmigos(ArrayList<Amigo> listaAmigos, boolean conIdApp) {
		JSONArray jsonArrayAmigos = new JSONArray();
		for (int i = 0; i < listaAmigos.size(); i++) {
			try {
				JSONObject jsonObjectAmigo = new JSONObject();
				jsonObjectAmigo.put("nombre", listaAmigos.get(i).getNombre());
				
				if(conIdApp){
					jsonObjectAmigo.put("id", listaAmigos.get(i).getIdApp());
				}else{
					jsonObjectAmigo.put("id", listaAmigos.get(i).getId());
				}
				

				jsonArrayAmigos.put(jsonObjectAmigo);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArrayAmigos;
	}

	/**
	 * Genera una Clasificacion a partir de un JSONArray recibido
	 * 
	 * @param jsonArrayClasificacion
	 * @return
	 */
	public static Clasificacion generarClasificacion(JSONArray jsonArrayClasificacion) {
		Clasificacion clasificacion = new Clasificacion();

		try {
			for (int i = 0; i < jsonArrayClasificacion.length(); i++) {
				JSONObject joAmigoRanking = jsonArrayClasificacion.getJSONObject(i);

				String nombre = "";
				String urlFoto = "";

				// getInt and getString throw if a key is missing, and the catch sits outside the
				// loop, so one bad entry drops every entry after it.
				int idAmigo = joAmigoRanking.getInt("idusuario");
				int puntuacion = joAmigoRanking.getInt("puntuacion");

				String nombreGoogle = joAmigoRanking.getString("google_nombre");
				String fotoGoogle = joAmigoRanking.getString("google_foto");
				String nombreFacebook = joAmigoRanking.getString("facebook_nombre");
				String fotoFacebook = joAmigoRanking.getString("facebook_foto");

				// The Google name wins; the Facebook name is used only when the Google one is
				// empty or the text "null", and otherwise the name stays empty.
				if (nombreGoogle == null || nombreGoogle.equals("null") || nombreGoogle.equals("")) {
					if (nombreFacebook != null && !nombreFacebook.equals("null") && !nombreFacebook.equals("")) {
						nombre = nombreFacebook;
					}
				} else {
					nombre = nombreGoogle;
				}

				if (fotoGoogle == null || fotoGoogle.equals("null") || fotoGoogle.equals("")) {
					if (fotoFacebook != null && !fotoFacebook.equals("null") && !fotoFacebook.equals("")) {
						urlFoto = fotoFacebook;
					}
				} else {
					urlFoto = fotoGoogle;
				}

				Posicion amigoPos = new Posicion();
				amigoPos.setIdApp(idAmigo);
				amigoPos.setNombre(nombre);
				amigoPos.setFotoUrl(urlFoto);
				// The position is the index in the array, starting at 0, so the server order is
				// taken as the ranking.
				amigoPos.setPuesto(i);
				amigoPos.setPuntuacion(puntuacion);

				clasificacion.anadirAmigoPosicion(amigoPos);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return clasificacion;
	}
}
