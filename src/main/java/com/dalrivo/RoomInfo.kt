/*
 * Pairs a room name with a list of member strings as an immutable value.
 */
package com.dalrivo

data class RoomInfo(val name: String, val members: List<String>)
