package app.dashboard.viewer;

import app.dashboard.model.NavSection;

/**
 * Case numbers for a switch over NavSection; every entry below is 1 to 8 with no repeats.
 */
public final class NavSectionIndexSwitchMap {
	public static final int[] $SwitchMap$app$dashboard$model$NavSection = new int[NavSection.values().length];

	static {
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Screens.ordinal()] = 1;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Contents.ordinal()] = 2;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Plugins.ordinal()] = 3;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Playlists.ordinal()] = 4;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Schedules.ordinal()] = 5;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Storage.ordinal()] = 6;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Channels.ordinal()] = 7;
		$SwitchMap$app$dashboard$model$NavSection[NavSection.Users.ordinal()] = 8;
	}

}
