package cat.xoriguer.galeria;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** L'activitat que Android obre: la web de la galeria amb el connector i l'actualitzador. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // El connector s'ha de registrar abans que es creï el pont.
        registerPlugin(XoriguerGaleria.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "galeria");
    }
}
