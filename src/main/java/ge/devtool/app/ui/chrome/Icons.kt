/*
 * Loads white-on-transparent PNG icons from the class path and draws them tinted at a square size.
 * ConductorIcons holds one IconDef per icon. The first draw of an icon reads and decodes its
 * image, and later draws reuse that bitmap. Both Icon overloads end in the same Image call.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import javax.imageio.ImageIO

/** An icon: a white shape on transparent, read once from `icons/<name>.png` on the class path. */
class IconDef(val name: String) {
    /**
     * The image is decoded on the first access of bitmap, not when the IconDef is built, so
     * listing icons in ConductorIcons reads no files. A missing resource makes getResourceAsStream
     * return null, and the `!!` then throws at that first draw.
     */
    internal val bitmap: ImageBitmap by lazy {
        // `use` closes the resource stream once ImageIO.read has consumed it.
        IconDef::class.java.getResourceAsStream("/icons/$name.png")!!.use { ImageIO.read(it) }.toComposeImageBitmap()
    }
}

/**
 * Each entry names a file under /icons; for example, chevron reads /icons/chevron.png.
 */
object ConductorIcons {
    val bolt = IconDef("bolt")
    val chain = IconDef("chain")
    val check = IconDef("check")
    val chevron = IconDef("chevron")
    val clock = IconDef("clock")
    val close = IconDef("close")
    val flow = IconDef("flow")
    val pipeline = IconDef("pipeline")
    val refresh = IconDef("refresh")
    val search = IconDef("search")
    val unknown = IconDef("unknown")
    val warning = IconDef("warning")
}

/** Draws [icon] [size] square, in [tint]. */
@Composable
fun Icon(
    icon: IconDef,
    modifier: Modifier = Modifier,
    size: Dp,
    tint: Color,
    contentDescription: String? = null,
) {
    // ColorFilter.tint blends with SrcIn by default, so the tint takes the shape's alpha: the
    // white shape turns the tint colour and the transparent pixels stay transparent.
    Image(icon.bitmap, contentDescription, modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

@Composable
fun Icon(icon: IconDef, contentDescription: String?, size: Dp, color: Color) {
    // A positional overload in which color is the tint; it passes the default Modifier through to
    // the main overload.
    Icon(icon, Modifier, size, color, contentDescription)
}
