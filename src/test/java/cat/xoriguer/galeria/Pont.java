package cat.xoriguer.galeria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Arrenca MainActivity com Android i parla amb el connector pel pont de Capacitor, com la web. */
final class Pont {

    final ActivityController<MainActivity> ctl;
    final MainActivity act;
    private final WebView web;
    // Tot el que Capacitor ha enviat a la web (window.Capacitor.fromNative), en ordre.
    final List<JSONObject> rebuts = new ArrayList<>();
    private String darrer;
    private int n;

    Pont() { this(new Intent(Intent.ACTION_MAIN)); }

    Pont(Intent intent) {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = ctl.get();
        web = act.getBridge().getWebView();
    }

    /** Envia {callbackId, pluginId, methodName, options} i torna la resposta: {success, data | error}. */
    JSONObject crida(String metode, String opcions) throws Exception {
        return espera(envia(metode, opcions));
    }

    String envia(String metode, String opcions) throws Exception {
        String id = "c" + (++n);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "XoriguerGaleria").put("methodName", metode).put("options", new JSONObject(opcions));
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(m.toString());
        return id;
    }

    /** Fa córrer els loopers fins que arriba un missatge per a aquest callbackId (el treu de la llista). */
    JSONObject espera(String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            corre();
            for (JSONObject r : rebuts) {
                if (id.equals(r.optString("callbackId"))) { rebuts.remove(r); return r; }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("sense resposta per a " + id);
    }

    /** Buida les cues: la del fil de Capacitor i la principal, tasca a tasca, desant cada fromNative. */
    void corre() throws Exception {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper()) shadowOf(l).idle();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && !js.equals(darrer) && js.startsWith("window.Capacitor.fromNative(")) {
                darrer = js;
                rebuts.add(new JSONObject(js.substring(28, js.length() - 1)));
            }
        }
    }
}
