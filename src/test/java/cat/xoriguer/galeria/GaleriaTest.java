/*
 * Checks the read-only side of the bridge: scanning MediaStore into an index file, the info call
 * for photos and videos, the item the app was launched with, and the debounced change event. Setup
 * inserts a 4000x3000 JPEG with orientation 90 and camera, exposure and GPS tags, a plain 100x50
 * JPEG, and a 5-second video in another folder. Each row gets its size, orientation, duration and
 * date columns from mides.
 */
package cat.xoriguer.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import media.ProveidorMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GaleriaTest {

    private Uri girada, plana, video;

    /**
     * Extra columns for Pont.desa; datetaken is fixed so the index date can be compared exactly.
     */
    private static ContentValues mides(int w, int h, int ori, long durada) {
        ContentValues cv = new ContentValues();
        cv.put("width", w);
        cv.put("height", h);
        cv.put("orientation", ori);
        cv.put("duration", durada);
        cv.put("datetaken", 1_600_000_000_000L);
        return cv;
    }

    @Before
    public void galeria() throws Exception {
        Robolectric.setupContentProvider(ProveidorMedia.class, MediaStore.AUTHORITY);
        girada = Pont.desa("DCIM/Camera/", "IMG_1.jpg", "image/jpeg", Pont.jpeg(
            "Make", "Xoriguer", "Model", "X1", "ExposureTime", "0.01",
            "GPSLatitude", "41/1,23/1,0/1", "GPSLatitudeRef", "N", "GPSLongitude", "2/1,10/1,0/1", "GPSLongitudeRef", "E"),
            mides(4000, 3000, 90, 0));
        plana = Pont.desa("DCIM/Camera/", "IMG_2.jpg", "image/jpeg", Pont.jpeg(), mides(100, 50, 0, 0));
        video = Pont.desa("Movies/Viatge/", "VID_1.mp4", "video/mp4", new byte[1234], mides(1920, 1080, 0, 5000));
    }

    @Test
    public void escanejaDesaLIndex() throws Exception {
        Pont p = new Pont();
        JSONObject r = p.crida("escaneja", "{}");
        // n counts every inserted item, both photos and the video.
        assertEquals(3, r.getJSONObject("data").getInt("n"));
        JSONObject index = new JSONObject(new String(Files.readAllBytes(new File(p.act.getFilesDir(), "index.json").toPath()), "UTF-8"));
        // b maps bucket keys to [name, absolute path, relative path]; here there are two, Camera
        // and Viatge, and each entry in f refers to one by key.
        JSONObject b = index.getJSONObject("b");
        assertEquals(2, b.length());
        JSONArray f = index.getJSONArray("f");
        assertEquals(3, f.length());
        // [id, t, data, bucket, nom, mida, w, h, durada, canvi, mime]
        JSONArray foto = f.getJSONArray(0);
        assertEquals(Long.parseLong(girada.getLastPathSegment()), foto.getLong(0));
        assertEquals(0, foto.getInt(1));
        assertEquals(1_600_000_000_000L, foto.getLong(2));
        JSONArray album = b.getJSONArray(foto.getString(3));
        assertEquals("Camera", album.getString(0));
        assertTrue(album.getString(1).endsWith("/DCIM/Camera"));
        assertEquals("DCIM/Camera/", album.getString(2));
        assertEquals("IMG_1.jpg", foto.getString(4));
        assertTrue(foto.getLong(5) > 0);
        // Width and height come back as 3000 and 4000, swapped from the stored 4000x3000 in line
        // with the row's 90-degree orientation, so the index holds the size as displayed.
        assertEquals(3000, foto.getInt(6));
        assertEquals(4000, foto.getInt(7));
        assertEquals("image/jpeg", foto.getString(10));
        // The video's entry has type 1, its 1234 written bytes as size and 5000 ms from the
        // duration column.
        JSONArray vid = f.getJSONArray(2);
        assertEquals(1, vid.getInt(1));
        assertEquals(1234, vid.getLong(5));
        assertEquals(5000, vid.getLong(8));
        assertEquals("Viatge", b.getJSONArray(vid.getString(3)).getString(0));
    }

    private static String item(Uri uri, String t) {
        return "{\"item\":{\"id\":" + uri.getLastPathSegment() + ",\"t\":\"" + t + "\"}}";
    }

    @Test
    public void infoDUnaFotoIElGpsAmbPermis() throws Exception {
        Pont p = new Pont();
        JSONObject d = p.crida("info", item(girada, "i")).getJSONObject("data");
        assertEquals("IMG_1.jpg", d.getString("nom"));
        assertTrue(d.getString("cami").endsWith("/DCIM/Camera/IMG_1.jpg"));
        assertEquals("image/jpeg", d.getString("mime"));
        assertEquals("Xoriguer", d.getString("marca"));
        assertEquals("X1", d.getString("model"));
        assertEquals("0.01", d.getString("exposicio"));
        // Without ACCESS_MEDIA_LOCATION the coordinates are left out of the reply entirely, not
        // sent as zero.
        assertFalse(d.has("lat"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION);
        d = p.crida("info", item(girada, "i")).getJSONObject("data");
        // 41/1,23/1,0/1 N gives 41 + 23/60 ≈ 41.3833, and 2/1,10/1,0/1 E gives 2 + 10/60 ≈ 2.1667.
        assertEquals(41.3833, d.getDouble("lat"), 1e-3);
        assertEquals(2.1667, d.getDouble("lon"), 1e-3);
    }

    @Test
    public void infoDUnVideo() throws Exception {
        // Video details are read through MediaMetadataRetriever, so they are registered on
        // Robolectric's shadow for the video URI's data source; the location uses the +lat+lon/
        // form.
        DataSource font = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video);
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+41.3851+002.1734/");
        JSONObject d = new Pont().crida("info", item(video, "v")).getJSONObject("data");
        assertEquals(5000, d.getLong("durada"));
        assertEquals(1920, d.getLong("w"));
        // mida is still the file size, not a metadata value.
        assertEquals(1234, d.getLong("mida"));
        assertEquals(41.3851, d.getDouble("lat"), 1e-6);
        assertEquals(2.1734, d.getDouble("lon"), 1e-6);
    }

    @Test
    public void inicialDonaLElementAmbQueSHaObertUnSolCop() throws Exception {
        // This Pont starts the activity with a VIEW intent for the plain photo.
        Pont p = new Pont(new Intent(Intent.ACTION_VIEW).setDataAndType(plana, "image/jpeg"));
        JSONObject d = p.crida("inicial", "{}").getJSONObject("data");
        assertEquals(Long.parseLong(plana.getLastPathSegment()), d.getLong("id"));
        assertEquals("i", d.getString("t"));
        assertEquals("IMG_2.jpg", d.getString("nom"));
        assertEquals("image/jpeg", d.getString("mime"));
        // A second call returns an empty object: the launch item is handed out only once.
        assertEquals(0, p.crida("inicial", "{}").getJSONObject("data").length());
    }

    @Test
    public void canviAvisaUnSolCopDespresDUnaRafega() throws Exception {
        Pont p = new Pont();
        // The listener is registered without waiting, and its callback id is kept to match the
        // later event.
        String escolta = p.envia("addListener", "{\"eventName\":\"canvi\"}");
        p.corre();
        // Three inserts in a row make up the burst.
        for (int i = 0; i < 3; i++) Pont.desa("DCIM/Camera/", "R" + i + ".jpg", "image/jpeg", Pont.jpeg(), new ContentValues());
        p.corre();
        // After 1100 ms of main-looper time no event has arrived; after 200 ms more, 1300 ms in
        // total, exactly one arrives, so the quiet period ends between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        p.corre();
        assertTrue(p.rebuts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(escolta, p.espera(escolta).getString("callbackId"));
        p.corre();
        // No second event follows the burst.
        assertTrue(p.rebuts.isEmpty());
    }
}
