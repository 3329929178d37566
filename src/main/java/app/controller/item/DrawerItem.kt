package app.controller.item

/**
 * Plain holder with mutable fields; iconRes holds a resource id, count the number shown beside the title (-1 for none).
 */
class DrawerItem(var id : Int, var title : String, var iconRes : Int, var count : Int)
