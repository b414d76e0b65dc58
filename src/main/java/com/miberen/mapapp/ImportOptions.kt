package com.miberen.mapapp

/**
 * Options of a route import.
 *
 * @param simplify Store the route simplified (Douglas-Peucker) and keep the full points as contour.
 */
class ImportOptions(val simplify: Boolean = false)
