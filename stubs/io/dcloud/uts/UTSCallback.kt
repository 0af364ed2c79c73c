// Stand-in for the app host's UTS runtime (io.dcloud.uts): the host's handle on a JavaScript function,
// which the host's bridge subclasses (here the example and the tests do).
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?)
}
