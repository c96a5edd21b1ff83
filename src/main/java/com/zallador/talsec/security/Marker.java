/*
 * Declares no members, so implementing it only tags a class with this type.
 */
package com.zallador.talsec.security;

public interface Marker {
}
