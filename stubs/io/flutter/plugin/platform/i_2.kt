// Stand-in for a minified Flutter platform-view class (not served by Maven Central): keeps the
// flag that c() sets.
package io.flutter.plugin.platform

class i_2 {

    var flag: Boolean? = null
        private set

    fun c(value: Boolean) {
        flag = value
    }
}
