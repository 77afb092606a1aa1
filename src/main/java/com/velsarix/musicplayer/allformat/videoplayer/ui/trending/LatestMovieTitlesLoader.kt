/*
 * Fetches the first page of TMDB's popularity-sorted discover list and returns only the movie
 * titles. Each call builds its own OkHttp client, runs the request synchronously, parses the JSON
 * "results" array and collects every entry's "title" as a string. An Exception at any step is
 * logged and the titles gathered so far are returned instead.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import android.util.Log

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LatestMovieTitlesLoader() {


    operator fun invoke(): ArrayList<String> {
        val videoArrayList = ArrayList<String>()
        return try {
            val url = "${TmdbApi.baseUrl}/discover/movie?api_key=YOUR_TMDB_API_KEY&language=en-US&sort_by=popularity.desc&include_adult=false&include_video=true&page=1"
            // Connect, write and read each get 5 seconds, with 10 seconds for the whole call.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
            val request: Request = Request.Builder().url("\n" + url).get().build()
            // execute() blocks the calling thread until the response arrives or a timeout fires.
            val response: Response = okHttpClient.newCall(request).execute()
            // A missing body is turned into an exception so the catch returns an empty list.
            val result = response.body?.string() ?: throw NullPointerException()
            val jsonObject = JSONObject(result)
            val movies = jsonObject.getJSONArray("results")

            if(movies != null && movies.length()>0){
                var i = 0
                val last = movies.length()
                while (i < last) {
                    val video = movies.getJSONObject(i)
                    if (video != null) {
                        // JSONObject's get throws when "title" is absent, which ends the loop
                        // through the catch with a partial list.
                        val title = video["title"]
                        if (title != null) {
                            // A JSON null title is JSONObject.NULL, whose toString adds the text
                            // "null" to the list.
                            videoArrayList.add(title.toString())
                        }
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
            // Holds every title added before the failure, or nothing if the request itself failed.
            videoArrayList
        }
    }
}
