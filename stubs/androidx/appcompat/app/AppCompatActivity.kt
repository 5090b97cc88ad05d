// Stand-in for AndroidX AppCompat's AppCompatActivity: AppCompat is served only as AARs, which Maven puts
// on no class path. A platform Activity whose supportActionBar is the platform action bar.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity

open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar?
        get() = actionBar
}
