/*
 * Checks the thumbnail cache under the app's cache directory: the size and clear calls through the
 * bridge, eviction by oldest modification time down to a byte limit, and deletion of one item's
 * thumbnails by id prefix.
 */
package cat.xoriguer.galeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiniaturesTest {

    /**
     * Writes a zero-filled file of the given size and sets its modification time, which
     * netejaMinis uses to pick the least recently used files.
     */
    private static File mini(File dir, String nom, int bytes, long usada) throws Exception {
        dir.mkdirs();
        File f = new File(dir, nom);
        Files.write(f.toPath(), new byte[bytes]);
        f.setLastModified(usada);
        return f;
    }

    @Test
    public void midaINetejaPelPont() throws Exception {
        Pont p = new Pont();
        File dir = ServidorGaleria.dirMinis(p.act);
        mini(dir, "1_256.jpg", 100, 1000);
        mini(dir, "2_256.jpg", 250, 2000);
        JSONObject r = p.crida("midaMiniatures", "{}");
        assertTrue(r.toString(), r.getBoolean("success"));
        // The size is the sum of the files, 100 + 250 = 350.
        assertEquals(350, r.getJSONObject("data").getLong("bytes"));
        r = p.crida("netejaMiniatures", "{}");
        // Clearing reports the bytes that were there and leaves the folder empty.
        assertEquals(350, r.getJSONObject("data").getLong("bytes"));
        assertEquals(0, dir.listFiles().length);
        assertEquals(0, p.crida("midaMiniatures", "{}").getJSONObject("data").getLong("bytes"));
    }

    @Test
    public void netejaMinisEsborraPrimerLesMenysUsades() throws Exception {
        File dir = ServidorGaleria.dirMinis(RuntimeEnvironment.getApplication());
        mini(dir, "a", 100, 3_000_000);
        mini(dir, "b", 100, 1_000_000);
        mini(dir, "c", 100, 2_000_000);
        // The total of 300 exceeds 150, so b, the oldest, goes first and leaves 200; then c goes
        // and leaves 100 ≤ 150, so only a remains. The second pass finds 100 and deletes nothing.
        ServidorGaleria.netejaMinis(RuntimeEnvironment.getApplication(), 150);
        assertArrayEquals(new String[] { "a" }, dir.list());
        ServidorGaleria.netejaMinis(RuntimeEnvironment.getApplication(), 150);
        assertArrayEquals(new String[] { "a" }, dir.list());
    }

    @Test
    public void esborraMinisNomesDAquellId() throws Exception {
        File dir = ServidorGaleria.dirMinis(RuntimeEnvironment.getApplication());
        mini(dir, "12_256.jpg", 1, 1);
        mini(dir, "12_1024.jpg", 1, 1);
        mini(dir, "123_256.jpg", 1, 1);
        mini(dir, "7_256.jpg", 1, 1);
        // Id 12 removes 12_256.jpg and 12_1024.jpg, where the character after the prefix is '_',
        // but keeps 123_256.jpg, where that character is the digit 3.
        ServidorGaleria.esborraMinis(RuntimeEnvironment.getApplication(), 12);
        String[] resten = dir.list();
        Arrays.sort(resten);
        assertArrayEquals(new String[] { "123_256.jpg", "7_256.jpg" }, resten);
    }
}
