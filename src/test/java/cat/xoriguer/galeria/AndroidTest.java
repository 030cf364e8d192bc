/*
 * Runs the plugin's Android-facing calls under Robolectric through Pont: permission checks and
 * requests, full-screen toggling, sharing and opening items by intent, and the open event
 * delivered to a listener. Each test builds a Pont, calls a method by name with JSON options and
 * reads the "data" object of the reply. Intents the activity starts are read back from its shadow
 * in the order they were started. The media provider is installed before every test, but items 7
 * and 8 are never inserted, so these calls must build their URIs from the id and type alone.
 */
package cat.xoriguer.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowInsets;

import java.util.Locale;

import media.ProveidorMedia;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidTest {

    /**
     * The "t" field picks the table: "i" gives the images URI and "v" the videos URI, as the
     * assertions against uriDe(7, false) and uriDe(8, true) show.
     */
    private static final String FOTO = "{\"id\":7,\"t\":\"i\"}", VIDEO = "{\"id\":8,\"t\":\"v\"}";

    @Before
    public void galeria() {
        // Els elements 7 i 8 no hi són: obre ho ha de resoldre pel tipus de l'element.
        Robolectric.setupContentProvider(ProveidorMedia.class, MediaStore.AUTHORITY);
    }

    /**
     * Shorthand for calls that reply at once; yields null when the reply carries no data object.
     */
    private static JSONObject dades(Pont p, String metode, String opcions) throws Exception {
        return p.crida(metode, opcions).optJSONObject("data");
    }

    @Test
    public void permis() throws Exception {
        Pont p = new Pont();
        // With nomesMira the call only checks the current state, and since nothing is granted yet,
        // ok is false.
        assertFalse(dades(p, "permis", "{\"nomesMira\":true}").getBoolean("ok"));
        // Without nomesMira the call asks the user, so it is sent without waiting and its reply is
        // collected later by its id.
        String id = p.envia("permis", "{}");
        p.corre();
        ShadowActivity.PermissionsRequest demanat = shadowOf(p.act).getLastRequestedPermission();
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED for every entry; the
        // shadow grant on the next line makes later permission checks agree with that result.
        int[] resultats = new int[demanat.requestedPermissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(demanat.requestedPermissions);
        p.act.onRequestPermissionsResult(demanat.requestCode, demanat.requestedPermissions, resultats);
        JSONObject r = p.espera(id).getJSONObject("data");
        assertTrue(r.getBoolean("ok"));
        assertFalse(r.getBoolean("parcial"));
    }

    @Test
    public void permisParcial() throws Exception {
        // Granting only the user-selected visual media permission is the partial-access case,
        // reported as ok with parcial set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        JSONObject r = dades(new Pont(), "permis", "{\"nomesMira\":true}");
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("parcial"));
    }

    @Test
    public void pantallaCompleta() throws Exception {
        Pont p = new Pont();
        dades(p, "pantallaCompleta", "{\"si\":true}");
        assertFalse(p.act.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        dades(p, "pantallaCompleta", "{\"si\":false}");
        assertTrue(p.act.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    }

    /**
     * Each call consumes the next started activity; when that is a chooser, the real intent is
     * taken from its EXTRA_INTENT.
     */
    private static Intent obert(Pont p) {
        Intent i = shadowOf(p.act).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    @Test
    public void comparteix() throws Exception {
        Pont p = new Pont();
        dades(p, "comparteix", "{\"items\":[" + FOTO + "]}");
        Intent i = obert(p);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("image/*", i.getType());
        assertEquals(ServidorGaleria.uriDe(7, false), i.getParcelableExtra(Intent.EXTRA_STREAM));

        // Two items of mixed types switch to SEND_MULTIPLE with the wildcard type, put the URIs in
        // the clip data in item order and grant read access.
        dades(p, "comparteix", "{\"items\":[" + FOTO + "," + VIDEO + "]}");
        i = obert(p);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
        assertEquals("*/*", i.getType());
        assertEquals(2, i.getClipData().getItemCount());
        assertEquals(ServidorGaleria.uriDe(8, true), i.getClipData().getItemAt(1).getUri());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An empty list starts no activity at all.
        dades(p, "comparteix", "{\"items\":[]}");
        assertNull(shadowOf(p.act).getNextStartedActivity());
    }

    @Test
    public void obre() throws Exception {
        Pont p = new Pont();
        dades(p, "obre", "{\"item\":" + FOTO + "}");
        Intent i = obert(p);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ServidorGaleria.uriDe(7, false), i.getData());
        dades(p, "obre", "{\"item\":" + VIDEO + ",\"accio\":\"utilitza\"}");
        i = obert(p);
        assertEquals(Intent.ACTION_ATTACH_DATA, i.getAction());
        assertEquals("video/*", i.getType());
        dades(p, "obre", "{\"item\":" + FOTO + ",\"accio\":\"edita\"}");
        i = obert(p);
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The Catalan locale writes decimals with a comma, yet the expected geo URI uses points,
        // so this passes only if the coordinates are formatted independently of the default
        // locale; 41.5 becomes 41.500000 with six decimals.
        Locale.setDefault(new Locale("ca", "ES"));
        dades(p, "obre", "{\"accio\":\"mapa\",\"lat\":41.5,\"lon\":-0.25}");
        assertEquals("geo:41.500000,-0.250000?q=41.500000,-0.250000", obert(p).getData().toString());
    }

    @Test
    public void obreEsdeveniment() throws Exception {
        Pont p = new Pont();
        // Delivers a VIEW intent for a URI outside MediaStore to the running activity; adding a
        // listener for obre afterwards hands that item back, with nom equal to the file's last
        // path segment.
        p.ctl.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://fotos.altres/f/platja.jpg"), "image/jpeg"));
        JSONObject r = p.crida("addListener", "{\"eventName\":\"obre\"}").getJSONObject("data");
        assertEquals("content://fotos.altres/f/platja.jpg", r.getString("uri"));
        assertEquals("image/jpeg", r.getString("mime"));
        assertEquals("platja.jpg", r.getString("nom"));
    }
}
