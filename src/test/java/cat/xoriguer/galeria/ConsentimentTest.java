/*
 * Exercises the operations that change media, both with and without the consent dialog Android
 * would show: trash, restore and empty trash, delete, move and copy, rename, and saving an edited
 * image as a copy or over the original. Setup installs the media provider, stores one JPEG
 * carrying date, camera, orientation and GPS EXIF tags plus a 10-byte video, and keeps the photo's
 * file so tests can check that the file itself moved or vanished. ambDialeg sends a call without
 * waiting, answers the dialog through Pont with accept or refuse, then waits for the reply. Calls
 * that need no dialog go through crida directly.
 */
package cat.xoriguer.galeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import media.ProveidorMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentimentTest {

    private ProveidorMedia media;
    private ContentResolver cr;
    private Pont p;
    private Uri foto, video;
    private File fitxerFoto;

    @Before
    public void galeria() throws Exception {
        media = Robolectric.setupContentProvider(ProveidorMedia.class, MediaStore.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        foto = Pont.desa("DCIM/Camera/", "IMG_1.jpg", "image/jpeg", Pont.jpeg("DateTimeOriginal", "2020:05:06 07:08:09",
            "Make", "Xoriguer", "Model", "X1", "Orientation", "6", "GPSLatitude", "41/1,23/1,0/1", "GPSLatitudeRef", "N",
            "GPSLongitude", "2/1,10/1,0/1", "GPSLongitudeRef", "E"), new ContentValues());
        video = Pont.desa("Movies/", "VID_1.mp4", "video/mp4", new byte[10], new ContentValues());
        // The path comes from the DATA column; later assertions check this exact file after moves,
        // deletes and overwrites.
        fitxerFoto = new File(ServidorGaleria.cami(cr, foto));
        p = new Pont();
    }

    // {"items":[{id, t}, …]  (el crida tanca l'objecte, amb més opcions o sense)
    private static String items(Uri... uris) {
        // The opening text is exactly 10 characters, so length > 10 holds only from the second
        // item on, and that is when a comma is added; two URIs give
        // {"items":[{"id":N,"t":"i"},{"id":M,"t":"v"}].
        StringBuilder s = new StringBuilder("{\"items\":[");
        for (Uri u : uris) {
            // The type is inferred from whether the content URI's path contains /video/.
            s.append(s.length() > 10 ? "," : "").append("{\"id\":").append(u.getLastPathSegment())
                .append(",\"t\":\"").append(u.toString().contains("/video/") ? "v" : "i").append("\"}");
        }
        // The closing brace is left off so callers can append more options before adding it.
        return s.append(']').toString();
    }

    // Fa la crida, respon el diàleg i torna les dades de la resposta.
    private JSONObject ambDialeg(String metode, String opcions, boolean accepta) throws Exception {
        String id = p.envia(metode, opcions);
        // Answers the pending consent dialog through the media provider, accepting or refusing,
        // before the reply can arrive.
        p.respon(media, accepta);
        return p.espera(id).getJSONObject("data");
    }

    /**
     * Counts a table's rows under a trash-matching mode: MATCH_DEFAULT leaves trashed rows out,
     * while MATCH_INCLUDE counts them too.
     */
    private int files(Uri taula, int paperera) {
        Bundle args = new Bundle();
        args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, paperera);
        try (Cursor c = cr.query(taula, null, args, null)) { return c.getCount(); }
    }

    @Test
    public void papereraLlistaRestauraIBuida() throws Exception {
        // Trashing needs consent; once accepted, the photo no longer shows in a default query.
        assertTrue(ambDialeg("paperera", items(foto, video) + "}", true).getBoolean("ok"));
        assertEquals(0, files(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_DEFAULT));
        JSONArray llista = new JSONArray(p.crida("llistaPaperera", "{}").getJSONObject("data").getString("json"));
        assertEquals(2, llista.length());
        // [id, t, nom, caduca (ms), mida, modificat, mime]
        JSONArray f = llista.getJSONArray(0);
        assertEquals(Long.parseLong(foto.getLastPathSegment()), f.getLong(0));
        assertEquals(0, f.getInt(1));
        assertEquals("IMG_1.jpg", f.getString(2));
        // caduca lies more than 20 days after now, so trashed items are kept at least that long
        // before they expire.
        assertTrue(f.getLong(3) > System.currentTimeMillis() + 20L * 24 * 3600 * 1000);
        assertEquals(fitxerFoto.length(), f.getLong(4));
        assertEquals("image/jpeg", f.getString(6));
        // The second entry is the video, whose type is encoded as 1, where images use 0.
        assertEquals(1, llista.getJSONArray(1).getInt(1));

        // Restoring only the photo brings its row back to default queries.
        assertTrue(ambDialeg("paperera", items(foto) + ",\"restaura\":true}", true).getBoolean("ok"));
        assertEquals(1, files(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_DEFAULT));

        // Un sol diàleg per a tota la paperera (aquí, el vídeo).
        assertTrue(ambDialeg("buidaPaperera", "{}", true).getBoolean("ok"));
        // Emptying the trash removes the video even when trashed rows are counted, while the
        // restored photo's file is untouched.
        assertEquals(0, files(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_INCLUDE));
        assertTrue(fitxerFoto.exists());
        // Buida: ok sense diàleg.
        Object dialeg = shadowOf(p.act).getLastIntentSenderRequest();
        // With the trash already empty the call returns ok without a new intent sender request,
        // shown by the last request staying the same.
        assertTrue(p.crida("buidaPaperera", "{}").getJSONObject("data").getBoolean("ok"));
        assertEquals(dialeg, shadowOf(p.act).getLastIntentSenderRequest());
    }

    @Test
    public void eliminaAmbConsentimentINoSenseEll() throws Exception {
        // An empty item list is refused outright.
        assertFalse(p.crida("elimina", "{\"items\":[]}").getJSONObject("data").getBoolean("ok"));
        // Refusing the dialog leaves both the photo's file and the video's row in place.
        assertFalse(ambDialeg("elimina", items(foto, video) + "}", false).getBoolean("ok"));
        assertTrue(fitxerFoto.exists());
        assertEquals(1, files(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_DEFAULT));
        assertTrue(ambDialeg("elimina", items(foto, video) + "}", true).getBoolean("ok"));
        assertFalse(fitxerFoto.exists());
        assertEquals(0, files(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_INCLUDE)
            + files(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_INCLUDE));
    }

    @Test
    public void mouICopia() throws Exception {
        // The JSON rel value is \Pictures\Viatge, with backslashes and a leading separator; the
        // resulting path ends in /Pictures/Viatge/IMG_1.jpg, so that form is accepted and
        // normalised.
        JSONObject r = ambDialeg("mou", items(foto) + ",\"rel\":\"\\\\Pictures\\\\Viatge\"}", true);
        assertEquals(1, r.getInt("fets"));
        File mogut = new File(ServidorGaleria.cami(cr, foto));
        assertTrue(mogut.getPath().endsWith("/Pictures/Viatge/IMG_1.jpg"));
        assertTrue(mogut.exists());
        assertFalse(fitxerFoto.exists());

        // Copying goes through crida with no dialog answered, keeps the original where it was and
        // adds a second video row.
        r = p.crida("mou", items(video) + ",\"rel\":\"DCIM/Copies\",\"copia\":true}").getJSONObject("data");
        assertEquals(1, r.getInt("fets"));
        File original = new File(ServidorGaleria.cami(cr, video));
        // The moved photo sits at root/Pictures/Viatge/IMG_1.jpg, so three parents up is the
        // storage root under which DCIM/Copies is expected.
        File copia = new File(mogut.getParentFile().getParentFile().getParentFile(), "DCIM/Copies/VID_1.mp4");
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copia.toPath()));
        assertEquals(2, files(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MATCH_DEFAULT));
    }

    @Test
    public void reanomena() throws Exception {
        String item = "{\"item\":{\"id\":" + foto.getLastPathSegment() + ",\"t\":\"i\"},\"nom\":";
        Object abans = shadowOf(p.act).getLastIntentSenderRequest();
        // A name containing a slash is refused before any dialog: the last intent sender request
        // does not change.
        assertFalse(p.crida("reanomena", item + "\"a/b.jpg\"}").getJSONObject("data").getBoolean("ok"));
        assertEquals(abans, shadowOf(p.act).getLastIntentSenderRequest());
        // Surrounding spaces are trimmed, and the file stays in its folder under the new name.
        assertTrue(ambDialeg("reanomena", item + "\" Platja.jpg \"}", true).getBoolean("ok"));
        assertEquals(new File(fitxerFoto.getParentFile(), "Platja.jpg").getPath(), ServidorGaleria.cami(cr, foto));
        assertFalse(fitxerFoto.exists());
    }

    /**
     * Streams a JPEG as two base64 chunks after desaInici, ready for a later desaFi; a 9-byte
     * array goes as bytes 0 to 3, then 4 to 8.
     */
    private void envia(byte[] jpeg) throws Exception {
        p.crida("desaInici", "{}");
        int meitat = jpeg.length / 2;
        for (byte[] tros : new byte[][] { Arrays.copyOfRange(jpeg, 0, meitat), Arrays.copyOfRange(jpeg, meitat, jpeg.length) }) {
            p.crida("desaTros", "{\"b64\":\"" + Base64.encodeToString(tros, Base64.NO_WRAP) + "\"}");
        }
    }

    @Test
    public void desaUnaEdicioComACopiaIDamunt() throws Exception {
        String item = "{\"item\":{\"id\":" + foto.getLastPathSegment() + ",\"t\":\"i\"}";
        p.crida("desaInici", "{}");
        // desaFi right after desaInici with no chunks fails at the bridge level, with success
        // false, rather than returning ok false.
        assertFalse(p.crida("desaFi", item + "}").getBoolean("success"));

        // Media location access is granted so the GPS tags can be read from the original and
        // carried into the saved image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION);
        byte[] editada = Pont.jpeg("Software", "editor");
        envia(editada);
        // Without a mode the edit is saved as a new row beside the original, named with _editada;
        // the date, model and GPS come from the original while the orientation is reset to normal.
        JSONObject r = p.crida("desaFi", item + "}").getJSONObject("data");
        assertTrue(r.getBoolean("ok"));
        Uri nova = ServidorGaleria.uriDe(r.getLong("id"), false);
        File fitxer = new File(ServidorGaleria.cami(cr, nova));
        assertEquals(new File(fitxerFoto.getParentFile(), "IMG_1_editada.jpg"), fitxer);
        ExifInterface exif = new ExifInterface(fitxer.getAbsolutePath());
        assertEquals("2020:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("X1", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(exif.getLatLong(new float[2]));
        // The original file keeps its own tags after the copy is saved.
        assertEquals("Xoriguer", new ExifInterface(fitxerFoto.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));

        // A cached thumbnail named after the photo's id, so the overwrite below can be shown to
        // delete it.
        File mini = new File(ServidorGaleria.dirMinis(p.act), foto.getLastPathSegment() + "_256.jpg");
        mini.getParentFile().mkdirs();
        mini.createNewFile();
        byte[] altra = Pont.jpeg("Software", "altre");
        envia(altra);
        // Mode substitueix needs consent and keeps the same id; the original file gets Software
        // set to the app's name, a normal orientation and its Make tag kept, and that id's
        // thumbnails are dropped.
        r = ambDialeg("desaFi", item + ",\"mode\":\"substitueix\"}", true);
        assertEquals(Long.parseLong(foto.getLastPathSegment()), r.getLong("id"));
        exif = new ExifInterface(fitxerFoto.getAbsolutePath());
        assertEquals("Xoriguer Galeria", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("Xoriguer", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertFalse(mini.exists());
    }
}
