/*
 * Maps a numeric type to a TMDB endpoint, fetches page 1 synchronously and converts each result
 * into a VideoModel. Types 1 to 4 pick the popular discover, upcoming, now-playing and top-rated
 * lists; type 5 searches for searchText. Each model takes the TMDB id, title, release date and a
 * full-size poster URL, while duration is fixed to "stream" and the file-related fields are left
 * blank. An Exception is logged and the models built so far are returned.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import android.net.Uri
import android.util.Log

import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LatestMoviesLoader(
    private val type: Int,
    searchText: String
) {

    private val searchText: String

    init {
        this.searchText = searchText
    }

    operator fun invoke(): ArrayList<VideoModel> {
        val videoArrayList = ArrayList<VideoModel>()
        return try {
            var url = ""
            // Any other type leaves url empty, so building the request fails and an empty list is
            // returned.
            when (type) {
                1 -> {
                    url = "${TmdbApi.baseUrl}/discover/movie?api_key=YOUR_TMDB_API_KEY&language=en-US&sort_by=popularity.desc&include_adult=false&include_video=true&page=1"
                }
                2 -> {
                    url = "${TmdbApi.baseUrl}/movie/upcoming?api_key=YOUR_TMDB_API_KEY&language=en-US&page=1"
                }
                3 -> {
                    url = "${TmdbApi.baseUrl}/movie/now_playing?api_key=YOUR_TMDB_API_KEY&language=en-US&page=1"
                }
                4 -> {
                    url = "${TmdbApi.baseUrl}/movie/top_rated?api_key=YOUR_TMDB_API_KEY&language=en-US&page=1"
                }
                5 -> {
                    // Uri.encode escapes the query, e.g. "star wars" is sent as "star%20wars".
                    url = "${TmdbApi.baseUrl}/search/movie?api_key=YOUR_TMDB_API_KEY&language=en-US&query=${Uri.encode(searchText)}&page=1&include_adult=false"
                }
            }
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
            // A fresh client per call; the timeouts match the title loader: 5 seconds per phase,
            // 10 seconds overall.
            val request: Request = Request.Builder().url("\n" + url).get().build()
            val response: Response = okHttpClient.newCall(request).execute()
            // A null body becomes an exception, so the caller gets an empty list.
            val result = response.body?.string() ?: throw NullPointerException()
            val jsonObject = JSONObject(result)
            val movies = jsonObject.getJSONArray("results")
            if (movies.length() > 0) {
                var i = 0
                val last = movies.length()
                while (i < last) {
                    val video = movies.getJSONObject(i)
                    if (video != null) {
                        // get throws if "poster_path" is absent, stopping the loop; a JSON null
                        // arrives as the text "null".
                        var poster: String? = video["poster_path"].toString()
                        // Both the "null" text and an empty path mean no poster, leaving videoUri
                        // null.
                        if (poster == "null" || poster.isNullOrEmpty()) {
                            poster = null
                        } else {
                            // Prefixes the stored path with the image host's original-size base.
                            poster = "https://image.tmdb.org/t/p/original/$poster"
                        }
                        // A JSON null id becomes "null", which Long.valueOf rejects, ending the
                        // loop with the models added so far.
                        val id = video["id"]?.toString()
                        // Like the id, a JSON null title or release_date is stored as the text
                        // "null".
                        val title = video["title"]?.toString()
                        val release_date = video["release_date"]?.toString()
                        val model = VideoModel()
                        if (id != null) {
                            model!!.videoId = java.lang.Long.valueOf(id)
                        }
                        model!!.videoTitle = title
                        // Fixed values: every remote entry gets the same duration text and empty
                        // strings for URL, resolution, destination and size.
                        model.videoDuration = "stream"
                        model.dateTaken = release_date
                        model.videoUri = poster
                        model.videoUrl = ""
                        model.resolution = ""
                        model.destination = ""
                        model.size = ""
                        videoArrayList.add(model)
                    }
                    i++
                }
            }
            videoArrayList
        } catch (ex: Exception) {
            Log.e(
                "TrendingFragment",
                "Exception: getLatestMovies(), " + ex.message.toString()
            )
            videoArrayList
        }
    }
}
