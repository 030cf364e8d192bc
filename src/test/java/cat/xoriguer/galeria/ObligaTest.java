/*
 * Tests XoriguerObliga's update flow against a real update server run as a child process, which
 * serves a version file and an APK from target/servidor. It covers the forced-update dialog, the
 * unknown-sources permission step, the install session and its status replies, the failed-download
 * counter that eventually lets the user continue, closing the dialog once the new version is seen
 * on resume, and the manual check's toasts. Before each test the class's static fields are reset
 * by reflection so one test's dialog or state does not leak into the next. The install session is
 * shadowed so that the test answers in Android's place.
 */
package cat.xoriguer.galeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObligaTest.Sessio.class)
public class ObligaTest {

    /** Com Android, el commit respon més tard pel receptor d'estat: aquí el desa i el test fa d'Android. */
    @Implements(PackageInstaller.Session.class)
    public static class Sessio extends ShadowPackageInstaller.ShadowSession {
        /**
         * Holds the status receiver handed to commit; tests wait for it to become non-null, then
         * send status intents through it.
         */
        static IntentSender receptor;

        @Implementation
        @Override
        protected void commit(IntentSender r) { receptor = r; }
    }

    private static final byte[] APK = "un APK de prova".getBytes();
    private static final File ARREL = new File("target/servidor");
    private static Process servidor;
    private Pont p;

    @Before
    public void engega() throws Exception {
        // Each entry is a field name with an optional value: obert and pendent become null,
        // darrera becomes 0L and registrat becomes false.
        for (String[] camp : new String[][] { { "obert" }, { "pendent" }, { "darrera", "0" }, { "registrat", "false" } }) {
            Field f = XoriguerObliga.class.getDeclaredField(camp[0]);
            f.setAccessible(true);
            f.set(null, camp.length == 1 ? null : camp[1].equals("0") ? (Object) 0L : (Object) false);
        }
        Sessio.receptor = null;
        new File(ARREL, "versions/galeria").mkdirs();
        Files.write(new File(ARREL, "versions/galeria/app.apk").toPath(), APK);
        // The server is started once and reused while it stays alive; buscaDiuElQueTroba stops it,
        // so the next setup after that starts a new one.
        if (servidor != null && servidor.isAlive()) return;
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
            "actualitzacions.ServidorActualitzacions", ARREL.getPath(), "target/servidor.p12", "xoriguer").inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.2", 443)) { return; } catch (Exception e) { if (i > 300) throw e; }
            Thread.sleep(20);
        }
    }

    @AfterClass
    public static void para() { servidor.destroy(); }

    /**
     * Writes the version file the server hands out: the code, a display version of the code plus
     * .0, whether the update is forced, the expected SHA-256 and the APK link.
     */
    private static void versio(long codi, boolean obliga, String sha) throws Exception {
        Files.write(new File(ARREL, "versions/galeria/versio.json").toPath(), ("{\"apk_codi\":" + codi
            + ",\"apk_versio\":\"" + codi + ".0\",\"obliga\":" + obliga + ",\"apk_sha256\":\"" + sha
            + "\",\"apk\":\"https://updates.example/versions/galeria/app.apk\"}").getBytes());
    }

    /**
     * The lowercase hex SHA-256 of the APK bytes, two digits per byte, as the version file
     * expects.
     */
    private static String sha() throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) s.append(String.format("%02x", b));
        return s.toString();
    }

    /**
     * Pumps the bridge and sleeps 10 ms up to 1000 times, about ten seconds, then asserts, so a
     * condition that never comes true fails instead of hanging.
     */
    private void esperaQue(BooleanSupplier condicio) throws Exception {
        for (int i = 0; i < 1000 && !condicio.getAsBoolean(); i++) {
            p.corre();
            Thread.sleep(10);
        }
        assertTrue(condicio.getAsBoolean());
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; null when none does.
     */
    private static TextView vista(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = vista(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private View dialeg() throws Exception {
        esperaQue(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The failure count stored in the xoriguer_obliga preferences under fallades_2, 0 when absent.
     */
    private int fallades() {
        return p.act.getSharedPreferences("xoriguer_obliga", 0).getInt("fallades_2", 0);
    }

    /**
     * Plays Android's part: sends the status through the receiver captured by commit, then runs
     * the work it triggers.
     */
    private void respon(int estat, Intent extra) throws Exception {
        Sessio.receptor.sendIntent(p.act, 0, extra.putExtra(PackageInstaller.EXTRA_STATUS, estat), null, null);
        p.corre();
    }

    @Test
    public void obligatoriaDemanaPermisBaixaIInstalla() throws Exception {
        // Version 2 is forced and carries the correct hash, while the app under test is 1.0.
        versio(2, true, sha());
        p = new Pont();
        View d = dialeg();
        assertNotNull(vista(d, "Update required"));
        assertNotNull(vista(d, "Version 2.0 is available (you have 1.0). To continue, install it: you won't lose anything."));
        // A forced update cannot be dismissed, and Continue is hidden.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(View.GONE, vista(d, "Continue for now").getVisibility());

        // With installs from unknown sources not yet allowed, tapping Install opens that settings
        // screen for this package instead of downloading.
        vista(d, "Install").performClick();
        Intent permis = shadowOf(p.act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permis.getAction());
        assertEquals("package:cat.xoriguer.galeria", permis.getDataString());

        shadowOf(p.act.getPackageManager()).setCanRequestPackageInstalls(true);
        vista(d, "Install").performClick();
        esperaQue(() -> Sessio.receptor != null);
        Intent confirma = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirm intent carried in EXTRA_INTENT and tells the user
        // what to tap.
        respon(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirma));
        assertEquals(confirma.getAction(), shadowOf(p.act).getNextStartedActivity().getAction());
        assertNotNull(vista(d, "Tap “Install” or “Update” in Android's window."));
        // A failed install shows the retry message, counts one failure and re-enables Install.
        respon(PackageInstaller.STATUS_FAILURE, new Intent());
        assertNotNull(vista(d, "It wasn't installed. Try again; if it still fails, uninstall the app and download it from updates.example."));
        assertEquals(1, fallades());
        assertTrue(vista(d, "Install").isEnabled());

        Sessio.receptor = null;
        vista(d, "Install").performClick();
        esperaQue(() -> Sessio.receptor != null);
        // Success leaves the counter unchanged and disables Install.
        respon(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals(1, fallades());
        assertFalse(vista(d, "Install").isEnabled());
    }

    @Test
    public void tresFalladesDeShaDeixenContinuar() throws Exception {
        // The first two hex digits are replaced with 00 so the expected hash differs from the
        // APK's, which the three failures below depend on.
        versio(2, true, "00" + sha().substring(2));
        p = new Pont();
        shadowOf(p.act.getPackageManager()).setCanRequestPackageInstalls(true);
        View d = dialeg();
        // Each hash mismatch counts one failure and leaves no install session behind; Continue
        // stays hidden through three failures and appears after the third.
        for (int k = 1; k <= 3; k++) {
            assertEquals(View.GONE, vista(d, "Continue for now").getVisibility());
            vista(d, "Install").performClick();
            final int n = k;
            esperaQue(() -> fallades() == n);
            assertNotNull(vista(d, "Couldn't download it. Check your connection and try again."));
            assertTrue(p.act.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
        vista(d, "Continue for now").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enTornarAmbLaVersioNovaEsTancaElDialeg() throws Exception {
        versio(2, true, sha());
        p = new Pont();
        dialeg();
        // Raising the installed version code to 2 and cycling pause and resume lets the activity
        // see the new version and close the dialog.
        shadowOf(p.act.getPackageManager()).getInternalMutablePackageInfo("cat.xoriguer.galeria").setLongVersionCode(2);
        p.ctl.pause().resume();
        esperaQue(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buscaDiuElQueTroba() throws Exception {
        versio(1, false, sha());
        p = new Pont();
        // busca shows a toast at once, then another when the server answers that 1.0 is current.
        XoriguerObliga.busca(p.act, "galeria");
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        esperaQue(() -> "You already have the latest version (1.0).".equals(ShadowToast.getTextOfLatestToast()));

        // An optional version 2 opens a dismissible dialog, and Later closes it.
        versio(2, false, sha());
        XoriguerObliga.busca(p.act, "galeria");
        View d = dialeg();
        assertNotNull(vista(d, "A new version is available"));
        vista(d, "Later").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, the next check fails to connect and says so in a toast.
        servidor.destroy();
        servidor.waitFor();
        XoriguerObliga.busca(p.act, "galeria");
        esperaQue(() -> "Couldn't check. Are you connected to the Internet?".equals(ShadowToast.getTextOfLatestToast()));
    }
}
