/*
 * Stand-in for the app's web server, which can't be had here: get_rooms.php, clear_user.php,
 * add_rooms.php, upload.php and the uploaded photos under imagenes/. Plain Java on the JDK's own
 * HTTP server; it keeps each user's rooms and the uploaded files in memory while it runs.
 * Start: java stubs/ServidorWeb.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorWeb {

    private static final Pattern FOTO = Pattern.compile("name=\"fotoUp\"; filename=\"([^\"]*)\"");

    // Habitaciones de cada usuario, en orden: {NAME, SRC, URL}
    public final Map<String, List<String[]>> habitaciones = new ConcurrentHashMap<>();
    // Ficheros subidos, por su nombre
    public final Map<String, byte[]> imagenes = new ConcurrentHashMap<>();
    public final HttpServer servidor;

    public ServidorWeb(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public static void main(String[] args) throws IOException {
        ServidorWeb web = new ServidorWeb(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + web.servidor.getAddress().getPort() + "/");
    }

    private void atender(HttpExchange peticion) throws IOException {
        String ruta = peticion.getRequestURI().getPath();
        Map<String, String> p = parametros(peticion.getRequestURI().getRawQuery());
        byte[] cuerpo = peticion.getRequestBody().readAllBytes();
        List<String[]> rooms = habitaciones.computeIfAbsent(p.getOrDefault("user", ""),
                u -> Collections.synchronizedList(new ArrayList<>()));
        byte[] respuesta = new byte[0];
        int estado = 200;
        switch (ruta) {
            case "/get_rooms.php":
                StringBuilder json = new StringBuilder("{\"Configuracion\":[");
                synchronized (rooms) {
                    for (String[] r : rooms) {
                        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                                .append("{\"NAME\":").append(cadena(r[0]))
                                .append(",\"SRC\":").append(cadena(r[1]))
                                .append(",\"URL\":").append(cadena(r[2])).append('}');
                    }
                }
                respuesta = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
                break;
            case "/clear_user.php":
                rooms.clear();
                break;
            case "/add_rooms.php":
                rooms.add(new String[]{p.getOrDefault("name", ""), p.getOrDefault("src", ""), p.getOrDefault("url", "")});
                break;
            case "/upload.php":
                estado = subirFoto(peticion.getRequestHeaders().getFirst("Content-Type"), cuerpo) ? 200 : 400;
                break;
            default:
                byte[] imagen = ruta.startsWith("/imagenes/") ? imagenes.get(ruta.substring(10)) : null;
                if (imagen == null) {
                    estado = 404;
                } else {
                    respuesta = imagen;
                }
        }
        peticion.sendResponseHeaders(estado, respuesta.length == 0 ? -1 : respuesta.length);
        peticion.getResponseBody().write(respuesta);
        peticion.close();
    }

    // Guarda el fichero de la parte "fotoUp" de un cuerpo multipart/form-data con su nombre
    private boolean subirFoto(String tipo, byte[] cuerpo) {
        if (tipo == null || !tipo.contains("boundary=")) {
            return false;
        }
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split(Pattern.quote(limite))) {
            int inicio = parte.indexOf("\r\n\r\n");
            Matcher m = FOTO.matcher(inicio < 0 ? "" : parte.substring(0, inicio));
            if (m.find()) {
                String datos = parte.substring(inicio + 4, parte.length() - 2);
                imagenes.put(new File(m.group(1)).getName(), datos.getBytes(StandardCharsets.ISO_8859_1));
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> p = new HashMap<>();
        for (String par : query == null ? new String[0] : query.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String cadena(String valor) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : valor.toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }
}
