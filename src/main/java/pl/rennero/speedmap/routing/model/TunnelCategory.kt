/*
 * Tunnel categories as five constants, None first and then B to E, so ordinals run from 0 to 4.
 */
package pl.rennero.speedmap.routing.model

enum class TunnelCategory { None, B, C, D, E }
