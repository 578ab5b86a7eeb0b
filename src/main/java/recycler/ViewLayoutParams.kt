/*
 * Plain ViewGroup layout params built from a width and a height.
 */
package recycler

import android.view.ViewGroup

class ViewLayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height)
