// Stand-in for the wallpaper image service (MAGIC_API), on okhttp's mockwebserver. See README
// "Stand-ins".
//
// GET <any prefix>/{endpoint} for each remote WallpaperType endpoint (/mp, /pc, /fj ...): a PNG
// image, portrait for the vertical types and landscape for the others, in one solid colour taken
// from the endpoint and the `t` query (so a new timestamp gives a new picture). Unknown and local
// endpoints are 404.
package stubs.servers

import cn.quatatix.flowmix.data.WallpaperType
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class WallpaperServer : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val type = WallpaperType.fromEndpoint("/" + url.pathSegments.last())
        if (type == null || type.isLocal) return MockResponse().setResponseCode(404)
        val image = if (type.isVertical) BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB) else BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val rgb = Color.HSBtoRGB(((type.apiEndpoint + url.queryParameter("t")).hashCode() and 0xff) / 255f, 0.6f, 0.9f)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, rgb)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }
}
