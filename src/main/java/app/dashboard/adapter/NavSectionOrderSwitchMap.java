/*
 * Holds two lookup tables that turn an ItemCategory ordinal into a small case number, so switch
 * statements can branch on categories through an int table. Each table is sized from
 * ItemCategory.values() and filled once when the class loads. Any category not assigned keeps
 * Java's default 0, which falls to the switch's default branch.
 */
package app.dashboard.adapter;

import app.dashboard.stats.ItemCategory;

/**
 * Two separate switch tables over ItemCategory, each numbering its own cases from 1.
 */
public final class NavSectionOrderSwitchMap {
	/**
	 * Covers five categories only, so Storage, Contents and Channels read 0 here. Numbers differ
	 * between the two tables: Schedules is 3 in this one and 5 in the second.
	 */
	public static final int[] $SwitchMap$app$dashboard$model$NavSection = new int[ItemCategory.values().length];
	public static final int[] $SwitchMap$app$dashboard$model$NavSection$2;

	static {
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Screens.ordinal()] = 1;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Plugins.ordinal()] = 2;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Schedules.ordinal()] = 3;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Playlists.ordinal()] = 4;
		$SwitchMap$app$dashboard$model$NavSection[ItemCategory.Users.ordinal()] = 5;
		$SwitchMap$app$dashboard$model$NavSection$2 = new int[ItemCategory.values().length];
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Storage.ordinal()] = 1;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Contents.ordinal()] = 2;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Screens.ordinal()] = 3;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Plugins.ordinal()] = 4;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Schedules.ordinal()] = 5;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Playlists.ordinal()] = 6;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Channels.ordinal()] = 7;
		$SwitchMap$app$dashboard$model$NavSection$2[ItemCategory.Users.ordinal()] = 8;
	}
}
