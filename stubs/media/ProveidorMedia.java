/*
 * Imitates the system media database with one SQLite table of image and video rows kept over real
 * files under external storage. It also turns trash, delete and write requests into consent
 * dialogs given as PendingIntents, which respon then settles as the user would.
 */
package media;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * STAND-IN for Android's media database (the system's MediaProvider, authority "media"), which is
 * part of the device and which Robolectric lacks. A test's host part registers it with
 * Robolectric.setupContentProvider(ProveidorMedia.class, MediaStore.AUTHORITY). It keeps the
 * external Images and Video tables in SQLite, over real files under the external storage dir, and
 * answers the consent requests of MediaStore.createTrashRequest / createDeleteRequest /
 * createWriteRequest with the PendingIntent of a dialog that {@link #respon} answers as the user.
 */
public class ProveidorMedia extends ContentProvider {

    private static final String COLUMNES = "_id, _display_name, mime_type, _size, width, height, orientation, "
        + "duration, datetaken, date_added, date_modified, bucket_id, bucket_display_name, _data, "
        + "relative_path, is_pending, is_trashed, date_expires";
    private SQLiteDatabase db;
    // La petició del darrer diàleg de consentiment obert (n'hi ha un alhora).
    private Intent darrera;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE fitxers (_id INTEGER PRIMARY KEY AUTOINCREMENT, video INTEGER, _display_name TEXT, "
            + "mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER, "
            + "datetaken INTEGER, date_added INTEGER, date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT, "
            + "_data TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, date_expires INTEGER)");
        return true;
    }

    private static boolean video(Uri uri) {
        return uri.getPathSegments().contains("video");
    }

    // L'id d'un Uri d'element (…/media/<id>), o -1 per a una taula sencera.
    private static long id(Uri uri) {
        String darrer = uri.getLastPathSegment();
        return darrer != null && darrer.matches("[0-9]+") ? Long.parseLong(darrer) : -1;
    }

    private static int filtre(Bundle args, String clau) {
        return args == null ? MediaStore.MATCH_DEFAULT : args.getInt(clau, MediaStore.MATCH_DEFAULT);
    }

    private static String condicio(String columna, int match) {
        if (match == MediaStore.MATCH_INCLUDE) return "";
        return " AND " + columna + (match == MediaStore.MATCH_ONLY ? "=1" : "=0");
    }

    @Override
    public Cursor query(Uri uri, String[] projeccio, Bundle args, CancellationSignal senyal) {
        // Com a Android, _size segueix els bytes del fitxer, també després d'escriure-hi.
        try (Cursor c = db.rawQuery("SELECT _id, _data FROM fitxers", null)) {
            while (c.moveToNext()) {
                db.execSQL("UPDATE fitxers SET _size=? WHERE _id=?", new Object[] { new File(c.getString(1)).length(), c.getLong(0) });
            }
        }
        // Only the pending and trashed match arguments and the sort order filter rows here. Any
        // selection and selection arguments in args are ignored, unlike Android's media provider,
        // which applies them.
        String on = "video=?" + condicio("is_pending", filtre(args, MediaStore.QUERY_ARG_MATCH_PENDING))
            + condicio("is_trashed", filtre(args, MediaStore.QUERY_ARG_MATCH_TRASHED));
        String[] valors = { video(uri) ? "1" : "0" };
        if (id(uri) >= 0) {
            on += " AND _id=?";
            valors = new String[] { valors[0], String.valueOf(id(uri)) };
        }
        String ordre = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String cols = projeccio == null ? COLUMNES : String.join(", ", projeccio);
        Cursor c = db.rawQuery("SELECT " + cols + " FROM fitxers WHERE " + on + " ORDER BY " + (ordre == null ? "_id" : ordre), valors);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Cursor query(Uri uri, String[] projeccio, String seleccio, String[] args, String ordre) {
        return query(uri, projeccio, ContentResolver.createSqlQueryBundle(seleccio, args, ordre), null);
    }

    // La fila d'un element, pendent o a la paperera: [_data, mime_type, relative_path, _display_name].
    private String[] fila(Uri uri) {
        try (Cursor c = db.rawQuery("SELECT _data, mime_type, relative_path, _display_name FROM fitxers WHERE _id=? AND video=?",
                new String[] { String.valueOf(id(uri)), video(uri) ? "1" : "0" })) {
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String[] f = id(uri) >= 0 ? fila(uri) : null;
        return f == null ? null : f[1];
    }

    // Un nom lliure a la carpeta: «nom.jpg», «nom (1).jpg»…, com fa Android.
    private static File lliure(File dir, String nom) {
        File f = new File(dir, nom);
        int punt = nom.lastIndexOf('.');
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, punt > 0 ? nom.substring(0, punt) + " (" + i + ")" + nom.substring(punt) : nom + " (" + i + ")");
        }
        return f;
    }

    // _data, relative_path i les columnes de carpeta, que surten del lloc del fitxer.
    private static void lloc(ContentValues cv, File f, String rel) {
        cv.put("_data", f.getAbsolutePath());
        cv.put("_display_name", f.getName());
        cv.put("relative_path", rel);
        cv.put("bucket_id", String.valueOf(f.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
        cv.put("bucket_display_name", f.getParentFile().getName());
    }

    private static String normalitza(String rel) {
        rel = rel.replaceAll("^/+", "");
        return rel.endsWith("/") ? rel : rel + "/";
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        boolean video = video(uri);
        ContentValues cv = new ContentValues(valors);
        String rel = normalitza(cv.containsKey("relative_path") ? cv.getAsString("relative_path") : video ? "Movies/" : "Pictures/");
        File dir = new File(Environment.getExternalStorageDirectory(), rel);
        dir.mkdirs();
        File f = lliure(dir, cv.containsKey("_display_name") ? cv.getAsString("_display_name") : String.valueOf(System.currentTimeMillis()));
        try {
            f.createNewFile();
        } catch (IOException e) {
            return null;
        }
        lloc(cv, f, rel);
        if (!cv.containsKey("mime_type")) cv.put("mime_type", video ? "video/*" : "image/*");
        long ara = System.currentTimeMillis() / 1000;
        cv.put("video", video ? 1 : 0);
        cv.put("_size", 0);
        cv.put("date_added", ara);
        cv.put("date_modified", ara);
        Uri nou = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("fitxers", null, cv));
        getContext().getContentResolver().notifyChange(nou, null);
        return nou;
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] args) {
        // Selection and arguments are ignored, and a whole-table Uri updates nothing here, while
        // Android updates every matching row. Any caller may also change any row, where Android
        // asks consent for items of other apps.
        String[] f = fila(uri);
        if (f == null) return 0;
        ContentValues cv = new ContentValues(valors);
        String rel = cv.containsKey("relative_path") ? normalitza(cv.getAsString("relative_path")) : f[2];
        String nom = cv.containsKey("_display_name") ? cv.getAsString("_display_name") : f[3];
        // Un RELATIVE_PATH nou mou el fitxer i un DISPLAY_NAME nou el reanomena.
        if (!rel.equals(f[2]) || !nom.equals(f[3])) {
            File dir = new File(Environment.getExternalStorageDirectory(), rel);
            dir.mkdirs();
            File nou = lliure(dir, nom);
            if (!new File(f[0]).renameTo(nou)) return 0;
            lloc(cv, nou, rel);
            cv.put("date_modified", System.currentTimeMillis() / 1000);
        }
        int n = db.update("fitxers", cv, "_id=?", new String[] { String.valueOf(id(uri)) });
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] args) {
        // As in update, selection is ignored and only a single item Uri deletes anything. No
        // consent is asked for items of other apps, unlike Android.
        String[] f = fila(uri);
        if (f == null) return 0;
        new File(f[0]).delete();
        int n = db.delete("fitxers", "_id=?", new String[] { String.valueOf(id(uri)) });
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] f = fila(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        File fitxer = new File(f[0]);
        if ("r".equals(mode) && "image/jpeg".equals(f[1])) {
            // Com a Android: l'original (requireOriginal) demana ACCESS_MEDIA_LOCATION, i sense ell
            // es llegeix una còpia sense la ubicació.
            if (uri.getBooleanQueryParameter("requireOriginal", false)) {
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("ACCESS_MEDIA_LOCATION");
                }
            } else {
                try {
                    File copia = File.createTempFile("sense-lloc", ".jpg", getContext().getCacheDir());
                    Files.copy(fitxer.toPath(), copia.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    ExifInterface exif = new ExifInterface(copia.getAbsolutePath());
                    // Only these four GPS tags are cleared, and only for JPEG read with mode r,
                    // whereas Android redacts location metadata more widely.
                    for (String tag : new String[] { ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF }) {
                        exif.setAttribute(tag, null);
                    }
                    exif.saveAttributes();
                    fitxer = copia;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
            }
        }
        return ParcelFileDescriptor.open(fitxer, ParcelFileDescriptor.parseMode(mode));
    }

    /** Les peticions de MediaStore.create*Request: torna el PendingIntent del diàleg de consentiment. */
    @Override
    public Bundle call(String metode, String arg, Bundle extres) {
        // The favorite request is not handled and gets null here, while Android answers it with a
        // consent PendingIntent like the other three.
        if (!MediaStore.CREATE_TRASH_REQUEST_CALL.equals(metode) && !MediaStore.CREATE_DELETE_REQUEST_CALL.equals(metode)
                && !MediaStore.CREATE_WRITE_REQUEST_CALL.equals(metode)) {
            return null;
        }
        darrera = new Intent("media.CONSENTIMENT").putExtras(extres).putExtra("metode", metode);
        Bundle r = new Bundle();
        r.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0, darrera,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return r;
    }

    /**
     * L'usuari respon el darrer diàleg. Si accepta, passa el que faria Android: a la paperera (amb
     * caducitat d'aquí a 30 dies) o fora, esborrar files i fitxers, o només el permís d'escriure.
     */
    public void respon(boolean accepta) {
        Intent peticio = darrera;
        darrera = null;
        if (!accepta || peticio == null) return;
        ClipData uris = peticio.getParcelableExtra(MediaStore.EXTRA_CLIP_DATA);
        ContentValues valors = peticio.getParcelableExtra(MediaStore.EXTRA_CONTENT_VALUES);
        String metode = peticio.getStringExtra("metode");
        for (int i = 0; i < uris.getItemCount(); i++) {
            Uri uri = uris.getItemAt(i).getUri();
            if (MediaStore.CREATE_DELETE_REQUEST_CALL.equals(metode)) {
                delete(uri, null, null);
            } else if (MediaStore.CREATE_TRASH_REQUEST_CALL.equals(metode)) {
                ContentValues cv = new ContentValues();
                boolean paperera = valors.getAsInteger(MediaStore.MediaColumns.IS_TRASHED) == 1;
                cv.put("is_trashed", paperera ? 1 : 0);
                cv.put("date_expires", paperera ? System.currentTimeMillis() / 1000 + 30 * 24 * 3600 : null);
                update(uri, cv, null, null);
            }
        }
    }
}
