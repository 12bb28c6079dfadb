/*
 * Plain stand-in for the conector: the remote server that CASTV TVs pair with and that sends them
 * commands. It is not the real conector; it speaks the protocol the app's ConnectorLink speaks
 * (pairing, reports, probe, command results, library and frame uploads, update download) on
 * https://localhost:8443 with the stand-in certificate (target/stubs/stand-in.p12), keeps its state
 * in memory and writes a copy of it to target/stubs/conector/estado.json for people to read.
 * Admin paths under /admin/ let tests and people make pairing codes, queue commands, set the
 * folders, settings and TMDB key the TVs get, and read what the TVs sent (see README.md).
 * JDK only: run with `java stubs/conector/ConectorServer.java` from the project's root.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConectorServer {

    static final int PORT = 8443;
    static final Path DIR = Paths.get("target/stubs/conector");
    static final Path APKS = DIR.resolve("apk");
    static final Path CAPTURAS = DIR.resolve("capturas");
    static final long CODIGO_MINUTOS = 15;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();

    // Everything below is guarded by LOCK.
    static Map<String, Map<String, Object>> codigos = new LinkedHashMap<>();      // code or token -> {vence, nombre}
    static Map<String, Device> dispositivos = new LinkedHashMap<>();              // device key -> device
    static Set<String> revocadas = new LinkedHashSet<>();                         // keys unlinked by the conector
    static Object fuentes;          // List sent as "fuentes", or null while never set
    static Object ajustes;          // Map sent as "ajustes", or null while never set
    static String tmdb = "";        // TMDB key sent as "tmdb", or "" while never set
    static long siguienteId = 1;    // command ids
    static long siguienteFuente = 1; // ids given to folders that come without one

    static final class Device {
        String llave, equipo, nombre, modelo, version, base;
        long versionCode, vinculada, ultimoContacto, ultimoReporte, erroresCuando;
        int reportes;
        Map<String, Object> estado;
        String errores;
        List<Map<String, Object>> cola = new ArrayList<>();        // undelivered commands
        List<Map<String, Object>> entregados = new ArrayList<>();  // delivered commands (with their result once posted)
        List<Map<String, Object>> resultados = new ArrayList<>();  // every /tv/resultado body, in order
        List<Map<String, Object>> capturas = new ArrayList<>();
        List<Map<String, Object>> descargas = new ArrayList<>();
        Map<String, Object> biblioteca;
        String fuentesEntregadas, ajustesEntregados, tmdbEntregado; // hashes sent in a main report reply
        String resultadoTipo;   // type of the command whose result came last, until the next report
        long resultadoCuando;

        Map<String, Object> toJson() {
            Map<String, Object> m = obj("llave", llave, "equipo", equipo, "nombre", nombre, "modelo", modelo,
                    "version", version, "version_code", versionCode, "base", base, "vinculada", vinculada,
                    "ultimo_contacto", ultimoContacto, "ultimo_reporte", ultimoReporte, "reportes", reportes);
            if (estado != null) m.put("estado", estado);
            if (errores != null) { m.put("errores", errores); m.put("errores_cuando", erroresCuando); }
            m.put("pendientes", cola);
            m.put("entregados", entregados);
            m.put("resultados", resultados);
            if (biblioteca != null) m.put("biblioteca", biblioteca);
            m.put("capturas", capturas);
            m.put("descargas", descargas);
            m.put("hay", hay(this));
            return m;
        }
    }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(APKS);
        Files.createDirectories(CAPTURAS);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs/stand-in.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ConectorServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        guardar();
        System.out.println("conector stand-in on https://localhost:" + PORT);
    }

    /** A reply: HTTP status, content type and body. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
        static Reply error(int status, String text) {
            return json(status, obj("error", text));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) {
                reply = path.startsWith("/admin/") ? admin(ex, path, body) : tv(ex, path, body);
                if (ex.getRequestMethod().equals("POST")) guardar();
            }
        } catch (Json.BadJson e) {
            reply = Reply.error(400, "JSON inválido: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Error del conector: " + e);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    // ---------------------------------------------------------------- the TV's side (/tv/...)

    static Reply tv(HttpExchange ex, String path, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        if (path.equals("/tv/vincular") && method.equals("POST")) {
            return vincular(ex, form(new String(body, StandardCharsets.UTF_8)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String llave = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Device d = dispositivos.get(llave);
        if (d == null) {
            if (revocadas.contains(llave)) {
                // The conector unlinked this TV: the probe reports work so the TV syncs and the
                // report reply tells it to forget the link.
                if (path.equals("/tv/pendientes")) return Reply.json(200, obj("hay", 1));
                if (path.equals("/tv/reporte")) return Reply.json(200, obj("desvinculada", true));
                return Reply.json(401, obj("error", "Esta TV ya no está vinculada con el conector.", "desvinculada", true));
            }
            return Reply.error(401, "Esta TV no está vinculada con el conector.");
        }
        d.ultimoContacto = System.currentTimeMillis();
        if (path.startsWith("/tv/actualizacion/") && method.equals("GET")) {
            return descarga(d, path.substring("/tv/actualizacion/".length()));
        }
        switch (path) {
            case "/tv/pendientes":
                if (!method.equals("GET")) break;
                return Reply.json(200, obj("hay", hay(d)));
            case "/tv/reporte":
                if (!method.equals("POST")) break;
                return reporte(d, Json.asMap(Json.parse(new String(body, StandardCharsets.UTF_8))));
            case "/tv/resultado": {
                if (!method.equals("POST")) break;
                Map<String, Object> r = Json.asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
                long id = r.get("id") instanceof Number n ? n.longValue() : 0;
                Map<String, Object> cmd = null;
                for (Map<String, Object> c : d.entregados) {
                    if (c.get("id") instanceof Number n && n.longValue() == id) cmd = c;
                }
                Map<String, Object> res = obj("id", id, "tipo", cmd == null ? "" : cmd.get("tipo"),
                        "ok", Boolean.TRUE.equals(r.get("ok")), "resultado", String.valueOf(r.getOrDefault("resultado", "")),
                        "cuando", System.currentTimeMillis());
                d.resultados.add(res);
                if (cmd != null) {
                    cmd.put("ok", res.get("ok"));
                    cmd.put("resultado", res.get("resultado"));
                }
                // The TV follows each result (but the one of "reportar") with a report whose reply
                // it ignores; remember it so that report gets nothing new.
                d.resultadoTipo = (String) res.get("tipo");
                d.resultadoCuando = System.currentTimeMillis();
                return Reply.json(200, obj("ok", true));
            }
            case "/tv/biblioteca": {
                if (!method.equals("POST")) break;
                Map<String, Object> b = Json.asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
                List<Object> items = b.get("items") instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
                d.biblioteca = obj("sha", String.valueOf(b.getOrDefault("sha", "")), "total", items.size(),
                        "cuando", System.currentTimeMillis(), "items", items);
                return Reply.json(200, obj("ok", true, "recibidos", items.size()));
            }
            case "/tv/captura": {
                if (!method.equals("POST")) break;
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (!type.startsWith("image/jpeg")) return Reply.error(415, "La captura debe ser image/jpeg.");
                if (body.length == 0) return Reply.error(400, "Captura vacía.");
                String nombre = d.llave.substring(0, Math.min(d.llave.length(), 18)) + "-" + (d.capturas.size() + 1) + ".jpg";
                Files.write(CAPTURAS.resolve(nombre), body);
                d.capturas.add(obj("bytes", body.length, "sha256", sha256Hex(body),
                        "jpeg", body.length > 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8,
                        "archivo", CAPTURAS.resolve(nombre).toString(), "cuando", System.currentTimeMillis()));
                return Reply.json(200, obj("ok", true));
            }
            default:
                return Reply.error(404, "No existe " + path + " en el conector.");
        }
        return Reply.error(405, "Método no permitido.");
    }

    static Reply vincular(HttpExchange ex, Map<String, String> f) {
        String inscripcion = f.getOrDefault("inscripcion", "");
        String codigo = f.getOrDefault("codigo", "");
        String clave = inscripcion.isEmpty() ? codigo : inscripcion;
        if (clave.isEmpty()) return Reply.error(400, "Falta el código de vinculación.");
        if (inscripcion.isEmpty() && !codigo.matches("\\d{6}")) return Reply.error(400, "El código debe tener 6 dígitos.");
        Map<String, Object> c = codigos.get(clave);
        if (c == null) {
            return Reply.error(403, inscripcion.isEmpty() ? "Código incorrecto o ya usado." : "Inscripción incorrecta o ya usada.");
        }
        codigos.remove(clave); // one use only
        if (((Number) c.get("vence")).longValue() < System.currentTimeMillis()) {
            return Reply.error(403, inscripcion.isEmpty() ? "El código venció; genera otro." : "La inscripción venció; genera otra.");
        }
        String equipo = f.getOrDefault("equipo", "");
        // The same TV pairing again replaces its old entry (and key).
        dispositivos.values().removeIf(old -> !equipo.isEmpty() && old.equipo.equals(equipo));
        Device d = new Device();
        d.llave = "castv_dev_" + hex(24);
        d.equipo = equipo;
        String nombre = String.valueOf(c.getOrDefault("nombre", ""));
        d.nombre = nombre.isEmpty() ? f.getOrDefault("nombre", "TV") : nombre;
        d.modelo = f.getOrDefault("modelo", "");
        d.version = f.getOrDefault("version", "");
        try {
            d.versionCode = Long.parseLong(f.getOrDefault("version_code", "0"));
        } catch (NumberFormatException e) {
            d.versionCode = 0;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        d.base = "https://" + (host == null ? "localhost:" + PORT : host);
        d.vinculada = d.ultimoContacto = System.currentTimeMillis();
        dispositivos.put(d.llave, d);
        return Reply.json(200, obj("llave", d.llave, "nombre", d.nombre));
    }

    static Reply reporte(Device d, Map<String, Object> body) {
        long now = System.currentTimeMillis();
        boolean seguimiento = d.resultadoTipo != null && !d.resultadoTipo.equals("reportar") && now - d.resultadoCuando < 30_000;
        d.resultadoTipo = null;
        d.reportes++;
        d.ultimoReporte = now;
        Map<String, Object> estado = body.get("estado") instanceof Map<?, ?> ? Json.asMap(body.get("estado")) : new LinkedHashMap<>();
        d.estado = estado;
        if (body.get("errores") instanceof String e) {
            d.errores = e;
            d.erroresCuando = now;
        }
        Map<String, Object> r = obj("ok", true, "nombre", d.nombre);
        if (seguimiento) {
            return Reply.json(200, r); // the TV ignores this reply: nothing is delivered in it
        }
        // Folders, settings and TMDB key go out when the hash the TV reports is not the current one.
        if (fuentes != null && !sha256Hex(Json.write(fuentes)).equals(estado.get("fuentes_sha"))) {
            d.fuentesEntregadas = sha256Hex(Json.write(fuentes));
            r.put("fuentes", fuentes);
            r.put("fuentes_sha", d.fuentesEntregadas);
        }
        if (ajustes != null && !sha256Hex(Json.write(ajustes)).equals(estado.get("ajustes_sha"))) {
            d.ajustesEntregados = sha256Hex(Json.write(ajustes));
            r.put("ajustes", ajustes);
            r.put("ajustes_sha", d.ajustesEntregados);
        }
        if (!tmdb.isEmpty() && !sha256Hex(tmdb).equals(estado.get("tmdb_sha256"))) {
            d.tmdbEntregado = sha256Hex(tmdb);
            r.put("tmdb", tmdb);
        }
        Object sha = estado.get("biblioteca_sha");
        if (sha instanceof String s && !s.isEmpty() && (d.biblioteca == null || !s.equals(d.biblioteca.get("sha")))) {
            r.put("pedir_biblioteca", true);
        }
        if (!d.cola.isEmpty()) {
            List<Object> comandos = new ArrayList<>();
            for (Map<String, Object> c : d.cola) {
                Map<String, Object> sent = obj("id", c.get("id"), "tipo", c.get("tipo"));
                if (c.get("args") != null) sent.put("args", c.get("args"));
                comandos.add(sent);
                c.put("entregado", now);
                d.entregados.add(c);
            }
            d.cola.clear();
            r.put("comandos", comandos);
        }
        return Reply.json(200, r);
    }

    /** Undelivered work for the probe: queued commands, plus folders, settings or key not yet sent. */
    static int hay(Device d) {
        int n = d.cola.size();
        Map<?, ?> estado = d.estado == null ? Map.of() : d.estado;
        if (fuentes != null) {
            String h = sha256Hex(Json.write(fuentes));
            if (!h.equals(estado.get("fuentes_sha")) && !h.equals(d.fuentesEntregadas)) n++;
        }
        if (ajustes != null) {
            String h = sha256Hex(Json.write(ajustes));
            if (!h.equals(estado.get("ajustes_sha")) && !h.equals(d.ajustesEntregados)) n++;
        }
        if (!tmdb.isEmpty()) {
            String h = sha256Hex(tmdb);
            if (!h.equals(estado.get("tmdb_sha256")) && !h.equals(d.tmdbEntregado)) n++;
        }
        return n;
    }

    static Reply descarga(Device d, String nombre) throws IOException {
        if (!nombre.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(APKS.resolve(nombre))) {
            return Reply.error(404, "No hay " + nombre + " en el conector.");
        }
        byte[] apk = Files.readAllBytes(APKS.resolve(nombre));
        d.descargas.add(obj("archivo", nombre, "bytes", apk.length, "cuando", System.currentTimeMillis()));
        return new Reply(200, "application/vnd.android.package-archive", apk);
    }

    // ---------------------------------------------------------------- the admin side (/admin/...)

    static Reply admin(HttpExchange ex, String path, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        if (method.equals("GET")) {
            switch (path) {
                case "/admin/estado":
                    return Reply.json(200, estado());
                case "/admin/captura": {
                    Device d = dispositivo(q.get("llave"));
                    if (d == null || d.capturas.isEmpty()) return Reply.error(404, "No hay capturas.");
                    Map<String, Object> last = d.capturas.get(d.capturas.size() - 1);
                    return new Reply(200, "image/jpeg", Files.readAllBytes(Paths.get((String) last.get("archivo"))));
                }
                default:
                    return Reply.error(404, "No existe " + path + ".");
            }
        }
        if (!method.equals("POST")) return Reply.error(405, "Método no permitido.");
        if (path.equals("/admin/apk")) {
            String nombre = q.getOrDefault("nombre", "");
            if (!nombre.matches("[A-Za-z0-9._-]+\\.apk")) return Reply.error(400, "nombre=<archivo>.apk, con letras, cifras, . _ o -");
            Files.write(APKS.resolve(nombre), body);
            return Reply.json(200, obj("nombre", nombre, "bytes", body.length, "sha256", sha256Hex(body)));
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        Object json = text.isEmpty() ? new LinkedHashMap<String, Object>() : Json.parse(text);
        Map<String, Object> b = json instanceof Map<?, ?> ? Json.asMap(json) : new LinkedHashMap<>();
        switch (path) {
            case "/admin/codigo": {
                Map<String, Object> c = obj("vence", System.currentTimeMillis() + 60_000L
                        * (b.get("minutos") instanceof Number n ? n.longValue() : CODIGO_MINUTOS),
                        "nombre", String.valueOf(b.getOrDefault("nombre", "")));
                Object ins = b.get("inscripcion");
                if (ins != null && !Boolean.FALSE.equals(ins)) {
                    String token = ins instanceof String s ? s : "castv_ins_" + hex(16);
                    if (!token.startsWith("castv_ins_")) return Reply.error(400, "La inscripción empieza con castv_ins_.");
                    codigos.put(token, c);
                    return Reply.json(200, obj("inscripcion", token, "vence", c.get("vence")));
                }
                String codigo = b.get("codigo") instanceof String s ? s : String.format("%06d", RANDOM.nextInt(1_000_000));
                if (!codigo.matches("\\d{6}")) return Reply.error(400, "El código es de 6 dígitos.");
                codigos.put(codigo, c);
                return Reply.json(200, obj("codigo", codigo, "vence", c.get("vence")));
            }
            case "/admin/comando": {
                Device d = dispositivo((String) b.get("llave"));
                if (d == null) return Reply.error(409, "No hay ninguna TV vinculada con esa llave.");
                if (!(b.get("tipo") instanceof String tipo) || tipo.isEmpty()) return Reply.error(400, "Falta \"tipo\".");
                Map<String, Object> args = b.get("args") instanceof Map<?, ?> ? Json.asMap(b.get("args")) : null;
                if (tipo.equals("actualizar") && args != null && args.get("archivo") instanceof String archivo) {
                    // The APK in target/stubs/conector/apk/ goes out under this TV's own base, with its hash.
                    Path apk = APKS.resolve(archivo);
                    if (!archivo.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(apk)) return Reply.error(400, "No hay " + archivo + " en " + APKS + ".");
                    args.remove("archivo");
                    args.putIfAbsent("url", d.base + "/tv/actualizacion/" + archivo);
                    args.putIfAbsent("sha256", sha256Hex(Files.readAllBytes(apk)));
                }
                Map<String, Object> c = obj("id", siguienteId++, "tipo", tipo);
                if (args != null) c.put("args", args);
                c.put("encolado", System.currentTimeMillis());
                d.cola.add(c);
                return Reply.json(200, obj("id", c.get("id"), "llave", d.llave, "comando", c));
            }
            case "/admin/fuentes": {
                Object lista = json instanceof List<?> ? json : b.get("fuentes");
                if (!(lista instanceof List<?> l)) return Reply.error(400, "Manda una lista de carpetas o {\"fuentes\":[...]}.");
                List<Object> nuevas = new ArrayList<>();
                for (Object o : l) {
                    if (!(o instanceof Map<?, ?>)) return Reply.error(400, "Cada carpeta es un objeto.");
                    Map<String, Object> f = Json.asMap(o);
                    if (!(f.get("id") instanceof Number)) f.put("id", siguienteFuente++);
                    siguienteFuente = Math.max(siguienteFuente, ((Number) f.get("id")).longValue() + 1);
                    nuevas.add(f);
                }
                fuentes = nuevas;
                return Reply.json(200, obj("fuentes", fuentes, "fuentes_sha", sha256Hex(Json.write(fuentes))));
            }
            case "/admin/ajustes":
                if (!(json instanceof Map<?, ?>)) return Reply.error(400, "Manda un objeto de ajustes.");
                ajustes = b;
                return Reply.json(200, obj("ajustes", ajustes, "ajustes_sha", sha256Hex(Json.write(ajustes))));
            case "/admin/tmdb":
                tmdb = String.valueOf(b.getOrDefault("tmdb", "")).trim();
                return Reply.json(200, obj("tmdb_sha256", tmdb.isEmpty() ? "" : sha256Hex(tmdb)));
            case "/admin/desvincular": {
                Device d = dispositivo((String) b.get("llave"));
                if (d == null) return Reply.error(409, "No hay ninguna TV vinculada con esa llave.");
                dispositivos.remove(d.llave);
                revocadas.add(d.llave);
                return Reply.json(200, obj("llave", d.llave, "desvinculada", true));
            }
            case "/admin/reiniciar":
                codigos.clear();
                dispositivos.clear();
                revocadas.clear();
                fuentes = null;
                ajustes = null;
                tmdb = "";
                return Reply.json(200, obj("ok", true));
            default:
                return Reply.error(404, "No existe " + path + ".");
        }
    }

    /** The device with that key, or the one linked last when no key is given. */
    static Device dispositivo(String llave) {
        if (llave != null && !llave.isEmpty()) return dispositivos.get(llave);
        Device last = null;
        for (Device d : dispositivos.values()) last = d;
        return last;
    }

    static Map<String, Object> estado() {
        List<Object> codes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : codigos.entrySet()) {
            Map<String, Object> c = obj(e.getKey().startsWith("castv_ins_") ? "inscripcion" : "codigo", e.getKey());
            c.putAll(e.getValue());
            codes.add(c);
        }
        List<Object> devs = new ArrayList<>();
        for (Device d : dispositivos.values()) devs.add(d.toJson());
        Map<String, Object> m = obj("codigos", codes, "dispositivos", devs, "revocadas", new ArrayList<>(revocadas));
        if (fuentes != null) { m.put("fuentes", fuentes); m.put("fuentes_sha", sha256Hex(Json.write(fuentes))); }
        if (ajustes != null) { m.put("ajustes", ajustes); m.put("ajustes_sha", sha256Hex(Json.write(ajustes))); }
        if (!tmdb.isEmpty()) m.put("tmdb_sha256", sha256Hex(tmdb));
        return m;
    }

    static void guardar() {
        try {
            Path tmp = DIR.resolve("estado.json.tmp");
            Files.writeString(tmp, Json.write(estado()));
            Files.move(tmp, DIR.resolve("estado.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("estado.json: " + e);
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : text.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Lowercase SHA-256 hex, as the app's ConnectorLink.sha256Hex (of the UTF-8 text). */
    static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small JSON reader (objects become LinkedHashMap, arrays ArrayList, numbers Long or Double) and writer. */
    static final class Json {
        static final class BadJson extends RuntimeException {
            BadJson(String m) { super(m); }
        }

        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) throw new BadJson("sobra texto en " + p.i);
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> asMap(Object o) {
            if (!(o instanceof Map<?, ?>)) throw new BadJson("se esperaba un objeto");
            return (Map<String, Object>) o;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        char next() {
            space();
            if (i >= s.length()) throw new BadJson("fin inesperado");
            return s.charAt(i);
        }

        void expect(char c) {
            if (next() != c) throw new BadJson("se esperaba '" + c + "' en " + i);
            i++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') { i++; return m; }
                while (true) {
                    if (next() != '"') throw new BadJson("se esperaba una clave en " + i);
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    if (next() == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    if (next() == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try {
                return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
            } catch (NumberFormatException e) {
                throw new BadJson("valor inválido en " + start);
            }
        }

        String string() {
            i++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new BadJson("texto sin cerrar");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw new BadJson("texto sin cerrar");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new BadJson("\\u incompleto");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e); // \" \\ \/
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String str) {
                sb.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (v instanceof List<?> l) {
                sb.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, l.get(k));
                }
                sb.append(']');
            } else {
                sb.append(v); // Number or Boolean
            }
        }
    }
}
