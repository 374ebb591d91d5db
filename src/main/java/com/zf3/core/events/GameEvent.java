/*
 * Empty event type with no fields or methods.
 */
package com.zf3.core.events;

public class GameEvent {
}
