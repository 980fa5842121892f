// Stand-in for AndroidX AppCompat's AppCompatActivity (androidx.appcompat.app), not served by Maven
// Central: a plain Activity, which is all the ad SDK's screens use of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
