package app.account.controller;

import app.ui.base.AccountUserAction;

/**
 * Maps AccountAction ordinals to switch case numbers; unlisted values stay 0 and go to default.
 */
public final class AccountActionSwitchMap {
	/**
	 * Sized from values() so new enum constants do not overflow the index.
	 */
	public static final int[] $SwitchMap$app$model$AccountAction = new int[AccountUserAction.values().length];

	static {
		$SwitchMap$app$model$AccountAction[AccountUserAction.AccountUserEdit.ordinal()] = 1;
		$SwitchMap$app$model$AccountAction[AccountUserAction.AccountUserReinvite.ordinal()] = 2;
		$SwitchMap$app$model$AccountAction[AccountUserAction.AccountUserDelete.ordinal()] = 3;
	}

}
