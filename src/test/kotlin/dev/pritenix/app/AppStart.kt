/*
 * Starts the app under Robolectric with a documents provider backed by a real directory, then
 * records what the first screen shows. The provider is registered before launch so the folder and
 * import pickers can reach target/documents. launch waits for the Today editor; after that every
 * node with text is printed and the window is drawn into a PNG.
 */
package dev.pritenix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import dev.pritenix.stubs.DirDocumentsProvider
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, outside the test run (its name matches no test pattern): Robolectric hosts
 * MainActivity as a device would, this prints the text of the screen it shows and saves the screen
 * as target/start.png. Run it with `bash android.sh -Dtest=AppStart`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test fun start() {
        // The device's document storage, for the backup folder and import pickers: target/documents.
        val documents = File("target/documents").absoluteFile.apply { mkdirs() }
        Robolectric.setupContentProvider(DirDocumentsProvider::class.java, "dev.pritenix.stubs.documents")
        // Prints the tree URI that names target/documents under the provider's authority.
        println("Document storage: " + DocumentsContract.buildTreeDocumentUri("dev.pritenix.stubs.documents", documents.path))

        launch().onActivity { activity ->
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, so it covers the whole window,
            // bottom bar included.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved as target/start.png")
    }
}
