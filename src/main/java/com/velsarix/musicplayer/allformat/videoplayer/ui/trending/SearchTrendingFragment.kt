/*
 * A movie search screen. The back button and the BACK key return to the movies destination, while
 * Enter or Done hands the typed text to a TrendingFragment's hideSearch. When the view is created,
 * a coroutine tied to the view's lifecycle fetches movie titles in the background and attaches
 * them to the search field as autocomplete suggestions through Util().autoComplete.
 * getLatestMovies picks a TMDB endpoint by tab number, runs a blocking OkHttp call and collects
 * each entry's title from the "results" array. Any exception is logged, and the titles gathered up
 * to that point are returned.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import com.velsarix.musicplayer.allformat.videoplayer.utils.TmdbApi
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class SearchTrendingFragment : Fragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.btnBackMovieSearch).setOnClickListener {
            Navigation.findNavController(view).navigate(R.id.navigation_movies)
        }

        // This fragment must be a child of TrendingFragment, because the Enter branch casts
        // parentFragment and the cast throws otherwise.
        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).setOnKeyListener { v, keyCode, event ->
            // BACK arrives as both ACTION_DOWN and ACTION_UP; both are consumed and only UP
            // navigates, so the movies tab is opened once.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    Navigation.findNavController(view).navigate(R.id.navigation_movies)
                }
                return@setOnKeyListener true
            } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                val searchText = requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).text.toString()

                (parentFragment as TrendingFragment).hideSearch(searchText)
                return@setOnKeyListener true
            }
            // Returning false leaves every other key to the text field, so ordinary typing still
            // works.
            false
        }

        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie)
            .setOnEditorActionListener { v, actionId, event ->
                when (actionId) {
                    // Done from the soft keyboard looks up TrendingFragment in the activity's
                    // fragment manager rather than the parent. If nothing is registered under that
                    // id, the text is dropped, but the action is still consumed.
                    EditorInfo.IME_ACTION_DONE -> {
                        val searchText = requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).text.toString()

                        if (activity?.supportFragmentManager?.findFragmentById(R.id.navigation_movies) != null) {
                            (activity?.supportFragmentManager?.findFragmentById(R.id.navigation_movies) as TrendingFragment).hideSearch(
                                searchText
                            )
                        }

                        true
                    }
                    else -> false
                }
            }

        // The coroutine runs in the view lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // The default tabPosition of 1 selects the popularity-sorted discover list.
            val latestMovies = getLatestMovies()


            withContext(Dispatchers.Main) {
                // The load ends with the view, so the suggestions are attached only to a view that
                // still exists; a detached fragment gets none either.
                context?.let {
                    Util().autoComplete(
                        it,
                        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie),
                        latestMovies
                    )
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_trending, container, false)
    }

    /**
     * The work is switched to the IO dispatcher so the blocking execute call stays off the main
     * thread. The result is never null, only possibly empty.
     */
    suspend fun getLatestMovies(tabPosition: Int = 1): ArrayList<String> = withContext(Dispatchers.IO) {
        val allMovieArray = arrayListOf<String>()
        try {

            // Tab numbers map as follows: 1 is discover by popularity, 2 is upcoming, 3 is now
            // playing and 4 is top rated. Each request asks for page 1 only.
            val url = when (tabPosition) {
                1 -> {
                    "${TmdbApi.baseUrl}/discover/movie?api_key=YOUR_TMDB_API_KEY&language=en-US&sort_by=popularity.desc&include_adult=false&include_video=true&page=1"
                }
                2 -> {
                    "${TmdbApi.baseUrl}/movie/upcoming?api_key=YOUR_TMDB_API_KEY&language=en-US&page=1"
                }
                3 -> {
                    "${TmdbApi.baseUrl}/movie/now_playing?api_key=YOUR_TMDB_API_KEY&language=en-US&page=1"
                }
                4 -> {
                    "${TmdbApi.baseUrl}/movie/top_rated?api_key=YOUR_TMDB_API_KEY&language=en-US&page=1"
                }
                else -> ""
            }

            val request = Request.Builder()
                .url("\n" + url)
                .get()
                .build()

            val client = OkHttpClient()
            val call = client.newCall(request)
            // A missing body throws, and the catch below turns that into an empty list.
            val responseData = call.execute().body?.string() ?: throw NullPointerException()
            // getJSONArray throws if "results" is absent, which also ends in the catch with no
            // titles.
            val results: JSONArray? = JSONObject(responseData).getJSONArray("results")
            if (results != null && results.length() > 0) {
                for (position in 0 until results.length()) {
                    var movie: JSONObject? = null
                    movie = results.getJSONObject(position)

                    if (movie == null) continue

                    // get throws when "title" is missing, which stops the whole loop. For example,
                    // if the third entry has no title, only the first two titles are returned.
                    val title = movie.get("title")
                    if (title != null) {
                        allMovieArray.add(
                            title.toString()
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("TrendingFragment", "Exception: getLatestMovies(), ${e.message}")
        }
        allMovieArray
    }


}
