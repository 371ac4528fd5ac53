// Stand-in for the BottomBar library's OnTabSelectListener (not served by any registry): only the members this app calls.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
