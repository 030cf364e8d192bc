package cat.xoriguer.galeria;

import android.provider.MediaStore;

import media.ProveidorMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * L'inici de l'app aquí: MainActivity sota Robolectric (l'amfitrió Android), amb la base de dades de
 * mitjans de stubs/, i les crides de la web que diu -Dcrides="metode {opcions};…", amb cada resposta.
 * No és una prova (el seu nom no l'hi fa entrar): mvn -q test -Dtest=Inici -Dcrides='escaneja {}'
 */
@RunWith(RobolectricTestRunner.class)
public class Inici {

    @Test
    public void arrenca() throws Exception {
        Robolectric.setupContentProvider(ProveidorMedia.class, MediaStore.AUTHORITY);
        Pont p = new Pont();
        System.out.println("MainActivity en marxa, la web a " + p.act.getBridge().getWebView().getUrl());
        for (String crida : System.getProperty("crides", "").split(";")) {
            String[] parts = crida.trim().split(" ", 2);
            if (!parts[0].isEmpty()) System.out.println(parts[0] + " -> " + p.crida(parts[0], parts.length > 1 ? parts[1] : "{}"));
        }
    }
}
