// Stand-in name: the obfuscated android.support.v7.app.c is AppCompatActivity; f() is
// getSupportFragmentManager(), as the app calls it.
package android.support.v7.app;

import android.support.v4.app.l;

public class c extends AppCompatActivity {
    public l f() {
        return new l(getSupportFragmentManager());
    }
}
