/*
 * Models a survey read from JSON by Jackson: the keys id, nombre, pregunta, premio, tipo and
 * respuestas fill the fields, and unknown keys are ignored. The answer list has a fixed layout,
 * with index 0 holding the no-answer entry and the later entries being the answers that count.
 * esRespuestaValida checks an answer by id against those later entries only. The integer tipo is
 * turned into the TIPO enum when read.
 */
package com.tormerix.fandanztap.model.encuesta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Encuesta {

    public enum TIPO {
        SIEMPRE, TERCER_INICIO
    };

    public static final String SP_KEY_ENCUESTA_RESPONDIDA = "encuesta_respondida_ID_";
    public static final String SP_KEY_ENCUESTA_MOSTRADA = "encuesta_mostrada_ID_";
    public static final String SP_KEY_VECES_ENCUESTA = "num_sesiones_iniciadas_para_mostrar_encuesta_ID_";

    @JsonProperty("id")
    private int id;

    @JsonProperty("nombre")
    private String nombre;

    @JsonProperty("pregunta")
    private String pregunta;

    @JsonProperty("premio")
    private int premio;

    @JsonProperty("tipo")
    private int tipoEncuesta;

    @JsonProperty("respuestas")
    private ArrayList<Respuesta> respuestas = new ArrayList<Respuesta>();

    public int getId() {
        return id;
    }

    public void setId(int idEncuesta) {
        this.id = idEncuesta;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getPregunta() {
        return pregunta;
    }

    public void setPregunta(String pregunta) {
        this.pregunta = pregunta;
    }

    public ArrayList<Respuesta> getRespuestas() {
        return respuestas;
    }

    /**
     * Index 0 is the no-answer slot; returns null when the list is null or empty.
     */
    public Respuesta getSinRespuesta() {
        return (respuestas != null && respuestas.size() > 0) ? respuestas.get(0) : null;
    }

    /**
     * Copies every answer from index 1 onward, skipping any that equals one already copied, so a
     * list of zero or one element gives an empty list, never null. Duplicates are judged by
     * equals.
     */
    public ArrayList<Respuesta> getRespuestasValidas() {
        ArrayList<Respuesta> nuevaListaRespuestas = new ArrayList<Respuesta>();
        if (respuestas != null && respuestas.size() > 0) {
            for (int i = 1; i < respuestas.size(); i++) {
                if (!nuevaListaRespuestas.contains(respuestas.get(i))) {
                    nuevaListaRespuestas.add(respuestas.get(i));
                }
            }
        }
        return nuevaListaRespuestas;
    }

    /**
     * 0 gives SIEMPRE, 1 gives TERCER_INICIO, and any other stored value gives null, so callers
     * must handle null.
     */
    public TIPO getTipo() {
        TIPO tipo = null;
        switch (tipoEncuesta) {
            case 0:
                tipo = TIPO.SIEMPRE;
                break;
            case 1:
                tipo = TIPO.TERCER_INICIO;
                break;
        }
        return tipo;
    }

    public int getPremio() {
        return premio;
    }

    public void setPremio(int premio) {
        this.premio = premio;
    }

    /**
     * Returns true as soon as an answer from index 1 onward has the same id as the given one, so
     * the no-answer entry at index 0 yields false. The given answer is dereferenced once there is
     * at least one answer to compare, so it must not be null then. The valid-answer list is
     * rebuilt on each call.
     */
    public boolean esRespuestaValida(Respuesta respuesta) {
        boolean esRespuestaValida = false;
        if (getRespuestasValidas() != null && getRespuestas().size() > 0) {
            for (Respuesta respuestaValida : getRespuestasValidas()) {
                if (respuestaValida.getId() != respuesta.getId()) {
                    esRespuestaValida = false;
                    continue;
                } else {
                    return true;
                }
            }
        } else {
            esRespuestaValida = false;
        }
        return esRespuestaValida;
    }
}
