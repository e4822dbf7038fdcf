package com.tormerix.fandanztap.util;

/**
 * Excepción que se genera cuando se intenta decodificar un Base64 incorrecto
 * 
 */
public class Base64DecoderException extends Exception {
	/**
	 * Constructor de la clase.
	 */
	public Base64DecoderException() {
		// Builds the exception with no detail message.
		super();
	}

	/**
	 * Constructor de la clase
	 * 
	 * @param s
	 *            Datos de la excepción
	 */
	public Base64DecoderException(String s) {
		super(s);
	}
}
