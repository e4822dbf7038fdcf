package com.tormerix.fandanztap.util;

/**
 * Clase para guardar diferentes preferencias utilizadas en los fragments
 * 
 */
public class FragmentUtils {

	/**
	 * Booleano que sirve para mostrar o no mostrar la pantalla de carga al
	 * volver al menu del juego
	 */
	public static boolean	mostrarCargandoJuegoMenu	= false;

	
	/**
	 * Booleano para deshabilitar la animacion del pop de la pila de fragments
	 */
	public static boolean	deshabilitarAnimacionPop	= false;
}
