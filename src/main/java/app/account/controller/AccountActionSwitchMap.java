package app.account.controller;

import app.model.AccountAction;

/**
 * Maps AccountAction ordinals to switch case numbers; unlisted values stay 0 and go to default.
 */
public final class AccountActionSwitchMap {
	/**
	 * Sized from values() so new enum constants do not overflow the index.
	 */
	public static final int[] $SwitchMap$app$model$AccountAction = new int[AccountAction.values().length];

	static {
		$SwitchMap$app$model$AccountAction[AccountAction.AccountUserEdit.ordinal()] = 1;
		$SwitchMap$app$model$AccountAction[AccountAction.AccountUserReinvite.ordinal()] = 2;
		$SwitchMap$app$model$AccountAction[AccountAction.AccountUserDelete.ordinal()] = 3;
	}

}
