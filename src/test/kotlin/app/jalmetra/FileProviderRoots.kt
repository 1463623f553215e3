package app.jalmetra

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots in a static cache, with the absolute folders of the
 * app it first served; Robolectric gives every test a new data folder in the same class loader, so
 * a test that shares a file clears what an earlier test left.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
