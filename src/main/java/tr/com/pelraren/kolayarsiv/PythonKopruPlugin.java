/*
 * Exposes the same Python database and PDF functions to the web layer as the Capacitor plugin
 * PythonKopru. load starts Python if needed and caches the instance; each plugin method reads its
 * arguments from the call, reduces them to one string and passes it to cagir. cagir runs the
 * function and resolves the call with the result under veri, parsed as a JSON object when
 * possible. Failures also resolve, with ok false and a message under hata, so callers inspect the
 * result rather than catch a rejection.
 */
package tr.com.pelraren.kolayarsiv;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "PythonKopru")
public class PythonKopruPlugin extends Plugin {

    /**
     * Set in load; cagir relies on load having run first.
     */
    private Python py;

    @Override
    public void load() {
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(getContext()));
        }
        py = Python.getInstance();
    }

    private void cagir(PluginCall call, String modul, String fonksiyon, String jsonParam) {
        try {
            PyObject m = py.getModule(modul);
            PyObject sonuc;
            // Null or empty text calls the function with no arguments.
            if (jsonParam != null && !jsonParam.isEmpty()) {
                sonuc = m.callAttr(fonksiyon, jsonParam);
            } else {
                sonuc = m.callAttr(fonksiyon);
            }
            String sonucStr = sonuc.toString();
            JSObject ret = new JSObject();
            // Text that is not a JSON object, such as a JSON array or plain text, is stored as the
            // raw string.
            try {
                ret.put("veri", new JSONObject(sonucStr));
            } catch (Exception e) {
                ret.put("veri", sonucStr);
            }
            call.resolve(ret);
        } catch (Exception e) {
            JSObject err = new JSObject();
            err.put("ok", false);
            err.put("hata", "Python cagri hatasi: " + e.getMessage());
            call.resolve(err);
        }
    }

    // DB işlemleri
    @PluginMethod
    public void tablolariOlustur(PluginCall call) {
        cagir(call, "cihaz_db", "tablolari_olustur", null);
    }

    @PluginMethod
    public void faturaKaydet(PluginCall call) {
        String json = call.getString("veri", "{}");
        cagir(call, "cihaz_db", "fatura_kaydet", json);
    }

    @PluginMethod
    public void faturaListele(PluginCall call) {
        // Without veri, the filter asks for records whose durum is taslak.
        String json = call.getString("veri", "{\"durum\":\"taslak\"}");
        cagir(call, "cihaz_db", "fatura_listele", json);
    }

    @PluginMethod
    public void faturaDetay(PluginCall call) {
        // A missing fatura_id becomes 0 and is sent as the text "0".
        Integer id = call.getInt("fatura_id", 0);
        cagir(call, "cihaz_db", "fatura_detay", String.valueOf(id));
    }

    @PluginMethod
    public void faturaSil(PluginCall call) {
        Integer id = call.getInt("fatura_id", 0);
        cagir(call, "cihaz_db", "fatura_sil", String.valueOf(id));
    }

    @PluginMethod
    public void musteriKaydet(PluginCall call) {
        String json = call.getString("veri", "{}");
        cagir(call, "cihaz_db", "musteri_kaydet", json);
    }

    @PluginMethod
    public void musteriListele(PluginCall call) {
        cagir(call, "cihaz_db", "musteri_listele", null);
    }

    @PluginMethod
    public void urunKaydet(PluginCall call) {
        String json = call.getString("veri", "{}");
        cagir(call, "cihaz_db", "urun_kaydet", json);
    }

    @PluginMethod
    public void urunListele(PluginCall call) {
        cagir(call, "cihaz_db", "urun_listele", null);
    }

    @PluginMethod
    public void faturaPdf(PluginCall call) {
        String json = call.getString("veri", "{}");
        cagir(call, "cihaz_pdf", "fatura_pdf", json);
    }
}
