/*
 * Pairs an AccountUserAction with a title string.
 */
package app.ui.base

class ContentMenuItem(val id: AccountUserAction, val title: String)
