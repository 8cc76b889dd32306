/*
 * Declares an event type that carries no fields or methods.
 */
package com.bravano.vvportal.event;

public class DocumentEvent {
}
