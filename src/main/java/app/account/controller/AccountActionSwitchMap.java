package app.account.controller;

import app.ui.base.AccountUserAction;

/**
 * Maps AccountUserAction ordinals to switch case numbers; unlisted values stay 0 and go to default.
 */
public final class AccountActionSwitchMap {
	/**
	 * Sized from values() so new enum constants do not overflow the index.
	 */
	public static final int[] $SwitchMap$app$ui$base$AccountUserAction = new int[AccountUserAction.values().length];

	static {
		$SwitchMap$app$ui$base$AccountUserAction[AccountUserAction.AccountUserEdit.ordinal()] = 1;
		$SwitchMap$app$ui$base$AccountUserAction[AccountUserAction.AccountUserReinvite.ordinal()] = 2;
		$SwitchMap$app$ui$base$AccountUserAction[AccountUserAction.AccountUserDelete.ordinal()] = 3;
	}

}
