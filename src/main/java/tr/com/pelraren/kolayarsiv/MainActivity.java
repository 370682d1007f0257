/*
 * Starts an embedded Python runtime on a background thread, first copying a bundled database into
 * app storage if it is not there yet and passing its path to a Python start function, while the UI
 * thread requests permissions, sets up text-to-speech and configures the web view. Pages in the
 * web view reach two injected objects: one speaks text and drives speech recognition, sending
 * results back by evaluating script that calls window.__nativeSonuc, and the other forwards
 * invoice, customer, product and PDF calls to Python modules and returns their text. Python
 * start-up is checked and done under a lock on the Python class, shared by the start-up thread and
 * the bridge helper. Web permission requests are granted only to pages whose scheme, host and port
 * match the bridge's app or local URL.
 */
package tr.com.pelraren.kolayarsiv;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Request code passed with the permission request.
     */
    private static final int IZIN = 1001;
    private WebView webView;
    private SpeechRecognizer sr;
    private TextToSpeech tts;
    /**
     * Written by the text-to-speech init callback and read by konus, which drops text until this
     * is true.
     */
    private boolean ttsHazir = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, where the Capacitor bridge that loads them
        // is built.
        registerPlugin(PythonKopruPlugin.class);
        super.onCreate(savedInstanceState);

        // Chaquopy — Python baslat
        new Thread(new Runnable() {
            // Runs off the UI thread because the asset copy and the Python start can be slow; any
            // failure is logged and shown in a dialog.
            @Override
            public void run() {
                try {
                    // DB dosyasini assets'ten kopyala
                    File dbDosya = new File(getFilesDir(), "arsiv.db");
                    // The asset is copied only when the file is absent, so the copy in the files
                    // directory, with its changes, is kept across launches.
                    // A copy is renamed into place only once complete.
                    if (!dbDosya.exists()) {
                        // The copy is written to a temporary file first, so an interrupted copy
                        // never leaves a partial arsiv.db that the exists check would accept.
                        File gecici = new File(getFilesDir(), "arsiv.db.tmp");
                        try (InputStream is = getAssets().open("arsiv.db");
                             FileOutputStream fos = new FileOutputStream(gecici)) {
                            // read returns -1 at end of stream, which ends the loop; each pass
                            // writes only the len bytes actually read.
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
                        }
                        // Runs after try-with-resources has closed both streams, so the renamed
                        // file is complete.
                        gecici.renameTo(dbDosya);
                        Log.i("FLASK", "DB kopyalandi: " + dbDosya.getAbsolutePath());
                    }

                    // The same lock guards cihazPy, so whichever runs first starts Python and the
                    // other sees isStarted true.
                    synchronized (Python.class) {
                        if (!Python.isStarted()) {
                            Python.start(new AndroidPlatform(getApplicationContext()));
                        }
                    }
                    Python py = Python.getInstance();
                    PyObject mod = py.getModule("flask_server");
                    // baslat receives the absolute database path; its return value is only logged.
                    PyObject sonuc = mod.callAttr("baslat", dbDosya.getAbsolutePath());
                    Log.i("FLASK", "Sonuc: " + sonuc.toString());
                } catch (Exception e) {
                    Log.e("FLASK", "Baslatma hatasi", e);
                    final String hataMsg = e.toString();
                    // Dialogs must be built on the UI thread, so the message is copied into a
                    // final local and posted there.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Python Çökme Hatası")
                                .setMessage(hataMsg)
                                .setPositiveButton("Kapat", null)
                                .show();
                        }
                    });
                }
            }
        }).start();

        WebView.setWebContentsDebuggingEnabled(true);

        // Izinler
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, IZIN);

        // TTS
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Turkish is tried first; if its data is missing or unsupported the device
                    // default locale is used instead.
                    int sonuc = tts.setLanguage(new Locale("tr", "TR"));
                    if (sonuc == TextToSpeech.LANG_MISSING_DATA ||
                        sonuc == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                    tts.setSpeechRate(1.0f);
                    // Set only after language and rate are applied, and never when init fails.
                    ttsHazir = true;
                }
            }
        });

        // The web view comes from the Capacitor bridge; if it is null, neither bridge object nor
        // the permission handler is installed.
        webView = getBridge().getWebView();
        if (webView != null) {
            WebSettings ws = webView.getSettings();
            // Lets media start without a user tap.
            ws.setMediaPlaybackRequiresUserGesture(false);
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);

            // Native kopruyu JS'e ac
            webView.addJavascriptInterface(new NativeKopru(), "AndroidNative");
            // The names AndroidNative and PythonNative are the window objects page script uses to
            // call these classes.
            webView.addJavascriptInterface(new NativePythonKopru(), "PythonNative");

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // The decision is made on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // For a matching origin every requested resource is granted; any other
                            // origin is denied outright.
                            if (uygulamaKaynagi(request.getOrigin())) {
                                request.grant(request.getResources());
                            } else {
                                request.deny();
                            }
                        }
                    });
                }
            });
        }
    }

    // JS'den cagrilabilen native metodlar
    public class NativeKopru {

        @JavascriptInterface
        public void konus(final String metin) {
            // Empty or null text and calls before init return silently; QUEUE_FLUSH cuts off
            // anything still being spoken.
            if (!ttsHazir || tts == null || metin == null || metin.isEmpty()) return;
            tts.speak(metin, TextToSpeech.QUEUE_FLUSH, null, "kolayarsiv");
        }

        @JavascriptInterface
        public void dinlemeyeBasla() {
            // Bridge methods run on a background thread, while SpeechRecognizer must be created
            // and used on the main thread, so all work is posted there.
            runOnUiThread(new Runnable() {
                public void run() {
                    // The recognizer and its listener are created once; later calls only restart
                    // listening with a fresh intent.
                    if (sr == null) {
                        sr = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
                        sr.setRecognitionListener(new RecognitionListener() {
                            @Override public void onReadyForSpeech(Bundle b) {}
                            @Override public void onBeginningOfSpeech() {}
                            @Override public void onRmsChanged(float v) {}
                            @Override public void onBufferReceived(byte[] b) {}
                            @Override public void onEndOfSpeech() {}
                            @Override public void onEvent(int i, Bundle b) {}
                            @Override public void onError(int e) {
                                // The numeric error code is sent as a string with kind 'hata'.
                                js("window.__nativeSonuc && window.__nativeSonuc('hata','" + e + "')");
                            }
                            @Override public void onResults(Bundle r) {
                                ArrayList<String> m = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                if (m != null && m.size() > 0) {
                                    // Backslashes are doubled before quotes are escaped, so the
                                    // backslashes added for quotes are not doubled again; for
                                    // example O'Neil becomes O\'Neil inside the single-quoted
                                    // script string.
                                    String t = m.get(0).replace("\\", "\\\\").replace("'", "\\'");
                                    js("window.__nativeSonuc && window.__nativeSonuc('sonuc','" + t + "')");
                                }
                            }
                            @Override public void onPartialResults(Bundle r) {
                                ArrayList<String> p = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                if (p != null && p.size() > 0) {
                                    String t = p.get(0).replace("\\", "\\\\").replace("'", "\\'");
                                    // Interim text arrives here because EXTRA_PARTIAL_RESULTS is
                                    // set, and is sent with kind 'kismi'.
                                    js("window.__nativeSonuc && window.__nativeSonuc('kismi','" + t + "')");
                                }
                            }
                        });
                    }
                    // Free-form recognition in Turkish with partial results requested.
                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR");
                    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    sr.startListening(i);
                }
            });
        }

        @JavascriptInterface
        public void dinlemeyiDurdur() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Does nothing if listening was never started.
                    if (sr != null) sr.stopListening();
                }
            });
        }
    }

    private boolean uygulamaKaynagi(Uri kaynak) {
        if (kaynak == null || kaynak.getScheme() == null || kaynak.getHost() == null) return false;
        for (String url : new String[]{getBridge().getAppUrl(), getBridge().getLocalUrl()}) {
            // A null URL is skipped rather than parsed.
            if (url == null) continue;
            Uri u = Uri.parse(url);
            if (kaynak.getScheme().equalsIgnoreCase(u.getScheme())
                && kaynak.getHost().equalsIgnoreCase(u.getHost())
                && kaynak.getPort() == u.getPort()) {
                return true;
            }
        }
        return false;
    }

    /**
     * evaluateJavascript must run on the web view's thread, so the script is posted there; calls
     * before the web view exists are dropped.
     */
    private void js(final String code) {
        if (webView == null) return;
        webView.post(new Runnable() {
            public void run() {
                webView.evaluateJavascript(code, null);
            }
        });
    }

    // Cihaz ici Python — DB ve Fatura islemleri
    public class NativePythonKopru {
        /**
         * Each method blocks the calling script until Python returns, and hands back the Python
         * result as text.
         */
        @JavascriptInterface
        public String faturaKaydet(String veriJson) {
            return cihazPy("cihaz_db","fatura_kaydet", veriJson);
        }
        @JavascriptInterface
        public String faturaListele(String filtreJson) {
            return cihazPy("cihaz_db","fatura_listele", filtreJson);
        }
        @JavascriptInterface
        public String faturaDetay(String faturaId) {
            return cihazPy("cihaz_db","fatura_detay", faturaId);
        }
        @JavascriptInterface
        public String faturaSil(String faturaId) {
            return cihazPy("cihaz_db","fatura_sil", faturaId);
        }
        @JavascriptInterface
        public String musteriKaydet(String veriJson) {
            return cihazPy("cihaz_db","musteri_kaydet", veriJson);
        }
        @JavascriptInterface
        public String musteriListele() {
            // An empty argument makes cihazPy call the Python function with no arguments.
            return cihazPy("cihaz_db","musteri_listele", "");
        }
        @JavascriptInterface
        public String musteriDetay(String id) {
            return cihazPy("cihaz_db","musteri_detay", id);
        }
        @JavascriptInterface
        public String urunKaydet(String veriJson) {
            return cihazPy("cihaz_db","urun_kaydet", veriJson);
        }
        @JavascriptInterface
        public String urunListele() {
            return cihazPy("cihaz_db","urun_listele", "");
        }
        @JavascriptInterface
        public String faturaPdf(String veriJson) {
            return cihazPy("cihaz_pdf","fatura_pdf", veriJson);
        }

        /**
         * Starts Python under the shared lock if needed, then calls fn on modul with the JSON
         * text, or with no arguments when it is null or empty; the result's text form is returned.
         * Any exception becomes an ok:false JSON string instead of propagating to the page.
         */
        private String cihazPy(String modul, String fn, String json) {
            try {
                synchronized (Python.class) {
                    if (!Python.isStarted())
                        Python.start(new AndroidPlatform(getApplicationContext()));
                }
                Python py = Python.getInstance();
                PyObject m = py.getModule(modul);
                PyObject sonuc;
                if (json != null && !json.isEmpty())
                    sonuc = m.callAttr(fn, json);
                else
                    sonuc = m.callAttr(fn);
                return sonuc.toString();
            } catch (Exception e) {
                // Double quotes in the message become single quotes, and quote escapes the rest.
                // For example, bad "x" becomes bad 'x'.
                return "{\"ok\":false,\"hata\":" + JSONObject.quote(String.valueOf(e.getMessage()).replace("\"","'")) + "}";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The recognizer and text-to-speech engine are released before the activity is torn down.
        if (sr != null) sr.destroy();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }
}
