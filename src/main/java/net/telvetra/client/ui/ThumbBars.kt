package net.telvetra.client.ui

import android.graphics.Bitmap

// Bar pieces shared by the reload jobs; each thumb refresh uses whatever has loaded so far.
internal class ThumbBars {
    /**
     * Each piece stays null until its own reload job stores it, and refreshes pass that null
     * along.
     */
    var barLeft: Bitmap? = null
    var barMid: Bitmap? = null
    var barRight: Bitmap? = null
}
