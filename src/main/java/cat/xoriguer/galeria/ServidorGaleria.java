package cat.xoriguer.galeria;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/** Els elements del MediaStore i la memòria cau de miniatures de la galeria. */
public final class ServidorGaleria {

    private ServidorGaleria() { }

    /** Uri de contingut de l'element a la taula externa de vídeos o d'imatges. */
    public static Uri uriDe(long id, boolean video) {
        return ContentUris.withAppendedId(video
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Ruta del fitxer (columna DATA), o null si no n'hi ha o la consulta falla. */
    public static String cami(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignorat) {}
        return null;
    }

    /** Carpeta de les miniatures, dins la memòria cau de l'app. */
    public static File dirMinis(Context c) {
        return new File(c.getCacheDir(), "minis");
    }

    /** Esborra les miniatures d'un element: els fitxers que comencen pel seu id (i no per un id més llarg). */
    public static void esborraMinis(Context c, long id) {
        File[] fitxers = dirMinis(c).listFiles();
        if (fitxers == null) return;
        String prefix = String.valueOf(id);
        for (File f : fitxers) {
            String nom = f.getName();
            if (nom.startsWith(prefix) && (nom.length() == prefix.length() || !Character.isDigit(nom.charAt(prefix.length())))) {
                f.delete();
            }
        }
    }

    /** Deixa la memòria cau en maxBytes com a màxim, esborrant primer les miniatures usades fa més temps. */
    public static void netejaMinis(Context c, long maxBytes) {
        File[] fitxers = dirMinis(c).listFiles();
        if (fitxers == null) return;
        long total = 0;
        for (File f : fitxers) total += f.length();
        Arrays.sort(fitxers, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < fitxers.length && total > maxBytes; i++) {
            long mida = fitxers[i].length();
            if (fitxers[i].delete()) total -= mida;
        }
    }
}
