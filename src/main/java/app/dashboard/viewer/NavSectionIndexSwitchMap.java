/*
 * Gives each of eight ItemCategory values its own switch case number through a table indexed by
 * ordinal, filled once when the class loads.
 */
package app.dashboard.viewer;

import app.dashboard.stats.ItemCategory;

/**
 * Case numbers for a switch over ItemCategory; every entry below is 1 to 8 with no repeats.
 */
public final class NavSectionIndexSwitchMap {
	/**
	 * Sized from ItemCategory.values(), so any category not assigned below reads 0 and reaches the
	 * default branch.
	 */
	public static final int[] $SwitchMap$app$dashboard$model$NavSection = new int[ItemCategory.values().length];

	static {
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Screens.ordinal()] = 1;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Contents.ordinal()] = 2;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Plugins.ordinal()] = 3;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Playlists.ordinal()] = 4;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Schedules.ordinal()] = 5;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Storage.ordinal()] = 6;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Channels.ordinal()] = 7;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Users.ordinal()] = 8;
	}

}
