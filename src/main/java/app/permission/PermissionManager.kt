package app.permission

import android.content.Context

/**
 * The current account's permissions, each "module:action" ("module:*" grants a whole module).
 */
object PermissionManager {
    private val granted = mutableSetOf<String>()

    val checker: PermissionManager
        get() = this

    fun load(context: Context, permissions: List<String>?) {
        // The grants are cleared first so that one account's permissions never carry over to the
        // next. Null leaves none granted.
        granted.clear()
        permissions?.let { granted.addAll(it) }
    }

    fun isAllowed(context: Context, module: String, action: String): Boolean {
        // This matches an exact grant or the module's wildcard, e.g. "screens:edit" or
        // "screens:*".
        return granted.contains("$module:$action") || granted.contains("$module:*")
    }

    /** True when any action of the module is granted. */
    fun requirePermission(context: Context, module: String): Boolean {
        // The colon keeps a module "screen" from matching grants of "screens".
        return granted.any { it.startsWith("$module:") }
    }

    fun isScreenAllowed(context: Context, action: String): Boolean = isAllowed(context, "screens", action)

    fun isActionAllowed(context: Context, action: String): Boolean = isAllowed(context, "actions", action)
}
