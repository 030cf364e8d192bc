/*
 * Checks a version manifest published on a server for this app and, when it offers a higher
 * version code, shows a full-screen dialog that downloads the APK into a PackageInstaller session
 * and commits it over the installed app. comprova and busca set the shared app name and call mira,
 * which fetches the manifest on a worker thread and posts the decision back to the main thread.
 * mostra builds the dialog, and baixaIInstalla streams, hashes and commits the APK, reporting back
 * through the dialog's views and a failure callback. Static fields hold the open dialog, the time
 * of the last check and whether lifecycle callbacks are registered. Cicle re-runs the check when
 * the main activity resumes and dismisses the dialog when that activity is destroyed.
 */
package cat.xoriguer.galeria;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Comprova si hi ha una versió nova de l'app publicada al servidor i, si cal,
 * baixa l'APK i l'instal·la per sobre amb una sessió de {@code PackageInstaller}.
 */
public final class XoriguerObliga {

    /**
     * Manifest URLs are built as this prefix, then the app name, then /versio.json, so the prefix
     * must end with a slash.
     */
    private static final String BASE = "https://updates.example/versions/";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; Cicle compares the time elapsed since darrera against it.
     */
    private static final long TORNA = 60 * 60 * 1000L;   // re-mira quan tornes (1 h)
    /**
     * Appended to the package name to form the broadcast action for install results, so the same
     * string is used both by the registered filter and by the PendingIntent.
     */
    private static final String ACCIO_FI = ".XORIGUER_INSTALLACIO";

    /**
     * Dialog currently built by mostra, or null. It is cleared on Later, on Back when not
     * mandatory, when no newer version is found and when the main activity is destroyed. Every
     * read and write happens on the main thread.
     */
    private static Dialog obert;
    /**
     * Wall-clock time of the last mira call, set before the network request starts, so a failed
     * check still postpones the next automatic one by an hour.
     */
    private static long darrera;
    /**
     * Keeps repeated comprova calls from registering the lifecycle callbacks more than once.
     */
    private static boolean registrat;

    /**
     * Path segment of the manifest URL; overwritten by each comprova or busca call.
     */
    private static String app = "";
    /**
     * Manifest of the version last shown, set by mostra each time it builds a dialog.
     */
    private static JSONObject pendent;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private XoriguerObliga() { }

    /** Registra el cicle de vida i mira si hi ha actualització, sense avisar si no n'hi ha. */
    public static void comprova(Activity principal, String app) {
        try {
            XoriguerObliga.app = app;
            if (!registrat) {
                registrat = true;
                // Registered on the Application so the callbacks outlive this activity instance.
                // The class is kept rather than the instance, so a recreated main activity still
                // matches.
                principal.getApplication().registerActivityLifecycleCallbacks(new Cicle(principal.getClass()));
            }
            // Automatic check: it stays silent when offline or up to date, and a dialog appears
            // only for a mandatory version.
            mira(principal, false);
        } catch (Throwable e) {
            // mai ha de trencar: si falla no fem res
        }
    }

    /** Acció manual: mira-ho sempre i ho digues. */
    public static void busca(Activity principal, String app) {
        // Unlike comprova, this path registers no lifecycle callbacks and catches nothing. With
        // manual set, mira reports every outcome by toast or dialog.
        XoriguerObliga.app = app;
        Toast.makeText(principal, t(principal, "buscant"), Toast.LENGTH_SHORT).show();
        mira(principal, true);
    }

    // ── Lògica ───────────────────────────────────────────────────────────────
    private static void mira(final Activity act, final boolean manual) {
        darrera = System.currentTimeMillis();
        // Bound to the main looper so the worker thread can post UI work back to the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject v = null;
            // The current time goes in as a query parameter so each request has a distinct URL and
            // a cached manifest is not served. A network error, a non-200 status or malformed JSON
            // all leave v null.
            try { v = new JSONObject(llegeix(BASE + app + "/versio.json?t=" + System.currentTimeMillis())); }
            catch (Throwable e) { /* sense xarxa: res */ }
            final JSONObject fi = v;
            main.post(() -> {
                try {
                    // The activity may have finished while the request ran, so the result is
                    // dropped rather than used against it.
                    if (act.isFinishing()) return;
                    if (fi == null) {
                        if (manual) Toast.makeText(act, t(act, "error"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A missing apk_codi defaults to 0, which never exceeds a non-negative
                    // installed code. codiInstal returns Long.MAX_VALUE when the package can't be
                    // read, and that also suppresses updates.
                    long codiRemot = fi.optLong("apk_codi", 0L);
                    String url = fi.optString("apk", "");
                    // Needs a strictly higher code and an HTTPS URL. For example, remote 42
                    // against installed 41 with an https URL gives true, while equal codes or an
                    // http URL give false.
                    boolean hiHaVersio = codiRemot > codiInstal(act) && url.startsWith("https://");
                    boolean obliga = fi.optBoolean("obliga", false);
                    // Finestra només si la versió nova és obligatòria o l'ha demanada l'usuari.
                    if (hiHaVersio && (obliga || manual)) {
                        mostra(act, fi, obliga);
                    } else {
                        // A dialog left open is closed once the manifest no longer offers a newer
                        // code. A newer but optional version found by an automatic check falls
                        // through both branches and shows nothing.
                        if (!hiHaVersio && obert != null) { obert.dismiss(); obert = null; }
                        else if (!hiHaVersio && manual) Toast.makeText(act, t(act, "darrera").replace("{v}", versioInstal(act)), Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable e) { /* ningú no veu la caiguda */ }
            });
        }).start();
    }

    /**
     * Returns at once while the stored dialog is still showing, so repeated resumes don't stack
     * dialogs. obliga selects the mandatory texts and can hide the secondary button.
     */
    private static void mostra(final Activity act, final JSONObject v, final boolean obliga) {
        if (obert != null && obert.isShowing()) return;
        pendent = v;
        final SharedPreferences pr = act.getSharedPreferences("xoriguer_obliga", Context.MODE_PRIVATE);
        // The failure count is keyed by the remote version code, so fallades_42 is left behind and
        // counting restarts at zero when version 43 is offered. The count survives restarts in
        // private preferences.
        final String claufall = "fallades_" + v.optLong("apk_codi");

        final Dialog d = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do nothing; Back is handled by the key listener further down.
        d.setCancelable(false);
        // Converts dp to pixels; at a density of 3.0, 20 dp becomes 60 px.
        final float dp = act.getResources().getDisplayMetrics().density;

        // Pantalla sencera amb degradat, targeta centrada.
        LinearLayout arrel = new LinearLayout(act);
        arrel.setGravity(Gravity.CENTER);
        arrel.setPadding((int) (20 * dp), (int) (20 * dp), (int) (20 * dp), (int) (20 * dp));
        arrel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF24344A, 0xFF1A2533 }));

        LinearLayout caixa = new LinearLayout(act);
        caixa.setOrientation(LinearLayout.VERTICAL);
        caixa.setPadding((int) (22 * dp), (int) (22 * dp), (int) (22 * dp), (int) (18 * dp));
        GradientDrawable fons = new GradientDrawable();
        fons.setColor(0xFF27354A); fons.setCornerRadius(20 * dp); fons.setStroke((int) dp, 0xFF41506A);
        caixa.setBackground(fons);
        // Screen width minus both 20 dp paddings, capped at 440 dp. For a 1080 px screen at
        // density 2.5 this gives min(1080 − 100, 1100) = 980 px.
        int amplada = Math.min(act.getResources().getDisplayMetrics().widthPixels - (int) (40 * dp), (int) (440 * dp));
        arrel.addView(caixa, new LinearLayout.LayoutParams(amplada, ViewGroup.LayoutParams.WRAP_CONTENT));

        caixa.addView(text(act, t(act, obliga ? "titol" : "titolNo"), 21, 0xFFF6EFE2, true));
        // Prefers apk_versio, falls back to versio, then to an empty label.
        String ver = v.optString("apk_versio", v.optString("versio", ""));
        // {v} is replaced by the offered version and {a} by the installed versionName.
        TextView cos = text(act, t(act, obliga ? "cos" : "cosNo")
                .replace("{v}", ver).replace("{a}", versioInstal(act)), 15, 0xFFB9B2A5, false);
        cos.setPadding(0, (int) (10 * dp), 0, (int) (14 * dp));
        caixa.addView(cos);

        // Determinate bar from 0 to 100, hidden until a download starts.
        final ProgressBar barra = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100); barra.setVisibility(View.GONE);
        caixa.addView(barra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (10 * dp)));
        final TextView estat = text(act, "", 14, 0xFFFFA82E, false);
        estat.setPadding(0, (int) (6 * dp), 0, (int) (6 * dp));
        caixa.addView(estat);

        final TextView instal = boto(act, t(act, "instal"), true);
        caixa.addView(instal);
        final TextView tard = boto(act, t(act, obliga ? "continua" : "tard"), false);
        // Obligatòria ⇒ només «Instal·la» fins a tres fallades.
        tard.setVisibility(obliga && pr.getInt(claufall, 0) < 3 ? View.GONE : View.VISIBLE);
        caixa.addView(tard);

        instal.setOnClickListener(c -> {
            // Sense permís per instal·lar, primer cal demanar-lo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
                estat.setText(t(act, "permis"));
                try { act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName()))); }
                catch (Throwable e) { act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
                return;
            }
            // Disabled during the download so a second tap can't start a parallel session; only
            // the failure callback re-enables it.
            instal.setEnabled(false); instal.setAlpha(0.5f);
            barra.setVisibility(View.VISIBLE);
            // {p} is blank until the first progress update fills in a percentage or a MB count.
            estat.setText(t(act, "baixant").replace("{p}", ""));
            // The failure runnable runs on the main thread, either posted after a download error
            // or called from the result receiver.
            baixaIInstalla(act, v, barra, estat, () -> {
                // Fallada: es compta i el botó torna a estar actiu.
                int f = pr.getInt(claufall, 0) + 1;
                pr.edit().putInt(claufall, f).apply();
                instal.setEnabled(true); instal.setAlpha(1f);
                barra.setVisibility(View.GONE);
                if (f >= 3) tard.setVisibility(View.VISIBLE);   // a la tercera, també es pot continuar
            });
        });

        // Only closes the dialog. A mandatory version shows up again at the next check, which runs
        // on a resume at least an hour later or on a manual search.
        tard.setOnClickListener(c -> { d.dismiss(); obert = null; });
        // Botó Enrere: si obliga, l'app passa al fons; si no, com «Més tard».
        d.setOnKeyListener((dlg, kc, ev) -> {
            // Only the key-up event is acted on, so each Back press triggers once.
            if (kc == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                // Passing true moves the whole task back even when this activity is not its root.
                if (!obliga) { d.dismiss(); obert = null; } else act.moveTaskToBack(true);
                return true;
            }
            return false;
        });

        d.setContentView(arrel);
        // A transparent window background lets the full-screen gradient of arrel show without the
        // theme's frame.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stored before show so mira and Cicle can find and dismiss it.
        obert = d;
        d.show();
    }

    /** TextView amb estil de marca. */
    private static TextView text(Context c, String s, int sp, int color, boolean negreta) {
        TextView t = new TextView(c);
        // The size is in scaled pixels, so it follows the system font scale.
        t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
        if (negreta) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Botó (principal amb degradat o secundari) fet de codi. */
    private static TextView boto(Context c, String s, boolean principal) {
        float dp = c.getResources().getDisplayMetrics().density;
        // Primary buttons get bold text and a two-colour diagonal gradient; secondary ones get a
        // flat fill.
        TextView b = text(c, s, 16, principal ? 0xFF1E2A3B : 0xFFF6EFE2, principal);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, (int) (14 * dp), 0, (int) (14 * dp));
        GradientDrawable g = principal
                ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xFFFFA82E, 0xFFF2650F })
                : new GradientDrawable();
        if (!principal) g.setColor(0xFF31405A);
        g.setCornerRadius(14 * dp);
        b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * dp); b.setLayoutParams(lp);
        // Makes the TextView respond to taps and keyboard focus like a button.
        b.setClickable(true); b.setFocusable(true);
        return b;
    }

    // ── Descàrrega + instal·lació ────────────────────────────────────────────
    private static void baixaIInstalla(final Activity act, final JSONObject v,
                                       final ProgressBar barra, final TextView estat, final Runnable fallada) {
        // Runs on a worker thread: it creates a full-install session for this package, streams the
        // APK into it while hashing, checks the SHA-256 and commits. UI updates go through m. Any
        // exception abandons the session, shows errBaixa and runs fallada.
        final Handler m = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            PackageInstaller.Session s = null;
            try {
                PackageInstaller pi = act.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Ties the session to this package name, so the APK must carry the same package
                // name.
                p.setAppPackageName(act.getPackageName());
                int id = pi.createSession(p);
                s = pi.openSession(id);

                HttpURLConnection cx = connexio(v.optString("apk"));
                // Is -1 when the server sends no length; total then selects the unknown-size
                // branches below.
                long total = cx.getContentLengthLong();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = cx.getInputStream();
                     OutputStream out = s.openWrite("app.apk", 0, total > 0 ? total : -1)) {
                    byte[] buf = new byte[65536];
                    int n; long fet = 0; int pctAnt = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); md.update(buf, 0, n); fet += n;
                        // Sense mida coneguda el percentatge és sempre 0: s'avisa un sol cop, en MB.
                        int pct = total > 0 ? (int) (fet * 100 / total) : 0;
                        if (pct != pctAnt) {
                            // Whole mebibytes, rounded down: 3,500,000 bytes shows 3 MB.
                            pctAnt = pct; final long mb = fet / (1024 * 1024);
                            m.post(() -> { barra.setProgress(pct);
                                estat.setText(t(act, "baixant").replace("{p}", total > 0 ? pct + " %" : mb + " MB")); });
                        }
                    }
                    // Flushes the written bytes to the session before the stream is closed.
                    s.fsync(out);
                }
                // Comprova el SHA-256.
                String esperat = v.optString("apk_sha256", "");
                // The digest covers exactly the bytes written to the session, and a mismatch
                // throws and abandons it. The check runs only when the manifest gives apk_sha256,
                // and case is ignored because hex yields lowercase.
                if (!esperat.isEmpty() && !hex(md.digest()).equalsIgnoreCase(esperat)) throw new Exception("sha256");

                // Commit amb callback: el sistema ens crida quan acaba.
                final String action = act.getPackageName() + ACCIO_FI;
                BroadcastReceiver rx = new BroadcastReceiver() {
                    @Override public void onReceive(Context ctx, Intent i) {
                        // A missing status is treated as failure.
                        int estatInst = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        // The system needs the user to confirm. Its confirmation activity arrives
                        // as EXTRA_INTENT, and the receiver stays registered for the final result
                        // that follows.
                        if (estatInst == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (conf != null) { conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try { act.startActivity(conf); } catch (Throwable e) { /* res a fer */ } }
                            estat.setText(t(act, "confirma"));
                        } else {
                            // Any final status unregisters the receiver; on success nothing else
                            // is done here.
                            try { ctx.unregisterReceiver(this); } catch (Throwable e) { /* ja desregistrat */ }
                            if (estatInst != PackageInstaller.STATUS_SUCCESS) { estat.setText(t(act, "errInstal")); fallada.run(); }
                        }
                    }
                };
                // Registered on the application context so it outlives the dialog. From Android 13
                // a runtime receiver must declare its export flag, and NOT_EXPORTED keeps other
                // apps from delivering this action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    act.getApplicationContext().registerReceiver(rx, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                else
                    act.getApplicationContext().registerReceiver(rx, new IntentFilter(action));

                // The explicit package targets the broadcast at this app. The installer adds
                // status extras to the intent, which requires FLAG_MUTABLE from Android 12 on.
                PendingIntent pi2 = PendingIntent.getBroadcast(act, 4747,
                        new Intent(action).setPackage(act.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                // Posted before commit so the text is showing while the system processes the
                // session.
                m.post(() -> estat.setText(t(act, "installant")));
                // commit hands the session to the system and returns; the outcome reaches rx
                // later.
                s.commit(pi2.getIntentSender());
                s.close();
            } catch (Throwable e) {
                // Abandoning discards the partly written session. The posted runnable then shows
                // the error and raises the failure count through fallada.
                if (s != null) { try { s.abandon(); } catch (Throwable ig) { /* res a fer */ } }
                m.post(() -> { estat.setText(t(act, "errBaixa")); fallada.run(); });
            }
        }).start();
    }

    // ── Utils ────────────────────────────────────────────────────────────────
    private static HttpURLConnection connexio(String url) throws Exception {
        for (int i = 0; i < 5; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Xoriguer");
            // Sends the request and blocks until the status line arrives, within the timeouts set
            // above.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString(); c.disconnect(); continue;
            }
            // Any other final status, including a 3xx without Location, throws.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
            return c;
        }
        throw new Exception("massa redireccions");
    }

    private static String llegeix(String url) throws Exception {
        HttpURLConnection c = connexio(url); c.setReadTimeout(8000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            // The body is decoded as UTF-8 and parsed as JSON by the caller.
            return o.toString("UTF-8");
        }
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters. %02x
     * prints a byte's unsigned value, for example -1 as ff.
     */
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    private static long codiInstal(Context c) {
        try { PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Uses the 64-bit version code from Android P on, and the int versionCode before that.
            // Any error returns Long.MAX_VALUE, so no remote code can exceed it and no update is
            // offered.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode; }
        catch (Throwable e) { return Long.MAX_VALUE; }
    }

    private static String versioInstal(Context c) {
        // Fills {a} and {v} in the texts; an empty string is returned if the name can't be read.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Throwable e) { return ""; }
    }

    private static String t(Context c, String clau) {
        // Segons l'idioma del sistema.
        String lang = Locale.getDefault().getLanguage();
        // Picks the column: Spanish 1, French 2, English 3, and the Catalan text, 0, for any other
        // language.
        int i = "es".equals(lang) ? 1 : "fr".equals(lang) ? 2 : "en".equals(lang) ? 3 : 0;
        // Each case builds a four-entry array and returns column i; callers replace the {v}, {a}
        // and {p} placeholders.
        switch (clau) {
            case "titol":     return new String[] { "Cal actualitzar l'app", "Hay que actualizar la app", "Mise à jour nécessaire", "Update required" }[i];
            case "titolNo":   return new String[] { "Hi ha una versió nova", "Hay una versión nueva", "Une nouvelle version est disponible", "A new version is available" }[i];
            case "cos":       return new String[] { "Hi ha la versió {v} (tens la {a}). Per continuar, instal·la-la: no es perd res del que tens.",
                                                    "Está la versión {v} (tienes la {a}). Para continuar, instálala: no se pierde nada de lo que tienes.",
                                                    "La version {v} est disponible (vous avez la {a}). Pour continuer, installez-la : vous ne perdez rien.",
                                                    "Version {v} is available (you have {a}). To continue, install it: you won't lose anything." }[i];
            case "cosNo":     return new String[] { "Hi ha la versió {v} (tens la {a}). S'instal·la per sobre i no es perd res.",
                                                    "Está la versión {v} (tienes la {a}). Se instala encima y no se pierde nada.",
                                                    "La version {v} est disponible (vous avez la {a}). Elle s'installe par-dessus, sans rien perdre.",
                                                    "Version {v} is available (you have {a}). It installs over the current one without losing anything." }[i];
            case "instal":    return new String[] { "Instal·la", "Instalar", "Installer", "Install" }[i];
            case "tard":      return new String[] { "Més tard", "Más tarde", "Plus tard", "Later" }[i];
            case "continua":  return new String[] { "Continua de moment", "Continuar por ahora", "Continuer pour l'instant", "Continue for now" }[i];
            case "permis":    return new String[] { "Activa «Permet d'aquesta font» i torna aquí.", "Activa «Permitir de esta fuente» y vuelve aquí.",
                                                    "Activez « Autoriser cette source » puis revenez ici.", "Turn on “Allow from this source” and come back here." }[i];
            case "baixant":   return new String[] { "Baixant… {p}", "Descargando… {p}", "Téléchargement… {p}", "Downloading… {p}" }[i];
            case "installant":return new String[] { "Instal·lant…", "Instalando…", "Installation…", "Installing…" }[i];
            case "confirma":  return new String[] { "Toca «Instal·la» o «Actualitza» a la finestra d'Android.",
                                                    "Toca «Instalar» o «Actualizar» en la ventana de Android.",
                                                    "Touchez « Installer » ou « Mettre à jour » dans la fenêtre d'Android.",
                                                    "Tap “Install” or “Update” in Android's window." }[i];
            case "errBaixa":  return new String[] { "No s'ha pogut baixar. Mira la connexió i torna-ho a provar.",
                                                    "No se ha podido descargar. Revisa la conexión y vuelve a probar.",
                                                    "Téléchargement impossible. Vérifiez la connexion et réessayez.",
                                                    "Couldn't download it. Check your connection and try again." }[i];
            case "errInstal": return new String[] { "No s'ha instal·lat. Torna-ho a provar; si no va, desinstal·la l'app i baixa-la de updates.example.",
                                                    "No se ha instalado. Vuelve a probar; si no va, desinstala la app y descárgala de updates.example.",
                                                    "Installation échouée. Réessayez ; sinon, désinstallez l'appli et téléchargez-la sur updates.example.",
                                                    "It wasn't installed. Try again; if it still fails, uninstall the app and download it from updates.example." }[i];
            case "buscant":   return new String[] { "Buscant actualitzacions…", "Buscando actualizaciones…", "Recherche de mises à jour…", "Checking for updates…" }[i];
            case "darrera":   return new String[] { "Ja tens la darrera versió ({v}).", "Ya tienes la última versión ({v}).",
                                                    "Vous avez déjà la dernière version ({v}).", "You already have the latest version ({v})." }[i];
            case "error":     return new String[] { "No s'ha pogut comprovar. Tens connexió a Internet?", "No se ha podido comprobar. ¿Tienes conexión a Internet?",
                                                    "Vérification impossible. Êtes-vous connecté à Internet ?", "Couldn't check. Are you connected to the Internet?" }[i];
            // Unknown keys come back unchanged, so a misspelled key shows up as itself.
            default: return clau;
        }
    }

    // ── Cicle de vida (torna després d'un temps) ─────────────────────────────
    private static final class Cicle implements Application.ActivityLifecycleCallbacks {
        /**
         * Compared by class identity, so other activities and subclasses of the main activity are
         * ignored.
         */
        private final Class<?> principal;
        Cicle(Class<?> c) { principal = c; }
        @Override public void onActivityResumed(Activity a) {
            // Només a l'activitat principal.
            if (a.getClass() != principal) return;
            // Rechecks whenever a dialog is stored, so it can close once no newer version is
            // offered, or when more than an hour has passed since darrera.
            try { if (obert != null || System.currentTimeMillis() - darrera > TORNA) mira(a, false); }
            catch (Throwable e) { /* res */ }
        }
        @Override public void onActivityDestroyed(Activity a) {
            // Dismisses the dialog together with its activity so no window is left on a destroyed
            // activity, and resets obert so the next check can show a new one.
            if (a.getClass() == principal && obert != null) { try { obert.dismiss(); } catch (Throwable e) { /* ja tancat */ } obert = null; }
        }
        /**
         * The remaining callbacks are empty because the interface requires them.
         */
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    }
}
