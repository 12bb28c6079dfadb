/*
 * Creates and caches jcifs contexts for NAS sources and wraps common SMB operations. contextFor
 * probes each host once and records the chosen dialect and any fallback error per source, and
 * every file open goes through it. clearCaches empties all the maps, so the next call negotiates
 * again. The HashMaps and HashSet are touched only in code synchronized on NasClient.class, while
 * dialects is a concurrent map that PrefetchBuffer reads without the lock.
 */
package app.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

public abstract class NasClient {
    /**
     * Final contexts per source id, host, user, password hash and SMB1 flag; changing any of these
     * forces a new negotiation.
     */
    public static final HashMap contexts = new HashMap();
    public static volatile double throughput = 0.0D;
    public static final ConcurrentHashMap dialects = new ConcurrentHashMap();
    /**
     * Base SMB2/3 contexts shared by all sources with the same host, user and password hash.
     */
    public static final HashMap userContexts = new HashMap();
    /**
     * Lower-cased hosts known to answer SMB2/3; sources on these hosts skip the probe.
     */
    public static final HashSet smb2Hosts = new HashSet();
    /**
     * Text of the last probe error per source id, set only when that source fell back to SMB1.
     */
    public static final ConcurrentHashMap errorReasons = new ConcurrentHashMap();
    public static final HashMap lastScanTimes = new HashMap();

    // Abre un SmbFile para la URL de un origen
    public static SmbFile openFile(SmbSource src, String url) throws InterruptedException, CIFSException {
        try {
            return new SmbFile(url, contextFor(src));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Dirección inválida: " + url, e);
        }
    }

    // Lanza en segundo plano una comprobación del origen, como mucho una vez cada 2 minutos
    public static void scheduleRefresh(Context context, long mediaId) {
        synchronized (NasClient.class) {
            Long lastScan = (Long) lastScanTimes.get(mediaId);
            if (lastScan != null && System.currentTimeMillis() - lastScan < 120000L) return;
            // The timestamp is stored before the thread runs, so a check that later fails still
            // blocks new checks for two minutes. For example, calls at 0 s and 90 s start one
            // thread, and a call at 130 s starts another.
            lastScanTimes.put(mediaId, System.currentTimeMillis());
        }
        Context appContext = context.getApplicationContext();
        new Thread(new CacheRefreshTask(appContext, mediaId), "castv-nas").start();
    }

    // Contexto cacheado por origen. Si el origen lo permite y el host aún no respondió por
    // SMB2/3, prueba el share hasta 3 veces; si nunca llega al host, cae a SMB1.
    public static synchronized CIFSContext contextFor(SmbSource src) throws InterruptedException, CIFSException {
        String key = src.id + "|" + src.host + "|" + src.user + "|" + src.password.hashCode() + "|" + src.useSmb1;
        CIFSContext cached = (CIFSContext) contexts.get(key);
        if (cached != null) return cached;
        String userKey = src.host.toLowerCase(Locale.ROOT) + "|" + src.user + "|" + src.password.hashCode();
        CIFSContext base = (CIFSContext) userContexts.get(userKey);
        if (base == null) {
            base = createContext(src, true);
            userContexts.put(userKey, base);
        }
        String hostKey = src.host.toLowerCase(Locale.ROOT);
        CIFSContext result = null;
        // Only sources flagged useSmb1 on hosts not yet proven to speak SMB2/3 are probed; all
        // others take the base context directly.
        if (src.useSmb1 && !smb2Hosts.contains(hostKey)) {
            Exception lastError = null;
            for (int attempt = 0; attempt < 3 && result == null; attempt++) {
                try {
                    new SmbFile("smb://" + src.host + "/" + src.share + "/", base).exists();
                } catch (Exception e) {
                    lastError = e;
                    String msg = String.valueOf(e.getMessage());
                    // Un error de credenciales, permisos o share inexistente significa que SMB2/3 llegó al host
                    if (!msg.contains("LOGON_FAILURE") && !msg.contains("Logon failure")
                            && !msg.contains("ACCESS_DENIED") && !msg.contains("Access is denied")
                            && !msg.contains("BAD_NETWORK_NAME") && !msg.contains("cannot find")) {
                        // Any other error counts as not reaching the host. The code waits 400 ms
                        // after the first attempt and 800 ms after the second, then retries; the
                        // third failure falls through without waiting.
                        if (attempt < 2) Thread.sleep(400L * (attempt + 1));
                        continue;
                    }
                }
                // Reached when exists() returns, whatever its value, or after one of the listed
                // errors; setting result ends the loop.
                result = base;
            }
            if (result == null) {
                // After three unreachable attempts the source gets a context whose minimum dialect
                // is SMB1, and the last error goes to errorReasons.
                result = createContext(src, false);
                errorReasons.put(src.id, String.valueOf(lastError));
            }
        } else {
            result = base;
        }
        // An identity comparison tells which branch won: the shared base marks the host as SMB2/3
        // and clears any stale error for the source.
        if (result == base) {
            smb2Hosts.add(hostKey);
            dialects.put(src.id, "SMB2/3");
            errorReasons.remove(Long.valueOf(src.id));
        } else {
            dialects.put(src.id, "SMB1");
        }
        contexts.put(key, result);
        return result;
    }

   public static CIFSContext createContext(SmbSource src, boolean allowSmb2) throws CIFSException {
      Properties p = new Properties();
      // The two flavours differ only in their minimum dialect; both accept up to SMB 3.1.1.
      p.setProperty("jcifs.smb.client.minVersion", allowSmb2 ? "SMB202" : "SMB1");
      p.setProperty("jcifs.smb.client.maxVersion", "SMB311");
      // jcifs timeouts are in milliseconds: 20 s per response, 5 minutes of socket idle time, 6 s
      // to connect and 60 s per session.
      p.setProperty("jcifs.smb.client.responseTimeout", "20000");
      p.setProperty("jcifs.smb.client.soTimeout", "300000");
      p.setProperty("jcifs.smb.client.connTimeout", "6000");
      p.setProperty("jcifs.smb.client.sessionTimeout", "60000");
      p.setProperty("jcifs.resolveOrder", "DNS,BCAST");
      p.setProperty("jcifs.smb.client.dfs.disabled", "true");
      if (allowSmb2) {
         p.setProperty("jcifs.smb.client.rcv_buf_size", "1048576");
         p.setProperty("jcifs.smb.client.snd_buf_size", "1048576");
      }
      p.setProperty("jcifs.netbios.cachePolicy", "600");

      PropertyConfiguration base = new PropertyConfiguration(p);
      CIFSContext ctx = new BaseContext(base);
      String user = src.user;
      return user != null && !user.isEmpty()
              ? ctx.withCredentials(new NtlmPasswordAuthenticator(null, src.user, src.password))
              : ctx.withGuestCrendentials();
   }

    // Lee un archivo SMB entero a memoria; null si supera el tope
    public static byte[] readBytes(SmbFile f, int limit) throws IOException {
      // The size check runs before the file is opened, so files over the limit are never read; a
      // limit of 0 accepts only empty files.
      if (f.length() > (long)limit) {
         return null;
      } else {
         InputStream in = f.getInputStream();

         byte[] result;
         try {
            long sz = f.length();
            // The buffer is presized to the file length, with a floor of 1 KB; the int cast fits
            // because the length already passed the limit check.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.max(1024L, sz));
            byte[] buf = new byte[65536];

            int n;
            while((n = in.read(buf)) > 0) {
               out.write(buf, 0, n);
            }

            result = out.toByteArray();
         } catch (Throwable e) {
            if (in != null) {
               try {
                  in.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }
            }

            throw e;
         }

         if (in != null) {
            in.close();
         }

         return result;
      }
   }

    // Olvida todas las conexiones y cachés
    public static synchronized void clearCaches() {
        // Shares the class lock with contextFor, so a negotiation never sees half-cleared maps.
        lastScanTimes.clear();
        smb2Hosts.clear();
        userContexts.clear();
        errorReasons.clear();
        dialects.clear();
        contexts.clear();
    }

    // Prueba rápida de acceso: null = todo bien; si no, mensaje para el usuario
    public static String checkAccess(SmbSource src) {
        try (SmbFile dir = openFile(src, src.buildSmbUrl())) {
            if (!dir.exists()) {
                return "No existe la carpeta " + src.buildSmbUrl();
            }
            if (dir.list() == null) {
                return "La carpeta no respondió";
            }
            return null;
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage());
            // Matching is ordered: credential errors first, then permissions, then any message
            // mentioning connect. Any other message is returned as is, or the text null when the
            // exception had none.
            if (msg.contains("Logon failure") || msg.contains("STATUS_LOGON_FAILURE")) {
                return "Usuario o contraseña incorrectos";
            }
            if (msg.contains("Access is denied") || msg.contains("ACCESS_DENIED")) {
                return "Sin permiso para esa carpeta";
            }
            if (msg.contains("Failed to connect") || msg.contains("connect")) {
                return "No se pudo conectar al NAS (" + src.host + ")";
            }
            return msg;
        }
    }

    // Reintenta una operación SMB hasta 4 veces con esperas crecientes
    public static Object retryCall(Callable op) {
        try {
            Exception lastEx = null;
            int attempt = 0;
            while (attempt < 4) {
                try {
                    return op.call();
                } catch (Exception e) {
                    lastEx = e;
                    // Waits 800, 1600 and 2400 ms between the four attempts. After the fourth
                    // failure the last exception is rethrown unchecked, and an interrupt during a
                    // wait is rethrown the same way.
                    if (attempt < 3) Thread.sleep(800L * (attempt + 1));
                    attempt++;
                }
            }
            throw lastEx;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Relanza cualquier excepción sin declararla
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so checked exceptions pass through without a
        // throws clause; the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
