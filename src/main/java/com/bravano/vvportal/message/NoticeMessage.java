/*
 * Declares an empty message class with no fields or methods.
 */
package com.bravano.vvportal.message;

public class NoticeMessage {
}
