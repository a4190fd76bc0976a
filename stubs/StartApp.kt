// The start (README): launches MainActivity under Robolectric, the Android host here, as the system
// would, against StubServer serving -Dstub.root; waits until the manifest has loaded, prints the
// texts on the screen and writes target/screen.png. Run only by name (-Dtest=StartApp): no test.
package dev.cyvinex.manager.stubs

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.view.captureToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.cyvinex.manager.MainActivity
import dev.cyvinex.manager.ManagerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val vm = ViewModelProvider(compose.activity)[ManagerViewModel::class.java]
        compose.waitUntil(60_000) { vm.state.value.let { !it.refreshing && (it.status ?: it.error) != null } }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap(::texts)
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val bitmap = runBlocking { compose.activity.window.decorView.captureToBitmap() }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
