/*
 * Wires the spin button and the spinning image from the inflated layout into a SpinController,
 * then forwards the activity's pause and destroy callbacks to it.
 */
package com.melnovan.jvc;

import android.app.Activity;
import android.os.Bundle;

import com.melnovan.jvc.Controler.SpinController;

public class MainActivity extends Activity {

    private SpinController spinController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The controller must be built after setContentView, since findViewById only finds these
        // views once the layout is inflated.
        spinController = new SpinController(findViewById(R.id.btnSpin), findViewById(R.id.spinImage));
    }

    @Override
    protected void onPause() {
        super.onPause();
        spinController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        spinController.onDestroy();
    }
}
