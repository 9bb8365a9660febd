/*
 * Appends one path to a string-set preference that lists game folders, choosing the recursive list
 * or the plain one.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds a picked folder (a path or tree URI) to the game directories that a game list scan walks;
 * recursive folders are also searched below.
 */
public final class GameDirectories {
  public static void add(Context context, String path, boolean recursive) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String key = recursive ? "GameList/RecursivePaths" : "GameList/Paths";
    // The stored set is copied before the add, and a path already listed is not added twice;
    // commit writes before returning.
    Set<String> paths = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    paths.add(path);
    prefs.edit().putStringSet(key, paths).commit();
  }
}
