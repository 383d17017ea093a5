package com.example.xdownloader

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.net.Socket
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in (stubs/StubServer.java) once, in its own JVM, unless it already listens.
 */
fun startStandIn() {
    if (runCatching { Socket("localhost", 443).close() }.isSuccess) return
    val process = ProcessBuilder("java", "stubs/StubServer.java").redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val output = process.inputStream.bufferedReader()
    while (true) {
        val line = output.readLine() ?: error("stand-in stopped before it was ready")
        if (line == "ready") break
    }
    Thread { output.forEachLine { println("stand-in: $it") } }.start()
}

/** Runs the main looper until the condition holds (network replies arrive on other threads). */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}

private fun composeRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
    return null
}

fun Activity.nodes(): List<SemanticsNode> =
    composeRoot(window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)

/** Every text on screen, in layout order. */
fun Activity.texts(): List<String> =
    nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

/** Taps the node that shows the text (else carries it as content description), or its clickable parent. */
fun Activity.tap(text: String) {
    var node: SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        ?: nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}
