package cloud.calderio.manager.android.controls

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.TextView
import app.util.DeviceInfo
import cloud.calderio.manager.android.R
import java.util.Timer
import kotlin.math.abs

/**
 * Animates a number toward a target in 100 timer ticks, posting each tick to the handler's thread.
 */
class CountingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextView(context, attrs) {
    private var timer: Timer? = null

    private var targetValue = 0.0
    private var displayedValue = 0.0

    private var interval = 0.01
    private var increment = 1.0
    var asByte = false

    //suffix
    var textSuffix = ""

    /**
     * Created without a looper argument, so it binds to the constructing thread's looper.
     */
    private var handler: Handler? = Handler()

    fun animateTo(targetCount: Double, animateSeconds: Double = 2.0) {
        startCounting(targetCount, animateSeconds)
    }

    fun advance() {
        //move the displayed value one step toward the target
        val nextValue = displayedValue + increment
        // Overshoot in either direction snaps to the target and stops the timer; a zero step takes
        // the second branch, so it also ends on the next tick.
        if (increment > 0 && nextValue > targetValue || increment <= 0 && nextValue < targetValue) {
            timer?.cancel()

            displayedValue = targetValue
        }
        else {
            displayedValue = nextValue
        }
        // Each step re-renders, so asByte and textSuffix changes show on the next tick.
        showValue(this, displayedValue)
    }

    fun showValue(textView: TextView, value: Double) {
        if (asByte)
            textView.text = String.format(textView.context.getString(R.string.format_s_s), DeviceInfo.formatBytes(value.toLong()), textSuffix)
        else
            textView.text = String.format(textView.context.getString(R.string.format_d_s), value.toInt(), textSuffix)
    }

    fun startCounting(targetCount: Double, animateSeconds: Double) {
        targetValue = targetCount

        // An equal target starts no timer and only redraws the current value.
        if (displayedValue != targetValue) {
            //decide how much increment is per interval
            //let multiplier be 100, now this counting will be fixed 100 intervals
            val animateIntervals = 100.0
            // Example: 2 seconds gives 0.02 s per tick; from 0 to 500 the step is 5.
            interval = animateSeconds / animateIntervals
            increment = abs(targetCount - displayedValue) / animateIntervals * (if (targetValue > displayedValue) 1 else -1)

            //create new timer
            timer?.cancel()

            // 0.02 s becomes a 20 ms period; below 1 ms per tick it is 1 ms, since the timer
            // rejects a period of 0.
            val delay = (interval * 1000).toLong().coerceAtLeast(1L)

            timer = kotlin.concurrent.timer(daemon = false, initialDelay = 0L, period = delay) {
                //this will be executed in timer thread
                handler?.post {
                    advance()
                }
            }
        }
        showValue(this, displayedValue)
    }

    /**
     * Reads and writes the target, not the displayed value, and setting it starts no animation.
     */
    var currentCount: Int
        get() {
            return targetValue.toInt()
        }
        set(value) {
            targetValue = value.toDouble()
        }
}
