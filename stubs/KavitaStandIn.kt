// A small stand-in for a Kavita server, for tests and the "start the app under Robolectric" command.
// NOT Kavita: it serves a folder of test files with Kavita's paths and JSON shapes (shared/KAVITA_API.md)
// and keeps users, tokens, progress, want-to-read, ptoc bookmarks and preferences in memory. The folder
// is re-scanned on every request. Layout (entries sorted by the last number in the name, then by name):
//   <root>/<Library>/            a library; its file `type` holds the LibraryType (0 Manga .. 5; default 0)
//   <Library>/<Series>/          a series (listed once it has a chapter)
//   <Series>/Vol…N/              volume "N" (a folder whose name starts with "Vol")
//   <Volume>/<Chapter M>/        a chapter numbered M (last number of the name), format 0, pages = its
//                                images (png/jpg/jpeg/webp/gif/avif) sorted by name
//   <Series>/<Chapter M>/        a chapter in no volume: in the loose-leaf volume "-100000"
//   <Series or Volume>/X.epub    one chapter, format 3, range/title "X", number -100000, pages = spine items
//   <root>/reading-lists.txt, <root>/collections.txt: "= Title | summary" starts an entry, each next line
//                                is a path under <root> (chapters for lists, series for collections); '#' = comment
// Ids: a counter per kind (library, series, volume, chapter, list, collection, list item) in sorted
// traversal order; a path keeps its id and a new path gets the next free one. A chapter's file has the
// chapter's id. Auth: `Authorization: Bearer <token>`, or the user's apiKey (`?apiKey=`, `x-api-key`).
package es.syritro.reader.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit.SECONDS
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Serves a folder as a Kavita-like HTTP API. The constructor gives each user a sequential id and a
 * random apiKey, then runs a first scan so ids are handed out in folder order; start binds an
 * ephemeral loopback port served by daemon threads. Each request runs under the instance lock, as
 * do the public test helpers, so they never interleave. Apart from health and login, a request
 * rescans the folder, finds the caller from a login token or apiKey, and builds JSON from the
 * fresh tree plus that caller's in-memory state. Ids persist in the shared ids/next maps, so they
 * stay stable across rescans for the life of the process.
 */
class KavitaStandIn(val root: File, users: Map<String, String>) {
    private class Prog(val page: Int, val scroll: String?, val at: Long)
    private class Ptoc(val id: Int, val chapterId: Int, val page: Int, val title: String, val scroll: String?)
    private inner class Acc(val id: Int, val name: String, val password: String) {
        val apiKey = rnd()
        /**
         * Only these four preference keys exist at the start, and update-preferences merges
         * whatever keys are posted into them. Kavita's user preferences carry many more fields.
         */
        val prefs = o("readerMode" to 0, "layoutMode" to 1, "bookReaderFontSize" to 100, "readingDirection" to 0).toMutableMap()
        val want = LinkedHashSet<Int>()
        val progress = HashMap<Int, Prog>()
        val ptoc = mutableListOf<Ptoc>()
    }
    private class Lib(val id: Int, val name: String, val type: Int, val dir: File, val series: MutableList<Ser> = mutableListOf())
    private class Ser(val id: Int, val name: String, val lib: Lib, val vols: MutableList<Vol> = mutableListOf()) {
        val chapters get() = vols.flatMap { it.chapters }
    }
    private class Vol(val id: Int, val name: String, val num: Double, val ser: Ser, val chapters: MutableList<Ch> = mutableListOf())
    private class Ch(val id: Int, val file: File, val num: Double, val range: String, val vol: Vol, val images: List<File>, val pages: Int) {
        val epub get() = file.isFile
        val ser get() = vol.ser
        val format get() = if (epub) 3 else 0
    }
    private class Group(val id: Int, val title: String, val summary: String, val paths: MutableList<String> = mutableListOf())
    private class Data(val libs: List<Lib>, val at: Map<String, Any>, val lists: List<Group>, val colls: List<Group>) {
        val series = libs.flatMap { it.series }
        val chapters = series.flatMap { it.chapters }
    }
    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private val accounts = LinkedHashMap<String, Acc>()
    private val tokens = HashMap<String, Acc>()
    private val ids = HashMap<String, Int>()
    private val next = HashMap<String, Int>()
    private var ptocIds = 0
    private var server: HttpServer? = null

    init {
        users.entries.forEachIndexed { i, (u, p) -> accounts[u] = Acc(i + 1, u, p) }
        scan()
    }

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "kavita-stand-in").apply { isDaemon = true } }
        s.createContext("/", ::handle)
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() { server?.stop(0); server = null }

    @Synchronized fun wantToRead(user: String): Set<Int> = acc(user).want.toSet()
    @Synchronized fun progress(user: String, chapterId: Int): Int = acc(user).progress[chapterId]?.page ?: 0
    @Synchronized fun chapterId(relativePath: String): Int = (scan().at[relativePath] as? Ch ?: error("no chapter $relativePath")).id
    @Synchronized fun seriesId(relativePath: String): Int = (scan().at[relativePath] as? Ser ?: error("no series $relativePath")).id
    private fun acc(user: String) = accounts[user] ?: error("no user $user")

    // ---- folder ----
    private fun id(kind: String, key: String) = ids.getOrPut("$kind:$key") { (next[kind] ?: 0).plus(1).also { next[kind] = it } }
    private fun rel(f: File) = f.relativeTo(root).invariantSeparatorsPath
    private fun num(f: File) = Regex("""\d+(\.\d+)?""").findAll(f.name).lastOrNull()?.value?.toDouble()
    private fun list(dir: File) = dir.listFiles().orEmpty().sortedWith(compareBy({ num(it) ?: Double.MAX_VALUE }, { it.name.lowercase() }))
    private fun isImage(f: File) = f.extension.lowercase() in setOf("png", "jpg", "jpeg", "webp", "gif", "avif")
    private fun isVol(f: File) = f.isDirectory && f.name.startsWith("vol", true)
    private fun fmt(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

    private fun scan(): Data {
        val at = HashMap<String, Any>()
        val libs = list(root).filter { it.isDirectory }.map { ld ->
            val lib = Lib(id("library", rel(ld)), ld.name, File(ld, "type").takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() ?: 0, ld)
            for (sd in list(ld).filter { it.isDirectory }) {
                val s = Ser(id("series", rel(sd)), sd.name, lib)
                for (dir in listOf(sd) + list(sd).filter(::isVol)) {
                    val files = list(dir).filter { !isVol(it) && (it.isDirectory && list(it).any(::isImage) || it.extension.equals("epub", true)) }
                    if (files.isEmpty()) continue
                    val n = if (dir == sd) -100000.0 else num(dir) ?: 0.0
                    val v = Vol(id("volume", if (dir == sd) "${rel(sd)}/-100000" else rel(dir)), fmt(n), n, s)
                    for (f in files) {
                        val imgs = list(f).filter(::isImage)
                        v.chapters += (if (f.isFile) Ch(id("chapter", rel(f)), f, -100000.0, f.nameWithoutExtension, v, imgs, epubPages(f))
                        else Ch(id("chapter", rel(f)), f, num(f) ?: -100000.0, num(f)?.let(::fmt) ?: f.name, v, imgs, imgs.size)).also { at[rel(f)] = it }
                    }
                    s.vols += v
                }
                if (s.vols.isNotEmpty()) { lib.series += s; at[rel(sd)] = s }
            }
            lib
        }
        return Data(libs, at, groups("reading-lists.txt", "list"), groups("collections.txt", "collection"))
    }

    private fun epubPages(f: File) = runCatching {
        ZipFile(f).use { z ->
            fun text(name: String) = z.getInputStream(z.getEntry(name)).readBytes().decodeToString()
            val opf = Regex("""full-path\s*=\s*"([^"]+)"""").find(text("META-INF/container.xml"))!!.groupValues[1]
            Regex("""<(\w+:)?itemref\b""").findAll(text(opf)).count()
        }
    }.getOrDefault(0)

    private fun groups(file: String, kind: String) = mutableListOf<Group>().also { out ->
        File(root, file).takeIf { it.isFile }?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }?.forEach { l ->
            if (l.startsWith("=")) l.drop(1).split("|", limit = 2).map { it.trim() }.let { out += Group(id(kind, it[0]), it[0], it.getOrElse(1) { "" }) }
            else out.lastOrNull()?.paths?.add(l)
        }
    }

    // ---- JSON ----
    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Double -> if (v % 1.0 == 0.0) JsonPrimitive(v.toLong()) else JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
        is Iterable<*> -> JsonArray(v.map { j(it) })
        else -> error("json $v")
    }
    private fun o(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
    private fun JsonObject.int(k: String) = (get(k) as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt()
    private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun date(ms: Long, utc: Boolean = false) = (if (ms <= 0) "0001-01-01T00:00:00Z" else Instant.ofEpochMilli(ms).truncatedTo(SECONDS).toString())
        .let { if (utc) it else it.removeSuffix("Z") }
    private fun rnd() = UUID.randomUUID().toString().replace("-", "")

    private fun read(a: Acc, c: Ch) = (a.progress[c.id]?.page ?: 0).coerceAtMost(c.pages)
    private fun label(c: Ch) = if (c.epub) c.range else (if (c.vol.num == -100000.0) "" else "Vol. ${c.vol.name} ") + "Ch. ${c.range}"
    private fun cover(chs: List<Ch>) = chs.firstNotNullOfOrNull { it.images.firstOrNull() }

    /**
     * The token is a random hex string that is stored in tokens on every login and refresh-account
     * call and is never removed or expired. The refreshToken is never accepted by any route.
     * Kavita issues an expiring JWT instead. roles is always empty here, whereas Kavita lists the
     * user's roles, and kavitaVersion is a fixed string rather than the running server's version.
     */
    private fun userDto(a: Acc) = o("id" to a.id, "username" to a.name, "email" to "${a.name}@localhost", "roles" to listOf<String>(),
        "token" to rnd().also { tokens[it] = a }, "refreshToken" to rnd(), "apiKey" to a.apiKey, "authKeys" to listOf<String>(),
        "preferences" to a.prefs, "kavitaVersion" to "0.8.4.0")

    private fun seriesDto(s: Ser, a: Acc) = s.chapters.let { ch ->
        o("id" to s.id, "name" to s.name, "originalName" to s.name, "localizedName" to "", "sortName" to s.name,
            "pages" to ch.sumOf { it.pages }, "pagesRead" to ch.sumOf { read(a, it) }, "format" to ch.first().format,
            "libraryId" to s.lib.id, "libraryName" to s.lib.name, "created" to date(ch.minOf { it.file.lastModified() }),
            "lastChapterAdded" to date(ch.maxOf { it.file.lastModified() }), "latestReadDate" to date(ch.maxOf { a.progress[it.id]?.at ?: 0 }),
            "wordCount" to 0, "hasCoverImage" to (cover(ch) != null))
    }

    private fun chapterDto(c: Ch, a: Acc) = o("id" to c.id, "volumeId" to c.vol.id, "range" to c.range, "minNumber" to c.num,
        "maxNumber" to c.num, "sortOrder" to c.num, "title" to c.range, "titleName" to "", "isSpecial" to false, "pages" to c.pages,
        "pagesRead" to read(a, c), "lastReadingProgressUtc" to date(a.progress[c.id]?.at ?: 0, true), "format" to c.format,
        "summary" to "", "releaseDate" to date(0), "lastModifiedUtc" to date(c.file.lastModified(), true),
        "files" to listOf(o("id" to c.id, "filePath" to c.file.absolutePath, "pages" to c.pages, "format" to c.format,
            "bytes" to if (c.epub) c.file.length() else c.images.sumOf { it.length() },
            "extension" to (if (c.epub) c.file else c.images.firstOrNull())?.let { "." + it.extension.lowercase() })))

    // ---- HTTP ----
    private fun json(e: Any?, h: Map<String, String> = emptyMap()) = Reply(200, j(e).toString().toByteArray(), "application/json; charset=utf-8", h)
    private fun text(status: Int, t: String) = Reply(status, t.toByteArray(), "text/plain; charset=utf-8")
    private fun ok() = text(200, "")
    private fun file(f: File, h: Map<String, String> = emptyMap()) = Reply(200, f.readBytes(), when (val e = f.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"; "epub" -> "application/epub+zip"; else -> "image/$e" }, h)

    private fun paged(items: List<JsonElement>, q: Map<String, String>): Reply {
        val size = q["pagesize"]?.toIntOrNull()?.takeIf { it > 0 } ?: items.size.coerceAtLeast(1)
        val page = (q["pagenumber"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val p = o("currentPage" to page, "itemsPerPage" to size, "totalItems" to items.size, "totalPages" to (items.size + size - 1) / size)
        return json(items.drop((page - 1) * size).take(size), mapOf("Pagination" to p.toString()))
    }

    private fun handle(ex: HttpExchange) = ex.use {
        val r = try { synchronized(this) { route(ex) } } catch (e: Exception) { text(500, e.toString()) }
        (r.headers + ("Content-Type" to r.type)).forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
    }

    private fun route(ex: HttpExchange): Reply {
        val route = ex.requestMethod.uppercase() + " " + ex.requestURI.path.trim('/').lowercase()
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            (it.split("=", limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }.let { (k, v) -> k.lowercase() to v }
        }
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }.getOrDefault(JsonObject(mapOf()))
        if (route == "GET api/health") return text(200, "Ok")
        if (route == "POST api/account/login") {
            val key = body.str("apiKey")
            val a = if (!key.isNullOrEmpty()) accounts.values.find { it.apiKey == key }
            else accounts[body.str("username")]?.takeIf { it.password == body.str("password") }
            return a?.let { json(userDto(it)) } ?: text(401, "Your credentials are not correct")
        }
        val key = q["apikey"] ?: ex.requestHeaders.getFirst("x-api-key")
        val a = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }
            ?: accounts.values.find { key != null && it.apiKey == key } ?: return text(401, "Unauthorized")
        val d = scan()
        val ch = d.chapters.find { it.id == q["chapterid"]?.toIntOrNull() }
        val ser = d.series.find { it.id == q["seriesid"]?.toIntOrNull() }
        val bodyCh = d.chapters.find { it.id == body.int("chapterId") }
        val bodySer = d.series.find { it.id == body.int("seriesId") }
        fun setRead(c: Ch, page: Int, scroll: String? = null) { a.progress[c.id] = Prog(page.coerceIn(0, c.pages), scroll, System.currentTimeMillis()) }
        val notFound = text(404, "Not found")

        Regex("""GET api/series/(\d+)""").matchEntire(route)?.let { m ->
            return d.series.find { it.id == m.groupValues[1].toInt() }?.let { json(seriesDto(it, a)) } ?: notFound
        }
        return when (route) {
            "GET api/account/refresh-account" -> json(userDto(a))
            "POST api/users/update-preferences" -> { a.prefs.putAll(body); ok() }
            "GET api/library/libraries" -> json(d.libs.map {
                o("id" to it.id, "name" to it.name, "type" to it.type, "lastScanned" to date(it.dir.lastModified()), "folders" to listOf(it.dir.absolutePath))
            })
            "POST api/series/all-v2" -> {
                // Only two statement shapes filter anything here: field 19 as a comma-separated
                // list of library ids, and field 1 with comparison 7 as a case-insensitive name
                // substring. Every other statement is dropped, and results are always sorted by
                // lowercase name whatever sort the body asks for. Kavita's filter applies its
                // other fields and sort options too.
                val tests = (body["statements"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { st ->
                    val v = st.str("value").orEmpty()
                    if (st.int("field") == 19) { s: Ser -> s.lib.id.toString() in v.split(",").map { it.trim() } }
                    else if (st.int("field") == 1 && st.int("comparison") == 7) { s: Ser -> s.name.contains(v, true) } else null
                }
                val any = body.int("combination") == 0
                paged(d.series.filter { s -> tests.isEmpty() || if (any) tests.any { it(s) } else tests.all { it(s) } }
                    .sortedBy { it.name.lowercase() }.map { seriesDto(it, a) }, q)
            }
            "POST api/want-to-read/v2" -> paged(a.want.mapNotNull { id -> d.series.find { it.id == id } }.map { seriesDto(it, a) }, q)
            "POST api/want-to-read/add-series", "POST api/want-to-read/remove-series" -> {
                val sIds = (body["seriesIds"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
                if (route.endsWith("add-series")) a.want += sIds else a.want -= sIds.toSet()
                ok()
            }
            "GET api/series/volumes" -> ser?.let { s ->
                json(s.vols.map { v ->
                    o("id" to v.id, "seriesId" to s.id, "name" to v.name, "minNumber" to v.num, "maxNumber" to v.num, "pages" to v.chapters.sumOf { it.pages },
                        "pagesRead" to v.chapters.sumOf { read(a, it) }, "chapters" to v.chapters.map { chapterDto(it, a) })
                })
            } ?: notFound
            "GET api/image/series-cover" -> ser?.let { cover(it.chapters) }?.let(::file) ?: notFound
            "GET api/image/volume-cover" -> d.series.flatMap { it.vols }.find { it.id == q["volumeid"]?.toIntOrNull() }?.let { cover(it.chapters) }?.let(::file) ?: notFound
            "GET api/image/chapter-cover" -> ch?.let { cover(listOf(it)) }?.let(::file) ?: notFound
            "GET api/reader/chapter-info" -> ch?.let { c ->
                json(o("chapterNumber" to fmt(c.num), "volumeNumber" to c.vol.name, "volumeId" to c.vol.id, "seriesId" to c.ser.id,
                    "libraryId" to c.ser.lib.id, "libraryType" to c.ser.lib.type, "seriesName" to c.ser.name, "seriesFormat" to c.format,
                    "title" to "${c.ser.name} - ${label(c)}", "subtitle" to label(c), "chapterTitle" to c.range, "fileName" to c.file.name,
                    "isSpecial" to false, "pages" to c.pages))
            } ?: notFound
            "GET api/reader/image" -> q["page"]?.toIntOrNull()?.let { ch?.images?.getOrNull(it) }?.let(::file) ?: notFound
            "GET api/download/chapter" -> ch?.let { c ->
                if (c.epub) return file(c.file, mapOf("Content-Disposition" to "attachment; filename=\"${c.file.name}\""))
                val out = ByteArrayOutputStream()
                ZipOutputStream(out).use { z -> c.images.forEach { z.putNextEntry(ZipEntry(it.name)); z.write(it.readBytes()) } }
                Reply(200, out.toByteArray(), "application/zip", mapOf("Content-Disposition" to "attachment; filename=\"${c.ser.name} - ${c.file.name}.zip\""))
            } ?: notFound
            "GET api/reader/get-progress" -> ch?.let { c ->
                val p = a.progress[c.id]
                json(o("volumeId" to c.vol.id, "chapterId" to c.id, "pageNum" to read(a, c), "seriesId" to c.ser.id, "libraryId" to c.ser.lib.id,
                    "bookScrollId" to p?.scroll, "lastModifiedUtc" to date(p?.at ?: 0, true)))
            } ?: notFound
            "POST api/reader/progress" -> bodyCh?.let { setRead(it, body.int("pageNum") ?: 0, body.str("bookScrollId")); ok() } ?: text(400, "Could not save progress")
            "POST api/reader/mark-read", "POST api/reader/mark-unread" ->
                bodySer?.let { s -> s.chapters.forEach { setRead(it, if (route.endsWith("mark-read")) it.pages else 0) }; ok() } ?: text(400, "No such series")
            "POST api/reader/mark-chapter-read" -> bodyCh?.let { setRead(it, it.pages); ok() } ?: text(400, "No such chapter")
            "GET api/reader/ptoc" -> json(a.ptoc.filter { it.chapterId == ch?.id }.map {
                o("id" to it.id, "pageNumber" to it.page, "title" to it.title, "bookScrollId" to it.scroll)
            })
            "POST api/reader/create-ptoc" -> bodyCh?.let { c ->
                val page = body.int("pageNumber") ?: 0
                val title = body.str("title").orEmpty()
                if (a.ptoc.any { it.chapterId == c.id && it.page == page && it.title == title }) text(400, "Duplicate ToC entry already exists")
                else { a.ptoc += Ptoc(++ptocIds, c.id, page, title, body.str("bookScrollId")); ok() }
            } ?: text(400, "No such chapter")
            "DELETE api/reader/ptoc" -> { a.ptoc.removeAll { it.chapterId == ch?.id && it.page == q["pagenum"]?.toIntOrNull() && it.title == q["title"] }; ok() }
            "POST api/readinglist/lists" -> paged(d.lists.map { l ->
                o("id" to l.id, "title" to l.title, "summary" to l.summary, "promoted" to false, "itemCount" to l.paths.count { d.at[it] is Ch },
                    "ownerUserName" to accounts.keys.first(), "hasCoverImage" to false)
            }, q)
            "GET api/readinglist/items" -> d.lists.find { it.id == q["readinglistid"]?.toIntOrNull() }?.let { l ->
                json(l.paths.mapNotNull { d.at[it] as? Ch }.mapIndexed { i, c ->
                    o("id" to id("listitem", "${l.title}/${rel(c.file)}"), "order" to i, "chapterId" to c.id, "seriesId" to c.ser.id,
                        "seriesName" to c.ser.name, "volumeId" to c.vol.id, "libraryId" to c.ser.lib.id, "title" to label(c), "pagesRead" to read(a, c),
                        "chapter" to o("id" to c.id, "range" to c.range, "pages" to c.pages,
                        "isSpecial" to false), "volume" to o("id" to c.vol.id, "name" to c.vol.name))
                })
            } ?: notFound
            "GET api/collection" -> json(d.colls.map { c ->
                o("id" to c.id, "title" to c.title, "summary" to c.summary, "promoted" to false, "itemCount" to c.paths.count { d.at[it] is Ser },
                    "owner" to accounts.keys.first())
            })
            "GET api/series/series-by-collection" -> d.colls.find { it.id == q["collectionid"]?.toIntOrNull() }
                ?.let { c -> paged(c.paths.mapNotNull { d.at[it] as? Ser }.map { seriesDto(it, a) }, q) } ?: notFound
            else -> notFound
        }
    }
}
