/*
 * Shows an about page by inflating a layout and loading a URL from string resources, read through
 * AppHolder, into its WebView with JavaScript and DOM storage turned on. The other lifecycle
 * overrides only call the superclass.
 */
package se.mimerel.cloudqr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import se.mimerel.cloudqr.services.AppHolder

class AboutFragment : Fragment() {
    private var webview: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The inflater is nullable here, so with no inflater the view is null, no web view is set
        // up, and null is returned.
        val view = inflater?.inflate(R.layout.fragment_about, container, false)
        webview = view?.findViewById(R.id.webView)
        if (webview != null){
            webview!!.settings.domStorageEnabled = true
            webview!!.settings.javaScriptEnabled = true
            // The page loads only if the layout has a view with id webView; otherwise the layout
            // shows without page content.
            webview!!.loadUrl(AppHolder.getString(R.string.about_url))
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        /**
         * No arguments are passed through a Bundle, so the fragment needs no setup state.
         */
        fun newInstance() = AboutFragment()
    }
}
