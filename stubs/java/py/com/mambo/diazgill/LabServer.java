/*
 * Serves the lab's HTTP routes from data read once at construction, so edits to lab.json only show
 * after a new instance. handle decodes each path segment and picks the route by the first one:
 * logins, order lists and codes come back as JSON, a matching order with TienePdf "true" comes
 * back as a PDF built with one page per entry in its "paginas", and the version route returns the
 * "version" string. Pushed tokens and uploaded requests are appended to the public lists, and each
 * upload's photo and JSON are written under target/uploads, so tests can inspect them afterwards.
 * Any exception, including one from a missing path segment, becomes a 500 whose body is the
 * exception's text.
 */
package py.com.mambo.diazgill;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the lab's server and for the version page, which can't be had here: a small HTTP
 * server (JDK com.sun.net.httpserver) on a free loopback port, answering from stubs/data/lab.json
 * (patients, orders with their result pages, codes, published version) and
 * stubs/data/database.sqlite (the catalogue). The version page's fixed address reaches it through
 * the JVM's http.proxyHost/http.proxyPort settings.
 */
public class LabServer {
    static final File DATA = new File("stubs/data");

    /** Tokens registered through /push_notifications/save_token, as "token platform". */
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    /** Folders of the analysis requests stored by /upload_analisis. */
    public final List<File> solicitudes = new CopyOnWriteArrayList<>();

    private final JSONObject lab;
    private final HttpServer server;

    public LabServer() throws IOException, JSONException {
        lab = new JSONObject(new String(Files.readAllBytes(new File(DATA, "lab.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            switch (path.length > 1 ? path[1] : "") {
                case "database":
                    send(exchange, 200, "application/x-sqlite3", Files.readAllBytes(new File(DATA, "database.sqlite").toPath()));
                    break;
                case "login_usuario":
                    sendJson(exchange, login(path[2], path[3]));
                    break;
                case "resultados_paciente":
                    sendJson(exchange, ordenes(path[2], path[3]));
                    break;
                case "get_orden":
                    JSONObject orden = orden(path[2], path[3], path[4], path[5]);
                    if (orden == null) {
                        send(exchange, 404, "text/plain", "Orden no encontrada".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, "application/pdf", pdf(orden));
                    }
                    break;
                case "check_codigo":
                    sendJson(exchange, codigo(new JSONObject(body).optString("codigo")));
                    break;
                case "upload_analisis":
                    guardarSolicitud(new JSONObject(body));
                    send(exchange, 200, "text/plain", "sip".getBytes(StandardCharsets.UTF_8));
                    break;
                case "push_notifications":
                    tokens.add(form(body, "token") + " " + form(body, "platform"));
                    send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                case "check_version.php":
                    send(exchange, 200, "text/html; charset=utf-8", lab.getString("version").getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(exchange, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject login(String usuario, String password) throws JSONException {
        JSONArray pacientes = lab.getJSONArray("pacientes");
        for (int i = 0; i < pacientes.length(); i++) {
            JSONObject paciente = pacientes.getJSONObject(i);
            if (paciente.getString("usuario").equals(usuario) && paciente.getString("password").equals(password)) {
                JSONObject respuesta = error(0, "");
                for (String key : new String[]{"nombrePaciente", "apellidoPaciente", "sucursal", "cod_pac"}) {
                    respuesta.put(key, paciente.getString(key));
                }
                return respuesta;
            }
        }
        return error(1, "Usuario o contraseña incorrectos");
    }

    private JSONObject ordenes(String sucursal, String codPac) throws JSONException {
        JSONArray ordenes = new JSONArray();
        JSONArray todas = lab.getJSONArray("ordenes");
        for (int i = 0; i < todas.length(); i++) {
            JSONObject orden = todas.getJSONObject(i);
            if (orden.getString("Sucursal").equals(sucursal) && orden.getString("cod_pac").equals(codPac)) {
                JSONObject fila = new JSONObject(orden.toString());
                fila.remove("cod_pac");
                fila.remove("paginas");
                ordenes.put(fila);
            }
        }
        return error(0, "").put("ordenes", ordenes);
    }

    private JSONObject orden(String sucursal, String nroOrden, String nroExt, String nroEnt) throws JSONException {
        JSONArray todas = lab.getJSONArray("ordenes");
        for (int i = 0; i < todas.length(); i++) {
            JSONObject orden = todas.getJSONObject(i);
            if (orden.getString("Sucursal").equals(sucursal) && orden.getString("NroOrden").equals(nroOrden)
                    && orden.getString("NroExt").equals(nroExt) && orden.getString("NroEnt").equals(nroEnt)
                    && orden.getString("TienePdf").equals("true")) {
                return orden;
            }
        }
        return null;
    }

    /** The order's result as a PDF: one page for each group of result lines. */
    private static byte[] pdf(JSONObject orden) throws IOException, JSONException {
        JSONArray paginas = orden.getJSONArray("paginas");
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int i = 0; i < paginas.length(); i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(font, 16);
                    text.setLeading(24);
                    text.newLineAtOffset(50, 780);
                    text.showText("Orden " + orden.getString("NroOrden") + " - página " + (i + 1) + " de " + paginas.length());
                    JSONArray lineas = paginas.getJSONArray(i);
                    for (int j = 0; j < lineas.length(); j++) {
                        text.newLine();
                        text.showText(lineas.getString(j));
                    }
                    text.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private JSONObject codigo(String codigo) throws JSONException {
        JSONArray codigos = lab.getJSONArray("codigos");
        for (int i = 0; i < codigos.length(); i++) {
            if (codigos.getJSONObject(i).getString("codigo").equals(codigo)) {
                return codigos.getJSONObject(i);
            }
        }
        return new JSONObject().put("error", "El código " + codigo + " no es válido");
    }

    private void guardarSolicitud(JSONObject solicitud) throws IOException, JSONException {
        File carpeta = new File("target/uploads/" + System.currentTimeMillis() + "-" + solicitudes.size());
        carpeta.mkdirs();
        byte[] foto = Base64.getMimeDecoder().decode(solicitud.getString("foto"));
        Files.write(new File(carpeta, "foto.jpg").toPath(), foto);
        solicitud.remove("foto");
        Files.write(new File(carpeta, "solicitud.json").toPath(), solicitud.toString().getBytes(StandardCharsets.UTF_8));
        solicitudes.add(carpeta);
    }

    private static String form(String body, String name) {
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static JSONObject error(int codigo, String descripcion) throws JSONException {
        return new JSONObject().put("Error", new JSONObject().put("Codigo", codigo).put("Descripcion", descripcion));
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
