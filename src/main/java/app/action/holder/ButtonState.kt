/*
 * Holds a button together with a mutable enabled flag.
 */
package app.action.holder

import android.widget.Button

class ButtonState(val button: Button, var enabled: Boolean)
