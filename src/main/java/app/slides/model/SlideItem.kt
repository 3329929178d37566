/*
 * Holds a slide's position, title and description from the constructor; fragment stays null until
 * assigned.
 */
package app.slides.model

import androidx.fragment.app.Fragment

class SlideItem {
    var position: Int = 0
    var title: String? = null
    var desc: String? = null

    var fragment: Fragment? = null

    constructor(position: Int, title: String, desc: String) {
        this.position = position
        this.title = title
        this.desc = desc
    }
}
