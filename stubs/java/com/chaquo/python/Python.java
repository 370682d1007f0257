// Stand-in for Chaquopy's Python, which a desktop JVM can't run: one Debian /usr/bin/python3 process for the JVM's
// life runs src/main/python, HOME at the files dir. A call is a JSON line each way; what modules print goes to stderr.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Python {

    private static final String KOSUCU = String.join("\n",
        "import importlib, json, os, sys",
        "kanal = os.fdopen(os.dup(1), 'w')",
        "os.dup2(2, 1)",
        "for satir in sys.stdin:",
        "    i = json.loads(satir)",
        "    try:",
        "        c = {'s': str(getattr(importlib.import_module(i['m']), i['f'])(*i['a']))}",
        "    except Exception as e:",
        "        c = {'h': type(e).__name__ + ': ' + str(e)}",
        "    kanal.write(json.dumps(c) + '\\n')",
        "    kanal.flush()");

    private static Python ornek;
    private final Writer giris;
    private final BufferedReader cikis;

    private Python(Process surec) {
        giris = new OutputStreamWriter(surec.getOutputStream(), StandardCharsets.UTF_8);
        cikis = new BufferedReader(new InputStreamReader(surec.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        return ornek != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (ornek != null) throw new IllegalStateException("Python already started");
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "-c", KOSUCU)
            .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("HOME", platform.getContext().getFilesDir().getAbsolutePath());
        pb.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath());
        pb.environment().put("PYTHONUTF8", "1");
        try {
            ornek = new Python(pb.start());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized Python getInstance() {
        return ornek;
    }

    public PyObject getModule(String ad) {
        return new PyObject(this, ad, null);
    }

    synchronized String cagir(String modul, String fonksiyon, Object[] args) {
        JSONObject cevap;
        try {
            // Arguments go through JSONArray, so only values JSON can carry reach Python, unlike
            // Chaquopy, which converts Java objects.
            giris.write(new JSONObject().put("m", modul).put("f", fonksiyon).put("a", new JSONArray(args)) + "\n");
            giris.flush();
            cevap = new JSONObject(cikis.readLine());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A Python exception arrives as a plain RuntimeException carrying its type and message,
        // unlike Chaquopy, which throws PyException.
        if (cevap.has("h")) throw new RuntimeException(cevap.optString("h"));
        return cevap.optString("s");
    }
}
