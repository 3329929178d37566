/*
 * Turns timestamps and time spans into display text. formatDateTime and formatWithPattern format
 * an instant, and formatClock gives a clock-style span. formatDuration builds a coarse "N unit"
 * phrase, which timeAgo fills with the time since a past instant. formatElapsedSeconds picks one
 * rounded unit, from seconds up to years.
 */
package app.util2

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date

class DateTime {

    companion object {


        private val simpleName = DateTime::class.java.simpleName

        fun formatDateTime(ms: Long): String {
            // Twelve-hour clock with AM/PM, in the default locale and time zone.
            return formatWithPattern("EEE, dd MMM yyyy hh:mm a", ms)
        }

        fun formatDuration(
            ms: Double,
            prefix: String,
            suffix: String
        ): String {
            // Fractional milliseconds are dropped, and a negative span gives an empty string.
            var millisecondsLocal = ms.toLong()
            val res = StringBuffer()
            if (millisecondsLocal < 0) return ""
            if (millisecondsLocal >= 1000) {
                // a month is counted as 30 days
                val month = millisecondsLocal / 2592000000L
                if (month > 0) {
                    res.append(month)
                    res.append(" month")
                    res.append(if (month <= 1) " " else "s ")
                } else {
                    // Below a month, days and hours show, minutes only without days, and seconds
                    // only when nothing larger shows: 1 day 3 h 20 min gives "1 day 3 hrs", and 90
                    // s gives "1 min".
                    val days = millisecondsLocal / 86400000L
                    if (days > 0) {
                        millisecondsLocal -= days * 86400000L
                        res.append(days)
                        res.append(" day")
                        res.append(if (days > 1) "s " else " ")
                    }
                    val hours = millisecondsLocal / 3600000L
                    if (hours > 0) {
                        millisecondsLocal -= hours * 3600000L
                        res.append(hours)
                        res.append(" hr")
                        res.append(if (hours > 1) "s " else " ")
                    }
                    val minutes = millisecondsLocal / 60000L
                    if (minutes > 0 && days == 0L) {
                        millisecondsLocal -= minutes * 60000L
                        res.append(minutes)
                        res.append(" min")
                        res.append(if (minutes > 1) "s " else " ")
                    }
                    val seconds = millisecondsLocal / 1000L
                    if (seconds > 0 && days == 0L && hours == 0L && minutes == 0L) {
                        res.append(seconds)
                        res.append(" sec")
                        res.append(if (seconds <= 1) " " else "s ")
                    }
                }
                var msg = res.toString().trim()
                if (msg.isNotEmpty()) {
                    msg = "$msg $suffix"
                }
                return msg
            } else {
                // Under one second always reads "0 seconds", and trim drops the trailing space
                // when suffix is empty.
                var msg = "0 seconds"
                msg = "$msg $suffix"
                return msg.trim()
            }
        }


        fun formatWithPattern(format: String, milliseconds: Long): String {
            // A new SimpleDateFormat is built per call, so calls don't share its mutable state.
            val dateFormat = SimpleDateFormat(format)
            return dateFormat.format(Date(milliseconds))
        }

        fun formatClock(context: Context, seconds: Long): String {
            // E.g. 3725 s gives 1 h, 2 min, 5 s, formatted "01:02:05", and 125 s gives "02:05".
            val hrs = seconds / 3600
            val mins = seconds % 3600 / 60
            val secs = seconds % 60

            return if (hrs > 0) {
                // HH:MM:SS
                String.format("%02d:%02d:%02d", hrs, mins, secs)
            } else {
                // MM:SS
                String.format("%02d:%02d", mins, secs)
            }
        }

        fun now(): Long {
            return System.currentTimeMillis()
        }

        fun timeAgo(beginTime: Long, prefix: String = "about", suffix: String = "ago"): String {
            val delta = now() - beginTime
            // A beginTime in the future gives an empty string.
            if (delta < 0) {
                return ""
            }
            return formatDuration(delta.toDouble(), prefix, suffix)
        }


        fun formatElapsedSeconds(elapsedSeconds: Long, suffix: String): String {
            val oneSecond: Long = 1
            val secondsPerMinute = oneSecond * 60
            val elapsedSeconds1: Long = elapsedSeconds.toLong()
            var elapsedSeconds2: Long = 0.toLong()
            var output: String
            var returnString = ""

            // Buckets: under a minute shows seconds, under an hour whole minutes (floored), then
            // hours, days (under 30), months of 30 days (under 365 days) and years, each rounded
            // to nearest; 5400 s gives "2 hours".
            if (elapsedSeconds1 < secondsPerMinute) {
                output = "second"
                elapsedSeconds2 = elapsedSeconds1
            } else if (elapsedSeconds1 < 60 * 60) {
                output = "minute"
                elapsedSeconds2 = elapsedSeconds1 / 60
            } else if (elapsedSeconds1 < (60 * 60 * 24)) {
                output = "hour"
                elapsedSeconds2 = Math.round(elapsedSeconds1.toFloat() / 3600).toLong()
            } else if (elapsedSeconds1 < (60 * 60 * 24 * 30)) {
                output = "day"
                elapsedSeconds2 = Math.round(elapsedSeconds1.toFloat() / (60 * 60 * 24)).toLong()
            } else if (elapsedSeconds1 < (60 * 60 * 24 * 365)) {
                output = "month"
                elapsedSeconds2 = Math.round(elapsedSeconds1.toFloat() / (60 * 60 * 24 * 30)).toLong()
            } else if (elapsedSeconds1 > 60 * 60 * 24 * 365) {
                output = "year"
                elapsedSeconds2 = Math.round(elapsedSeconds1.toFloat() / (60 * 60 * 24 * 365)).toLong()
            } else {
                output = ""
                elapsedSeconds2 = 0
            }
            // Only counts above one get a plural s, so 0 and 1 stay singular.
            output += if (elapsedSeconds2 > 1) "s" else ""
            output = "$elapsedSeconds2 $output $suffix"
            var startIndex = 0
            var endIndex = output.length - 1
            var isChar = false
            // Strips characters up to space from both ends, like String.trim, removing the
            // trailing space left by an empty suffix.
            while (startIndex <= endIndex) {
                val space = output[if (isChar) endIndex else startIndex] <= ' '
                if (!isChar) {
                    if (!space) isChar = true else startIndex++
                } else {
                    if (space) endIndex--
                    else break
                }
            }
            returnString = output.subSequence(startIndex, endIndex + 1).toString()
            return returnString
        }

    }


}
