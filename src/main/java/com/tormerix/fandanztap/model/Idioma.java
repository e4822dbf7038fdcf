/*
 * Maps a language name to a code: only the exact string "español" gives "es", and anything else
 * gives "en".
 */
package com.tormerix.fandanztap.model;

public class Idioma {

    private static String ESPANOL = "es";
    private static String INGLES = "en";

    public static String getIdioma(String locale) {

        return locale.equals("español")? ESPANOL : INGLES;
    }
}
