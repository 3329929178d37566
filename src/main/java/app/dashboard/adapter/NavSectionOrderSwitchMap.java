package app.dashboard.adapter;

import app.dashboard.model.NavSection;

/**
 * Two separate switch tables over NavSection, each numbering its own cases from 1.
 */
public final class NavSectionOrderSwitchMap {
	public static final int[] $SwitchMap$app$dashboard$model$NavSection = new int[NavSection.values().length];
	public static final int[] $SwitchMap$app$dashboard$model$NavSection$2;

	static {
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Screens.ordinal()] = 1;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Plugins.ordinal()] = 2;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Schedules.ordinal()] = 3;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Playlists.ordinal()] = 4;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Users.ordinal()] = 5;
		// Created in the static block, after the first table, because the field is final without
		// an initializer.
		$SwitchMap$app$dashboard$model$NavSection$2 = new int[NavSection.values().length];
		// Covers Storage, Contents and Channels, which the first table leaves at 0.
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Storage.ordinal()] = 1;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Contents.ordinal()] = 2;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Screens.ordinal()] = 3;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Plugins.ordinal()] = 4;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Schedules.ordinal()] = 5;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Playlists.ordinal()] = 6;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Channels.ordinal()] = 7;
		$SwitchMap$app$dashboard$model$NavSection$2[NavSection.Users.ordinal()] = 8;
	}
}
