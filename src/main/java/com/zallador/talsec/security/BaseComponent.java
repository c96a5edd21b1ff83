/*
 * Declares an empty abstract base class with no members of its own.
 */
package com.zallador.talsec.security;

public abstract class BaseComponent {
}
