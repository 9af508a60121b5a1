/*
 * Empty final class with no members and no behavior.
 */
package com.melnerio.resplus.api;

public final class Placeholder {
}
