package com.tormerix.fandanztap.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormerix.fandanztap.FandanzTapApplication;
import com.tormerix.fandanztap.R;
import com.tormerix.fandanztap.model.juego.tutorial.Paso;

/**
 * Pantalla de ayuda con las instrucciones del juego, abierta desde el menú lateral.
 */
public class InstruccionesActivity extends Activity implements View.OnClickListener {

    private FandanzTapApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrucciones);

        app = (FandanzTapApplication) getApplication();
        // The screen is registered here and again in onResume, so returning from another screen
        // points the app back to it.
        app.setActivityActual(this);

        // Las instrucciones son los mensajes de los pasos del tutorial, uno por párrafo.
        StringBuilder texto = new StringBuilder();
        // This relies on the step constants from NORMAL_1 to MULTIPLE being consecutive ints. Each
        // number gives one paragraph, and trim drops the final blank lines.
        for (int i = Paso.NORMAL_1; i <= Paso.MULTIPLE; i++) {
            texto.append(new Paso(this, i).getMensaje()).append("\n\n");
        }
        ((TextView) findViewById(R.id.tvInstrucciones)).setText(texto.toString().trim());

        findViewById(R.id.btnCerrarInstrucciones).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setActivityActual(this);
    }

    @Override
    public void onClick(View v) {
        app.manejarClickBoton(v);

        // El menú lateral la abre con "volver_al_menu": el menú sigue abierto debajo, así que basta
        // con cerrar esta pantalla para volver a él.
        finish();
    }
}
