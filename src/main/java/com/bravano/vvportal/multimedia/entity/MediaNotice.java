/*
 * Defines an empty entity class that has no members declared.
 */
package com.bravano.vvportal.multimedia.entity;

public class MediaNotice {
}
