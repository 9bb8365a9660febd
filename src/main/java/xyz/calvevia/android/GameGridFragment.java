/*
 * Game list fragment fixed in grid mode through the shared constructor's grid flag.
 */
package xyz.calvevia.android;

/**
 * The game list drawn as a grid of covers; games without a cover file get a generated one.
 */
public class GameGridFragment extends GameListFragment {
    public GameGridFragment(MainActivity mainActivity) {
        super(mainActivity, true);
    }
}
