package com.bribetra.widget

/** Arabic phrase for a count of n Fajr prayers, using the form the number takes
 *  (one, dual, 3–10 plural, 11–99 accusative singular, otherwise plain). */
fun fajrAr(n: Int): String {
  // Only the last two digits choose the form, so 111 takes the 11–99 form and 103 the plural.
  val d = n % 100
  return when {
    n == 1 -> "فجر واحد"
    n == 2 -> "فجران"
    d in 11..99 -> "$n فجرًا"
    d in 3..10 -> "$n صلوات فجر"
    else -> "$n فجر"
  }
}
