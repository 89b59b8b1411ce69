/*
 * An activity whose onCreate only calls the platform's onCreate.
 */
package ch.sysatec.utils;

import android.app.Activity;
import android.os.Bundle;

public class ListViewDraggingAnimation extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
