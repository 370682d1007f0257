/*
 * Robolectric tests drive MainActivity through its AndroidNative and PythonNative JavaScript
 * interfaces and through Capacitor's message handler for the PythonKopru plugin. They check
 * WebView settings, permission requests, speech input and output, the Python-backed customer,
 * product and invoice records, the local HTTP server and PDF output. setUp builds the activity and
 * blocks until a new FLASK log entry shows the Python side has come up. Tests that restart the
 * activity call setUp again after destroying it. Replies sent to the page are read back from the
 * last JavaScript the shadow WebView evaluated.
 */
package tr.com.pelraren.kolayarsiv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> kontrol;
    private MainActivity aktivite;
    private ShadowWebView web;
    /**
     * Each setUp call sets these bridge objects again, so a test that relaunches the activity
     * works with the new instance's objects.
     */
    private MainActivity.NativeKopru yerel;
    private MainActivity.NativePythonKopru python;

    /**
     * Counts FLASK-tagged entries whose message does not start with DB, so DB messages alone never
     * count as the startup sign that setUp waits for.
     */
    private static int flaskKayitlari() {
        return (int) ShadowLog.getLogsForTag("FLASK").stream().filter(l -> !l.msg.startsWith("DB")).count();
    }

    /**
     * Polls at most 400 times with 50 ms pauses, about 20 seconds, idling the main looper each
     * round so posted callbacks run; the final assertTrue fails the test if the condition still
     * does not hold.
     */
    private static void bekle(BooleanSupplier kosul) {
        for (int i = 0; i < 400 && !kosul.getAsBoolean(); i++) {
            LockSupport.parkNanos(50_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(kosul.getAsBoolean());
    }

    /** Launches MainActivity, the WebView package set as a device's, and waits for its Python thread. */
    @Before
    public void setUp() {
        // Set before launch so anything that reads the current WebView package during setup gets
        // this name and version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Counted before building, so the wait needs an entry from this launch even when setUp
        // runs a second time within one test.
        int once = flaskKayitlari();
        kontrol = Robolectric.buildActivity(MainActivity.class).setup();
        bekle(() -> flaskKayitlari() > once);
        aktivite = kontrol.get();
        web = shadowOf(aktivite.getBridge().getWebView());
        // A name that was not registered gives null here, and acilis checks that neither field is
        // null.
        yerel = (MainActivity.NativeKopru) web.getJavascriptInterface("AndroidNative");
        python = (MainActivity.NativePythonKopru) web.getJavascriptInterface("PythonNative");
    }

    /** Calls a PythonKopru method as the page does, through Capacitor's message handler. */
    private JSONObject eklenti(String metot, JSONObject secenekler) throws Exception {
        // The nanoTime-based id keeps callback ids distinct, so the wait below can find this
        // call's reply.
        String id = "c" + System.nanoTime();
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("type", "message")
            .put("callbackId", id).put("pluginId", "PythonKopru").put("methodName", metot).put("options", secenekler).toString());
        // Only the last evaluated script is checked, so the reply must be the most recent
        // JavaScript when the wait ends.
        bekle(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains(id));
        String js = web.getLastEvaluatedJavascript();
        // The reply's JSON is the text between the first ( and the last ), and its data member
        // holds what the plugin resolved, such as veri for faturaKaydet.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
    }

    private String sonJs() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets posted results reach the WebView; removing the guard prefix leaves
        // only the argument list, such as ('kismi','mer').
        return web.getLastEvaluatedJavascript().replace("window.__nativeSonuc && window.__nativeSonuc", "");
    }

    @Test
    public void acilis() {
        WebSettings ayarlar = aktivite.getBridge().getWebView().getSettings();
        assertTrue(ayarlar.getJavaScriptEnabled() && ayarlar.getDomStorageEnabled());
        assertFalse(ayarlar.getMediaPlaybackRequiresUserGesture());
        assertTrue(yerel != null && python != null);
        // All four permissions must be asked for in one request and in this order, since only the
        // last request is inspected.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            shadowOf(aktivite).getLastRequestedPermission().requestedPermissions);
        assertNotNull(aktivite.getBridge().getPlugin("PythonKopru"));
        // No dialog means Python started without the failure that baslatmaHatasiDiyalogGosterir
        // provokes.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sayfaAssetlerdenAcilir() throws Exception {
        // The page comes from the bridge's app URL, and the bundled index.html must define the
        // __nativeSonuc callback whose guard sonJs strips.
        assertEquals(aktivite.getBridge().getAppUrl(), web.getLastLoadedUrl());
        assertTrue(new String(aktivite.getAssets().open("public/index.html").readAllBytes()).contains("__nativeSonuc ="));
    }

    @Test
    public void konus() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is called by hand: before tr-TR is available the default locale stays, and after
        // it is added a second onInit switches to Turkish.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.getDefault(), tts.getCurrentLanguage());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("tr", "TR"), tts.getCurrentLanguage());
        // An empty string is not spoken, so the last spoken text stays null.
        yerel.konus("");
        assertNull(tts.getLastSpokenText());
        yerel.konus("Merhaba dünya");
        assertEquals("Merhaba dünya", tts.getLastSpokenText());
    }

    @Test
    public void dinleVeDurdur() {
        yerel.dinlemeyeBasla();
        // The recognizer is only created once the main looper runs, hence the idle before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("tr-TR", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(sr.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // Results are escaped for a single-quoted JavaScript string: the quote in a'b\c becomes \'
        // and the backslash becomes \\.
        sr.triggerOnResults(sonuc("a'b\\c"));
        assertEquals("('sonuc','a\\'b\\\\c')", sonJs());
        sr.triggerOnPartialResults(sonuc("mer"));
        assertEquals("('kismi','mer')", sonJs());
        sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Errors reach the page as the numeric error code in quotes.
        assertEquals("('hata','7')", sonJs());
        // mDelegate and mHandler are framework internals read by reflection, because a stop
        // request shows up only as a message queued on the recognizer's handler.
        Handler tanima = ReflectionHelpers.getField(
            ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate"), "mHandler");
        yerel.dinlemeyiDurdur();
        assertTrue(tanima.hasMessages(2)); // SpeechRecognizer's MSG_STOP
    }

    /**
     * Wraps one recognized text under RESULTS_RECOGNITION, as SpeechRecognizer delivers results.
     */
    private static Bundle sonuc(String metin) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(metin)));
        return b;
    }

    @Test
    public void sayfaIzinIstekleri() {
        // A request from the bridge's local URL is granted, and one from another origin is denied.
        assertEquals("izin", izinIste(aktivite.getBridge().getLocalUrl()));
        assertEquals("ret", izinIste("https://baska.example"));
    }

    private String izinIste(String kaynak) {
        // The one-slot array lets the anonymous request record its answer; null means neither
        // grant nor deny ran before the looper went idle.
        String[] sonuc = {null};
        web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(kaynak); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] kaynaklar) { sonuc[0] = "izin"; }
            public void deny() { sonuc[0] = "ret"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return sonuc[0];
    }

    @Test
    public void kapanistaSesKaynaklariBirakilir() {
        yerel.dinlemeyeBasla();
        shadowOf(Looper.getMainLooper()).idle();
        // Tearing the activity down must destroy the recognizer and shut TTS down.
        kontrol.pause().stop().destroy();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void veritabaniKopyalanirVeSonrakiAcilistaKorunur() throws Exception {
        // arsiv.db must exist right after startup, and a customer saved before destroy must still
        // be listed after setUp relaunches, so a second launch keeps the existing file.
        assertTrue(new File(aktivite.getFilesDir(), "arsiv.db").isFile());
        python.musteriKaydet("{\"ad\":\"Ayşe Yılmaz\"}");
        kontrol.pause().stop().destroy();
        setUp();
        assertEquals("Ayşe Yılmaz", new JSONArray(python.musteriListele()).getJSONObject(0).getString("ad"));
    }

    @Test
    public void baslatmaHatasiDiyalogGosterir() {
        kontrol.pause().stop().destroy();
        File db = new File(aktivite.getFilesDir(), "arsiv.db");
        // Putting a directory where the database file was makes the next Python startup fail, and
        // MainActivity must answer with the crash dialog.
        assertTrue(db.delete() && db.mkdir());
        setUp();
        bekle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Python Çökme Hatası", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void yerelSunucuAyniVeriyiSunar() throws Exception {
        python.musteriKaydet("{\"ad\":\"Şule Öztürk\"}");
        // The last FLASK entry, minus its first 7 characters, is taken as the server address.
        String adres = ShadowLog.getLogsForTag("FLASK").get(ShadowLog.getLogsForTag("FLASK").size() - 1).msg.substring(7);
        assertTrue(adres.startsWith("http://127.0.0.1:"));
        // The customer saved through the bridge is read back over HTTP, so both paths must share
        // one database.
        String govde = new String(new URL(adres + "/musteri_listele").openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("Şule Öztürk", new JSONArray(govde).getJSONObject(0).getString("ad"));
    }

    @Test
    public void faturaKaydedilirListelenirGosterilirSilinir() throws Exception {
        int musteri = new JSONObject(python.musteriKaydet("{\"ad\":\"Çınar Ltd.\"}")).getInt("id");
        JSONObject fatura = new JSONObject().put("musteri_id", musteri).put("satirlar", new JSONArray()
            .put(new JSONObject().put("miktar", 2).put("birim_fiyat", 100).put("kdv_orani", 20))
            .put(new JSONObject().put("miktar", 1).put("birim_fiyat", 50).put("kdv_orani", 10)));
        int id = eklenti("faturaKaydet", new JSONObject().put("veri", fatura.toString())).getJSONObject("veri").getInt("id");
        JSONArray taslaklar = new JSONArray(eklenti("faturaListele", new JSONObject()).getString("veri"));
        assertEquals(id, taslaklar.getJSONObject(0).getInt("id"));
        // A new invoice is not listed under durum kesildi, yet the unfiltered plugin list returns
        // it.
        assertEquals("[]", python.faturaListele("{\"durum\":\"kesildi\"}"));
        JSONObject detay = eklenti("faturaDetay", new JSONObject().put("fatura_id", id)).getJSONObject("veri");
        assertEquals("Çınar Ltd.", detay.getJSONObject("musteri").getString("ad"));
        // Line one is 2 × 100 = 200 net with 20% VAT 40, line two 1 × 50 = 50 with 10% VAT 5,
        // giving 250, 45 and 295.
        assertEquals("250.0 45.0 295.0", detay.getDouble("ara_toplam") + " " + detay.getDouble("kdv_toplam") + " "
            + detay.getDouble("genel_toplam"));
        assertTrue(eklenti("faturaSil", new JSONObject().put("fatura_id", id)).getJSONObject("veri").getBoolean("ok"));
        // After deletion the detail call reports ok false and the unfiltered list is empty.
        assertFalse(new JSONObject(python.faturaDetay(String.valueOf(id))).getBoolean("ok"));
        assertEquals("[]", python.faturaListele("{}"));
    }

    @Test
    public void musteriKaydedilirGuncellenirListelenirGosterilir() throws Exception {
        int id = new JSONObject(python.musteriKaydet("{\"ad\":\"Gül Işık\",\"adres\":\"İzmir\"}")).getInt("id");
        // Passing the id updates the existing customer instead of adding a second one.
        python.musteriKaydet("{\"id\":" + id + ",\"ad\":\"Gül Işık\",\"adres\":\"Ankara\"}");
        assertEquals(1, new JSONArray(python.musteriListele()).length());
        assertEquals("Ankara", new JSONObject(python.musteriDetay(String.valueOf(id))).getString("adres"));
        // An unknown id gives ok false rather than an exception.
        assertFalse(new JSONObject(python.musteriDetay("999")).getBoolean("ok"));
    }

    @Test
    public void urunKaydedilirListelenir() throws Exception {
        python.urunKaydet("{\"ad\":\"Çay\",\"birim_fiyat\":12.5,\"kdv_orani\":10}");
        // Saved through PythonNative and read through the plugin, so both routes must reach the
        // same store.
        JSONObject urun = new JSONArray(eklenti("urunListele", new JSONObject()).getString("veri")).getJSONObject(0);
        assertEquals("Çay 12.5", urun.getString("ad") + " " + urun.getDouble("birim_fiyat"));
    }

    @Test
    public void eklentiTablolariOlusturur() throws Exception {
        assertTrue(eklenti("tablolariOlustur", new JSONObject()).getJSONObject("veri").getBoolean("ok"));
    }

    @Test
    public void faturaPdfYazilir() throws Exception {
        // Turkish letters in the name check that the PDF text keeps them; the test runs the
        // pdftotext program, which must be on the machine.
        int musteri = new JSONObject(python.musteriKaydet("{\"ad\":\"Ğ Ş İ ı ç ö ü Ticaret\"}")).getInt("id");
        int urun = new JSONObject(python.urunKaydet("{\"ad\":\"Kağıt\"}")).getInt("id");
        int id = new JSONObject(python.faturaKaydet("{\"musteri_id\":" + musteri + ",\"satirlar\":[{\"urun_id\":"
            + urun + ",\"miktar\":3,\"birim_fiyat\":10,\"kdv_orani\":20}]}")).getInt("id");
        File pdf = new File(new JSONObject(python.faturaPdf("{\"fatura_id\":" + id + "}")).getString("dosya"));
        // The PDF must be written straight into the app's files dir.
        assertEquals(aktivite.getFilesDir().getCanonicalPath(), pdf.getParentFile().getCanonicalPath());
        String metin = new String(new ProcessBuilder("pdftotext", pdf.getPath(), "-").start().getInputStream().readAllBytes(),
            StandardCharsets.UTF_8);
        assertTrue(metin, metin.contains("Müşteri: Ğ Ş İ ı ç ö ü Ticaret"));
        // 3 × 10 = 30 net plus 20% VAT of 6 gives 36.00.
        assertTrue(metin, metin.contains("Genel Toplam: 36.00"));
        assertFalse(new JSONObject(python.faturaPdf("{\"fatura_id\":999}")).getBoolean("ok"));
    }

    @Test
    public void eksikKayitlarReddedilirPythonHatalariDoner() throws Exception {
        // Validation errors come back as JSON with ok false and a message, and nothing is stored,
        // as the empty list below shows.
        assertEquals("{\"ok\": false, \"hata\": \"Müşteri adı boş olamaz\"}", python.musteriKaydet("{\"ad\":\" \"}"));
        assertFalse(new JSONObject(python.faturaKaydet("{\"musteri_id\":1,\"satirlar\":[]}")).getBoolean("ok"));
        assertEquals("[]", python.musteriListele());
        // An exception raised in Python is returned with its type name first, such as ValueError
        // for a non-numeric id.
        assertTrue(new JSONObject(python.faturaDetay("abc")).getString("hata").startsWith("ValueError"));
        JSONObject eklentiden = eklenti("faturaKaydet", new JSONObject().put("veri", "{"));
        // Through the plugin, malformed JSON gives a Python cagri hatasi prefix ahead of the
        // Python exception name.
        assertTrue(!eklentiden.getBoolean("ok") && eklentiden.getString("hata").startsWith("Python cagri hatasi: JSONDecodeError"));
    }
}
