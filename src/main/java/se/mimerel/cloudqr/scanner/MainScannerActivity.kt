/*
 * Hosts the app's bottom-bar tabs and puts the matching fragment into the main container. The tab
 * listener and the first call in onCreate both go through showFragmentForTab, which builds a fresh
 * fragment for the scanner or about tab and replaces whatever the container holds.
 */
package se.mimerel.cloudqr.scanner

import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.roughike.bottombar.BottomBar
import com.roughike.bottombar.OnTabSelectListener
import se.mimerel.cloudqr.AboutFragment
import se.mimerel.cloudqr.ScannerFragment

class MainScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val bottomBar = findViewById<BottomBar>(se.mimerel.cloudqr.R.id.bottomBar)
        bottomBar.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelected(@IdRes id: Int) {
                Log.i(packageName, "Tab ${id}")
                showFragmentForTab(id)
            }
        })
        // Opens on the scanner tab each time onCreate runs, including when the activity is
        // recreated.
        showFragmentForTab(R.id.action_scanner)
    }

    /**
     * An id other than the scanner or about tab returns early, leaving the current fragment in
     * place.
     */
    fun showFragmentForTab(@IdRes id: Int) {
        val fragment: Fragment =
            when(id) {
                R.id.action_scanner -> ScannerFragment.newInstance()
                R.id.action_about -> AboutFragment.newInstance()
                else -> return
            }
        // Every tab selection creates a new fragment instance, so the replaced fragment's state is
        // not carried over.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }


}
