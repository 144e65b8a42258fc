/*
 * Stand-in for pl.droidsonroids.gif's android-gif-drawable (see GifDrawable): only the member the
 * app calls, under the library's name.
 */
package pl.droidsonroids.gif;

/**
 * Told by GifDrawable each time a loop of the animation has ended.
 */
public interface AnimationListener {

    /**
     * @param loopNumber 0-based number of the loop that has just ended
     */
    void onAnimationCompleted(int loopNumber);
}
