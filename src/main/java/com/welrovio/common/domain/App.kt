/*
 * A plain value pair of a name and an id, both empty by default.
 */
package com.welrovio.common.domain

data class App(val name: String = "", val id: String = "")
