// Sustituto del servidor del juego (hosts servidor.example, juego.example, tienda.example,
// rhythmgame.example y api.example): un servidor HTTP en 127.0.0.1 con el estado en memoria y el
// catálogo del fichero stubs/servidor/catalogo.json (ruta relativa al directorio de trabajo).
package com.tormerix.fandanztap.servidor;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Atiende cada POST de las tareas con HTTP 200 y una línea de JSON en ASCII (envoltorio
 * successNumber/error/errorNumber) y cada GET con un PNG de un color (carátulas de álbum y fotos).
 * iniciar() arranca el servidor y hace que las URLs de los hosts .example de la app lleguen a él sin
 * cambiarlas; ningún otro host se alcanza. usuario() y peticiones() dejan a las pruebas
 * leer su estado.
 */
public class ServidorJuego {

    // Propiedades del sistema: son de la JVM, así que valen para todos los cargadores de clases de
    // Robolectric. La ruta se instala una sola vez y lleva al puerto del último servidor iniciado.
    private static final String PROPIEDAD_RUTA = "fandanztap.servidor.ruta";
    private static final String PROPIEDAD_PUERTO = "fandanztap.servidor.puerto";
    private static final String CATALOGO = "stubs/servidor/catalogo.json";

    private static final ObjectMapper mapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    private static HttpServer servidor;
    private static JsonNode datos;
    // Canciones del catálogo sin los datos del usuario (por id y por urlguion), packs por id y pack de
    // cada canción.
    private static final Map<Integer, ObjectNode> canciones = new LinkedHashMap<>();
    private static final Map<String, ObjectNode> cancionesPorGuion = new HashMap<>();
    private static final Map<Integer, JsonNode> packs = new LinkedHashMap<>();
    private static final Map<Integer, Integer> packDeCancion = new HashMap<>();

    private static final List<Jugador> jugadores = new ArrayList<>();
    private static final List<String> peticiones = new ArrayList<>();

    /**
     * Un usuario del servidor. Los campos son públicos para que las pruebas lean el estado.
     */
    public static class Jugador {
        public int id;
        public String token;
        public Persona google, facebook;
        public int monedas, puntos, combos, monedasCompradas, packsComprados, avisosSuperado;
        public final Set<Integer> packs = new HashSet<>();
        public final Set<Integer> cancionesDesbloqueadas = new HashSet<>();
        public final Set<Integer> cancionesSuperadas = new HashSet<>();
        public final Map<Integer, Integer> mejoresPuntuaciones = new HashMap<>();
        public final Map<Integer, Integer> respuestasEncuestas = new HashMap<>();
        public boolean conPublicidad = true, easterHecho, encuestaMasHitsRespondida;
        public boolean legalesAceptados, tutorialHecho;
        public String gcmToken, idioma, respuestaMasHits;
        LocalDate ultimoAcceso;
    }

    public static class Persona {
        public String id, nombre, email, fotoUrl;
    }

    // region Arranque, estado y ruta

    /**
     * Arranca el servidor (una vez por cargador de clases), instala la ruta de los hosts .example
     * (una vez por JVM) y la apunta a este servidor. Devuelve el puerto.
     */
    public static synchronized int iniciar() {
        try {
            if (servidor == null) {
                cargarCatalogo();
                servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                servidor.createContext("/", ServidorJuego::atender);
                servidor.start();
            }
            if (System.getProperty(PROPIEDAD_RUTA) == null) {
                URL.setURLStreamHandlerFactory(new Ruta());
                System.setProperty(PROPIEDAD_RUTA, Ruta.class.getName());
            }
        } catch (IOException e) {
            throw new IllegalStateException("No se puede iniciar el servidor del juego", e);
        }
        int puerto = servidor.getAddress().getPort();
        System.setProperty(PROPIEDAD_PUERTO, String.valueOf(puerto));
        return puerto;
    }

    /**
     * El usuario creado al sincronizar con ese servicio ("google" o "facebook") e id social, o null.
     */
    public static synchronized Jugador usuario(String servicio, String idSocial) {
        for (Jugador j : jugadores) {
            Persona p = "google".equals(servicio) ? j.google : j.facebook;
            if (p != null && p.id.equals(idSocial)) {
                return j;
            }
        }
        return null;
    }

    /**
     * Las peticiones POST recibidas, en orden, como "host/ruta" (p. ej. "servidor.example/juego/sync").
     */
    public static synchronized List<String> peticiones() {
        return new ArrayList<>(peticiones);
    }

    private static void cargarCatalogo() throws IOException {
        datos = mapper.readTree(Files.readAllBytes(Paths.get(CATALOGO)));
        canciones.clear();
        cancionesPorGuion.clear();
        packs.clear();
        packDeCancion.clear();
        Map<String, Integer> ids = new HashMap<>();
        for (JsonNode categoria : datos.get("categorias")) {
            for (JsonNode pack : categoria.get("packs")) {
                packs.put(pack.get("id").asInt(), pack);
                int numero = 0;
                for (JsonNode c : pack.get("canciones")) {
                    int dificultad = c.get("dificultad").asInt();
                    String guion = "cancion_" + c.get("id").asInt();
                    int taps = contarTaps(eventosMapa(guion + ".json", dificultad));
                    ObjectNode cancion = mapper.createObjectNode()
                            .put("id", c.get("id").asInt())
                            .put("dificultad", dificultad)
                            .put("puntuacion_minima", taps * (3 + dificultad))
                            .put("titulo_cancion", c.get("titulo").asText())
                            .put("enlace", "https://juego.example/res/audio/" + guion + ".mp3")
                            .put("urlguion", guion + ".json")
                            .put("numero", ++numero)
                            .put("num_monedas", 4 + 2 * dificultad)
                            .put("num_trampas", 2 * dificultad)
                            .put("num_caritas_extra", 2 + dificultad)
                            .put("precio", datos.get("precio_cancion").asInt())
                            .put("idlogro", "");
                    ObjectNode album = cancion.putObject("album")
                            .put("id", idDe(ids, "album", c.get("album").asText()))
                            .put("titulo", c.get("album").asText());
                    album.put("caratula", "https://juego.example/res/imgs/album_" + album.get("id").asInt() + ".png");
                    album.putObject("artista").put("id", idDe(ids, "artista", c.get("artista").asText()))
                            .put("nombre", c.get("artista").asText());
                    cancion.putObject("genero").put("id", idDe(ids, "genero", c.get("genero").asText()))
                            .put("nombre", c.get("genero").asText());
                    packDeCancion.put(c.get("id").asInt(), pack.get("id").asInt());
                    canciones.put(c.get("id").asInt(), cancion);
                    cancionesPorGuion.put(guion + ".json", cancion);
                }
            }
        }
    }

    // Id de un álbum, artista o género: el orden en que aparece su nombre por primera vez.
    private static int idDe(Map<String, Integer> ids, String tipo, String nombre) {
        Integer id = ids.get(tipo + ":" + nombre);
        if (id == null) {
            id = (int) ids.keySet().stream().filter(k -> k.startsWith(tipo + ":")).count() + 1;
            ids.put(tipo + ":" + nombre, id);
        }
        return id;
    }

    /**
     * Ruta de los hosts .example: cada URL http/https a uno de ellos se abre como
     * http://127.0.0.1:puerto/host/ruta; el http a 127.0.0.1 sigue con el manejador del JDK (tomado de
     * una URL creada antes de instalar la ruta) y cualquier otro host da IOException.
     */
    static class Ruta extends URLStreamHandler implements URLStreamHandlerFactory {
        private final URL local;

        Ruta() throws IOException {
            local = new URL("http://127.0.0.1/");
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocolo) {
            return "http".equals(protocolo) || "https".equals(protocolo) ? this : null;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost();
            if (host.endsWith(".example")) {
                return new URL(local, "http://127.0.0.1:" + System.getProperty(PROPIEDAD_PUERTO) + "/" + host
                        + url.getFile()).openConnection();
            } else if ("http".equals(url.getProtocol()) && (host.equals("127.0.0.1") || host.equals("localhost"))) {
                return new URL(local, url.toExternalForm()).openConnection();
            }
            throw new IOException("Host no servido: " + host);
        }
    }

    // endregion
    // region Peticiones

    private static void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath().substring(1);
        byte[] cuerpo;
        if ("GET".equals(intercambio.getRequestMethod())) {
            intercambio.getResponseHeaders().set("Content-Type", "image/png");
            cuerpo = png(ruta.hashCode() & 0xFFFFFF);
        } else {
            String peticion = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonNode respuesta;
            synchronized (ServidorJuego.class) {
                peticiones.add(ruta);
                try {
                    respuesta = responder(ruta, parametros(peticion));
                } catch (RuntimeException e) {
                    respuesta = error("Error del servidor: " + e, 1);
                }
            }
            intercambio.getResponseHeaders().set("Content-Type", "application/json");
            cuerpo = (mapper.writeValueAsString(respuesta) + "\n").getBytes(StandardCharsets.US_ASCII);
        }
        intercambio.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    // El cuerpo es un formulario (application/x-www-form-urlencoded): se parte por '&', cada campo
    // por su primer '=' y se decodifica.
    private static Map<String, String> parametros(String cuerpo) {
        Map<String, String> parametros = new HashMap<>();
        for (String campo : cuerpo.split("&")) {
            int igual = campo.indexOf('=');
            if (igual > 0) {
                parametros.put(URLDecoder.decode(campo.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(campo.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }

    private static JsonNode responder(String ruta, Map<String, String> p) {
        Jugador j = jugador(p);
        switch (ruta) {
            case "servidor.example/juego/sync":
                return sincronizar(p);
            case "juego.example/get/packs/guest":
                return catalogo(null);
            case "rhythmgame.example/app/get/medals":
                return medallas(j, amigos(p.get("amigos")));
            case "juego.example/get/song/ranking":
                return ranking(j, amigos(p.get("amigos")), entero(p.get("idcancion")));
            case "api.example/get/song/map/guest":
                ObjectNode cancion = canciones.get(entero(p.get("idcancion")));
                return mapa(cancion != null ? cancion.get("urlguion").asText() : p.get("idcancion"), cancion);
            case "juego.example/sync/products":
                return exito().set("productos", datos.get("productos"));
            case "rhythmgame.example/app/get/poll":
                return exito().setAll((ObjectNode) datos.get("encuesta"));
            case "servidor.example/juego/sync/poll/morehits/answer":
                if (j != null && !j.encuestaMasHitsRespondida) {
                    j.encuestaMasHitsRespondida = true;
                    j.respuestaMasHits = p.get("respuesta");
                    j.monedas += entero(p.get("monedas"));
                }
                return exito();
        }
        if (j == null) {
            return error("Usuario no válido", 1);
        }
        switch (ruta) {
            case "juego.example/get/packs":
                return catalogo(j);
            case "api.example/get/song/map":
                return mapa(p.get("song_map"), cancionesPorGuion.get(p.get("song_map")));
            case "servidor.example/juego/sync/ads":
                j.conPublicidad = Boolean.parseBoolean(p.get("con_publi"));
                return exito();
            case "servidor.example/tap/update/user/gcm/token":
                j.gcmToken = p.get("gcm_token");
                return exito();
            case "juego.example/sync/eula/accepted":
                j.legalesAceptados = true;
                return exito();
            case "servidor.example/juego/sync/tutorial/done":
                j.tutorialHecho = true;
                return exito();
            case "servidor.example/tap/update/user/easter/done":
                j.easterHecho = true;
                j.monedas += entero(p.get("monedas"));
                return exito();
            case "servidor.example/juego/sync/poll/answer":
                return responderEncuesta(j, p);
            case "tienda.example/app/buy/pack":
                return comprarPack(j, entero(p.get("idpack")));
            case "tienda.example/app/buy/product":
                return comprarProducto(j, p.get("sku"));
            case "servidor.example/juego/sync/result":
                return guardarResultado(j, p);
            case "rhythmgame.example/app/unlock/song":
                ObjectNode desbloqueada = canciones.get(entero(p.get("idcancion")));
                if (desbloqueada == null || packDeCancion.get(desbloqueada.get("id").asInt()) != entero(p.get("idpack"))) {
                    return error("Canción no encontrada", 1);
                }
                j.cancionesDesbloqueadas.add(desbloqueada.get("id").asInt());
                return exito();
            case "juego.example/update/coins/add":
                j.monedas += entero(p.get("quantity"));
                return exito();
            case "juego.example/update/coins/substract":
                // Las monedas de una canción comprada se cobran solo aquí, no al desbloquearla.
                if (j.monedas < entero(p.get("quantity"))) {
                    return error("No tienes monedas suficientes", 1);
                }
                j.monedas -= entero(p.get("quantity"));
                return exito();
            case "rhythmgame.example/app/push/friend/pass":
                // Los avisos a los amigos no salen de aquí: la petición queda en peticiones() y cada
                // amigo de la lista (por su id de la app) cuenta el aviso en avisosSuperado.
                try {
                    for (JsonNode amigo : mapper.readTree(p.get("amigos"))) {
                        for (Jugador a : jugadores) {
                            a.avisosSuperado += a.id == amigo.path("id").asInt() ? 1 : 0;
                        }
                    }
                } catch (IOException e) {
                    return error("Lista de amigos no válida", 1);
                }
                return exito();
        }
        return error("Ruta desconocida: " + ruta, 1);
    }

    private static ObjectNode exito() {
        return mapper.createObjectNode().put("successNumber", 1);
    }

    private static ObjectNode error(String mensaje, int numero) {
        return mapper.createObjectNode().put("successNumber", 0).put("errorNumber", numero).put("error", mensaje);
    }

    private static int entero(String valor) {
        try {
            return Integer.parseInt(valor);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // El usuario de idusuario si el token coincide.
    private static Jugador jugador(Map<String, String> p) {
        for (Jugador j : jugadores) {
            if (j.id == entero(p.get("idusuario")) && j.token.equals(p.get("token"))) {
                return j;
            }
        }
        return null;
    }

    // Los usuarios de la lista de amigos (ids sociales de Google o Facebook).
    private static List<Jugador> amigos(String amigos) {
        List<Jugador> lista = new ArrayList<>();
        try {
            for (JsonNode amigo : mapper.readTree(amigos)) {
                for (Jugador j : jugadores) {
                    String id = amigo.path("id").asText();
                    if (!lista.contains(j) && ((j.google != null && j.google.id.equals(id))
                            || (j.facebook != null && j.facebook.id.equals(id)))) {
                        lista.add(j);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Sin una lista válida no hay amigos.
        }
        return lista;
    }

    // endregion
    // region Usuario

    private static JsonNode sincronizar(Map<String, String> p) {
        String servicio = p.get("servicio"), idSocial = p.get("id");
        if (!("google".equals(servicio) || "facebook".equals(servicio)) || idSocial == null
                || idSocial.isEmpty() || idSocial.equals("null")) {
            return error("Faltan los datos de la cuenta", 1);
        }
        Jugador j = usuario(servicio, idSocial);
        int premio = 0;
        if (j == null) {
            j = new Jugador();
            j.id = jugadores.isEmpty() ? 1 : jugadores.get(jugadores.size() - 1).id + 1;
            j.token = UUID.randomUUID().toString();
            j.monedas = datos.get("monedas_iniciales").asInt();
            for (JsonNode idPack : datos.get("packs_iniciales")) {
                j.packs.add(idPack.asInt());
            }
            j.ultimoAcceso = LocalDate.now();
            jugadores.add(j);
        } else if (j.ultimoAcceso.isBefore(LocalDate.now())) {
            premio = datos.get("premio_acceso_diario").asInt();
            j.monedas += premio;
            j.ultimoAcceso = LocalDate.now();
        }
        Persona persona = new Persona();
        persona.id = idSocial;
        persona.nombre = p.get("nombre");
        persona.email = p.get("email");
        persona.fotoUrl = p.get("foto_url");
        if (servicio.equals("google")) {
            j.google = persona;
        } else {
            j.facebook = persona;
        }
        j.idioma = p.get("idioma");

        int packsSuperados = 0;
        for (int idPack : packs.keySet()) {
            packsSuperados += packSuperado(j, idPack) ? 1 : 0;
        }
        ObjectNode d = mapper.createObjectNode().put("id", j.id).put("token", j.token)
                .put("puntos", j.puntos).put("monedas", j.monedas).put("monedas_compradas", j.monedasCompradas)
                .put("packs_comprados", j.packsComprados).put("combos", j.combos)
                .put("num_canciones_superadas", j.cancionesSuperadas.size())
                .put("num_packs_superados", packsSuperados)
                .put("con_publi", j.conPublicidad).put("easter_hecho", j.easterHecho)
                .put("encuesta_mas_hits_respondida", j.encuestaMasHitsRespondida)
                .put("gcm_token", j.gcmToken).put("acepto_legales", j.legalesAceptados)
                .put("tutorial_hecho", j.tutorialHecho).put("idioma", j.idioma);
        d.putObject("acceso_diario").put("hay_premio", premio > 0).put("cantidad", j.monedas)
                .put("cantidad_monedas_sumadas", premio);
        d.set("google", persona(j.google));
        d.set("facebook", persona(j.facebook));
        return exito().set("datos", d);
    }

    private static JsonNode persona(Persona p) {
        if (p == null) {
            return null;
        }
        return mapper.createObjectNode().put("id", p.id).put("nombre", p.nombre).put("email", p.email)
                .put("foto_url", p.fotoUrl);
    }

    private static JsonNode responderEncuesta(Jugador j, Map<String, String> p) {
        int idEncuesta = entero(p.get("idencuesta"));
        JsonNode encuesta = datos.get("encuesta");
        if ("1".equals(p.get("sumar_monedas")) && !j.respuestasEncuestas.containsKey(idEncuesta)
                && encuesta.get("id").asInt() == idEncuesta) {
            j.monedas += encuesta.get("premio").asInt();
        }
        j.respuestasEncuestas.put(idEncuesta, entero(p.get("idrespuesta")));
        return exito().put("cantidad", j.monedas);
    }

    private static JsonNode comprarPack(Jugador j, int idPack) {
        JsonNode pack = packs.get(idPack);
        if (pack == null || pack.get("proximamente").asBoolean()) {
            return error("Pack no disponible", 2);
        } else if (pack.get("gratuito").asBoolean() || j.packs.contains(idPack)) {
            return error("Ya tienes este pack", 1);
        } else if (j.monedas < pack.get("precio").asInt()) {
            return error("No tienes monedas suficientes", 1);
        }
        j.monedas -= pack.get("precio").asInt();
        j.packs.add(idPack);
        j.packsComprados++;
        return exito().put("precio", pack.get("precio").asInt());
    }

    private static JsonNode comprarProducto(Jugador j, String sku) {
        for (JsonNode producto : datos.get("productos")) {
            if (producto.get("sku").asText().equals(sku)) {
                if (sku.endsWith(".adfree")) {
                    j.conPublicidad = false;
                }
                j.monedas += producto.get("cantidad").asInt();
                j.monedasCompradas += producto.get("cantidad").asInt();
                return exito();
            }
        }
        return error("Producto desconocido", 1);
    }

    private static JsonNode guardarResultado(Jugador j, Map<String, String> p) {
        int idCancion = entero(p.get("idcancion")), puntos = entero(p.get("puntos"));
        if (!canciones.containsKey(idCancion)) {
            return error("Canción no encontrada", 1);
        }
        j.puntos += puntos;
        j.monedas += entero(p.get("monedas"));
        j.combos += entero(p.get("combos"));
        j.mejoresPuntuaciones.merge(idCancion, puntos, Math::max);
        if (Boolean.parseBoolean(p.get("superada"))) {
            j.cancionesSuperadas.add(idCancion);
        }
        return exito();
    }

    // endregion
    // region Catálogo, ranking, medallas y mapas

    private static boolean packSuperado(Jugador j, int idPack) {
        for (JsonNode c : packs.get(idPack).get("canciones")) {
            if (!j.cancionesSuperadas.contains(c.get("id").asInt())) {
                return false;
            }
        }
        return true;
    }

    private static JsonNode catalogo(Jugador j) {
        ArrayNode categorias = mapper.createArrayNode();
        for (JsonNode categoria : datos.get("categorias")) {
            ObjectNode cat = categorias.addObject().put("id", categoria.get("id").asInt())
                    .put("nombre", categoria.get("nombre").asText());
            ArrayNode listaPacks = cat.putArray("packs");
            for (JsonNode pack : categoria.get("packs")) {
                int idPack = pack.get("id").asInt();
                boolean desbloqueado = pack.get("gratuito").asBoolean() || (j != null && j.packs.contains(idPack));
                ObjectNode pk = listaPacks.addObject().put("id", idPack).put("nombre", pack.get("nombre").asText())
                        .put("desbloqueado", desbloqueado).put("id_categoria", categoria.get("id").asInt())
                        .put("caratula", pack.get("caratula").asText())
                        .put("caratula_comprar", pack.get("caratula_comprar").asText())
                        .put("nombre_categoria", categoria.get("nombre").asText())
                        .put("precio", pack.get("precio").asInt())
                        .put("superado", j != null && packSuperado(j, idPack)).put("activo", true)
                        .put("imagen_fondo_juego", categoria.get("fondo").asText())
                        .put("proximamente", pack.get("proximamente").asBoolean())
                        .put("gratuito", pack.get("gratuito").asBoolean()).put("idlogro", "");
                ArrayNode lista = pk.putArray("canciones");
                for (JsonNode c : pack.get("canciones")) {
                    ObjectNode cancion = canciones.get(c.get("id").asInt()).deepCopy();
                    int id = cancion.get("id").asInt();
                    cancion.put("disponible", cancion.get("numero").asInt() == 1
                                    || (j != null && j.cancionesDesbloqueadas.contains(id)))
                            .put("superada", j != null && j.cancionesSuperadas.contains(id))
                            .put("cancion_jugada", j != null && j.mejoresPuntuaciones.containsKey(id))
                            .put("max_puntuacion_usuario", j != null ? j.mejoresPuntuaciones.getOrDefault(id, 0) : 0);
                    lista.add(cancion);
                }
            }
        }
        return exito().set("categorias", categorias);
    }

    private static List<Jugador> ordenarPorPuntuacion(List<Jugador> lista, int idCancion) {
        List<Jugador> ordenados = new ArrayList<>();
        for (Jugador j : lista) {
            if (j.mejoresPuntuaciones.containsKey(idCancion)) {
                ordenados.add(j);
            }
        }
        ordenados.sort(Comparator.comparing((Jugador j) -> -j.mejoresPuntuaciones.get(idCancion)));
        return ordenados;
    }

    // Ranking de la canción entre el usuario y sus amigos: los tres primeros, de mayor a menor.
    private static JsonNode ranking(Jugador j, List<Jugador> amigos, int idCancion) {
        if (j != null && !amigos.contains(j)) {
            amigos.add(j);
        }
        ArrayNode lista = mapper.createArrayNode();
        for (Jugador a : ordenarPorPuntuacion(amigos, idCancion)) {
            if (lista.size() < 3) {
                lista.addObject().put("idusuario", a.id).put("puntuacion", a.mejoresPuntuaciones.get(idCancion))
                        .put("google_nombre", a.google != null ? a.google.nombre : null)
                        .put("google_foto", a.google != null ? a.google.fotoUrl : null)
                        .put("facebook_nombre", a.facebook != null ? a.facebook.nombre : null)
                        .put("facebook_foto", a.facebook != null ? a.facebook.fotoUrl : null);
            }
        }
        return exito().set("amigos", lista);
    }

    // Medallas del usuario: su puesto (desde 1) entre sus amigos en cada canción que ha jugado.
    private static JsonNode medallas(Jugador j, List<Jugador> amigos) {
        int[] total = new int[4];
        ArrayNode lista = mapper.createArrayNode();
        for (Map.Entry<Integer, JsonNode> pack : packs.entrySet()) {
            ArrayNode listaCanciones = mapper.createArrayNode();
            for (JsonNode c : pack.getValue().get("canciones")) {
                int id = c.get("id").asInt();
                if (j != null && j.mejoresPuntuaciones.containsKey(id)) {
                    int pos = 1;
                    for (Jugador a : amigos) {
                        if (a != j && a.mejoresPuntuaciones.getOrDefault(id, -1) > j.mejoresPuntuaciones.get(id)) {
                            pos++;
                        }
                    }
                    total[Math.min(pos, 4) - 1]++;
                    listaCanciones.addObject().put("idcancion", id).put("pos", pos);
                }
            }
            if (listaCanciones.size() > 0) {
                lista.addObject().put("idpack", pack.getKey()).set("canciones", listaCanciones);
            }
        }
        ObjectNode respuesta = exito();
        respuesta.putObject("total_medallas").put("oro", total[0]).put("plata", total[1]).put("bronce", total[2]);
        return respuesta.set("medallas", lista);
    }

    /**
     * Mapa de notas calculado a partir del guion (la misma canción da siempre el mismo mapa): a 120 bpm,
     * una nota cada (120 - 20 * dificultad) centésimas de pulso, algunas en pareja, botones 1 a 9,
     * cada NoteOn con su NoteOff antes de que se repita el botón.
     */
    private static JsonNode mapa(String guion, JsonNode cancion) {
        ObjectNode mapa = mapper.createObjectNode();
        ArrayNode pistas = mapa.putObject("MIDIFile").putArray("Track");
        ArrayNode cabecera = pistas.addObject().putArray("Event");
        cabecera.addObject().put("Absolute", 0).putObject("TimeSignature").put("_Numerator", 4).put("_Denominator", 4);
        cabecera.addObject().put("Absolute", 0).putObject("SetTempo").put("_Value", 500000);
        pistas.addObject().set("Event", eventosMapa(String.valueOf(guion), cancion != null ? cancion.get("dificultad").asInt() : 2));
        return mapa;
    }

    private static ArrayNode eventosMapa(String guion, int dificultad) {
        Random aleatorio = new Random(guion.hashCode());
        int paso = 120 - 20 * dificultad;
        ArrayNode eventos = mapper.createArrayNode();
        for (int i = 0; i < 40 + 20 * dificultad; i++) {
            int inicio = 100 + i * paso;
            int boton = 1 + aleatorio.nextInt(9);
            int[] botones = aleatorio.nextInt(5) == 0 ? new int[]{boton, 1 + (boton + aleatorio.nextInt(8)) % 9} : new int[]{boton};
            for (int b : botones) {
                eventos.addObject().put("Absolute", inicio).putObject("NoteOn").put("_Note", b + "1");
            }
            for (int b : botones) {
                eventos.addObject().put("Absolute", inicio + paso / 2).putObject("NoteOff").put("_Note", b + "1");
            }
        }
        return eventos;
    }

    private static int contarTaps(ArrayNode eventos) {
        int taps = 0;
        for (JsonNode evento : eventos) {
            taps += evento.has("NoteOn") ? 1 : 0;
        }
        return taps;
    }

    // PNG de 64x64 de un solo color (RGB): las fotos de perfil se recortan en círculo y se ven en grande.
    private static byte[] png(int color) throws IOException {
        ByteArrayOutputStream filas = new ByteArrayOutputStream();
        try (DeflaterOutputStream comprimido = new DeflaterOutputStream(filas)) {
            for (int y = 0; y < 64; y++) {
                comprimido.write(0);
                for (int x = 0; x < 64; x++) {
                    comprimido.write(new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream salida = new DataOutputStream(png);
        salida.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        trozoPng(salida, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        trozoPng(salida, "IDAT", filas.toByteArray());
        trozoPng(salida, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void trozoPng(DataOutputStream salida, String tipo, byte[] datosTrozo) throws IOException {
        byte[] cabecera = tipo.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(cabecera);
        crc.update(datosTrozo);
        salida.writeInt(datosTrozo.length);
        salida.write(cabecera);
        salida.write(datosTrozo);
        salida.writeInt((int) crc.getValue());
    }

    // endregion
}
