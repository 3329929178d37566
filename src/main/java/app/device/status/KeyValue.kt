/*
 * Pairs a display title with a value of any type, both fixed when constructed.
 */
package app.device.status

class KeyValue(val title: String, val value: Any)
