/*
 * Shows the trending screen, a two-column grid of movies with four category tabs and a search
 * panel. onViewCreated wires the search controls, tab listeners and grid, starts the first load
 * through getAllMovies and loads autocomplete titles in lifecycleScope. Loads run in coroutines
 * parented by the shared mainActivityJob, which the tab listeners replace and which onStop and
 * onDestroy cancel. Results are stored in allvideos, and updateMoviewView must then run on the
 * main thread to show the grid or the no-videos text. Submitting a search hides the keyboard and
 * panel, stores the query in searchtext and reloads.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui.trending

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.adapter.VideosAdapter
import com.velsarix.musicplayer.allformat.videoplayer.model.VideoModel
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import java.util.Locale
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val apikey = "YOUR_TMDB_API_KEY"

class TrendingFragment : Fragment() {

    /**
     * Holds the query most recently submitted through hideSearch. It stays empty until the first
     * search and is set just before getAllMovies runs.
     */
    var searchtext = ""
    /**
     * Starts as an adapter over an empty list. loadDataAD replaces it with one built over
     * allvideos each time results are shown.
     */
    var videoAdapter: VideosAdapter = VideosAdapter(emptyList(), true, null)
    /**
     * Parent of the current load coroutine, so cancelling it stops that load. getAllMovies and the
     * tab listeners swap in a new Job, and onStart reloads when it finds the job cancelled.
     */
    var mainActivityJob: CompletableJob = Job()

    private lateinit var sharedPrefUtils: SharedPrefUtils

    /**
     * Must be assigned by a loader before updateMoviewView reads it, or Kotlin throws
     * UninitializedPropertyAccessException. loadDataAD checks isInitialized for this reason.
     */
    lateinit var allvideos: ArrayList<VideoModel>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        return inflater.inflate(R.layout.trending_fragment, container, false)
    }

    /**
     * Closes the search panel by hiding the soft keyboard, clearing focus on the search box and
     * setting lytSearchContent to GONE. A non-null searchText, even an empty one, is stored and
     * starts a fresh load; null only closes the panel.
     */
    fun hideSearch(searchText: String?) {
        val imm: InputMethodManager =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie)
            .clearFocus()
        requireView().findViewById<ConstraintLayout>(R.id.lytSearchContent).visibility =
            View.GONE
        if (searchText != null) {
            searchtext = searchText
            getAllMovies()
        }

    }

    /**
     * Wires every control after inflation, then starts the initial movie load and the autocomplete
     * title load. sharedPrefUtils is created last, after both loads are launched.
     */
    @SuppressLint("CheckResult", "ClickableViewAccessibility")


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any exception thrown while wiring is caught and dropped, so the steps after the failing
        // one do not run.
        try {
            requireView().findViewById<TextView>(R.id.txtNovideos).visibility =
                View.GONE

            // This single handler instance is shared by all four tab listeners.
            val handler = ErrorDialogExceptionHandler(CoroutineExceptionHandler, this)

            requireView().findViewById<ImageView>(R.id.btnSearchMovie).setOnClickListener(SearchToggleClickListener(this))

            // The back button inside the panel hides the keyboard and the panel but does not
            // submit the text or reload, unlike hideSearch.
            requireView().findViewById<ConstraintLayout>(R.id.btnBackMovieSearch).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            val imm: InputMethodManager =
                                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                            requireView().findViewById<ConstraintLayout>(R.id.lytSearchContent).visibility =
                                View.GONE
                        }
                    })

            // Back hides the panel and returns false, so the key event is still passed on. Enter
            // submits only on ACTION_UP and consumes that event, so one press searches once rather
            // than on both down and up.
            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).setOnKeyListener(object : View.OnKeyListener{
                        override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                requireView().findViewById<ConstraintLayout>(R.id.lytSearchContent).visibility =
                                    View.GONE
                            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (event.action == KeyEvent.ACTION_UP) {
                                    val searchText =
                                        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).text.toString()
                                    hideSearch(searchText)
                                    return true
                                }
                            }
                            return false
                        }
                    })

            // The IME Done action submits the current text the same way the Enter key does.
            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).setOnEditorActionListener(object : TextView.OnEditorActionListener{
                        override fun onEditorAction(textview: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                val searchText =
                                    requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).text.toString()
                                hideSearch(searchText)
                                return true
                            }
                            return false
                        }
                    })

            // Opens Util().viewApp with the hosting activity; nothing happens when the fragment is
            // detached and activity is null.
            requireView().findViewById<ImageView>(R.id.imageView9).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            activity?.let { Util().viewApp(it) }
                        }
                    })

            requireView().findViewById<ImageView>(R.id.btnBackTrending).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            activity?.onBackPressed()
                        }
                    })

            // Each tab gets its own listener, all sharing the error-dialog handler created above.
            requireView().findViewById<TextView>(R.id.btnPopular).setOnClickListener(PopularTabClickListener(this, handler))
            requireView().findViewById<TextView>(R.id.btnUpcoming).setOnClickListener(UpcomingTabClickListener(this, handler))
            requireView().findViewById<TextView>(R.id.btnNowPlaying).setOnClickListener(NowPlayingTabClickListener(this, handler))
            requireView().findViewById<TextView>(R.id.btnTopRated).setOnClickListener(TopRatedTabClickListener(this, handler))

            // The progress bar stays visible until updateMoviewView hides it when results arrive.
            requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility =
                View.VISIBLE

            // Sets a two-column grid up front; updateMoviewView and loadDataAD set a new
            // two-column manager again on every load.
            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.layoutManager =
                GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.rvMovies)?.context, 2)
            requireView().findViewById<RecyclerView>(R.id.rvMovies)!!.itemAnimator =
                DefaultItemAnimator()
            // Choosing a suggestion writes it into the search box and submits it immediately, the
            // same as Enter or Done.
            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>, itemView: View?, position: Int,
                        id: Long
                    ) {
                        val selectedValue = parent.getItemAtPosition(position).toString()
                        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).setText(
                            selectedValue
                        )
                        val searchText =
                            requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearchMovie).text.toString()
                        hideSearch(searchText)
                    }
                }

            getAllMovies()

            // lifecycleScope is cancelled when the fragment is destroyed. The title load is
            // skipped if the fragment has no context at this point.
            lifecycleScope.launch {
                context?.let {
                    loadAutoCompleteTitles(this@TrendingFragment)
                }


            }
            sharedPrefUtils = SharedPrefUtils(requireActivity())
        } catch (e: Exception) {
        }
    }











       /**
        * Launches AllMoviesLoader on Dispatchers.IO under a freshly created mainActivityJob, with
        * failures sent to GetAllMoviesExceptionHandler. It is called on setup, after a submitted
        * search and from onStart.
        */
       private fun getAllMovies() {

        val handler = GetAllMoviesExceptionHandler(CoroutineExceptionHandler, this)
        // A fresh job so the load can be restarted after onStop cancelled the previous one
        mainActivityJob = Job()
        CoroutineScope(mainActivityJob + Dispatchers.IO).launch(handler) {

            // The loader is constructed and then called at once through its invoke operator.
            AllMoviesLoader(this@TrendingFragment)()

        }
    }

    /**
     * Touches views, so it must run on the main thread, and requireView throws if the view has
     * been destroyed. It hides the progress bar, then shows either the grid or txtNovideos
     * depending on whether allvideos is empty.
     */
    internal fun updateMoviewView() {
        requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility =
            View.INVISIBLE
        if (allvideos.size > 0) {
            requireView().findViewById<RecyclerView>(R.id.rvMovies).visibility =
                View.VISIBLE

            // loadDataAD, called at the end of this branch, builds another adapter over the same
            // list and attaches it in place of this local one.
            val videoAdapter =
                VideosAdapter(allvideos, true, allvideos)
            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.adapter = videoAdapter
            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.layoutManager =
                GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.rvMovies)?.context, 2)

            loadDataAD()
        } else {
            requireView().findViewById<TextView>(R.id.txtNovideos).visibility =
                View.VISIBLE
        }
    }


    /**
     * LatestMoviesLoader fetches the list for type (5 searches TMDB for searchText); type 1 then
     * filters it by searchText. Spaces and dots are removed from the query, and dots and
     * hyphens from each name. Both are lowercased and compared as a substring: the query "my
     * movie" becomes "mymovie" and matches "My.Movie-2".
     */
    internal suspend fun getLatestMovies(type:  Int = 1, searchText: String? = null) =
        withContext(Dispatchers.IO) {

            // Only type 1 gets a client-side filter; for other types finalSearchText stays null
            // and the loader's list is returned unchanged.
            var finalSearchText: String? = null
            if (type == 1) {
                finalSearchText = searchText?.replace(" ", "")?.replace(".", "")?.trim()
            }

            // A null searchText reaches the loader as an empty string.
            var allvideos = LatestMoviesLoader(type, searchText ?: "")()


            if (finalSearchText != null) {
                // A query that is blank after stripping skips filtering, so the full list is
                // returned.
                if (finalSearchText.trim() != "") {


                    val matchingVideos = ArrayList<VideoModel>()


                    for (i in 0 until allvideos.size) {
                        // videoTitle!! throws if any fetched item has no title, and the exception
                        // propagates out of the coroutine.
                        if (allvideos[i].videoTitle!!.replace(".", "").replace("-", "")
                                .lowercase(Locale.getDefault()).contains(
                                    finalSearchText.lowercase(Locale.getDefault())
                                )
                        ) {
                            matchingVideos.add(allvideos[i])
                        }
                    }

                    allvideos = matchingVideos
                }
            }

            return@withContext allvideos
        }

    /**
     * Runs LatestMovieTitlesLoader on Dispatchers.IO and returns its result as is.
     */
    internal suspend fun getLatestMoviesTitles(type: Int = 1) =
        withContext(Dispatchers.IO) {

            val allvideos = LatestMovieTitlesLoader()()




            return@withContext allvideos
        }

    /**
     * On the first start the job is new and not cancelled, so only the load from onViewCreated
     * runs. After onStop has cancelled the job, returning to the screen starts a new load.
     */
    override fun onStart() {
        super.onStart()
        if (mainActivityJob.isCancelled) {
            getAllMovies()
        }
    }

    /**
     * Cancelling here stops an in-flight load, so its result is never delivered while the fragment
     * is stopped.
     */
    override fun onStop() {
        super.onStop()
        mainActivityJob.cancel()
    }

    override fun onDestroy() {
        mainActivityJob.cancel()
        super.onDestroy()
    }


    /**
     * Returns without doing anything if no load has filled allvideos yet. Otherwise it stores a
     * new adapter in the videoAdapter field, reattaches it with a two-column grid and passes the
     * same list to notifyNewItem.
     */
    private fun loadDataAD() {
        if (this::allvideos.isInitialized) {
            videoAdapter = VideosAdapter(allvideos, true, allvideos)

            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.setHasFixedSize(true)

            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.adapter = videoAdapter

            requireView().findViewById<RecyclerView>(R.id.rvMovies)?.layoutManager =
                GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.rvMovies)?.context, 2)

            videoAdapter.notifyNewItem(allvideos)
        }
    }


}
