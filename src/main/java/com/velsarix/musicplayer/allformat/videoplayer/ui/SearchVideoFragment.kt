/*
 * Shows a search field whose suggestions are the titles of the device's external video media,
 * queried through the DirectedExecutor once the view exists. Each way of finishing a search starts
 * HomeActivity with the field's text in the "searchtext" extra: picking a suggestion, releasing
 * Enter, or the IME Done action. The back view and the hardware Back key start HomeActivity with
 * no extra. Every listener looks the field up again by id through requireView(), so each relies on
 * the fragment's view still existing when it runs.
 */
package com.velsarix.musicplayer.allformat.videoplayer.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.velsarix.musicplayer.allformat.videoplayer.HomeActivity
import com.velsarix.musicplayer.allformat.videoplayer.R
import com.velsarix.musicplayer.allformat.videoplayer.utils.DirectedExecutor
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util
import java.util.ArrayList
import java.util.concurrent.Executor

class SearchVideoFragment : Fragment() {

    override fun onStop() {
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_search_video, container, false)
    }

    /**
     * getVideos runs through this executor. DirectedExecutor decides which thread runs the task
     * and the callback.
     */
    private val executor: Executor = DirectedExecutor()

    /**
     * The callback gets the list from getVideos at most once. If loading throws, it is not called
     * at all.
     */
    private fun videosRequest(callback: (ArrayList<String>?) -> Unit) {
        executor.execute {
            // Failures while loading are ignored and the callback is skipped
            try {
                val list = getVideos()
                callback(list)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns titles in the provider's default order, because the sort order is null. Duplicate
     * titles are kept. A null cursor or an empty result gives an empty list.
     */
    private fun getVideos(): ArrayList<String> {
        val list: ArrayList<String> = arrayListOf()
        val resolver = requireActivity().contentResolver
        val cursor = resolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media.TITLE),
            null,
            null,
            null
        )
        // moveToFirst is false for an empty cursor, so the loop is skipped. The do-while reads the
        // first row before moving to the next one.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // TITLE is the only projected column, so it is the index looked up here.
                val title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))

                list.add(title)
            } while (cursor.moveToNext())
        }
        // The safe call also covers the case where the query returned null.
        cursor?.close()

        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imm: InputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch), InputMethodManager.SHOW_IMPLICIT)

        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val selected = parent.getItemAtPosition(position).toString()
                // The chosen suggestion is written into the field first. The text read back on the
                // next line is then exactly that suggestion.
                requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
                    .setText(selected)
                val text =
                    requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch).getText()

                val intent = Intent(getContext(), HomeActivity::class.java)
                // text is the field's Editable, passed as a CharSequence extra.
                intent.putExtra("searchtext", text)
                getContext()?.startActivity(intent)
            }

        // This returns to HomeActivity without a "searchtext" extra.
        requireView().findViewById<ConstraintLayout>(R.id.btnBackVideo).setOnClickListener {
            val intent = Intent(getContext(), HomeActivity::class.java)
            getContext()?.startActivity(intent)
        }

        // The hint is cleared while the field has focus and restored when focus leaves.
        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
            .setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
                        .setHint("")
                } else {
                    requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
                        .setHint(" Search video here ..")
                }
            }

        // The null check only matters if the callback is ever given null. As called from
        // videosRequest, it always gets getVideos' list.
        videosRequest { list ->
            if (list != null) {
                Util().autoComplete(
                    requireContext(),
                    requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch),
                    list
                )
            }
        }

        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
            .setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {

                    // BACK arrives as both ACTION_DOWN and ACTION_UP; both are consumed, so the
                    // default back handling does not run too, and only UP starts HomeActivity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            val intent = Intent(getContext(), HomeActivity::class.java)
                            getContext()?.startActivity(intent)
                        }
                        return true
                    }
                    // Only ACTION_UP of Enter is consumed. ACTION_DOWN falls through to return
                    // false, so the field's default Enter handling still sees it.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            val text =
                                requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
                                    .getText()
                            val intent = Intent(getContext(), HomeActivity::class.java)
                            intent.putExtra("searchtext", text)
                            getContext()?.startActivity(intent)
                            return true
                        }
                    }
                    return false
                }
            })

        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
            .setOnEditorActionListener { v, actionId, event ->
                var handled = false

                // Only IME_ACTION_DONE starts the search. Any other action returns false and is
                // left to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val text =
                        requireView().findViewById<AutoCompleteTextView>(R.id.editTextSearch)
                            .getText()

                    val intent = Intent(getContext(), HomeActivity::class.java)
                    intent.putExtra("searchtext", text)
                    getContext()?.startActivity(intent)
                    handled = true
                }
                handled
            }

    }

}
