/*
 * Plain holder of three integers: start, end and breakEnd.
 */
package app.jalmetra.optimize

class Line(val start: Int, val end: Int, val breakEnd: Int)
