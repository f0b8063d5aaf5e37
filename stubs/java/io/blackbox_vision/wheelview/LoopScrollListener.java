// Stand-in for the material-wheel-view library (io.blackbox_vision.wheelview), which no registry
// here serves.
package io.blackbox_vision.wheelview;

/**
 * Told the index of the selected item each time a wheel comes to rest after the user scrolled it.
 */
public interface LoopScrollListener {

    void onItemSelected(int position);
}
