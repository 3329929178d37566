package app.controller.item

/**
 * Plain holder with mutable fields; iconRes and colorRes hold resource ids.
 */
class MenuItem2(var id : Int, var title : String, var iconRes : Int, var colorRes : Int)
