// A tiny stand-in for the app's release feed, for tests and the start command (not a real feed):
// GET /latest.json gives {"versionName","versionCode","url","size"} for the APK it was given, and
// GET /reader-<versionName>.apk gives that APK's bytes. Anything else is 404.
package es.syritro.reader.stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress

class UpdateFeedStandIn(val versionName: String, val versionCode: Int, val apk: ByteArray) {
    private var server: HttpServer? = null

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${s.address.port}/"
        val apkName = "reader-$versionName.apk"
        s.createContext("/") { ex ->
            val (type, body) = when (ex.requestURI.path.trimStart('/')) {
                "latest.json" -> "application/json" to buildJsonObject {
                    put("versionName", versionName); put("versionCode", versionCode)
                    put("url", base + apkName); put("size", apk.size)
                }.toString().toByteArray()
                apkName -> "application/vnd.android.package-archive" to apk
                else -> "text/plain" to "Not found".toByteArray()
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(if (type == "text/plain") 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.write(body)
            ex.close()
        }
        s.start()
        server = s
        return base
    }

    fun stop() { server?.stop(0); server = null }
}
