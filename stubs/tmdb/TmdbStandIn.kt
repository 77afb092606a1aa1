// Stands in for the TMDB web API (https://api.themoviedb.org/3), an outside server the app calls
// for its movie lists, details, trailers and recommendations. It serves, on 127.0.0.1 through
// okhttp's MockWebServer, the paths the app calls, in TMDB's JSON shape, each answer computed from
// the small data file stubs/tmdb/movies.json (filter, sort, search by title, look up by id).
// Use: TmdbApi.baseUrl = TmdbStandIn.start(); ... TmdbStandIn.stop()
// MockWebServer 4.x extends JUnit's ExternalResource, which the main class path lacks (junit is
// test-scoped in the pom); nothing of it is used here.
@file:Suppress("MISSING_DEPENDENCY_SUPERCLASS", "MISSING_DEPENDENCY_SUPERCLASS_WARNING")
package tmdb

import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object TmdbStandIn {

    /** The data file read when start() is given none; the tmdb.movies system property overrides it. */
    @JvmStatic
    val defaultDataFile: File
        get() = File(System.getProperty("tmdb.movies", "stubs/tmdb/movies.json"))

    private var server: MockWebServer? = null

    /** Starts serving dataFile on 127.0.0.1 (a free port) and returns the base URL, ending in /3. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(dataFile: File = defaultDataFile): String {
        stop()
        val mock = MockWebServer()
        mock.dispatcher = TmdbDispatcher(JSONObject(dataFile.readText()))
        mock.start(InetAddress.getByName("127.0.0.1"), 0)
        server = mock
        return "http://127.0.0.1:${mock.port}/3"
    }

    /** Stops the server; later requests to its address fail to connect. */
    @JvmStatic
    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }
}

/** Answers one request from the movie data, the way TMDB answers the same path. */
class TmdbDispatcher(data: JSONObject) : Dispatcher() {

    private val pageSize = 20
    private val today: LocalDate =
        data.optString("today", "").let { if (it.isEmpty()) LocalDate.now() else LocalDate.parse(it) }
    private val genreNames: Map<Int, String> = data.getJSONArray("genres").objects()
        .associate { it.getInt("id") to it.getString("name") }
    private val movies: List<JSONObject> = data.getJSONArray("movies").objects()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(404, 34, "The resource you requested could not be found.")
        // Any non-empty api_key is accepted without being checked, and a request that carries only
        // a bearer token in the Authorization header gets 401 here, where TMDB checks the key and
        // also accepts such a token.
        if (url.queryParameter("api_key").isNullOrEmpty()) {
            return error(401, 7, "Invalid API key: You must be granted a valid key.")
        }
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        if (segments.firstOrNull() != "3") return notFound()
        val path = segments.drop(1)
        // The language and region parameters that TMDB uses for localized text are read on no path
        // here, so every answer is the same in all languages.
        val adultOk = url.queryParameter("include_adult") == "true"
        return when {
            // Only sort_by, page and include_adult are read here; TMDB's other discover filters,
            // such as with_genres or year, have no effect.
            path == listOf("discover", "movie") ->
                page(url, sortedBy(movies.filter { adultOk || !it.optBoolean("adult") }, url.queryParameter("sort_by")))
            path == listOf("search", "movie") -> page(url, search(url.queryParameter("query"), adultOk))
            path == listOf("movie", "upcoming") -> {
                val upcoming = movies.filter { releaseDate(it)?.isAfter(today) == true }
                page(url, byPopularity(upcoming),
                    dates(today.plusDays(1), upcoming.mapNotNull { releaseDate(it) }.maxOrNull() ?: today.plusDays(28)))
            }
            path == listOf("movie", "now_playing") ->
                page(url, byPopularity(movies.filter { d -> releaseDate(d)?.let { !it.isAfter(today) && !it.isBefore(today.minusDays(42)) } == true }),
                    dates(today.minusDays(42), today))
            path == listOf("movie", "top_rated") ->
                page(url, movies.filter { it.optInt("vote_count") > 0 }
                    .sortedWith(compareByDescending<JSONObject> { it.optDouble("vote_average") }.thenByDescending { it.optInt("vote_count") }))
            path == listOf("movie", "latest") -> movies.maxByOrNull { it.getLong("id") }?.let { ok(details(it)) } ?: notFound()
            path.size in 2..3 && path[0] == "movie" -> {
                val movie = movies.firstOrNull { it.getLong("id").toString() == path[1] } ?: return notFound()
                when (path.getOrNull(2)) {
                    null -> ok(details(movie))
                    "videos" -> ok(JSONObject().put("id", movie.getLong("id")).put("results", videos(movie)))
                    "recommendations" -> page(url, recommendations(movie))
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    /** Every word of the query must occur in the title; most popular first. */
    private fun search(query: String?, adultOk: Boolean): List<JSONObject> {
        // Only the title is matched here, whereas TMDB also searches original and alternative
        // titles.
        val words = query.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return byPopularity(movies.filter { m ->
            val title = m.getString("title").lowercase()
            (adultOk || !m.optBoolean("adult")) && words.all { title.contains(it) }
        })
    }

    /** Other movies sharing a genre, the most shared genres first, then by popularity. */
    private fun recommendations(movie: JSONObject): List<JSONObject> {
        val genres = genreIds(movie).toSet()
        return movies.filter { it !== movie && !it.optBoolean("adult") }
            .map { it to genreIds(it).count { g -> g in genres } }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<JSONObject, Int>> { it.second }.thenByDescending { it.first.optDouble("popularity") })
            .map { it.first }
    }

    /** sort_by is "field.asc" or "field.desc"; popularity.desc when absent. */
    private fun sortedBy(list: List<JSONObject>, sortBy: String?): List<JSONObject> {
        val field = sortBy?.substringBeforeLast('.')?.takeIf { it.isNotEmpty() } ?: "popularity"
        val desc = sortBy?.endsWith(".asc") != true
        val key = field.removePrefix("primary_")
        val comparator: Comparator<JSONObject> = when (key) {
            "title", "original_title", "release_date" -> compareBy { it.optString(key) }
            else -> compareBy { it.optDouble(key, 0.0) }
        }
        return list.sortedWith(if (desc) comparator.reversed() else comparator)
    }

    private fun byPopularity(list: List<JSONObject>) = list.sortedByDescending { it.optDouble("popularity") }

    private fun page(url: HttpUrl, all: List<JSONObject>, extra: JSONObject? = null): MockResponse {
        val page = url.queryParameter("page")?.toIntOrNull() ?: 1
        if (page < 1 || page > 500) return error(400, 22, "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer.")
        val results = JSONArray()
        all.drop((page - 1) * pageSize).take(pageSize).forEach { results.put(listItem(it)) }
        val body = JSONObject()
        if (extra != null) body.put("dates", extra)
        body.put("page", page)
            .put("results", results)
            .put("total_pages", (all.size + pageSize - 1) / pageSize)
            .put("total_results", all.size)
        return ok(body)
    }

    private fun listItem(m: JSONObject) = JSONObject()
        .put("adult", m.optBoolean("adult"))
        .put("backdrop_path", m.opt("backdrop_path") ?: JSONObject.NULL)
        .put("genre_ids", JSONArray(genreIds(m)))
        .put("id", m.getLong("id"))
        .put("original_language", m.optString("original_language", "en"))
        .put("original_title", m.optString("original_title", m.getString("title")))
        .put("overview", m.optString("overview"))
        .put("popularity", m.optDouble("popularity", 0.0))
        .put("poster_path", m.opt("poster_path") ?: JSONObject.NULL)
        .put("release_date", m.optString("release_date"))
        .put("title", m.getString("title"))
        .put("video", false)
        .put("vote_average", m.optDouble("vote_average", 0.0))
        .put("vote_count", m.optInt("vote_count"))

    private fun details(m: JSONObject): JSONObject {
        val genres = JSONArray()
        genreIds(m).forEach { id -> genres.put(JSONObject().put("id", id).put("name", genreNames[id] ?: "")) }
        return listItem(m).apply { remove("genre_ids") }
            .put("genres", genres)
            .put("runtime", m.optInt("runtime"))
            .put("status", m.optString("status", "Released"))
            .put("tagline", m.optString("tagline"))
    }

    private fun videos(m: JSONObject): JSONArray {
        val out = JSONArray()
        // Size, official, language and country are fixed, and the id is built from the movie id
        // and the index, where TMDB sends each video's own values.
        m.optJSONArray("videos")?.objects()?.forEachIndexed { i, v ->
            out.put(JSONObject()
                .put("iso_639_1", "en")
                .put("iso_3166_1", "US")
                .put("name", v.optString("name"))
                .put("key", v.getString("key"))
                .put("site", v.optString("site", "YouTube"))
                .put("size", 1080)
                .put("type", v.optString("type", "Trailer"))
                .put("official", true)
                .put("published_at", m.optString("release_date") + "T00:00:00.000Z")
                .put("id", "%x%02d".format(m.getLong("id"), i)))
        }
        return out
    }

    private fun dates(min: LocalDate, max: LocalDate) =
        JSONObject().put("maximum", max.toString()).put("minimum", min.toString())

    private fun genreIds(m: JSONObject): List<Int> =
        m.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()

    private fun releaseDate(m: JSONObject): LocalDate? =
        m.optString("release_date").takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }

    private fun ok(body: JSONObject) = MockResponse()
        .setResponseCode(200)
        .addHeader("Content-Type", "application/json;charset=utf-8")
        .setBody(body.toString())

    private fun error(code: Int, statusCode: Int, message: String) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json;charset=utf-8")
        .setBody(JSONObject().put("success", false).put("status_code", statusCode).put("status_message", message).toString())

    private fun notFound() = error(404, 34, "The resource you requested could not be found.")
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
