package cat.xoriguer.galeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import media.ProveidorMedia;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** L'usuari respon el darrer diàleg del sistema i Android en torna el resultat a l'activitat. */
    void respon(ProveidorMedia media, boolean accepta) throws Exception {
        corre();
        media.respon(accepta);
        act.getActivityResultRegistry().dispatchResult(shadowOf(act).getLastIntentSenderRequest().requestCode,
            accepta ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Desa un element com una app de càmera: pendent, els bytes, i publicat. Torna el seu Uri. */
    static Uri desa(String rel, String nom, String mime, byte[] bytes, ContentValues extra) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cv = new ContentValues(extra);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nom);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(mime.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        try (OutputStream os = cr.openOutputStream(uri)) { os.write(bytes); }
        ContentValues fi = new ContentValues();
        fi.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, fi, null, null);
        return uri;
    }

    /** Un JPEG mínim amb aquestes etiquetes EXIF (parelles etiqueta, valor). */
    static byte[] jpeg(String... exif) throws Exception {
        File f = File.createTempFile("foto", ".jpg");
        Files.write(f.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        ExifInterface ex = new ExifInterface(f.getAbsolutePath());
        for (int i = 0; i < exif.length; i += 2) ex.setAttribute(exif[i], exif[i + 1]);
        ex.saveAttributes();
        return Files.readAllBytes(f.toPath());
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
        desa();
        while (!main.isIdle()) {
            main.runOneTask();
            desa();
        }
    }

    private void desa() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js != null && !js.equals(darrer) && js.startsWith("window.Capacitor.fromNative(")) {
            darrer = js;
            rebuts.add(new JSONObject(js.substring(28, js.length() - 1)));
        }
    }
}
