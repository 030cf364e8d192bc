/*
 * Exposes the device's photo and video library to a Capacitor web layer. It builds a compact JSON
 * index of MediaStore images and videos, and runs trash, delete, move, copy, rename, edit-save,
 * share, open and info actions on items the web side names by id and type. Slow work goes to one
 * single-thread executor, so background jobs run one at a time in the order they are submitted. On
 * API 30+ (R), actions that need user consent go through a system dialog whose result comes back
 * through the shared pendent/enAcceptar pair; older versions ask for storage write permission and
 * then work on file paths directly. A ContentObserver and the new-intent hook push "canvi" and
 * "obre" events to the web side.
 */
package cat.xoriguer.galeria;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The aliases declared here are the names that getPermissionState, requestPermissionForAlias and
 * requestPermissionForAliases use in the methods below, so renaming an alias means changing every
 * string that refers to it.
 */
@CapacitorPlugin(
    name = "XoriguerGaleria",
    permissions = {
        @Permission(alias = "fotos", strings = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}),
        @Permission(alias = "parcial", strings = {"android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}),
        @Permission(alias = "emmagatzematge", strings = {"android.permission.READ_EXTERNAL_STORAGE"}),
        @Permission(alias = "escriure", strings = {"android.permission.WRITE_EXTERNAL_STORAGE"}),
        // Necessari per llegir la UBICACIÓ d'origen de la foto (ExifInterface.getLatLong amb Android 10+).
        @Permission(alias = "lloc", strings = {"android.permission.ACCESS_MEDIA_LOCATION"})
    }
)
public class XoriguerGaleria extends Plugin {

    // One worker thread serialises scans, moves, copies, edits and metadata reads, so two
    // background jobs never touch the MediaStore or the shared edit temp file at the same time.
    private final ExecutorService feina = Executors.newSingleThreadExecutor();
    // Handler bound to the main looper: it receives observer callbacks and runs the delayed change
    // notification.
    private final Handler principal = new Handler(Looper.getMainLooper());
    // Launcher for the system consent dialogs (trash, delete, write); its result callback is set
    // up once in load.
    private ActivityResultLauncher<IntentSenderRequest> llancador;
    private ContentObserver observador;
    // The call waiting for a system dialog result, and the optional action to run on the worker
    // when the user accepts; both are written by llanca and read and cleared by the launcher
    // callback, so only one dialog can be outstanding at a time.
    private PluginCall pendent;
    private Runnable enAcceptar;

    // Etiquetes EXIF que es copien de l'original a la foto editada.
    private static final String[] TAGS_EXIF = {
        "DateTime", "DateTimeOriginal", "DateTimeDigitized",
        "OffsetTime", "OffsetTimeOriginal", "OffsetTimeDigitized",
        "SubSecTime", "SubSecTimeOriginal",
        "Make", "Model", "LensMake", "LensModel",
        "FNumber", "ExposureTime", "ISOSpeedRatings", "FocalLength", "FocalLengthIn35mmFilm",
        "Flash", "WhiteBalance", "ExposureBiasValue",
        "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
        "GPSAltitude", "GPSAltitudeRef", "GPSTimeStamp", "GPSDateStamp",
        "Artist", "Copyright", "ImageDescription"
    };

    @Override
    public void load() {
        // Registered once when the plugin loads, so the launcher exists before any plugin method
        // calls llanca.
        llancador = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            resultat -> {
                // Both fields are copied and cleared before the result is handled, so the slot is
                // already free when the follow-up action runs on the worker.
                final PluginCall p = pendent;
                final Runnable accio = enAcceptar;
                pendent = null;
                enAcceptar = null;
                // A result with no pending call is ignored.
                if (p == null) return;
                // A cancelled or refused dialog resolves with ok:false instead of rejecting, so
                // the web side can tell a user refusal from an error.
                if (resultat.getResultCode() != Activity.RESULT_OK) {
                    resolOk(p, false);
                } else if (accio != null) {
                    // When an action is present, it runs on the worker and must resolve the call
                    // itself; this callback does not resolve it.
                    feina.execute(accio);
                } else {
                    // With no follow-up action, the system dialog has already done the work (trash
                    // or delete), so accepting is reported as ok:true.
                    resolOk(p, true);
                }
            }
        );

        // Avisar la WebView quan canvia la galeria, agrupant els canvis seguits amb un retard.
        observador = new ContentObserver(principal) {
            @Override
            public void onChange(boolean canvis) {
                // Each change cancels the pending notification and schedules it again, so a burst
                // of changes gives a single "canvi" event 1200 ms after the last one.
                principal.removeCallbacks(avisaCanvi);
                principal.postDelayed(avisaCanvi, 1200);
            }
        };
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Passing true for descendants makes changes to individual item URIs under each
            // collection trigger the observer as well.
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observador);
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observador);
        } catch (Exception ignorat) {}

        // Netejar la memòria cau de miniatures en segon pla.
        feina.execute(() -> ServidorGaleria.netejaMinis(getContext(), 400L * 1024 * 1024));
    }

    // Kept in a field so that removeCallbacks gets the same Runnable instance that postDelayed
    // queued; with a fresh lambda each time, earlier posts would not be cancelled. The true flag
    // asks Capacitor to keep the event until a listener is attached.
    private final Runnable avisaCanvi = () -> notifyListeners("canvi", new JSObject(), true);

    @Override
    protected void handleOnDestroy() {
        // The observer is unregistered first so the content resolver stops calling back into a
        // destroyed plugin.
        try { getContext().getContentResolver().unregisterContentObserver(observador); } catch (Exception ignorat) {}
        // Work already queued still finishes; the idle worker thread then ends with this plugin.
        feina.shutdown();
    }

    // Resolves with the minimal shape {ok}, which many actions below use for both refusals and
    // outcomes.
    private static void resolOk(PluginCall call, boolean ok) {
        JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    // ==================== Permisos ====================

    private boolean teFotos() {
        // From API 33 (TIRAMISU) on, full access means the media-specific read permissions; before
        // that it means READ_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return getPermissionState("fotos") == PermissionState.GRANTED;
        }
        return getPermissionState("emmagatzematge") == PermissionState.GRANTED;
    }

    private boolean teParcial() {
        // Partial access (user-selected photos) exists only from API 34 (UPSIDE_DOWN_CAKE), so on
        // older devices this is always false.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && getPermissionState("parcial") == PermissionState.GRANTED;
    }

    // Works out the result shape: full access gives ok:true, parcial:false; only selected-photos
    // access gives ok:true, parcial:true; neither gives both false.
    private JSObject estatPermis() {
        JSObject r = new JSObject();
        boolean complet = teFotos();
        boolean parcial = teParcial();
        r.put("ok", complet || parcial);
        r.put("parcial", !complet && parcial);
        return r;
    }

    @PluginMethod
    public void permis(PluginCall call) {
        // nomesMira: consultar l'estat sense llançar el diàleg.
        if (call.getBoolean("nomesMira", false) || (teFotos() && !call.getBoolean("torna", false))) {
            call.resolve(estatPermis());
            return;
        }
        List<String> alias = new ArrayList<>();
        // Only the aliases that apply to the running API level are requested, so the system is
        // never asked for permissions it does not define.
        alias.add(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ? "fotos" : "emmagatzematge");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Incloure l'opció «seleccionar fotos» (accés parcial).
            alias.add("parcial");
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Necessari per llegir la ubicació d'origen de la foto.
            alias.add("lloc");
        }
        // "permisFet" must match the name of the @PermissionCallback method below, because
        // Capacitor calls it by name once the user answers.
        requestPermissionForAliases(alias.toArray(new String[0]), call, "permisFet");
    }

    @PermissionCallback
    private void permisFet(PluginCall call) {
        // Reports the resulting state, whether or not the user granted anything.
        call.resolve(estatPermis());
    }

    // ==================== Lectura del MediaStore ====================

    /**
     * Llegeix imatges i vídeos del MediaStore i desa l'índex AGRUPAT per àlbum a index.json:
     *   { v, sdk, b: {bucketId: [nom, carpeta, rel], ...}, f: [ [id,t,data,bucket,nom,mida,w,h,durada,canvi,mime], ... ] }
     *  - b: taula de carpetes (una entrada per bucket i no una cadena repetida a cada foto).
     *  - f: fitxers en forma de tupla.
     * Retorna quants elements s'hi han desat.
     */
    @PluginMethod
    public void escaneja(PluginCall call) {
        // The whole scan runs on the worker, so the bridge thread is free while a large library is
        // read.
        feina.execute(() -> {
            try {
                final Map<String, String[]> albums = new LinkedHashMap<>();
                final StringBuilder fitxers = new StringBuilder(1024 * 1024);
                int total = 0;
                // Images are read first, then videos. The running total is passed as the offset so
                // the second pass knows whether a comma must come before its first tuple.
                total += llegeix(false, albums, fitxers, total);
                total += llegeix(true, albums, fitxers, total);

                final StringBuilder obj = new StringBuilder(fitxers.length() + 4096);
                // The index is assembled by hand rather than through JSONObject so that thousands
                // of file tuples are not turned into objects; the album table is written from the
                // map filled during the two passes.
                obj.append("{\"v\":1,\"sdk\":").append(android.os.Build.VERSION.SDK_INT).append(",\"b\":{");
                boolean primer = true;
                for (Map.Entry<String, String[]> e : albums.entrySet()) {
                    if (!primer) obj.append(',');
                    primer = false;
                    obj.append(JSONObject.quote(e.getKey())).append(":[")
                       .append(JSONObject.quote(e.getValue()[0])).append(',')
                       .append(JSONObject.quote(e.getValue()[1])).append(',')
                       .append(JSONObject.quote(e.getValue()[2]))
                       .append(']');
                }
                // The file tuples are already comma-separated, so they are inserted as is between
                // the array brackets.
                obj.append("},\"f\":[").append(fitxers).append("]}");
                // Desar a l'emmagatzematge privat. Temporal + rename perquè no es llegeixi
                // mai un fitxer a mig escriure.
                File dir = getContext().getFilesDir();
                File tmp = new File(dir, "index.json.tmp");
                try (OutputStream os = new FileOutputStream(tmp)) {
                    os.write(obj.toString().getBytes("UTF-8"));
                }
                File dest = new File(dir, "index.json");
                // If the rename fails, the old index is removed and the rename is tried once more.
                if (!tmp.renameTo(dest)) {
                    dest.delete();
                    tmp.renameTo(dest);
                }
                JSObject ret = new JSObject();
                ret.put("n", total);
                // The result "n" counts tuples written across both media types.
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure, including a failed write of the index, rejects the call with the
                // exception message appended.
                call.reject("No s'han pogut llegir les fotos: " + e.getMessage());
            }
        });
    }

    // getColumnIndex returns -1 for a missing column; such columns and SQL NULLs both read as an
    // empty string.
    private static String text(Cursor c, int i) {
        if (i < 0) return "";
        String s = c.getString(i);
        return s == null ? "" : s;
    }

    // Missing columns and NULL values read as 0, so callers treat 0 as "unknown".
    private static long longCol(Cursor c, int i) {
        return (i < 0 || c.isNull(i)) ? 0L : c.getLong(i);
    }

    /**
     * Afegeix al StringBuilder les entrades de la taula de fitxers i les carpetes
     * noves al mapa d'àlbums. Retorna quants elements ha afegit.
     */
    private int llegeix(boolean video, Map<String, String[]> albums, StringBuilder fitxers, int offset) {
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = video
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        int n = 0;
        // A null projection asks for every column. Some columns in the list below may not exist on
        // every API level, which is why the text and longCol helpers accept a -1 index.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c == null) return 0;
            int iId = c.getColumnIndex(MediaStore.MediaColumns._ID);
            int iTaken = c.getColumnIndex("datetaken");
            int iMod = c.getColumnIndex("date_modified");
            int iAdd = c.getColumnIndex("date_added");
            int iBd = c.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
            int iBn = c.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            int iNom = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            int iMida = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int iW = c.getColumnIndex(MediaStore.MediaColumns.WIDTH);
            int iH = c.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
            int iOri = c.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
            int iDur = c.getColumnIndex(MediaStore.MediaColumns.DURATION);
            int iMime = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            int iData = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            int iRel = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);

            while (c.moveToNext()) {
                // _ID is read directly, without a helper, because every MediaStore row has one.
                long id = c.getLong(iId);
                long mod = longCol(c, iMod);
                long taken = longCol(c, iTaken);
                // When there is no capture time, it falls back to date_modified, then date_added;
                // those two are in seconds, so they are scaled to milliseconds to match datetaken
                // (for example, mod = 5 gives 5000).
                if (taken <= 0) taken = mod > 0 ? mod * 1000L : longCol(c, iAdd) * 1000L;

                String bucketId = text(c, iBd);
                String rutaFitxer = text(c, iData);
                // The first row seen for a bucket fixes that album's name, absolute folder (parent
                // of the file path) and relative path; later rows of the same bucket only refer to
                // it by id.
                if (!albums.containsKey(bucketId)) {
                    String carpeta = "";
                    if (!rutaFitxer.isEmpty()) {
                        File pare = new File(rutaFitxer).getParentFile();
                        if (pare != null) carpeta = pare.getAbsolutePath();
                    }
                    albums.put(bucketId, new String[] {
                        text(c, iBn),
                        carpeta,
                        text(c, iRel)
                    });
                }

                // Dimensions de pantalla: amb orientació 90/270 s'intercanvien amplada i alçada.
                long w = longCol(c, iW);
                long h = longCol(c, iH);
                long ori = longCol(c, iOri);
                // Example: a 4000×3000 photo stored with orientation 90 is written as w=3000,
                // h=4000, so the web side gets the size as displayed.
                if (ori == 90 || ori == 270) { long tmp = w; w = h; h = tmp; }

                // A comma goes before every tuple except the very first one across both passes:
                // offset 0 and n 0 is the only case that skips it.
                if (offset + n > 0) fitxers.append(',');
                fitxers.append('[')
                       .append(id).append(',')
                       .append(video ? 1 : 0).append(',')
                       .append(taken).append(',')
                       .append(JSONObject.quote(bucketId)).append(',')
                       .append(JSONObject.quote(text(c, iNom))).append(',')
                       .append(longCol(c, iMida)).append(',')
                       .append(w).append(',')
                       .append(h).append(',')
                       .append(video ? longCol(c, iDur) : 0L).append(',')
                       .append(mod).append(',')
                       .append(JSONObject.quote(text(c, iMime)))
                       .append(']');
                // n counts only fully appended tuples and becomes this pass's share of the total.
                n++;
            }
        } catch (SecurityException ignorat) {
            // Sense permís per a aquest tipus de mitjà (accés parcial): seguim amb l'altre.
        }
        // A SecurityException, for example under partial access, leaves n at however many rows
        // were already appended, so the other media type is still scanned.
        return n;
    }

    private static Uri uriItem(JSONObject item) {
        // An item is a JSON object with the MediaStore id under "id" and the type under "t", where
        // "v" means video and anything else means image.
        return ServidorGaleria.uriDe(item.optLong("id"), "v".equals(item.optString("t")));
    }

    private static List<Uri> uris(PluginCall call) {
        List<Uri> elements = new ArrayList<>();
        // A missing "items" array, or entries that are not objects, produce an empty list or are
        // skipped; every caller checks for an empty list before doing anything.
        JSONArray arr = call.getData().optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it != null) elements.add(uriItem(it));
            }
        }
        return elements;
    }

    /**
     * Llança un diàleg del sistema (paperera, eliminar, moure). Si es concedeix,
     * `enAcceptar` s'executa en segon pla i és qui resol la crida; si no n'hi ha, es resol amb ok.
     */
    private void llanca(PluginCall call, PendingIntent dialeg, Runnable enAcceptar) {
        // Storing the call and the action before launching means the result callback in load can
        // find them; a second llanca before the first dialog returns would replace both fields.
        pendent = call;
        this.enAcceptar = enAcceptar;
        llancador.launch(new IntentSenderRequest.Builder(dialeg.getIntentSender()).build());
    }

    @PluginMethod
    public void paperera(PluginCall call) {
        List<Uri> elements = uris(call);
        if (elements.isEmpty()) {
            resolOk(call, false);
            return;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            call.reject("sense-paperera");
            return;
        }
        boolean restaura = call.getBoolean("restaura", false);
        try {
            // createTrashRequest's last argument is true to trash and false to restore, so
            // "restaura" is inverted here.
            PendingIntent dialeg = MediaStore.createTrashRequest(getContext().getContentResolver(), elements, !restaura);
            // No follow-up action: once the dialog is accepted, the system has moved the items,
            // and the callback resolves ok:true.
            llanca(call, dialeg, null);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void llistaPaperera(PluginCall call) {
        // Below API 30 there is no MediaStore trash, so an empty list is returned as the JSON
        // string "[]".
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            JSObject r = new JSObject();
            r.put("json", "[]");
            call.resolve(r);
            return;
        }
        feina.execute(() -> {
            // JSON construït directament.
            StringBuilder obj = new StringBuilder("[");
            boolean primerEl = true;
            // Two passes: k = 0 for images and k = 1 for videos, both asking only for trashed
            // rows.
            for (int k = 0; k < 2; k++) {
                final boolean video = k == 1;
                Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Bundle args = new Bundle();
                args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
                // The cursor is read by position (0 to 5), so this projection's order is fixed by
                // the tuple layout below: id, type flag, name, expiry, size, modified, mime.
                String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_EXPIRES, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE };
                // The result is returned as a prebuilt JSON string under "json", not as a JSObject
                // tree.
                try (Cursor c = getContext().getContentResolver().query(uri, proj, args, null)) {
                    while (c != null && c.moveToNext()) {
                        if (!primerEl) obj.append(',');
                        primerEl = false;
                        // The expiry column is in seconds and is scaled to milliseconds;
                        // date_modified is passed through as stored.
                        obj.append('[')
                            .append(c.getLong(0)).append(',').append(video ? 1 : 0).append(',')
                            .append(JSONObject.quote(text(c, 1))).append(',')
                            .append(longCol(c, 2) * 1000L).append(',')
                            .append(longCol(c, 3)).append(',').append(longCol(c, 4)).append(',')
                            .append(JSONObject.quote(text(c, 5))).append(']');
                    }
                } catch (Exception e) {
                    // Error de consulta: seguim amb l'altre tipus.
                }
            }
            obj.append(']');
            JSObject ret = new JSObject();
            ret.put("json", obj.toString());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void buidaPaperera(PluginCall call) {
        // Below API 30 there is no trash to empty, so the call resolves with ok:false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            resolOk(call, false);
            return;
        }
        // Recollir TOTS els fitxers de la paperera i esborrar-los amb UN sol diàleg del sistema.
        List<Uri> tots = new ArrayList<>();
        // This query runs on the calling thread, not on the worker, before the single delete
        // dialog is launched.
        for (int k = 0; k < 2; k++) {
            Uri uri = k == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Bundle args = new Bundle();
            args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
            try (Cursor c = getContext().getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns._ID }, args, null)) {
                while (c != null && c.moveToNext()) {
                    tots.add(ContentUris.withAppendedId(uri, c.getLong(0)));
                }
            } catch (Exception ignorat) {}
        }
        // An empty trash counts as success: there is nothing to delete.
        if (tots.isEmpty()) {
            resolOk(call, true);
            return;
        }
        try {
            // One delete request covering every trashed image and video means the user confirms
            // once.
            llanca(call, MediaStore.createDeleteRequest(getContext().getContentResolver(), tots), null);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void elimina(PluginCall call) {
        List<Uri> elements = uris(call);
        if (elements.isEmpty()) {
            resolOk(call, false);
            return;
        }
        // On API 30+ the system dialog deletes the items itself once accepted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                PendingIntent dialeg = MediaStore.createDeleteRequest(getContext().getContentResolver(), elements);
                llanca(call, dialeg, null);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
            return;
        }
        // Before API 30, deleting through file paths needs WRITE_EXTERNAL_STORAGE; when it is
        // missing, the request goes to eliminaAmbPermis.
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            requestPermissionForAlias("escriure", call, "eliminaAmbPermis");
            return;
        }
        feina.execute(() -> eliminaAntic(call, elements));
    }

    @PermissionCallback
    private void eliminaAmbPermis(PluginCall call) {
        // A refused permission resolves ok:false rather than rejecting.
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            resolOk(call, false);
            return;
        }
        // The list is rebuilt from the call's data, since the one built in elimina is not carried
        // through the permission request.
        final List<Uri> elements = uris(call);
        feina.execute(() -> eliminaAntic(call, elements));
    }

    private void eliminaAntic(PluginCall call, List<Uri> elements) {
        ContentResolver cr = getContext().getContentResolver();
        int fallades = 0;
        for (Uri uri : elements) {
            try {
                // The file on disk is removed first, then its MediaStore row; an exception on
                // either step counts that item as one failure, and the loop goes on to the next
                // item.
                String ruta = ServidorGaleria.cami(cr, uri);
                if (ruta != null) new File(ruta).delete();
                cr.delete(uri, null, null);
            } catch (Exception e) { fallades++; }
        }
        JSObject r = new JSObject();
        // ok is true only when every item went through; "errors" gives how many did not.
        r.put("ok", fallades == 0);
        r.put("errors", fallades);
        call.resolve(r);
    }

    @PluginMethod
    public void mou(PluginCall call) {
        List<Uri> elements = uris(call);
        boolean copia = call.getBoolean("copia", false);
        if (elements.isEmpty()) {
            resolOk(call, false);
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On API 30+, a copy creates new entries and needs no consent, while a move changes
            // existing rows and so first asks for write access through the system dialog.
            if (copia) {
                // Còpia: creem NOVES entrades, no cal el diàleg de permís d'escriptura.
                feina.execute(() -> copiaNou(call, elements));
                return;
            }
            try {
                PendingIntent dialeg = MediaStore.createWriteRequest(getContext().getContentResolver(), elements);
                // The move runs only after the user accepts, and it resolves the call itself.
                llanca(call, dialeg, () -> mouNou(call, elements));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
            return;
        }
        // Before API 30, moves and copies both work on file paths and need the write permission.
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            requestPermissionForAlias("escriure", call, "mouAmbPermis");
            return;
        }
        feina.execute(() -> mouAntic(call, elements, copia));
    }

    @PermissionCallback
    private void mouAmbPermis(PluginCall call) {
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            resolOk(call, false);
            return;
        }
        // Items and the copy flag are read again from the call's data, since the values from mou
        // are not carried through the permission request.
        final List<Uri> elements = uris(call);
        final boolean copia = call.getBoolean("copia", false);
        feina.execute(() -> mouAntic(call, elements, copia));
    }

    private static String relDe(PluginCall call) {
        // The target folder arrives as a relative path, such as "\DCIM\Camera", which becomes
        // "DCIM/Camera/": backslashes turn into slashes, leading slashes are stripped and a
        // trailing slash is added; an empty value stays empty.
        String rel = call.getString("rel", "");
        if (rel == null) rel = "";
        rel = rel.replace('\\', '/').replaceAll("^/+", "");
        if (!rel.isEmpty() && !rel.endsWith("/")) rel = rel + "/";
        return rel;
    }

    private void fet(PluginCall call, int ok, int errors) {
        JSObject r = new JSObject();
        // ok means at least one item succeeded. Example: 2 done and 1 failed gives ok:true,
        // fets:2, errors:1; all failed gives ok:false.
        r.put("ok", ok > 0);
        r.put("fets", ok);
        r.put("errors", errors);
        call.resolve(r);
    }

    private void mouNou(PluginCall call, List<Uri> elements) {
        ContentResolver cr = getContext().getContentResolver();
        String rel = relDe(call);
        int ok = 0, fallades = 0;
        for (Uri uri : elements) {
            try {
                ContentValues cv = new ContentValues();
                // Updating RELATIVE_PATH on an existing row moves the item inside shared storage;
                // an update count of zero is counted as a failure.
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                if (cr.update(uri, cv, null, null) > 0) ok++; else fallades++;
            } catch (Exception e) { fallades++; }
        }
        fet(call, ok, fallades);
    }

    private void copiaNou(PluginCall call, List<Uri> elements) {
        ContentResolver cr = getContext().getContentResolver();
        String rel = relDe(call);
        int ok = 0, fallades = 0;
        for (Uri uri : elements) {
            Uri destí = null;
            try {
                // "copia" and a null mime are the defaults used when the source row cannot be
                // read.
                String nom = "copia";
                String mime = null;
                try (Cursor c = cr.query(uri, new String[]{ MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
                    if (c != null && c.moveToFirst()) { nom = text(c, 0); mime = text(c, 1); }
                }
                // The source's collection (image or video) is judged from its URI text and decides
                // which collection the copy is inserted into.
                final boolean video = uri.toString().contains("/video/");
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nom);
                if (mime != null && !mime.isEmpty()) cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                // IS_PENDING = 1 keeps the new entry hidden from other apps until its bytes are
                // written; it is cleared to 0 after the copy finishes.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                destí = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A refused insert counts as a failure, and nothing needs cleaning up.
                if (destí == null) { fallades++; continue; }
                // Bytes are streamed through a 64 KiB buffer; both streams close before the
                // pending flag is cleared.
                try (InputStream in = cr.openInputStream(uri); OutputStream out = cr.openOutputStream(destí)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                ContentValues fi = new ContentValues();
                fi.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(destí, fi, null, null);
                ok++;
            } catch (Exception e) {
                fallades++;
                // destí is set only after a successful insert, so only an entry this loop created
                // is ever deleted here.
                if (destí != null) {
                    // Si la còpia ha fallat, esborrem només l'entrada nova a mig fer.
                    try { cr.delete(destí, null, null); } catch (Exception ignorat) {}
                }
            }
        }
        fet(call, ok, fallades);
    }

    private void mouAntic(PluginCall call, List<Uri> elements, boolean copia) {
        ContentResolver cr = getContext().getContentResolver();
        String abs = call.getString("abs", "");
        // An absolute path in "abs" takes priority; otherwise the relative path is resolved under
        // the external storage root.
        String destí = (abs == null || abs.isEmpty())
            ? new File(Environment.getExternalStorageDirectory(), relDe(call)).getAbsolutePath()
            : abs;
        File dir = new File(destí);
        // The target folder is created if missing; the result is not checked, so a missing folder
        // shows up later as per-item failures.
        dir.mkdirs();
        int ok = 0, fallades = 0;
        List<String> afegits = new ArrayList<>();
        for (Uri uri : elements) {
            // The target only when its name was free, so a failed item can drop its partial copy.
            File nou = null;
            try {
                String ruta = ServidorGaleria.cami(cr, uri);
                if (ruta == null) { fallades++; continue; }
                File font = new File(ruta);
                // lliure gives a free name next to any existing file. nou is set only when that
                // name really is free, so cleanup never deletes a file that was already there when
                // every numbered name was taken.
                File fins = lliure(new File(dir, font.getName()));
                if (!fins.exists()) nou = fins;
                boolean fet = false;
                if (copia) {
                    try (InputStream in = new FileInputStream(font); OutputStream out = new FileOutputStream(fins)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    fet = true;
                } else {
                    // renameTo falla entre volums: fem còpia + esborrat.
                    fet = font.renameTo(fins);
                    if (!fet) {
                        try (InputStream in = new FileInputStream(font); OutputStream out = new FileOutputStream(fins)) {
                            byte[] buf = new byte[65536];
                            int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                        fet = font.delete();
                    }
                }
                if (fet) {
                    ok++;
                    // For a move, both the old and new paths are scanned, so the MediaStore drops
                    // the old row and adds the new one; a copy adds only the new path.
                    if (!copia) afegits.add(font.getAbsolutePath());
                    afegits.add(fins.getAbsolutePath());
                } else { fallades++; if (nou != null) nou.delete(); }
            } catch (Exception e) {
                fallades++;
                if (nou != null) nou.delete();
            }
        }
        if (!afegits.isEmpty()) {
            // Actualitzar el MediaStore amb les rutes afectades.
            MediaScannerConnection.scanFile(getContext(), afegits.toArray(new String[0]), null, null);
        }
        fet(call, ok, fallades);
    }

    /** Ruta lliure a la carpeta: si ja existeix, «nom (1).ext», «nom (2).ext», etc. */
    private static File lliure(File dest) {
        // Example: "IMG.jpg" taken gives "IMG (1).jpg", then "IMG (2).jpg". A name whose only dot
        // is at position 0, such as ".x", is all base and gets no extension. After 999 taken
        // names, the original existing path is returned.
        if (!dest.exists()) return dest;
        String nom = dest.getName();
        int punt = nom.lastIndexOf('.');
        String base = punt > 0 ? nom.substring(0, punt) : nom;
        String ext = punt > 0 ? nom.substring(punt) : "";
        for (int i = 1; i < 1000; i++) {
            File prova = new File(dest.getParentFile(), base + " (" + i + ")" + ext);
            if (!prova.exists()) return prova;
        }
        return dest;
    }

    @PluginMethod
    public void reanomena(PluginCall call) {
        JSONObject item = call.getData().optJSONObject("item");
        String nou = call.getString("nom", "");
        // A null, blank or slash-containing name resolves ok:false before anything is touched, so
        // a rename cannot move the file into another folder.
        if (item == null || nou == null || nou.trim().isEmpty() || nou.contains("/")) {
            resolOk(call, false);
            return;
        }
        Uri uri = uriItem(item);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Demanem permís d'escriptura a l'element concret; un cop concedit, actualitzem el nom.
            List<Uri> un = new ArrayList<>();
            un.add(uri);
            try {
                PendingIntent dialeg = MediaStore.createWriteRequest(getContext().getContentResolver(), un);
                // After consent, only DISPLAY_NAME is updated with the trimmed name; ok reflects
                // whether a row changed.
                llanca(call, dialeg, () -> {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nou.trim());
                        int n = getContext().getContentResolver().update(uri, cv, null, null);
                        resolOk(call, n > 0);
                    } catch (Exception e) {
                        resolOk(call, false);
                    }
                });
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
            return;
        }
        // Before API 30, renaming works on the file path and needs the write permission.
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            requestPermissionForAlias("escriure", call, "reanomenaAmbPermis");
            return;
        }
        feina.execute(() -> reanomenaAntic(call, uri, nou.trim()));
    }

    @PermissionCallback
    private void reanomenaAmbPermis(PluginCall call) {
        JSONObject item = call.getData().optJSONObject("item");
        if (getPermissionState("escriure") != PermissionState.GRANTED || item == null) {
            resolOk(call, false);
            return;
        }
        final Uri uri = uriItem(item);
        // The name is read again from the call's data, since the value checked in reanomena is not
        // carried through the permission request.
        final String nou = call.getString("nom", "").trim();
        feina.execute(() -> reanomenaAntic(call, uri, nou));
    }

    private void reanomenaAntic(PluginCall call, Uri uri, String nou) {
        ContentResolver cr = getContext().getContentResolver();
        String ruta = ServidorGaleria.cami(cr, uri);
        // With no file path for the item, the rename cannot be done and resolves ok:false.
        if (ruta == null) { resolOk(call, false); return; }
        File vell = new File(ruta);
        File nouFitxer = new File(vell.getParentFile(), nou);
        // An existing file with the new name blocks the rename instead of being overwritten.
        if (nouFitxer.exists()) { resolOk(call, false); return; }
        boolean ok = vell.renameTo(nouFitxer);
        if (ok) {
            // Actualitzar el MediaStore amb la ruta antiga i la nova.
            MediaScannerConnection.scanFile(getContext(), new String[]{ vell.getAbsolutePath(), nouFitxer.getAbsolutePath() }, null, null);
        }
        resolOk(call, ok);
    }

    // ==================== Edició ====================

    private File tmpEdicio() {
        // A single fixed temp file in the cache directory holds the edited image while it is
        // uploaded in pieces; every save sequence shares it.
        return new File(getContext().getCacheDir(), "edicio.tmp");
    }

    @PluginMethod
    public void desaInici(PluginCall call) {
        // Starts a save by discarding any leftover temp data; it must be called before the first
        // desaTros, or the new chunks are appended to old bytes.
        tmpEdicio().delete();
        call.resolve();
    }

    @PluginMethod
    public void desaTros(PluginCall call) {
        // Opened in append mode, so each call adds its decoded Base64 chunk after the previous
        // ones, in call order.
        try (FileOutputStream out = new FileOutputStream(tmpEdicio(), true)) {
            byte[] dades = Base64.decode(call.getString("b64", ""), Base64.DEFAULT);
            out.write(dades);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void desaFi(PluginCall call) {
        JSONObject item = call.getData().optJSONObject("item");
        final File tmp = tmpEdicio();
        // An absent item or an empty or missing temp file rejects with "buit", which means
        // desaInici/desaTros did not deliver data.
        if (item == null || !tmp.exists() || tmp.length() == 0) { call.reject("buit"); return; }
        final Uri uri = uriItem(item);
        final String mime = call.getString("mime", "image/jpeg");
        // Only "substitueix" overwrites the original; any other mode, including the "copia"
        // default, saves a new file.
        final boolean substitueix = "substitueix".equals(call.getString("mode", "copia"));

        // El JPEG editat no porta metadades: copiem les que tenia l'original (data de captura,
        // ISO, GPS…).
        if (!substitueix) {
            // Còpia: no cal el diàleg d'escriptura.
            feina.execute(() -> {
                // copiaExif runs before copiaEdicio because copiaEdicio checks whether the date
                // tags are present and adds them only when absent.
                copiaExif(uri, tmp, mime);
                copiaEdicio(call, uri, tmp, mime);
            });
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            List<Uri> un = new ArrayList<>();
            un.add(uri);
            try {
                PendingIntent dialeg = MediaStore.createWriteRequest(getContext().getContentResolver(), un);
                // Overwriting needs consent on API 30+; after acceptance, the metadata copy and
                // the write run on the worker in that order.
                llanca(call, dialeg, () -> {
                    copiaExif(uri, tmp, mime);
                    escriuSobre(call, uri, item.optLong("id"), tmp);
                });
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
            return;
        }
        // Before API 30, overwriting goes through the file path and needs the write permission.
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            requestPermissionForAlias("escriure", call, "desaAmbPermis");
            return;
        }
        feina.execute(() -> {
            copiaExif(uri, tmp, mime);
            escriuSobre(call, uri, item.optLong("id"), tmp);
        });
    }

    @PermissionCallback
    private void desaAmbPermis(PluginCall call) {
        JSONObject item = call.getData().optJSONObject("item");
        if (getPermissionState("escriure") != PermissionState.GRANTED || item == null) {
            resolOk(call, false);
            return;
        }
        final Uri uri = uriItem(item);
        final String mime = call.getString("mime", "image/jpeg");
        final long id = item.optLong("id");
        feina.execute(() -> {
            // The temp file is looked up again through tmpEdicio(); it still holds the uploaded
            // data, since nothing deletes it until a save finishes.
            copiaExif(uri, tmpEdicio(), mime);
            escriuSobre(call, uri, id, tmpEdicio());
        });
    }

    /** Copia les metadades EXIF de la foto original al JPEG editat en disc. */
    private void copiaExif(Uri uri, File destí, String mime) {
        // Only JPEG output gets metadata copied; any other mime type leaves the temp file
        // untouched.
        if (mime == null || !mime.contains("jpeg")) return;
        ContentResolver cr = getContext().getContentResolver();
        Uri font = uri;
        // L'original complet (amb EXIF íntegre i GPS) només és accessible amb el permís de
        // ubicació. Sense ell, requireOriginal llança SecurityException: llegim el normal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && getPermissionState("lloc") == PermissionState.GRANTED) {
            try { font = MediaStore.setRequireOriginal(uri); } catch (Exception ignorat) { font = uri; }
        }
        InputStream is = null;
        try {
            try { is = cr.openInputStream(font); }
            catch (Exception e) { is = cr.openInputStream(uri); }
            if (is == null) return;
            ExifInterface entrada = new ExifInterface(is);
            // The output ExifInterface works on the temp file path so that saveAttributes can
            // rewrite it in place.
            ExifInterface sortida = new ExifInterface(destí.getAbsolutePath());
            for (String tag : TAGS_EXIF) {
                String v = entrada.getAttribute(tag);
                // Tags missing or empty in the source are skipped, so they do not overwrite
                // anything already in the temp file.
                if (v != null && !v.isEmpty()) sortida.setAttribute(tag, v);
            }
            // Orientació neutra i programari propi.
            sortida.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            sortida.setAttribute(ExifInterface.TAG_SOFTWARE, "Xoriguer Galeria");
            sortida.saveAttributes();
        } catch (Exception ignorat) {
            // Sense metadades: el JPEG editat es desa igualment.
        } finally {
            if (is != null) try { is.close(); } catch (Exception e) {}
        }
    }

    // Streams a file into a stream the caller owns; only the input is closed here, and the caller
    // closes the output.
    private static void copia(File font, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(font)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** Afegeix el fitxer editat deixant l'original intacte. */
    private void copiaEdicio(PluginCall call, Uri uri, File tmp, String mime) {
        ContentResolver cr = getContext().getContentResolver();
        String nom = "foto";
        String relOriginal = "";
        long data = 0;
        String rutaOriginal = null;
        // Nom, data de captura, ruta i carpeta relativa de l'original.
        String[] proj = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
            ? new String[] { MediaStore.MediaColumns.DISPLAY_NAME, "datetaken", MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH }
            : new String[] { MediaStore.MediaColumns.DISPLAY_NAME, "datetaken", MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_MODIFIED };
        try (Cursor c = cr.query(uri, proj, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                nom = text(c, 0);
                data = longCol(c, 1);
                rutaOriginal = c.getString(2);
                // When there is no capture time, date_modified in seconds is scaled to
                // milliseconds.
                if (data <= 0) data = longCol(c, 3) * 1000L;
                if (proj.length > 4) relOriginal = text(c, 4);
            }
        } catch (Exception ignorat) {}
        // La foto editada conserva l'hora de captura de l'original: si falten, s'escriuen el
        // DateTimeOriginal i l'offset horari amb ExifInterface (les altres metadades, GPS inclòs,
        // les ha copiades copiaExif() sobre el JPEG editat abans d'entrar aquí).
        if (data > 0 && mime != null && mime.contains("jpeg")) {
            try {
                ExifInterface exif = new ExifInterface(tmp.getAbsolutePath());
                if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null
                        || exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL) == null) {
                    // The original's capture time is formatted in the device's time zone:
                    // "yyyy:MM:dd HH:mm:ss" for the date fields, and "XXX" for the offset, giving
                    // a form such as "+02:00".
                    java.util.Date d = new java.util.Date(data);
                    String hora = new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US).format(d);
                    String offset = new java.text.SimpleDateFormat("XXX", java.util.Locale.US).format(d);
                    // DateTimeOriginal and DateTime are set only when missing, but the offset
                    // fields are written whenever either tag was missing, so an existing offset
                    // can be replaced.
                    if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null) {
                        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, hora);
                        exif.setAttribute(ExifInterface.TAG_DATETIME, hora);
                    }
                    exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, offset);
                    exif.setAttribute(ExifInterface.TAG_OFFSET_TIME, offset);
                    exif.saveAttributes();
                }
            } catch (Exception ignorat) {}
        }
        int punt = nom.lastIndexOf('.');
        String ext = mime != null && mime.contains("png") ? ".png" : ".jpg";
        // Example: "IMG_1.jpg" saved as JPEG becomes "IMG_1_editada.jpg"; as PNG,
        // "IMG_1_editada.png"; a name with no dot keeps the whole name as its base.
        String sortida = (punt > 0 ? nom.substring(0, punt) : nom) + "_editada" + ext;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Carpeta de l'original si hi hem pogut accedir; Galeria sinó.
                String[] carpetes = { relOriginal, "Pictures/Galeria/" };
                for (String carpeta : carpetes) {
                    if (carpeta == null || carpeta.isEmpty()) continue;
                    Uri nova = null;
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, sortida);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, carpeta);
                        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        // The new row takes the original's capture time, so it sorts beside the
                        // original.
                        if (data > 0) cv.put("datetaken", data);
                        nova = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (nova == null) continue;
                        try (OutputStream os = cr.openOutputStream(nova)) { copia(tmp, os); }
                        ContentValues fi = new ContentValues();
                        fi.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        cr.update(nova, fi, null, null);
                        JSObject ret = new JSObject();
                        ret.put("ok", true);
                        // On success, the id of the new row is returned so the web side can show
                        // the copy.
                        ret.put("id", ContentUris.parseId(nova));
                        call.resolve(ret);
                        return;
                    } catch (Exception e) {
                        // Si la còpia ha fallat, esborrem només l'entrada nova i provem la carpeta següent.
                        if (nova != null) {
                            try { cr.delete(nova, null, null); } catch (Exception ignorat) {}
                        }
                    }
                }
                // Reached only when both folders failed; any entry created by a failed attempt has
                // already been removed.
                resolOk(call, false);
            } else {
                // Carpeta de l'original (o Pictures) si s'hi pot escriure; si no, Pictures/Galeria.
                File dir = rutaOriginal != null
                    ? new File(rutaOriginal).getParentFile()
                    : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // A folder that cannot be written, or an original with no parent, falls back to
                // Pictures/Galeria.
                if (dir == null || !dir.canWrite()) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Galeria");
                }
                dir.mkdirs();
                File nou = lliure(new File(dir, sortida));   // no trepitja cap fitxer existent
                try (OutputStream os = new FileOutputStream(nou)) { copia(tmp, os); }
                MediaScannerConnection.scanFile(getContext(), new String[]{ nou.getAbsolutePath() }, null, null);
                resolOk(call, true);
            }
        } catch (Exception e) {
            resolOk(call, false);
        } finally {
            // The temp file is deleted on every path, including the early return inside the loop,
            // so the next save starts clean.
            tmp.delete();
        }
    }

    private void escriuSobre(PluginCall call, Uri uri, long id, File tmp) {
        ContentResolver cr = getContext().getContentResolver();
        // The file path is looked up before writing; it is used for the pre-R write and for the
        // scan afterwards.
        String ruta = ServidorGaleria.cami(cr, uri);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Mode «wt»: sobreescriure truncant el contingut anterior.
                try (OutputStream os = cr.openOutputStream(uri, "wt")) { copia(tmp, os); }
            } else {
                if (ruta == null) { resolOk(call, false); return; }
                // The false flag means overwrite, not append.
                try (OutputStream os = new FileOutputStream(ruta, false)) { copia(tmp, os); }
            }
            if (ruta != null) {
                // Rescanning the path makes the MediaStore pick up the new size and dimensions.
                MediaScannerConnection.scanFile(getContext(), new String[]{ ruta }, null, null);
            }
            // The id is handed to ServidorGaleria.esborraMinis only after the new bytes are
            // written.
            ServidorGaleria.esborraMinis(getContext(), id);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("id", id);
            call.resolve(ret);
        } catch (Exception e) {
            resolOk(call, false);
        } finally {
            tmp.delete();
        }
    }

    // ==================== Compartir i obrir amb ====================

    @PluginMethod
    public void comparteix(PluginCall call) {
        List<Uri> elements = uris(call);
        // With no items, the call resolves with no data and no share sheet opens.
        if (elements.isEmpty()) { call.resolve(); return; }
        boolean algunaFoto = false, algunVideo = false;
        for (Uri uri : elements) {
            boolean video = uri.toString().contains("/video/");
            if (video) algunVideo = true; else algunaFoto = true;
        }
        String tipus = algunaFoto && algunVideo ? "*/*" : algunVideo ? "video/*" : "image/*";
        Intent intent;
        if (elements.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, elements.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(elements));
        }
        intent.setType(tipus);
        // ClipData amb TOTS els elements perquè el permís de lectura s'apliqui a cadascun.
        ClipData clip = ClipData.newRawUri("", elements.get(0));
        for (int i = 1; i < elements.size(); i++) clip.addItem(new ClipData.Item(elements.get(i)));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // A missing "titol" gives the chooser no title. The call resolves as soon as the
            // chooser starts, not when the user picks a target.
            getActivity().startActivity(Intent.createChooser(intent, call.getString("titol", null)));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void obre(PluginCall call) {
        // accio = amb (defecte) | utilitza (ATTACH_DATA) | edita | mapa (geo:)
        final String accio = call.getString("accio", "amb");
        try {
            if ("mapa".equals(accio)) {
                double lat = call.getDouble("lat", 0d);
                double lon = call.getDouble("lon", 0d);
                // Coordinates are formatted with a dot decimal separator whatever the device
                // locale; for example, 41.3851 and 2.1734 give "41.385100,2.173400". Missing
                // values default to 0.
                String coord = String.format(java.util.Locale.US, "%.6f,%.6f", lat, lon);
                // geo: amb ?q= marca el punt concret i obre una app de mapes.
                Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coord + "?q=" + coord));
                getActivity().startActivity(geo);
                call.resolve();
                return;
            }
            JSONObject item = call.getData().optJSONObject("item");
            // A MediaStore item takes priority; otherwise a raw "uri" string is opened as given.
            Uri uri = item != null ? uriItem(item) : Uri.parse(call.getString("uri", ""));
            String mime = getContext().getContentResolver().getType(uri);
            // When the resolver cannot report a type, the item's "t" field picks a video or image
            // wildcard; a raw URI with no item always falls back to image.
            if (mime == null) mime = item != null && "v".equals(item.optString("t")) ? "video/*" : "image/*";
            Intent intent;
            if ("edita".equals(accio)) {
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(uri, mime);
                // Editing grants both read and write on the URI to the chosen app.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if ("utilitza".equals(accio)) {
                intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, mime);
                // ACTION_ATTACH_DATA (set as wallpaper, contact photo and so on) also gets the
                // type in a "mimeType" extra.
                intent.putExtra("mimeType", mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            getActivity().startActivity(Intent.createChooser(intent, call.getString("titol", null)));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ==================== Informació per al panell ====================

    @PluginMethod
    public void info(PluginCall call) {
        JSONObject item = call.getData().optJSONObject("item");
        final String uriText = call.getString("uri", null);
        feina.execute(() -> {
            JSObject info = new JSObject();
            ContentResolver cr = getContext().getContentResolver();
            Uri uri = item != null ? uriItem(item) : Uri.parse(uriText);
            // Without an item, the type is taken from the resolver; a null type becomes the text
            // "null" through String.valueOf, so it is treated as an image.
            boolean video = item != null ? "v".equals(item.optString("t"))
                : String.valueOf(cr.getType(uri)).startsWith("video");
            // Keys that are missing stay empty strings or are left out, so the panel can show
            // whatever was found.
            info.put("cami", orEmpty(ServidorGaleria.cami(cr, uri)));
            try (Cursor c = cr.query(uri, new String[]{ MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE }, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    info.put("nom", text(c, 0));
                    info.put("mida", longCol(c, 1));
                }
            } catch (Exception ignorat) {}
            info.put("mime", orEmpty(cr.getType(uri)));
            if (video) {
                android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
                try {
                    mmr.setDataSource(getContext(), uri);
                    // MediaMetadataRetriever returns strings; toLong turns missing or non-numeric
                    // values into 0, while the frame rate is passed on as text.
                    info.put("durada", toLong(mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    info.put("w", toLong(mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    info.put("h", toLong(mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    info.put("bitrate", toLong(mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE)));
                    info.put("fps", orEmpty(mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)));
                    String loc = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_LOCATION);
                    if (loc != null) {
                        // ISO 6709: "+dd.dddd+ddd.dddd/" (±lat±lon)
                        Matcher m = Pattern.compile("([+-][0-9.]+)([+-][0-9.]+)").matcher(loc);
                        if (m.find()) {
                            info.put("lat", Double.parseDouble(m.group(1)));
                            info.put("lon", Double.parseDouble(m.group(2)));
                        }
                    }
                } catch (Exception ignorat) {
                } finally {
                    // The retriever is released in every case, because it holds native resources.
                    try { mmr.release(); } catch (Exception ignorat) {}
                }
            } else {
                // EXIF de l'original complet (el GPS només es revela amb el permís de ubicació).
                Uri font = uri;
                // The unredacted original is asked for only for MediaStore items (an item was
                // given) and only with the location permission; a raw URI is read as it is.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && item != null
                        && getPermissionState("lloc") == PermissionState.GRANTED) {
                    try { font = MediaStore.setRequireOriginal(uri); } catch (Exception ignorat) { font = uri; }
                }
                InputStream is = null;
                try {
                    try { is = cr.openInputStream(font); }
                    catch (Exception e) { is = cr.openInputStream(uri); }
                    if (is != null) {
                        ExifInterface ex = new ExifInterface(is);
                        info.put("marca", orEmpty(ex.getAttribute(ExifInterface.TAG_MAKE)));
                        info.put("model", orEmpty(ex.getAttribute(ExifInterface.TAG_MODEL)));
                        info.put("f", orEmpty(ex.getAttribute(ExifInterface.TAG_F_NUMBER)));
                        info.put("exposicio", orEmpty(ex.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)));
                        info.put("iso", orEmpty(ex.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)));
                        info.put("focal", orEmpty(ex.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)));
                        info.put("flash", ex.getAttributeInt(ExifInterface.TAG_FLASH, -1));
                        info.put("data", orEmpty(ex.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)));
                        info.put("w", ex.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
                        info.put("h", ex.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
                        float[] ll = new float[2];
                        // A position of exactly 0,0 is treated as no location and left out.
                        if (ex.getLatLong(ll) && !(ll[0] == 0 && ll[1] == 0)) {
                            info.put("lat", ll[0]);
                            info.put("lon", ll[1]);
                        }
                    }
                } catch (Exception ignorat) {
                } finally {
                    if (is != null) try { is.close(); } catch (Exception e) {}
                }
            }
            // The call resolves with whatever was gathered, even if every metadata read failed.
            call.resolve(info);
        });
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    private static long toLong(String s) {
        if (s == null) return 0;
        // Example: " 1234 " gives 1234; "abc" or null gives 0.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    // ==================== Modes i miniatures ====================

    @PluginMethod
    public void pantallaCompleta(PluginCall call) {
        final boolean si = call.getBoolean("si", false);
        // Window insets can only be changed on the UI thread. The call resolves there even when
        // the change throws.
        getActivity().runOnUiThread(() -> {
            try {
                android.view.Window finestra = getActivity().getWindow();
                WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(finestra, finestra.getDecorView());
                if (si) {
                    // In full screen, a swipe shows the system bars for a short time instead of
                    // leaving full-screen mode.
                    ctl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    ctl.hide(WindowInsetsCompat.Type.systemBars());
                } else {
                    ctl.show(WindowInsetsCompat.Type.systemBars());
                }
            } catch (Exception ignorat) {}
            call.resolve();
        });
    }

    @PluginMethod
    public void netejaMiniatures(PluginCall call) {
        feina.execute(() -> {
            // Only the top level of the thumbnail folder is listed; a null listing, such as for a
            // missing folder, frees 0 bytes.
            File[] fitxers = ServidorGaleria.dirMinis(getContext()).listFiles();
            long alliberat = 0;
            // Each file's length is added before it is deleted, so the total counts the bytes
            // removed in this pass.
            if (fitxers != null) for (File f : fitxers) { alliberat += f.length(); f.delete(); }
            JSObject ret = new JSObject();
            ret.put("bytes", alliberat);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void midaMiniatures(PluginCall call) {
        feina.execute(() -> {
            File[] fitxers = ServidorGaleria.dirMinis(getContext()).listFiles();
            long total = 0;
            // Sums only the lengths of files directly in the thumbnail folder, without changing
            // anything.
            if (fitxers != null) for (File f : fitxers) total += f.length();
            JSObject ret = new JSObject();
            ret.put("bytes", total);
            call.resolve(ret);
        });
    }

    // ==================== Intent VIEW (obrir amb) ====================

    /**
     * Dades de l'intent VIEW amb què s'ha obert l'app; un cop llegides, l'intent es
     * substitueix per MAIN perquè no es tornin a retornar.
     */
    @PluginMethod
    public void inicial(PluginCall call) {
        JSObject dades = dadesIntent(getActivity().getIntent());
        // The launch intent is swapped for a plain MAIN intent once it has been read, so a later
        // call (for example after a reload) returns an empty object instead of reopening the same
        // file.
        if (dades != null) getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        call.resolve(dades != null ? dades : new JSObject());
    }

    private JSObject dadesIntent(Intent intent) {
        // Only a VIEW intent that carries a data URI counts; anything else gives null, which
        // callers treat as "nothing to open".
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return null;
        }
        Uri uri = intent.getData();
        JSObject dades = new JSObject();
        dades.put("uri", uri.toString());
        String mime = intent.getType();
        if (mime == null) {
            // When the intent has no explicit type, the resolver is asked; a failure leaves mime
            // null, and it is sent as an empty string.
            try { mime = getContext().getContentResolver().getType(uri); } catch (Exception ignorat) {}
        }
        dades.put("mime", orEmpty(mime));
        dades.put("nom", nomDe(uri));
        // Only MediaStore URIs get an id and a type, so the web side can treat them as gallery
        // items; other providers send only uri, mime and name.
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            try {
                dades.put("id", ContentUris.parseId(uri));
                // A URI path containing "/video/" or a video mime type marks the item as "v";
                // anything else is "i".
                dades.put("t", uri.toString().contains("/video/") || (mime != null && mime.startsWith("video")) ? "v" : "i");
            } catch (Exception ignorat) {}
        }
        return dades;
    }

    private String nomDe(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return orEmpty(c.getString(0));
        } catch (Exception ignorat) {}
        // When the provider cannot be queried for a display name, the last path segment is used
        // instead, or an empty string if there is none.
        String seg = uri.getLastPathSegment();
        return seg == null ? "" : seg;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        JSObject dades = dadesIntent(intent);
        // A VIEW intent that arrives while the app is running is pushed as an "obre" event, kept
        // until a listener is attached, instead of waiting for inicial.
        if (dades != null) notifyListeners("obre", dades, true);
    }
}
