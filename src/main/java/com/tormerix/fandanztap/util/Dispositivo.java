package com.tormerix.fandanztap.util;

import android.os.Build;
import android.os.Environment;

import com.tormerix.fandanztap.model.Idioma;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Clase que aporta informacion sobre el dispositivo en el que se esta ejecutando la aplicacion
 * 
 *
 */
@SuppressWarnings("deprecation")
public class Dispositivo {


	/**
	 * Muestra el idioma que utiliza el dispositivo
	 * @return
	 */
	public static String getIdioma()
	{

		//obtener el idioma del dispositivo
		return Idioma.getIdioma(Locale.getDefault().getDisplayLanguage());
	}


	/**
	 * Devuelve si hay una sd disponible
	 * @return
	 */
	public static boolean isSdDisponible()
	{
		// Only the MEDIA_MOUNTED state counts as available; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	
	/**
	 * Comprueba si existe una carpeta en la ruta indicada
	 * @param ruta
	 * @return
	 */
	public static boolean existeCarpeta(String ruta)
	{
		File file = new File(ruta);
		// Returns false both when nothing exists at the path and when the path is a plain file.
		return file.isDirectory();
	}
	
	
	/**
	 * Comprueba que exista un fichero en una ruta determinada, el directorio
	 * debe de existir previamente.
	 * @param ruta
	 * @param nombreFichero
	 * @return
	 */
	public static boolean existeFichero(String ruta, String nombreFichero)
	{
		// The name is joined with File.separator, so ruta must not already end in one or the path
		// gets a doubled separator.
		File file = new File (ruta + File.separator + nombreFichero);

		return file.exists();
	}


	/**
	 * Crea una carpeta en la ruta especificada
	 * @param ruta
	 * @return boolean
	 */
	public static boolean crearCarpeta(String ruta)
	{
		File file = new File(ruta);

		// mkdir creates only the last folder and returns false if the parent is missing or the
		// folder already exists.
		return file.mkdir();
	}
	
	
	/**
	 * Crea un fichero dado una ruta y un nombre
	 * @param ruta
	 * @param nombreFichero
	 * @return
	 */
	public static boolean crearFichero(String ruta, String nombreFichero)
	{
		boolean creado = false;

		File nuevoFichero = new File(ruta + File.separator + nombreFichero);
		try {

			// Returns false without throwing when the file already exists, so a false value does
			// not always mean an error.
			creado = nuevoFichero.createNewFile();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return creado;
	}
	
	
	/**
	 * Devuelve la version de la libreria Android del dispositivo
	 * @return
	 */
	public static int getApiVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	
	
}
